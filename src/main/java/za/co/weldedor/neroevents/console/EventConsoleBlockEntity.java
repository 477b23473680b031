/*
 * On the server, every REFRESH_TICKS ticks, reads the screen severity from ConsoleServer, falling
 * back to GalleryDemo for this position when that gives NONE, and keeps the block's ACTIVE
 * property and the stored byte in step with it. A change dirties the entity and sends a client
 * update whose tag carries only the severity. loadAdditional reads that byte back from saves and
 * updates alike, and redraws the client model when it changes.
 */
package za.co.weldedor.neroevents.console;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import za.co.weldedor.neroevents.command.GalleryDemo;

/**
 * The event console's block entity moves one byte, the screen severity, from
 * the scheduler to the block.
 */
public class EventConsoleBlockEntity extends BlockEntity {
    public static final byte NONE = -1;
    private static final String KEY_SEVERITY = "severity";

    /** How often, in ticks, the console re-reads the severity. */
    static final int REFRESH_TICKS = 20;

    private byte severity = NONE;

    public EventConsoleBlockEntity(final BlockPos pos, final BlockState state) {
        super(ConsoleBlocks.EVENT_CONSOLE_BLOCK_ENTITY.get(), pos, state);
    }

    public byte severity() {
        return severity;
    }

    static void serverTick(final Level level, final BlockPos pos, final BlockState state,
            final EventConsoleBlockEntity console) {
        // Only game times divisible by REFRESH_TICKS do any work: with 20, ticks 0, 20 and 40 read
        // the severity, and the 19 ticks in between return at once.
        if (level.getGameTime() % REFRESH_TICKS != 0L) {
            return;
        }
        final MinecraftServer server = level.getServer();
        if (server == null) {
            return;
        }
        byte wanted = ConsoleServer.screenSeverity(server);
        if (wanted == NONE) {
            wanted = GalleryDemo.severityAt(level, pos);
        }
        final boolean active = wanted != NONE;
        BlockState current = state;
        // The hasProperty guard leaves states without ACTIVE untouched, and setBlock runs only on
        // a real flip. current carries the new state into the client update below, so clients see
        // the same state.
        if (state.hasProperty(EventConsoleBlock.ACTIVE)
                && state.getValue(EventConsoleBlock.ACTIVE) != active) {
            current = state.setValue(EventConsoleBlock.ACTIVE, active);
            level.setBlock(pos, current, Block.UPDATE_ALL);
        }
        // Dirtying and the client update happen only when the byte changes, so ticks with a steady
        // severity cost no save and no packet.
        if (console.severity != wanted) {
            console.severity = wanted;
            console.setChanged();
            level.sendBlockUpdated(pos, current, current, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        final CompoundTag tag = new CompoundTag();
        tag.putByte(KEY_SEVERITY, severity);
        return tag;
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        output.putByte(KEY_SEVERITY, severity);
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        final byte loaded = input.getByteOr(KEY_SEVERITY, NONE);
        final byte previous = severity;
        // Any byte outside -1..4 becomes NONE, so a saved or received 7 shows as no severity.
        severity = loaded < NONE || loaded > 4 ? NONE : loaded;
        // Forces the chunk to rebuild so the flipped model shows up.
        final Level level = this.level;
        // previous is read before the assignment above, so the chunk rebuild happens only on the
        // client and only when the value really changed.
        if (previous != severity && level != null && level.isClientSide()) {
            final BlockState state = getBlockState();
            level.setBlocksDirty(worldPosition, state, state);
        }
    }
}
