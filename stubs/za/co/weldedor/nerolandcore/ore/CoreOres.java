// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.ore.CoreOres (not served here): the shared ore block and its item, registered under nerolandcore.
package za.co.weldedor.nerolandcore.ore;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class CoreOres {
    private static final RegistrationProvider<Block> BLOCKS = RegistrationProvider.get(Registries.BLOCK, "nerolandcore");
    private static final RegistrationProvider<Item> ITEMS = RegistrationProvider.get(Registries.ITEM, "nerolandcore");

    public static final RegistrationProvider.RegistryEntry<Block> EMBEDDED_METEOR_ORE = BLOCKS.register("embedded_meteor_ore",
            key -> new Block(BlockBehaviour.Properties.of().setId(key).strength(4.0F, 6.0F).sound(SoundType.STONE)));
    public static final RegistrationProvider.RegistryEntry<BlockItem> EMBEDDED_METEOR_ORE_ITEM = ITEMS.register("embedded_meteor_ore",
            key -> new BlockItem(EMBEDDED_METEOR_ORE.get(), new Item.Properties().setId(key).useBlockDescriptionPrefix()));

    private CoreOres() {}

    /** Loads the class, queueing both entries. */
    public static void init() {}
}
