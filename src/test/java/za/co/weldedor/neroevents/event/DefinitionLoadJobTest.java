package za.co.weldedor.neroevents.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;

/** G6: the shipped data pack loads clean at the start; a bad value in a datapack file is reported, not fatal. */
class DefinitionLoadJobTest {
    private static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.server();
    }

    @Test
    void shippedDefinitionsLoadWithoutIssues() {
        String out = Hosts.run(host, "neroevents definitions");
        assertTrue(out.contains("12 event definition(s) loaded (load 1), 0 issue(s)"), out);
        assertTrue(EventDefinitions.issuesForServer(host.server).isEmpty());
    }

    @Test
    void badValuesAreReportedNotFatal() throws IOException {
        Identifier id = Identifier.fromNamespaceAndPath("test", "bad");
        JsonObject marker = JsonParser.parseString(new String(DefinitionLoadJobTest.class.getResourceAsStream(
                "/data/neroevents/neroevents/events/core/debug_marker.json").readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        marker.addProperty("cooldown_ticks", -5);
        List<ValidationIssue> issues = new ArrayList<>();
        // A bad value where the field has a default is ignored with an issue; the definition loads.
        assertTrue(EventDefinitions.parse(id, marker, issues).isPresent(), issues.toString());
        assertEquals(1, issues.size(), issues.toString());
        assertFalse(issues.get(0).dropped());

        // A missing required field drops only that definition.
        marker.remove("weight");
        issues.clear();
        assertEquals(Optional.empty(), EventDefinitions.parse(id, marker, issues));
        assertTrue(issues.get(0).dropped(), issues.toString());
    }
}
