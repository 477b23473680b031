// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties (the host is not served here): the shared properties this mod names.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final EnumProperty<Direction> HORIZONTAL_FACING =
            EnumProperty.create("facing", Direction.class, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    private BlockStateProperties() { }
}
