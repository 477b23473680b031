// Stand-in for Minecraft's net.minecraft.client.renderer.OrderedSubmitNodeCollector (the host is not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface OrderedSubmitNodeCollector {
    <S extends EntityRenderState> void submitModel(EntityModel<? super S> model, S state, PoseStack poseStack,
                                                   RenderType renderType, int light, int overlay, int color);

    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer);
}
