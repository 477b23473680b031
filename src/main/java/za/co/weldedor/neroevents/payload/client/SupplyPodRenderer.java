/*
 * Draws a supply pod entity that is either falling or landed. extractRenderState copies the
 * entity's values into a State. submit then draws from that State alone: the hull, an emissive
 * glow pass, a parachute that may fade, and, after landing, a beacon sprite that flickers. The two
 * nested models read the same State in setupAnim. PodModel splays the legs, swings the hatch and
 * hides the descent lines, while CanopyModel sways the canopy and ripples its panels. shouldRender
 * applies a distance cut before the frustum test, and RenderBudget calls bracket the work.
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
import net.minecraft.util.Mth;

import za.co.weldedor.neroevents.client.fx.RenderBudget;
import za.co.weldedor.neroevents.payload.supply.SupplyPodEntity;

/** Renders the supply pod, its parachute canopy and the landing beacon. */
public class SupplyPodRenderer extends EntityRenderer<SupplyPodEntity, SupplyPodRenderer.State> {
    /**
     * Compared squared, so a pod is kept only when its squared distance is at most 16384.
     */
    static final double VIEW_DISTANCE = 128.0;
    /**
     * The canopy is skipped beyond this range even when the pod itself is drawn; 96 squared is
     * 9216.
     */
    static final double PARACHUTE_DISTANCE = 96.0;

    /**
     * Indexed by the tier minus one after submit clamps it, so the order must stay t1, t2, t3.
     */
    private static final Identifier[] TEXTURES = {
            PayloadRender.entityTexture("supply_pod_t1"),
            PayloadRender.entityTexture("supply_pod_t2"),
            PayloadRender.entityTexture("supply_pod_t3"),
    };
    /**
     * Shares its index with TEXTURES, so both arrays need the same order and length.
     */
    private static final Identifier[] PARACHUTES = {
            PayloadRender.entityTexture("supply_parachute_t1"),
            PayloadRender.entityTexture("supply_parachute_t2"),
            PayloadRender.entityTexture("supply_parachute_t3"),
    };
    /**
     * Drawn over the hull with the same model at full brightness, tinted by the pulsing lens
     * value.
     */
    private static final Identifier GLOW = PayloadRender.entityTexture("supply_pod_glow");
    private static final Identifier BEACON = PayloadRender.entityTexture("pod_beacon_glow");

    private final PodModel pod;
    private final CanopyModel canopy;

    /**
     * Filled once per frame in extractRenderState, then read by submit and by both models'
     * setupAnim.
     */
    public static class State extends EntityRenderState {
        int tier = 1;
        /**
         * Ticks including the partial tick, so the sine-driven animations stay smooth between
         * ticks.
         */
        float age;
        /** < 0 while falling, else ticks since landing. */
        float sinceLanded = -1.0f;
        /**
         * Scales the hatch's 95-degree swing: 1 opens it fully and 0.5 gives 47.5 degrees.
         */
        float hatch;
        boolean parachute;
    }

    public SupplyPodRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Both layers are baked directly from their own definitions, and each renderer builds its
        // models once.
        this.pod = new PodModel(PodModel.createBodyLayer().bakeRoot());
        this.canopy = new CanopyModel(CanopyModel.createBodyLayer().bakeRoot());
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRender(SupplyPodEntity entity, Frustum frustum,
                                double camX, double camY, double camZ, float partialTick) {
        // Squared distance avoids a square root.
        // The frustum test runs only for pods within range, and every hidden pod is counted as
        // culled.
        boolean show = entity.distanceToSqr(camX, camY, camZ) <= VIEW_DISTANCE * VIEW_DISTANCE
                && super.shouldRender(entity, frustum, camX, camY, camZ, partialTick);
        // Any pod that fails either test is reported as culled.
        if (!show) RenderBudget.culled();
        return show;
    }

