package za.co.weldedor.neroevents.storm;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.compat.nerospace.NerospaceBridge;
import za.co.weldedor.neroevents.event.PayloadTypes;

/**
 * Wires the two storm payloads into {@link PayloadTypes} - {@code solar_storm} and
 * {@code planetary_storm}, sharing one {@link ServerStormOps}. Without a Nerospace bridge the
 * storm payloads are never registered.
 */
public final class StormPayloads {
    private StormPayloads() {
    }

    /** Register the storm payloads against the live bridge. Idempotent. */
    public static synchronized void register(NerospaceBridge bridge) {
        // Presence of the solar ID makes repeat calls no-ops. synchronized keeps concurrent
        // callers from both registering.
        if (bridge == null || PayloadTypes.get(SolarStormPayload.ID).isPresent()) {
            return;
        }
        // Both payloads share this one ops instance.
        StormOps ops = new ServerStormOps(bridge);
        PayloadTypes.register(new SolarStormPayload(ops));
        PayloadTypes.register(new PlanetaryStormPayload(ops));
        NeroEventsCommon.LOGGER.info("[NeroEvents] storm payloads registered "
                + "(solar_storm, planetary_storm)");
    }
}
