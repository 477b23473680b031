package za.co.weldedor.neroevents.creatures;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import za.co.weldedor.neroevents.payload.EventEntityIndex;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * Routes a damaged entity to the payload that spawned it.
 *
 * <p>The index lookup short-circuits to an empty {@link Optional} for every entity
 * neroevents did not spawn, and the per-payload hooks run behind it.
 */
public final class EventDamageHooks {
    private EventDamageHooks() {
    }

    /**
     * Route one damage result. A no-op for anything neroevents did not spawn.
     *
     * <p>Each payload runs in its own catch, so one's exception cannot cost the other
     * its credit.
     */
    public static void afterDamage(final LivingEntity victim, final DamageSource source, final float amount) {
        // Writing !(amount > 0) also rejects NaN, because every comparison with NaN is false.
        if (victim == null || source == null || !(amount > 0.0f)) {
            return;
        }
        if (victim.level().isClientSide()) {
            return; // adoption reads server state
        }
        // The short-circuit: the whole tap costs one map read for everything else.
        final Optional<UUID> instance = EventEntityIndex.instanceOf(victim.getUUID());
        if (instance.isEmpty()) {
            return;
        }
        final UUID instanceId = instance.get();
        try {
            // Both payload hooks get every routed hit. BossPayload ignores instance ids that are
            // not in its live map.
            WavePayloadBase.onDamage(instanceId, victim, source, amount);
        } catch (RuntimeException failure) {
            NeroEventsTelemetry.captureHandledException(
                    failure, "payload:waves", "tick");
        }
        try {
            BossPayload.onDamage(instanceId, victim, source, amount);
        } catch (RuntimeException failure) {
            // Failures are reported under the "tick" phase, with this payload's own source tag.
            NeroEventsTelemetry.captureHandledException(
                    failure, BossPayload.SOURCE, "tick");
        }
    }
}
