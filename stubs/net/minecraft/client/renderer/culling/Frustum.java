// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum (the host is not served here): a view cone
// from the camera along its look direction.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Culls by a cone around the look direction, unlike Minecraft, which tests boxes against the view
 * matrices' clip planes.
 */
public class Frustum {
    private final Vec3 camera;
    private final double lx, ly, lz;
    private final double halfAngle;

    public Frustum(Vec3 camera, float yaw, float pitch, double fovDegrees) {
        this.camera = camera;
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        lx = -Math.sin(y) * Math.cos(p);
        ly = -Math.sin(p);
        lz = Math.cos(y) * Math.cos(p);
        halfAngle = Math.toRadians(fovDegrees) * 0.9;
    }

    public boolean isVisible(AABB box) {
        if (box.contains(camera.x, camera.y, camera.z)) return true;
        double dx = (box.minX + box.maxX) / 2 - camera.x, dy = (box.minY + box.maxY) / 2 - camera.y, dz = (box.minZ + box.maxZ) / 2 - camera.z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double radius = Math.max(box.maxX - box.minX, Math.max(box.maxY - box.minY, box.maxZ - box.minZ));
        double angle = Math.acos(Math.max(-1, Math.min(1, (dx * lx + dy * ly + dz * lz) / dist)));
        return angle <= halfAngle + Math.atan2(radius, dist);
    }
}
