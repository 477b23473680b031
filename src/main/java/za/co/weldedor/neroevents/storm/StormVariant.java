package za.co.weldedor.neroevents.storm;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The shared storm-variant tables: wire id, name, drain and freeze behaviour, agriculture
 * multipliers, sky tint, fog distances and the status effects per intensity.
 *
 * <p>Effect doses are small: 60-tick applications every 40 ticks.
 */
public enum StormVariant {
    /** Solar storm: drains storage, weakness and hunger. */
    SOLAR(1, "solar", true, 1.0, false,
            new float[]{0.9f, 1.0f, 0.9f},
            0xFFB347, 48.0f, 160.0f,
            List.of(
                    List.of(effect("weakness", 0)),
                    List.of(effect("weakness", 0), effect("hunger", 0)),
                    List.of(effect("weakness", 1), effect("hunger", 0)))),

    /** Dust storm: dense fog, slowness and mining fatigue. */
    DUST(2, "dust", false, 0.0, false,
            new float[]{0.6f, 0.8f, 0.7f},
            0xC9A066, 8.0f, 40.0f,
            List.of(
                    List.of(effect("slowness", 0)),
                    List.of(effect("slowness", 0), effect("mining_fatigue", 0)),
                    List.of(effect("slowness", 1), effect("mining_fatigue", 0)))),

    /** Ion storm: heavier storage drain, jolts at top intensity. */
    ION(3, "ion", true, 1.5, false,
            new float[]{0.8f, 0.9f, 0.8f},
            0x7FD7FF, 24.0f, 96.0f,
            List.of(
                    List.of(),
                    List.of(effect("weakness", 0)),
                    List.of(effect("weakness", 0)))),

    /** Cryo storm: freezes, slowness and mining fatigue. */
    CRYO(4, "cryo", false, 0.0, true,
            new float[]{0.5f, 0.7f, 0.6f},
            0xBFE9FF, 12.0f, 56.0f,
            List.of(
                    List.of(effect("slowness", 0)),
                    List.of(effect("slowness", 0)),
                    List.of(effect("slowness", 1), effect("mining_fatigue", 0))));

    /** Every applied effect lasts this long. */
    public static final int EFFECT_DURATION_TICKS = 60;
    /** How often the exposure doses are (re)applied. */
    public static final int EFFECT_INTERVAL_TICKS = 40;
    /** Ion storm jolt cadence. */
    public static final int JOLT_PERIOD_TICKS = 400;
    /** Ion storm jolt length. */
    public static final int JOLT_DURATION_TICKS = 40;

    /**
     * No variant uses 0, so byWireId(NONE_WIRE_ID) is empty. Variant ids must stay distinct and
     * non-zero.
     */
    public static final byte NONE_WIRE_ID = 0;

    /** One status-effect dose: the effect name and the amplifier. */
    public record EffectSpec(String effect, int amplifier) {
    }

    private final byte wireId;
    private final String serializedName;
    private final boolean drains;
    private final double drainMultiplier;
    private final boolean freezes;
    private final float[] agriculture;
    private final int skyTint;
    private final float fogStart;
    private final float fogEnd;
    private final List<List<EffectSpec>> effectsByIntensity;

    /**
     * Argument order: wire id, name, drains, drain multiplier, freezes, three agriculture
     * multipliers, RGB sky tint, fog start/end, then effect lists for intensity 1, 2 and 3.
     * Exactly three lists are required.
     */
    StormVariant(int wireId,
                 String serializedName,
                 boolean drains,
                 double drainMultiplier,
                 boolean freezes,
                 float[] agriculture,
                 int skyTint,
                 float fogStart,
                 float fogEnd,
                 List<List<EffectSpec>> effectsByIntensity) {
        // Narrowed to the byte sent on the wire.
        this.wireId = (byte) wireId;
        this.serializedName = serializedName;
        this.drains = drains;
        this.drainMultiplier = drainMultiplier;
        this.freezes = freezes;
        this.agriculture = agriculture;
        this.skyTint = skyTint;
        this.fogStart = fogStart;
        this.fogEnd = fogEnd;
        this.effectsByIntensity = effectsByIntensity;
    }

