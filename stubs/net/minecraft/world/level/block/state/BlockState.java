// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (the host is not served here): a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/**
 * Unlike the game, isSolidRender here ignores whether the block's shape is a full cube, and
 * blocksMotion counts non-solid blocks such as plants.
 */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<?, ?> definition;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<?, ?> definition) {
        this.block = block; this.values = values; this.definition = definition;
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(block)); }
    /**
     * Only plain air counts; the game also treats cave air and void air as air.
     */
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean hasBlockEntity() { return block instanceof EntityBlock; }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return definition.state(next);
    }

    /** Full opaque cube: not air, not a fluid, not marked noOcclusion. */
    public boolean isSolidRender() { return !isAir() && block.properties().canOcclude() && getFluidState().isEmpty(); }
    /** Stops entity movement: anything but air and fluids. */
    public boolean blocksMotion() { return !isAir() && getFluidState().isEmpty(); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties().destroyTime(); }
    /**
     * Only water and lava blocks report a fluid, always a source; the game also has flowing and
     * waterlogged states.
     */
    public FluidState getFluidState() { return block == Blocks.WATER || block == Blocks.LAVA ? FluidState.SOURCE : FluidState.EMPTY; }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(block));
        if (!values.isEmpty()) {
            b.append('[');
            values.forEach((p, v) -> b.append(p.getName()).append('=').append(v instanceof Enum<?> e ? e.name().toLowerCase() : v).append(','));
            b.setCharAt(b.length() - 1, ']');
        }
        return b.toString();
    }
}
