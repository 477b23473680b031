// Stand-in for Minecraft's net.minecraft.world.Container (the host is not served here): only the members this mod calls or implements.
package net.minecraft.world;

import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface Container {
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int amount);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    void setChanged();
    boolean stillValid(Player player);
    void clearContent();

    default void startOpen(ContainerUser user) { }
    default void stopOpen(ContainerUser user) { }
    default int getMaxStackSize() { return 99; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    /** The block entity is still in place and the player within 8 blocks of its centre. */
    static boolean stillValidBlockEntity(BlockEntity be, Player player) {
        var level = be.getLevel();
        var pos = be.getBlockPos();
        return level != null && level.getBlockEntity(pos) == be
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
