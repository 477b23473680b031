/*
 * Registers the pirate raid, alien invasion and boss payload types with PayloadTypes, each built
 * on the same NeroCreatures bridge.
 */
package za.co.weldedor.neroevents.creatures;

import za.co.weldedor.neroevents.compat.creatures.CreaturesBridge;
import za.co.weldedor.neroevents.event.PayloadTypes;

/**
 * Registers the NeroCreatures-backed payloads.
 */
public final class CreaturePayloads {
    private CreaturePayloads() {
    }

    /** Does nothing without a bridge. */
    public static void register(final CreaturesBridge bridge) {
        // With a null bridge, none of the three types is registered.
        if (bridge == null) {
            return;
        }
        PayloadTypes.register(new PirateRaidPayload(bridge));
        PayloadTypes.register(new AlienInvasionPayload(bridge));
        PayloadTypes.register(new BossPayload(bridge));
    }
}
