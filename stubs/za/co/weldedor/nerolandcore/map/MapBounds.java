// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.map.MapBounds (not served here): the block rectangle a map view covers.
package za.co.weldedor.nerolandcore.map;

public record MapBounds(int minX, int minZ, int maxX, int maxZ) {
    public boolean contains(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /** Whether a circle reaches into the rectangle. */
    public boolean touches(int x, int z, int radius) {
        long dx = x - Math.max(minX, Math.min(x, maxX));
        long dz = z - Math.max(minZ, Math.min(z, maxZ));
        return dx * dx + dz * dz <= (long) radius * radius;
    }
}
