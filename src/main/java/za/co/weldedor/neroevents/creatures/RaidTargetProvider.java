package za.co.weldedor.neroevents.creatures;

import java.util.Optional;

import net.minecraft.core.BlockPos;

import za.co.weldedor.neroevents.event.ServerPayloadContext;

/**
 * Supplies a raid's approach anchor - the point the pirates fall in from.
 *
 * <p>neroevents owns this contract and integrations register through
 * {@link RaidTargets}.
 *
 * <p>Implementations must be cheap - they run on the tick that starts a wave.
 */
public interface RaidTargetProvider {
    /** A stable id for logs - where the anchor came from. */
    String id();

    /**
     * The approach anchor, or empty when this source does not claim the raid.
     *
     * <p>{@code spawnRadiusMax} is handed in by the raid, not chosen here.
     */
    Optional<BlockPos> approachAnchor(ServerPayloadContext ctx, int spawnRadiusMax);
}
