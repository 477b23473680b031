/*
 * Drives the client start through chat commands. The gallery capture is run until it reports done,
 * and its screenshot files are counted. Renderer stats are then printed, reset and printed again.
 * All steps share the single host booted for the class, so later checks see the state earlier
 * steps left behind.
 */
package za.co.weldedor.neroevents.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;

/** The client commands typed into chat on the client start. */
class ClientCommandsJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() {
        // Hosts.client wipes run/ first, so the screenshot count below sees only this run's files.
        host = Hosts.client();
    }

    @Test
    void galleryCaptureBuildsTheGalleryAndWritesEveryShotThenRenderStatsPrintAndReset() throws IOException {
        String out = Hosts.run(host, "/nsevgallery capture");
        assertTrue(out.contains("rebuilding the gallery here, time=night, 35 shots"), out);
        // Polls up to 80 × 50 = 4000 ticks, appending each stretch's output, until the done line
        // appears.
        for (int i = 0; i < 80 && !out.contains("gallery capture done"); i++) out += Hosts.tick(host, 50);
        assertTrue(out.contains("Event Gallery built behind you: 9 stations."), out);
        assertTrue(out.contains("NeroEvents gallery capture done: see screenshots/neroevents/."), out);
        try (Stream<Path> shots = Files.list(Path.of("run/screenshots/neroevents"))) {
            // This must equal the 35 shots the capture announced at its start.
            assertEquals(35, shots.filter(p -> p.toString().endsWith(".png")).count());
        }

        String stats = Hosts.run(host, "/nsevrender");
        // (?s) lets .* span lines, and the nonzero leading digit requires at least one war beacon
        // to have been drawn.
        assertTrue(stats.matches("(?s).*renderer stats over 200 frames.*war beacons [1-9].*"), stats);
        assertTrue(Hosts.run(host, "/nsevrender reset").contains("NeroEvents renderer stats reset."));
        // After the reset the frame count starts again from zero.
        assertTrue(Hosts.run(host, "/nsevrender").contains("renderer stats over 0 frames"));
    }
}
