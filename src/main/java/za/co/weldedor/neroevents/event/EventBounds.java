/*
 * Describes where an event may take place and is decoded from definition data by CODEC, where
 * every field is optional and falls back to RADIUS, 64 and true. Each Kind carries an
 * AnchorStrategy, so choosing a kind also fixes how an anchor is found. The codec accepts any int
 * as the radius, so its range is checked separately by radiusValid.
 */
package za.co.weldedor.neroevents.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import za.co.weldedor.neroevents.event.anchor.AnchorStrategy;

/**
 * Spatial bounds strategy for a definition: dimension-wide,
 * a local radius around the anchor, or "struck wherever it lands".
 */
public record EventBounds(EventBounds.Kind kind, int radius, boolean fallbackToDensity) {
    public enum Kind {
        DIMENSION(AnchorStrategy.NONE), RADIUS(AnchorStrategy.DENSITY), TARGET(AnchorStrategy.TARGET);

        private final AnchorStrategy strategy;

        Kind(AnchorStrategy strategy) {
            this.strategy = strategy;
        }

        public AnchorStrategy strategy() {
            return this.strategy;
        }

        public String serializedName() {
            return this.name().toLowerCase(Locale.ROOT);
        }

        /**
         * Matches only exact lowercase names with no trimming, so "Radius" or " radius" gives
         * empty.
         */
        public static Optional<Kind> byName(String name) {
            for (Kind kind : values()) {
                if (kind.serializedName().equals(name)) {
                    return Optional.of(kind);
                }
            }
            return Optional.empty();
        }

        /**
         * An unknown name decodes to a DataResult error that carries the name; encoding writes the
         * lowercase enum name.
         */
        public static final Codec<Kind> CODEC = Codec.STRING.comapFlatMap(
            name -> byName(name).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "unknown bounds kind " + name)),
            Kind::serializedName);
    }

    /**
     * The set of field names this record reads from definition data.
     */
    public static final Set<String> KEYS = Set.of("kind", "radius", "fallback_to_density");
    public static final int DEFAULT_RADIUS = 64;
    public static final EventBounds DEFAULT = new EventBounds(Kind.RADIUS, DEFAULT_RADIUS, true);

    public static final Codec<EventBounds> CODEC = RecordCodecBuilder.create(inst -> inst.group(
        DefinitionFields.optional(Kind.CODEC, "kind", Kind.RADIUS).forGetter(EventBounds::kind),
        DefinitionFields.optional(Codec.INT, "radius", DEFAULT_RADIUS).forGetter(EventBounds::radius),
        DefinitionFields.optional(Codec.BOOL, "fallback_to_density", true)
            .forGetter(EventBounds::fallbackToDensity))
        .apply(inst, EventBounds::new));

    /**
     * Both ends are inclusive: 8 and 512 pass, while 4 decodes without error but fails here.
     */
    public boolean radiusValid() {
        return this.radius >= 8 && this.radius <= 512;
    }
}
