/*
 * Builds sample HUD and console payloads for a cycle of five gallery scenes, using static data and
 * no live events. lines() picks the sample rows for a scene, and hud() and console() turn each row
 * into payload entries. Each row's countdown is its base tick count minus the scene's age, floored
 * at zero. Every scene index is wrapped with floorMod, so any int, negative included, maps to
 * 0..4. console() also adds fixed history and ledger rows and a footer message; nothing is
 * mutable, so calls need no particular order.
 */
package za.co.weldedor.neroevents.command;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.console.ConsolePayloads;
import za.co.weldedor.neroevents.console.ConsoleRows;
import za.co.weldedor.neroevents.event.ConsentMode;
import za.co.weldedor.neroevents.event.EventOutcome;
import za.co.weldedor.neroevents.event.EventPhase;
import za.co.weldedor.neroevents.event.Severity;

/**
 * Static <em>sample rows</em> for the gallery scene demos. HUD and console payloads are composed
 * here without any server events. Timers count down with the scene's age so countdowns move
 * while the player lingers.
 */
public final class GalleryDemoData {

    /**
     * Divisor for every floorMod on scene indexes, so it must equal the number of SCENE_ cases and
     * the length of PARTICIPANTS.
     */
    public static final int SCENES = 5;
    /** ~20s per scene. */
    public static final int SCENE_TICKS = 400;
    /**
     * Scene ids used as switch cases; 4 (war) is reached through each switch's default branch,
     * since floorMod yields only 0..4.
     */
    public static final int SCENE_INFO = 0;
    public static final int SCENE_REWARD = 1;
    public static final int SCENE_HAZARD = 2;
    public static final int SCENE_COMBAT = 3;
    public static final int SCENE_WAR = 4;

    /**
     * Distinct key per demo, copied into every HUD entry and console row built from that demo.
     */
    public static final int K_MARKET = 1;
    public static final int K_SUPPLY = 2;
    public static final int K_METEOR = 3;
    public static final int K_DUST = 4;
    public static final int K_RAID = 5;
    public static final int K_BOSS = 6;
    public static final int K_WAR = 7;

    /**
     * Yes and no counts go only into rows whose voting flag is set, and those rows otherwise get
     * zeros; VOTE_NEEDED is sent on every console row.
     */
    public static final int VOTE_YES = 12;
    public static final int VOTE_NO = 3;
    public static final int VOTE_NEEDED = 5;
    public static final String WAR_OBJECTIVE = "Gallery Reds 34 · Gallery Blues 21";
    public static final String DEMO_MESSAGE = "console.neroevents.gallery.demo";

    /**
     * Participant count per scene, indexed by the wrapped scene; for example scene 3 gives every
     * console row in that scene 4 participants.
     */
    private static final int[] PARTICIPANTS = {0, 3, 6, 4, 8};

    /**
     * Both definition and type resolve under the neroevents namespace, so DUST yields definition
     * neroevents:nerospace/dust_storm and type neroevents:planetary_storm.
     */
    private record Demo(int key, String definition, String type, String titleKey, String whatToDoKey) {
        Identifier definitionId() {
            return Identifier.fromNamespaceAndPath("neroevents", definition);
        }

        Identifier typeId() {
            return Identifier.fromNamespaceAndPath("neroevents", type);
        }
    }

    private static final Demo MARKET = new Demo(K_MARKET, "economy/market_shock", "market_shock",
            "event.neroevents.market_shock.title",
            "event.neroevents.market_shock.what_to_do");
    private static final Demo SUPPLY = new Demo(K_SUPPLY, "core/supply_drop", "supply_drop",
            "event.neroevents.core.supply_drop.title",
            "event.neroevents.core.supply_drop.what_to_do");
    private static final Demo METEOR = new Demo(K_METEOR, "core/meteor_shower", "meteor_shower",
            "event.neroevents.core.meteor_shower.title",
            "event.neroevents.core.meteor_shower.what_to_do");
    private static final Demo DUST = new Demo(K_DUST, "nerospace/dust_storm", "planetary_storm",
            "event.neroevents.dust_storm.title",
            "event.neroevents.dust_storm.what_to_do");
    private static final Demo RAID = new Demo(K_RAID, "creatures/pirate_raid", "pirate_raid",
            "event.neroevents.pirate_raid.title",
            "event.neroevents.pirate_raid.what_to_do");
    private static final Demo BOSS = new Demo(K_BOSS, "creatures/cinder_tyrant", "boss",
            "event.neroevents.cinder_tyrant.title",
            "event.neroevents.cinder_tyrant.what_to_do");
    private static final Demo WAR = new Demo(K_WAR, "factions/faction_war", "faction_war",
            "event.neroevents.faction_war.title",
            "event.neroevents.faction_war.what_to_do");

