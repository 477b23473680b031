/*
 * Runs one client-started host through ordered tests that build on each other. The first pays a
 * drop's rewards into the player's crate and ledger. The export reads that state back, the claim
 * empties the crate, and the gate test delivers a beacon. Erasing then clears every store, and the
 * last test refills the crate and lets the scheduled purge trim it. Host and player UUID are
 * static and shared, so a test run alone or out of order will not find the counts it expects.
 * openDrop starts the pack's drop and opens its pod, while count() and exportFile() read the
 * results back.
 */
package za.co.weldedor.neroevents.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.client.ClientConsoleState;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.payload.supply.SupplyPodEntity;
import za.co.weldedor.neroevents.privacy.PrivacyExport;

/**
 * Rewards, crate claims, history, the retention purge, milestones, the progression beacon, the privacy commands and
 * erasing one's data, on the client start. The world carries a data pack with one more supply drop whose
 * rewards hold every line kind (XP, a crate item, reputation); the purge runs every 5 minutes of server time.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RewardsJobTest {
    /**
     * The rewards hold exactly one line of each kind: 50 XP, two salvage plating in one stack, and
     * +5 traders reputation, the values the tests below check.
     */
    private static final String DROP = "{\"type\":\"neroevents:supply_drop\",\"category\":\"reward\",\"weight\":0,"
            + "\"display\":{\"title\":\"event.neroevents.core.supply_drop.title\",\"what_to_do\":\"event.neroevents.core.supply_drop.what_to_do\","
            + "\"announce\":\"event.neroevents.core.supply_drop.announce\"},\"announce_ticks\":20,\"duration_ticks\":2400,"
            + "\"bounds\":{\"kind\":\"radius\",\"radius\":16},\"payload\":{\"pod_drop_height\":32,\"loot_rolls\":1},"
            + "\"rewards\":{\"budget\":200,\"split\":\"contribution\",\"lines\":[{\"kind\":\"xp\",\"amount\":50},"
            + "{\"kind\":\"item\",\"item\":\"neroevents:salvage_plating\",\"count\":2},{\"kind\":\"reputation\",\"faction\":\"nerofactions:traders\",\"delta\":5}]}}";
    private static HostBoot host;
    private static UUID me;

    @BeforeAll
    static void boot() throws IOException {
        // The pack goes in a testpack folder relative to the working directory, under the data
        // path that gives the definition id neroevents_test:full_drop.
        Path pack = Path.of("testpack");
        Path def = pack.resolve("data/neroevents_test/neroevents/events/full_drop.json");
        Files.createDirectories(def.getParent());
        Files.writeString(def, DROP);
        // Wrapping the current context loader with one that also sees the pack folder makes the
        // written JSON readable as a resource through the context loader; it is set before the
        // host is booted on the next line.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {pack.toUri().toURL()},
                Thread.currentThread().getContextClassLoader()));
        // This interval is the one the last test waits on for the purge pass.
        host = Hosts.client("privacyPurgeIntervalMinutes = 5\n");
        me = host.player.getUUID();
    }

    @Test
    @Order(1)
    void aResolvedEventPaysEveryLineOnceWithinTheDailyBudget() {
        // Output from this mark onward is read back by since below.
        int from = Hosts.mark();
        EventInstance drop = openDrop(100);
        // Waits up to 1,000 ticks for the drop to resolve, then 5 more so the payout lines are
        // written.
        Hosts.tickUntil(host, () -> drop.outcome() != null, 1_000);
        Hosts.tick(host, 5);
        String out = Hosts.since(from);
        // The two plating count as one item stack, and credits read 0 because no credit line is
        // defined.
        assertTrue(out.contains("Reward for Supply Drop: 0 credits, 50 XP, 1 item stack(s). You ranked 1 of 1."), out);
        assertEquals(50, host.player.totalExperience);
        assertEquals(1, RewardCrateState.get(host.server).stackCount(me), "the item waits in the crate");
        assertTrue(Hosts.run(host, "/weldedor reputation Player").contains("nerofactions:traders=5"));
        assertEquals(1, RewardLedgerState.get(host.server).rowsFor(me).size());
        // The remaining budget must be 6000 less what this drop was charged, so the charge is read
        // from the instance rather than written as a fixed number.
        assertTrue(Hosts.run(host, "/neroevents status").contains("reward budget left today: " + (6000 - drop.rewardOutcome().chargedValue())));
        String gates = Hosts.run(host, "/weldedor gate list Player");
        assertTrue(gates.contains("neroevents:first_participation") && gates.contains("neroevents:supply_claimed"), gates);
    }

    @Test
    @Order(2)
    void theExportListsWhatIsHeld() throws IOException {
        // The export runs before the claim in the next test, so the crate still holds its one
        // entry here.
        assertTrue(Hosts.run(host, "/neroevents privacy export").contains("Your data was saved"));
        JsonObject export = JsonParser.parseString(Files.readString(exportFile())).getAsJsonObject();
        assertEquals("neroevents_test:full_drop", export.getAsJsonArray("reward_history").get(0).getAsJsonObject().get("definition").getAsString());
        assertEquals(1, export.getAsJsonArray("reward_crate").size());
        assertFalse(export.getAsJsonObject("privacy").get("opted_out").getAsBoolean());
    }

    @Test
    @Order(3)
    void theCrateIsClaimedAndThePastTabListsTheEvent() {
        int plating = count("neroevents:salvage_plating");
        // Claiming through the link action moves both plating into the inventory and empties the
        // crate.
        assertTrue(Hosts.run(host, "/weldedor link action Player neroevents claim_rewards {}").contains("\"status\":\"CLAIMED\""));
        assertEquals(plating + 2, count("neroevents:salvage_plating"));
        assertEquals(0, RewardCrateState.get(host.server).stackCount(me));
        // These lines put an event console in hand and use it; the 25 ticks that follow let its
        // data reach the client state read next.
        for (String line : List.of("tp 20 65 20", "give neroevents:event_console", "hold neroevents:event_console", "use 22 64 22", "use 22 65 22")) {
            Hosts.run(host, line);
        }
        Hosts.tick(host, 25);
        assertTrue(ClientConsoleState.snapshot().past().stream().anyMatch(row -> row.titleKey().equals("event.neroevents.core.supply_drop.title")
                && row.participants() == 1), String.valueOf(ClientConsoleState.snapshot().past()));
        // Closing the screen keeps it from staying open into the later tests.
        Hosts.run(host, "close");
    }

    @Test
    @Order(4)
    void theSupplyBeaconGateGivesOneBeacon() {
        // The gate is a one-off delivery: after 20 ticks the inventory holds exactly one beacon
        // and the gate is gone from the list.
        Hosts.run(host, "/weldedor gate open Player neroevents:hook/supply_beacon");
        Hosts.tick(host, 20);
        assertEquals(1, count("neroevents:supply_beacon"));
        assertFalse(Hosts.run(host, "/weldedor gate list Player").contains("neroevents:hook/supply_beacon"), "the gate closes once delivered");
    }

    @Test
    @Order(5)
    void eraseMeEmptiesEveryStoreLiveInstancesIncluded() {
        // A second drop at x 140 stays live with the player contributing, so erasure must also
        // reach an instance still in progress, not only saved stores.
        EventInstance live = openDrop(140);
        assertTrue(Hosts.run(host, "/weldedor data export").contains("\"contributing_to_events\":1"));
        assertTrue(Hosts.run(host, "/weldedor data eraseme").contains("Your data was erased"));
        assertEquals(0, live.contributions().participantCount());
        assertEquals(0, RewardLedgerState.get(host.server).rowsFor(me).size());
        // The export file written in the second test must be deleted too.
        assertFalse(Files.exists(exportFile()));
        assertTrue(Hosts.run(host, "/neroevents rewards").contains("No rewards recorded for you"));
    }

    @Test
    @Order(6)
    void theSchedulerPassPurgesExpiredCrateEntriesAndExports() throws IOException {
        Hosts.run(host, "/neroevents privacy export");
        // The export is made to look 8 days old and one crate entry 15 days old, while the other
        // entry is fresh; the crate is empty here after the claim and the erasure, so two entries
        // go in and one should stay.
        Files.setLastModifiedTime(exportFile(), FileTime.fromMillis(System.currentTimeMillis() - 8 * 86_400_000L));
        RewardCrates crates = EventEngine.current().crates().orElseThrow();
        long now = System.currentTimeMillis();
        // Only the time argument differs between the two entries.
        for (long at : new long[] {now - 15 * 86_400_000L, now}) {
            crates.add(me, UUID.randomUUID(), Identifier.fromNamespaceAndPath("neroevents", "core/meteor_shower"),
                    List.of(new CrateEntry.Stack(Identifier.fromNamespaceAndPath("neroevents", "meteor_slag"), 4)), 0L, at, false, 27);
        }
        // At 20 ticks a second, 5 minutes are 6,000 ticks; 6,600 leaves room for one purge pass to
        // run.
        Hosts.tickUntil(host, () -> !Files.exists(exportFile()), 6_600);
        assertEquals(1, RewardCrateState.get(host.server).stackCount(me), "only the 15-day-old entry goes");
    }

    private static Path exportFile() {
        return PrivacyExport.file(PrivacyExport.directory(host.server), me);
    }

    private static int count(String item) {
        int n = 0;
        // Slots 0 to 35 are the main inventory and hotbar, and stacks of the same item are summed.
        for (int i = 0; i < 36; i++) {
            var stack = host.player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem().toString().equals(item)) n += stack.getCount();
        }
        return n;
    }

    /** Starts the data pack's drop at x, walks to the landed pod and opens it; returns the live instance. */
    private static EventInstance openDrop(int x) {
        Hosts.run(host, "tp " + x + " 65 3");
        Hosts.run(host, "/neroevents start neroevents_test:full_drop minecraft:overworld ~ ~ ~");
        // The newest instance is last in the live list, the one the start command just added.
        EventInstance drop = EventEngine.current().live().get(EventEngine.current().live().size() - 1);
        // Waits up to 400 ticks for a pod to exist and land.
        Hosts.tickUntil(host, () -> pod() != null && pod().isLanded(), 400);
        BlockPos at = pod().blockPosition();
        // Using the landed pod must open a 9x3 container; take and close then empty it, which is
        // how the player comes to contribute.
        assertTrue(Hosts.run(host, "use " + at.getX() + " " + at.getY() + " " + at.getZ()).contains("open minecraft:generic_9x3"));
        Hosts.run(host, "take");
        Hosts.run(host, "close");
        Hosts.tick(host, 2);
        return drop;
    }

    private static SupplyPodEntity pod() {
        // Returns the first pod in a 1000 by 1000 box around the origin, or null when none exists
        // yet, so the wait above polls until one appears.
        return host.server.overworld().getEntitiesOfClass(SupplyPodEntity.class, new AABB(-500, -64, -500, 500, 320, 500), e -> true)
                .stream().findFirst().orElse(null);
    }
}
