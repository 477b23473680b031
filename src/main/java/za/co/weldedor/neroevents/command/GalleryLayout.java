package za.co.weldedor.neroevents.command;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The layout of the gallery — <strong>one static table</strong> of exhibits plus the geometry
 * they live in. Everything is authored in <strong>local offsets</strong> from the player's stand
 * marker.
 */
public final class GalleryLayout {

    /** Entity tag for gallery content. */
    public static final String ENTITY_TAG = "neroevents_gallery";

    // ── Footprint ───────────
    public static final int MIN_DX = -20, MAX_DX = 20;
    /**
     * The marker sits at dz -2, on the MAX_DZ edge, so the whole gallery lies behind the player
     * along negative z.
     */
    public static final int MIN_DZ = -70, MAX_DZ = -2;
    /** Height of the descending supply pod exhibit. */
    public static final int DESCENDING_POD_DY = 14;
    /** Top of the whole-gallery wipe box. */
    public static final int CLEAR_DY = 18;

    /** A position relative to the player's stand marker. */
    public record Offset(int dx, int dy, int dz) {
        public Offset plus(int ddx, int ddy, int ddz) { return new Offset(dx + ddx, dy + ddy, dz + ddz); }
        /**
         * Turns a local offset into a world position by adding it to the stand marker's position.
         */
        public BlockPos at(BlockPos origin) { return origin.offset(dx, dy, dz); }
    }

    /** An axis-aligned box of offsets (inclusive). */
    public record Box(int minDx, int minDy, int minDz, int maxDx, int maxDy, int maxDz) {
        /**
         * Bounds are inclusive on all three axes.
         */
        public boolean contains(Offset o) {
            return o.dx() >= minDx && o.dx() <= maxDx
                    && o.dy() >= minDy && o.dy() <= maxDy
                    && o.dz() >= minDz && o.dz() <= maxDz;
        }
        /** True if {@code other} is wholly inside this box. */
        public boolean contains(Box other) {
            return other.minDx >= minDx && other.maxDx <= maxDx
                    && other.minDy >= minDy && other.maxDy <= maxDy
                    && other.minDz >= minDz && other.maxDz <= maxDz;
        }
        /** True if the two boxes share any cell. */
        public boolean overlaps(Box other) {
            // Inclusive test, so boxes that only touch on a face still count as overlapping.
            return other.minDx <= maxDx && other.maxDx >= minDx
                    && other.minDy <= maxDy && other.maxDy >= minDy
                    && other.minDz <= maxDz && other.maxDz >= minDz;
        }
        /** True if {@code (dx, dz)} is in this box's floor column (any height). */
        public boolean containsColumn(int dx, int dz) {
            return dx >= minDx && dx <= maxDx && dz >= minDz && dz <= maxDz;
        }
    }

    /** Stand point — the marker block at the player. */
    public static final Offset MARKER = new Offset(0, 0, -2);

    /** One exhibit: its id, its position, and the name shown for it. */
    public record Exhibit(String id, Offset at, String label) {}

    // Row offsets, relative to the marker.
    public static final int BLOCK_ROW_DZ = MARKER.plus(0, 0, -4).dz();
    /**
     * These resolve to -6, -14 and -20 with HANGING_DY 4. The exhibit tables repeat these numbers
     * literally, so a change here must be matched there.
     */
    public static final int POD_ROW_DZ = MARKER.plus(0, 0, -12).dz();
    public static final int HANGING_ROW_DZ = MARKER.plus(0, 0, -18).dz();
    public static final int HANGING_DY = MARKER.plus(0, 4, 0).dy();
    /** The gallery's footprint. */
    public static final Box FOOTPRINT = new Box(MIN_DX, 0, MIN_DZ, MAX_DX, 16, MAX_DZ);
    /** One whole-gallery wipe box, reaching up to {@link #CLEAR_DY}. */
    public static final Box CLEAR_BOX = new Box(MIN_DX, 0, MIN_DZ, MAX_DX, CLEAR_DY, MAX_DZ);
    // ── Stress tray ──
    /** Meteor stress stand height. */
    public static final int STRESS_METEOR_DY = 10;
    /** 8 meteors per row × 5 rows = 40 stress meteors. */
    public static final int[] STRESS_METEOR_DX = {-14, -10, -6, -2, 2, 6, 10, 14};
    /**
     * Rows at dz -10, -24, -38, -52 and -66, all inside MIN_DZ -70. The heights stay below
     * CLEAR_DY so the wipe box removes them.
     */
    public static final int[] STRESS_METEOR_DZ = {MARKER.dz() - 8, MARKER.dz() - 22,
                                                  MARKER.dz() - 36, MARKER.dz() - 50, MARKER.dz() - 64};
    /**
     * All six pods lie within the ±20 footprint at dz -25.
     */
    public static final int STRESS_POD_DZ = -25;
    public static final int[] STRESS_POD_DX = {-15, -9, -3, 3, 9, 15};

