package za.co.weldedor.neroevents.compat.colonies;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** The seam through which NeroEvents reaches NeroColonies. */
public interface ColoniesBridge {

    /** Whether {@code pos} in {@code level} is claimed by a colony. */
    boolean isClaimed(ServerLevel level, BlockPos pos);
}
