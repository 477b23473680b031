/*
 * Forwards each NeroColonies claim query straight to ColonyApi; ColoniesCompat loads it through
 * ServiceLoader and wraps it in a failure-recording guard.
 */
package za.co.weldedor.neroevents.compat.colonies;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import za.co.weldedor.nerocolonies.colony.ColonyApi;

/** Binds the NeroColonies seam to {@link ColonyApi}. */
public final class NeroColoniesBridge implements ColoniesBridge {

    @Override
    public boolean isClaimed(ServerLevel level, BlockPos pos) {
        // Exceptions are not caught here; the guard records them and switches the colony
        // integration off.
        return ColonyApi.isClaimed(level, pos);
    }
}
