/*
 * Adapts the running server, the payload context's level and a factions bridge to the war engine's
 * world interface. Every bridge call is wrapped so that a runtime or linkage failure is reported
 * through telemetry and answered with an empty or neutral value instead of being thrown. Methods
 * that touch the world read the level into a local and fall back to a default when it is null.
 * surfaceY, isAir, holdsBeacon, removeBeacon and syncBeacon also skip any position whose chunk is
 * not already loaded. Beacon state is written only through the block entity's bind and sync.
 */
package za.co.weldedor.neroevents.war;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.factions.FactionsBridge;
import za.co.weldedor.neroevents.event.ServerPayloadContext;
import za.co.weldedor.neroevents.payload.PayloadSounds;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * Production {@link WarWorld}: the real server, level, beacons and {@link FactionsBridge}
 * behind the war engine's seam, taken from a {@link ServerPayloadContext}.
 */
final class ServerWarWorld implements WarWorld {

    private final MinecraftServer server;
    /**
     * Null when the context carries no level; each world method then returns its own default,
     * which is true for holdsBeacon and empty, false or a no-op elsewhere.
     */
    @Nullable
    private final ServerLevel level;
    private final FactionsBridge bridge;

    ServerWarWorld(ServerPayloadContext ctx, FactionsBridge bridge) {
        server = ctx.server();
        level = ctx.level();
        this.bridge = bridge;
    }

    // Reports a failure of the factions bridge as a handled exception.
    private static void failed(Throwable failure) {
        // All bridge calls share these two labels, so every bridge failure is reported under the
        // same payload and component.
        NeroEventsTelemetry.captureHandledException(failure, "payload:faction_war", "bridge");
    }

    @Override
    public Set<Identifier> factionIds() {
        try {
            final Set<Identifier> ids = bridge.factionIds(server);
            // A null from the bridge is turned into an empty set, so callers never need a null
            // check.
            return ids == null ? Set.of() : ids;
        } catch (RuntimeException | LinkageError failure) {
            failed(failure);
            return Set.of();
        }
    }

    @Override
    public Set<Identifier> membershipOf(UUID player) {
        try {
            final Set<Identifier> ids = bridge.membershipOf(server, player);
            return ids == null ? Set.of() : ids;
        } catch (RuntimeException | LinkageError failure) {
            failed(failure);
            return Set.of();
        }
    }

    @Override
    public Optional<String> displayName(Identifier faction) {
        try {
            final Optional<String> name = bridge.displayName(server, faction);
            return name == null ? Optional.empty() : name;
        } catch (RuntimeException | LinkageError failure) {
            failed(failure);
            return Optional.empty();
        }
    }

