// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.map.MapLayerRegistry (not served here): holds the layer providers and answers the host's
// query for a dimension and bounds (the console's /weldedor map query), with a marker limit per layer.
package za.co.weldedor.nerolandcore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class MapLayerRegistry {
    private static final List<MapLayerProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private MapLayerRegistry() {}

    public static void register(MapLayerProvider provider) {
        PROVIDERS.add(provider);
    }

    public static List<MapLayerProvider> providers() {
        return List.copyOf(PROVIDERS);
    }

    /** What every provider draws in the bounds (at most {@code limit} markers and areas per layer), plus the badges of that dimension. */
    public static Result query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, int limit) {
        Result result = new Result(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        Map<Identifier, Integer> counts = new HashMap<>();
        MapLayerSink sink = new MapLayerSink() {
            @Override
            public boolean isFull(Identifier layer) {
                return counts.getOrDefault(layer, 0) >= limit;
            }

            @Override
            public void marker(MapMarker m) {
                if (!isFull(m.layer()) && m.dimension() == dimension && bounds.contains(m.pos().getX(), m.pos().getZ())) {
                    counts.merge(m.layer(), 1, Integer::sum);
                    result.markers().add(m);
                }
            }

            @Override
            public void area(MapArea a) {
                if (isFull(a.layer())) return;
                if (a instanceof MapArea.Circle c && (c.dimension() != dimension || !bounds.touches(c.centerX(), c.centerZ(), c.radius()))) return;
                counts.merge(a.layer(), 1, Integer::sum);
                result.areas().add(a);
            }
        };
        for (MapLayerProvider provider : PROVIDERS) {
            provider.query(viewer, dimension, bounds, sink);
            provider.dimensionBadges(viewer).stream().filter(b -> b.dimension() == dimension).forEach(result.badges()::add);
        }
        return result;
    }

    public record Result(List<MapMarker> markers, List<MapArea> areas, List<MapDimensionBadge> badges) {}
}
