/*
 * Runs the market shock event against the economy on one shared client host. confirmedShock starts
 * a shock, ticks 1201 and checks that the request threshold went out, that the economy answered
 * with its own threshold, that a forecast was posted, and that the shock is confirmed and active
 * under the key in MarketShockPayload.LIVE. The first test ends one shock through the economy's
 * falling threshold and another through cancel. The second test swaps in a market that never
 * confirms and checks that repeated failures pause the source.
 */
package za.co.weldedor.neroevents.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.api.MarketShocks;
import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventOutcome;
import za.co.weldedor.neroevents.event.EventPhase;

/** A market shock from the client start, asked of the economy, confirmed by it, and ended by it or by the event's clean-up. */
class MarketShockJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
    }

    private static EventInstance confirmedShock() {
        Hosts.run(host, "/neroevents start neroevents:economy/market_shock");
        // Taking get(0) relies on the shock being the first live event.
        EventInstance shock = EventEngine.current().live().get(0);
        String out = Hosts.tick(host, 1201);
        String key = MarketShockPayload.LIVE.get(shock.id()).key();
        // The space after the key stops a longer key that starts with this one from passing the
        // check.
        assertTrue(out.contains("[threshold] neroevents -> neroevents:market_shock_request scope=" + key + " "), out);
        assertTrue(out.contains("[threshold] neroeconomy -> neroeconomy:market_shock scope=" + key + " "), out);
        assertTrue(out.contains("Market forecast: "), out);
        assertTrue(MarketShockPayload.LIVE.get(shock.id()).confirmed());
        assertTrue(MarketShocks.active(key));
        return shock;
    }

    @Test
    void theRequestIsConfirmedByTheEconomyAndTheShockEndsWithTheEconomysSignalOrTheEventsCleanUp() {
        EventInstance shock = confirmedShock();
        String key = MarketShockPayload.LIVE.get(shock.id()).key();
        // Posting the economy's falling market_shock threshold for this key must end the shock,
        // giving ENDED two ticks later.
        Hosts.run(host, "/weldedor threshold neroeconomy:market_shock 1000 1 falling " + key);
        Hosts.tick(host, 2);
        assertEquals(EventOutcome.ENDED, shock.outcome());

        shock = confirmedShock();
        key = MarketShockPayload.LIVE.get(shock.id()).key();
        // The cancel reply and the following ticks are joined, so the falling request is found
        // whichever of the two logs it.
        String out = Hosts.run(host, "/neroevents cancel " + shock.shortId()) + Hosts.tick(host, 2);
        assertEquals(EventPhase.CANCELLED, shock.phase());
        assertTrue(out.contains("neroevents:market_shock_request scope=" + key + " value=1000 threshold=1 falling"), out);
        // After the cancel, the economy itself must no longer report the key as active.
        assertFalse(MarketShocks.active(key));
    }

    @Test
    void twoUnconfirmedRequestsFailAndPauseTheSourceForTheSession() {
        List<String> asked = new ArrayList<>();
        // Because shockActive always returns false, no shock is ever confirmed, and apply only
        // records the key it was asked for.
        MarketShockPayload.useForTests(new MarketShockPayload.Market() {
            @Override public boolean shockActive(String key) { return false; }
            @Override public void apply(String key, double multiplier, long minutes) { asked.add(key); }
            @Override public void end(String key) { }
        }, null, true);
        try {
            for (int i = 0; i < MarketShockPayload.PAUSE_AFTER; i++) {
                Hosts.run(host, "/neroevents start neroevents:economy/market_shock");
                EventInstance shock = EventEngine.current().live().get(0);
                // Ticks past 1200 plus the whole CONFIRM_TICKS window, so each unconfirmed request
                // has had time to fail.
                Hosts.tick(host, 1200 + MarketShockPayload.CONFIRM_TICKS + 2);
                assertEquals(EventOutcome.FAILURE, shock.outcome());
            }
            // One apply call per start, so each failed run reached the market once.
            assertEquals(MarketShockPayload.PAUSE_AFTER, asked.size());
            assertTrue(MarketShockPayload.isPaused());
            String out = Hosts.run(host, "/neroevents start neroevents:economy/market_shock") + Hosts.tick(host, 1201);
            // Once paused, a further start must not reach the market, so the count stays at
            // PAUSE_AFTER.
            assertEquals(MarketShockPayload.PAUSE_AFTER, asked.size(), out);
        } finally {
            // Restores the real market in finally, so a failed assertion does not leave the stub
            // in place for later tests on this host.
            MarketShockPayload.resetForTests();
        }
    }
}