    /**
     * base is the tick count left at age zero; remaining is -1 on every row except the raid's;
     * markerPos feeds the HUD only when marker is set, location feeds the console only when
     * located is set.
     */
    private record Line(Demo demo, Severity severity, EventPhase phase, int base, boolean voting,
            int done, int total, int remaining, String objective, boolean marker,
            BlockPos markerPos, boolean located, BlockPos location) {}

    private GalleryDemoData() {}

    /**
     * Wraps forward through the scenes: next(4) is 0, and next(-2) is floorMod(-1, 5), which is 4.
     */
    public static int next(int scene) {
        return Math.floorMod(scene + 1, SCENES);
    }

    /** Ordinal of the top severity shown in a scene. */
    public static byte topSeverity(int scene) {
        // Scene 7 wraps to 2 and gives HAZARD; the ordinal is narrowed to a byte for the payload.
        Severity s;
        switch (Math.floorMod(scene, SCENES)) {
            case SCENE_INFO -> s = Severity.INFO;
            case SCENE_REWARD -> s = Severity.REWARD;
            case SCENE_HAZARD -> s = Severity.HAZARD;
            case SCENE_COMBAT -> s = Severity.COMBAT;
            default -> s = Severity.WAR;
        }
        return (byte) s.ordinal();
    }

    /**
     * Builds a fresh list on each call; origin is used only to place the boss and war positions,
     * and BlockPos.ZERO fills positions whose flag is false.
     */
    private static List<Line> lines(int scene, BlockPos origin) {
        List<Line> out = new ArrayList<>();
        BlockPos none = BlockPos.ZERO;
        switch (Math.floorMod(scene, SCENES)) {
            case SCENE_INFO -> {
                out.add(new Line(MARKET, Severity.INFO, EventPhase.ACTIVE, 54_000, false,
                        0, 0, -1, "", false, none, false, none));
                // The announced supply drop takes its severity from ConsoleRows.severityFor rather
                // than a fixed value, and it is the only row with voting enabled.
                out.add(new Line(SUPPLY, ConsoleRows.severityFor(Severity.REWARD, EventPhase.ANNOUNCED),
                        EventPhase.ANNOUNCED, 272, true, 0, 0, -1, "", false, none, false, none));
            }
            case SCENE_REWARD -> out.add(new Line(SUPPLY, Severity.REWARD, EventPhase.ACTIVE,
                    1_200, false, 2, 4, -1, "", false, none, false, none));
            case SCENE_HAZARD -> {
                out.add(new Line(METEOR, Severity.HAZARD, EventPhase.ACTIVE, 3_600, false,
                        9, 24, -1, "", false, none, false, none));
                out.add(new Line(DUST, Severity.HAZARD, EventPhase.ACTIVE, 9_000, false,
                        0, 0, -1, "", false, none, false, none));
            }
            case SCENE_COMBAT -> {
                out.add(new Line(RAID, Severity.COMBAT, EventPhase.ACTIVE, 2_400, false,
                        1, 3, 5, "", false, none, false, none));
                out.add(new Line(BOSS, Severity.COMBAT, EventPhase.ANNOUNCED, 600, false,
                        0, 0, -1, "", false, none, true,
                        GalleryStations.BOSS.centre().at(origin)));
            }
            default -> out.add(new Line(WAR, Severity.WAR, EventPhase.ACTIVE, 4_800, false,
                    0, 0, -1, WAR_OBJECTIVE, true,
                    GalleryStations.FACTION_WAR.centre().at(origin), false, none));
        }
        return out;
    }

    /**
     * A negative age counts as zero and the result never drops below zero: base 272 at age 100
     * gives 172, and at age 300 gives 0. The cast cannot overflow because the result never exceeds
     * base.
     */
    private static int ticksLeft(Line line, long age) {
        return (int) Math.max(0L, line.base() - Math.max(0L, age));
    }

