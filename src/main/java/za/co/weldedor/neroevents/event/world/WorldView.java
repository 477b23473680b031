package za.co.weldedor.neroevents.event.world;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/**
 * What event logic reads about the world.
 *
 * <p>Everything asked about the world is one method here, so callers do not need a
 * {@code ServerLevel} directly.
 */
public interface WorldView {

    /** Server game time in ticks. */
    long gameTime();

    /** Whether this is a dedicated server. */
    boolean isDedicatedServer();

    /** Current player count. */
    int onlinePlayers();

    /** Current player count, bucketed by dimension. */
    Map<Identifier, Integer> onlinePlayersPerDimension();

    /** The dimensions that are currently loaded. */
    List<Identifier> loadedDimensions();

    /** Whether {@code dimension}'s dimension type is a member of the given tag. */
    boolean dimensionInTag(Identifier dimension, Identifier dimensionTypeTag);

    /** In-dimension daytime, {@code [0, 24000)} ticks. */
    long dayTime(Identifier dimension);

    /** How many online players hold {@code gate}. */
    int playersWithGateOpen(Identifier gate);

    /** Whether {@code modId} is loaded. */
    boolean isModLoaded(String modId);

    /**
     * Online players in {@code dimension}, counted per cell of {@code cellBlocks} blocks.
     * {@link DensityCells} builds the weighted map from this.
     */
    Map<Long, Integer> densityCells(Identifier dimension, int cellBlocks);

    /** How many online players are within {@code blocks} of {@code (x, z)} in {@code dimension}. */
    int playersWithinBlocks(Identifier dimension, int x, int z, int blocks);

    /** Whether the chunk is loaded <em>right now</em>. Never forces a load. */
    boolean isChunkLoaded(Identifier dimension, int chunkX, int chunkZ);

    /**
     * The {@code MOTION_BLOCKING_NO_LEAVES} surface height at column {@code (x, z)}.
     * Empty when the dimension or the chunk is not loaded.
     */
    OptionalInt surfaceY(Identifier dimension, int x, int z);

    /** The shared spawn position, if it is in {@code dimension}. */
    Optional<BlockPos> spawnPosition(Identifier dimension);

    /** The dedicated server's spawn-protection radius in blocks, {@code 0} otherwise. */
    int spawnProtectionRadius();

    /**
     * The namespaces of the block entities in {@code (chunkX, chunkZ)}.
     * Empty when the chunk is not loaded.
     */
    Set<String> blockEntityNamespaces(Identifier dimension, int chunkX, int chunkZ);

    /** The lowest buildable Y in {@code dimension}. */
    int minBuildHeight(Identifier dimension);

    /** The highest buildable Y in {@code dimension}. */
    int maxBuildHeight(Identifier dimension);
}