    // ── The table ──────────────────────────────────────────────────────

    public static final List<Exhibit> BLOCKS = List.of(
            new Exhibit("meteor_slag", new Offset(-12, 1, -6), "Meteor Slag"),
            new Exhibit("cooled_crust", new Offset(-10, 1, -6), "Cooled Crust"),
            new Exhibit("embedded_meteor_ore", new Offset(-8, 1, -6), "Embedded Meteor Ore"),
            new Exhibit("crater_pocket", new Offset(-6, 1, -6), "Crater Pocket"),
            new Exhibit("event_console", new Offset(-2, 1, -6), "Event Console"),
            new Exhibit("event_console_active", new Offset(0, 1, -6), "Event Console (event live)"),
            new Exhibit("hull_plating", new Offset(4, 1, -6), "Hull Plating"),
            new Exhibit("scorched_panel", new Offset(6, 1, -6), "Scorched Panel"),
            new Exhibit("bent_strut", new Offset(8, 1, -6), "Bent Strut"),
            new Exhibit("salvage_crate", new Offset(10, 1, -6), "Salvage Crate"),
            new Exhibit("salvage_crate_open", new Offset(12, 1, -6), "Salvage Crate (opened)")
    );

    /**
     * The descending pod floats at DESCENDING_POD_DY (14). This stays under CLEAR_DY (18), so one
     * wipe of CLEAR_BOX covers it.
     */
    public static final List<Exhibit> POD_ROW = List.of(
            new Exhibit("supply_pod_t1", new Offset(-9, 1, -14), "Supply Pod — tier 1"),
            new Exhibit("supply_pod_t2", new Offset(-5, 1, -14), "Supply Pod — tier 2"),
            new Exhibit("supply_pod_t3", new Offset(-1, 1, -14), "Supply Pod — tier 3"),
            new Exhibit("supply_pod_descending", new Offset(4, DESCENDING_POD_DY, -14),
                    "Supply Pod — descending"),
            new Exhibit("war_beacon", new Offset(9, 1, -14), "War Beacon")
    );

    /** Exhibits that hang above the floor. */
    public static final List<Exhibit> HANGING = List.of(
            new Exhibit("meteor", new Offset(-6, 4, -20), "Meteor"),
            new Exhibit("meteor", new Offset(0, 4, -20), "Meteor"),
            new Exhibit("debris", new Offset(6, 4, -20), "Falling Debris"));

    private GalleryLayout() {}

    /** True if {@code (dx, dz)} lies on the gallery floor. */
    public static boolean onFloor(int dx, int dz) {
        return dx >= MIN_DX && dx <= MAX_DX && dz >= MIN_DZ && dz <= MAX_DZ;
    }

    /**
     * True where a floor lamp goes: every 4th cell (dx offset 2), except on stations, exhibits and
     * the player marker.
     */
    public static boolean lamp(int dx, int dz) {
        // floorMod keeps the pattern regular across negative offsets. Lamps fall at dx -18, -14 …
        // -2, 2 … 18 and at dz that are multiples of 4, from -68 to -4.
        if (!onFloor(dx, dz) || Math.floorMod(dx, 4) != 2 || Math.floorMod(dz, 4) != 0) {
            return false;
        }
        if (GalleryStations.stationAt(dx, dz).isPresent()) {
            return false;
        }
        // Only the column is compared, so hanging exhibits also keep a lamp off the floor below
        // them, e.g. the meteor at (-6, -20).
        for (Exhibit e : all()) {
            if (e.at().dx() == dx && e.at().dz() == dz) {
                return false;
            }
        }
        return !(dx == MARKER.dx() && dz == MARKER.dz());
    }

    // ── Derived views ─────────

    public static List<Exhibit> all() {
        // Returns a fresh list on each call, ordered blocks, pods, then hanging. Ids are not
        // unique, since "meteor" appears twice.
        List<Exhibit> out = new ArrayList<>();
        out.addAll(BLOCKS);
        out.addAll(POD_ROW);
        out.addAll(HANGING);
        return out;
    }

    /** The deterministic stress field, relative to the player's stand marker. */
    public static List<Offset> stressMeteors() {
        List<Offset> out = new ArrayList<>();
        // Row by row: all eight dx for the nearest dz come first, giving 40 offsets.
        for (int dz : STRESS_METEOR_DZ) {
            for (int dx : STRESS_METEOR_DX) {
                out.add(new Offset(dx, STRESS_METEOR_DY, dz));
            }
        }
        return out;
    }

    /** One stress pod per {@link #STRESS_POD_DX} column, on the floor at {@link #STRESS_POD_DZ}. */
    public static List<Offset> stressPods() {
        List<Offset> out = new ArrayList<>();
        for (int dx : STRESS_POD_DX) {
            out.add(new Offset(dx, 1, STRESS_POD_DZ));
        }
        return out;
    }
}
