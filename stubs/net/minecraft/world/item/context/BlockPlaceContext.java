// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext (the host is not served here): who places a block where, facing which way.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final BlockPos pos;
    private final Direction horizontalDirection;

    public BlockPlaceContext(Level level, Player player, BlockPos pos, Direction horizontalDirection) {
        this.level = level; this.player = player; this.pos = pos; this.horizontalDirection = horizontalDirection;
    }

    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }
    public BlockPos getClickedPos() { return pos; }
    /** The way the player looks, flattened to the horizontal. */
    public Direction getHorizontalDirection() { return horizontalDirection; }
}
