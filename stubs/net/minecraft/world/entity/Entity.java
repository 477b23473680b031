// Stand-in for Minecraft's net.minecraft.world.entity.Entity (the host is not served here): only the members this mod calls.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A flat-world entity: position, velocity, a simple block-collision move, a tick counter and saved data. */
public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final RandomSource random = RandomSource.create();
    private double x, y, z;
    public double xo, yo, zo;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed, onGround, noGravity, invulnerable;
    public boolean horizontalCollision, verticalCollision;
    public int tickCount;
    private int ticksFrozen;
    private float yRot, xRot;
    private Component customName;
    private boolean invisible, customNameVisible;
    private final Set<String> tags = new HashSet<>();
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);
    protected abstract void readAdditionalSaveData(ValueInput input);
    protected abstract void addAdditionalSaveData(ValueOutput output);

    protected InterpolationHandler createInterpolationHandler() { return null; }

    public void tick() {
        // Minecraft's tick also handles fire, fluids, portals and freezing, but here it only keeps
        // the old position and counts the tick.
        xo = x; yo = y; zo = z;
        tickCount++;
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hitLocation) { return InteractionResult.PASS; }
    public boolean isPickable() { return false; }

    public EntityType<?> getType() { return type; }
    public SynchedEntityData getEntityData() { return entityData; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }
    public Entity getRootVehicle() { return this; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), (int) Math.floor(y), getBlockZ()); }
    public double getEyeY() { return y + type.height() * 0.85; }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void snapTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); xo = x; yo = y; zo = z; this.yRot = yRot; this.xRot = xRot; }
    public float getViewYRot(float partialTick) { return yRot; }
    public float getViewXRot(float partialTick) { return xRot; }
    public void setCustomName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public Set<String> getTags() { return tags; }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean onGround() { return onGround; }

    public double distanceToSqr(double ox, double oy, double oz) { double dx = x - ox, dy = y - oy, dz = z - oz; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Entity o) { return distanceToSqr(o.x, o.y, o.z); }

    public AABB getBoundingBox() { return boxAt(x, y, z); }
    private AABB boxAt(double px, double py, double pz) {
        double w = type.width() / 2;
        return new AABB(px - w, py, pz - w, px + w, py + type.height(), pz + w);
    }

    /** Moves by the vector, axis by axis, stopping at solid blocks (Y first, so landing sets onGround). */
    public void move(MoverType mover, Vec3 v) {
        // Minecraft collides against block shapes, steps up low ledges and moves as far as it can,
        // but here any block that blocks motion stops the whole axis move, and x or z is not moved
        // at all.
        horizontalCollision = verticalCollision = false;
        if (v.y != 0) {
            if (blocked(boxAt(x, y + v.y, z))) {
                verticalCollision = true;
                if (v.y < 0) { y = Math.floor(y + v.y) + 1; if (blocked(boxAt(x, y, z))) y = Math.ceil(y); }
                onGround = v.y < 0;
                deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
            } else { y += v.y; onGround = false; }
        }
        if (v.x != 0) { if (blocked(boxAt(x + v.x, y, z))) horizontalCollision = true; else x += v.x; }
        if (v.z != 0) { if (blocked(boxAt(x, y, z + v.z))) horizontalCollision = true; else z += v.z; }
    }

    private boolean blocked(AABB box) {
        for (int bx = (int) Math.floor(box.minX); bx < box.maxX; bx++)
            for (int by = (int) Math.floor(box.minY); by < box.maxY; by++)
                for (int bz = (int) Math.floor(box.minZ); bz < box.maxZ; bz++)
                    if (level.getBlockState(new BlockPos(bx, by, bz)).blocksMotion()) return true;
        return false;
    }

    /**
     * Only the block at the feet counts here, and only the water block itself, whereas Minecraft
     * checks fluid over the bounding box, waterlogged blocks included.
     */
    public boolean isInWater() { return level.getBlockState(blockPosition()).is(Blocks.WATER); }
    public boolean isInLava() { return level.getBlockState(blockPosition()).is(Blocks.LAVA); }

    /**
     * Only the flag is set here, whereas Minecraft's discard also takes the entity out of its
     * level.
     */
    public void discard() { removed = true; }
    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }

    public void setPermanentlyInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvulnerable() { return invulnerable; }
    public boolean canFreeze() { return true; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }

    /** Reads the saved form: Pos, UUID, Invulnerable, then the subclass data. */
    public void load(ValueInput input) {
        List<Double> pos = input.read("Pos", Codec.DOUBLE.listOf()).orElse(List.of());
        if (pos.size() == 3) { setPos(pos.get(0), pos.get(1), pos.get(2)); xo = x; yo = y; zo = z; }
        // The UUID is a string here, whereas Minecraft stores it as four ints.
        String id = input.getStringOr("UUID", "");
        if (!id.isEmpty()) uuid = UUID.fromString(id);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        readAdditionalSaveData(input);
    }

    /** Writes the form {@link #load} reads. */
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Codec.DOUBLE.listOf(), List.of(x, y, z));
        output.putString("UUID", uuid.toString());
        output.putBoolean("Invulnerable", invulnerable);
        addAdditionalSaveData(output);
    }
}
