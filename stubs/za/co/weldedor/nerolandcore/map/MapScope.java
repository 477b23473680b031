// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.map.MapScope (not served here): who may see a layer.
package za.co.weldedor.nerolandcore.map;

public enum MapScope {
    PUBLIC
}
