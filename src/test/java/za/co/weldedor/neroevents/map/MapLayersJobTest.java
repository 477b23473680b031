/*
 * Boots a client world with four players split between two factions, starts three events and
 * checks what the map query draws. It queries before any tick and again after 2401 ticks. It then
 * checks an empty region, a storm badge in the End and a beacon's tint after a Red player stands
 * on it.
 */
package za.co.weldedor.neroevents.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;

/**
 * The host's map query against the registered layers on the client start, with three friends in two
 * factions: a faction war (marker, zone ring, beacons), a location-private event, and a storm in the End.
 */
class MapLayersJobTest {
    @Test
    void liveEventsWarBeaconsAndStormBadgesAreDrawn() {
        HostBoot host = Hosts.client();
        for (String name : new String[] {"Alex", "Bob", "Cid"}) Hosts.run(host, "join " + name);
        Hosts.run(host, "/nerofactions create neroevents:red Red");
        Hosts.run(host, "/nerofactions create neroevents:blue Blue");
        // Player and Bob join Red, and Alex and Cid join Blue, so each side has two players.
        for (String join : new String[] {"red Player", "red Bob", "blue Alex", "blue Cid"}) Hosts.run(host, "/nerofactions join neroevents:" + join);
        Hosts.run(host, "/neroevents start neroevents:factions/faction_war minecraft:overworld 400 65 0");
        Hosts.run(host, "/neroevents start neroevents:core/debug_marker minecraft:overworld 600 65 0");
        Hosts.run(host, "/neroevents start neroevents:nerospace/solar_storm minecraft:the_end");
        // One region query, reused before and after the war starts and again once the beacon is
        // held.
        String query = "/weldedor map query minecraft:overworld 0 -500 1000 500";
        String soon = Hosts.run(host, query);
        // Before any tick, only the war is drawn, as a single marker and its zone.
        assertTrue(soon.contains("map minecraft:overworld: 1 marker(s), 1 area(s), 0 badge(s)"), soon);
        assertTrue(soon.contains("[neroevents:events] at 400,65,0 \"Faction War\" (Coming up)"), soon);
        // 2401 ticks take the war from Coming up to live, and after that its beacons are drawn as
        // extra markers.
        Hosts.tick(host, 2401);

        String live = Hosts.run(host, query);
        assertTrue(live.contains("4 marker(s), 1 area(s)"), live);
        assertTrue(live.contains("circle at 400,0 r=96 fill #22D55E00 stroke #FFD55E00"), live);
        // Captures the first beacon's x, y and z so the player can be sent to stand on it.
        Matcher beacon = Pattern.compile("war/\\w+/0 \\[neroevents:war_zones] at (-?\\d+),(-?\\d+),(-?\\d+) \"Faction War\" \\(Not held\\) #FFF2F5F8").matcher(live);
        assertTrue(beacon.find(), live);
        // Takes the text after ": " and cuts it at the first comma to read the marker count for a
        // region with no events.
        assertEquals("0 marker(s)", Hosts.run(host, "/weldedor map query minecraft:overworld 2000 2000 3000 3000").split(": ")[1].split(",")[0]);
        assertTrue(Hosts.run(host, "/weldedor map query minecraft:the_end -100 -100 100 100")
                .contains("badge neroevents:storm/minecraft/the_end \"Storm\" icon neroevents:storm"));

        // Red (side B) holds the first beacon: it takes Red's tint.
        Hosts.run(host, "tp " + beacon.group(1) + " " + beacon.group(2) + " " + beacon.group(3));
        // The player stays at the beacon for 700 ticks before the query is run again.
        Hosts.tick(host, 700);
        String held = Hosts.run(host, query);
        assertTrue(held.contains("(Held by side B) #FFE69F00"), held);
    }
}
