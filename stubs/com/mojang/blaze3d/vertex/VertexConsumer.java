// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer (the host is not served here): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** Receives the vertices a renderer emits; each setter returns this for chaining. */
public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
