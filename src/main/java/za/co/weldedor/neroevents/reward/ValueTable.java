package za.co.weldedor.neroevents.reward;

import java.util.List;

/**
 * The exchange rates by which reward lines are valued in currency units. Currency counts at face
 * value.
 */
public record ValueTable(double xpValuePerPoint, long itemDefaultValue) {

    public static final ValueTable DEFAULT = new ValueTable(0.25, 10);

    /** Experience points in currency-equivalent value. */
    public long xpValue(long xp) {
        // Math.round rounds halves up: at 0.25 per point, 2 points (0.5) is worth 1, 3 points
        // (0.75) is worth 1, and 1 point (0.25) is worth 0.
        return Math.round(xp * xpValuePerPoint);
    }

    /** The per-unit value of an item line: its own value if set, else the default. */
    public long itemValue(RewardLine.Item line) {
        return line.value().orElse(itemDefaultValue);
    }

    /** A single line's value. Currency counts at face; reputation is worth nothing. */
    public long valueOf(RewardLine line) {
        if (line instanceof RewardLine.Currency c) {
            return c.amount();
        }
        if (line instanceof RewardLine.Xp x) {
            return xpValue(x.amount());
        }
        if (line instanceof RewardLine.Item i) {
            // The int count is widened to long by the multiplication: 4 items at the default of 10
            // are worth 40.
            return i.count() * itemValue(i);
        }
        // Reputation lines fall through to here and carry no value.
        return 0;
    }

    /** The summed value of the lines. */
    public long total(List<? extends RewardLine> lines) {
        long sum = 0;
        for (RewardLine line : lines) {
            sum += valueOf(line);
        }
        return sum;
    }
}
