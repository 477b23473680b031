// Stand-in for Minecraft's net.minecraft.client.renderer.feature.ModelFeatureRenderer (the host is not served here): only the members this mod calls.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    /** The block-breaking overlay handed to block-entity renderers. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