    @Override
    public List<UUID> onlinePlayers() {
        final List<UUID> out = new ArrayList<>();
        // Spectators are skipped; the returned list is a fresh ArrayList that the caller may
        // change.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.isSpectator()) {
                out.add(player.getUUID());
            }
        }
        return out;
    }

    @Override
    public OptionalInt surfaceY(int x, int z) {
        final ServerLevel lvl = level;
        // x >> 4 turns a block coordinate into a chunk coordinate and floors negatives, so x = -1
        // lands in chunk -1, not 0; the height is only read when that chunk is already loaded.
        if (lvl == null || !lvl.hasChunk(x >> 4, z >> 4)) {
            return OptionalInt.empty();
        }
        // MOTION_BLOCKING_NO_LEAVES ignores leaves, so under a tree this gives the first free y
        // above the ground, not above the canopy.
        return OptionalInt.of(lvl.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
    }

    @Override
    public boolean isAir(BlockPos pos) {
        final ServerLevel lvl = level;
        return lvl != null && lvl.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && lvl.getBlockState(pos).isAir();
    }

    @Override
    public boolean placeBeacon(BlockPos pos, UUID instanceId, int index,
                               int colourA, int colourB, int captureTicks, int captureRadius) {
        final ServerLevel lvl = level;
        if (lvl == null) {
            return false;
        }
        // There is no loaded-chunk check here, unlike the other beacon methods; UPDATE_ALL
        // notifies neighbours and sends the change to clients.
        if (!lvl.setBlock(pos, WarBlocks.WAR_BEACON.get().defaultBlockState(), Block.UPDATE_ALL)) {
            return false;   // placement refused
        }
        // If the block entity is missing or of another type, the block stays placed but false is
        // returned.
        if (lvl.getBlockEntity(pos) instanceof WarBeaconBlockEntity beacon) {
            beacon.bind(instanceId, index, colourA, colourB, captureTicks, captureRadius);
            return true;
        }
        return false;
    }

    @Override
    public boolean holdsBeacon(BlockPos pos, UUID instanceId) {
        final ServerLevel lvl = level;
        if (lvl == null || !lvl.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            // Cannot be seen is not gone: assume the beacon is still there.
            return true;
        }
        // A loaded position counts only if its block entity carries this war's instance id, so a
        // beacon of another war or a replaced block reads as gone.
        return lvl.getBlockEntity(pos) instanceof WarBeaconBlockEntity beacon
                && instanceId.equals(beacon.instanceId());
    }

    @Override
    public void removeBeacon(BlockPos pos) {
        final ServerLevel lvl = level;
        if (lvl == null || !lvl.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            // No chunk loading through the cleanup path.
            return;
        }
        // The block type is checked first so that only a war beacon is ever cleared to air.
        if (lvl.getBlockState(pos).is(WarBlocks.WAR_BEACON.get())) {
            lvl.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Any other block is not ours to delete.
    }

    @Override
    public List<UUID> playersNear(BlockPos pos, int radius) {
        final ServerLevel lvl = level;
        if (lvl == null) {
            return List.of();
        }
        // new AABB(pos) is the unit cube of the block; inflating by radius on every side gives a
        // cube 2r+1 blocks wide, e.g. radius 6 spans 13 blocks, corners included.
        final AABB box = new AABB(pos).inflate(radius, radius, radius);
        final List<UUID> out = new ArrayList<>();
        // Dead and spectating players are excluded, so neither can count toward a capture.
        for (ServerPlayer player : lvl.getEntitiesOfClass(ServerPlayer.class, box, p -> p.isAlive() && !p.isSpectator())) {
            out.add(player.getUUID());
        }
        return out;
    }

    @Override
    public void syncBeacon(BlockPos pos, int owner, int progressTicks, boolean contested,
                           int progressSide) {
        final ServerLevel lvl = level;
        // Beacons in unloaded chunks are not updated.
        if (lvl == null || !lvl.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            return;
        }
        if (lvl.getBlockEntity(pos) instanceof WarBeaconBlockEntity beacon) {
            beacon.sync(owner, progressTicks, contested, progressSide);
            // Audible while contested or while another side is taking the beacon; the
            // pitch follows the capture progress.
            final boolean beingTaken = progressTicks > 0 && progressSide != WarBeaconBlockEntity.NONE && progressSide != owner;
            // Example: owner SIDE_A (0), progressSide SIDE_B (1), progressTicks 120 gives
            // beingTaken true; progress filling for the owner's own side stays silent unless
            // contested.
            if (contested || beingTaken) {
                // The sound is centred on the block and one block above it; the pitch is derived
                // from the progress and the beacon's stored capture duration, which bind keeps at
                // 1 or more.
                PayloadSounds.play(lvl, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                        "block.war_beacon.capture_tick", 32f,
                        PayloadSounds.captureTickPitch(progressTicks, beacon.captureTicks()));
            }
        }
    }

    @Override
    public int awardVictory(UUID player, Identifier faction, int amount) {
        try {
            // Clamping to zero or more keeps -1 meaning only that the bridge threw, so a caller
            // can tell an unknown outcome from an award of nothing.
            final int applied = bridge.awardEvent(server, player, faction, amount,
                    FactionWarPayload.REASON_WAR_VICTORY);
            // A negative result from the bridge is clamped to zero.
            return Math.max(0, applied);
        } catch (RuntimeException | LinkageError failure) {
            // -1: unknown whether the award was applied.
            failed(failure);
            return -1;
        }
    }

    @Override
    public void tell(UUID player, String key, Object... args) {
        // getPlayer returns null for an offline player; the args are passed to the translatable
        // message unchanged.
        final ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) {
            online.sendSystemMessage(Component.translatable(key, args));
        }
        // Offline players are told nothing here.
    }

    @Override
    public void playCaptured(BlockPos pos) {
        final ServerLevel lvl = level;
        if (lvl != null) {
            // Same centring as the capture tick sound, with a larger distance argument.
            PayloadSounds.play(lvl, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                    "block.war_beacon.captured", 64f);
        }
    }
}
