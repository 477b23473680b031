package za.co.weldedor.neroevents.war;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The war beacon's state: which war instance it belongs to, its objective index, both
 * faction colours, the capture duration and radius, the current owner, and the capture
 * progress. All of it is persisted ({@link #saveAdditional}) and the visible part rides
 * the update tag.
 *
 * <p>Capture logic lives in the engine; the block entity only holds the state, written
 * through {@link #bind} and {@link #sync}.
 */
public class WarBeaconBlockEntity extends BlockEntity {

    /** Unowned / no side. */
    public static final byte NONE = -1;
    /** Side A. */
    public static final byte SIDE_A = 0;
    /** Side B. */
    public static final byte SIDE_B = 1;

    /** The default capture radius. */
    public static final int DEFAULT_CAPTURE_RADIUS = 6;
    /** The default capture duration in ticks. */
    public static final int DEFAULT_CAPTURE_TICKS = 600;

    private static final String TAG_INSTANCE = "NeroEventsInstance";
    private static final String TAG_INDEX = "index";
    private static final String KEY_OWNER = "owner";
    private static final String KEY_PROGRESS = "progressTicks";
    private static final String KEY_CAPTURE = "captureTicks";
    private static final String KEY_CONTESTED = "contested";
    private static final String KEY_COLOUR_A = "colourA";
    private static final String KEY_COLOUR_B = "colourB";
    private static final String KEY_RADIUS = "captureRadius";
    private static final String KEY_PROGRESS_SIDE = "progressSide";

    /** The war this beacon belongs to, or {@code null} when unbound. */
    @Nullable
    private UUID instanceId;
    private int index;
    /**
     * Side values are NONE (-1), SIDE_A (0) or SIDE_B (1).
     */
    private byte owner = NONE;
    private int progressTicks;
    private int captureTicks = DEFAULT_CAPTURE_TICKS;
    /** Whether the beacon is currently contested; set by the server. */
    private boolean contested;
    /** Faction A's colour, bound at place time. RGB. */
    private int colourA = 0xB388FF; // default until bound
    /** Faction B's colour. RGB. */
    private int colourB = 0xB388FF;
    /** Blocks the capture covers around this beacon. */
    private int captureRadius = DEFAULT_CAPTURE_RADIUS;
    /** The side whose capture progress is filling, or {@link #NONE}. */
    private byte progressSide = NONE;

    /**
     * The capture ring's smoothed angle, client-side only; never synced or persisted.
     *
     * <p>{@code Long.MIN_VALUE} marks "never rendered".
     */
    private long ringYawAt = Long.MIN_VALUE;
    /**
     * Degrees. The modulo in advanceRingYaw keeps the banked angle in [0, 360) while it starts
     * non-negative.
     */
    private float ringYaw;

    public WarBeaconBlockEntity(BlockPos pos, BlockState state) {
        super(WarBlocks.WAR_BEACON_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Binds the beacon to the war that owns it. Progress resets to zero and the owner to
     * {@link #NONE}.
     */
    public void bind(@Nullable UUID instanceId, int index, int colourA, int colourB,
                     int captureTicks, int captureRadius) {
        this.instanceId = instanceId;
        this.index = index;
        this.colourA = colourA;
        this.colourB = colourB;
        // A zero or negative duration becomes 1 tick.
        this.captureTicks = Math.max(1, captureTicks);
        this.captureRadius = Math.max(0, Math.min(127, captureRadius)); // fits the byte it is saved as
        this.owner = NONE;
        this.progressTicks = 0;
        this.contested = false;
        this.progressSide = NONE;
        changed();
    }

    /**
     * Applies a capture observation and, only when something actually changed, broadcasts it.
     */
    public void sync(int newOwner, int progress, boolean isContested, int newProgressSide) {
        // Out-of-range sides clamp to the nearest valid one, so 5 becomes SIDE_B and -7 becomes
        // NONE. A loaded tag instead maps any out-of-range value to NONE.
        final byte o = (byte) Math.max(NONE, Math.min(SIDE_B, newOwner));
        final byte ps = (byte) Math.max(NONE, Math.min(SIDE_B, newProgressSide));
        final int p = Math.max(0, progress);
        // Compared after clamping, so a repeated observation neither marks the entity dirty nor
        // sends a block update.
        if (o == owner && p == progressTicks && isContested == contested && ps == progressSide) {
            return;
        }
        owner = o;
        progressTicks = p;
        contested = isContested;
        progressSide = ps;
        changed();
    }

    /**
     * Marks the block entity dirty and, on the server, sends a block update to clients.
     */
    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            final BlockState state = getBlockState();
            // Flag 2 sends the update to clients without notifying neighbours. Clients receive the
            // update tag through getUpdatePacket.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Nullable
    public UUID instanceId() {
        return instanceId;
    }

    public int index() {
        return index;
    }

    public byte owner() {
        return owner;
    }

    public int progressTicks() {
        return progressTicks;
    }

    public int captureTicks() {
        return captureTicks;
    }

    public boolean contested() {
        return contested;
    }

    public int colourA() {
        return colourA;
    }

    public int colourB() {
        return colourB;
    }

    public int captureRadius() {
        return captureRadius;
    }

    public byte progressSide() {
        return progressSide;
    }

    /**
     * The smoothed spin angle for the current frame. The banked angle advances by the
     * rate times the whole ticks crossed; the fractional tick is added on top. A backwards
     * jump or a gap of more than 200 ticks re-bases instead of banking.
     */
    public float advanceRingYaw(float time) {
        final long whole = (long) Math.floor(time);
        // Re-basing moves the reference tick without banking, so after a long gap the ring resumes
        // from its held angle instead of jumping.
        if (ringYawAt == Long.MIN_VALUE || whole < ringYawAt || whole - ringYawAt > 200) {
            ringYawAt = whole;
        }
        // 6 degrees per tick while contested (one turn in 60 ticks), otherwise 2 (one turn in
        // 180).
        final float rate = contested ? 360f / 60f : 360f / 180f;
        if (whole > ringYawAt) {
            // Example: uncontested, banked at tick 1000, time 1003.25. The angle gains 6 degrees
            // and is banked at 1003, and 0.5 is added for the fraction.
            ringYaw = (ringYaw + rate * (whole - ringYawAt)) % 360f;
            ringYawAt = whole;
        }
        // The fractional part is never stored, so the banked angle only moves in whole ticks.
        return ringYaw + rate * (time - whole);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the visible fields are sent. The instance id and index stay on the server.
        final CompoundTag tag = new CompoundTag();
        writeVisible(tag);
        return tag;
    }

    private void writeVisible(CompoundTag tag) {
        tag.putByte(KEY_OWNER, owner);
        tag.putInt(KEY_PROGRESS, progressTicks);
        tag.putInt(KEY_CAPTURE, captureTicks);
        tag.putBoolean(KEY_CONTESTED, contested);
        tag.putInt(KEY_COLOUR_A, colourA);
        tag.putInt(KEY_COLOUR_B, colourB);
        // bind clamps the radius to 0..127, so this cast keeps the value.
        tag.putByte(KEY_RADIUS, (byte) captureRadius);
        tag.putByte(KEY_PROGRESS_SIDE, progressSide);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (instanceId != null) {
            output.putString(TAG_INSTANCE, instanceId.toString());
        }
        output.putInt(TAG_INDEX, index);
        output.putByte(KEY_OWNER, owner);
        output.putInt(KEY_PROGRESS, progressTicks);
        output.putInt(KEY_CAPTURE, captureTicks);
        output.putBoolean(KEY_CONTESTED, contested);
        output.putInt(KEY_COLOUR_A, colourA);
        output.putInt(KEY_COLOUR_B, colourB);
        output.putByte(KEY_RADIUS, (byte) captureRadius);
        output.putByte(KEY_PROGRESS_SIDE, progressSide);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing tag reads as the empty default and leaves the beacon unbound.
        final String raw = input.getStringOr(TAG_INSTANCE, "");
        try {
            instanceId = raw.isEmpty() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException malformed) {
            // A corrupted tag leaves the beacon unbound instead of failing the load.
            instanceId = null;
        }
        index = input.getIntOr(TAG_INDEX, 0);
        this.owner = clampSide(input.getByteOr(KEY_OWNER, NONE));
        progressTicks = Math.max(0, input.getIntOr(KEY_PROGRESS, 0));
        captureTicks = Math.max(1, input.getIntOr(KEY_CAPTURE, DEFAULT_CAPTURE_TICKS));
        contested = input.getBooleanOr(KEY_CONTESTED, false);
        colourA = input.getIntOr(KEY_COLOUR_A, 0xB388FF);
        colourB = input.getIntOr(KEY_COLOUR_B, 0xB388FF);
        // A negative byte from the tag becomes 0. A value set by bind never exceeds 127, so the
        // byte holds it.
        captureRadius = Math.max(0, input.getByteOr(KEY_RADIUS, (byte) DEFAULT_CAPTURE_RADIUS));
        progressSide = clampSide(input.getByteOr(KEY_PROGRESS_SIDE, NONE));
    }

    /** A side id from a tag could be anything; anything outside the three states means none. */
    private static byte clampSide(byte value) {
        return value < NONE || value > SIDE_B ? NONE : value;
    }
}
