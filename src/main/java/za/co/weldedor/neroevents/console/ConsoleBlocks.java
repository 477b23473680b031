/*
 * Registers the event console's block, block entity type, menu type and block item in the
 * neroevents namespace, each through its own RegistrationProvider, and offers init to put the item
 * on the mod's creative tab. The block entity type and the item both fetch the block entry, so the
 * block entry is declared above them.
 */
package za.co.weldedor.neroevents.console;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import za.co.weldedor.neroevents.payload.registry.TooltipItems;
import za.co.weldedor.neroevents.registry.ModCreativeTab;
import za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class ConsoleBlocks {

    public static final RegistrationProvider<Block> BLOCKS =
            RegistrationProvider.get(Registries.BLOCK, "neroevents");
    public static final RegistrationProvider<BlockEntityType<?>> BLOCK_ENTITIES =
            RegistrationProvider.get(Registries.BLOCK_ENTITY_TYPE, "neroevents");
    public static final RegistrationProvider<MenuType<?>> MENUS =
            RegistrationProvider.get(Registries.MENU, "neroevents");
    public static final RegistrationProvider<Item> ITEMS =
            RegistrationProvider.get(Registries.ITEM, "neroevents");

    /**
     * Light is read per block state: level 7 while ACTIVE is true, 3 otherwise. Strength sets
     * hardness 2.5 and blast resistance 6.0, and the registry key passed in becomes the block's
     * id.
     */
    public static final RegistrationProvider.RegistryEntry<Block> EVENT_CONSOLE =
            BLOCKS.register("event_console", key -> new EventConsoleBlock(BlockBehaviour.Properties.of()
                    .setId(key)
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(2.5F, 6.0F)
                    .lightLevel(state -> state.getValue(EventConsoleBlock.ACTIVE) ? 7 : 3)
                    .sound(SoundType.METAL)));

    /**
     * The type is created with the event console block as the single block it is made for.
     */
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<EventConsoleBlockEntity>> EVENT_CONSOLE_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("event_console",
                    key -> BlockEntityTypeCompat.<EventConsoleBlockEntity>create(
                            EventConsoleBlockEntity::new, EVENT_CONSOLE.get()));

    public static final RegistrationProvider.RegistryEntry<MenuType<EventConsoleMenu>> EVENT_CONSOLE_MENU =
            MENUS.register("event_console", key -> new MenuType<>(EventConsoleMenu::new, FeatureFlags.VANILLA_SET));

    /**
     * useBlockDescriptionPrefix makes the item take its name from the block's translation key; the
     * extra tooltip line comes from the given lang key.
     */
    public static final RegistrationProvider.RegistryEntry<BlockItem> EVENT_CONSOLE_ITEM =
            ITEMS.register("event_console", key -> new TooltipItems.TooltipBlockItem(
                    EVENT_CONSOLE.get(),
                    new Item.Properties().setId(key).useBlockDescriptionPrefix(),
                    "block.neroevents.event_console.tooltip"));

    private ConsoleBlocks() {
    }

    /** Adds the console item to the mod's creative tab. */
    public static void init() {
        // A method reference is passed rather than the item, so the item entry is not read at this
        // point.
        ModCreativeTab.add(EVENT_CONSOLE_ITEM::get);
    }
}
