// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour (the host is not served here): block properties and the overridable block hooks this mod uses.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    protected abstract MapCodec<? extends Block> codec();

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    /** Right-click on the block with an empty hand (or an item that does nothing there); BlockState#useWithoutItem calls it. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public Properties properties() { return properties; }

    /** A codec that makes the block from default properties (blocks are not data-driven here). */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return new MapCodec<>() {
            @Override public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(factory.apply(Properties.of())); }
            @Override public <T> DataResult<Map<String, T>> encode(B value, DynamicOps<T> ops, Map<String, T> out) { return DataResult.success(out); }
        };
    }

    public static class Properties {
        private ResourceKey<Block> key;
        /**
         * Map colour, light emission, sound type and explosion resistance are stored here, but
         * nothing in this stub reads them back, so setting them changes no light, sound, map
         * colour or blast behaviour, unlike Minecraft, where a block and its states take these
         * from its properties.
         */
        private MapColor mapColor = MapColor.NONE;
        private float destroyTime, explosionResistance;
        private ToIntFunction<BlockState> lightEmission = s -> 0;
        private SoundType soundType = SoundType.STONE;
        private boolean hasLootTable = true, canOcclude = true;

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> key) { this.key = key; return this; }
        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }
        public Properties strength(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; this.explosionResistance = explosionResistance; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties lightLevel(ToIntFunction<BlockState> emission) { this.lightEmission = emission; return this; }
        public Properties sound(SoundType sound) { this.soundType = sound; return this; }
        public Properties noLootTable() { this.hasLootTable = false; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }

        public ResourceKey<Block> key() { return key; }
        public float destroyTime() { return destroyTime; }
        public boolean canOcclude() { return canOcclude; }
        public boolean hasLootTable() { return hasLootTable; }
    }
}
