package za.co.weldedor.neroevents.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neroevents.Hosts;

/** A running event survives a stop and start of the game on the same world and carries on where it was. */
class EventRestartJobTest {
    private static final String CLIENT = "net.minecraft.client.main.Main";

    @Test
    void activeDebugMarkerResumesWithItsCountAndFinishes(@TempDir Path dir) {
        // Announced for 200 ticks, then it counts 400 active ticks; the stop comes about halfway.
        String first = Hosts.start(dir, CLIENT, "/neroevents start neroevents:core/debug_marker", "wait 400", "quit");
        assertTrue(first.contains("ANNOUNCED → ACTIVE"), first);
        assertFalse(first.contains("RESOLVING"), first);

        // Only the saved count lets it finish within 250 more ticks.
        String second = Hosts.start(dir, CLIENT, "wait 250", "/neroevents status", "quit");
        assertTrue(second.contains("(restart) → ACTIVE"), second);
        assertTrue(second.contains("ACTIVE → RESOLVING (success)"), second);
        assertTrue(second.contains("neroevents:core/debug_marker — done: success"), second);
    }
}
