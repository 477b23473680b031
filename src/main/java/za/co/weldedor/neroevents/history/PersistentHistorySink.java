package za.co.weldedor.neroevents.history;

import java.util.Optional;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventPhase;
import za.co.weldedor.neroevents.event.EventView;
import za.co.weldedor.neroevents.event.reward.EventHistorySink;
import za.co.weldedor.neroevents.reward.RewardOutcome;

/**
 * An {@link EventHistorySink} that flattens a resolved instance into a
 * {@link HistoryEntry} and appends it to the server's {@link EventHistoryState},
 * capped at the supplied maximum entry count.
 */
public final class PersistentHistorySink implements EventHistorySink {

    /**
     * The store is fetched on every record rather than held, so each append goes to whatever
     * instance the supplier currently returns.
     */
    private final Supplier<EventHistoryState> store;
    private final LongSupplier wallClock;
    private final IntSupplier maxEntries;

    public PersistentHistorySink(Supplier<EventHistoryState> store, LongSupplier wallClock,
                                 IntSupplier maxEntries) {
        this.store = store;
        this.wallClock = wallClock;
        this.maxEntries = maxEntries;
    }

    @Override
    public void record(EventView event) {
        // History is appended via record(instance, now) below, so the view path
        // is a deliberate no-op here.
    }

    @Override
    public void record(EventInstance instance, long now) {
        // The end time comes from the injected wall clock. The cap is read on each call, so a
        // changed maximum takes effect at the next append.
        store.get().record(entryFor(instance, wallClock.getAsLong()), maxEntries.getAsInt());
    }

    /** Flattens a terminal instance to a primitive history record. */
    public static HistoryEntry entryFor(EventInstance instance, long endedAt) {
        // Every phase other than SKIPPED or CANCELLED is stored as DONE. EventHistoryState counts
        // such entries as resolved.
        EventPhase terminal = switch (instance.phase()) {
            case SKIPPED -> EventPhase.SKIPPED;
            case CANCELLED -> EventPhase.CANCELLED;
            default -> EventPhase.DONE;
        };
        // The charged value becomes rewardsTotalValue, which is what feeds the running
        // rewardsValue counter.
        RewardOutcome rewards = instance.rewardOutcome();
        // A start time of zero or less falls back to the creation time, so startedAt is never left
        // at zero while a creation time exists.
        long startedAt = instance.wallStartedAt() > 0 ? instance.wallStartedAt() : instance.wallCreatedAt();
        return new HistoryEntry(
                instance.id(),
                instance.definition().id(),
                instance.definition().type(),
                instance.definition().category(),
                instance.dimension(),
                instance.origin(),
                startedAt,
                endedAt,
                terminal,
                Optional.ofNullable(instance.outcome()),
                Optional.ofNullable(instance.reason()),
                instance.contributions().participantCount(),
                rewards.chargedValue(),
                rewards.currencyPaid(),
                rewards.xpGranted(),
                rewards.itemStacks(),
                instance.votes().yes(),
                instance.votes().no()
        );
    }
}
