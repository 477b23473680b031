package za.co.weldedor.neroevents.payload.debris;

import java.util.UUID;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.fx.EventFx;
import za.co.weldedor.neroevents.payload.registry.CorePayloadEntities;

/**
 * A falling piece of a crash. It moves at a fixed velocity, shows its client
 * effects through {@link EventFx}, and reports back to {@link DebrisCrashPayload}
 * when it lands or is lost.
 *
 * <p>The same entity type also serves as a display prop that never reports
 * anything.
 */
public class DebrisEntity extends Entity {

    /** The owning instance, so a landing / loss reports back. {@code null} for props. */
    @Nullable
    private UUID instanceId;
    /** Ticks before the piece is discarded even if it never lands. */
    private int maxAge = 400;
    /**
     * Reapplied as the delta movement every server tick, so the piece keeps a constant velocity.
     * The default of -1.2 blocks per tick matches the load default below.
     */
    private double vx;
    private double vy = -1.2;
    private double vz;

    public DebrisEntity(EntityType<? extends DebrisEntity> type, Level level) {
        super(type, level);
        // Without gravity the stored velocity is the only motion, and it is never accelerated.
        this.setNoGravity(true);   // moves at its own fixed velocity
    }

    /* ------------------------------------------------------------- factories */

    /**
     * Creates a falling, landable piece of the crash. Unlike {@link #display(ServerLevel, double, double, double)}
     * this carries the instance id and velocity so it reports its landing or loss.
     * {@code fallTicks} bounds how long it may fall before it is discarded as lost.
     * The caller adds it to the level.
     */
    static DebrisEntity create(ServerLevel level, UUID instance, double x, double y, double z,
                               double vx, double vy, double vz, int fallTicks) {
        DebrisEntity debris = new DebrisEntity(CorePayloadEntities.DEBRIS.get(), level);
        debris.setPos(x, y, z);
        debris.instanceId = instance;
        debris.vx = vx;
        debris.vy = vy;
        debris.vz = vz;
        // Twice the planned fall, at least 40 ticks. For example, fallTicks 30 gives 60 and
        // fallTicks 10 gives 40.
        debris.maxAge = Math.max(40, fallTicks * 2);   // headroom for lag ticks
        debris.setDeltaMovement(vx, vy, vz);
        return debris;
    }

    /** A motionless display prop: never lands and never ages out. */
    public static DebrisEntity display(ServerLevel level, double x, double y, double z) {
        DebrisEntity prop = new DebrisEntity(CorePayloadEntities.DEBRIS.get(), level);
        prop.setPos(x, y, z);
        prop.vx = 0.0D;
        prop.vy = 0.0D;
        prop.vz = 0.0D;
        // tickCount can never exceed this, so the prop is never discarded for age.
        prop.maxAge = Integer.MAX_VALUE;
        prop.setDeltaMovement(0.0D, 0.0D, 0.0D);
        return prop;
    }

    /**
     * A display prop that moves vertically at {@code fallSpeed} blocks per tick.
     * It never reports a landing; it is discarded on contact or after its lifetime.
     */
    public static DebrisEntity displayFalling(ServerLevel level, double x, double y, double z, double fallSpeed) {
        DebrisEntity prop = new DebrisEntity(CorePayloadEntities.DEBRIS.get(), level);
        prop.setPos(x, y, z);
        prop.vx = 0.0D;
        prop.vy = fallSpeed;
        prop.vz = 0.0D;
        prop.maxAge = 400;
        prop.setDeltaMovement(0.0D, fallSpeed, 0.0D);
        return prop;
    }

    /* -------------------------------------------------------------- synced */

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        // Smooths client positions between server updates.
        return LinearInterpolationHandler.create(this);
    }

    /* ---------------------------------------------------------------- flight */

    @Override
    public void tick() {
        super.tick();

        // Clients only draw effects. Position comes from the server and is smoothed by the
        // interpolation handler.
        if (level().isClientSide()) {
            EventFx.debrisTick(this);
            return;
        }
        if (!(level() instanceof ServerLevel server)) return;

        // Re-set every tick so the stored velocity, not whatever the last move left behind, drives
        // this move.
        this.setDeltaMovement(vx, vy, vz);
        this.move(MoverType.SELF, getDeltaMovement());

        UUID instance = this.instanceId;

        // Below the world or past its lifetime: reported as lost, never as landed.
        if (this.getY() < server.getMinY() || tickCount > maxAge) {
            // Props have no instance and discard silently.
            if (instance != null) DebrisCrashPayload.onLost(instance);
            discard();
            return;
        }

        // Any solid contact ends the flight and reports the resting position.
        if (this.horizontalCollision || this.verticalCollision) {
            if (instance != null) {
                DebrisCrashPayload.onLanded(server.getServer(), instance, blockPosition());
            }
            discard();
        }
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    /* ---------------------------------------------------------------- save */

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing, empty or malformed id loads as null, and the entity then behaves as a prop
        // that reports nothing.
        String raw = input.getStringOr("NeroEventsInstance", "");
        UUID parsed = null;
        if (!raw.isEmpty()) {
            try {
                parsed = UUID.fromString(raw);
            } catch (IllegalArgumentException e) {
                parsed = null;
            }
        }
        this.instanceId = parsed;
        this.maxAge = input.getIntOr("MaxAge", 400);
        this.vx = input.getDoubleOr("VX", 0.0D);
        this.vy = input.getDoubleOr("VY", -1.2);
        this.vz = input.getDoubleOr("VZ", 0.0D);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Props write no id, so they reload as props.
        if (instanceId != null) output.putString("NeroEventsInstance", instanceId.toString());
        output.putInt("MaxAge", maxAge);
        output.putDouble("VX", vx);
        output.putDouble("VY", vy);
        output.putDouble("VZ", vz);
    }
}
