/*
 * Sends operator commands through a server host's console, with run adding the "neroevents "
 * prefix, and checks both the reply text and the engine state behind it. start() starts a supply
 * drop and recovers the new instance from the 8-character id in the reply; several tests use it to
 * get a live event they can query, cancel or skip. The first status is read in boot, before any
 * test starts events, because all tests share the host and the code fixes no order among them.
 * Other tests cover preview with a test raid-target provider, reload, definitions, runtime weights
 * and exclusion zones.
 */
package za.co.weldedor.neroevents.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.creatures.RaidTargetProvider;
import za.co.weldedor.neroevents.creatures.RaidTargets;
import za.co.weldedor.neroevents.event.EventDefinitions;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventPhase;

/** The operator commands typed at the server start's console, through the dispatcher it registers. */
class AdminCommandsJobTest {
    static final String SUPPLY = "neroevents:core/supply_drop";
    static HostBoot host;
    static String firstStatus;
    /**
     * Read by the test provider on each preview call; while it is null the provider reports no
     * target.
     */
    static BlockPos raidTarget;

    @BeforeAll
    static void boot() {
        host = Hosts.server();
        // Captured before any test runs, because later tests leave events live on the shared host.
        firstStatus = Hosts.run(host, "neroevents status");
    }

    static String run(String line) {
        return Hosts.run(host, "neroevents " + line);
    }

    static EventInstance start() {
        String out = run("start " + SUPPLY);
        // Takes the 8 characters after " as " in a reply of the form "Queued … as <id>" as the
        // short id; get(0) relies on that id matching at least one instance.
        String id = out.substring(out.indexOf(" as ") + 4, out.indexOf(" as ") + 12);
        return EventEngine.current().matching(id).get(0);
    }

    @Test
    void startQueuesOrSaysWhy() {
        String out = run("start " + SUPPLY);
        assertTrue(out.contains("Queued " + SUPPLY + " as "), out);
        assertTrue(EventEngine.current().live().stream().anyMatch(i -> out.contains(i.shortId())), out);
        assertTrue(run("start neroevents:core/nope").contains("Unknown event definition neroevents:core/nope."));
        // The anchor at 10 65 10 is refused with the spawn reason, so the start never queues.
        String spawn = run("start neroevents:core/debug_marker minecraft:overworld 10 65 10");
        assertTrue(spawn.contains("Could not start neroevents:core/debug_marker: protected (spawn)"), spawn);
    }

    @Test
    void statusListsLiveEventsAndOneInDetail() {
        assertTrue(firstStatus.contains("Scheduler on: band") && firstStatus.contains("No live or recent events."),
                firstStatus);
        EventInstance i = start();
        String out = run("status");
        assertTrue(out.contains("Live events (") && out.contains(i.shortId() + " " + SUPPLY + " — scheduled"), out);
        String one = run("status " + i.shortId());
        assertTrue(one.contains(i.shortId() + " " + SUPPLY + " (type neroevents:supply_drop): scheduled, started by admin"),
                one);
    }

    @Test
    void cancelEndsOneEventAndRefusesAnAmbiguousPrefix() {
        EventInstance i = start();
        assertTrue(run("cancel " + i.shortId()).contains("Cancelled " + i.shortId() + " (" + SUPPLY + ")."));
        assertEquals(EventPhase.CANCELLED, i.phase());
        assertTrue(run("cancel " + i.shortId()).contains("is already over."));
        assertTrue(run("cancel zz").contains("No live or recent event matches zz."));
        // Seventeen ids share at least one first hex digit.
        for (int n = 0; n < 17; n++) start();
        // Tries each lowercase hex digit as a one-character prefix and keeps the first that
        // matches more than one event.
        String prefix = "0123456789abcdef".chars().mapToObj(c -> String.valueOf((char) c))
                .filter(c -> EventEngine.current().matching(c).size() > 1).findFirst().orElseThrow();
        assertTrue(run("cancel " + prefix).contains(prefix + " matches more than one event; type more of its id."));
    }

