package za.co.weldedor.neroevents.payload.meteor;

import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.fx.EventFx;
import za.co.weldedor.neroevents.payload.PayloadSounds;
import za.co.weldedor.neroevents.payload.registry.CorePayloadEntities;

/**
 * The falling meteor. Server-side it carries {@code (instanceId, index)} plus its
 * flight vector and maximum age, and moves itself with {@code MoverType.SELF} at a
 * constant velocity. On a collision, or when it drops below the world, it reports
 * the impact to {@code MeteorShowerPayload}; once too old it is reported lost.
 * Client-side it only drives the visual effects.
 */
public class MeteorEntity extends Entity {

    private @Nullable UUID instanceId;
    private int index;
    /**
     * Default lifetime in ticks. It is also the load default when MaxAge is absent.
     */
    private int maxAge = 400;

    // SELF-moved server-side without gravity: the flight velocity lives in these.
    private double vx;
    /**
     * Matches the load default for VY, so a meteor saved without velocity falls straight down.
     */
    private double vy = -1.6;
    private double vz;

    public MeteorEntity(EntityType<? extends MeteorEntity> type, Level level) {
        super(type, level);
        // Gravity is off because the flight velocity is reapplied in full every server tick.
        this.setNoGravity(true);
    }

    static MeteorEntity create(ServerLevel level, UUID instanceId, int index,
            double x, double y, double z, double vx, double vy, double vz, int fallTicks) {
        MeteorEntity meteor = new MeteorEntity(CorePayloadEntities.METEOR.get(), level);
        meteor.setPos(x, y, z);
        meteor.instanceId = instanceId;
        meteor.index = index;
        meteor.vx = vx;
        meteor.vy = vy;
        meteor.vz = vz;
        // Lifetime is twice the planned fall, at least 40 ticks. For example, fallTicks 100 gives
        // 200, and fallTicks 10 gives 40.
        meteor.maxAge = Math.max(40, fallTicks * 2);
        meteor.setDeltaMovement(vx, vy, vz);
        return meteor;
    }

    /**
     * A stationary display meteor: no event instance, no velocity, never expires.
     */
    public static MeteorEntity display(ServerLevel level, double x, double y, double z) {
        MeteorEntity meteor = new MeteorEntity(CorePayloadEntities.METEOR.get(), level);
        meteor.setPos(x, y, z);
        meteor.vx = 0;
        meteor.vy = 0;
        meteor.vz = 0;
        // tickCount can never exceed Integer.MAX_VALUE, so this meteor never expires.
        meteor.maxAge = Integer.MAX_VALUE;
        meteor.setDeltaMovement(0, 0, 0);
        return meteor;
    }

    /**
     * A display meteor without an event instance, falling straight down at a
     * constant speed.
     */
    public static MeteorEntity displayFalling(ServerLevel level, double x, double y, double z, double vy) {
        MeteorEntity meteor = new MeteorEntity(CorePayloadEntities.METEOR.get(), level);
        meteor.setPos(x, y, z);
        meteor.vx = 0;
        meteor.vy = vy;
        meteor.vz = 0;
        // No instance id, so impact or expiry only discards it and reports nothing.
        meteor.maxAge = 400;
        meteor.setDeltaMovement(0, vy, 0);
        return meteor;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        return LinearInterpolationHandler.create(this);
    }

    @Override
    public void tick() {
        super.tick();
        // The client draws effects only; movement, collision and reporting run on the server.
        if (level().isClientSide()) {
            EventFx.meteorTick(this);
            return;
        }
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Reset each tick because move() and collisions can alter the delta; the stored vector
        // stays constant.
        this.setDeltaMovement(vx, vy, vz);
        this.move(MoverType.SELF, this.getDeltaMovement());
        // Whoosh roughly once a second while moving.
        if (this.tickCount % 20 == 1 && (vx != 0 || vy != 0 || vz != 0)) {
            PayloadSounds.play(serverLevel, this.getX(), this.getY(), this.getZ(), "entity.meteor.whoosh", 96f);
        }

        UUID instance = instanceId;
        // The collision flags come from this tick's move. Falling below the world's minimum Y also
        // counts as an impact.
        if (horizontalCollision || verticalCollision || this.getY() < serverLevel.getMinY()) {
            if (instance != null) {
                MeteorShowerPayload.onImpact(serverLevel.getServer(), instance, index, impactBlock(serverLevel));
            }
            this.discard();
            return;
        }
        // Age is checked only when there was no impact this tick, so a meteor that hits is never
        // also reported lost.
        if (this.tickCount > maxAge) {
            if (instance != null) {
                MeteorShowerPayload.onLost(instance, index, this.getUUID());
            }
            this.discard();
        }
    }

    /** The block struck: the first non-air block at or below the entity, at most four blocks down. */
    private BlockPos impactBlock(ServerLevel level) {
        BlockPos pos = this.blockPosition();
        // At most four steps, never below minimum Y. If all four are air, the fourth block down is
        // returned anyway.
        for (int i = 0; i < 4 && level.getBlockState(pos).isAir() && pos.getY() > level.getMinY(); i++) {
            pos = pos.below();
        }
        return pos;
    }

    public int index() {
        return index;
    }

    public Vec3 flightVelocity() {
        return new Vec3(vx, vy, vz);
    }

    /**
     * Not pickable and immune to damage, so players cannot target or destroy it.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        String instance = input.getStringOr("NeroEventsInstance", "");
        // Read with the same key and parser as the pocket's instance id; empty or malformed text
        // leaves the meteor without an instance.
        instanceId = instance.isEmpty() ? null : CraterPocketBlockEntity.parseUuid(instance);
        index = input.getIntOr("Index", 0);
        maxAge = input.getIntOr("MaxAge", 400);
        vx = input.getDoubleOr("VX", 0);
        vy = input.getDoubleOr("VY", -1.6);
        vz = input.getDoubleOr("VZ", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        UUID instance = instanceId;
        if (instance != null) {
            output.putString("NeroEventsInstance", instance.toString());
        }
        output.putInt("Index", index);
        output.putInt("MaxAge", maxAge);
        output.putDouble("VX", vx);
        output.putDouble("VY", vy);
        output.putDouble("VZ", vz);
    }
}
