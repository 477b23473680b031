package za.co.weldedor.neroevents.payload;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import za.co.weldedor.neroevents.NeroEventsCommon;

/**
 * Thin helper for the payload sound cues (land / open / whoosh / tick /
 * captured), each played at a fixed audible range.
 *
 * <p>Range is realised via {@code SoundEvent.createFixedRangeEvent}: the event
 * carries its own block range and we pass a matching volume so the cue is
 * heard over roughly that radius.
 */
public final class PayloadSounds {
    public static final String SUPPLY_POD_LAND = "entity.supply_pod.land";
    public static final String METEOR_IMPACT = "entity.meteor.impact";
    public static final String DEBRIS_IMPACT = "entity.debris.impact";
    public static final String SUPPLY_POD_OPEN = "entity.supply_pod.open";
    public static final String METEOR_WHOOSH = "entity.meteor.whoosh";
    public static final String WAR_BEACON_CAPTURE_TICK = "block.war_beacon.capture_tick";
    public static final String WAR_BEACON_CAPTURED = "block.war_beacon.captured";

    /** Range (blocks) covered at volume 1. */
    static final float BASE_RANGE = 16.0F;

    private PayloadSounds() {
    }

    /**
     * Play the main cue plus a layered cue under one path
     * ({@code <path>} + {@code <path>_layer}). The layer shares the main cue's
     * range/volume.
     */
    public static void playLayered(ServerLevel level, double x, double y, double z,
                                    String path, float range) {
        play(level, x, y, z, path, range);
        // Each cue has its own try block, so a missing layer sound does not silence the main cue.
        play(level, x, y, z, path + "_layer", range);
    }

    /** Play {@code path} at the given audible {@code range} (blocks). */
    public static void play(ServerLevel level, double x, double y, double z,
                            String path, float range) {
        play(level, x, y, z, path, range, 1.0F);
    }

    /**
     * Play {@code path} at the given audible {@code range} (blocks) and
     * {@code pitch}; {@code 1.0} keeps the authored tone. A sound that fails to
     * play is skipped quietly.
     */
    public static void play(ServerLevel level, double x, double y, double z,
                            String path, float range, float pitch) {
        try {
            // A fresh event is built on every call under the "neroevents" namespace. A path that
            // is not a valid identifier throws here and ends up in the catch below.
            SoundEvent event = SoundEvent.createFixedRangeEvent(
                    Identifier.fromNamespaceAndPath("neroevents", path), range);
            // A null player sends the sound to every nearby listener rather than excluding one.
            level.playSound(null, x, y, z, event, SoundSource.BLOCKS, volumeFor(range), pitch);
        } catch (RuntimeException | LinkageError e) {
            // The cue is cosmetic; a failure must not crash a payload tick.
            NeroEventsCommon.LOGGER.debug("[NeroEvents] sound {} not played ({})", path,
                    e.getClass().getName());
        }
    }

    /** Volume that makes a fixed-range event carry about its own block range. */
    public static float volumeFor(float range) {
        // Volume never drops below 1. Range 48 gives 3.0, and any range of 16 or less gives 1.0.
        return Math.max(1.0F, range / BASE_RANGE);
    }

    /**
     * Capture pitch for a war-beacon tick: steps from 1.0 up to 1.5 as the
     * capture progress fraction {@code progressTicks/captureTicks} rises.
     */
    public static float captureTickPitch(int progressTicks, int captureTicks) {
        if (captureTicks <= 0 || progressTicks <= 0) return 1.0F;
        // The product is computed in long to avoid int overflow. Integer division floors, e.g. 45
        // of 100 ticks gives 4 tenths and pitch 1.2. Progress past the end is capped at 10 tenths,
        // which is pitch 1.5.
        int tenths = Math.min(10, (int) ((progressTicks * 10L) / captureTicks));
        return 1.0F + 0.05F * tenths;
    }
}
