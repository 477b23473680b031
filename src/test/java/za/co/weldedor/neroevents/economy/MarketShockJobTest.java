package za.co.weldedor.neroevents.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.api.MarketShocks;
import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventOutcome;

/** E9: a market shock from the client start, asked of the economy, confirmed by it, and ended with the event. */
class MarketShockJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
    }

    @Test
    void theRequestIsConfirmedByTheEconomyAndTheShockEndsWithTheEvent() {
        Hosts.run(host, "/neroevents start neroevents:economy/market_shock");
        EventInstance shock = EventEngine.current().live().get(0);
        String out = Hosts.tick(host, 1201);
        MarketShockPayload.State state = MarketShockPayload.LIVE.get(shock.id());
        assertTrue(out.contains("neroevents:market_shock_request scope=" + state.key() + " "), out);
        assertTrue(out.contains("neroeconomy:market_shock scope=" + state.key() + " "), out);
        assertTrue(state.confirmed());
        assertTrue(MarketShocks.active(state.key()));
        assertTrue(out.contains("Market forecast: "), out);

        out = Hosts.tick(host, shock.definition().durationTicks());
        assertEquals(EventOutcome.ENDED, shock.outcome());
        assertTrue(out.contains("neroeconomy:market_shock scope=" + state.key() + " value=1000 threshold=1 falling"), out);
        assertFalse(MarketShocks.active(state.key()));
    }
}
