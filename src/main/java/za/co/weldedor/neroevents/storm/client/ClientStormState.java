package za.co.weldedor.neroevents.storm.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.storm.StormExposurePayload;
import za.co.weldedor.neroevents.storm.StormSyncPayload;
import za.co.weldedor.neroevents.storm.StormVariant;

/**
 * Pure client-side model of which storm is raging in which dimension, smoothly faded in and out.
 * Written from server packets and advanced by {@link #tick()}.
 */
public final class ClientStormState {
    /** Loop volume fraction while the viewer is sheltered. */
    public static final float SHELTERED_VOLUME = 0.3f;

    public static final int VOLUME_LERP_TICKS = 20;

    /** Minimum ramp length in ticks. */
    public static final int MIN_RAMP_TICKS = 20;

    /** One dimension, resolved: what to look like and how loud to sound, right now. */
    public record View(StormVariant variant, int intensity, float strength, int windYaw,
            boolean exposed, float loopVolume) {
    }

    /**
     * Per-dimension fade state. mix runs from 0 to 1 and is the fade position; rampTicks is the
     * full fade length. The default of 200 applies only until a sync sets it.
     */
    private static final class Entry {
        StormVariant variant;
        int intensity;
        int windYaw;
        boolean active;
        int rampTicks = 200;
        float mix;
    }

    private static final Map<Identifier, Entry> BY_DIMENSION = new HashMap<>();
    private static boolean exposed;
    private static float loopVolume = SHELTERED_VOLUME;

    private ClientStormState() {
    }

    /** Applies a server sync. An unknown or empty variant starts fading out. */
    public static synchronized void onSync(StormSyncPayload payload) {
        if (payload == null || payload.dimension() == null) {
            return;
        }
        Optional<StormVariant> variant = StormVariant.byWireId(payload.variant());
        // The ramp is floored so tick() never divides by zero or goes negative. For example, a
        // server ramp of 0 becomes 20 ticks.
        int ramp = Math.max(MIN_RAMP_TICKS, payload.rampTicks());
        if (variant.isEmpty()) {
            // An unknown variant only fades out an existing entry; it never creates one for a
            // dimension that had no storm.
            Entry entry = BY_DIMENSION.get(payload.dimension());
            if (entry != null) {
                entry.active = false;
                entry.rampTicks = ramp;
            }
            return;
        }
        Entry entry = BY_DIMENSION.computeIfAbsent(payload.dimension(), dimension -> new Entry());
        if (entry.variant != null && entry.variant != variant.get()) {
            // A different storm supersedes the old one instead of blending with it.
            entry.mix = 0.0f;
        }
        entry.variant = variant.get();
        entry.intensity = StormVariant.clampIntensity(payload.intensity());
        // floorMod keeps the yaw in [0, 360) even for negative input, so -90 becomes 270.
        entry.windYaw = Math.floorMod(payload.windYaw(), 360);
        entry.rampTicks = ramp;
        entry.active = true;
    }

    /** Applies a viewer exposure update. */
    public static synchronized void onExposure(StormExposurePayload payload) {
        if (payload != null) {
            exposed = payload.exposed();
        }
    }

    /** Advances fades and loop volume; call once per client tick. */
    public static synchronized void tick() {
        Iterator<Map.Entry<Identifier, Entry>> it = BY_DIMENSION.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = it.next().getValue();
            // One fade step per tick. rampTicks 200 gives 0.005, so a full fade in or out takes
            // 200 ticks.
            float step = 1.0f / entry.rampTicks;
            if (entry.active) {
                entry.mix = Math.min(1.0f, entry.mix + step);
            } else {
                entry.mix = Math.max(0.0f, entry.mix - step);
                // The small threshold absorbs float rounding, so a faded-out entry is always
                // dropped from the map.
                if (entry.mix <= 0.0001f) {
                    it.remove();
                }
            }
        }
        float target = exposed ? 1.0f : SHELTERED_VOLUME;
        float step = 0.035f;
        // The loop volume moves at most 0.035 per tick toward its target. Going from 0.3 to 1.0
        // takes about 20 ticks.
        loopVolume = loopVolume < target ? Math.min(target, loopVolume + step) : Math.max(target, loopVolume - step);
    }

    /** The storm to render in this dimension right now, if any survives its fade-out. */
    public static synchronized Optional<View> view(Identifier dimension) {
        Entry entry = dimension == null ? null : BY_DIMENSION.get(dimension);
        if (entry == null || entry.variant == null || entry.mix <= 0.0f) {
            return Optional.empty();
        }
        // Example: intensity 3 at full mix gives strength 1.0; intensity 1 at half mix gives about
        // 0.17.
        float strength = entry.mix * entry.intensity / 3.0f;
        return Optional.of(new View(entry.variant, entry.intensity, strength, entry.windYaw, exposed,
                loopVolume * entry.mix));
    }

    /** Whether the viewer is currently exposed to the storm. */
    public static synchronized boolean exposed() {
        return exposed;
    }

    /** Drops all state. */
    public static synchronized void clear() {
        BY_DIMENSION.clear();
        exposed = false;
        loopVolume = SHELTERED_VOLUME;
    }
}