    private static EffectSpec effect(String name, int amplifier) {
        return new EffectSpec(name, amplifier);
    }

    /** The exposure doses applied every {@link #EFFECT_INTERVAL_TICKS} at the given intensity. */
    public List<EffectSpec> effects(int intensity) {
        // Index is the clamped intensity minus one. Intensity 0 reads the first list and 7 the
        // third.
        return effectsByIntensity.get(clampIntensity(intensity) - 1);
    }

    /** The ion storm jolt dose at intensity 3; {@code empty} otherwise. */
    public Optional<EffectSpec> jolt(int intensity) {
        // Only the ion kind at intensity 3 has a jolt.
        if (this == ION && clampIntensity(intensity) >= 3) {
            return Optional.of(effect("nausea", 0));
        }
        return Optional.empty();
    }

    /** Does this kind drain storage. */
    public boolean drains() {
        return drains;
    }

    /** The drain multiplier (zero when not {@link #drains()}). */
    public double drainMultiplier() {
        return drainMultiplier;
    }

    /** Does this kind freeze. */
    public boolean freezes() {
        return freezes;
    }

    /** The agriculture multipliers for this kind, as a fresh copy. */
    public @Nullable float[] agriculture() {
        // A fresh array per call, so callers can't change the shared table.
        return agriculture.clone();
    }

    /** Freeze level at the given intensity. */
    public static int freezeLevel(int intensity) {
        // Depends only on intensity, not on the kind. Intensity 0 clamps to 1 and gives 100.
        return switch (clampIntensity(intensity)) {
            case 1 -> 100;
            case 2 -> 139;
            default -> 220;
        };
    }

    public byte wireId() {
        return wireId;
    }

    public String serializedName() {
        return serializedName;
    }

    /** The sky tint colour (RGB). */
    public int skyTint() {
        return skyTint;
    }

    /** Fog distances (blocks): start/end. */
    public float fogStart() {
        return fogStart;
    }

    public float fogEnd() {
        return fogEnd;
    }

    /** Clamp an intensity value into the defined 1..3 range. */
    public static int clampIntensity(int intensity) {
        // 0 becomes 1, and 7 becomes 3.
        return Math.max(1, Math.min(3, intensity));
    }

    public static Optional<StormVariant> byWireId(int wireId) {
        for (StormVariant v : values()) {
            if (v.wireId == wireId) {
                return Optional.of(v);
            }
        }
        return Optional.empty();
    }

    public static Optional<StormVariant> byName(@Nullable String name) {
        if (name == null) {
            return Optional.empty();
        }
        // Match is trimmed and case-insensitive: " ION " finds ION.
        String lower = name.trim().toLowerCase(Locale.ROOT);
        for (StormVariant v : values()) {
            if (v.serializedName.equals(lower)) {
                return Optional.of(v);
            }
        }
        return Optional.empty();
    }

    /**
     * The variant a Nerospace planet weathers. Non-Nerospace dimensions and planets without a
     * storm return empty: no planet, no storm.
     */
    public static Optional<StormVariant> forPlanet(@Nullable Identifier planet) {
        // Only the nerospace namespace qualifies. The path match is exact and case-sensitive, and
        // solar is never returned here.
        if (planet == null || !NEROSPACE.equals(planet.getNamespace())) {
            return Optional.empty();
        }
        return switch (planet.getPath()) {
            case "greenxertz" -> Optional.of(DUST);
            case "cindara" -> Optional.of(ION);
            case "glacira" -> Optional.of(CRYO);
            default -> Optional.empty();
        };
    }

    private static final String NEROSPACE = "nerospace";
}
