package za.co.weldedor.neroevents.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.payload.debris.WreckLayout;

/**
 * Fixed layout of the gallery: its stations, their bays and the exhibit offset tables. Pure data
 * and lookups; all offsets are relative to the gallery anchor.
 */
public final class GalleryStations {

    private GalleryStations() {}

    /** One station of the gallery. */
    public record Station(
            String id,
            /** Payload types this station shows. */
            List<Identifier> payloadTypes,
            /** Mod id the station needs, or null when it needs none. */
            @Nullable String needsMod,
            GalleryLayout.Offset centre,
            /** Area the station occupies. */
            GalleryLayout.Box bay,
            String label) {

        /**
         * Copy so later changes to the caller's list cannot alter the station. List.copyOf also
         * makes it unmodifiable and rejects a null list or null elements.
         */
        public Station {
            payloadTypes = List.copyOf(payloadTypes);
        }

        /**
         * Returns null when the station works without any other mod.
         */
        @Nullable
        public String needsMod() {
            return needsMod;
        }
    }

    public static final Station SUPPLY_DROP = station("supply_drop",
            List.of("supply_drop"), null, new GalleryLayout.Offset(-14, 1, -32), -18, -36, -10, -28,
            "Supply Drop — a pod lands here every 20 s");

    public static final Station METEOR_SHOWER = station("meteor_shower",
            List.of("meteor_shower"), null, new GalleryLayout.Offset(0, 1, -32), -4, -36, 4, -28,
            "Meteor Shower — a strike every 5 s into a real crater");

    public static final Station DEBRIS_CRASH = station("debris_crash",
            List.of("debris_crash"), null, new GalleryLayout.Offset(14, 1, -32), 10, -36, 18, -28,
            "Debris Crash — hull fragment onto the pod-shell wreck");

    /**
     * Shares the debris_crash payload type with DEBRIS_CRASH. Since DEBRIS_CRASH comes first in
     * ALL, forPayload never returns this station.
     */
    public static final Station WRECK_YARD = station("wreck_yard",
            List.of("debris_crash"), null, new GalleryLayout.Offset(0, 1, -45), -19, -49, 19, -41,
            "Wreck Yard — the four layouts and the two decay stages");

    public static final Station FACTION_WAR = station("faction_war",
            List.of("faction_war"), "nerofactions", new GalleryLayout.Offset(-14, 1, -58),
            -18, -62, -10, -54, "Faction War — capture beacon (demo sides)");

    public static final Station CREATURES = station("creatures",
            List.of("pirate_raid", "alien_invasion"), "nerocreatures",
            new GalleryLayout.Offset(0, 1, -58), -6, -62, 6, -54,
            "Pirate Raid / Alien Invasion — waves of raiders and aliens");

    public static final Station BOSS = station("boss",
            List.of("boss"), "nerocreatures", new GalleryLayout.Offset(14, 1, -58),
            10, -62, 18, -54, "World Boss — arena");

    public static final Station STORMS = station("storms",
            List.of("solar_storm", "planetary_storm"), "nerospace",
            new GalleryLayout.Offset(-10, 1, -66), -18, -69, -2, -63,
            "Storms — preview on your screen; the real event needs Nerospace");

    public static final Station MARKET_SHOCK = station("market_shock",
            List.of("market_shock"), "neroeconomy", new GalleryLayout.Offset(10, 1, -66),
            6, -69, 14, -63, "Market Shock — prices move at NeroEconomy shops");

    /** Lookup order of the stations: the first match wins. */
    public static final List<Station> ALL = List.of(
            SUPPLY_DROP, METEOR_SHOWER, DEBRIS_CRASH, WRECK_YARD,
            FACTION_WAR, CREATURES, BOSS,
            STORMS, MARKET_SHOCK);

    public static final List<String> CUE_IDS = List.of(
            "supply_drop", "meteor_shower", "debris_crash", "faction_war",
            "hud_info", "hud_reward", "hud_hazard", "hud_combat", "hud_war", "console");

