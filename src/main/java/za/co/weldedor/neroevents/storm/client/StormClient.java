/*
 * Drives the storm's per-tick client presentation in the player's current dimension. Each tick
 * first advances ClientStormState's fades, then reads the resolved View for the player's
 * dimension; if there is one, it keeps the loop sounds running, spawns particle weather around the
 * player and runs the variant's extras, in that order. Static fields carry state between ticks:
 * the live sound instances, the fractional particle carry, a tick counter and the flash and rumble
 * countdowns. reset() drops the sound references, the carry and the fallback flag, and clears
 * ClientStormState.
 */
package za.co.weldedor.neroevents.storm.client;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.storm.StormParticles;
import za.co.weldedor.neroevents.storm.StormVariant;

/**
 * The storm's ground-level presentation: the ambient loop, the particle weather around the player,
 * and the per-variant extras (solar rumble, dust scour, ion crack and energy sparks, cryo loop layer).
 *
 * <p>Particle counts per tick scale with the storm's strength; fractional counts carry over to the
 * next tick.
 */
public final class StormClient {
    /** Spawn box half-extent in blocks around the player. */
    private static final int RADIUS = 24;

    /** Energy spark scan cadence in ticks. */
    private static final int ENERGY_SCAN_TICKS = 20;

    /** Particles per tick at full strength. */
    static float rate(StormVariant variant) {
        // This is multiplied by the view's strength in particles(), so a DUST storm at strength
        // 0.5 averages 3 spawn attempts per tick.
        return switch (variant) {
            case SOLAR -> 2.0f;
            case DUST -> 6.0f;
            case ION -> 3.0f;
            case CRYO -> 8.0f;
        };
    }

