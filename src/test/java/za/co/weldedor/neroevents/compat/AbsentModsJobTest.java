/*
 * Sets the neroevents.absentMods property before booting a client host, so the listed mods count
 * as absent. CompatRegistry then reports no integration available, status names every left-out
 * mod, and each event that depends on them is dropped as an unknown payload type and cannot be
 * started, while a core event still queues.
 */
package za.co.weldedor.neroevents.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;

/** The client start with every optional mod left out: no integration is hooked and none of their events is offered. */
class AbsentModsJobTest {
    static final String ABSENT = "nerospace,neroagriculture,nerocolonies,openpartiesandclaims,nerocreatures,nerofactions,neroeconomy";
    static HostBoot host;

    @BeforeAll
    static void boot() {
        // Set before Hosts.client() so the host sees it when it starts; a system property stays
        // set for the rest of the JVM unless something clears it.
        System.setProperty("neroevents.absentMods", ABSENT);
        host = Hosts.client();
    }

    @Test
    void leftOutModsHookNothingAndTheirEventsAreNotOffered() {
        assertFalse(CompatRegistry.availability().containsValue(true));
        String out = Hosts.run(host, "/neroevents status");
        // Status separates the names with a comma and a space, hence the replace.
        assertTrue(out.contains("not hooked: " + ABSENT.replace(",", ", ")), out);
        out = Hosts.run(host, "/neroevents definitions");
        for (String id : new String[] {"creatures/pirate_raid", "creatures/alien_invasion", "creatures/cinder_tyrant",
                "nerospace/dust_storm", "nerospace/solar_storm", "factions/faction_war", "economy/market_shock"}) {
            assertTrue(out.contains("[DROPPED] neroevents:" + id + " type - unknown payload type"), out);
            assertTrue(Hosts.run(host, "/neroevents start neroevents:" + id).contains("Unknown event definition"));
        }
        out = Hosts.run(host, "/neroevents start neroevents:core/debris_crash minecraft:overworld 900 65 0");
        assertTrue(out.contains("Queued neroevents:core/debris_crash"), out);
    }
}
