// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap (the host is not served here): which players see which chunk.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    /** The level's players within the view distance (in chunks) of the chunk. */
    public List<ServerPlayer> getPlayers(ChunkPos chunk, boolean onlyOnBoundary) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (Math.max(Math.abs((p.getBlockX() >> 4) - chunk.x()), Math.abs((p.getBlockZ() >> 4) - chunk.z())) <= VIEW_DISTANCE)
                out.add(p);
        }
        return out;
    }
}