    /**
     * Blocks in this tag get spark particles while a draining variant is active; the tag's members
     * come from data, not code.
     */
    private static final TagKey<Block> ENERGY_VISUALS = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("neroevents", "energy_visuals"));

    /**
     * The current ambient loop; sounds() replaces it once it stops or no longer matches the view's
     * variant or dimension.
     */
    @Nullable
    private static StormLoopSound loop;
    /**
     * The extra CRYO loop layer, played alongside the main loop at a reduced scale.
     */
    @Nullable
    private static StormLoopSound layer;
    /**
     * Fractional spawn count kept between ticks: at 0.6 per tick, the first tick spawns nothing
     * and the second reaches 1.2, spawns one and keeps 0.2.
     */
    private static float carry;
    /**
     * Counts only ticks that had a visible storm, because it is incremented after the empty-view
     * return; it sets the energy scan cadence.
     */
    private static int ticks;
    /**
     * Countdown to the next ion flash; it persists across variants and is not reset by reset().
     */
    private static int nextFlash = 60;
    private static int nextRumble = 300;
    /**
     * Once a custom particle fails to be created, this stays true until reset(); later spawns then
     * go to vanilla particles at half the rate.
     */
    private static boolean fallbackParticles;
    /**
     * Makes the missing sky and fog layers message log at most once; reset() leaves it set.
     */
    private static boolean layersMissingLogged;

    private StormClient() {
    }

    /** Per client level tick: fade state, loop sound, particle weather, extras. */
    public static void tick(ClientLevel level) {
        // Runs before the player checks, so fades and loop volume keep moving even with no player
        // or while another level is ticking.
        ClientStormState.tick();
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || player.level() != level) {
            return;
        }
        Identifier dimension = level.dimension().identifier();
        Optional<ClientStormState.View> maybe = ClientStormState.view(dimension);
        // Clearing the carry keeps a later storm from starting with a leftover fraction.
        if (maybe.isEmpty()) {
            carry = 0.0f;
            return;
        }
        ClientStormState.View view = maybe.get();
        if (!StormRenderHooks.installed() && !layersMissingLogged) {
            layersMissingLogged = true;
            NeroEventsCommon.LOGGER.debug("[NeroEvents] storm sky/fog layers not installed on this Minecraft version");
        }
        ticks++;
        // An exception from any step skips only the remaining steps of this tick; the next tick
        // tries again.
        try {
            sounds(mc, dimension, view);
            particles(mc, level, player, view);
            extras(level, player, view);
        } catch (RuntimeException exception) {
            // A fallback particle or sound missing on some version degrades the show, not the game.
            NeroEventsCommon.LOGGER.debug("[NeroEvents] storm presentation tick failed", exception);
        }
    }

    private static void sounds(Minecraft mc, Identifier dimension, ClientStormState.View view) {
        // StormLoopSound stops itself when the dimension or variant no longer matches, so
        // isStopped() is the usual trigger for starting a fresh loop here.
        if (loop == null || loop.isStopped() || loop.variant() != view.variant()
                || !loop.dimension().equals(dimension)) {
            loop = new StormLoopSound(SoundEvent.createVariableRangeEvent(StormLoopSound.loopId(view.variant())),
                    dimension, view.variant(), 1.0f);
            mc.getSoundManager().play(loop);
        }
        // The layer's variant needs no check because it is always CRYO; it stops itself once the
        // view shows another variant.
        if (view.variant() == StormVariant.CRYO && (layer == null || layer.isStopped()
                || !layer.dimension().equals(dimension))) {
            layer = new StormLoopSound(SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(
                    "neroevents", "storm.cryo.loop_layer")), dimension, StormVariant.CRYO, 0.6f);
            mc.getSoundManager().play(layer);
        }
    }

    private static void particles(Minecraft mc, ClientLevel level, LocalPlayer player, ClientStormState.View view) {
        // Worked example: CRYO at strength 0.5 adds 4.0, or 2.0 with fallback particles.
        carry += rate(view.variant()) * view.strength() * (fallbackParticles ? 0.5f : 1.0f);
        int count = (int) carry;
        carry -= count;
        if (count <= 0) {
            return;
        }
        RandomSource random = level.getRandom();
        // Yaw 0 gives a wind of (0, 1), along +Z; yaw 90 gives roughly (-1, 0).
        double yaw = Math.toRadians(view.windYaw());
        double windX = -Math.sin(yaw);
        double windZ = Math.cos(yaw);
        // Resolved once per tick and may be null, in which case spawn() uses the vanilla particle.
        SimpleParticleType type = stormType(view.variant());
        for (int i = 0; i < count; i++) {
            // Positions fall in a 48-block square around the player, from 4 blocks below to 12
            // blocks above.
            double x = player.getX() + ((random.nextDouble() * 2.0 - 1.0) * RADIUS);
            double z = player.getZ() + ((random.nextDouble() * 2.0 - 1.0) * RADIUS);
            double y = player.getY() + (random.nextDouble() * 16.0 - 4.0);
            // Covered positions are skipped, not retried, so fewer particles appear under cover
            // than the rate gives.
            if (!level.canSeeSky(BlockPos.containing(x, y, z))) {
                continue;
            }
            double vx = 0.0;
            double vy = 0.0;
            double vz = 0.0;
            // ION leaves the velocity at zero; the custom ion motes set their own jitter every
            // tick.
            switch (view.variant()) {
                case SOLAR -> vy = 0.01;
                case DUST -> {
                    vx = windX * 0.25;
                    vz = windZ * 0.25;
                    vy = (random.nextDouble() - 0.5) * 0.02;
                }
                case CRYO -> {
                    vx = windX * 0.04;
                    vz = windZ * 0.04;
                    vy = -0.08;
                }
                case ION -> {
                }
            }
            spawn(mc, level, type, view.variant(), x, y, z, vx, vy, vz);
        }
    }

    private static void spawn(Minecraft mc, ClientLevel level, @Nullable SimpleParticleType type,
            StormVariant variant, double x, double y, double z, double vx, double vy, double vz) {
        // A null from createParticle switches on the fallback and logs it; the particle for this
        // call is still spawned as a vanilla one.
        if (type != null && !fallbackParticles) {
            Particle made = mc.particleEngine.createParticle(type, x, y, z, vx, vy, vz);
            if (made != null) {
                return;
            }
            fallbackParticles = true;
            NeroEventsCommon.LOGGER.debug("[NeroEvents] storm particle providers missing; using vanilla particles");
        }
        level.addParticle(fallback(variant), x, y, z, vx, vy, vz);
    }

    /** Vanilla stand ins: end rods (solar motes), white ash (dust), electric spark (ion), snowflake. */
    private static ParticleOptions fallback(StormVariant variant) {
        return switch (variant) {
            case SOLAR -> ParticleTypes.END_ROD;
            case DUST -> ParticleTypes.WHITE_ASH;
            case ION -> ParticleTypes.ELECTRIC_SPARK;
            case CRYO -> ParticleTypes.SNOWFLAKE;
        };
    }

    /**
     * Returns null instead of throwing, so callers can pass the result straight into spawn().
     */
    @Nullable
    private static SimpleParticleType stormType(StormVariant variant) {
        try {
            return StormParticles.forVariant(variant).get();
        } catch (RuntimeException exception) {
            // Particle type not registered yet or missing from build; fallback path handles it.
            return null;
        }
    }

    private static void extras(ClientLevel level, LocalPlayer player, ClientStormState.View view) {
        RandomSource random = level.getRandom();
        switch (view.variant()) {
            case SOLAR -> {
                // Pre-decrement countdown: the first rumble comes after 300 SOLAR ticks, and each
                // later one after another 200 to 400 ticks.
                if (--nextRumble <= 0) {
                    nextRumble = 200 + random.nextInt(201);
                    // Volume runs from 0.3 up to 1.0; at full mix while sheltered, 0.3 + 0.7 × 0.3
                    // = 0.51.
                    playLocal(level, player, "storm.solar.rumble", 0.3f + 0.7f * view.loopVolume());
                }
            }
            case DUST -> {
                // Ambient surface scouring: occasionally nudge surface grit, like wind lifting
                // sand off the ground.
                if (random.nextFloat() < view.strength()) {
                    int x = (int) Math.floor(player.getX()) + random.nextInt(RADIUS * 2 + 1) - RADIUS;
                    int z = (int) Math.floor(player.getZ()) + random.nextInt(RADIUS * 2 + 1) - RADIUS;
                    // MOTION_BLOCKING height is the first free y above the column, so top - 1 is
                    // its surface block.
                    int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                    BlockState ground = level.getBlockState(new BlockPos(x, top - 1, z));
                    if (!ground.isAir()) {
                        double yaw = Math.toRadians(view.windYaw());
                        // Shows a fragment of the surface block itself, drifting downwind at 0.2
                        // and rising at 0.05.
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                                x + 0.5, top + 0.1, z + 0.5,
                                -Math.sin(yaw) * 0.2, 0.05, Math.cos(yaw) * 0.2);
                    }
                }
            }
            case ION -> {
                if (--nextFlash <= 0) {
                    // The next flash comes 40 to 80 ticks later.
                    nextFlash = 40 + random.nextInt(41);
                    level.setSkyFlashTime(2);
                    // Volume follows the loop: 0.4 when silent, up to 1.0 at full loop volume.
                    playLocal(level, player, "storm.ion.crack", 0.4f + 0.6f * view.loopVolume());
                }
            }
            case CRYO -> {
            }
        }
        // Draining variants spark nearby blocks under the ENERGY_VISUALS tag.
        if (view.variant().drains() && ticks % ENERGY_SCAN_TICKS == 0) {
            energySparks(level, player, view);
        }
    }

    /**
     * Checks the block entities in the loaded chunks of a 5×5 chunk area around the player. Each
     * qualifying block sparks with a chance equal to the strength, and at most 16 sparks are
     * spawned per scan.
     */
    private static void energySparks(ClientLevel level, LocalPlayer player, ClientStormState.View view) {
        Minecraft mc = Minecraft.getInstance();
        SimpleParticleType spark = stormType(StormVariant.ION);
        BlockPos origin = player.blockPosition();
        ChunkPos centre = ChunkPos.containing(origin);
        int chunkRadius = 2;
        int budget = 16;
        RandomSource random = level.getRandom();
        for (int dx = -chunkRadius; dx <= chunkRadius && budget > 0; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius && budget > 0; dz++) {
                // getChunkNow gives null for chunks that are not loaded; those are skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(centre.x() + dx, centre.z() + dz);
                if (chunk == null) {
                    continue;
                }
                // Only block entity positions are examined, so tagged blocks without a block
                // entity never spark.
                for (BlockPos pos : chunk.getBlockEntities().keySet()) {
                    if (budget <= 0) {
                        break;
                    }
                    // The limit is 24 blocks (576 squared) from the player's block, and only where
                    // the sky is visible above the block.
                    if (pos.distSqr(origin) > 24.0 * 24.0 || !level.canSeeSky(pos.above())) {
                        continue;
                    }
                    if (!level.getBlockState(pos).is(ENERGY_VISUALS)) {
                        continue;
                    }
                    if (random.nextFloat() < view.strength()) {
                        budget--;
                        // Sparks go through spawn(), so the fallback flag applies here too; they
                        // appear over the block's top face, up to 0.3 above it.
                        spawn(mc, level, spark, StormVariant.ION, pos.getX() + random.nextDouble(),
                                pos.getY() + 1.0 + random.nextDouble() * 0.3, pos.getZ() + random.nextDouble(),
                                0.0, 0.0, 0.0);
                    }
                }
            }
        }
    }

    /**
     * Plays at the player's position in the weather category, with no distance delay; the sound
     * event is built from the path on each call.
     */
    private static void playLocal(ClientLevel level, LocalPlayer player, String path, float volume) {
        level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("neroevents", path)),
                SoundSource.WEATHER, volume, 1.0f, false);
    }

    /** Drops sound and particle references and clears the storm state. */
    public static void reset() {
        // The dropped sounds stop through their own tick once the cleared state no longer yields a
        // view.
        loop = null;
        layer = null;
        carry = 0.0f;
        fallbackParticles = false;
        ClientStormState.clear();
    }
}
