package za.co.weldedor.neroevents.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/**
 * One event's grant as the ledger recorded it.
 *
 * @param player     who received the grant, or empty when anonymous
 * @param instanceId the event instance
 * @param definitionId which event definition the instance ran
 * @param summary    the grant
 * @param at         when the grant was recorded
 */
public record RewardLedgerEntry(
        Optional<UUID> player,
        UUID instanceId,
        Identifier definitionId,
        RewardSummary summary,
        long at) {

    /**
     * Only player is optional; a missing player field decodes as an anonymous entry, and every
     * other field must be present.
     */
    public static final Codec<RewardLedgerEntry> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            UUIDUtil.CODEC.optionalFieldOf("player").forGetter(RewardLedgerEntry::player),
            UUIDUtil.CODEC.fieldOf("instance").forGetter(RewardLedgerEntry::instanceId),
            Identifier.CODEC.fieldOf("definition").forGetter(RewardLedgerEntry::definitionId),
            RewardSummary.CODEC.fieldOf("summary").forGetter(RewardLedgerEntry::summary),
            Codec.LONG.fieldOf("at").forGetter(RewardLedgerEntry::at))
            .apply(inst, RewardLedgerEntry::new));

    /** True when the entry names no player. */
    public boolean anonymous() {
        return player.isEmpty();
    }

    public boolean isFor(UUID subject) {
        // A null subject is never matched, and an anonymous entry matches no one.
        return subject != null && player.isPresent() && player.get().equals(subject);
    }

    /**
     * A copy with the summary replaced. The attribution (who, which event,
     * when) survives.
     */
    public RewardLedgerEntry withSummary(RewardSummary newSummary) {
        // The original timestamp is kept, so replacing the summary does not restart its retention
        // age.
        return new RewardLedgerEntry(player, instanceId, definitionId, newSummary, at);
    }
}
