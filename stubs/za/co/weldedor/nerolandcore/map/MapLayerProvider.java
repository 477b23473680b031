// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.map.MapLayerProvider (not served here): a mod's web-map layers.
package za.co.weldedor.nerolandcore.map;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface MapLayerProvider {
    String modId();

    List<MapLayerInfo> layers();

    /** Sends this provider's markers and areas for the dimension to the sink. */
    void query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, MapLayerSink sink);

    List<MapDimensionBadge> dimensionBadges(MapViewer viewer);
}
