package za.co.weldedor.neroevents.compat.colonies;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.protect.ProtectionEvaluation;
import za.co.weldedor.neroevents.protect.ProtectionSource;
import za.co.weldedor.neroevents.protect.Verdict;

/**
 * Answers for colony territory: a claimed position in the footprint is a deny, and anywhere else is a matter for the rest of the chain.
 *
 * <p>The claim data comes only through the {@link ClaimLookup} it is given. A whole-dimension footprint abstains, and a dimension that is not
 * loaded is treated as a deny.
 */
public final class ColonyProtectionSource implements ProtectionSource {

    /** The source's id. */
    public static final String ID = "colony";

    /** Cache key for one lookup per chunk. */
    private record ChunkKey(Identifier dimension, int chunkX, int chunkZ) {}

    private final ClaimLookup lookup;

    public ColonyProtectionSource(ClaimLookup lookup) {
        this.lookup = lookup;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Verdict check(ProtectionEvaluation ctx, Footprint footprint) {
        // A whole dimension cannot be sampled point by point, so the source leaves the answer to
        // the rest of the chain.
        if (footprint.wholeDimension()) {
            return Verdict.ABSTAIN;
        }
        Identifier dimension = footprint.dimension();

        if (footprint.isPoint()) {
            // A point footprint needs one uncached lookup and no chunk or corner sampling.
            return claimed(ctx, dimension, new BlockPos(footprint.minX(), footprint.minY(), footprint.minZ()));
        }

        for (Footprint.ChunkXZ chunk : footprint.chunkCoords()) {
            // Sample the chunk centre, at the surface when the chunk is loaded and at the footprint's floor otherwise.
            int x = (chunk.x() << 4) + 8;
            // For example, chunk 3 gives 48 + 8 = 56, and chunk -1 gives -16 + 8 = -8, the middle
            // of blocks -16 to -1.
            int z = (chunk.z() << 4) + 8;
            int y = ctx.world().isChunkLoaded(dimension, chunk.x(), chunk.z())
                    ? ctx.world().surfaceY(dimension, x, z).orElse(footprint.minY())
                    : footprint.minY();
            BlockPos centre = new BlockPos(x, y, z);

            // The key leaves out the height, so within one evaluation the first sampled answer
            // stands for the whole chunk.
            Boolean hit = ctx.cached(new ChunkKey(dimension, chunk.x(), chunk.z()),
                    () -> lookup.isClaimed(dimension, centre));
            // An unloaded dimension denies rather than abstains, so missing data never lets a run
            // through.
            if (hit == null) {
                ctx.note("dimension not loaded");
                return Verdict.DENY;
            }
            if (hit) {
                ctx.note("colony claim");
                return Verdict.DENY;
            }
        }

        // Claims can be finer than a chunk, so the footprint's corners are sampled as well.
        int y = footprint.minY();
        // Corners are sampled only at the footprint's floor and are not cached, so each one is a
        // fresh lookup.
        int[][] corners = {
                {footprint.minX(), footprint.minZ()},
                {footprint.minX(), footprint.maxZ()},
                {footprint.maxX(), footprint.minZ()},
                {footprint.maxX(), footprint.maxZ()}
        };
        for (int[] corner : corners) {
            if (claimed(ctx, dimension, new BlockPos(corner[0], y, corner[1])) == Verdict.DENY) {
                return Verdict.DENY;
            }
        }
        // This source never allows; finding no claim only abstains.
        return Verdict.ABSTAIN;
    }

    /**
     * Null (unloaded) and true (claimed) both deny with a note; only false abstains.
     */
    private Verdict claimed(ProtectionEvaluation ctx, Identifier dimension, BlockPos pos) {
        Boolean hit = lookup.isClaimed(dimension, pos);
        if (hit == null) {
            ctx.note("dimension not loaded");
            return Verdict.DENY;
        }
        if (hit) {
            ctx.note("colony claim");
            return Verdict.DENY;
        }
        return Verdict.ABSTAIN;
    }

    /** Whether a colony claim covers a block, or {@code null} when its level is not loaded. */
    @FunctionalInterface
    public interface ClaimLookup {

        /** {@code null} rather than {@code false} when the dimension is not loaded. */
        @Nullable
        Boolean isClaimed(Identifier dimension, BlockPos pos);
    }
}
