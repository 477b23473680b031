/*
 * Describes a fixed catalogue of named camera shots. Each shot pairs a camera pose and a look-at
 * target with setup command strings, a warmup count, a HUD flag and a console tab index. Small
 * builders (shot, still, cued) fill in defaults, and showcase() assembles them into the ordered
 * SHOWCASE list; STRESS is a separate two-shot list, and STATION_SHOTS maps short keys to shot
 * names. Setup strings are made by appending an argument to the CUE or STORM prefix, which is why
 * both prefixes end in a space. lastConsoleShot scans any such list for the final shot that
 * targets a console tab.
 */
package za.co.weldedor.neroevents.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GalleryShots {

    public record Pose(double x, double y, double z) {
    }

    /**
     * A tab of -1 means the shot shows no console tab; lastConsoleShot treats any value of 0 or
     * more as a console shot.
     */
    public record Shot(String name, List<String> setup, int warmup, boolean hud,
                       int tab, Pose camera, Pose target) {
        public Shot {
            // List.copyOf makes the setup list unmodifiable and detached from the caller's list;
            // it throws on a null list or null entries.
            setup = List.copyOf(setup);
        }

        /**
         * Returns a copy that is identical except for warmup, for a shot that needs a wait but no
         * setup command.
         */
        Shot withWarmup(int ticks) {
            return new Shot(name, setup, ticks, hud, tab, camera, target);
        }
    }

    public static final String CUE = "neroevents gallery cue ";
    public static final String STORM = "neroevents gallery storm ";

    private static final Pose HERO_CAM = new Pose(0, 9, 4);
    private static final Pose HERO_TARGET = new Pose(0, 1.5, -13);

    private static final Pose STORM_CAM = new Pose(-10, 3, -58);
    private static final Pose STORM_TARGET = new Pose(-10, 6, -66);

    private static final Pose CONSOLE_CAM = new Pose(0, 2, -4);
    private static final Pose CONSOLE_TARGET = new Pose(0, 1.5, -6);

    private GalleryShots() {
    }

    /**
     * Static fields initialise in textual order, so this must stay below the pose constants it
     * reads; moved above them, showcase() would build shots with null poses.
     */
    public static final List<Shot> SHOWCASE = showcase();

    /**
     * Repeats the hero shot and adds one wide shot with a warmup of 240 and no setup commands.
     */
    public static final List<Shot> STRESS = List.of(
            shot("hero", List.of(), 0, false, -1, HERO_CAM, HERO_TARGET),
            shot("stress_budget", List.of(), 240, false, -1,
                    new Pose(0, 12, 2), new Pose(0, 6, -40)));

    /**
     * Every value here names a shot that showcase() builds, including "storm_solar" from the storm
     * loop, so a key resolves by looking that name up in SHOWCASE.
     */
    public static final Map<String, String> STATION_SHOTS = Map.of(
            "supply_drop", "station_supply_drop",
            "meteor_shower", "station_meteor_fall",
            "debris_crash", "station_debris_fall",
            "wreck_yard", "wreck_yard",
            "faction_war", "station_war_capture",
            "creatures", "station_creatures",
            "boss", "station_boss",
            "storms", "storm_solar",
            "market_shock", "station_market");

    private static Shot shot(String name, List<String> setup, int warmup, boolean hud, int tab,
                             Pose camera, Pose target) {
        return new Shot(name, setup, warmup, hud, tab, camera, target);
    }

    /**
     * A still has no setup, no warmup, no HUD and no console tab; only the camera and target
     * coordinates vary.
     */
    private static Shot still(String name, double cx, double cy, double cz,
                              double tx, double ty, double tz) {
        return shot(name, List.of(), 0, false, -1, new Pose(cx, cy, cz), new Pose(tx, ty, tz));
    }

    /**
     * A cued shot runs exactly one setup string and hides the HUD.
     */
    private static Shot cued(String name, String setup, int warmup,
                             double cx, double cy, double cz,
                             double tx, double ty, double tz) {
        return shot(name, List.of(setup), warmup, false, -1,
                new Pose(cx, cy, cz), new Pose(tx, ty, tz));
    }

    private static List<Shot> showcase() {
        List<Shot> shots = new ArrayList<>();

        shots.add(shot("hero", List.of(), 0, false, -1, HERO_CAM, HERO_TARGET));

        shots.add(still("pod_descending", 4, 6, -7, 4, 10, -14));
        shots.add(still("pods", -5, 4, -7.5, -5, 1.5, -14));
        shots.add(still("war_beacon", 9, 3.5, -9.5, 9, 1.5, -14));

        shots.add(still("meteors", -3, 5, -13.5, -3, 4.5, -20));
        shots.add(still("debris", 6, 5, -15.5, 6, 4.5, -20));

        shots.add(still("crater_blocks", -9, 3.2, -1.5, -9, 1.2, -6));
        shots.add(still("consoles", -1, 2.4, -3, -1, 1.5, -6));
        shots.add(still("wreck_blocks", 8, 3.2, -1.5, 8, 1.2, -6));

        shots.add(cued("station_supply_drop", CUE + "supply_drop", 60,
                -14, 5, -24, -14, 6, -32));
        shots.add(cued("station_meteor_fall", CUE + "meteor_shower", 10,
                -4, 7, -25, 0, 4, -32));
        // Runs no setup command but still waits 40 before capture, through withWarmup.
        shots.add(still("station_meteor_crater", 0, 8, -26, 0, 2, -32).withWarmup(40));
        shots.add(cued("station_debris_fall", CUE + "debris_crash", 10,
                10, 6, -25, 14, 3, -32));

        shots.add(still("wreck_yard", 0, 7, -36, 0, 1.5, -45));
        shots.add(still("wreck_strut_field", -15, 4, -39, -15, 1, -45));
        shots.add(still("wreck_decay", 13.5, 4, -39, 13.5, 1.5, -45));

        shots.add(cued("station_war_capture", CUE + "faction_war", 10,
                -14, 4, -51, -14, 2, -58));
        shots.add(still("station_creatures", 0, 4, -50, 0, 1.5, -59));
        shots.add(still("station_boss", 14, 5, -50, 14, 2, -58));

        // Yields storm_solar, storm_dust, storm_ion and storm_cryo, each with a setup such as
        // "neroevents gallery storm solar", all sharing one camera and showing the HUD.
        for (String storm : List.of("solar", "dust", "ion", "cryo")) {
            shots.add(shot("storm_" + storm, List.of(STORM + storm), 50, true, -1,
                    STORM_CAM, STORM_TARGET));
        }
        // Uses the STORM prefix with "off" rather than a cue, and has the longest warmup in the
        // list, 210.
        shots.add(cued("station_market", STORM + "off", 210,
                10, 3, -60, 10, 2, -67));

        shots.add(shot("hud_info_vote", List.of(CUE + "hud_info"), 10, true, -1, HERO_CAM, HERO_TARGET));
        shots.add(shot("hud_reward_banner", List.of(CUE + "hud_reward"), 10, true, -1, HERO_CAM, HERO_TARGET));
        shots.add(shot("hud_hazard_banner", List.of(CUE + "hud_hazard"), 10, true, -1, HERO_CAM, HERO_TARGET));
        shots.add(shot("hud_combat_banner", List.of(CUE + "hud_combat"), 10, true, -1, HERO_CAM, HERO_TARGET));
        shots.add(shot("hud_combat_pill", List.of(), 110, true, -1, HERO_CAM, HERO_TARGET));
        shots.add(shot("hud_war_marker", List.of(CUE + "hud_war"), 110, true, -1,
                new Pose(-14, 3, -50), new Pose(-14, 2, -58)));

        // Only this console shot carries setup commands; the four after it reuse the same camera
        // and differ only by tab index 1 to 4.
        shots.add(shot("console_live", List.of(CUE + "hud_info", CUE + "console"), 15,
                false, 0, CONSOLE_CAM, CONSOLE_TARGET));
        shots.add(shot("console_soon_vote", List.of(), 5, false, 1, CONSOLE_CAM, CONSOLE_TARGET));
        shots.add(shot("console_past", List.of(), 5, false, 2, CONSOLE_CAM, CONSOLE_TARGET));
        shots.add(shot("console_rewards", List.of(), 5, false, 3, CONSOLE_CAM, CONSOLE_TARGET));
        shots.add(shot("console_privacy", List.of(), 5, false, 4, CONSOLE_CAM, CONSOLE_TARGET));

        // Returns an unmodifiable list, so the public SHOWCASE cannot be altered.
        return List.copyOf(shots);
    }

    /**
     * Later matches overwrite earlier ones, so the last shot with tab 0 or more wins; for SHOWCASE
     * that is "console_privacy", and a list with no console shots gives "".
     */
    public static String lastConsoleShot(List<Shot> shots) {
        String last = "";
        for (Shot shot : shots) {
            if (shot.tab() >= 0) {
                last = shot.name();
            }
        }
        return last;
    }
}
