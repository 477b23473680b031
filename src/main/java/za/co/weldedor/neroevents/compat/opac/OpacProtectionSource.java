package za.co.weldedor.neroevents.compat.opac;

import java.util.function.IntSupplier;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.protect.ProtectionEvaluation;
import za.co.weldedor.neroevents.protect.ProtectionSource;
import za.co.weldedor.neroevents.protect.Verdict;

/**
 * The claim protection hook: an event whose footprint overlaps a server-claimed OPaC chunk is vetoed. It only ever
 * votes {@code DENY} or {@code ABSTAIN}.
 *
 * The lookup sits behind a single-method interface on OPaC-free types, with one lookup per chunk per evaluation.
 */
public final class OpacProtectionSource implements ProtectionSource {

	public static final String ID = "opac";

	/** Whether the claim mod claims the chunk at {@code (chunkX, chunkZ)} in {@code dimension}. */
	@FunctionalInterface
	public interface ChunkClaimLookup {
		boolean isChunkClaimed(Identifier dimension, int chunkX, int chunkZ);
	}

	/**
	 * A private record type, so these cache keys never equal keys built by other sources.
	 */
	private record ChunkKey(Identifier dimension, int chunkX, int chunkZ) {
	}

	private final ChunkClaimLookup lookup;
	private final IntSupplier marginBlocks;

	public OpacProtectionSource(ChunkClaimLookup lookup, IntSupplier marginBlocks) {
		this.lookup = lookup;
		this.marginBlocks = marginBlocks;
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public Verdict check(ProtectionEvaluation ctx, Footprint footprint) {
		// A footprint with no finite extent has no chunk set to intersect: abstain rather than scan a dimension's
		// worth of chunks.
		if (footprint.wholeDimension()) {
			return Verdict.ABSTAIN;
		}
		Identifier dimension = footprint.dimension();
		// Grow by the configured margin so destruction reaching slightly past the declared box still honours the
		// claim next door.
		for (Footprint.ChunkXZ chunk : footprint.grow(Math.max(0, marginBlocks.getAsInt())).chunkCoords()) {
			// One claim lookup per chunk per evaluation, shared across footprints in that
			// evaluation.
			Boolean claimed = ctx.cached(new ChunkKey(dimension, chunk.x(), chunk.z()),
					() -> lookup.isChunkClaimed(dimension, chunk.x(), chunk.z()));
			// Compared against TRUE so a null cached value counts as unclaimed.
			if (Boolean.TRUE.equals(claimed)) {
				ctx.note("claimed chunk");
				// The first claimed chunk decides the verdict. Remaining chunks are not queried.
				return Verdict.DENY;
			}
		}
		return Verdict.ABSTAIN;
	}
}
