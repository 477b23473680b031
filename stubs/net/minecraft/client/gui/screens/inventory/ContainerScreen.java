// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.ContainerScreen (the host is not served here): the
// chest screen MenuScreens opens for the generic 9x1 and 9x3 menus (a supply pod, a salvage crate); closing it closes the menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 114 + menu.getRowCount() * 18);
    }
}
