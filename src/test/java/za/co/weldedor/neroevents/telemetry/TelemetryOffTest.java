package za.co.weldedor.neroevents.telemetry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.sentry.Sentry;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.config.NeroEventsConfig;

/** Telemetry: on in the config by default, yet without a DSN it never starts, so nothing is ever sent. */
class TelemetryOffTest {
    @Test
    void withoutADsnTelemetryNeverStarts() {
        assertTrue(NeroEventsConfig.isTelemetryEnabled());
        NeroEventsTelemetry.init();
        assertFalse(Sentry.isEnabled());
    }
}
