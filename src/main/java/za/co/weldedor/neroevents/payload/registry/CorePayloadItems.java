/*
 * Registers three plain salvage items and seven block-items for payload blocks, and re-exposes the
 * embedded meteor ore block-item that CoreOres registers. Two private helpers build each entry
 * with a tooltip translation key derived from its name. init() lists all eleven entries on the
 * mod's creative tab. Registration runs during static initialization, which the call to init()
 * triggers.
 */
package za.co.weldedor.neroevents.payload.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import za.co.weldedor.neroevents.registry.ModCreativeTab;
import za.co.weldedor.nerolandcore.ore.CoreOres;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/** Item registry for core-owned payload items and block-items. */
public final class CorePayloadItems {
    /**
     * Kept as the first static field, because the entries below call item() and blockItem(), and
     * those register through it while the class initializes.
     */
    public static final RegistrationProvider<Item> ITEMS =
        RegistrationProvider.get(Registries.ITEM, "neroevents");

    /**
     * Wraps the item in TooltipItem with the key "item.neroevents.<name>.tooltip"; for
     * "salvage_conduit" that gives "item.neroevents.salvage_conduit.tooltip".
     */
    private static RegistrationProvider.RegistryEntry<Item> item(final String name) {
        return ITEMS.register(name,
            key -> new TooltipItems.TooltipItem(new Item.Properties().setId(key),
                "item.neroevents." + name + ".tooltip"));
    }

    /**
     * The block is read with block.get() inside the factory, so it is resolved when the provider
     * runs the factory, not when this helper is called. The block-item uses the block's
     * description prefix and a "block.neroevents.<name>.tooltip" key.
     */
    private static RegistrationProvider.RegistryEntry<BlockItem> blockItem(final String name,
            final RegistrationProvider.RegistryEntry<? extends Block> block) {
        return ITEMS.register(name,
            key -> new TooltipItems.TooltipBlockItem(block.get(), new Item.Properties().setId(key)
                    .useBlockDescriptionPrefix(),
                "block.neroevents." + name + ".tooltip"));
    }

    public static final RegistrationProvider.RegistryEntry<Item> SALVAGE_PLATING =
        item("salvage_plating");
    public static final RegistrationProvider.RegistryEntry<Item> SALVAGE_CONDUIT =
        item("salvage_conduit");
    public static final RegistrationProvider.RegistryEntry<Item> SALVAGE_CORE_FRAGMENT =
        item("salvage_core_fragment");
    public static final RegistrationProvider.RegistryEntry<BlockItem> METEOR_SLAG =
        blockItem("meteor_slag", CorePayloadBlocks.METEOR_SLAG);
    public static final RegistrationProvider.RegistryEntry<BlockItem> COOLED_CRUST =
        blockItem("cooled_crust", CorePayloadBlocks.COOLED_CRUST);
    /**
     * Aliases the CoreOres entry instead of calling blockItem(), so this provider makes no
     * registration under "embedded_meteor_ore".
     */
    public static final RegistrationProvider.RegistryEntry<BlockItem> EMBEDDED_METEOR_ORE =
        CoreOres.EMBEDDED_METEOR_ORE_ITEM;
    public static final RegistrationProvider.RegistryEntry<BlockItem> CRATER_POCKET =
        blockItem("crater_pocket", CorePayloadBlocks.CRATER_POCKET);
    public static final RegistrationProvider.RegistryEntry<BlockItem> HULL_PLATING =
        blockItem("hull_plating", CorePayloadBlocks.HULL_PLATING);
    public static final RegistrationProvider.RegistryEntry<BlockItem> SCORCHED_PANEL =
        blockItem("scorched_panel", CorePayloadBlocks.SCORCHED_PANEL);
    public static final RegistrationProvider.RegistryEntry<BlockItem> BENT_STRUT =
        blockItem("bent_strut", CorePayloadBlocks.BENT_STRUT);
    public static final RegistrationProvider.RegistryEntry<BlockItem> SALVAGE_CRATE =
        blockItem("salvage_crate", CorePayloadBlocks.SALVAGE_CRATE);

    private CorePayloadItems() {
    }

    public static void init() {
        // Method references are passed, so each entry is read only when ModCreativeTab invokes the
        // supplier, not while init() runs.
        ModCreativeTab.add(METEOR_SLAG::get);
        ModCreativeTab.add(COOLED_CRUST::get);
        // shared embedded-meteor ore block-item (registered in CoreOres)
        ModCreativeTab.add(EMBEDDED_METEOR_ORE::get);
        ModCreativeTab.add(CRATER_POCKET::get);
        ModCreativeTab.add(HULL_PLATING::get);
        ModCreativeTab.add(SCORCHED_PANEL::get);
        ModCreativeTab.add(BENT_STRUT::get);
        ModCreativeTab.add(SALVAGE_CRATE::get);
        ModCreativeTab.add(SALVAGE_PLATING::get);
        ModCreativeTab.add(SALVAGE_CONDUIT::get);
        ModCreativeTab.add(SALVAGE_CORE_FRAGMENT::get);
    }
}
