/*
 * Draws falling debris entities as a small tumbling wreck model with a flickering emissive
 * overlay. Each frame shouldRender culls by distance and frustum. extractRenderState then copies
 * tick age, a per-entity seed and a glow alpha into a State, and submit poses the shared model
 * from that State and queues two layers. RenderBudget is told about each culled, drawn and timed
 * debris along the way, while Model builds the part tree once and spins its root part from the
 * State's age and seed.
 */
package za.co.weldedor.neroevents.payload.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.client.fx.RenderBudget;
import za.co.weldedor.neroevents.payload.debris.DebrisEntity;

/**
 * Client entity renderer for falling debris.
 * <p>
 * The base model is drawn with an emissive glow layer on top whose alpha
 * flickers between bright and dim per tick.
 */
public class DebrisRenderer extends EntityRenderer<DebrisEntity, DebrisRenderer.State> {
    /**
     * Limit in blocks; shouldRender compares squared values, so the actual test is against 96 * 96
     * = 9216.
     */
    static final double VIEW_DISTANCE = 96.0D;

    private static final Identifier TEXTURE = PayloadRender.entityTexture("debris");
    private static final Identifier GLOW = PayloadRender.entityTexture("debris_glow");
    private final Model model;

    public DebrisRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new Model(Model.createBodyLayer().bakeRoot());
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRender(DebrisEntity debris, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        // The cheap squared-distance test runs first and short-circuits, so the superclass frustum
        // check is only reached for debris within 96 blocks.
        boolean drawn = debris.distanceToSqr(camX, camY, camZ) <= VIEW_DISTANCE * VIEW_DISTANCE
                && super.shouldRender(debris, frustum, camX, camY, camZ, partialTick);
        if (!drawn) {
            RenderBudget.culled();
        }
        return drawn;
    }

    @Override
    public void extractRenderState(DebrisEntity debris, State state, float partialTick) {
        RenderBudget.frame(debris.level().getGameTime(), partialTick);
        RenderBudget.drawn(RenderBudget.Kind.DEBRIS);
        super.extractRenderState(debris, state, partialTick);
        // Age includes the partial tick so rotation advances smoothly between ticks instead of
        // stepping once per tick.
        state.age = debris.tickCount + partialTick;
        // floorMod keeps the seed in 0..359 even when the UUID hash is negative, e.g. a hash of
        // -10 gives 350; it offsets the tumble angle so pieces spawned together do not rotate in
        // step.
        state.seed = Math.floorMod(debris.getUUID().hashCode(), 360);
        // Multiplication binds tighter than XOR, so this is (tickCount * a) XOR (id * b), with
        // both products wrapping on overflow; mixing in the id keeps different debris from
        // flickering together.
        int flicker = debris.tickCount * -1640531535 ^ debris.getId() * -2048144789;
        // floorMod maps the possibly negative mix to 0..99, so 30 of 100 values give full glow and
        // the rest the dim 0.20; since the input ignores partialTick, the alpha holds for a whole
        // tick.
        state.glowAlpha = Math.floorMod(flicker, 100) < 30 ? 1.0F : 0.20F;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        long budgetStart = RenderBudget.start();
        poseStack.pushPose();
        // Model parts are laid out with Y pointing down, so X and Y are negated to stand the mesh
        // upright; flipping two axes is a half turn about Z, not a mirror.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        // After the flip a negative Y moves up, lifting the model 0.6125 blocks; the root's
        // 5-pixel (0.3125-block) offset then points down, leaving the tumble pivot 0.3 blocks
        // above the entity origin.
        poseStack.translate(0.0F, -0.6125F, 0.0F);
        this.model.setupAnim(state);
        PayloadRender.submitModel(collector, model, state, poseStack, model.renderType(TEXTURE),
                state.lightCoords, 0xFFFFFFFF);
        // Same posed model again at full brightness so the glow shows in the dark; only its alpha
        // varies, 1.0 or 0.20 as chosen in extractRenderState.
        PayloadRender.submitModel(collector, model, state, poseStack,
                RenderTypes.entityTranslucentEmissive(GLOW), PayloadRender.FULL_BRIGHT,
                PayloadRender.argb(0xFFFFFF, state.glowAlpha));
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
        RenderBudget.stop(budgetStart);
    }

    public static class State extends EntityRenderState {
        float age;
        float seed;
        float glowAlpha;
    }

    static final class Model extends EntityModel<State> {
        private final ModelPart fragment;

        Model(ModelPart root) {
            super(root);
            this.fragment = root.getChild("root");
        }

        static LayerDefinition createBodyLayer() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot().addOrReplaceChild("root",
                    CubeListBuilder.create(), PartPose.offset(0.0F, 5.0F, 0.0F));
            PartDefinition plate = root.addOrReplaceChild("plate_a",
                    CubeListBuilder.create().texOffs(0, 0)
                            .addBox(-8.0F, -1.0F, -5.0F, 16.0F, 2.0F, 10.0F),
                    PartPose.ZERO);
            // Attached to plate_a rather than root, so it inherits plate_a's pose and starts 6
            // pixels along X, tilted 15 degrees about X.
            plate.addOrReplaceChild("plate_b", CubeListBuilder.create().texOffs(0, 12)
                            .addBox(-2.0F, -1.0F, -5.0F, 12.0F, 2.0F, 10.0F),
                    PartPose.offsetAndRotation(6.0F, 0.0F, 0.0F, PayloadRender.rad(15.0F), 0.0F, 0.0F));
            root.addOrReplaceChild("strut", CubeListBuilder.create().texOffs(0, 24)
                            .addBox(-1.0F, -12.0F, -1.0F, 2.0F, 14.0F, 2.0F),
                    PartPose.offsetAndRotation(-4.0F, 0.0F, 3.0F, 0.0F, 0.0F, PayloadRender.rad(35.0F)));
            PartDefinition pipe = root.addOrReplaceChild("pipe", CubeListBuilder.create().texOffs(8, 24)
                            .addBox(-1.5F, -1.5F, -5.0F, 3.0F, 3.0F, 10.0F),
                    PartPose.offsetAndRotation(2.0F, -2.0F, -4.0F, 0.0F, PayloadRender.rad(20.0F), 0.0F));
            // Offset to Z -5, the pipe box's near end, so the stub extends 4 more pixels beyond it
            // and follows the pipe's 20-degree yaw.
            pipe.addOrReplaceChild("conduit_stub", CubeListBuilder.create().texOffs(34, 24)
                    .addBox(-1.0F, -1.0F, -4.0F, 2.0F, 2.0F, 4.0F), PartPose.offset(0.0F, 0.0F, -5.0F));
            return LayerDefinition.create(mesh, 64, 64);
        }

        @Override
        public void setupAnim(State state) {
            super.setupAnim(state);
            // Both axes turn 4 degrees per tick; e.g. seed 90 at age 10 gives yRot 130 degrees and
            // xRot 85 degrees, converted to radians for the part.
            this.fragment.yRot = PayloadRender.rad(state.age * 4.0F + state.seed);
            this.fragment.xRot = PayloadRender.rad(state.age * 4.0F + state.seed * 0.5F);
        }
    }
}
