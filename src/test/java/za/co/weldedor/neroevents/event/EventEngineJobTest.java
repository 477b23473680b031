/*
 * Boots one client host with a config under which only the beacon supply drop can be rolled, at
 * zero weight at first, and records every published signal. The tests run in a fixed order and
 * build on each other: a manual debug marker runs to DONE; re-weighting the beacon lets the
 * scheduler start it; then a second player joins, and one consent vote lapses unanswered while the
 * next is carried by two yes votes. The await helper ticks the host until a recorded signal
 * matches.
 */
package za.co.weldedor.neroevents.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import za.co.weldedor.neroevents.Hosts;

/**
 * The engine's jobs from the client start, configured as an owner would before it: the debug marker runs to
 * SUCCESS, each step signalled and announced; the scheduler rolls and starts an event with a player online; and
 * the consent vote.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventEngineJobTest {
    private static final String BEACON = "neroevents:core/beacon_supply_drop";
    /**
     * Filled for the whole class and never cleared, so later tests also see earlier signals; the
     * helpers filter by instance and kind for that reason.
     */
    private static final List<EventSignal> SIGNALS = new CopyOnWriteArrayList<>();
    private static HostBoot host;
    private static EventEngine engine;

    @BeforeAll
    static void boot() {
        // Only the beacon drop (weight 0 until an admin re-weights it) may roll; rolls come every 1200 ticks.
        host = Hosts.client(String.join("\n", "calmWindowHours = 0", "singlePlayerPacing = false",
                "consentMode = \"vote\"", "schedulerBaseIntervalTicks = 1200", "schedulerJitterFraction = 0.0",
                "schedulerGlobalCooldownTicks = 0", "schedulerRetryTicks = 200", "schedulerBands = \"0-1:1.0:4;2+:1.0:4\"",
                "eventsDisabled = \"neroevents:core/supply_drop,neroevents:core/debris_crash,neroevents:core/meteor_shower,"
                        + "neroevents:creatures/alien_invasion,neroevents:creatures/cinder_tyrant,neroevents:creatures/pirate_raid,"
                        + "neroevents:economy/market_shock,neroevents:factions/faction_war,neroevents:nerospace/dust_storm,"
                        + "neroevents:nerospace/solar_storm\""));
        // Subscribed after boot, so only signals from the tests onward are recorded, and the
        // listener stays for all three tests.
        EventSignals.subscribe(SIGNALS::add);
        engine = EventEngine.get(host.server);
    }

    private static List<EventSignal.Kind> kinds(UUID instance) {
        // distinct() keeps each kind once, in the order it first appeared, so a kind signalled
        // many times, such as PROGRESS, shows up only once.
        return SIGNALS.stream().filter(s -> s.view().instanceId().equals(instance)).map(EventSignal::kind).distinct().toList();
    }

    /** Ticks until a signal matches (at most {@code limit} ticks) and returns it. */
    private static EventSignal await(int limit, Predicate<EventSignal> wanted) {
        // The list is checked before each tick, so a signal already recorded, even by an earlier
        // test, is returned without ticking; after limit ticks with no match it throws.
        for (int i = 0; i < limit; i++) {
            for (EventSignal s : SIGNALS) if (wanted.test(s)) return s;
            host.tick(1);
        }
        throw new AssertionError("no such signal within " + limit + " ticks: " + SIGNALS.size() + " seen");
    }

    @Test
    @Order(1)
    void debugMarkerRunsToSuccessAnnouncingEachStep() {
        assertTrue(Hosts.run(host, "/neroevents start neroevents:core/debug_marker").contains("Queued"));
        Hosts.tick(host, 700);
        // recent() is searched for the debug marker by its definition id, since only the finished
        // instance is wanted.
        EventInstance done = engine.recent().stream()
                .filter(i -> i.definition().id().toString().equals("neroevents:core/debug_marker")).findFirst().orElseThrow();
        assertEquals(EventPhase.DONE, done.phase());
        assertEquals(EventOutcome.SUCCESS, done.outcome());
        // The expected list is the full life cycle, in order of first appearance, from SCHEDULED
        // to DONE.
        assertEquals(List.of(EventSignal.Kind.SCHEDULED, EventSignal.Kind.ANNOUNCED, EventSignal.Kind.STARTED,
                EventSignal.Kind.PROGRESS, EventSignal.Kind.RESOLVED, EventSignal.Kind.REWARDED, EventSignal.Kind.CLEANED,
                EventSignal.Kind.DONE), kinds(done.id()));
        String chat = host.player.messages.toString();
        assertTrue(chat.contains("Debug Marker: A test event starts") && chat.contains("Debug Marker has started")
                && chat.contains("Debug Marker is over"), chat);
        // The announcement and the start are heard too: the info cue for this severity.
        assertTrue(host.mc.getSoundManager().played().stream()
                .anyMatch(p -> p.getLocation().toString().equals("neroevents:event.announce.info")));
    }

    @Test
    @Order(2)
    void schedulerRollsAndStartsAnEventWithAPlayerOnline() {
        // Weight 100 makes the beacon drop the only definition the scheduler can pick.
        Hosts.run(host, "/neroevents weight " + BEACON + " 100");
        // Requiring origin SCHEDULER ignores instances started by command, such as the debug
        // marker.
        EventSignal started = await(1500, s -> s.kind() == EventSignal.Kind.STARTED && s.view().origin() == EventOrigin.SCHEDULER);
        assertEquals(BEACON, started.view().definitionId().toString());
        assertEquals(List.of(EventSignal.Kind.SCHEDULED, EventSignal.Kind.ANNOUNCED, EventSignal.Kind.STARTED),
                kinds(started.view().instanceId()));
    }

    @Test
    @Order(3)
    void consentVoteDecidesScheduledEventsOnceTwoPlayersPlay() {
        // Built with the offline-mode UUID form, "OfflinePlayer:" plus the name, so the second
        // vote is cast as Bob.
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // With Bob online there are two players, so under consentMode vote each roll now opens a
        // vote.
        Hosts.run(host, "join Bob");
        // Nobody votes: the countdown ends without a quorum.
        EventSignal first = await(1500, s -> s.kind() == EventSignal.Kind.VOTING_OPENED);
        // The skip must belong to the same instance whose vote opened, with reason vote_failed.
        EventSignal skipped = await(400, s -> s.kind() == EventSignal.Kind.SKIPPED
                && s.view().instanceId().equals(first.view().instanceId()));
        assertEquals("vote_failed", skipped.view().reason());
        // Both vote yes on the next roll: it starts.
        EventSignal second = await(1500, s -> s.kind() == EventSignal.Kind.VOTING_OPENED
                && !s.view().instanceId().equals(first.view().instanceId()));
        // The instance is looked up among the live ones while its vote is still open.
        EventInstance voted = engine.live().stream().filter(i -> i.id().equals(second.view().instanceId())).findFirst().orElseThrow();
        assertEquals(VoteTally.CastResult.RECORDED, engine.vote(voted, host.player.getUUID(), true));
        assertEquals(VoteTally.CastResult.RECORDED, engine.vote(voted, bob, true));
        // await throws unless the voted instance starts within 400 ticks.
        await(400, s -> s.kind() == EventSignal.Kind.STARTED && s.view().instanceId().equals(voted.id()));
    }
}
