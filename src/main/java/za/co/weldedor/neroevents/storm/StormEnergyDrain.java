package za.co.weldedor.neroevents.storm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import za.co.weldedor.neroevents.event.EngineSettings;
import za.co.weldedor.neroevents.protect.ProtectionEvaluation;
import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.platform.EnergyLookup;

/**
 * The world scan for the energy-drain storm: finds energy storages in already-loaded
 * chunks around each player in the level, and drains the ones open to the sky and
 * allowed by the protection policy, by the amounts {@link DrainPlan} decides.
 *
 * <ul>
 *   <li>Never loads a chunk — only chunks already loaded around players are scanned.</li>
 *   <li>Gated by {@link ProtectionEvaluation#mayAffect}.</li>
 *   <li>Bounded per pass by a fraction, an absolute ceiling, a capacity floor and a cap
 *       on the number of storages scanned.</li>
 * </ul>
 */
public final class StormEnergyDrain {

	private StormEnergyDrain() {}

	/**
	 * Runs one drain pass if the variant calls for it. Returns the number of storages
	 * that actually gave up energy (0 for a non-draining variant or non-positive limits).
	 */
	public static int pass(ServerLevel level, Identifier dimension, ProtectionEvaluation protection,
			StormVariant variant, int intensity, EngineSettings settings) {
		if (!variant.drains()) {
			return 0;
		}
		final DrainPlan.Limits limits = new DrainPlan.Limits(
				settings.stormDrainFractionPerPass, settings.stormDrainMaxPerPass,
				settings.stormDrainFloorFraction, settings.stormDrainMaxStoragesPerPass);
		// Exits before any chunk is touched, so a zero limit costs no scan.
		if (DrainPlan.fraction(variant, intensity, limits) <= 0.0D || limits.maxPerPass() <= 0L) {
			return 0;
		}

		// At least radius 1, a 3x3 chunk square per player; radius 2 gives 5x5 = 25 chunks.
		final int radius = Math.max(1, settings.stormDrainChunkRadius);
		// At least 1, so a zero or negative setting still scans one storage.
		final int maxStorages = Math.max(1, limits.maxStoragesPerPass());
		final Set<Long> chunksSeen = new HashSet<>();
		final Set<Long> positionsSeen = new HashSet<>();
		final Map<BlockPos, NeroEnergyStorage> storages = new HashMap<>();
		final List<DrainPlan.Candidate> candidates = new ArrayList<>();

		scan:
		for (ServerPlayer player : level.players()) {
			final ChunkPos centre = ChunkPos.containing(player.blockPosition());
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					final int cx = centre.x() + dx;
					final int cz = centre.z() + dz;
					// Chunks are deduplicated by packed coordinate across players, so overlapping
					// squares are scanned once.
					if (!chunksSeen.add(ChunkPos.pack(cx, cz))) {
						continue; // already enumerated (players' chunks overlap at radius)
					}
					// getChunkNow is null for an unloaded chunk — we never load one.
					final LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
					if (chunk == null) {
						continue;
					}
					// Iterates a snapshot of the positions, not the live block-entity key set,
					// while lookups run.
					for (BlockPos raw : List.copyOf(chunk.getBlockEntities().keySet())) {
						// Made immutable because the position is kept as a key in storages and
						// inside the candidate.
						final BlockPos pos = raw.immutable();
						if (!positionsSeen.add(pos.asLong())) {
							continue;
						}
						final NeroEnergyStorage storage = EnergyLookup.INSTANCE.find(level, pos, null);
						if (storage == null) {
							continue;
						}
						final boolean exposed = level.canSeeSky(pos.above());
						// Protection is only consulted for storages open to the sky.
						final boolean allowed = exposed
								&& protection.mayAffect(dimension, pos).allowed();
						// Every storage found counts toward the ceiling, including ones that are
						// covered or disallowed.
						candidates.add(new DrainPlan.Candidate(
								pos, storage.getAmount(), storage.getCapacity(), exposed, allowed));
						storages.put(pos, storage);
						if (candidates.size() >= maxStorages) {
							break scan; // the fixed per-pass scan ceiling
						}
					}
				}
			}
		}

		int drained = 0;
		// The storage cap bounds the scan; the ceiling + floor bound the drain.
		for (DrainPlan.Drain drain : DrainPlan.of(DrainPlan.cap(candidates, maxStorages), variant, intensity, limits)) {
			final NeroEnergyStorage storage = storages.get(drain.pos());
			// Counts only storages that actually gave energy; extract may return less than
			// planned.
			if (storage != null && storage.extract(drain.extract(), /* simulate= */ false) > 0L) {
				drained++;
			}
		}
		return drained;
	}
}
