package za.co.weldedor.neroevents.reward;

import java.util.Map;
import java.util.UUID;

/**
 * What an instance paid out, and to whom.
 *
 * @param pool the pool that was split
 * @param factorPpm the factor applied to the pool, parts per million
 * @param perPlayer the summary each paid player received
 * @param chargedValue the value charged against the budget
 * @param currencyPaid currency paid out
 */
public record RewardOutcome(
        long pool,
        long factorPpm,
        Map<UUID, RewardSummary> perPlayer,
        long chargedValue,
        long currencyPaid,
        long xpGranted,
        int itemStacks,
        boolean currencySkipped,
        /** Currency payments that were refused. */
        int currencyRefused,
        /** Grants skipped as already paid. */
        int duplicates,
        boolean escaped,
        boolean budgetExhausted,
        /** How many took part. */
        int participants) {

    /** Nothing paid, no participants. */
    public static final RewardOutcome NONE = none(0);

    public RewardOutcome {
        // Makes perPlayer unmodifiable and detached from the caller's map; a null map, key or
        // value throws NullPointerException.
        perPlayer = Map.copyOf(perPlayer);
    }

    public static RewardOutcome none(int participants) {
        // Arguments are positional and must follow the component order of the record.
        return new RewardOutcome(0, 0, Map.of(), 0, 0, 0, 0, false, 0, 0, false, false, participants);
    }

    /** An escaped run: nothing paid. */
    public static RewardOutcome escapedOutcome() {
        // Reports 0 participants no matter how many took part.
        return new RewardOutcome(0, 0, Map.of(), 0, 0, 0, 0, false, 0, 0, true, false, 0);
    }

    /** Only the charged value and budget state are recorded; nothing is paid. */
    public static RewardOutcome charged(int participants, long chargedValue, boolean budgetExhausted) {
        // Pool, payments and per-player summaries stay empty; only chargedValue, budgetExhausted
        // and participants are set.
        return new RewardOutcome(
                0, 0, Map.of(), chargedValue, 0, 0, 0, false, 0, 0, false, budgetExhausted, participants);
    }
}
