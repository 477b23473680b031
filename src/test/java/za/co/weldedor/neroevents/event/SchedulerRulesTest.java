/*
 * Rule checks for the scheduler over the shipped definitions, which are loaded once from a server
 * host. snap builds a snapshot at tick 100,000 with three players in the overworld, and each
 * argument changes one fact; eligibility then names the first rule that fails. Other tests feed
 * seeded randoms to pick, pickDimension and nextRollAt to check the weight shares, the skipping of
 * zero weights, dimension choice by population and roll timing.
 */
package za.co.weldedor.neroevents.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;

/** The scheduler's rules over the shipped definitions: eligibility order and caps, weighted picks, roll timing. */
class SchedulerRulesTest {
    private static final Identifier OVERWORLD = Identifier.withDefaultNamespace("overworld");
    private static final Identifier NETHER = Identifier.withDefaultNamespace("the_nether");
    /**
     * The fixed current tick that cooldown cases are set against: a cooldown until NOW + 1 is
     * still running, and a last fire at NOW - 10 is recent.
     */
    private static final long NOW = 100_000L;
    private static Map<Identifier, EventDefinition> defs;

    @BeforeAll
    static void boot() {
        defs = EventDefinitions.definitionsForServer(Hosts.server().server);
    }

    private static EventDefinition def(String path) {
        return defs.get(Identifier.fromNamespaceAndPath("neroevents", path));
    }

    /** Three players in the overworld, nothing running, nothing fired yet; each argument changes one fact. */
    private static SchedulerSnapshot snap(boolean calm, ConsentMode consent, int active, Map<EventCategory, Integer> byCategory,
            Map<Identifier, Integer> bossPerDim, long lastFired, Map<Identifier, Long> cooldowns, Map<Identifier, Integer> reweights) {
        // The arguments are positional; the count of 3 both picks the band and is the overworld's
        // head count, and the dimensions offered are the overworld and the nether.
        return new SchedulerSnapshot(NOW, 3, BandTable.DEFAULT.bandFor(3), calm, consent, true, false, false,
                Map.of(OVERWORLD, 3), List.of(OVERWORLD, NETHER), Map.of(), Map.of(), Map.of(),
                Set.of("nerocreatures", "nerofactions", "neroeconomy", "nerospace"), byCategory, bossPerDim, active, lastFired, cooldowns,
                reweights, Long.MAX_VALUE);
    }

    private static SchedulerSnapshot base() {
        // Long.MIN_VALUE as the last fire means nothing has fired, so the global cooldown cannot
        // apply; consent is off and nothing is active.
        return snap(false, ConsentMode.OFF, 0, Map.of(), Map.of(), Long.MIN_VALUE, Map.of(), Map.of());
    }

    private static String reason(String path, SchedulerSnapshot snap, EngineSettings settings) {
        return EventScheduler.eligibility(def(path), snap, settings).reason();
    }

    @Test
    void eligibilityNamesTheFirstRuleThatFails() {
        EngineSettings s = EngineSettings.defaults();
        EventScheduler.Eligibility ok = EventScheduler.eligibility(def("core/supply_drop"), base(), s);
        assertTrue(ok.eligible());
        // 100 is the supply drop's own weight when no reweight is given.
        assertEquals(100, ok.effectiveWeight());
        // Only the dimension with players is a candidate.
        assertEquals(List.of(OVERWORLD), ok.candidateDimensions());
        // The solar storm rolls only in a dimension of weldedor:space/dimensions, which the overworld is not.
        assertEquals("dimension", reason("nerospace/solar_storm", base(), s));
        Identifier drop = def("core/supply_drop").id();
        // A reweight of 7 in the last map replaces the definition's 100.
        assertEquals(7, EventScheduler.eligibility(def("core/supply_drop"),
                snap(false, ConsentMode.OFF, 0, Map.of(), Map.of(), Long.MIN_VALUE, Map.of(), Map.of(drop, 7)), s).effectiveWeight());

        // A cooldown ending at NOW + 1, one tick ahead, still blocks the roll.
        assertEquals("cooldown", reason("core/supply_drop",
                snap(false, ConsentMode.OFF, 0, Map.of(), Map.of(), Long.MIN_VALUE, Map.of(drop, NOW + 1), Map.of()), s));
        // A fire 10 ticks ago falls inside the default global cooldown.
        assertEquals("global_cooldown", reason("core/supply_drop",
                snap(false, ConsentMode.OFF, 0, Map.of(), Map.of(), NOW - 10, Map.of(), Map.of()), s));
        SchedulerSnapshot calm = snap(true, ConsentMode.OFF, 0, Map.of(), Map.of(), Long.MIN_VALUE, Map.of(), Map.of());
        assertEquals("calm_window", reason("core/supply_drop", calm, s));
        // In the same calm window the beacon drop stays eligible while the supply drop does not.
        assertTrue(EventScheduler.eligibility(def("core/beacon_supply_drop"), calm, s).eligible());
        // Band 2-4 allows one event at a time.
        assertEquals("band_cap", reason("core/supply_drop",
                snap(false, ConsentMode.OFF, 1, Map.of(), Map.of(), Long.MIN_VALUE, Map.of(), Map.of()), s));
        // In ADMIN consent mode, a scheduled roll is blocked with reason consent_admin.
        assertEquals("consent_admin", reason("core/supply_drop",
                snap(false, ConsentMode.ADMIN, 0, Map.of(), Map.of(), Long.MIN_VALUE, Map.of(), Map.of()), s));

        // Each test takes its own EngineSettings from defaults(), so changing flags here only
        // affects the checks that follow.
        s.destructiveEventsEnabled = false;
        assertEquals("kill_switch", reason("core/meteor_shower", base(), s));
        // killSwitch names the setting that blocks the definition.
        assertEquals(Optional.of("destructiveEventsEnabled"), EventScheduler.killSwitch(def("core/meteor_shower"), s));
        s.eventsDisabled = Set.of(drop);
        assertEquals("disabled", reason("core/supply_drop", base(), s));
    }

