/*
 * Adapts one server level and its payload context to the CreatureWorld contract. The factory
 * closure builds an instance per context and stores the context, level, bridge and telemetry
 * source it was given. Entity checks, player presence, index resets and credit draining go
 * straight to the level, context and helper classes. Every Creatures operation is forwarded to the
 * bridge. reserveWave yields an opaque reservation that waveId, spawnWithin and closeWave take
 * back, while sweepWave and findWave take a wave UUID. Null bridge results become empty
 * collections, Optional.empty() or null.
 */
package za.co.weldedor.neroevents.creatures;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.creatures.CreaturesBridge;
import za.co.weldedor.neroevents.event.PayloadContext;
import za.co.weldedor.neroevents.event.ServerPayloadContext;
import za.co.weldedor.neroevents.participation.Contributions;
import za.co.weldedor.neroevents.payload.EventEntityIndex;
import za.co.weldedor.neroevents.payload.PendingCredits;
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * Production {@link CreatureWorld} bound to one live {@link ServerLevel}. Its plain bookkeeping is
 * ordinary runtime code, but every call into the Creatures bridge is shielded: a Creatures failure
 * is captured as telemetry and degrades to a no-op or empty result, so nothing propagates to the
 * caller.
 */
public final class ServerCreatureWorld implements CreatureWorld {
    private final ServerPayloadContext ctx;
    private final ServerLevel level;
    private final CreaturesBridge bridge;
    /**
     * Label passed as the source to captureHandledException for every caught bridge failure.
     */
    private final String source;

    /**
     * Private, so instances come only from factory, which has already rejected a null bridge and a
     * null level; that is why no method here null-checks level or bridge.
     */
    private ServerCreatureWorld(ServerPayloadContext ctx, ServerLevel level,
                                CreaturesBridge bridge, String source) {
        this.ctx = ctx;
        this.level = level;
        this.bridge = bridge;
        this.source = source;
    }

    /**
     * A {@link CreatureWorld} factory bound to {@code bridge}: each call yields a world for a
     * {@link ServerPayloadContext} with a level, and {@code null} (a clean "no world" skip) when the
     * bridge is absent, the context is not a server context, or no level is attached.
     */
    public static Function<PayloadContext, CreatureWorld> factory(CreaturesBridge bridge, String telemetrySource) {
        return context -> {
            // The pattern match both filters non-server contexts and binds ctx for the level
            // lookup below.
            if (bridge == null || !(context instanceof ServerPayloadContext ctx)) {
                return null;
            }
            ServerLevel level = ctx.level();
            return level == null ? null : new ServerCreatureWorld(ctx, level, bridge, telemetrySource);
        };
    }

    /** Capture a bridge failure as handled telemetry. */
    private void failed(Throwable error) {
        // Every failure is reported under the same source with the fixed "bridge" tag, so reports
        // do not say which bridge method failed.
        NeroEventsTelemetry.captureHandledException(error, source, "bridge");
    }

    @Override
    public void resetIndex() {
        // The reset is keyed by the server from the context, not by this level.
        EventEntityIndex.resetForServer(ctx.server());
    }

    @Override
    public int drain(PendingCredits pending) {
        // The returned count is whatever drainInto reports for this context.
        return pending.drainInto(ctx);
    }

    @Override
    public boolean isGone(UUID entity) {
        // A null id, an id this level cannot resolve, and a loaded entity that is removed or dead
        // all count as gone alike.
        Entity found = entity == null ? null : level.getEntity(entity);
        return found == null || found.isRemoved() || !found.isAlive();
    }

    @Override
    public List<UUID> playersInBounds(Footprint bounds) {
        List<UUID> present = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            // Only the block X and Z columns are tested, so height is ignored; players must also
            // pass Contributions.attributable, and result order follows level.players().
            if (bounds.contains(player.getBlockX(), player.getBlockZ())
                    && Contributions.attributable(ctx.server(), player)) {
                present.add(player.getUUID());
            }
        }
        return present;
    }

    @Override
    public @Nullable Object reserveWave(int budget) {
        try {
            return bridge.reserveWave(level, budget);
        } catch (RuntimeException | LinkageError error) {
            failed(error);
            return null;
        }
    }

    @Override
    public @Nullable UUID waveId(Object reservation) {
        try {
            return bridge.waveId(reservation);
        } catch (RuntimeException | LinkageError error) {
            failed(error);
            return null;
        }
    }

    @Override
    public @Nullable UUID spawnWithin(Object reservation, Identifier entityType, BlockPos center) {
        try {
            return bridge.spawnWithin(reservation, entityType, center);
        } catch (RuntimeException | LinkageError error) {
            failed(error);
            return null;
        }
    }

    @Override
    public void closeWave(Object reservation) {
        try {
            bridge.closeWave(reservation);
        } catch (RuntimeException | LinkageError error) {
            failed(error);
        }
    }

    @Override
    public void sweepWave(UUID waveId) {
        try {
            bridge.sweepWave(level, waveId);
        } catch (RuntimeException | LinkageError error) {
            failed(error);
        }
    }

    @Override
    public List<UUID> findWave(UUID waveId) {
        try {
            List<UUID> members = bridge.findWave(level, waveId);
            // List.copyOf returns an immutable copy and throws on null elements; that exception is
            // caught below, reported, and the result becomes an empty list.
            return members == null ? List.of() : List.copyOf(members);
        } catch (RuntimeException | LinkageError error) {
            failed(error);
            return List.of();
        }
    }

    @Override
    public boolean isFightActive(UUID fightId) {
        try {
            return bridge.isFightActive(fightId);
        } catch (RuntimeException | LinkageError error) {
            failed(error);
            // A failed check reads as not active.
            return false;
        }
    }

    @Override
    public Set<Identifier> bossIds() {
        try {
            Set<Identifier> ids = bridge.bossIds();
            // Set.copyOf behaves like the list case: immutable copy, and a null element turns into
            // a reported failure with an empty set.
            return ids == null ? Set.of() : Set.copyOf(ids);
        } catch (RuntimeException | LinkageError error) {
            failed(error);
            return Set.of();
        }
    }

    @Override
    public Optional<CreaturesBridge.SummonedBoss> summon(BlockPos center, Identifier bossId) {
        try {
            Optional<CreaturesBridge.SummonedBoss> summoned = bridge.summon(level, center, bossId);
            // A null Optional from the bridge is treated the same as nothing summoned.
            return summoned == null ? Optional.empty() : summoned;
        } catch (RuntimeException | LinkageError error) {
            failed(error);
            return Optional.empty();
        }
    }

    @Override
    public Optional<Boolean> isDefeated(UUID bossEntity) {
        try {
            Optional<Boolean> defeated = bridge.isDefeated(level, bossEntity);
            // Empty keeps an unknown or failed result distinct from a definite Optional.of(false).
            return defeated == null ? Optional.empty() : defeated;
        } catch (RuntimeException | LinkageError error) {
            failed(error);
            return Optional.empty();
        }
    }

    @Override
    public void discard(UUID entity) {
        Entity found = entity == null ? null : level.getEntity(entity);
        // Already removed entities are skipped; this path does not use the bridge, so nothing here
        // is caught or reported.
        if (found != null && !found.isRemoved()) {
            found.discard();
        }
    }
}
