/*
 * Runs a full server start twice, in separate folders, with a local HTTP listener as the report
 * endpoint. main is given to Hosts.start as the entry point, so each run subscribes a throwing
 * signal listener before the game's own main. The start command then emits a signal that makes
 * that listener fail. The first run expects the failure report at the listener; the second writes
 * a config that turns telemetry off and expects the failure only in the log.
 */
package za.co.weldedor.neroevents.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.event.EventSignals;

/**
 * Telemetry on (the default) with a DSN that points at a listener on 127.0.0.1: a failure that the mod captures
 * (another mod's signal listener that throws) arrives with the versions the setting's text promises and no module list;
 * with {@code telemetryEnabled = false} nothing arrives.
 */
class TelemetryJobTest {
    private static final String START = "neroevents start neroevents:core/debug_marker minecraft:overworld 300 65 300";

    /** The server start with one more listener on the signal stream, which always fails. */
    public static void main(String[] args) {
        // The listener throws on every signal, so a signal from the start command is enough to
        // produce the failure.
        EventSignals.subscribe(signal -> {
            throw new IllegalStateException("listener failed");
        });
        net.minecraft.server.Main.main(args);
    }

    @Test
    void aCapturedFailureArrivesWithThePromisedVersionsAndNothingWhenOff(@TempDir Path dir) throws IOException {
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port on the loopback address; the real port is read
        // back when the DSN is built.
        HttpServer listener = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        listener.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            // Gzip-compressed bodies are unpacked before being stored, so the checks can search
            // plain text.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) body = new GZIPInputStream(body);
            // The handler runs on the HTTP server's threads while the test reads the list, which
            // is why a CopyOnWriteArrayList holds it.
            received.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        listener.start();
        // The DSN is a system property, so it stays set for the second run too; only the config
        // file differs between the runs.
        System.setProperty("neroevents.telemetry.dsn", "http://key@127.0.0.1:" + listener.getAddress().getPort() + "/1");
        try {
            Hosts.start(dir.resolve("on"), TelemetryJobTest.class.getName(), START, "stop");
            String sent = String.join("\n", received);
            assertTrue(sent.contains("listener failed") && sent.contains("\"operation\":\"signal_listener\""), sent);
            assertTrue(sent.contains("\"release\":\"neroevents@1.0.0\"") && sent.contains("\"minecraft\":\"26.3\"")
                    && sent.contains("\"loader\":\"Forge stand-in\"") && sent.contains("nerospace@0,")
                    && sent.contains("\"os\":\"" + System.getProperty("os.name") + " " + System.getProperty("os.version") + "\""), sent);
            assertFalse(sent.contains("\"modules\""), sent);

            received.clear();
            // The config is written before the second start so that run picks it up.
            Files.createDirectories(dir.resolve("off/run/config"));
            Files.writeString(dir.resolve("off/run/config/neroevents.toml"), "telemetryEnabled = false\n");
            String off = Hosts.start(dir.resolve("off"), TelemetryJobTest.class.getName(), START, "stop");
            // The failure is still logged with telemetry off; only the upload stops.
            assertTrue(off.contains("An event signal listener failed"), off);
            assertEquals(List.of(), received);
        } finally {
            // Stopping the listener in finally frees the port even when an assertion fails.
            listener.stop(0);
        }
    }
}