    public static final List<String> STORM_IDS = List.of("solar", "dust", "ion", "cryo", "off");

    /** The wreck at the Debris Crash station and its origin. */
    public static final YardWreck DEBRIS_WRECK = new YardWreck("wreck_pod_shell",
            new GalleryLayout.Offset(14, 1, -32), new GalleryLayout.Offset(12, 1, -34), 0, "");

    /**
     * One block above the Debris Crash centre (14, 1, -32).
     */
    public static final GalleryLayout.Offset DEBRIS_IMPACT = new GalleryLayout.Offset(14, 2, -32);

    /** One wreck exhibit: layout variant, centre, origin, decay stage and label. */
    public record YardWreck(String variant, GalleryLayout.Offset centre,
                            GalleryLayout.Offset origin, int stage, String label) {}

    /**
     * The origin of each exhibit sits 2 blocks west and north of its centre, except the strut
     * field at 3. The pod shell appears twice to show decay stages 1 and 2; the other layouts show
     * stage 0.
     */
    public static final List<YardWreck> YARD = List.of(
            new YardWreck("wreck_strut_field", new GalleryLayout.Offset(-15, 1, -45),
                    new GalleryLayout.Offset(-18, 1, -48), 0, "Wreck — strut field"),
            new YardWreck("wreck_cargo_spill", new GalleryLayout.Offset(-6, 1, -45),
                    new GalleryLayout.Offset(-8, 1, -47), 0, "Wreck — cargo spill"),
            new YardWreck("wreck_hull_rib", new GalleryLayout.Offset(2, 1, -45),
                    new GalleryLayout.Offset(0, 1, -47), 0, "Wreck — hull rib"),
            new YardWreck("wreck_pod_shell", new GalleryLayout.Offset(10, 1, -45),
                    new GalleryLayout.Offset(8, 1, -47), 1,
                    "Wreck — pod shell, decay stage 1 (after wreckLingerDays)"),
            new YardWreck("wreck_pod_shell", new GalleryLayout.Offset(17, 1, -45),
                    new GalleryLayout.Offset(15, 1, -47), 2,
                    "Wreck — pod shell, decay stage 2 (rubble)"));

    /** Faction War beacons, west to east. */
    public static final List<GalleryLayout.Offset> WAR_BEACONS = List.of(
            new GalleryLayout.Offset(-17, 1, -58),
            new GalleryLayout.Offset(-14, 1, -58),
            new GalleryLayout.Offset(-11, 1, -58));

    /**
     * Four posts on row z = -66 inside the Storms bay (x -18..-2), one per entry of
     * STORM_POST_LABELS.
     */
    public static final int[] STORM_POST_DX = {-16, -12, -8, -4};

    public static final int STORM_POST_DZ = -66;

    /** Index-aligned with STORM_POST_DX. */
    public static final List<String> STORM_POST_LABELS = List.of(
            "Solar Storm — any space dimension",
            "Dust Storm — Greenxertz",
            "Ion Squall — Cindara",
            "Cryo Blizzard — Glacira");

    /**
     * The wall spans x 7..13 inside the Market Shock bay (x 6..14).
     */
    public static final int MARKET_WALL_MIN_DX = 7;

    public static final int MARKET_WALL_MAX_DX = 13;

    public static final int MARKET_WALL_DZ = -68;

    /**
     * One row in front of the wall at z = -68.
     */
    public static final int MARKET_FRAME_DZ = -67;

    /** Index-aligned with MARKET_LABELS. */
    public static final List<String> MARKET_ITEMS = List.of(
            "minecraft:iron_ingot", "minecraft:copper_ingot", "nerolandcore:nero_alloy_ingot",
            "minecraft:redstone", "nerolandcore:plasma_glass", "minecraft:diamond");

    /**
     * Must keep the same size and order as MARKET_ITEMS, six entries each.
     */
    public static final List<String> MARKET_LABELS = List.of(
            "Iron ×1.8 — shortage 45 min",
            "Copper ×0.5 — glut 45 min",
            "Nero Alloy ×2.0 — 30 min",
            "Redstone ×1.6 — 60 min",
            "Plasma Glass ×0.6 — glut 40 min",
            "Diamond ×1.4 — demand 90 min");

