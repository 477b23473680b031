/*
 * Draws flying meteor entities as a tumbling rock model with a full-bright glow layer, plus a
 * scrolling heat shell for meteors near the camera. shouldRender culls beyond 160 blocks and
 * outside the frustum. extractRenderState snapshots age, a seed, flight speed and a near-camera
 * flag into a State, and submit poses the model and queues its layers from that State. The shell
 * is custom geometry outside the model, so submit recomputes the model's spin angles by hand to
 * keep it aligned with the rock.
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
import za.co.weldedor.neroevents.payload.meteor.MeteorEntity;

/**
 * Client entity renderer for flying meteors.
 * <p>
 * Animation phases are derived from render age and UUID/index-seeded offsets,
 * so meteors tumble independently.  Meteors close to the camera also get a
 * scrolling translucent heat shell that follows the model's rotation.
 * </p>
 */
public class MeteorRenderer extends EntityRenderer<MeteorEntity, MeteorRenderer.State> {
    static final double VIEW_DISTANCE = 160.0D;
    /**
     * Squared, this is 9216; it is below the 160-block view limit, so meteors between 96 and 160
     * blocks away show only the model and glow.
     */
    static final double HEAT_DISTANCE = 96.0D;

    private static final Identifier TEXTURE = PayloadRender.entityTexture("meteor");
    private static final Identifier GLOW = PayloadRender.entityTexture("meteor_glow");
    private static final Identifier HEAT = PayloadRender.entityTexture("meteor_heat");
    private final Model model;

    public MeteorRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new Model(Model.createBodyLayer().bakeRoot());
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRender(MeteorEntity meteor, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        boolean drawn = meteor.distanceToSqr(camX, camY, camZ) <= VIEW_DISTANCE * VIEW_DISTANCE
                && super.shouldRender(meteor, frustum, camX, camY, camZ, partialTick);
        if (!drawn) {
            RenderBudget.culled();
        }
        return drawn;
    }

    @Override
    public void extractRenderState(MeteorEntity meteor, State state, float partialTick) {
        RenderBudget.frame(meteor.level().getGameTime(), partialTick);
        RenderBudget.drawn(RenderBudget.Kind.METEOR);
        super.extractRenderState(meteor, state, partialTick);
        state.age = meteor.tickCount + partialTick;
        // Adding index() * 977 separates meteors sharing a UUID hash; e.g. hash 100 with index 1
        // gives 1077 mod 360 = 357 degrees, and floorMod keeps negative sums in 0..359.
        state.seed = Math.floorMod(meteor.getUUID().hashCode() + meteor.index() * 977, 360);
        state.speed = (float) meteor.flightVelocity().length();
        // Must follow the superclass call, which fills distanceToCameraSq.
        state.heat = state.distanceToCameraSq <= HEAT_DISTANCE * HEAT_DISTANCE;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        long budgetStart = RenderBudget.start();
        poseStack.pushPose();
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        // After the Y-down flip a negative Y lifts the model 1.35 blocks; the root's 12-pixel
        // (0.75-block) offset then points down, putting the tumble pivot 0.6 blocks above the
        // origin.
        poseStack.translate(0.0F, -1.35F, 0.0F);
        this.model.setupAnim(state);
        PayloadRender.submitModel(collector, model, state, poseStack, model.renderType(TEXTURE),
                state.lightCoords, 0xFFFFFFFF);
        // Second pass over the same posed model with the glow texture, full brightness and opaque
        // white.
        PayloadRender.submitModel(collector, model, state, poseStack, RenderTypes.eyes(GLOW),
                PayloadRender.FULL_BRIGHT, 0xFFFFFFFF);
        poseStack.popPose();

        if (state.heat) {
            // Shell size grows with speed and caps at speed 1.6: speed 0 gives 1.2, 0.8 gives 1.3,
            // 1.6 or more gives 1.4.
            float scale = 1.20F + 0.20F * Math.min(1.0F, state.speed / 1.6F);
            // Repeats every 20 ticks and stays in 0..0.75 so the 0.25-tall band scrolledBox
            // samples ends at V 1 or below; e.g. age 30 gives 1.5 % 1 = 0.5, so V 0.375.
            float scroll = (state.age * 0.05F % 1.0F) * 0.75F;
            // Same rates and seed offsets as Model.setupAnim, so the shell turns with the rock.
            float yaw = state.age * 7.0F + state.seed;
            float pitch = state.age * 3.0F + state.seed * 0.5F;
            poseStack.pushPose();
            // Matches the model pivot (1.35 minus the 0.75 root offset), so the shell spins about
            // the same point.
            poseStack.translate(0.0F, 0.6F, 0.0F);
            // Negated because these rotations are applied outside the flipped pose, and flipping X
            // and Y reverses the sense of rotation about both axes.
            PayloadRender.rotateY(poseStack, -yaw);
            PayloadRender.rotateX(poseStack, -pitch);
            // At scale 1 the half sizes are 7, 6 and 8 pixels, those of the 14 by 12 by 16 core
            // box, so the shell is 1.2 to 1.4 times the core.
            float hx = 0.4375F * scale;
            float hy = 0.375F * scale;
            float hz = 0.5F * scale;
            // Alpha 0.60 packs to 153, giving 0x99FFFFFF.
            int color = PayloadRender.argb(0xFFFFFF, 0.60F);
            // Queued on order 1 rather than the order 0 used for model layers; the lambda builds
            // the faces from the values captured above when the collector invokes it.
            collector.order(1).submitCustomGeometry(poseStack,
                    RenderTypes.entityTranslucentEmissive(HEAT), (pose, buffer) ->
                            PayloadRender.scrolledBox(buffer, pose, hx, hy, hz, scroll,
                                    color, PayloadRender.FULL_BRIGHT));
            poseStack.popPose();
        }
        super.submit(state, poseStack, collector, camera);
        RenderBudget.stop(budgetStart);
    }

    public static class State extends EntityRenderState {
        float age;
        float seed;
        float speed;
        boolean heat;
    }

    static final class Model extends EntityModel<State> {
        private final ModelPart lump;

        Model(ModelPart root) {
            super(root);
            this.lump = root.getChild("root");
        }

        static LayerDefinition createBodyLayer() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot().addOrReplaceChild("root",
                    CubeListBuilder.create(), PartPose.offset(0.0F, 12.0F, 0.0F));
            root.addOrReplaceChild("core",
                    CubeListBuilder.create().texOffs(0, 0)
                            .addBox(-7.0F, -6.0F, -8.0F, 14.0F, 12.0F, 16.0F),
                    PartPose.ZERO);
            root.addOrReplaceChild("chunk_a",
                    CubeListBuilder.create().texOffs(0, 28)
                            .addBox(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F),
                    PartPose.offsetAndRotation(5.0F, -3.0F, 4.0F,
                            PayloadRender.rad(22.5F), 0.0F, PayloadRender.rad(22.5F)));
            root.addOrReplaceChild("chunk_b",
                    CubeListBuilder.create().texOffs(32, 28)
                            .addBox(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F),
                    PartPose.offsetAndRotation(-5.0F, 3.0F, -4.0F,
                            0.0F, PayloadRender.rad(45.0F), PayloadRender.rad(22.5F)));
            return LayerDefinition.create(mesh, 64, 64);
        }

        @Override
        public void setupAnim(State state) {
            super.setupAnim(state);
            this.lump.yRot = PayloadRender.rad(state.age * 7.0F + state.seed);
            this.lump.xRot = PayloadRender.rad(state.age * 3.0F + state.seed * 0.5F);
        }
    }
}
