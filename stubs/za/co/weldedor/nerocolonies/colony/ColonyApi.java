// Stand-in for nerocolonies' za.co.weldedor.nerocolonies.colony.ColonyApi (not served here): colonies founded with /nerocolonies found,
// each claiming the blocks within its radius (horizontally) of its centre.
package za.co.weldedor.nerocolonies.colony;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

public final class ColonyApi {
    private static final List<Colony> COLONIES = new CopyOnWriteArrayList<>();

    private ColonyApi() {}

    public record Colony(String name, Identifier dimension, BlockPos centre, int radius) {
        boolean claims(Identifier dim, BlockPos pos) {
            long dx = pos.getX() - centre.getX(), dz = pos.getZ() - centre.getZ();
            return dimension.equals(dim) && dx * dx + dz * dz <= (long) radius * radius;
        }
    }

    public static boolean isClaimed(ServerLevel level, BlockPos pos) {
        Identifier dim = level.dimension().identifier();
        return COLONIES.stream().anyMatch(c -> c.claims(dim, pos));
    }

    public static void found(Colony colony) {
        COLONIES.removeIf(c -> c.name().equals(colony.name()));
        COLONIES.add(colony);
    }

    public static List<Colony> all() {
        return List.copyOf(COLONIES);
    }
}
