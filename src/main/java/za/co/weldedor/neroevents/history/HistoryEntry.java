/*
 * Persists one finished event run as a record of plain values plus a codec for it. On encode, the
 * record's eighteen components are split into three private group records, each with its own map
 * codec. All the group keys land side by side in a single flat map. On decode, the groups are read
 * back from that map and rejoined in component order. Enum values are written as lower-case
 * constant names.
 */
package za.co.weldedor.neroevents.history;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.event.EventCategory;
import za.co.weldedor.neroevents.event.EventOrigin;
import za.co.weldedor.neroevents.event.EventOutcome;
import za.co.weldedor.neroevents.event.EventPhase;

/**
 * One resolved event instance, flattened to primitives for persistence, so
 * the history does not depend on the definition staying around.
 *
 * <p>Stored as three flat groups because a single record codec group caps at
 * 16 fields and the full record needs 18.
 *
 * @param dimension    dimension id at start
 * @param startedAt    wall-clock ms
 * @param endedAt      wall-clock ms
 * @param terminal     DONE, SKIPPED or CANCELLED
 * @param outcome      how the run ended, if known
 * @param reason       reason text, if any
 */
public record HistoryEntry(
        UUID instanceId, Identifier definitionId, Identifier type, EventCategory category,
        Identifier dimension, EventOrigin origin, long startedAt, long endedAt,
        EventPhase terminal, Optional<EventOutcome> outcome, Optional<String> reason,
        int participantCount, long rewardsTotalValue, long currencyPaid,
        long xpGranted, int itemStacks, int votesYes, int votesNo
) {

    /**
     * Naming fields of a run; the codec treats all six as required.
     */
    private record Identity(UUID instanceId, Identifier definitionId, Identifier type,
                            EventCategory category, Identifier dimension, EventOrigin origin) {}

    /**
     * Outcome and reason stay Optional, so their keys can be absent when stored and decode to
     * empty.
     */
    private record Timing(long startedAt, long endedAt, EventPhase terminal,
                          Optional<EventOutcome> outcome, Optional<String> reason) {}

    /**
     * Per-run figures for this one entry, separate from the running counters kept in
     * EventHistoryState.
     */
    private record Totals(int participantCount, long rewardsTotalValue, long currencyPaid,
                          long xpGranted, int itemStacks, int votesYes, int votesNo) {}

    /**
     * Builds a string codec for any enum: encode writes name() in lower case, and decode
     * upper-cases before lookup. For example, "done", "Done" and "DONE" all decode to DONE.
     */
    private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        return Codec.STRING.comapFlatMap(
                name -> {
                    try {
                        // Locale.ROOT keeps the case mapping the same whatever the server's
                        // default locale is, so constant names containing "i" still match.
                        return DataResult.success(Enum.valueOf(type, name.toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException e) {
                        // Enum.valueOf throws for a name with no matching constant; turning that
                        // into a DataResult error makes decoding report failure instead of
                        // throwing.
                        return DataResult.error(() -> "unknown " + type.getSimpleName() + " " + name);
                    }
                },
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Every identity key is required, so an entry missing any one of them fails to decode.
     */
    private static final MapCodec<Identity> IDENTITY = RecordCodecBuilder.mapCodec(i -> i.group(
            UUIDUtil.CODEC.fieldOf("instance").forGetter(Identity::instanceId),
            Identifier.CODEC.fieldOf("definition").forGetter(Identity::definitionId),
            Identifier.CODEC.fieldOf("type").forGetter(Identity::type),
            enumCodec(EventCategory.class).fieldOf("category").forGetter(Identity::category),
            Identifier.CODEC.fieldOf("dimension").forGetter(Identity::dimension),
            enumCodec(EventOrigin.class).fieldOf("origin").forGetter(Identity::origin))
            .apply(i, Identity::new));

    /**
     * started_at, ended_at and terminal are required; outcome and reason are optional and are left
     * out of the map when empty.
     */
    private static final MapCodec<Timing> TIMING = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.fieldOf("started_at").forGetter(Timing::startedAt),
            Codec.LONG.fieldOf("ended_at").forGetter(Timing::endedAt),
            enumCodec(EventPhase.class).fieldOf("terminal").forGetter(Timing::terminal),
            enumCodec(EventOutcome.class).optionalFieldOf("outcome").forGetter(Timing::outcome),
            Codec.STRING.optionalFieldOf("reason").forGetter(Timing::reason))
            .apply(i, Timing::new));

    /**
     * Every count defaults to zero when its key is absent, so an entry stored without, say,
     * votes_yes still decodes with 0 yes votes.
     */
    private static final MapCodec<Totals> TOTALS = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("participants", 0).forGetter(Totals::participantCount),
            Codec.LONG.optionalFieldOf("rewards_value", 0L).forGetter(Totals::rewardsTotalValue),
            Codec.LONG.optionalFieldOf("currency_paid", 0L).forGetter(Totals::currencyPaid),
            Codec.LONG.optionalFieldOf("xp_granted", 0L).forGetter(Totals::xpGranted),
            Codec.INT.optionalFieldOf("item_stacks", 0).forGetter(Totals::itemStacks),
            Codec.INT.optionalFieldOf("votes_yes", 0).forGetter(Totals::votesYes),
            Codec.INT.optionalFieldOf("votes_no", 0).forGetter(Totals::votesNo))
            .apply(i, Totals::new));

    /**
     * The three map codecs share one map, so their key names must stay distinct across groups.
     * Each getter slices a HistoryEntry into its group, and the apply lambda copies the group
     * components back into the canonical constructor in declaration order.
     */
    public static final Codec<HistoryEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
            IDENTITY.forGetter(e -> new Identity(
                    e.instanceId, e.definitionId, e.type, e.category, e.dimension, e.origin)),
            TIMING.forGetter(e -> new Timing(
                    e.startedAt, e.endedAt, e.terminal, e.outcome, e.reason)),
            TOTALS.forGetter(e -> new Totals(
                    e.participantCount, e.rewardsTotalValue, e.currencyPaid,
                    e.xpGranted, e.itemStacks, e.votesYes, e.votesNo)))
            .apply(i, (id, time, totals) -> new HistoryEntry(
                    id.instanceId(), id.definitionId(), id.type(), id.category(), id.dimension(), id.origin(),
                    time.startedAt(), time.endedAt(), time.terminal(), time.outcome(), time.reason(),
                    totals.participantCount(), totals.rewardsTotalValue(), totals.currencyPaid(),
                    totals.xpGranted(), totals.itemStacks(), totals.votesYes(), totals.votesNo())));
}
