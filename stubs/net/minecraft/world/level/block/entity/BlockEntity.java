// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (the host is not served here): only the members this mod calls or overrides.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    private boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { this.blockState = state; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    /** Marks the data changed; the flat world keeps every block entity in memory, so nothing more is needed. */
    public void setChanged() { }

    protected void saveAdditional(ValueOutput output) { }
    protected void loadAdditional(ValueInput input) { }

    /** The host's save and load (and the client's update) entry points. */
    public final void saveWithoutMetadata(ValueOutput output) { saveAdditional(output); }
    public final void loadWithComponents(ValueInput input) { loadAdditional(input); }

    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    /** Runs when the block is replaced or broken, before the block entity goes. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) { }
}
