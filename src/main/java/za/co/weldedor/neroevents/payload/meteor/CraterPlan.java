package za.co.weldedor.neroevents.payload.meteor;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A meteor crater as a plan: the ordered cells the impact claims, pure data. Soft
 * plans place exactly one thing — the pocket one block above the impact point.
 *
 * <p>A hard plan is a bowl: in each column inside the bowl the lowest cell becomes
 * crust (up to {@code oreCount} distinct crust cells become ore instead) and the
 * cells above it clear to air; slag rings the rim one block beyond, and the floor
 * of the centre column holds the pocket, which is always the last cell. The plan
 * uses nothing but the RNG it's handed; protection is only checked at apply time.
 */
public record CraterPlan(BlockPos impact, int radius, boolean soft, List<Cell> cells) {

    public enum Kind {
        /** Cleared terrain. */
        AIR, CRUST, SLAG,
        /** An embedded ore — plain blocks only. */
        ORE,
        /** The pocket. */
        POCKET
    }

    /** A planned cell; {@code ore} indexes the ore kinds for ORE cells, else -1. */
    public record Cell(BlockPos pos, Kind kind, int ore) {
    }

    /**
     * Defensive copy: the record's cell list is immutable.
     */
    public CraterPlan {
        cells = List.copyOf(cells);
    }

    /**
     * @param radius hard-landing bowl radius in blocks (at least 1 is used)
     * @param soft no crater, just the pocket one block above impact
     * @param oreCount max crust cells converted to ore (distinct cells)
     * @param oreKinds how many ore kinds there are (ORE cells roll one)
     */
    public static CraterPlan of(BlockPos impact, int radius, boolean soft, int oreCount, int oreKinds,
            RandomGenerator random) {
        // Soft plans keep radius unclamped, as given; only hard plans use it.
        if (soft) {
            return new CraterPlan(impact, radius, true, List.of(
                    new Cell(impact.above(), Kind.POCKET, -1)));
        }
        // Radius 0 or negative is treated as 1.
        int r = Math.max(1, radius);
        List<Cell> clears = new ArrayList<>();
        List<BlockPos> crust = new ArrayList<>();
        BlockPos pocket = null;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // MIN_VALUE marks a column with no bowl cell.
                int lowest = Integer.MIN_VALUE;
                int d2 = dx * dx + dz * dz;
                // dy runs from -r up to 0, so the first match is the column's lowest cell.
                for (int dy = -r; dy <= 0; dy++) {
                    int rho = rho(r, dy);
                    // For r = 3: dy = -3 gives rho 0 (centre column only), dy = -2 gives
                    // floor(sqrt 5) = 2, and dy = 0 gives 3.
                    if (d2 <= rho * rho) {
                        if (lowest == Integer.MIN_VALUE) {
                            lowest = dy;
                        } else {
                            clears.add(new Cell(impact.offset(dx, dy, dz), Kind.AIR, -1));
                        }
                    }
                }
                if (lowest != Integer.MIN_VALUE) {
                    BlockPos floor = impact.offset(dx, lowest, dz);
                    // The centre column always reaches dy = -r (rho 0, d2 0), so every hard plan
                    // has a pocket, and it is never a crust or ore cell.
                    if (dx == 0 && dz == 0) {
                        pocket = floor;
                    } else {
                        crust.add(floor);
                    }
                }
            }
        }
        // Order is clears, then crust or ore, then slag, then the pocket last; pocket() depends on
        // that last position.
        List<Cell> cells = new ArrayList<>(clears);
        // Ores: distinct crust cells chosen deterministically by the RNG.
        List<Integer> oreSlots = pickDistinct(crust.size(), Math.max(0, oreCount), random);
        for (int i = 0; i < crust.size(); i++) {
            int slot = oreSlots.indexOf(i);
            // With oreKinds 0, chosen slots stay plain crust.
            if (slot >= 0 && oreKinds > 0) {
                cells.add(new Cell(crust.get(i), Kind.ORE, random.nextInt(oreKinds)));
            } else {
                cells.add(new Cell(crust.get(i), Kind.CRUST, -1));
            }
        }
        // Slag: the ring one block beyond the bowl's rim at impact height.
        int top = rho(r, 0);
        // For r = 3: top = 3, so slag takes the cells with 9 < d2 <= 16 at impact height.
        int outer = (top + 1) * (top + 1);
        for (int dx = -(top + 1); dx <= top + 1; dx++) {
            for (int dz = -(top + 1); dz <= top + 1; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 > top * top && d2 <= outer) {
                    cells.add(new Cell(impact.offset(dx, 0, dz), Kind.SLAG, -1));
                }
            }
        }
        if (pocket != null) {
            cells.add(new Cell(pocket, Kind.POCKET, -1));
        }
        return new CraterPlan(impact, r, false, cells);
    }

    /** The bowl's horizontal radius at a given dy, rounded down. */
    private static int rho(int r, int dy) {
        // dy lies in [-r, 0], so the root is never negative. Doubles keep r * r from overflowing
        // int.
        return (int) Math.floor(Math.sqrt((double) r * r - (double) dy * dy));
    }

    /** Deterministically picks up to {@code count} distinct indices in [0, size). */
    private static List<Integer> pickDistinct(int size, int count, RandomGenerator random) {
        List<Integer> pool = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            pool.add(i);
        }
        List<Integer> out = new ArrayList<>();
        // Asking for more ores than crust cells yields every crust index, none repeated.
        for (int i = 0; i < count && !pool.isEmpty(); i++) {
            out.add(pool.remove(random.nextInt(pool.size())));
        }
        return out;
    }

    /** Number of cells of a kind. */
    public long count(Kind kind) {
        return cells.stream().filter(c -> c.kind() == kind).count();
    }

    /** The pocket cell if it is the last cell, else null. */
    public @Nullable Cell pocket() {
        if (cells.isEmpty()) {
            return null;
        }
        Cell last = cells.get(cells.size() - 1);
        return last.kind() == Kind.POCKET ? last : null;
    }
}
