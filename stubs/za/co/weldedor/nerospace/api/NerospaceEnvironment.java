// Stand-in for nerospace's za.co.weldedor.nerospace.api.NerospaceEnvironment (not served here): inside a station's radius the air is
// PRESSURIZED, elsewhere it is the planet's own atmosphere, and off any planet VACUUM; unloaded chunks read as not loaded.
package za.co.weldedor.nerospace.api;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

public final class NerospaceEnvironment {
    private NerospaceEnvironment() {}

    public static EnvironmentSnapshot at(ServerLevel level, BlockPos pos) {
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            return new EnvironmentSnapshot(false, EnvironmentSnapshot.Atmosphere.VACUUM);
        }
        Identifier dimension = level.dimension().identifier();
        int r = NerospaceStations.RADIUS;
        for (StationInfo s : NerospaceStations.all(level.getServer())) {
            BlockPos p = s.position();
            if (s.dimension().equals(dimension) && Math.abs(p.getX() - pos.getX()) <= r && Math.abs(p.getY() - pos.getY()) <= r
                    && Math.abs(p.getZ() - pos.getZ()) <= r) {
                return new EnvironmentSnapshot(true, EnvironmentSnapshot.Atmosphere.PRESSURIZED);
            }
        }
        return new EnvironmentSnapshot(true, NerospacePlanets.planet(dimension)
                .map(NerospacePlanets.Planet::atmosphere).orElse(EnvironmentSnapshot.Atmosphere.VACUUM));
    }
}
