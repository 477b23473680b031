package za.co.weldedor.neroevents.creatures;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.creatures.CreaturesBridge;
import za.co.weldedor.neroevents.payload.PendingCredits;
import za.co.weldedor.neroevents.protect.Footprint;

/**
 * The narrow slice of the NeroCreatures bridge and the level that the creature
 * payloads need.
 *
 * <p>This exists so the payload loop can run in a unit test, where there is no
 * level to spawn into. The payloads run against this seam, and the production
 * implementation plugs in the bridge and the server level.
 */
public interface CreatureWorld {
    // ---------------------------------------------------------------- index

    /** Rebuild-on-adopt. */
    void resetIndex();

    /** Settles {@code pending}; returns a count. */
    int drain(PendingCredits pending);

    // ---------------------------------------------------------------- players

    boolean isGone(UUID entity);

    /**
     * The ids of players standing inside the footprint.
     */
    List<UUID> playersInBounds(Footprint footprint);

    // ---------------------------------------------------------------- waves

    /**
     * Opens a wave of the given size.
     *
     * @return an opaque reservation, or null when NeroCreatures will not host one
     */
    @Nullable
    Object reserveWave(int size);

    /** @return the id of the reserved wave, or null */
    @Nullable
    UUID waveId(Object reservation);

    /** Spawns one entity of {@code type} into the reserved wave; null on failure. */
    @Nullable
    UUID spawnWithin(Object reservation, Identifier type, BlockPos pos);

    /**
     * Takes the object returned by reserveWave of the same implementation; only that
     * implementation can read it.
     */
    void closeWave(Object reservation);

    // ---------------------------------------------------------------- cleanup

    /** Discards every entity still belonging to {@code waveId}. */
    void sweepWave(UUID waveId);

    /** What is standing in a wave right now. */
    List<UUID> findWave(UUID waveId);

    // ---------------------------------------------------------------- bosses

    Set<Identifier> bossIds();

    /** @return the summoned boss, or empty when NeroCreatures refused the request */
    Optional<CreaturesBridge.SummonedBoss> summon(BlockPos anchor, Identifier bossId);

    /**
     * @return empty when the result is unknown, so the boss payload can tell
     *         "gone" from "dead"
     */
    Optional<Boolean> isDefeated(UUID bossUuid);

    /** The fallback once the body is out of reach. */
    boolean isFightActive(UUID fightId);

    /** Removes the boss. */
    void discard(UUID bossUuid);
}
