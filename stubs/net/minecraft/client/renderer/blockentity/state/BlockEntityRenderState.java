// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState (the host is not served here): only the members this mod calls.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState;
    public int lightCoords = 0xF000F0;
}
