package za.co.weldedor.neroevents.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Holder for feature-renderer types used by the render bridges.
 */
public final class ModelFeatureRenderer {

    /**
     * The private constructor blocks instances; the class exists only to hold the nested types.
     */
    private ModelFeatureRenderer() {}

    /** Block-breaking overlay passed to {@code extractRenderState}; may be ignored. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {}

}
