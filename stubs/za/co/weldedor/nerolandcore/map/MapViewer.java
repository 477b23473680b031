// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.map.MapViewer (not served here): who asks the map (the host's web map).
package za.co.weldedor.nerolandcore.map;

import net.minecraft.server.MinecraftServer;

@FunctionalInterface
public interface MapViewer {
    MinecraftServer server();
}
