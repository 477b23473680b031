package za.co.weldedor.neroevents.compat.creatures;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * The compile boundary for calls into {@code nerocreatures}. The interface
 * exposes only JDK and Minecraft types, so the real implementation can be
 * loaded lazily once the optional mod is known to be present.
 */
public interface CreaturesBridge {
    /** Every boss id the bridge can summon. */
    Set<Identifier> bossIds();

    /**
     * Spawns the given boss at a position.
     *
     * @return the boss plus the {@code fightId} of its fight, which may be null;
     * empty when the boss could not be summoned.
     */
    Optional<SummonedBoss> summon(ServerLevel level, BlockPos pos, Identifier bossId);

    /** Whether a fight with this id is still registered. */
    boolean isFightActive(UUID fightId);

    /** Whether the summoned boss has been defeated; empty when it cannot be determined. */
    Optional<Boolean> isDefeated(ServerLevel level, UUID entityUuid);

    /** Reserves a wave budget and returns an opaque handle over it. */
    Object reserveWave(ServerLevel level, int budget);

    /** The wave-correlation UUID of this reservation. */
    UUID waveId(Object handle);

    /** How many entities this reservation has placed so far. */
    int placed(Object handle);

    /**
     * Places one entity of the given type as part of the wave.
     *
     * @return the placed entity's UUID, or null when nothing was placed.
     */
    @Nullable UUID spawnWithin(Object handle, Identifier entityType, BlockPos pos);

    /** Closes the wave; returns the count placed. */
    int closeWave(Object handle);

    /** Discards the wave's entities left in the level; returns how many. */
    int sweepWave(ServerLevel level, UUID waveId);

    /** The wave's live entities in the level. */
    List<UUID> findWave(ServerLevel level, UUID waveId);

    /** A freshly spawned boss and the {@code fightId} of its fight, or null. */
    record SummonedBoss(UUID entityUuid, @Nullable UUID fightId) {
        /**
         * Restates the nullable contract on the accessor. A boss can be summoned without a fight,
         * so callers must null-check fightId before using it as a fight key.
         */
        @Nullable
        public UUID fightId() {
            // Null here still means the summon succeeded. A failed summon is an empty Optional
            // from summon, not a null fightId.
            return fightId;
        }
    }
}
