package za.co.weldedor.neroevents.reward;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The share arithmetic: a pool divided out across ranked players.
 *
 * <p>Everything is computed in integers and rounding leftovers are handed out, so the shares add
 * up to {@link #SCALE} and the amounts add up to the pool.</p>
 */
public final class RewardSplit {

    /** Parts per million, so 400_000 is 40%. */
    public static final long SCALE = 1_000_000L;

    private RewardSplit() {}

    /**
     * {@code a * b / divisor}, without losing the product when it overflows a long. A product that
     * fits is floor-divided; a wider one is divided through {@link BigInteger}. A non-positive
     * {@code divisor} gives {@code 0}.
     */
    public static long mulDiv(long a, long b, long divisor) {
        // A zero or negative divisor gives 0 rather than throwing ArithmeticException.
        if (divisor <= 0) {
            return 0;
        }
        // hi and lo hold the full 128-bit product. It fits in a long only when hi is the sign
        // extension of lo. For a = b = 4_000_000_000 the product is 1.6e19, so hi is 0 but lo is
        // negative, and the BigInteger path is taken.
        long hi = Math.multiplyHigh(a, b);
        long lo = a * b;
        if ((hi == 0 && lo >= 0) || (hi == -1 && lo < 0)) {
            // The product fits in a long.
            return Math.floorDiv(lo, divisor);
        }
        return BigInteger.valueOf(a)
                .multiply(BigInteger.valueOf(b))
                .divide(BigInteger.valueOf(divisor))
                .longValue();
    }

    /**
     * Split {@link #SCALE} across ranked players.
     *
     * <ul>
     *   <li>Each floor-eligible player first gets {@code minShareFraction} of the scale, capped so the
     *       floors together never exceed it.</li>
     *   <li>The rest is shared by weight, or equally when {@code equal} is set.</li>
     *   <li>Any leftover goes to the first entry, so the shares sum to exactly {@link #SCALE}.</li>
     * </ul>
     *
     * @param ranked ranked players, first entry receives the leftover
     */
    public static List<RewardShare> shares(List<RewardShare> ranked, double minShareFraction, boolean equal) {
        int n = ranked.size();
        if (n == 0) {
            return List.of();
        }

        // A negative fraction counts as 0, and the result is rounded to whole ppm: 0.05 gives
        // 50_000.
        long m = Math.round(Math.max(0.0, minShareFraction) * SCALE);
        long eligible = 0;
        long total = 0;
        for (RewardShare share : ranked) {
            if (share.floorEligible()) {
                eligible += 1;
            }
            // The denominator uses the same weight the split below applies.
            total += equal ? 1 : share.weightMilli();
        }
        // With 30 eligible players at 50_000 each the floors would reach 1_500_000, so each floor
        // becomes 33_333 and together they take 999_990.
        if (eligible > 0 && eligible * m > SCALE) {
            // The floors alone would exceed the scale; cap them.
            m = SCALE / eligible;
        }

        long floorMass = eligible * m;
        long rest = SCALE - floorMass;
        long[] s = new long[n];
        long sum = 0;
        for (int i = 0; i < n; i++) {
            RewardShare share = ranked.get(i);
            long weight = equal ? 1 : share.weightMilli();
            // When every weight is zero, total is 0 and only the floors are paid here; the
            // leftover step below hands the rest to the first entry.
            s[i] = (share.floorEligible() ? m : 0) + (total <= 0 ? 0 : mulDiv(rest, weight, total));
            sum += s[i];
        }
        // Rounding leftover, or the whole rest when there is no weight, goes to the first entry so the
        // shares still sum to the scale.
        s[0] += SCALE - sum;

        List<RewardShare> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            RewardShare share = ranked.get(i);
            out.add(new RewardShare(share.player(), share.rank(), share.weightMilli(), s[i], share.floorEligible()));
        }
        return List.copyOf(out);
    }

    /**
     * Split a pool into whole units. Each is floored and the leftover units given to the first
     * entries, one each, so the amounts sum to the pool.
     */
    public static long[] amounts(long pool, List<RewardShare> shares) {
        int n = shares.size();
        long[] a = new long[n];
        // An empty share list or a pool of zero or less gives all zeros.
        if (n == 0 || pool <= 0) {
            return a;
        }
        long sum = 0;
        for (int i = 0; i < n; i++) {
            a[i] = mulDiv(pool, shares.get(i).sharePpm(), SCALE);
            sum += a[i];
        }
        long rem = pool - sum;
        // Each floor loses less than one unit, so when the shares sum to SCALE the remainder is
        // below n. The k < n test keeps the loop inside the array. Pool 10 over
        // 333_334/333_333/333_333 floors to 3, 3, 3, and the first gets the remaining 1 for 4.
        for (int k = 0; k < rem && k < n; k++) {
            a[k] += 1;
        }
        return a;
    }
}
