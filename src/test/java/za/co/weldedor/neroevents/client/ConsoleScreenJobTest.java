package za.co.weldedor.neroevents.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.core.registries.BuiltInRegistries;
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
 * C1: the event console opened from a placed console block on the client start, its tabs filled from the server's
 * snapshot and its buttons clicked where they are drawn (the panel sits at GUI 170,58 on the 640x360 screen).
 * The world is configured for votes, which apply once a second player is online.
 */
class ConsoleScreenJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() throws IOException {
        Path run = Path.of("run");
        if (Files.exists(run)) try (Stream<Path> walk = Files.walk(run)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/neroevents.toml"),
                "consentMode = \"vote\"\ncalmWindowHours = 0\nschedulerBaseIntervalTicks = 1200\nschedulerJitterFraction = 0\n");
        host = HostBoot.client();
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
        assertTrue(click("360 70").contains("Supply Drop on the Overworld"), "Soon tab");

        click("389 110"); // the operator's cancel cross on the row, then "Cancel it" in the confirmation
        assertTrue(click("267 201").contains("The event was cancelled."));
        assertTrue(EventEngine.current().live().isEmpty());
        assertTrue(click("386 70").contains("Supply Drop on the Overworld was cancelled just now."), "Past tab");

        assertTrue(click("412 70").contains("4 item(s) and 0 XP are waiting."), "Mine tab");
        assertTrue(click("387 123").contains("Claimed 1 stack(s)."));
        Item slagItem = BuiltInRegistries.ITEM.getValue(slag);
        assertEquals(4, host.player.getInventory().countItem(slagItem));

        assertTrue(click("446 70").contains("Your rewards, for 7 days"), "Privacy tab");
        assertTrue(click("225 209").contains("Your data was saved."));
        assertTrue(click("320 209").contains("You opted out."));
        assertTrue(PrivacyOptOuts.get(host.server).isOptedOut(me));
        click("413 209"); // Erase, then "Erase" in the confirmation: chat opens with the command for the player to send
        assertTrue(click("267 201").contains("/weldedor data eraseme_"));
        assertInstanceOf(ChatScreen.class, host.mc.gui.screen());
        assertTrue(Hosts.run(host, "key enter").contains("Your data was erased"));

        Hosts.run(host, "join Alex");
        EventInstance voting = null;
        for (int i = 0; i < 60 && voting == null; i++) {
            Hosts.tick(host, 50);
            voting = EventEngine.current().live().stream().filter(e -> e.phase() == EventPhase.VOTING).findFirst().orElse(null);
        }
        assertTrue(voting != null, "a scheduled event opens a vote once two players are online");
        Hosts.run(host, "use 2 65 2");
        Hosts.tick(host, 25);
        assertTrue(click("360 70").contains("Yes 0, No 0, 2 needed"), "vote strip");
        assertTrue(click("243 145").contains("Your yes vote was recorded."));
        assertEquals(Optional.of(true), voting.votes().choiceOf(me));
    }

    /** Clicks at a GUI position, lets the answer arrive, and returns what the next frame draws. */
    private static String click(String at) {
        Hosts.run(host, "click " + at);
        Hosts.tick(host, 2);
        return Drawn.text(host);
    }
}