    /**
     * Clamps to 0..Integer.MAX_VALUE before casting, so a long age beyond int range saturates
     * instead of wrapping.
     */
    private static int clampAge(long age) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, age));
    }

    /**
     * Makes one HUD entry per scene row, in the order lines() returns them.
     */
    public static ConsolePayloads.HudState hud(int scene, long age, Identifier dimension,
            BlockPos origin) {
        List<ConsolePayloads.HudEntry> entries = new ArrayList<>();
        for (Line line : lines(scene, origin)) {
            // Rows past ConsolePayloads.MAX_HUD are dropped, keeping the earliest ones.
            if (entries.size() >= ConsolePayloads.MAX_HUD) {
                break;
            }
            Demo d = line.demo();
            entries.add(new ConsolePayloads.HudEntry(d.key(),
                    (byte) line.severity().ordinal(), d.titleKey(),
                    ConsoleRows.definitionTodoKey(d.definitionId()),
                    ConsoleRows.todoKey(d.typeId()),
                    dimension, (byte) line.phase().ordinal(), ticksLeft(line, age), clampAge(age),
                    line.voting(), line.voting() ? VOTE_YES : 0, line.voting() ? VOTE_NO : 0,
                    line.done(), line.total(), line.remaining(), line.objective(),
                    line.marker(), line.marker() ? line.markerPos() : BlockPos.ZERO));
        }
        return new ConsolePayloads.HudState(entries);
    }

    public static ConsolePayloads.ConsoleSnapshot console(int scene, long age, Identifier dimension,
            BlockPos origin) {
        // Shorthand for a successful demo footer with no argument.
        return console(scene, age, dimension, origin, true, DEMO_MESSAGE, "");
    }

    public static ConsolePayloads.ConsoleSnapshot console(int scene, long age, Identifier dimension,
            BlockPos origin, boolean ok, String key, String arg) {
        int participants = PARTICIPANTS[Math.floorMod(scene, SCENES)];
        List<ConsolePayloads.EventRow> live = new ArrayList<>();
        List<ConsolePayloads.EventRow> soon = new ArrayList<>();
        for (Line line : lines(scene, origin)) {
            Demo d = line.demo();
            // Each row goes to the live list when its phase is ACTIVE and to the soon list
            // otherwise, so the boss and the announced supply drop appear as upcoming.
            ConsolePayloads.EventRow row = new ConsolePayloads.EventRow(
                    d.key(), (byte) line.severity().ordinal(), d.titleKey(),
                    ConsoleRows.definitionTodoKey(d.definitionId()),
                    ConsoleRows.todoKey(d.typeId()), d.whatToDoKey(), dimension,
                    (byte) line.phase().ordinal(), ticksLeft(line, age), participants,
                    line.located(), line.located() ? line.location() : BlockPos.ZERO,
                    line.voting(), line.voting() ? VOTE_YES : 0, line.voting() ? VOTE_NO : 0,
                    VOTE_NEEDED, ConsolePayloads.NO_VOTE, (byte) 0);
            (line.phase() == EventPhase.ACTIVE ? live : soon).add(row);
        }
        // History rows are fixed samples in the DONE phase; their numbers do not change with scene
        // or age.
        byte done = (byte) EventPhase.DONE.ordinal();
        List<ConsolePayloads.HistoryRow> past = List.of(
                new ConsolePayloads.HistoryRow("meteor_shower", METEOR.titleKey(),
                        dimension, done, (byte) EventOutcome.SUCCESS.ordinal(), 7_200L, 6),
                new ConsolePayloads.HistoryRow("pirate_raid", RAID.titleKey(),
                        dimension, done, (byte) EventOutcome.FAILURE.ordinal(), 10_800L, 4),
                new ConsolePayloads.HistoryRow("supply_drop", SUPPLY.titleKey(),
                        dimension, done, (byte) EventOutcome.SUCCESS.ordinal(), 14_400L, 3),
                new ConsolePayloads.HistoryRow("faction_war", WAR.titleKey(),
                        dimension, done, (byte) EventOutcome.SUCCESS.ordinal(), 21_600L, 8),
                new ConsolePayloads.HistoryRow("boss", BOSS.titleKey(),
                        dimension, done, (byte) EventOutcome.ESCAPED.ordinal(), 43_200L, 5),
                new ConsolePayloads.HistoryRow("market_shock", MARKET.titleKey(),
                        dimension, done, (byte) EventOutcome.ENDED.ordinal(), 86_400L, 0));
        // Ledger rows are constant samples, the same in every scene.
        List<ConsolePayloads.LedgerRow> ledger = List.of(
                new ConsolePayloads.LedgerRow(SUPPLY.titleKey(), 3, 0L, 60L, 3_600L),
                new ConsolePayloads.LedgerRow(METEOR.titleKey(), 0, 120L, 40L, 7_200L),
                new ConsolePayloads.LedgerRow(RAID.titleKey(), 0, 350L, 250L, 86_000L));
        // A null or empty key falls back to DEMO_MESSAGE and forces footerOk true. For example,
        // key "" with ok false still shows the demo message as ok, while a non-empty key with ok
        // false is reported as not ok.
        String footer = key == null || key.isEmpty() ? DEMO_MESSAGE : key;
        boolean footerOk = key == null || key.isEmpty() || ok;
        // A null arg is sent as an empty string; the remaining flags and counts are fixed sample
        // values.
        return new ConsolePayloads.ConsoleSnapshot(live, soon, past, true,
                (byte) ConsentMode.VOTE.ordinal(), false, 3, 120L, true, false, true, false,
                7, 14, ledger, footerOk, footer, arg == null ? "" : arg);
    }
}
