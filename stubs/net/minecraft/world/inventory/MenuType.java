// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType (the host is not served here): builds a menu of its kind on the client from an id and the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = register("generic_9x1", ChestMenu::oneRow);
    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3", ChestMenu::threeRows);

    private final MenuSupplier<T> constructor;

    /**
     * The feature set is ignored in this stub, whereas Minecraft's menu type keeps it as the
     * features it requires.
     */
    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet flags) { this.constructor = constructor; }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> constructor) {
        return Registry.register(BuiltInRegistries.MENU, Identifier.withDefaultNamespace(name), new MenuType<>(constructor, FeatureFlags.VANILLA_SET));
    }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
