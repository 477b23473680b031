// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (the host is not served here): a view of one 16x16 column of the flat world.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }

    /** The block entities in this column, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() { return level.blockEntitiesIn(pos); }

    /** The top block's y in the column at local x/z (0..15), one below the level's first free y. */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        return level.getHeight(type, (pos.x() << 4) + (localX & 15), (pos.z() << 4) + (localZ & 15)) - 1;
    }
}
