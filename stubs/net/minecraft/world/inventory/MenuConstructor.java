// Stand-in for Minecraft's net.minecraft.world.inventory.MenuConstructor (the host is not served here): the lambda type behind menu providers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu createMenu(int id, Inventory inventory, Player player);
}
