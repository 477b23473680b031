/*
 * Adapts a three-phase render to the single-call render method of the vanilla block-entity
 * renderer interface. Each render call creates a state, extracts the block entity into it, stores
 * the light, and then submits it. The submit step gets a collector wrapping the buffer source and
 * a camera state holding the camera position.
 */
package za.co.weldedor.neroevents.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Bridge for the three-phase block-entity render:
 * {@code createRenderState} → {@code extractRenderState} → {@code submit}.
 */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> extends net.minecraft.client.renderer.blockentity.BlockEntityRenderer<T> {

    S createRenderState();

    default void extractRenderState(
            T blockEntity,
            S state,
            float partialTick,
            Vec3 cameraPosition,
            @Nullable ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderState.extractBase(blockEntity, state, crumblingOverlay);
    }

    void submit(S state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraState);

    /** Runs all three phases at once, drawing into the given buffer source; the overlay is not used. */
    @Override
    default void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                        int packedLight, int packedOverlay, Vec3 cameraPos) {
        submitVia(this, blockEntity, partialTick, poseStack, buffers, packedLight, cameraPos);
    }

    private static <T extends BlockEntity, S extends BlockEntityRenderState> void submitVia(
            BlockEntityRenderer<T, S> renderer, T blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, Vec3 cameraPos) {
        // A new state is created on every render call, so nothing carries over between calls.
        S state = renderer.createRenderState();
        // The crumbling overlay is always null on this path.
        renderer.extractRenderState(blockEntity, state, partialTick, cameraPos, null);
        // Assigned after extraction, so the caller's packed light overwrites any light value that
        // extractRenderState wrote.
        state.lightCoords = packedLight;
        renderer.submit(state, poseStack, new SubmitNodeCollector(buffers), new CameraRenderState(cameraPos));
    }

}
