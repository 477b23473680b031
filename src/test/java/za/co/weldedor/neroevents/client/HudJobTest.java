/*
 * Runs one long scenario on a client host: it starts a pirate raid and reads the drawn HUD text
 * through Drawn.text, then opens the HUD settings screen by three routes, namely its key, the mod
 * list's config button and the event console's gear. Turning the countdown off is checked on the
 * screen, in the saved properties file and in the HUD, which then drops the title line but keeps
 * the wave line. The dismiss key hides the HUD until a new event brings new phases, and cancelling
 * every event empties ClientHudState within one push.
 */
package za.co.weldedor.neroevents.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.client.screen.EventConsoleScreen;
import za.co.weldedor.neroevents.client.screen.EventHudConfigScreen;
import za.co.weldedor.neroevents.console.ConsoleServer;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;

/** The event HUD over a live raid on the client start, its dismiss key, and its settings screen. */
class HudJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
    }

    @Test
    void hudShowsCountdownAndObjectiveSettingsAreSavedAndUsedAndTheKeyHidesItUntilPhasesChange() throws IOException {
        Hosts.run(host, "/neroevents start neroevents:creatures/pirate_raid");
        // After 2500 ticks the raid's HUD shows both the countdown title and its first wave of
        // three.
        Hosts.tick(host, 2500);
        String hud = Drawn.text(host);
        // The (?s) flag lets .* cross line breaks, because Drawn.text puts each drawn string on
        // its own line; the title must be followed by an m:ss countdown and then end its line.
        assertTrue(hud.matches("(?s).*Pirate Raid on the Overworld \\d+:\\d\\d\n.*"), hud);
        assertTrue(hud.contains("Wave 1/3: "), hud);

        Hosts.run(host, "key key.neroevents.hud_settings");
        Hosts.tick(host, 1);
        assertInstanceOf(EventHudConfigScreen.class, host.mc.gui.screen());
        // These are screen coordinates of the countdown toggle, so any change to the settings
        // screen's layout moves the button and breaks this click.
        Hosts.run(host, "click 387 102"); // "Countdown: On"
        assertTrue(Drawn.text(host).contains("Countdown: Off"));
        assertTrue(Files.readString(Path.of("run/config/neroevents-hud.properties")).contains("show.countdown=false"));
        Hosts.run(host, "close");
        hud = Drawn.text(host);
        assertFalse(hud.contains("Pirate Raid on the Overworld"), hud);
        assertTrue(hud.contains("Wave 1/3: "), hud);

        Hosts.run(host, "config neroevents"); // the mod list's config button
        assertInstanceOf(EventHudConfigScreen.class, host.mc.gui.screen());
        Hosts.run(host, "close");
        for (String line : new String[] {"give neroevents:event_console", "hold neroevents:event_console", "use 2 64 2", "use 2 65 2", "wait 1",
                "click 252 81"}) { // the console's gear
            Hosts.run(host, line);
        }
        assertInstanceOf(EventHudConfigScreen.class, host.mc.gui.screen());
        // Closing settings opened from the console returns to the console screen, and closing that
        // leaves no screen open.
        Hosts.run(host, "close");
        assertInstanceOf(EventConsoleScreen.class, host.mc.gui.screen());
        Hosts.run(host, "close");
        assertNull(host.mc.gui.screen());

        Hosts.run(host, "key key.neroevents.dismiss_hud");
        Hosts.tick(host, 1);
        assertFalse(Drawn.text(host).contains("Wave 1/3"));
        Hosts.run(host, "/neroevents start neroevents:core/supply_drop"); // a new phase set brings the HUD back
        Hosts.tick(host, 20);
        assertTrue(Drawn.text(host).contains("Wave 1/3"));

        // Once the last event ends, the next push clears the HUD, not the next idle resend.
        Hosts.tick(host, Math.floorMod(1 - host.server.getTickCount(), ConsoleServer.IDLE_PUSH_TICKS));
        // Loops over a copy, so the cancels do not run while the engine's own live collection is
        // being iterated.
        for (EventInstance e : List.copyOf(EventEngine.current().live())) Hosts.run(host, "/neroevents cancel " + e.shortId());
        Hosts.tick(host, ConsoleServer.PUSH_TICKS);
        assertTrue(ClientHudState.entries().isEmpty(), ClientHudState.entries().toString());
    }
}
