package za.co.weldedor.neroevents.event.reward;

import java.util.UUID;

import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.reward.RewardOutcome;

/**
 * Decides what an event pays out.
 *
 * <p>{@link #NONE} is the default and pays nothing.
 */
public interface RewardResolver {
    /** Resolve the reward for an event. */
    RewardOutcome resolve(EventInstance event);

    /**
     * Remaining reward budget for the current day. Defaults to "unbounded".
     */
    default long remainingDailyBudget(long nowEpochMillis) {
        // Long.MAX_VALUE stands for no daily cap, so adding anything to this value overflows to a
        // negative number.
        return Long.MAX_VALUE;
    }

    /** Drop any state held for {@code player}. The default holds none. */
    default void forget(UUID player) { }

    /** Whether anything is held for {@code player}. The default holds nothing. */
    default boolean holds(UUID player) { return false; }

    /**
     * Ignores the event and always pays RewardOutcome.NONE; the budget, forget and holds defaults
     * apply unchanged.
     */
    RewardResolver NONE = instance -> RewardOutcome.NONE;
}
