/*
 * Starts a dedicated server twice in the same temporary directory, each run asking for the status
 * and then stopping. The first run must write the config file with the scheduler on. The test then
 * edits that file, and the second run must report the scheduler off, so the value is read from the
 * file at start.
 */
package za.co.weldedor.neroevents.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neroevents.Hosts;

/** The config file is written on the first start, and a changed value is used after a restart. */
class ConfigFileJobTest {
    @Test
    void writtenOnFirstStartAndChangedValueUsedAfterRestart(@TempDir Path dir) throws IOException {
        // Running "neroevents status" makes the scheduler state show in the output that the
        // assertion reads.
        String first = Hosts.start(dir, "net.minecraft.server.Main", "neroevents status", "stop");
        assertTrue(first.contains("Scheduler on:"), first);
        Path file = dir.resolve("run/config/neroevents.toml");
        String text = Files.readString(file);
        assertTrue(text.contains("schedulerEnabled = true"), text);

        // Only the one setting is replaced, so the rest of the written file is kept for the second
        // start.
        Files.writeString(file, text.replace("schedulerEnabled = true", "schedulerEnabled = false"));
        String second = Hosts.start(dir, "net.minecraft.server.Main", "neroevents status", "stop");
        assertTrue(second.contains("Scheduler off:"), second);
    }
}
