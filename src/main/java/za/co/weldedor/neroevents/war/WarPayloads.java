package za.co.weldedor.neroevents.war;

import za.co.weldedor.neroevents.compat.factions.FactionsBridge;
import za.co.weldedor.neroevents.event.PayloadTypes;

/**
 * Registers the faction war payload with {@link PayloadTypes}, binding it to
 * the given {@link FactionsBridge}.
 */
public final class WarPayloads {

    private WarPayloads() {}

    /** Idempotent. A {@code null} bridge registers nothing. */
    public static synchronized void register(FactionsBridge bridge) {
        if (bridge == null) return;
        // The bridge is rebound on every call, even when the payload type already exists.
        FactionWarPayload.bridge(bridge);
        // This check keeps a repeat call from registering the same ID twice.
        if (PayloadTypes.get(FactionWarPayload.ID).isEmpty()) {
            PayloadTypes.register(new FactionWarPayload());
        }
    }
}
