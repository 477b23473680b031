package za.co.weldedor.neroevents.storm.client;

import za.co.weldedor.neroevents.storm.StormVariant;

/**
 * The feedthrough math: how much a storm pulls the local sky and fog toward its palette, and how
 * close the fog closes in. All pulls scale with the storm's strength.
 */
public final class StormLook {
    /** Max share of storm tint blended into the local sky at full strength. */
    public static final float TINT_WEIGHT = 0.55f;

    /** The colour the ion variant mixes into its tint. */
    public static final int GLASS = 0x0B1119;
    /**
     * The share of GLASS in the ion tint.
     */
    public static final float ION_GLASS_MIX = 0.35f;

    private StormLook() {
    }

    /** The palette a variant pulls the sky toward; ion blends its tint with {@link #GLASS}. */
    public static int tintTarget(StormVariant variant) {
        int tint = variant.skyTint();
        return variant == StormVariant.ION ? lerpRgb(tint, GLASS, ION_GLASS_MIX) : tint;
    }

    /// Returns the local sky color blended toward the tint, with strength in [0, 1] scaling the pull.
    public static int tintArgb(int argb, StormVariant variant, float strength) {
        // The pull is capped at 0.55. For example, strength 0.5 blends 27.5% of the way toward the
        // tint.
        float t = clamp01(strength) * TINT_WEIGHT;
        if (t <= 0.0f) {
            return argb;
        }
        // Alpha passes through unchanged; only RGB is blended.
        return (argb & 0xFF000000) | lerpRgb(argb & 0x00FFFFFF, tintTarget(variant), t);
    }

    /// Blends one float color channel toward the variant's tint channel at the given bit shift.
    public static float tintChannel(float value, int shift, StormVariant variant, float strength) {
        float t = clamp01(strength) * TINT_WEIGHT;
        // shift 16, 8 and 0 select red, green and blue.
        float target = ((tintTarget(variant) >> shift) & 0xFF) / 255.0f;
        return value + (target - value) * t;
    }

    /// Pulls a fog distance toward the variant's (near) target. Never extends the fog.
    public static float fogStart(float vanilla, StormVariant variant, float strength) {
        // Math.min stops the target from lying beyond vanilla. Strength 0 returns vanilla
        // unchanged.
        return lerp(vanilla, Math.min(vanilla, variant.fogStart()), clamp01(strength));
    }

    /// Pulls a fog distance toward the variant's (near) target. Never extends the fog.
    public static float fogEnd(float vanilla, StormVariant variant, float strength) {
        return lerp(vanilla, Math.min(vanilla, variant.fogEnd()), clamp01(strength));
    }

    static int lerpRgb(int from, int to, float t) {
        int r = Math.round(lerp((from >> 16) & 0xFF, (to >> 16) & 0xFF, t));
        int g = Math.round(lerp((from >> 8) & 0xFF, (to >> 8) & 0xFF, t));
        int b = Math.round(lerp(from & 0xFF, to & 0xFF, t));
        // This packs RGB only, with no alpha byte. Channels stay within 0..255 when both inputs
        // do.
        return (r << 16) | (g << 8) | b;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float clamp01(float v) {
        return v < 0.0f ? 0.0f : Math.min(1.0f, v);
    }
}
