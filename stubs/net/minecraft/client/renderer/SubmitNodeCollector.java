// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector (the host is not served here): only
// the members this mod calls. Nothing reaches a GPU: submissions are counted (models, boxes, geometry, vertices)
// and custom geometry is run against a counting vertex sink.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector implements OrderedSubmitNodeCollector {
    public int models;
    public int cubes;
    public int geometry;
    public int vertices;
    private final VertexConsumer sink = new VertexConsumer() {
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            vertices++;
            return this;
        }

        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        public VertexConsumer setLight(int light) {
            return this;
        }

        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }
    };

    /**
     * The order is ignored and this collector is returned, unlike the game, which keeps a separate
     * bucket for each order value.
     */
    public OrderedSubmitNodeCollector order(int order) {
        return this;
    }

    @Override
    public <S extends EntityRenderState> void submitModel(EntityModel<? super S> model, S state, PoseStack poseStack,
                                                          RenderType renderType, int light, int overlay, int color) {
        models++;
        cubes += model.root().visibleCubes();
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        geometry++;
        // Custom geometry runs at once into a vertex counter; the game stores it and draws it
        // later.
        renderer.render(poseStack.last(), sink);
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
