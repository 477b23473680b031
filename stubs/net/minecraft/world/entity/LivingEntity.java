// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (the host is not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

/** Health, damage (posting Forge's LivingDamageEvent as the game does) and active effects. */
public abstract class LivingEntity extends Entity {
    /**
     * Every living entity in this stub has a fixed maximum health of 20, whereas Minecraft takes
     * it from each entity's max-health attribute.
     */
    protected static final float MAX_HEALTH = 20f;
    protected float health = MAX_HEALTH;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying() || amount <= 0) return false;
        health = Math.max(0f, health - amount);
        LivingDamageEvent.BUS.post(new LivingDamageEvent(this, source, amount));
        if (isDeadOrDying()) die();
        return true;
    }

    /** Health reached zero: the entity leaves the world. */
    protected void die() { discard(); }

    @Override
    public void tick() {
        super.tick();
        effects.values().removeIf(e -> e.tickDown() <= 0);
    }

    public boolean isDeadOrDying() { return health <= 0f; }
    @Override public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = effects.get(effect.getEffect());
        // This stub replaces the old effect outright, whereas Minecraft merges the new instance
        // into the existing one.
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        effects.put(effect.getEffect(), effect);
        return true;
    }

    @Override protected void readAdditionalSaveData(ValueInput input) { health = (float) input.getDoubleOr("Health", MAX_HEALTH); }
    @Override protected void addAdditionalSaveData(ValueOutput output) { output.putDouble("Health", health); }
}
