// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (the host is not served here):
// the built-in registries, found by key through REGISTRY; the host's own blocks and items register on first use.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedRegistry<>(Registries.BLOCK, "air"));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedRegistry<>(Registries.ITEM, "air"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new Registry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = add(new DefaultedRegistry<>(Registries.ENTITY_TYPE, "pig"));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(new Registry<>(Registries.PARTICLE_TYPE));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new Registry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<MenuType<?>> MENU = add(new Registry<>(Registries.MENU));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new Registry<>(Registries.SOUND_EVENT));

    static {
        // The host's own blocks, items and entity types register themselves when their holder classes load.
        for (String c : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType"}) {
            // Loading the holder classes here fills the block, item and entity type registries as
            // soon as this class is used; the game's BuiltInRegistries leaves that to a separate
            // bootstrap step. A missing holder class fails class initialization.
            try {
                Class.forName(c);
            } catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    private BuiltInRegistries() {}

    private static <R extends Registry<?>> R add(R registry) {
        Registry.register(REGISTRY, registry.key().identifier(), registry);
        return registry;
    }
}