    @Test
    void bossesAreCappedOverallAndOnePerDimension() {
        EngineSettings s = EngineSettings.defaults();
        BandTable roomy = BandTable.parse("0-1:2.0:4;2+:1.0:4", 4);
        // One boss is running, in the overworld, and it is the only active event.
        SchedulerSnapshot oneBoss = new SchedulerSnapshot(NOW, 3, roomy.bandFor(3), false, ConsentMode.OFF, true, false, false,
                Map.of(OVERWORLD, 3), List.of(OVERWORLD), Map.of(), Map.of(), Map.of(), Set.of("nerocreatures"),
                Map.of(EventCategory.BOSS, 1), Map.of(OVERWORLD, 1), 1, Long.MIN_VALUE, Map.of(), Map.of(), Long.MAX_VALUE);
        // Under the default settings, one running boss already fails the boss type cap.
        assertEquals("type_cap", reason("creatures/cinder_tyrant", oneBoss, s));
        // Room for two bosses, but the overworld already has one.
        s.maxConcurrentBossEvents = 2;
        // Even with the overall cap raised to 2, the overworld's existing boss still gives
        // type_cap.
        assertEquals("type_cap", reason("creatures/cinder_tyrant", oneBoss, s));
        // Other categories are not held back by a boss.
        assertTrue(EventScheduler.eligibility(def("core/supply_drop"), oneBoss, s).eligible());
    }

    @Test
    void picksFollowTheWeightsAndSkipZero() {
        Identifier a = Identifier.fromNamespaceAndPath("t", "a");
        Identifier b = Identifier.fromNamespaceAndPath("t", "b");
        Identifier c = Identifier.fromNamespaceAndPath("t", "c");
        // The TreeMap gives a fixed order, so with seed 7 the 4,000 picks repeat from run to run.
        Map<Identifier, Integer> weights = new TreeMap<>(Map.of(a, 3, b, 1, c, 0));
        Random random = new Random(7);
        Map<Identifier, Integer> counts = new HashMap<>();
        // a holds 3 of the 4 positive weight, about 3,000 of 4,000 picks, which the test accepts
        // within 2,800 to 3,200.
        for (int i = 0; i < 4000; i++) counts.merge(EventScheduler.pick(weights, random).orElseThrow(), 1, Integer::sum);
        // The zero-weight c is never picked, so it has no count at all.
        assertEquals(null, counts.get(c));
        assertTrue(counts.get(a) > 2800 && counts.get(a) < 3200, counts.toString());
        // With only zero weights there is nothing to pick, and the result is empty.
        assertEquals(Optional.empty(), EventScheduler.pick(Map.of(c, 0), random));

        // Dimensions go by who is online there; with nobody anywhere, any candidate may come up.
        for (int i = 0; i < 200; i++) {
            // The nether comes first in the list, but only the overworld has players, so it wins
            // every time.
            assertEquals(OVERWORLD, EventScheduler.pickDimension(List.of(NETHER, OVERWORLD), Map.of(OVERWORLD, 2), random));
        }
        Set<Identifier> seen = new java.util.HashSet<>();
        // With no players anywhere, both dimensions must turn up within 200 draws.
        for (int i = 0; i < 200; i++) seen.add(EventScheduler.pickDimension(List.of(NETHER, OVERWORLD), Map.of(), random));
        assertEquals(Set.of(NETHER, OVERWORLD), seen);
    }

    @Test
    void nextRollScalesTheBaseIntervalByBandOrSoloPacingWithinTheJitter() {
        EngineSettings s = EngineSettings.defaults();
        // One player falls in the band whose multiplier, per the comment below, is 2.0.
        PopulationBand lone = BandTable.DEFAULT.bandFor(1);
        Random random = new Random(3);
        for (int i = 0; i < 200; i++) {
            long at = EventScheduler.nextRollAt(NOW, s, lone, false, random);
            // With the 36,000 base and the band's 2.0 the interval is 72,000, and the bounds of
            // plus or minus 36,000 around it match a jitter of half the interval.
            assertTrue(at >= NOW + 36_000 && at <= NOW + 108_000, Long.toString(at));
        }
        s.schedulerJitterFraction = 0.0;
        // With no jitter the roll lands exactly at 36,000 × 2.0 = 72,000 ticks ahead.
        assertEquals(NOW + 72_000, EventScheduler.nextRollAt(NOW, s, lone, false, random));
        // Alone in single-player, the solo multiplier (1.0) replaces the band's 2.0.
        assertEquals(NOW + 36_000, EventScheduler.nextRollAt(NOW, s, lone, true, random));
    }
}