    @Override
    public void extractRenderState(SupplyPodEntity entity, State state, float partialTick) {
        RenderBudget.frame(entity.level().getGameTime(), partialTick);
        RenderBudget.drawn(RenderBudget.Kind.POD);
        // The base call sets distanceToCameraSq and lightCoords, so it must run before the
        // parachute test below and before submit reads the light.
        super.extractRenderState(entity, state, partialTick);
        state.tier = entity.tier();
        state.age = entity.tickCount + partialTick;
        state.sinceLanded = entity.ticksSinceLanded(partialTick);
        state.hatch = entity.hatchOpen(partialTick);
        // True while falling, where sinceLanded is negative, and for the first 30 ticks after
        // landing, which matches the fade in submit that reaches zero at 30.
        state.parachute = state.distanceToCameraSq <= PARACHUTE_DISTANCE * PARACHUTE_DISTANCE
                && (state.sinceLanded < 0.0f || state.sinceLanded < 30.0f);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        long budgetStart = RenderBudget.start();
        // Clamps the tier into 1..3 before indexing: a tier of 0 uses index 0 and a tier of 5 uses
        // index 2.
        int tier = Math.max(1, Math.min(3, state.tier)) - 1;
        boolean landed = state.sinceLanded >= 0.0f;

        poseStack.pushPose();
        // Model space has Y pointing down. Mirroring X and Y and then shifting by 1.501 puts the
        // model's 24-pixel baseline, where the legs end, at the entity's feet.
        poseStack.scale(-1.0f, -1.0f, 1.0f);
        poseStack.translate(0.0f, -1.501f, 0.0f);
        pod.setupAnim(state);
        // A tint of -1 is opaque white, so the base textures stay uncoloured.
        PayloadRender.submitModel(collector, pod, state, poseStack, pod.renderType(TEXTURES[tier]),
                state.lightCoords, -1);
        // Pulses between 0.4 and 1.0 with a 20-tick period once landed: at age 5 the value is 1.0
        // and at age 15 it is 0.4. It stays at 1.0 while falling.
        float lens = landed ? 0.4f + 0.6f * (0.5f + 0.5f * Mth.sin(state.age * 0.31415927f)) : 1.0f;
        PayloadRender.submitModel(collector, pod, state, poseStack,
                RenderTypes.entityTranslucentEmissive(GLOW), PayloadRender.FULL_BRIGHT,
                PayloadRender.argb(PayloadRender.REWARD_RGB, lens));

        if (state.parachute) {
            // The alpha falls linearly after landing: 15 ticks gives 0.5, and the max holds it at
            // 0 past 30.
            float fade = landed ? Math.max(0f, 1.0f - state.sinceLanded / 30.0f) : 1.0f;
            // The nested push keeps the canopy's drift off the pod and the beacon.
            poseStack.pushPose();
            // Because Y is flipped here, this raises the canopy by 0.05 blocks a tick, reaching
            // 1.5 blocks at tick 30 as it fades out.
            if (landed) poseStack.translate(0.0f, -state.sinceLanded * 0.05f, 0.0f);
            canopy.setupAnim(state);
            PayloadRender.submitModel(collector, canopy, state, poseStack,
                    RenderTypes.entityTranslucent(PARACHUTES[tier]), state.lightCoords,
                    PayloadRender.argb(0xFFFFFF, fade));
            poseStack.popPose();
        }
        // Popped before the beacon so the beacon is placed in unflipped entity space, 1.4 blocks
        // above the feet.
        poseStack.popPose();

        if (landed) {
            // Steps through frames 0 to 3, each lasting 3 ticks: age 7 gives frame 2, and age 13
            // gives 4 & 3, which is 0.
            int frame = (int) (state.age / 3.0f) & 3;
            // Uses the same lens value so the beacon pulses in step with the glow layer.
            int color = PayloadRender.argb(PayloadRender.REWARD_RGB, lens);
            poseStack.pushPose();
            poseStack.translate(0.0f, 1.4f, 0.0f);
            collector.order(1).submitCustomGeometry(poseStack,
                    RenderTypes.entityTranslucentEmissive(BEACON),
                    (pose, c) -> PayloadRender.crossedSprite(c, pose, 1.0f, frame, color, PayloadRender.FULL_BRIGHT));
            poseStack.popPose();
        }

        super.submit(state, poseStack, collector, camera);
        // Stopping last means the measured span also covers the base submit.
        RenderBudget.stop(budgetStart);
    }

