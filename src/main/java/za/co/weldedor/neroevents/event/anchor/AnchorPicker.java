package za.co.weldedor.neroevents.event.anchor;

import java.util.Map;
import java.util.OptionalInt;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.world.DensityCells;
import za.co.weldedor.neroevents.event.world.WorldView;
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.protect.ProtectionQuery;
import za.co.weldedor.neroevents.protect.ProtectionResult;

/**
 * Picks site anchors for {@link AnchorStrategy#DENSITY} events.
 *
 * Cells from {@link DensityCells} are drawn by weight with a seeded {@link Random}
 * (ascending cell-key order), so a pick is reproducible from its seed against the
 * same world state. Within a drawn cell, random surface columns are tried until one
 * passes the protection check for its {@link Footprint}. Exhausted retries give an
 * {@link Empty} carrying the last protection denial.
 */
public final class AnchorPicker {
    private AnchorPicker() {
    }

    /**
     * The pick outcome: a found anchor (with the cell it came from) or an {@link Empty}.
     */
    public sealed interface Result permits Found, Empty {
    }

    /** A successful anchor pick: the surface position and the weighted cell it came from. */
    public record Found(BlockPos anchor, long cell) implements Result {
    }

    /**
     * No anchor found within the retry budget, carrying the reason and the protection
     * verdict that blocked it.
     *
     * @param reason     reason key describing why nothing was found
     * @param deniedBy   who denied the last protection check, if any
     * @param detail     detail of that denial, if any
     */
    public record Empty(String reason, @Nullable String deniedBy,
                        @Nullable String detail) implements Result {
    }

    /**
     * Rolls up to {@code maxCellRolls} weighted cells and up to {@code attemptsPerCell}
     * surface anchors per cell.
     *
     * Each anchor must satisfy, in order: a loaded chunk, a surface column
     * ({@link WorldView#surfaceY}), no player within {@code minPlayerDistanceBlocks}
     * (when positive), and a protection-permitted footprint. Unloaded candidates are
     * skipped, never loaded.
     *
     * @param world                   live world access
     * @param protection              protection query
     * @param dimension               candidate dimension
     * @param footprint               footprint extractor for protection evaluation
     * @param seed                    rng seed
     * @param cellBlocks              side length of a density cell in blocks
     * @param attemptsPerCell         surface columns tried per rolled cell
     * @param maxCellRolls            cells rolled before giving up
     * @param minPlayerDistanceBlocks minimum distance in blocks from any player; 0 or less disables
     * @return the found anchor + its cell, or an {@link Empty}
     */
    public static Result pick(WorldView world, ProtectionQuery protection, Identifier dimension,
                              Function<BlockPos, Footprint> footprint, long seed,
                              int cellBlocks, int attemptsPerCell, int maxCellRolls,
                              int minPlayerDistanceBlocks) {
        // One seeded stream feeds every draw in a fixed order: a cell choice, then x and z for
        // each attempt. Reordering or adding draws changes which anchor a given seed yields.
        var rng = new Random(seed);
        DensityCells cells = DensityCells.of(world, dimension, cellBlocks);
        if (cells.isEmpty()) {
            return new Empty("no_anchor", null, null);
        }
        // Ascending key order makes weightedChoice reproducible for a seed. Drawn cells are
        // removed from this copy, not from the DensityCells map.
        var weights = new TreeMap<>(cells.weights());
        String deniedBy = null;
        String detail = null;
        // Stops after maxCellRolls draws or once every cell has been drawn. A maxCellRolls of 0 or
        // less returns Empty with no denial.
        for (int roll = 0; roll < maxCellRolls && !weights.isEmpty(); roll++) {
            long cell = weightedChoice(weights, rng);
            weights.remove(cell); // a drawn cell is not drawn again
            int cx = DensityCells.unpackX(cell);
            int cz = DensityCells.unpackZ(cell);
            // Cell coordinates scale to the cell's minimum corner. For example, cx = -2 with
            // cellBlocks = 64 gives minX = -128, so columns -128..-65 are tried.
            int minX = cx * cellBlocks;
            int minZ = cz * cellBlocks;
            for (int i = 0; i < attemptsPerCell; i++) {
                // Random.nextInt throws when cellBlocks is 0 or less.
                int x = minX + rng.nextInt(cellBlocks);
                int z = minZ + rng.nextInt(cellBlocks);
                // The arithmetic shift floors toward negative infinity, so x = -1 lands in chunk
                // -1 and not chunk 0.
                int chunkX = x >> 4;
                int chunkZ = z >> 4;
                if (!world.isChunkLoaded(dimension, chunkX, chunkZ)) {
                    continue; // never load a chunk for an anchor
                }
                OptionalInt y = world.surfaceY(dimension, x, z);
                if (y.isEmpty()) {
                    continue;
                }
                if (minPlayerDistanceBlocks > 0
                        && world.playersWithinBlocks(dimension, x, z, minPlayerDistanceBlocks) > 0) {
                    continue; // too close to a player
                }
                BlockPos anchor = new BlockPos(x, y.getAsInt(), z);
                ProtectionResult result = protection.evaluation(world)
                        .mayAffectAll(footprint.apply(anchor));
                if (result.allowed()) {
                    return new Found(anchor, cell);
                }
                // Only the latest denial is kept. Columns skipped for load, surface or player
                // reasons leave it unchanged, so Empty can carry nulls.
                deniedBy = result.deniedBy();
                detail = result.detail();
            }
        }
        return new Empty("no_anchor", deniedBy, detail);
    }

    /** Seeded weighted choice over the cell weights (deterministic iteration order). */
    private static long weightedChoice(TreeMap<Long, Integer> weights, Random rng) {
        // The total is summed as a long so many large int weights cannot overflow. Negative
        // weights count as 0 and can never be chosen while any weight is positive.
        long total = 0;
        for (int w : weights.values()) {
            total += Math.max(0, w);
        }
        // When every weight is 0 or less, the lowest key is returned, which keeps the choice
        // deterministic.
        if (total <= 0) {
            return weights.firstKey();
        }
        // r falls in [0, total). With weights {A:3, B:1}, r = 0..2 picks A and r = 3 picks B.
        long r = (long) (rng.nextDouble() * total);
        for (var entry : weights.entrySet()) {
            r -= Math.max(0, entry.getValue());
            if (r < 0) {
                return entry.getKey();
            }
        }
        return weights.lastKey();
    }
}
