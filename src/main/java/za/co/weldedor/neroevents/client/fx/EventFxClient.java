/*
 * Turns meteor, debris and supply pod ticks and impact-flash payloads into particles on the
 * client, and starts a looping sound for each falling pod. One shared instance is handed to
 * EventFx as its sink. Every effect method first checks for a local player and a client level,
 * asks TrailBudget how many particles to make, and sends each one through spawn. spawn tries the
 * custom particle types and falls back to vanilla ones, latching that choice until reset. The
 * count of particles requested is then added to RenderBudget, whose last-frame meteor count in
 * turn halves the meteor trail rate.
 */
package za.co.weldedor.neroevents.client.fx;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.client.EventsClient;
import za.co.weldedor.neroevents.client.HudSettings;
import za.co.weldedor.neroevents.fx.EventFx;
import za.co.weldedor.neroevents.fx.EventParticles;
import za.co.weldedor.neroevents.fx.TrailBudget;
import za.co.weldedor.neroevents.payload.debris.DebrisEntity;
import za.co.weldedor.neroevents.payload.meteor.ImpactFlashPayload;
import za.co.weldedor.neroevents.payload.meteor.MeteorEntity;
import za.co.weldedor.neroevents.payload.supply.SupplyPodEntity;

/**
 * Client side of the {@link za.co.weldedor.neroevents.fx.EventFx} bridge: spawns the event
 * particles and plays the pod descent-loop sounds.
 */
public final class EventFxClient implements EventFx.Sink {
    /**
     * The single instance whose fields hold all state; install and the static reset both act on
     * it.
     */
    private static final EventFxClient INSTANCE = new EventFxClient();

    /** Active pod descent loops by pod, so at most one loop runs per pod. */
    private final Map<Entity, PodDescendSound> descending = new WeakHashMap<>();

    /** Latched once the custom particle providers proved unregistered; cleared only by {@link #reset}. See {@link #spawn}. */
    private boolean fallback;

    private EventFxClient() {
    }

    public static void install() {
        EventFx.install(INSTANCE);
    }

    @Override
    public void meteorTick(MeteorEntity meteor) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing is spawned without a local player or when the meteor is not in a client level;
        // the pattern also binds the level used for randomness.
        if (player == null || !(meteor.level() instanceof ClientLevel level)) return;
        // Squared distance is passed straight to TrailBudget, so no square root is taken.
        double d2 = meteor.distanceToSqr(player);
        // The rate depends on how many meteors the previous closed frame drew, not the current
        // one, plus this meteor's id.
        boolean half = TrailBudget.halfRate(RenderBudget.meteorsLastFrame(), meteor.getId());
        int smoke = TrailBudget.smoke(half, d2);
        int embers = TrailBudget.embers(half, d2, meteor.tickCount);
        // With both budgets at zero, the method returns before touching the random source or
        // RenderBudget.
        if (smoke + embers == 0) return;

