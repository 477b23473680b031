package za.co.weldedor.neroevents.payload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToLongFunction;

/**
 * Pure bounded-value clamp for event loot. Kept free of Minecraft and config
 * state — per-item value and the budget are resolved by the caller.
 *
 * <p>Whole stacks are dropped, never partially reduced. A {@code budget} of
 * {@code <= 0} means "no cap".
 */
public final class LootBudget {
    private LootBudget() {
    }

    /**
     * Keep a subset of {@code stacks} whose summed {@code value.applyAsLong} is
     * within {@code budget}. Deterministic: the highest-value stacks (ties broken
     * by the later index) are removed first until the total fits; the kept
     * stacks retain their rolled order.
     */
    public static <T> List<T> clamp(List<T> stacks, long budget, ToLongFunction<T> value) {
        if (stacks == null || stacks.isEmpty()) return List.of();
        // A budget of zero or below is the "no cap" case. It returns an immutable copy, the same
        // as when the total fits.
        if (budget <= 0) return List.copyOf(stacks);

        long total = 0;
        long[] values = new long[stacks.size()];
        for (int i = 0; i < stacks.size(); i++) {
            // Negative values count as zero, so a stack can never free up room for others.
            // Zero-valued stacks sort last and are always kept, because the total fits before the
            // loop reaches them.
            values[i] = Math.max(0L, value.applyAsLong(stacks.get(i)));
            total += values[i];
        }
        if (total <= budget) return List.copyOf(stacks);

        List<Integer> order = new ArrayList<>(stacks.size());
        for (int i = 0; i < stacks.size(); i++) order.add(i);
        // Ranks by value descending, then by index descending. Values [5, 3, 5] with budget 6 give
        // total 13 and order 2, 0, 1. Index 2 goes (total 8), then index 0 (total 3), so only
        // stack 1 is kept.
        order.sort(Comparator.comparingLong((Integer i) -> values[i]).reversed()
                .thenComparing(Comparator.reverseOrder()));
        boolean[] removed = new boolean[stacks.size()];
        for (int index : order) {
            if (total <= budget) break;
            removed[index] = true;
            total -= values[index];
        }

        List<T> out = new ArrayList<>(stacks.size());
        for (int i = 0; i < stacks.size(); i++) {
            if (!removed[i]) out.add(stacks.get(i));
        }
        return List.copyOf(out);
    }

    /** Summed value of {@code stacks} (clamping negatives) under {@code value}. */
    public static <T> long total(List<T> stacks, ToLongFunction<T> value) {
        long sum = 0;
        for (T stack : stacks) {
            sum += Math.max(0L, value.applyAsLong(stack));
        }
        return sum;
    }
}
