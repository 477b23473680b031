package za.co.weldedor.neroevents.protect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/**
 * The region an event, or one of its effects, may touch: a whole dimension, an inclusive box, or
 * a vertical cylinder (whose accessors give its bounding box). Protection sources vote on it,
 * and participation uses its horizontal extent as "in the event area".
 */
public final class Footprint {

    /** One chunk column the footprint reaches. */
    public record ChunkXZ(int x, int z) {}

    private final Identifier dimension;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    private final boolean whole;
    /** The cylinder's radius, or -1 for a box. */
    private final int radius;

    /** An inclusive box. */
    public Footprint(Identifier dimension, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this(dimension, minX, minY, minZ, maxX, maxY, maxZ, false, -1);
    }

    private Footprint(Identifier dimension, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            boolean whole, int radius) {
        this.dimension = dimension;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.whole = whole;
        this.radius = radius;
    }

    /** The whole dimension: no finite extent, so it has no chunk set. */
    public static Footprint dimension(Identifier dimension) {
        return new Footprint(dimension, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, true, -1);
    }

    /** A single block. */
    public static Footprint point(Identifier dimension, BlockPos pos) {
        return new Footprint(dimension, pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
    }

    /** A vertical cylinder of {@code radius} blocks around {@code centre}, from {@code minY} to {@code maxY}. */
    public static Footprint cylinder(Identifier dimension, BlockPos centre, int radius, int minY, int maxY) {
        int r = Math.max(0, radius);
        return new Footprint(dimension, centre.getX() - r, minY, centre.getZ() - r,
                centre.getX() + r, maxY, centre.getZ() + r, false, r);
    }

    public Identifier dimension() { return dimension; }

    public int minX() { return minX; }

    public int minY() { return minY; }

    public int minZ() { return minZ; }

    public int maxX() { return maxX; }

    public int maxY() { return maxY; }

    public int maxZ() { return maxZ; }

    public boolean wholeDimension() { return whole; }

    public boolean isPoint() {
        return !whole && minX == maxX && minY == maxY && minZ == maxZ;
    }

    /** This footprint widened by {@code blocks} on every side; a whole dimension stays whole. */
    public Footprint grow(int blocks) {
        if (whole || blocks == 0) {
            return this;
        }
        return new Footprint(dimension, minX - blocks, minY - blocks, minZ - blocks,
                maxX + blocks, maxY + blocks, maxZ + blocks, false, radius < 0 ? -1 : radius + blocks);
    }

    /** The chunk columns the footprint reaches; empty for a whole dimension. */
    public List<ChunkXZ> chunkCoords() {
        List<ChunkXZ> out = new ArrayList<>();
        if (whole) {
            return out;
        }
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // A cylinder leaves out the corner chunks its circle never reaches.
                if (overlaps(cx << 4, cz << 4, (cx << 4) + 15, (cz << 4) + 15)) {
                    out.add(new ChunkXZ(cx, cz));
                }
            }
        }
        return out;
    }

    /** Whether the column {@code (x, z)} lies in the horizontal extent. */
    public boolean contains(int x, int z) {
        return overlaps(x, z, x, z);
    }

    /** Whether the horizontal extent meets the inclusive rectangle {@code x1..x2 × z1..z2}. */
    boolean overlaps(int x1, int z1, int x2, int z2) {
        if (whole) {
            return true;
        }
        if (x2 < minX || x1 > maxX || z2 < minZ || z1 > maxZ) {
            return false;
        }
        if (radius < 0) {
            return true;
        }
        // The rectangle's nearest point to the centre must lie within the radius.
        long cx = ((long) minX + maxX) / 2;
        long cz = ((long) minZ + maxZ) / 2;
        long dx = Math.max(x1, Math.min(cx, x2)) - cx;
        long dz = Math.max(z1, Math.min(cz, z2)) - cz;
        return dx * dx + dz * dz <= (long) radius * radius;
    }
}
