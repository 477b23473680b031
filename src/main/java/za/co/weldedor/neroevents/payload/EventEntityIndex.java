package za.co.weldedor.neroevents.payload;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Entity → active-instance index. Maps spawned event entities to their owning
 * instance so credit, cleanup, rewards and status can be looked up by
 * {@code instanceId}.
 *
 * <p>This class only owns the map. The index is single-server scoped:
 * {@link #resetForServer} clears it when a different server instance is seen so
 * ids never leak across servers.
 */
public final class EventEntityIndex {
    /**
     * ConcurrentHashMap rejects null keys and values, which is why every public entry point
     * returns early on a null id instead of passing it through.
     */
    private static final Map<UUID, UUID> BY_ENTITY = new ConcurrentHashMap<>();
    private static WeakReference<Object> owner = new WeakReference<>(null);

    private EventEntityIndex() {
    }

    /** Record that {@code entity} belongs to {@code instance}. */
    public static void bind(UUID entity, UUID instance) {
        if (entity == null || instance == null) return;
        BY_ENTITY.put(entity, instance);
    }

    /** Forget an entity. */
    public static void unbind(UUID entity) {
        if (entity == null) return;
        BY_ENTITY.remove(entity);
    }

    /** The owning instance of {@code entity}, if it is a tracked event entity. */
    public static Optional<UUID> instanceOf(UUID entity) {
        if (entity == null) return Optional.empty();
        return Optional.ofNullable(BY_ENTITY.get(entity));
    }

    /** Drop every entry bound to an ended instance. */
    public static void clearInstance(UUID instance) {
        if (instance == null) return;
        // Removing through the values view deletes the whole map entry. This scans every tracked
        // entity, so the cost grows with the index size.
        BY_ENTITY.values().removeIf(instance::equals);
    }

    /** Drop all entries owned by a different server. */
    public static void resetForServer(MinecraftServer server) {
        resetForIdentity(server);
    }

    static synchronized void resetForIdentity(@Nullable Object server) {
        // Compared by identity, not equals. Once the previous server has been collected the weak
        // referent reads null, so any non-null server then clears the map. Passing the same server
        // again keeps the entries.
        if (owner.get() != server) {
            BY_ENTITY.clear();
            owner = new WeakReference<>(server);
        }
    }

    public static int size() {
        return BY_ENTITY.size();
    }

    // Test-only reset.
    static synchronized void resetForTests() {
        BY_ENTITY.clear();
        owner = new WeakReference<>(null);
    }
}
