package za.co.weldedor.neroevents.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.resources.Identifier;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.client.screen.EventConsoleScreen;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventPhase;
import za.co.weldedor.neroevents.privacy.PrivacyOptOuts;
import za.co.weldedor.neroevents.reward.CrateEntry;

/**
 * The event console opened from a placed console block on the client start, its tabs filled from the server's
 * snapshot and its buttons clicked where they are drawn (the panel sits at GUI 170,58 on the 640x360 screen).
 * The world is configured for votes, which apply once a second player is online.
 */
class ConsoleScreenJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() throws IOException {
        host = Hosts.client(
                "consentMode = \"vote\"\ncalmWindowHours = 0\nschedulerBaseIntervalTicks = 1200\nschedulerJitterFraction = 0\nschedulerGlobalCooldownTicks = 0\n");
    }

    @Test
    void tabsShowTheSnapshotAndEveryButtonReachesTheServer() {
        UUID me = host.player.getUUID();
        Identifier slag = Identifier.fromNamespaceAndPath("neroevents", "meteor_slag");
        EventEngine.get(host.server).crates().orElseThrow().add(me, UUID.randomUUID(), Identifier.fromNamespaceAndPath(
                "neroevents", "core/meteor_shower"), List.of(new CrateEntry.Stack(slag, 4)), 0L, System.currentTimeMillis(), false, 27);
        Hosts.run(host, "/neroevents start neroevents:core/supply_drop");
        for (String line : List.of("give neroevents:event_console", "hold neroevents:event_console", "use 2 64 2", "use 2 65 2", "wait 25")) {
            Hosts.run(host, line);
        }
        assertInstanceOf(EventConsoleScreen.class, host.mc.gui.screen());
        see("360 70", "Supply Drop on the Overworld");

        Hosts.run(host, "click 389 110"); // the operator's cancel cross on the row, then "Cancel it" in the confirmation
        see("267 201", "The event was cancelled.");
        assertTrue(EventEngine.current().live().isEmpty());
        see("386 70", "Supply Drop on the Overworld was cancelled just now.");

        see("412 70", "4 item(s) and 0 XP are");
        see("387 123", "Claimed 1 stack(s).");
        assertTrue(Hosts.run(host, "hold neroevents:meteor_slag").contains("holding 4 neroevents:meteor_slag"));

        see("446 70", "Your rewards, for 7 days");
        see("225 209", "Your data was saved.");
        see("320 209", "You opted out.");
        assertTrue(PrivacyOptOuts.get(host.server).isOptedOut(me));
        Hosts.run(host, "click 413 209"); // Erase, then "Erase" in the confirmation: chat opens with the command for the player to send
        see("267 201", "/weldedor data eraseme_");
        assertInstanceOf(ChatScreen.class, host.mc.gui.screen());
        assertTrue(Hosts.run(host, "key enter").contains("Your data was erased"));

        Hosts.run(host, "join Alex");
        EventInstance voting = null;
        for (int i = 0; i < 120 && voting == null; i++) {
            Hosts.tick(host, 50);
            voting = EventEngine.current().live().stream().filter(e -> e.phase() == EventPhase.VOTING).findFirst().orElse(null);
        }
        assertTrue(voting != null, "a scheduled event opens a vote once two players are online");
        Hosts.run(host, "use 2 65 2");
        Hosts.tick(host, 25);
        see("360 70", "Yes 0, No 0, 2 needed");
        see("243 145", "Your yes vote was recorded.");
        assertEquals(Optional.of(true), voting.votes().choiceOf(me));
    }

    /** Clicks at a GUI position, waits as long as the console's rate limit (10 ticks), and checks the next frame. */
    private static void see(String at, String expected) {
        Hosts.run(host, "click " + at);
        Hosts.tick(host, 10);
        String drawn = Drawn.text(host);
        assertTrue(drawn.contains(expected), drawn);
    }
}