    /**
     * Same x as the Market Shock centre, one row further south at z = -65.
     */
    public static final GalleryLayout.Offset MARKET_CONSOLE = new GalleryLayout.Offset(10, 1, -65);

    /** Vertical extent of every bay, relative to the anchor. */
    private static final int BAY_MIN_DY = 1;

    private static final int BAY_MAX_DY = 12;

    /**
     * The bounds come as x then z. The y range is always BAY_MIN_DY..BAY_MAX_DY. For example,
     * SUPPLY_DROP gets the box (-18, 1, -36) to (-10, 12, -28).
     */
    private static Station station(String id, List<String> types, @Nullable String needsMod,
            GalleryLayout.Offset centre, int minDx, int minDz, int maxDx, int maxDz, String label) {
        List<Identifier> ids = new ArrayList<>();
        // Every payload type is put in the neroevents namespace, so "boss" becomes
        // neroevents:boss.
        for (String type : types) ids.add(Identifier.fromNamespaceAndPath("neroevents", type));
        return new Station(id, ids, needsMod, centre,
                new GalleryLayout.Box(minDx, BAY_MIN_DY, minDz, maxDx, BAY_MAX_DY, maxDz), label);
    }

    /** The first station that shows the given payload type, if any. */
    public static Optional<Station> forPayload(Identifier payloadType) {
        for (Station station : ALL) {
            if (station.payloadTypes().contains(payloadType)) return Optional.of(station);
        }
        return Optional.empty();
    }

    /** The first station whose bay contains this column, if any. */
    public static Optional<Station> stationAt(int dx, int dz) {
        for (Station station : ALL) {
            // Only x and z are tested, so height inside the bay does not matter.
            if (station.bay().containsColumn(dx, dz)) return Optional.of(station);
        }
        return Optional.empty();
    }

    public static Optional<Station> byId(String id) {
        // Exact match, case included. No prefix matching is done here.
        for (Station station : ALL) if (station.id().equals(id)) return Optional.of(station);
        return Optional.empty();
    }

    /** Display name of a mod id; unknown ids are returned unchanged. */
    public static String modName(String modId) {
        return switch (modId) {
            case "nerofactions" -> "NeroFactions";
            case "nerocreatures" -> "NeroCreatures";
            case "nerospace" -> "Nerospace";
            case "neroeconomy" -> "NeroEconomy";
            default -> modId;
        };
    }

    /** What a decayed cell becomes. */
    public enum DecayKind { SCORCHED_PANEL, RUBBLE, AIR }

    /**
     * The cells a wreck layout changes at the given decay stage. Stage 1 turns hull plating into
     * scorched panels and leaves scorched panels as they are; later stages turn both into rubble.
     * Bent struts and salvage crates become air at any stage. Stage 0 or below changes nothing.
     */
    public static List<DecayCell> decay(WreckLayout layout, int stage) {
        List<DecayCell> out = new ArrayList<>();
        // A new mutable list, empty when the stage is zero or negative.
        if (stage <= 0) return out;
        for (WreckLayout.Placement p : layout.placements()) {
            // A null kind means the cell stays as it is. Adding a placement kind needs a case here
            // for the switch to stay exhaustive.
            DecayKind kind = switch (p.kind()) {
                case HULL_PLATING -> stage == 1 ? DecayKind.SCORCHED_PANEL : DecayKind.RUBBLE;
                case SCORCHED_PANEL -> stage == 1 ? null : DecayKind.RUBBLE;
                case BENT_STRUT, SALVAGE_CRATE -> DecayKind.AIR;
            };
            // The coordinates are copied from the placement unchanged, so they stay relative to
            // the layout.
            if (kind != null) out.add(new DecayCell(p.x(), p.y(), p.z(), kind));
        }
        return out;
    }

    public record DecayCell(int x, int y, int z, DecayKind kind) {}
}
