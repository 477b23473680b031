// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockAndTintGetter (the host is not served here): only the members this mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

/** A readable view of blocks, as block tints see the world. */
public interface BlockAndTintGetter extends BlockGetter {
}
