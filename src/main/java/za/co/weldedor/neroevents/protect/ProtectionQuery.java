package za.co.weldedor.neroevents.protect;

import za.co.weldedor.neroevents.event.world.WorldView;

/**
 * Makes protection evaluations over a world. A seam: tests hand the engine and payloads a fixed
 * query instead of the live chain.
 */
@FunctionalInterface
public interface ProtectionQuery {

    ProtectionEvaluation evaluation(WorldView world);

    /**
     * The registered {@link ProtectionSources} chain. It is read when each evaluation is made, so
     * a query taken at mod construction sees sources registered later.
     */
    static ProtectionQuery live() {
        return world -> new ProtectionEvaluation(world, ProtectionSources.chain());
    }
}
