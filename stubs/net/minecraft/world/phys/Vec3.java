// Stand-in for Minecraft's net.minecraft.world.phys.Vec3 (the host is not served here): only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x, y, z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public static Vec3 atCenterOf(BlockPos pos) { return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5); }

    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public double distanceToSqr(Vec3 o) { double dx = x - o.x, dy = y - o.y, dz = z - o.z; return dx * dx + dy * dy + dz * dz; }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }
    public boolean closerThan(Vec3 o, double d) { return distanceToSqr(o) < d * d; }

    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
