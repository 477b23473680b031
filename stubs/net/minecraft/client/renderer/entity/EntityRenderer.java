// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer (the host is not served here): only
// the members this mod calls. The base culls by the view cone and fills position, light and camera distance.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Culls only by the view cone and never sets lightCoords, unlike Minecraft, which first checks
 * render distance and fills light from the world.
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        return frustum.isVisible(entity.getBoundingBox().inflate(0.5, 0.5, 0.5));
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.xo + (entity.getX() - entity.xo) * partialTick;
        state.y = entity.yo + (entity.getY() - entity.yo) * partialTick;
        state.z = entity.zo + (entity.getZ() - entity.zo) * partialTick;
        Vec3 camera = Minecraft.getInstance().gameRenderer.cameraPosition();
        state.distanceToCameraSq = entity.distanceToSqr(camera.x, camera.y, camera.z);
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
