package za.co.weldedor.neroevents.reward;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.event.EventView;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * A public entry point for cross-mod integrations that need to know a
 * reward grant happened.
 */
public final class RewardEvents {

    /**
     * A reward batch. What each player received sits inside that player's
     * {@link RewardSummary}.
     */
    public record RewardedBatch(EventView view, Map<UUID, RewardSummary> perPlayer) {
        public RewardedBatch {
            // A fixed copy, so listeners cannot change the map or see later changes; Map.copyOf
            // rejects null keys or values.
            perPlayer = Map.copyOf(perPlayer);
        }
    }

    /** Copy-on-write, so publishing iterates without a lock. */
    private static final List<Consumer<RewardedBatch>> LISTENERS = new CopyOnWriteArrayList<>();

    private RewardEvents() {
    }

    /**
     * Hook for the class to load, so its listener list exists before any
     * consumer registers.
     */
    public static void init() {
    }

    /**
     * Add a consumer of reward batches; a null listener is ignored.
     */
    public static void onRewarded(Consumer<RewardedBatch> listener) {
        // Dropping nulls here means publish never calls a null listener.
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    /**
     * Remove a previously-registered consumer.
     */
    public static void removeListener(Consumer<RewardedBatch> listener) {
        // Removes one registration of that same instance; a listener added twice needs two
        // removals.
        LISTENERS.remove(listener);
    }

    /**
     * Hand a batch to every listener. A throwing listener is trapped and
     * logged so one bad consumer can neither abort the caller nor starve the
     * others.
     */
    static void publish(RewardedBatch batch) {
        // Iterates a snapshot: a listener added or removed during publish does not affect this
        // batch.
        for (Consumer<RewardedBatch> listener : LISTENERS) {
            try {
                listener.accept(batch);
            } catch (RuntimeException | LinkageError failure) {
                // Only RuntimeException and LinkageError are trapped; other Errors still
                // propagate. Just the class name is logged.
                NeroEventsTelemetry.captureHandledException(failure, "rewards", "listener");
                NeroEventsCommon.LOGGER.warn("[NeroEvents] A reward listener failed ({}).",
                        failure.getClass().getName());
            }
        }
    }
}
