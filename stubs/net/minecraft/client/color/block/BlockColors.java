// Stand-in for Minecraft's net.minecraft.client.color.block.BlockColors (the host is not served here): only the
// members this mod calls, plus the colour lookup a placed block is tinted with.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    /** Tint layers by block; filled by the client's colour-handler registration too. */
    public final Map<Block, List<BlockTintSource>> tints = new HashMap<>();

    public void register(List<BlockTintSource> sources, Block... blocks) {
        for (Block block : blocks) tints.put(block, sources);
    }

    /** The colour of tint layer {@code index} for a placed block, or -1 (untinted). */
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int index) {
        List<BlockTintSource> sources = tints.get(state.getBlock());
        if (sources == null || index < 0 || index >= sources.size()) return -1;
        return level == null ? sources.get(index).color(state) : sources.get(index).colorInWorld(state, level, pos);
    }
}
