/*
 * Runs two ordered tests on one client world configured for a 600-tick inactivity window and a
 * 200-a-day reward budget. The first test opens a supply drop's pod without taking its loot, then
 * times the decay of the player's contribution while they stand outside the event. It ends the
 * drop by taking the loot, which leaves 50 of the day's budget. The second test spends that
 * remainder on a scaled payout, then shows the next drop refused with a notice. Both rely on
 * openPod, which assumes the new drop is the only live event.
 */
package za.co.weldedor.neroevents.participation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.payload.supply.SupplyPodEntity;

/** Contribution decay and the daily reward budget, on a world configured for a 600-tick inactivity window and 200 reward value a day. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContributionRulesTest {
    private static HostBoot host;
    private static UUID me;

    @BeforeAll
    static void boot() throws IOException {
        // The same values the class comment names, passed to the client start as config lines.
        host = Hosts.client("contributionInactivityTicks = 600\nrewardBudgetPerDay = 200\n");
        me = host.player.getUUID();
    }

    @Test
    @Order(1)
    void anAbsentPlayersContributionHalvesEachInactivityWindowUntilTheyReturn() {
        // Opened without taking, so the drop stays running while the decay is timed.
        EventInstance drop = openPod(false);
        long earned = drop.contributions().weightMilli(me);
        assertTrue(earned > 0);
        Hosts.run(host, "tp 300 65 3"); // outside the 48-block radius
        // The first absent check only notes the time, so the contribution is unchanged after 120
        // ticks.
        Hosts.tick(host, 120);
        assertEquals(earned, drop.contributions().weightMilli(me), "the first absent sweep only starts the clock");
        // One full 600-tick window away halves the contribution, for example 1000 milli to 500.
        Hosts.tick(host, 600);
        assertEquals(earned / 2, drop.contributions().weightMilli(me));
        // A second window halves it again, to a quarter of what was earned.
        Hosts.tick(host, 600);
        assertEquals(earned / 4, drop.contributions().weightMilli(me));
        Hosts.run(host, "tp 100 65 3");
        // 1200 ticks back inside cover two windows, yet the contribution stays at a quarter.
        Hosts.tick(host, 1200);
        assertEquals(earned / 4, drop.contributions().weightMilli(me), "back inside, nothing more decays");
        BlockPos at = pod().blockPosition();
        for (String line : new String[] {"use " + at.getX() + " " + at.getY() + " " + at.getZ(), "take", "close"}) Hosts.run(host, line);
        // Ends this drop by taking its loot, so it is no longer live when the next test's openPod
        // reads live().get(0).
        Hosts.tickUntil(host, () -> drop.outcome() != null, 200);
    }

    @Test
    @Order(2)
    void theDailyBudgetScalesTheNextPayoutThenRefusesWithANotice() {
        Hosts.tick(host, 5);
        String status = Hosts.run(host, "/neroevents status");
        // 200 a day minus the 150 charged for the first drop's payout leaves 50.
        assertTrue(status.contains("reward budget left today: 50"), status);
        int xp = host.player.totalExperience;

        EventInstance scaled = openPod(true);
        Hosts.tickUntil(host, () -> scaled.outcome() != null, 1_000);
        Hosts.tick(host, 5);
        // The charge is capped at the 50 that remained.
        assertEquals(50, scaled.rewardOutcome().chargedValue());
        // The XP gained must stay under 200, which shows the payout was scaled down.
        assertTrue(host.player.totalExperience - xp < 200, "the payout is scaled down to what is left");
        assertTrue(Hosts.run(host, "/neroevents status").contains("reward budget left today: 0"));

        // Marks the output so only what the refused drop prints is searched.
        int from = Hosts.mark();
        EventInstance refused = openPod(true);
        Hosts.tickUntil(host, () -> refused.outcome() != null, 1_000);
        Hosts.tick(host, 5);
        assertTrue(refused.rewardOutcome().budgetExhausted());
        String out = Hosts.since(from);
        assertTrue(out.contains("Today's event reward budget is spent; no rewards were paid."), out);
        // No reward line is printed once the budget is spent.
        assertFalse(out.contains("Reward for Supply Drop"), out);
    }

    /** A supply drop at x=100: waits for the pod to land and opens it (taking its loot when asked). */
    private static EventInstance openPod(boolean take) {
        Hosts.run(host, "tp 100 65 3");
        Hosts.run(host, "/neroevents start neroevents:core/supply_drop minecraft:overworld ~ ~ ~");
        EventInstance drop = EventEngine.current().live().get(0);
        Hosts.tickUntil(host, () -> pod() != null && pod().isLanded(), 1_600);
        BlockPos at = pod().blockPosition();
        Hosts.run(host, "use " + at.getX() + " " + at.getY() + " " + at.getZ());
        if (take) Hosts.run(host, "take");
        Hosts.run(host, "close");
        Hosts.tick(host, 2);
        return drop;
    }

    /**
     * Returns the first supply pod in a 1000-by-1000 box around the origin, or null when none
     * exists yet. The wait in openPod checks for null before asking whether the pod has landed.
     */
    private static SupplyPodEntity pod() {
        return host.server.overworld().getEntitiesOfClass(SupplyPodEntity.class, new AABB(-500, -64, -500, 500, 320, 500), e -> true)
                .stream().findFirst().orElse(null);
    }
}
