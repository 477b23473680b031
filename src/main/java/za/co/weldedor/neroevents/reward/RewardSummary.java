package za.co.weldedor.neroevents.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A per-player reward summary: what a player's cut amounted to.
 *
 * @param currencyPaid currency paid to this player
 * @param xpGranted experience points granted
 * @param itemStacks item stacks issued to this player
 * @param itemCount total item units across those stacks
 * @param reputationLines reputation lines applied for this player
 * @param currencySkipped whether the currency payment was skipped
 * @param rank the player's rank (0 if unknown)
 * @param participantCount how many took part
 * @param sharePpm this player's cut, in parts per million
 */
public record RewardSummary(
        long currencyPaid,
        long xpGranted,
        int itemStacks,
        int itemCount,
        int reputationLines,
        boolean currencySkipped,
        int rank,
        int participantCount,
        long sharePpm) {

    /**
     * Every field is optional with a zero or false default, so a summary saved with fewer fields
     * still decodes. The field names are the saved keys: renaming one makes existing saves read
     * the default.
     */
    public static final Codec<RewardSummary> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.LONG.optionalFieldOf("currency_paid", 0L).forGetter(RewardSummary::currencyPaid),
            Codec.LONG.optionalFieldOf("xp_granted", 0L).forGetter(RewardSummary::xpGranted),
            Codec.INT.optionalFieldOf("item_stacks", 0).forGetter(RewardSummary::itemStacks),
            Codec.INT.optionalFieldOf("item_count", 0).forGetter(RewardSummary::itemCount),
            Codec.INT.optionalFieldOf("reputation_lines", 0).forGetter(RewardSummary::reputationLines),
            Codec.BOOL.optionalFieldOf("currency_skipped", false).forGetter(RewardSummary::currencySkipped),
            Codec.INT.optionalFieldOf("rank", 0).forGetter(RewardSummary::rank),
            Codec.INT.optionalFieldOf("participant_count", 0).forGetter(RewardSummary::participantCount),
            Codec.LONG.optionalFieldOf("share_ppm", 0L).forGetter(RewardSummary::sharePpm))
            .apply(inst, RewardSummary::new));

    /**
     * This summary with rank and share cleared; the amounts survive.
     */
    public RewardSummary anonymised() {
        // Rank and share go to 0, the same value the codec defaults to and the "unknown" rank.
        // Participant count and amounts are kept.
        return new RewardSummary(
                currencyPaid, xpGranted, itemStacks, itemCount,
                reputationLines, currencySkipped, 0, participantCount, 0L);
    }
}
