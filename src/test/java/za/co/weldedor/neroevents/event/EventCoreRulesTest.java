/*
 * Rule tests that need no game host. The first checks that publishing a signal still reaches a
 * later listener after an earlier one throws. The second loads the shipped debug marker JSON,
 * spoils one field at a time and parses it. It checks which bad values fall back to a default with
 * an issue that is not dropped, and which make parse return empty with a dropped issue.
 */
package za.co.weldedor.neroevents.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** Signal delivery, the severity contract and the lenient definition fields. */
class EventCoreRulesTest {

    @Test
    void aThrowingListenerDoesNotStopTheOthers() {
        List<EventSignal> got = new ArrayList<>();
        // The throwing listener is subscribed first, so if the throw stopped delivery the
        // recording listener would get nothing.
        EventSignals.subscribe(s -> {
            throw new IllegalStateException("listener bug");
        });
        EventSignals.subscribe(got::add);
        EventSignal signal = new EventSignal(EventSignal.Kind.DONE, null, 5L);
        EventSignals.publish(signal);
        // Equality with a one-element list means the signal reached the second listener exactly
        // once.
        assertEquals(List.of(signal), got);
    }

    @Test
    void aBadValueFallsBackWhereTheFieldHasADefaultAndDropsWhereItHasNone() throws IOException {
        Identifier id = Identifier.fromNamespaceAndPath("test", "lenient");
        JsonObject marker = JsonParser.parseString(new String(EventCoreRulesTest.class.getResourceAsStream(
                "/data/neroevents/neroevents/events/core/debug_marker.json").readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        marker.addProperty("severity", "loud");
        marker.addProperty("cooldown_ticks", "soon");
        // A string where min_online expects a number; the parsed conditions must fall back to 1.
        marker.add("conditions", JsonParser.parseString("{\"min_online\": \"many\"}"));
        List<ValidationIssue> issues = new ArrayList<>();
        EventDefinition def = EventDefinitions.parse(id, marker, issues).orElseThrow();
        assertEquals(EventDefinition.DEFAULT_COOLDOWN_TICKS, def.cooldownTicks());
        assertEquals(1, def.conditions().minOnline());
        // An unknown severity is reported and the category's own is used.
        assertEquals(Severity.REWARD, def.severity());
        assertTrue(issues.stream().anyMatch(i -> i.key().equals("severity") && !i.dropped()), issues.toString());

        // An out-of-range value is reported as ignored and the default used; the definition loads.
        marker.addProperty("cooldown_ticks", -5);
        issues.clear();
        assertEquals(EventDefinition.DEFAULT_COOLDOWN_TICKS, EventDefinitions.parse(id, marker, issues).orElseThrow().cooldownTicks());
        assertTrue(issues.stream().anyMatch(i -> i.key().equals("cooldown_ticks") && !i.dropped()), issues.toString());

        // The weight has no default: a bad or missing one drops only this definition.
        marker.addProperty("weight", "heavy");
        // Severity and cooldown are still bad in the object here, yet only the weight decides that
        // parse returns empty.
        issues.clear();
        assertEquals(Optional.empty(), EventDefinitions.parse(id, marker, issues));
        // The first recorded issue must be a dropped one, even though other bad fields are still
        // present.
        assertTrue(issues.get(0).dropped(), issues.toString());
        // Removing weight entirely takes the missing-field path, which must also drop the
        // definition.
        marker.remove("weight");
        issues.clear();
        assertEquals(Optional.empty(), EventDefinitions.parse(id, marker, issues));
        assertTrue(issues.get(0).dropped(), issues.toString());
    }
}
