// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.map.MapArea (not served here): a shape on a layer.
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public sealed interface MapArea {
    String id();

    Identifier layer();

    record Circle(String id, Identifier layer, ResourceKey<Level> dimension, MapAreaStyle style,
                  int centerX, int centerZ, int radius) implements MapArea {}
}
