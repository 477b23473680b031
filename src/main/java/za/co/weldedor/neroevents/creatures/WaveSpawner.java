package za.co.weldedor.neroevents.creatures;

import java.util.OptionalInt;
import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.world.WorldView;

/**
 * Placement for raid waves: uniform ring offsets around the anchor, columns resolved through {@link WorldView} —
 * unloaded chunks are never used.
 */
public final class WaveSpawner {

    /** Column attempts per spawn; an exhausted ring skips the mob. */
    public static final int TRIES = 3;

    private WaveSpawner() {}

    /**
     * A spawn column in the ring, or null when no try found loaded, in-world ground.
     *
     * @param world      the online view
     * @param dimension  the event dimension
     * @param anchor     center of the ring
     * @param rmin       inner radius
     * @param rmax       outer radius
     * @param random     the instance's randomness
     */
    public static @Nullable BlockPos ringPosition(WorldView world, Identifier dimension, BlockPos anchor,
                                                  int rmin, int rmax, RandomGenerator random) {
        // The inner radius is kept non-negative, and swapped bounds are reordered.
        int lo = Math.max(0, Math.min(rmin, rmax));
        int hi = Math.max(rmin, rmax);
        int floor = world.minBuildHeight(dimension);
        int ceiling = world.maxBuildHeight(dimension);
        for (int attempt = 0; attempt < TRIES; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Radius and angle are each drawn uniformly. With 16..28, nextInt(13) gives 16 to 28.
            int radius = lo + random.nextInt(hi - lo + 1);
            int x = anchor.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = anchor.getZ() + (int) Math.round(Math.sin(angle) * radius);
            // The shift gives the chunk coordinate with floor division, so x = -1 falls in chunk
            // -1.
            if (!world.isChunkLoaded(dimension, x >> 4, z >> 4)) {
                continue;
            }
            OptionalInt surface = world.surfaceY(dimension, x, z);
            // The ground must be strictly above the build floor, and the block above it must be
            // below the ceiling. The mob stands one block above the surface.
            if (!surface.isEmpty() && surface.getAsInt() > floor && surface.getAsInt() + 1 < ceiling) {
                return new BlockPos(x, surface.getAsInt() + 1, z);
            }
        }
        return null;
    }
}
