// Stand-in for nerospace's za.co.weldedor.nerospace.api.NerospaceStations (not served here): the stations built (/nerospace station add).
package za.co.weldedor.nerospace.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public final class NerospaceStations {
    /** Blocks around a station (horizontally, and up to this far above or below) that are pressurised. */
    public static final int RADIUS = 12;
    private static final List<StationInfo> STATIONS = new CopyOnWriteArrayList<>();

    private NerospaceStations() {}

    public static List<StationInfo> all(MinecraftServer server) {
        return List.copyOf(STATIONS);
    }

    public static void add(StationInfo station) {
        STATIONS.removeIf(s -> s.name().equals(station.name()));
        STATIONS.add(station);
    }

    public static boolean remove(String name) {
        return STATIONS.removeIf(s -> s.name().equals(name));
    }
}
