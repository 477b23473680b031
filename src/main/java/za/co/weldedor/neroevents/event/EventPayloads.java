package za.co.weldedor.neroevents.event;

import za.co.weldedor.neroevents.payload.debris.DebrisCrashPayload;
import za.co.weldedor.neroevents.payload.meteor.MeteorShowerPayload;
import za.co.weldedor.neroevents.payload.registry.CorePayloadBlockEntities;
import za.co.weldedor.neroevents.payload.registry.CorePayloadBlocks;
import za.co.weldedor.neroevents.payload.registry.CorePayloadEntities;
import za.co.weldedor.neroevents.payload.registry.CorePayloadItems;
import za.co.weldedor.neroevents.payload.supply.SupplyDropPayload;
import za.co.weldedor.neroevents.protect.ProtectionSources;

/**
 * Registers all built-in event payload types.
 *
 * <p>Add one line per payload in {@link #init()}.
 */
public final class EventPayloads {

    private static boolean initialised = false;

    private EventPayloads() {}

    /**
     * Registers all built-in payloads and related world infrastructure.
     * Safe to call more than once — the second call is a no-op.
     */
    public static synchronized void init() {
        // Being synchronized means concurrent callers register only once. The flag is set before
        // the registrations run, so if one throws, a later call will not retry it.
        if (initialised) return;
        initialised = true;

        // The blocks and block entities are registered before the payload types listed below.
        CorePayloadBlocks.init();
        CorePayloadBlockEntities.init();

        CorePayloadEntities.init();
        CorePayloadItems.init();

        PayloadTypes.register(new DebugMarkerPayload());
        PayloadTypes.register(new SupplyDropPayload());
        PayloadTypes.register(new MeteorShowerPayload());
        PayloadTypes.register(new DebrisCrashPayload());

        ProtectionSources.initBuiltIn();
    }
}
