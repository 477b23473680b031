package za.co.weldedor.neroevents.reward;

/**
 * Daily reward budget, keyed to UTC days.
 *
 * <p>The day is {@code epochMillis / 86_400_000} with floor division: 1970-01-01T00:00Z is the
 * epoch, so the day rolls at 00:00 UTC rather than on a local wall clock.
 */
public record DailyBudget(long epochDay, long spent) {
    private static final long DAY_MS = 86_400_000L;

    /** The UTC day number containing the instant. Negative instants (pre-1970) floor correctly. */
    public static long epochDay(final long epochMillis) {
        // For example, -1 ms floors to day -1 rather than day 0.
        return Math.floorDiv(epochMillis, DAY_MS);
    }

    /** The same record, or a fresh one for the current day if the day moved on. */
    public DailyBudget rolled(final long nowEpochMillis) {
        final long today = epochDay(nowEpochMillis);
        // A new day starts with spent reset to 0. On the same day the instance is returned
        // unchanged.
        return today == epochDay ? this : new DailyBudget(today, 0L);
    }

    /** What is left of {@code cap} after what has been spent, never below zero. */
    public long remaining(final long cap) {
        // For example, cap 1000 with 1200 spent gives 0. A cap of 0 always gives 0.
        return Math.max(0L, cap - spent);
    }
}
