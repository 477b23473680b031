package za.co.weldedor.neroevents.protect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;

/**
 * Admin-declared areas no event may touch: the {@code eventExclusionZones} config entries plus the
 * zones saved in the engine state. As a protection source it denies any footprint that reaches
 * into a zone of its dimension, naming the zone.
 */
public final class ExclusionZones implements ProtectionSource {

    public static final String ID = "exclusion_zone";

    /** One zone: a column-wide rectangle, corners inclusive. */
    public record ExclusionZone(String name, Identifier dimension, int minX, int minZ, int maxX, int maxZ) {

        public static final Codec<ExclusionZone> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.STRING.fieldOf("name").forGetter(ExclusionZone::name),
                Identifier.CODEC.fieldOf("dimension").forGetter(ExclusionZone::dimension),
                Codec.INT.fieldOf("min_x").forGetter(ExclusionZone::minX),
                Codec.INT.fieldOf("min_z").forGetter(ExclusionZone::minZ),
                Codec.INT.fieldOf("max_x").forGetter(ExclusionZone::maxX),
                Codec.INT.fieldOf("max_z").forGetter(ExclusionZone::maxZ))
                .apply(inst, ExclusionZone::new));

        /** The corners may come in any order; they are stored as min and max. */
        public ExclusionZone {
            int x1 = minX;
            int z1 = minZ;
            minX = Math.min(x1, maxX);
            maxX = Math.max(x1, maxX);
            minZ = Math.min(z1, maxZ);
            maxZ = Math.max(z1, maxZ);
        }

        /** Whether {@code footprint} reaches into this zone. */
        public boolean intersects(Footprint footprint) {
            return dimension.equals(footprint.dimension()) && footprint.overlaps(minX, minZ, maxX, maxZ);
        }
    }

    /** Per-evaluation cache key for the zone list. */
    private record ZonesKey() {}

    private final Supplier<String> spec;
    private final Supplier<List<ExclusionZone>> saved;
    private @Nullable String parsedSpec;
    private List<ExclusionZone> parsed = List.of();

    /**
     * @param spec  the current {@code eventExclusionZones} text, read on each evaluation
     * @param saved the zones currently saved in the engine state
     */
    ExclusionZones(Supplier<String> spec, Supplier<List<ExclusionZone>> saved) {
        this.spec = spec;
        this.saved = saved;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Verdict check(ProtectionEvaluation ctx, Footprint footprint) {
        if (footprint.wholeDimension()) {
            return Verdict.ABSTAIN;
        }
        List<ExclusionZone> zones = ctx.cached(new ZonesKey(), this::zones);
        for (ExclusionZone zone : zones) {
            if (zone.intersects(footprint)) {
                ctx.note(zone.name());
                return Verdict.DENY;
            }
        }
        return Verdict.ABSTAIN;
    }

    /** Config zones, re-parsed only when the text changes, then the saved ones. */
    private synchronized List<ExclusionZone> zones() {
        String current = spec.get();
        if (!Objects.equals(current, parsedSpec)) {
            parsedSpec = current;
            List<String> problems = new ArrayList<>();
            parsed = List.copyOf(parse(current, problems));
            for (String problem : problems) {
                NeroEventsCommon.LOGGER.warn("[NeroEvents] eventExclusionZones: {}; skipped.", problem);
            }
        }
        List<ExclusionZone> all = new ArrayList<>(parsed);
        all.addAll(saved.get());
        return all;
    }

    /**
     * Parses {@code name@dimension:x1,z1,x2,z2} entries separated by ';', for example
     * {@code base@minecraft:overworld:-100,-100,100,100}. A bad entry is skipped and described in
     * {@code problems}; blank entries are ignored.
     */
    static List<ExclusionZone> parse(@Nullable String spec, List<String> problems) {
        List<ExclusionZone> zones = new ArrayList<>();
        if (spec == null) {
            return zones;
        }
        for (String raw : spec.split(";")) {
            String entry = raw.trim();
            if (entry.isEmpty()) {
                continue;
            }
            // The dimension id holds a colon itself, so the coordinates start after the last one.
            int at = entry.indexOf('@');
            int colon = entry.lastIndexOf(':');
            if (at <= 0 || colon <= at) {
                problems.add("zone '" + entry + "' is not name@dimension:x1,z1,x2,z2");
                continue;
            }
            Identifier dimension = Identifier.tryParse(entry.substring(at + 1, colon).trim());
            String[] corners = entry.substring(colon + 1).split(",");
            if (dimension == null || corners.length != 4) {
                problems.add("zone '" + entry + "' is not name@dimension:x1,z1,x2,z2");
                continue;
            }
            try {
                zones.add(new ExclusionZone(entry.substring(0, at).trim(), dimension,
                        Integer.parseInt(corners[0].trim()), Integer.parseInt(corners[1].trim()),
                        Integer.parseInt(corners[2].trim()), Integer.parseInt(corners[3].trim())));
            } catch (NumberFormatException e) {
                problems.add("zone '" + entry + "' has a bad coordinate");
            }
        }
        return zones;
    }
}
