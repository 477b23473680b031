/*
 * Creates block, block entity type and item registration providers for the neroevents namespace
 * and registers the war beacon through them. The block entity type and item call WAR_BEACON.get()
 * inside their factories, so they resolve the block only when their own entry is built. init hands
 * the item to the creative tab as a supplier.
 */
package za.co.weldedor.neroevents.war;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import za.co.weldedor.neroevents.registry.ModCreativeTab;
import za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/**
 * Registers the war beacon: its block, block entity type and block item.
 */
public final class WarBlocks {

    private WarBlocks() {
    }

    public static final RegistrationProvider<Block> BLOCKS =
            RegistrationProvider.get(Registries.BLOCK, "neroevents");

    public static final RegistrationProvider<BlockEntityType<?>> BLOCK_ENTITIES =
            RegistrationProvider.get(Registries.BLOCK_ENTITY_TYPE, "neroevents");

    public static final RegistrationProvider<Item> ITEMS =
            RegistrationProvider.get(Registries.ITEM, "neroevents");

    /**
     * A negative hardness makes the block unbreakable by hand, the huge resistance survives
     * explosions, and noLootTable means it drops nothing; light is a fixed 9 for every state, and
     * noOcclusion keeps neighbouring faces rendered.
     */
    public static final RegistrationProvider.RegistryEntry<Block> WAR_BEACON =
            BLOCKS.register("war_beacon", key -> new WarBeaconBlock(BlockBehaviour.Properties.of()
                    .setId(key)
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(-1.0f, 3_600_000.0f)
                    .noLootTable()
                    .lightLevel(state -> 9)
                    .noOcclusion()
                    .sound(SoundType.METAL)));

    /**
     * The type is valid only for the war beacon block; WarBeaconBlockEntity's constructor reads
     * this entry, so beacons can be created only after it is registered.
     */
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<WarBeaconBlockEntity>> WAR_BEACON_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("war_beacon",
                    key -> BlockEntityTypeCompat.create(WarBeaconBlockEntity::new, WAR_BEACON.get()));

    /**
     * useBlockDescriptionPrefix names the item from the block's translation key.
     */
    public static final RegistrationProvider.RegistryEntry<BlockItem> WAR_BEACON_ITEM =
            ITEMS.register("war_beacon", key -> new WarBeaconItem(
                    WAR_BEACON.get(),
                    new Item.Properties().setId(key).useBlockDescriptionPrefix()));

    /**
     * Loads the registrations and adds the beacon item to the creative tab.
     */
    public static void init() {
        // The method reference defers WAR_BEACON_ITEM.get() until the tab asks for the item.
        ModCreativeTab.add(WAR_BEACON_ITEM::get);
    }
}
