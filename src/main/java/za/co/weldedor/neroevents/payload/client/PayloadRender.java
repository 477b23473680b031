/*
 * Stateless helpers shared by the payload renderers. Renderers resolve textures through
 * entityTexture, pack layer colours with argb and queue model layers with submitModel. Custom
 * geometry goes through scrolledBox or crossedSprite, which describe faces as quads and pass each
 * corner to vertex. The rotate helpers take degrees directly, while rad converts degrees for model
 * part rotation fields.
 */
package za.co.weldedor.neroevents.payload.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Small rendering utilities shared by the payload entity renderers: texture
 * lookup, colour packing, model submission, rotations and quad emission.
 */
final class PayloadRender {
    /**
     * Packed full-bright light value the renderers pass for their emissive layers.
     */
    static final int FULL_BRIGHT = 0x00F000F0;
    static final int REWARD_RGB = 0xF4C542;

    private PayloadRender() {
    }

    /**
     * e.g. "debris" resolves to neroevents:textures/entity/debris.png.
     */
    static net.minecraft.resources.Identifier entityTexture(String name) {
        return net.minecraft.resources.Identifier.fromNamespaceAndPath(
                "neroevents",
                "textures/entity/" + name + ".png");
    }

    static float rad(float degrees) {
        return degrees * ((float) Math.PI / 180.0F);
    }

    static int argb(int rgb, float alpha) {
        // Rounded and clamped to 0..255: 0.20 gives 51 (0x33), 0.60 gives 153 (0x99), and values
        // outside 0..1 saturate instead of spilling into the colour bits.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
        // Any alpha byte already in rgb is masked off and replaced.
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    static <S extends EntityRenderState> void submitModel(SubmitNodeCollector collector,
                                                          EntityModel<S> model,
                                                          S state,
                                                          PoseStack poseStack,
                                                          RenderType renderType,
                                                          int light,
                                                          int color) {
        // Model layers all go to order 0 with no overlay tint, leaving callers to choose render
        // type, light and colour.
        collector.order(0).submitModel(model, state, poseStack, renderType, light,
                OverlayTexture.NO_OVERLAY, color);
    }

    static void rotateY(PoseStack poseStack, float degrees) {
        poseStack.rotate(Axis.YP.rotationDegrees(degrees));
    }

    static void rotateX(PoseStack poseStack, float degrees) {
        poseStack.rotate(Axis.XP.rotationDegrees(degrees));
    }

    static void rotateZ(PoseStack poseStack, float degrees) {
        poseStack.rotate(Axis.ZP.rotationDegrees(degrees));
    }

    static void vertex(VertexConsumer c, PoseStack.Pose pose,
                       float x, float y, float z,
                       float u, float v,
                       float nx, float ny, float nz,
                       int argb, int light) {
        // The packed colour splits into red from bits 16..23, green 8..15, blue 0..7 and alpha
        // from the top byte via an unsigned shift; attributes follow in the order position,
        // colour, UV, overlay, light, normal.
        c.addVertex(pose, x, y, z)
                .setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    static void quad(VertexConsumer c, PoseStack.Pose pose,
                     float nx, float ny, float nz,
                     float ax, float ay, float az,
                     float bx, float by, float bz,
                     float cx, float cy, float cz,
                     float dx, float dy, float dz,
                     float u0, float v0, float u1, float v1,
                     int argb, int light) {
        // Corners a, b, c, d get UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1) in that winding, and all
        // four share one normal.
        vertex(c, pose, ax, ay, az, u0, v0, nx, ny, nz, argb, light);
        vertex(c, pose, bx, by, bz, u1, v0, nx, ny, nz, argb, light);
        vertex(c, pose, cx, cy, cz, u1, v1, nx, ny, nz, argb, light);
        vertex(c, pose, dx, dy, dz, u0, v1, nx, ny, nz, argb, light);
    }

    /**
     * Draws a rectangular prism whose faces all sample the same 0.25-tall V
     * band starting at {@code v0}.
     */
    static void scrolledBox(VertexConsumer c, PoseStack.Pose pose,
                            float hx, float hy, float hz,
                            float v0, int argb, int light) {
        // Every face spans U 0..1 over the same V band, so changing v0 scrolls all six faces
        // together; v0 at or below 0.75 keeps the band inside the texture.
        float v1 = v0 + 0.25F;
        // Faces are top, bottom, -Z, +Z, -X and +X, all centred on the origin with half sizes hx,
        // hy, hz.
        quad(c, pose, 0.0F, 1.0F, 0.0F, -hx, hy, -hz, -hx, hy, hz, hx, hy, hz, hx, hy, -hz, 0.0F, v0, 1.0F, v1, argb, light);
        quad(c, pose, 0.0F, -1.0F, 0.0F, -hx, -hy, -hz, hx, -hy, -hz, hx, -hy, hz, -hx, -hy, hz, 0.0F, v0, 1.0F, v1, argb, light);
        quad(c, pose, 0.0F, 0.0F, -1.0F, hx, hy, -hz, -hx, hy, -hz, -hx, -hy, -hz, hx, -hy, -hz, 0.0F, v0, 1.0F, v1, argb, light);
        quad(c, pose, 0.0F, 0.0F, 1.0F, -hx, hy, hz, hx, hy, hz, hx, -hy, hz, -hx, -hy, hz, 0.0F, v0, 1.0F, v1, argb, light);
        quad(c, pose, -1.0F, 0.0F, 0.0F, -hx, hy, -hz, -hx, hy, hz, -hx, -hy, hz, -hx, -hy, -hz, 0.0F, v0, 1.0F, v1, argb, light);
        quad(c, pose, 1.0F, 0.0F, 0.0F, hx, hy, hz, hx, hy, -hz, hx, -hy, -hz, hx, -hy, hz, 0.0F, v0, 1.0F, v1, argb, light);
    }

    /**
     * Crossed-quad (X-shape) sprite: two perpendicular vertical planes, each
     * drawn from both sides, standing on the origin.  The {@code frame} picks
     * one of the four 0.25-tall strip frames in {@code v0..v1}.
     */
    static void crossedSprite(VertexConsumer c, PoseStack.Pose pose,
                              float size, int frame, int argb, int light) {
        float h = size / 2.0F;
        // Only the low two bits are kept, so frames wrap: 5 selects frame 1 (V 0.25 to 0.5) and -1
        // selects frame 3.
        float v0 = (frame & 3) * 0.25F;
        float v1 = v0 + 0.25F;
        // The first two quads are the Z 0 plane seen from each side, the last two the X 0 plane;
        // each is size wide and rises from Y 0 to size.
        quad(c, pose, 0.0F, 0.0F, -1.0F, -h, size, 0.0F, h, size, 0.0F, h, 0.0F, 0.0F, -h, 0.0F, 0.0F, 0.0F, v0, 1.0F, v1, argb, light);
        quad(c, pose, 0.0F, 0.0F, 1.0F, h, size, 0.0F, -h, size, 0.0F, -h, 0.0F, 0.0F, h, 0.0F, 0.0F, 0.0F, v0, 1.0F, v1, argb, light);
        quad(c, pose, -1.0F, 0.0F, 0.0F, 0.0F, size, -h, 0.0F, size, h, 0.0F, 0.0F, h, 0.0F, 0.0F, -h, 0.0F, v0, 1.0F, v1, argb, light);
        quad(c, pose, 1.0F, 0.0F, 0.0F, 0.0F, size, h, 0.0F, size, -h, 0.0F, 0.0F, -h, 0.0F, 0.0F, h, 0.0F, v0, 1.0F, v1, argb, light);
    }
}
