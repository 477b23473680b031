// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (the host is not served here): air, the flat world's ground and fluids, and the vanilla blocks this mod names, registered under minecraft:.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers a fixed set of vanilla blocks under the minecraft namespace, each a plain Block given
 * only strength, occlusion and light settings.
 */
public final class Blocks {
    public static final Block AIR = block("air", p().strength(0f).noOcclusion());
    public static final Block STONE = block("stone", p().strength(1.5f, 6f));
    public static final Block DIRT = block("dirt", p().strength(0.5f));
    /**
     * Water and lava are plain blocks here, where the game makes them liquid blocks backed by
     * fluids.
     */
    public static final Block WATER = block("water", p().strength(100f).noOcclusion());
    public static final Block LAVA = block("lava", p().strength(100f).noOcclusion().lightLevel(s -> 15));
    public static final Block TUFF = block("tuff", p().strength(1.5f, 6f));
    public static final Block SEA_LANTERN = block("sea_lantern", p().strength(0.3f).lightLevel(s -> 15));
    public static final Block COBBLED_DEEPSLATE = block("cobbled_deepslate", p().strength(3.5f, 6f));
    public static final Block POLISHED_DEEPSLATE = block("polished_deepslate", p().strength(3.5f, 6f));
    public static final Block DEEPSLATE_BRICKS = block("deepslate_bricks", p().strength(3.5f, 6f));
    public static final Block DEEPSLATE_TILES = block("deepslate_tiles", p().strength(3.5f, 6f));
    public static final Block POLISHED_BLACKSTONE = block("polished_blackstone", p().strength(2f, 6f));
    public static final Block POLISHED_BLACKSTONE_BRICKS = block("polished_blackstone_bricks", p().strength(1.5f, 6f));
    public static final Block CRYING_OBSIDIAN = block("crying_obsidian", p().strength(50f, 1200f).lightLevel(s -> 10));
    public static final Block WHITE_STAINED_GLASS = block("white_stained_glass", p().strength(0.3f).noOcclusion());
    public static final Block ORANGE_STAINED_GLASS = block("orange_stained_glass", p().strength(0.3f).noOcclusion());
    public static final Block LIGHT_BLUE_STAINED_GLASS = block("light_blue_stained_glass", p().strength(0.3f).noOcclusion());
    public static final Block BROWN_STAINED_GLASS = block("brown_stained_glass", p().strength(0.3f).noOcclusion());

    private Blocks() { }

    private static BlockBehaviour.Properties p() { return BlockBehaviour.Properties.of(); }

    private static Block block(String name, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key.identifier(), new Block(properties.setId(key)));
    }
}
