/*
 * Answers WorldView queries from a live MinecraftServer by reading its player list, its loaded
 * levels and the chunks already in memory. Each method that takes a dimension first resolves it
 * through level(), and a dimension that is not loaded gives a fixed default instead of an error.
 * Player queries walk the whole player list on every call and keep no cache, so each answer
 * reflects the moment it is asked. Chunk reads go through getChunkNow and fall back to an empty
 * answer for chunks not in memory.
 */
package za.co.weldedor.neroevents.event.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;

import za.co.weldedor.neroevents.platform.Services;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * {@link WorldView} over a live server and the players on it.
 *
 * <p>Chunk reads use {@code getChunkNow}, so they never force a chunk load; an unloaded chunk
 * answers with the "not ready" default instead.
 */
public final class ServerWorldView implements WorldView {

    private final MinecraftServer server;

    public ServerWorldView(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Returns null when no level is loaded for the dimension, so every caller checks for null
     * before use.
     */
    private ServerLevel level(Identifier dimension) {
        return this.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
    }

    @Override
    public long gameTime() {
        // Game time comes from the overworld, so it is the same whichever dimension the caller
        // cares about.
        return this.server.overworld().getGameTime();
    }

    @Override
    public boolean isDedicatedServer() {
        return this.server.isDedicatedServer();
    }

    @Override
    public int onlinePlayers() {
        return this.server.getPlayerList().getPlayerCount();
    }

    @Override
    public Map<Identifier, Integer> onlinePlayersPerDimension() {
        final Map<Identifier, Integer> out = new HashMap<>();
        for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
            // Dimensions with no players are absent from the map rather than mapped to 0.
            out.merge(player.level().dimension().identifier(), 1, Integer::sum);
        }
        return out;
    }

    @Override
    public List<Identifier> loadedDimensions() {
        final List<Identifier> out = new ArrayList<>();
        for (ServerLevel level : this.server.getAllLevels()) {
            out.add(level.dimension().identifier());
        }
        return out;
    }

    @Override
    public boolean dimensionInTag(Identifier dimension, Identifier dimensionTypeTag) {
        final ServerLevel level = level(dimension);
        return level != null
                && level.dimensionTypeRegistration().is(TagKey.create(Registries.DIMENSION_TYPE, dimensionTypeTag));
    }

    @Override
    public long dayTime(Identifier dimension) {
        final ServerLevel level = level(dimension);
        // floorMod keeps the result in [0, 24000) even for a negative clock, e.g. -1000 gives
        // 23000 and 30000 gives 6000; an unloaded dimension reads as 0.
        return level == null ? 0 : Math.floorMod(level.getDefaultClockTime(), 24000L);
    }

    @Override
    public int playersWithGateOpen(Identifier gate) {
        int count = 0;
        for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
            // Counts players in every dimension, not just one.
            if (ProgressionGates.isOpen(player, gate)) count++;
        }
        return count;
    }

    @Override
    public boolean isModLoaded(String modId) {
        return Services.PLATFORM.isModLoaded(modId);
    }

    @Override
    public Map<Long, Integer> densityCells(Identifier dimension, int cellBlocks) {
        final Map<Long, Integer> out = new HashMap<>();
        for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
            if (!player.level().dimension().identifier().equals(dimension)) continue;
            final BlockPos pos = player.blockPosition();
            // Cells come from DensityCells.cellOf, which uses floorDiv, so with 16-block cells x =
            // -1 lands in cell -1, not cell 0; cells with no players never appear in the map.
            out.merge(DensityCells.cellOf(pos.getX(), pos.getZ(), cellBlocks), 1, Integer::sum);
        }
        return out;
    }

    @Override
    public int playersWithinBlocks(Identifier dimension, int x, int z, int blocks) {
        int count = 0;
        for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
            if (!player.level().dimension().identifier().equals(dimension)) continue;
            final BlockPos pos = player.blockPosition();
            // The test is the larger of the two axis distances and is inclusive, so the area is a
            // square: with blocks = 5 a player at (x + 5, z + 5) counts, while (x + 6, z) does
            // not.
            if (Math.max(Math.abs(pos.getX() - x), Math.abs(pos.getZ() - z)) <= blocks) count++;
        }
        return count;
    }

    @Override
    public boolean isChunkLoaded(Identifier dimension, int chunkX, int chunkZ) {
        final ServerLevel level = level(dimension);
        return level != null && level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
    }

    @Override
    public OptionalInt surfaceY(Identifier dimension, int x, int z) {
        final ServerLevel level = level(dimension);
        if (level == null) return OptionalInt.empty();
        // x >> 4 floors toward negative infinity and x & 15 gives the local column in [0, 15], so
        // x = -1 maps to chunk -1, column 15.
        final LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) return OptionalInt.empty();
        return OptionalInt.of(chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15));
    }

    @Override
    public Optional<BlockPos> spawnPosition(Identifier dimension) {
        final LevelData.RespawnData spawn = this.server.overworld().getRespawnData();
        // Respawn data is read from the overworld only; a spawn with no dimension, or one in
        // another dimension, gives empty.
        if (spawn.dimension() == null || !spawn.dimension().identifier().equals(dimension)) {
            return Optional.empty();
        }
        return Optional.of(spawn.pos());
    }

    @Override
    public int spawnProtectionRadius() {
        // A negative configured radius is clamped to 0, and a server that is not dedicated always
        // reports 0.
        return this.server instanceof DedicatedServer dedicated ? Math.max(0, dedicated.spawnProtectionRadius()) : 0;
    }

    @Override
    public Set<String> blockEntityNamespaces(Identifier dimension, int chunkX, int chunkZ) {
        final ServerLevel level = level(dimension);
        if (level == null) return Set.of();
        final LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (chunk == null) return Set.of();
        final Set<String> out = new HashSet<>();
        // The set removes duplicates, so a chunk full of one mod's block entities yields one
        // namespace; types with no registry key are skipped.
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            final Identifier key = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
            if (key != null) out.add(key.getNamespace());
        }
        return out;
    }

    @Override
    public int minBuildHeight(Identifier dimension) {
        final ServerLevel level = level(dimension);
        // When the dimension is not loaded, fixed fallbacks of -64 here and 319 below are used.
        return level == null ? -64 : level.getMinY();
    }

    @Override
    public int maxBuildHeight(Identifier dimension) {
        final ServerLevel level = level(dimension);
        return level == null ? 320 - 1 : level.getMaxY();
    }
}