    @Test
    void skipCancelsEveryUpcomingEvent() {
        start();
        start();
        // Counted before skipping, so the reply's number can be checked exactly; events left live
        // by other tests count as well.
        long upcoming = EventEngine.current().live().stream().filter(i -> !i.phase().terminal()).count();
        assertTrue(run("skip").contains("Skipped " + upcoming + " upcoming event(s)."));
        assertTrue(EventEngine.current().live().stream().allMatch(i -> i.phase().terminal()));
        // A second skip finds nothing left that is not terminal.
        assertTrue(run("skip").contains("Skipped 0 upcoming event(s)."));
    }

    @Test
    void previewShowsTheTargetAndTheProtectionVerdict() {
        // Raid targets come from integrations; the test is one.
        RaidTargets.register(new RaidTargetProvider() {
            @Override public String id() { return "test"; }
            @Override public Optional<BlockPos> approachAnchor(za.co.weldedor.neroevents.event.ServerPayloadContext c, int r) {
                return Optional.ofNullable(raidTarget);
            }
        });
        String raid = "preview neroevents:creatures/pirate_raid";
        // With raidTarget still null the provider yields an empty result, which gives the
        // no-target reply.
        assertTrue(run(raid).contains("finds no target in minecraft:overworld."));
        raidTarget = new BlockPos(5, 65, 5);
        assertTrue(run(raid).contains("would target 5, 65, 5 in minecraft:overworld: denied by spawn"));
        raidTarget = new BlockPos(3000, 65, 3000);
        // The same preview is allowed at 3000, 65, 3000, away from the spawn protection that
        // denied 5, 65, 5.
        assertTrue(run(raid).contains("would target 3000, 65, 3000 in minecraft:overworld: allowed."));
        assertTrue(run("preview neroevents:core/nope").contains("Unknown event definition"));
    }

    @Test
    void reloadAndListDefinitions() {
        // The count the server holds before the reload is the count the reload reply must report.
        int count = EventDefinitions.definitionsForServer(host.server).size();
        assertTrue(run("reload").contains("Reloaded " + count + " event definition(s) with 0 issue(s)."));
        String out = run("definitions");
        assertTrue(out.contains(count + " event definition(s) loaded") && out.contains(SUPPLY + " — neroevents:supply_drop, weight 100"),
                out);
    }

    @Test
    void weightSetsAndClearsARuntimeWeight() {
        Identifier id = Identifier.parse(SUPPLY);
        assertTrue(run("weight " + SUPPLY + " 5").contains(SUPPLY + " now rolls with weight 5 (its own weight is 100)."));
        assertEquals(Optional.of(5), EventEngine.current().state().reweight(id));
        assertTrue(run("weight " + SUPPLY + " clear").contains("rolls with its own weight 100 again."));
        assertTrue(run("weight " + SUPPLY + " clear").contains("has no re-weight to clear."));
        // The argument parser refuses 1001 against its bound of 1000, and the weight stays
        // cleared, as the next check shows.
        assertTrue(run("weight " + SUPPLY + " 1001").contains("Integer must not be more than 1000"));
        assertEquals(Optional.empty(), EventEngine.current().state().reweight(id));
    }

    @Test
    void zonesKeepEventsOutUntilRemoved() {
        // Both y values of the box are 0, yet the start at y 65 inside x and z 1000 to 1100 is
        // still refused.
        assertTrue(run("zone add far 1000 0 1000 1100 0 1100").contains("Added exclusion zone far in minecraft:overworld"));
        // Zone names are unique: a second zone named far is refused whatever its box.
        assertTrue(run("zone add far 0 0 0 5 0 5").contains("An exclusion zone named far already exists."));
        String inside = "start neroevents:core/debug_marker minecraft:overworld 1050 65 1050";
        assertTrue(run(inside).contains("protected (exclusion_zone)"));
        assertTrue(run("zone remove far").contains("Removed exclusion zone far."));
        assertTrue(run("zone remove far").contains("No saved exclusion zone is named far."));
        // Once the zone is removed the same start queues, so the zone alone caused the earlier
        // refusal.
        assertTrue(run(inside).contains("Queued neroevents:core/debug_marker"));
    }
}
