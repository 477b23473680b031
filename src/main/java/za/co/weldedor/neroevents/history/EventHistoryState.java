package za.co.weldedor.neroevents.history;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.neroevents.event.EventPhase;
import za.co.weldedor.neroevents.reward.DailyBudget;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * Bounded, server-global event history. A plain ring: a flat list capped at
 * {@code maxEntries}. Totals are counters, never derived by scanning (a scan
 * would under-count the moment the ring dropped an entry).
 *
 * <p>The same store also holds the currency budget's daily ledger. Wall-clock
 * time is <em>always</em> passed in — never read here.
 */
public final class EventHistoryState extends SavedData {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "history");

    public static final int SCHEMA_VERSION = 1;
    /** Default ring capacity. */
    public static final int DEFAULT_MAX_ENTRIES = 200;

    /** Running counters: every entry that ever rotated out still counts. */
    public record Totals(long resolved, long skipped, long cancelled, long rewardsValue) {
        static final Codec<Totals> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.optionalFieldOf("resolved", 0L).forGetter(Totals::resolved),
                Codec.LONG.optionalFieldOf("skipped", 0L).forGetter(Totals::skipped),
                Codec.LONG.optionalFieldOf("cancelled", 0L).forGetter(Totals::cancelled),
                Codec.LONG.optionalFieldOf("rewards_value", 0L).forGetter(Totals::rewardsValue))
                .apply(i, Totals::new));

        static final Totals ZERO = new Totals(0, 0, 0, 0);
    }

    private record Root(int schemaVersion, List<HistoryEntry> entries,
                        long budgetEpochDay, long budgetSpent, Totals totals) {}

    public static final Codec<EventHistoryState> CODEC = RecordCodecBuilder.<Root>create(i -> i.group(
            Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION).forGetter(Root::schemaVersion),
            HistoryEntry.CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(Root::entries),
            Codec.LONG.optionalFieldOf("budget_epoch_day", 0L).forGetter(Root::budgetEpochDay),
            Codec.LONG.optionalFieldOf("budget_spent", 0L).forGetter(Root::budgetSpent),
            Totals.CODEC.optionalFieldOf("totals", Totals.ZERO).forGetter(Root::totals))
            .apply(i, Root::new)
    ).xmap(EventHistoryState::fromData, EventHistoryState::toData);

    public static final SavedDataType<EventHistoryState> TYPE = SavedDataCompat.type(ID, EventHistoryState::new, CODEC);

    private final List<HistoryEntry> entries = new ArrayList<>();
    private DailyBudget budget = new DailyBudget(0, 0);
    private Totals totals = Totals.ZERO;

    /** Loads the store, with a fresh default as the load fallback ({@link SavedDataRecovery}). */
    public static EventHistoryState get(MinecraftServer server) {
        return SavedDataRecovery.get(server.overworld(), TYPE, EventHistoryState::new, ID.toString());
    }

    /** Appends one entry, rotating the oldest out past {@code maxEntries}, and bumps the counters. */
    public synchronized void record(HistoryEntry entry, int maxEntries) {
        entries.add(entry);
        // A cap of zero or less is treated as one, so a record call always leaves at least the
        // newest entry in the ring.
        while (entries.size() > Math.max(1, maxEntries)) {
            // Entries are appended at the end, so index 0 is always the oldest. Dropping it leaves
            // the counters untouched.
            entries.remove(0);
        }
        long resolved = totals.resolved;
        long skipped = totals.skipped;
        long cancelled = totals.cancelled;
        // Any terminal phase other than SKIPPED or CANCELLED counts as resolved.
        if (entry.terminal() == EventPhase.SKIPPED) {
            skipped++;
        } else if (entry.terminal() == EventPhase.CANCELLED) {
            cancelled++;
        } else {
            resolved++;
        }
        // The reward value is added as given, with no clamp. With rewardsValue 500 and an entry
        // worth 120, the total becomes 620.
        totals = new Totals(resolved, skipped, cancelled, totals.rewardsValue + entry.rewardsTotalValue());
        // Marks the store for saving. Without it, the new entry and the counters would only
        // persist if something else dirtied the store.
        setDirty();
    }

    /** Newest-first view, at most {@code n} entries. */
    public synchronized List<HistoryEntry> latest(int n) {
        List<HistoryEntry> out = new ArrayList<>();
        // Walks from the end of the list to give newest-first order. An n of zero or less returns
        // an empty list, and the result is a new list separate from the ring.
        for (int i = entries.size() - 1; i >= 0 && out.size() < n; i--) {
            out.add(entries.get(i));
        }
        return out;
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized Totals totals() {
        return totals;
    }

    /** The budget ledger rolled to {@code nowEpochMillis}'s day, for reads. */
    public synchronized DailyBudget budget(long nowEpochMillis) {
        // The rolled value is only returned, never stored, so a read neither changes the ledger
        // nor marks it dirty.
        return budget.rolled(nowEpochMillis);
    }

    /**
     * Charges {@code value} (negative counts as zero) against the day current
     * at {@code nowEpochMillis}, rolling the ledger first.
     */
    public synchronized void charge(long nowEpochMillis, long value) {
        // The ledger is rolled before adding, so the charge lands on the day current at
        // nowEpochMillis. With spent 40, a value of 10 gives 50 and a value of -5 leaves 40.
        DailyBudget today = budget.rolled(nowEpochMillis);
        budget = new DailyBudget(today.epochDay(), today.spent() + Math.max(0, value));
        setDirty();
    }

    // ===== Codec plumbing =====

    private synchronized Root toData() {
        // The entries are copied under the lock so encoding sees a fixed snapshot. The version
        // written is always SCHEMA_VERSION, whatever was loaded.
        return new Root(SCHEMA_VERSION, List.copyOf(entries), budget.epochDay(), budget.spent(), totals);
    }

    private static EventHistoryState fromData(Root root) {
        EventHistoryState state = new EventHistoryState();
        // The stored schema_version is read but not consulted here. Every field falls back to its
        // codec default, so an empty tag loads as an empty ring with zero totals and budget day 0.
        state.entries.addAll(root.entries());
        state.budget = new DailyBudget(root.budgetEpochDay(), root.budgetSpent());
        state.totals = root.totals();
        return state;
    }
}