    /** Pod hull with dome, hatch, four legs and the descent lines. */
    static final class PodModel extends EntityModel<State> {
        /**
         * Rotated each frame in setupAnim, and otherwise rest at the offsets set in
         * createBodyLayer.
         */
        private final ModelPart legNe, legNw, legSe, legSw;
        private final ModelPart hatch;
        private final ModelPart[] lines;

        PodModel(ModelPart root) {
            super(root);
            this.legNe = root.getChild("leg_ne");
            this.legNw = root.getChild("leg_nw");
            this.legSe = root.getChild("leg_se");
            this.legSw = root.getChild("leg_sw");
            ModelPart hull = root.getChild("hull");
            this.hatch = hull.getChild("hatch");
            ModelPart dome = hull.getChild("dome");
            this.lines = new ModelPart[]{
                    dome.getChild("line_0"), dome.getChild("line_1"),
                    dome.getChild("line_2"), dome.getChild("line_3"),
            };
        }

        static LayerDefinition createBodyLayer() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();

            // Each leg is 4 pixels tall from y 20, so its bottom reaches y 24, the baseline the
            // pose stack aligns with the ground.
            CubeListBuilder leg = CubeListBuilder.create().texOffs(0, 42).addBox(-1, 0, -1, 2, 4, 2);
            root.addOrReplaceChild("leg_ne", leg, PartPose.offset(5, 20, -5));
            root.addOrReplaceChild("leg_nw", leg, PartPose.offset(-5, 20, -5));
            root.addOrReplaceChild("leg_se", leg, PartPose.offset(5, 20, 5));
            root.addOrReplaceChild("leg_sw", leg, PartPose.offset(-5, 20, 5));

            PartDefinition hull = root.addOrReplaceChild("hull",
                    CubeListBuilder.create().texOffs(0, 0).addBox(-7, -14, -7, 14, 14, 14),
                    PartPose.offset(0, 20, 0));
            // The pivot sits at the hull's bottom front edge, and the box extends upward, so xRot
            // swings the hatch about its lower edge.
            hull.addOrReplaceChild("hatch",
                    CubeListBuilder.create().texOffs(40, 28).addBox(-4, -8, -1, 8, 8, 1),
                    PartPose.offset(0, 0, -7));

            PartDefinition dome = hull.addOrReplaceChild("dome",
                    CubeListBuilder.create().texOffs(0, 28).addBox(-5, -4, -5, 10, 4, 10),
                    PartPose.offset(0, -14, 0));
            // Not bound to a field, so it never animates and stays visible.
            dome.addOrReplaceChild("beacon_lens",
                    CubeListBuilder.create().texOffs(8, 42).addBox(-2, -2, -2, 4, 2, 4),
                    PartPose.offset(0, -4, 0));

            // Each line rises 14 pixels from the top of the dome at the four corners toward the
            // canopy.
            CubeListBuilder line = CubeListBuilder.create().texOffs(24, 42).addBox(-0.5f, -14, -0.5f, 1, 14, 1);
            dome.addOrReplaceChild("line_0", line, PartPose.offset(4, -4, -4));
            dome.addOrReplaceChild("line_1", line, PartPose.offset(-4, -4, -4));
            dome.addOrReplaceChild("line_2", line, PartPose.offset(4, -4, 4));
            dome.addOrReplaceChild("line_3", line, PartPose.offset(-4, -4, 4));
            return LayerDefinition.create(mesh, 64, 64);
        }

