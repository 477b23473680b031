package za.co.weldedor.neroevents.event.world;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/**
 * Where the players are, <strong>bucketed into cells</strong> of a fixed block size.
 *
 * <p>Each occupied cell contributes twice its player count to itself and its player count to
 * each of its eight neighbours. When nobody is in the dimension, the cells around the world
 * spawn are seeded at weight 1 (if the spawn is in this dimension).
 */
public final class DensityCells {

    private final int cellBlocks;

    /** Cell key to weight, sorted by key. */
    private final TreeMap<Long, Integer> weights;

    private DensityCells(int cellBlocks, TreeMap<Long, Integer> weights) {
        this.cellBlocks = cellBlocks;
        this.weights = weights;
    }

    /** Pack a pair of cell coordinates into one key. */
    public static long pack(int cellX, int cellZ) {
        // The z half is masked to its low 32 bits so a negative z does not sign-extend over x. For
        // example, pack(1, -1) is 0x00000001_FFFFFFFF.
        return ((long) cellX << 32) | (cellZ & 0xFFFFFFFFL);
    }

    /** The cell x out of a {@link #pack packed} key. */
    public static int unpackX(long key) {
        // The arithmetic shift keeps the sign of x, so unpackX(pack(-3, 7)) gives -3.
        return (int) (key >> 32);
    }

    /** The cell z out of a {@link #pack packed} key. */
    public static int unpackZ(long key) {
        return (int) (key);
    }

    /** The cell a block coordinate falls in. {@code floorDiv}, so negatives bucket correctly. */
    public static long cellOf(int x, int z, int cellBlocks) {
        // floorDiv rounds down, so with 16-block cells x = -1 lands in cell -1, not cell 0 as
        // plain division would give.
        return pack(Math.floorDiv(x, cellBlocks), Math.floorDiv(z, cellBlocks));
    }

    /**
     * Bucket a dimension's players into cells of {@code cellBlocks} blocks and spread their
     * weight over the neighbouring cells.
     */
    public static DensityCells of(WorldView world, Identifier dimension, int cellBlocks) {
        final Map<Long, Integer> counts = world.densityCells(dimension, cellBlocks);
        final TreeMap<Long, Integer> weights = new TreeMap<>();

        boolean any = false;
        for (Map.Entry<Long, Integer> entry : counts.entrySet()) {
            final int own = entry.getValue() == null ? 0 : entry.getValue();
            // Null or non-positive counts are skipped and do not count as occupancy for the spawn
            // fallback.
            if (own <= 0) continue;
            any = true;

            final int cx = unpackX(entry.getKey());
            final int cz = unpackZ(entry.getKey());
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // One player alone gives its own cell 2 and each neighbour 1. Two side-by-side
                    // cells with one player each reach 2 + 1 = 3 apiece.
                    final int add = (dx == 0 && dz == 0) ? 2 * own : own;
                    weights.merge(pack(cx + dx, cz + dz), add, Integer::sum);
                }
            }
        }

        if (!any) {
            // Nobody in the dimension: seed the cells around the spawn instead.
            final Optional<BlockPos> spawn = world.spawnPosition(dimension);
            if (spawn.isPresent()) {
                final long centre = cellOf(spawn.get().getX(), spawn.get().getZ(), cellBlocks);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // put, not merge, so every seeded cell weighs exactly 1.
                        weights.put(pack(unpackX(centre) + dx, unpackZ(centre) + dz), 1);
                    }
                }
            }
        }
        return new DensityCells(cellBlocks, weights);
    }

    public int cellBlocks() {
        return cellBlocks;
    }

    /**
     * Returns the live map, so changes made through it also change weight() and isEmpty().
     */
    public TreeMap<Long, Integer> weights() {
        return weights;
    }

    public boolean isEmpty() {
        return weights.isEmpty();
    }

    /** Weight of one cell, 0 if nobody is near it. */
    public int weight(long cell) {
        return weights.getOrDefault(cell, 0);
    }
}
