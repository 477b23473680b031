// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (the host is not served here): the flat world has every chunk loaded.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public LevelChunk getChunkNow(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.pack(x, z), k -> new LevelChunk(level, new ChunkPos(x, z)));
    }
}
