// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache (the host is not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** The client's chunks: every chunk of the flat world is loaded. */
public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return new LevelChunk(level, new ChunkPos(x, z));
    }
}