        @Override
        public void setupAnim(State state) {
            super.setupAnim(state);
            // Legs splay outward over the first 8 ticks after landing.
            float fold = state.sinceLanded < 0 ? 0f : Math.min(1f, state.sinceLanded / 8f);
            float out = PayloadRender.rad(10.0f) * fold;
            // The rotation signs mirror the signs of each leg's x and z offsets, so all four legs
            // tilt the same way relative to the centre.
            legNe.zRot = -out; legNe.xRot = -out;
            legNw.zRot = +out; legNw.xRot = -out;
            legSe.zRot = -out; legSe.xRot = out;
            legSw.zRot = +out; legSw.xRot = out;
            hatch.xRot = -PayloadRender.rad(95.0f) * state.hatch;
            boolean descending = state.sinceLanded < 0.0f;
            // The lines are shown only during descent and hidden from the moment of landing.
            for (ModelPart line : lines) line.visible = descending;
        }
    }

    /** Canopy of four tilted gore panels with a summit vent. */
    static final class CanopyModel extends EntityModel<State> {
        private final ModelPart canopy;
        private final ModelPart[] gores;
        /**
         * Repeats the tilts set in createBodyLayer because setupAnim overwrites xRot each frame,
         * so these values must stay in step with the ones used there.
         */
        private final float[] goreBaseX;

        CanopyModel(ModelPart root) {
            super(root);
            this.canopy = root.getChild("canopy");
            this.gores = new ModelPart[]{
                    canopy.getChild("gore_ne"), canopy.getChild("gore_nw"),
                    canopy.getChild("gore_se"), canopy.getChild("gore_sw"),
            };
            this.goreBaseX = new float[]{
                    PayloadRender.rad(22.5f), PayloadRender.rad(22.5f),
                    PayloadRender.rad(-22.5f), PayloadRender.rad(-22.5f),
            };
        }

        static LayerDefinition createBodyLayer() {
            MeshDefinition mesh = new MeshDefinition();
            // The canopy part has no geometry of its own and serves as the shared pivot that sways
            // all the panels.
            PartDefinition canopy = mesh.getRoot().addOrReplaceChild("canopy",
                    CubeListBuilder.create(), PartPose.offset(0, -12, 0));
            float d = PayloadRender.rad(22.5f);
            canopy.addOrReplaceChild("gore_ne",
                    CubeListBuilder.create().texOffs(0, 0).addBox(0, -1, -16, 16, 1, 16),
                    PartPose.rotation(d, 0, -d));
            canopy.addOrReplaceChild("gore_nw",
                    CubeListBuilder.create().texOffs(0, 0).addBox(-16, -1, -16, 16, 1, 16),
                    PartPose.rotation(d, 0, d));
            canopy.addOrReplaceChild("gore_se",
                    CubeListBuilder.create().texOffs(0, 0).addBox(0, -1, 0, 16, 1, 16),
                    PartPose.rotation(-d, 0, -d));
            canopy.addOrReplaceChild("gore_sw",
                    CubeListBuilder.create().texOffs(0, 0).addBox(-16, -1, 0, 16, 1, 16),
                    PartPose.rotation(-d, 0, d));
            // Summit vent: two stacked flat boxes, the upper one turned 45 degrees.
            canopy.addOrReplaceChild("vent_a",
                    CubeListBuilder.create().texOffs(0, 17).addBox(-3, -2, -3, 6, 1, 6), PartPose.ZERO);
            canopy.addOrReplaceChild("vent_b",
                    CubeListBuilder.create().texOffs(0, 17).addBox(-3, -3, -3, 6, 1, 6),
                    PartPose.rotation(0, PayloadRender.rad(45.0f), 0));
            return LayerDefinition.create(mesh, 64, 32);
        }

        @Override
        public void setupAnim(State state) {
            super.setupAnim(state);
            // Swings up to 6 degrees with a period of about 78.5 ticks, applied to both x and z so
            // the sway runs diagonally.
            float sway = PayloadRender.rad(Mth.sin(state.age * 0.08f) * 6.0f);
            canopy.xRot = sway;
            canopy.zRot = sway;
            for (int i = 0; i < gores.length; i++) {
                // Each panel gets a phase offset of i radians and a 2-degree ripple on top of its
                // base tilt, so the panels move out of step.
                gores[i].xRot = goreBaseX[i] + PayloadRender.rad(Mth.sin(state.age * 0.35f + i) * 2.0f);
            }
        }
    }
}
