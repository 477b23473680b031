package za.co.weldedor.neroevents.event;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * The registry of payload types, keyed by {@link PayloadType#id()}. Filled during common and
 * compat init, then frozen by the engine once the server ticks.
 */
public final class PayloadTypes {

    /** Read without a lock by the engine and the definition loader; written under the class lock. */
    private static final Map<Identifier, PayloadType<?, ?>> TYPES = new ConcurrentHashMap<>();
    private static volatile boolean frozen;

    private PayloadTypes() {}

    /**
     * Registers a type. Throws on a duplicate id and once the registry is frozen; the compat
     * installers guard the call.
     */
    public static synchronized void register(PayloadType<?, ?> type) {
        if (frozen) {
            throw new IllegalStateException("Payload type " + type.id() + " registered after the registry froze");
        }
        if (TYPES.putIfAbsent(type.id(), type) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
    }

    public static Optional<PayloadType<?, ?>> get(Identifier id) {
        return Optional.ofNullable(TYPES.get(id));
    }

    /** Closes registration. Called on every server tick, so it only sets a flag. */
    public static void freeze() {
        frozen = true;
    }
}