        var random = level.getRandom();
        // Trail behind the flight vector; smoke spreads along the whole last step,
        // embers along its nearer half and drift back against the motion
        double mx = meteor.getX() - meteor.xo;
        // Displacement since the previous tick: for a meteor that moved from x=10 to x=12, mx=2,
        // and back=0.25 puts a smoke puff at x=11.5 before jitter.
        double my = meteor.getY() - meteor.yo;
        double mz = meteor.getZ() - meteor.zo;
        // The trail is lifted 0.6 above the entity's y.
        double cy = meteor.getY() + 0.6;
        for (int i = 0; i < smoke; i++) {
            // random fraction back along this tick's movement
            double back = random.nextDouble();
            spawn(mc, level, EventParticles.Kind.METEOR_SMOKE,
                    meteor.getX() - mx * back + jitter(random, 0.3),
                    cy - my * back + jitter(random, 0.3),
                    meteor.getZ() - mz * back + jitter(random, 0.3),
                    jitter(random, 0.02), 0.01, jitter(random, 0.02));
        }
        for (int i = 0; i < embers; i++) {
            // back stays below 0.5, so embers sit in the half of the step nearest the meteor.
            // Their velocity is a tenth of the step, reversed: with mx=2, vx is -0.2 plus jitter.
            double back = random.nextDouble() * 0.5;
            spawn(mc, level, EventParticles.Kind.METEOR_EMBER,
                    meteor.getX() - mx * back + jitter(random, 0.4),
                    cy - my * back + jitter(random, 0.4),
                    meteor.getZ() - mz * back + jitter(random, 0.4),
                    -mx * 0.1 + jitter(random, 0.06),
                    -my * 0.1 + jitter(random, 0.06),
                    -mz * 0.1 + jitter(random, 0.06));
        }
        // Counts what was requested, including particles drawn through the vanilla fallback.
        RenderBudget.particles(smoke + embers);
    }

    @Override
    public void debrisTick(DebrisEntity debris) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !(debris.level() instanceof ClientLevel level)) return;
        // Debris smoke depends on distance alone, with no frame budget, and is placed at a fixed
        // height of y+0.3.
        int smoke = TrailBudget.debrisSmoke(debris.distanceToSqr(player));
        var random = level.getRandom();
        for (int i = 0; i < smoke; i++) {
            spawn(mc, level, EventParticles.Kind.METEOR_SMOKE,
                    debris.getX() + jitter(random, 0.4), debris.getY() + 0.3,
                    debris.getZ() + jitter(random, 0.4), jitter(random, 0.02), 0.01, jitter(random, 0.02));
        }
        RenderBudget.particles(smoke);
    }

    @Override
    public void podTick(SupplyPodEntity pod) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !(pod.level() instanceof ClientLevel level)) return;
        // While the pod falls, only the sound loop is handled and no particles are spawned.
        if (!pod.isLanded()) {
            descentLoop(mc, pod);
            return;
        }
        // Landed pods out of TrailBudget's range spawn nothing and record nothing.
        if (!TrailBudget.podInRange(pod.distanceToSqr(player))) return;

        var random = level.getRandom();
        // Partial tick 0 truncated to whole ticks; 0 marks the first landed tick, which triggers
        // the dust burst.
        int sinceLanded = (int) pod.ticksSinceLanded(0f);
        int spawned = 0;
        // A one-shot burst of the ground block on the first landed tick
        if (sinceLanded == 0) {
            // Reads the block under the pod's block position; an air block gives no burst and adds
            // nothing to the count.
            BlockState ground = level.getBlockState(pod.blockPosition().below());
            if (!ground.isAir()) {
                for (int i = 0; i < TrailBudget.LANDING_DUST; i++) {
                    // Block dust goes straight to the level, bypassing spawn and its fallback.
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            pod.getX() + jitter(random, 0.8), pod.getY() + 0.1,
                            pod.getZ() + jitter(random, 0.8),
                            jitter(random, 0.15), 0.05, jitter(random, 0.15));
                }
                spawned += TrailBudget.LANDING_DUST;
            }
        }
        // The sinceLanded >= 0 check keeps negative values away from beaconRingDue.
        if (sinceLanded >= 0 && TrailBudget.beaconRingDue(sinceLanded)) {
            spawn(mc, level, EventParticles.Kind.BEACON_RING,
                    pod.getX(), pod.getY() + 1.6, pod.getZ(), 0.0, 0.05, 0.0);
            spawned++;
        }
        // Spark timing comes from the pod's open state and age in ticks, not from the time since
        // landing.
        if (TrailBudget.sparkDue(pod.isOpenForRender(), pod.tickCount)) {
            spawn(mc, level, EventParticles.Kind.REWARD_SPARK,
                    pod.getX() + jitter(random, 0.3), pod.getY() + 0.8,
                    pod.getZ() + jitter(random, 0.3),
                    jitter(random, 0.01), 0.03, jitter(random, 0.01));
            spawned++;
        }
        RenderBudget.particles(spawned);
    }

    /** Starts the one descent loop a pod keeps while it falls, unless one is still playing. */
    private void descentLoop(Minecraft mc, SupplyPodEntity pod) {
        PodDescendSound sound = descending.get(pod);
        // A live loop is left alone; a stopped loop, or none at all, is replaced by a fresh one.
        if (sound != null && !sound.isStopped()) return;
        PodDescendSound loop = new PodDescendSound(pod);
        // The new loop is stored before it plays, so the next tick sees it and does not start
        // another.
        descending.put(pod, loop);
        mc.getSoundManager().play(loop);
    }

    @Override
    public void impact(ImpactFlashPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        // A null payload is ignored, as is a call made with no player or level.
        if (player == null || level == null || payload == null) return;
        BlockPos pos = payload.pos();
        // Measured to the block centre: beyond 128 blocks (16384 squared) no flash, embers or dust
        // appear.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 128.0 * 128.0) return;

        var random = level.getRandom();
        double x = pos.getX() + 0.5;
        // Effects start 1.1 above the block origin; the flash sits another 0.5 higher.
        double y = pos.getY() + 1.1;
        double z = pos.getZ() + 0.5;
        int spawned = 0;
        // The flash honours the HUD toggle and the soft tier; the block burst always shows
        if (TrailBudget.impactFlash(payload.soft(), flashSwitchOn())) {
            spawn(mc, level, EventParticles.Kind.IMPACT_FLASH, x, y + 0.5, z, 0.0, 0.0, 0.0);
            spawned++;
        }

        // Embers blasted up and outward in a random ring
        int embers = TrailBudget.impactEmbers(payload.soft());
        for (int i = 0; i < embers; i++) {
            // The angle is uniform around the circle. Horizontal speed runs from 0.08 to 0.26, and
            // upward speed from 0.25 to 0.5. At angle 0, vx equals the spread and vz is 0.
            double angle = random.nextDouble() * Math.PI * 2.0;
            double spread = 0.08 + random.nextDouble() * 0.18;
            spawn(mc, level, EventParticles.Kind.METEOR_EMBER, x, y, z,
                    Math.cos(angle) * spread, 0.25 + random.nextDouble() * 0.25, Math.sin(angle) * spread);
        }
        spawned += embers;

        // Uses the block at pos itself; the 12 crack particles go straight to the level and are
        // counted only when that block is not air.
        BlockState ground = level.getBlockState(pos);
        if (!ground.isAir()) {
            for (int i = 0; i < 12; i++) {
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        x + jitter(random, 1.5), y, z + jitter(random, 1.5),
                        jitter(random, 0.2), 0.15, jitter(random, 0.2));
            }
            spawned += 12;
        }
        RenderBudget.particles(spawned);
    }

    /**
     * Any RuntimeException while reading HUD settings counts as the flash toggle being on.
     */
    private static boolean flashSwitchOn() {
        try {
            return EventsClient.hudSettings().on(HudSettings.Toggle.IMPACT_FLASH);
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Uniform in [-amount, amount): nextDouble 0.75 with amount 0.3 gives 0.15.
     */
    private static double jitter(RandomSource random, double amount) {
        return (random.nextDouble() * 2.0 - 1.0) * amount;
    }

    /**
     * Spawns one of the payload's particle types, switching to vanilla particles once the
     * custom providers turn out to be unregistered at spawn time.
     */
    private void spawn(Minecraft mc, ClientLevel level, EventParticles.Kind kind,
                       double x, double y, double z, double vx, double vy, double vz) {
        // A null type, from a failed lookup, sends this one particle to vanilla without latching
        // fallback.
        SimpleParticleType type = typeOf(kind);
        if (type != null && !fallback) {
            // A null from createParticle is taken as a missing provider. The latch then skips the
            // particle engine for every later spawn until reset, and this particle is drawn
            // through vanilla below.
            Particle made = mc.particleEngine.createParticle(type, x, y, z, vx, vy, vz);
            if (made != null) return;
            fallback = true;
            NeroEventsCommon.LOGGER.debug("[NeroEvents] payload particle providers missing; using vanilla particles");
        }
        level.addParticle(fallbackFor(kind), x, y, z, vx, vy, vz);
    }

    /**
     * Any RuntimeException from the registry lookup becomes null instead of failing the effect.
     */
    private static @Nullable SimpleParticleType typeOf(EventParticles.Kind kind) {
        try {
            return EventParticles.forKind(kind).get();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static ParticleOptions fallbackFor(EventParticles.Kind kind) {
        // Exhaustive switch on the kind mapped to the closest vanilla look
        return switch (kind) {
            case METEOR_SMOKE -> ParticleTypes.SMOKE;
            case METEOR_EMBER -> ParticleTypes.FLAME;
            case IMPACT_FLASH, BEACON_RING, REWARD_SPARK -> ParticleTypes.END_ROD;
        };
    }

    /** Forgets the tracked descent loops and the unavailable-particle fallback. */
    public static void reset() {
        INSTANCE.descending.clear();
        // After reset, the next spawn tries the custom providers again.
        INSTANCE.fallback = false;
    }
}
