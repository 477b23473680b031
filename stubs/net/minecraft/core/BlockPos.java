// Stand-in for Minecraft's net.minecraft.core.BlockPos (the host is not served here): only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Iterator;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    /**
     * Minecraft's codec reads an int stream of exactly three, which NBT stores as an int array,
     * while this stub uses a plain list of ints.
     */
    public static final Codec<BlockPos> CODEC = Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 3 ? DataResult.success(new BlockPos(l.get(0), l.get(1), l.get(2)))
                    : DataResult.error(() -> "BlockPos needs 3 ints, got " + l),
            p -> List.of(p.getX(), p.getY(), p.getZ()));
    public static final StreamCodec<FriendlyByteBuf, BlockPos> STREAM_CODEC =
            StreamCodec.of(FriendlyByteBuf::writeBlockPos, FriendlyByteBuf::readBlockPos);

    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos above() { return above(1); }
    public BlockPos above(int n) { return new BlockPos(x, y + n, z); }
    public BlockPos below() { return new BlockPos(x, y - 1, z); }
    public BlockPos immutable() { return this; }

    public double distSqr(BlockPos o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    // 26 bits x, 26 bits z, 12 bits y.
    public long asLong() { return asLong(x, y, z); }
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }
    public static BlockPos of(long v) {
        return new BlockPos((int) (v >> 38), (int) (v << 52 >> 52), (int) (v << 26 >> 38));
    }

    /** Every position in the box, handed out as one reused mutable position. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.x, b.x), y0 = Math.min(a.y, b.y), z0 = Math.min(a.z, b.z);
        int x1 = Math.max(a.x, b.x), y1 = Math.max(a.y, b.y), z1 = Math.max(a.z, b.z);
        return () -> new Iterator<>() {
            final MutableBlockPos cur = new MutableBlockPos(x0 - 1, y0, z0);
            public boolean hasNext() { return cur.x < x1 || cur.y < y1 || cur.z < z1; }
            public BlockPos next() {
                if (++cur.x > x1) { cur.x = x0; if (++cur.y > y1) { cur.y = y0; cur.z++; } }
                return cur;
            }
        };
    }

    @Override public boolean equals(Object o) {
        return o instanceof BlockPos p && x == p.x && y == p.y && z == p.z;
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }


    /**
     * Unlike Minecraft's, this mutable position has no set or move methods, so only the
     * betweenClosed iterator changes it, through the inherited fields.
     */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        @Override public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
