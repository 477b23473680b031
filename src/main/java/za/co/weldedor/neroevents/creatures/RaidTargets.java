package za.co.weldedor.neroevents.creatures;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;

import za.co.weldedor.neroevents.event.ServerPayloadContext;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;

/**
 * Registry of {@link RaidTargetProvider}s, consulted in order.
 *
 * <p>Thread-safe through one {@link CopyOnWriteArrayList}. Registration order is
 * iteration order, so the first claim wins.
 */
public final class RaidTargets {
    /**
     * pick walks a snapshot of this list, so a registration made during a pick does not change
     * that pick.
     */
    private static final List<RaidTargetProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private RaidTargets() {
    }

    public static void register(final RaidTargetProvider provider) {
        // A null provider is ignored. Duplicates are not filtered, so a provider registered twice
        // is asked twice.
        if (provider != null) {
            PROVIDERS.add(provider);
        }
    }

    /**
     * @return the first provider's approach anchor, or empty when none wants the raid
     */
    public static Optional<BlockPos> pick(final ServerPayloadContext ctx, final int spawnRadiusMax) {
        for (final RaidTargetProvider provider : PROVIDERS) {
            try {
                final Optional<BlockPos> anchor = provider.approachAnchor(ctx, spawnRadiusMax);
                // A provider returning null counts as not claiming the raid.
                if (anchor != null && anchor.isPresent()) {
                    return anchor;
                }
            } catch (RuntimeException | LinkageError failure) {
                // A failing provider must never abort the start.
                NeroEventsTelemetry.captureHandledException(
                        failure, "payload:waves", "start");
            }
        }
        // Empty when no provider claimed the raid or every provider threw.
        return Optional.empty();
    }

    /** For tests and for asking "is anyone listening". */
    public static int size() {
        return PROVIDERS.size();
    }

    /** For tests. */
    static void resetForTests() {
        // Clears every registration.
        PROVIDERS.clear();
    }
}
