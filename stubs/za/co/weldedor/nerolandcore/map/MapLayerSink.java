// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.map.MapLayerSink (not served here): where a provider sends what it draws.
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;

public interface MapLayerSink {
    /** Whether the layer has reached the host's marker limit. */
    boolean isFull(Identifier layer);

    void marker(MapMarker marker);

    void area(MapArea area);
}
