// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer (the host is not served here): owns the frame
// buffer and runs the registered entity and block-entity renderers over what is near the camera each frame. No
// world pixels are drawn; each renderer's submissions are counted in lastFrame.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game, which culls by the render-distance setting, this stub takes entities in a fixed
 * 128-block cube around the camera and block entities in the 17 by 17 chunks around it (dx and dz
 * each run from -8 to 8).
 */
public class GameRenderer {
    private static final int RANGE = 128;
    /** Renderer factories, filled by the client's renderer registration. */
    public final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new HashMap<>();
    public final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers = new HashMap<>();
    /** What the last frame submitted. */
    public SubmitNodeCollector lastFrame = new SubmitNodeCollector();
    private final Map<Object, Object> built = new HashMap<>();
    /**
     * The size is fixed at 1280 by 720, whereas the game's main render target is resized with the
     * window.
     */
    private final RenderTarget mainRenderTarget = new RenderTarget(1280, 720);
    private final Minecraft minecraft;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    /**
     * In the game this comes from the camera, which can sit away from the player in third person;
     * here it is always the local player's eye position, or the origin when there is no player.
     */
    public Vec3 cameraPosition() {
        return minecraft.player == null ? Vec3.ZERO
                : new Vec3(minecraft.player.getX(), minecraft.player.getEyeY(), minecraft.player.getZ());
    }

    /** Extracts and submits every rendered entity and block entity within range of the camera. */
    public void renderLevel(float partialTick) {
        SubmitNodeCollector collector = new SubmitNodeCollector();
        if (minecraft.level != null && minecraft.player != null) {
            CameraRenderState camera = new CameraRenderState();
            camera.pos = cameraPosition();
            Frustum frustum = new Frustum(camera.pos, minecraft.player.getViewYRot(partialTick),
                    minecraft.player.getViewXRot(partialTick), minecraft.options.fov().get());
            AABB area = new AABB(camera.pos.x - RANGE, camera.pos.y - RANGE, camera.pos.z - RANGE,
                    camera.pos.x + RANGE, camera.pos.y + RANGE, camera.pos.z + RANGE);
            for (Entity entity : minecraft.level.getEntitiesOfClass(Entity.class, area, e -> true)) {
                EntityRenderer<Entity, EntityRenderState> renderer = renderer(entity.getType());
                if (renderer != null) entity(renderer, entity, frustum, camera, collector, partialTick);
            }
            ChunkPos centre = ChunkPos.containing(BlockPos.containing(camera.pos.x, camera.pos.y, camera.pos.z));
            for (int dx = -RANGE / 16; dx <= RANGE / 16; dx++) {
                for (int dz = -RANGE / 16; dz <= RANGE / 16; dz++) {
                    LevelChunk chunk = minecraft.level.getChunkSource().getChunkNow(centre.x() + dx, centre.z() + dz);
                    for (BlockEntity be : chunk.getBlockEntities().values()) {
                        BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = renderer(be.getType());
                        if (renderer != null) blockEntity(renderer, be, camera, collector, partialTick);
                    }
                }
            }
        }
        lastFrame = collector;
    }

    private static <T extends Entity, S extends EntityRenderState> void entity(EntityRenderer<T, S> renderer, T entity,
            Frustum frustum, CameraRenderState camera, SubmitNodeCollector collector, float partialTick) {
        if (!renderer.shouldRender(entity, frustum, camera.pos.x, camera.pos.y, camera.pos.z, partialTick)) return;
        S state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, partialTick);
        PoseStack pose = new PoseStack();
        pose.translate((float) (state.x - camera.pos.x), (float) (state.y - camera.pos.y), (float) (state.z - camera.pos.z));
        renderer.submit(state, pose, collector, camera);
    }

    private static <T extends BlockEntity, S extends BlockEntityRenderState> void blockEntity(BlockEntityRenderer<T, S> renderer,
            T be, CameraRenderState camera, SubmitNodeCollector collector, float partialTick) {
        if (!renderer.shouldRender(be, camera.pos)) return;
        S state = renderer.createRenderState();
        renderer.extractRenderState(be, state, partialTick, camera.pos, null);
        BlockPos pos = be.getBlockPos();
        PoseStack pose = new PoseStack();
        pose.translate((float) (pos.getX() - camera.pos.x), (float) (pos.getY() - camera.pos.y), (float) (pos.getZ() - camera.pos.z));
        renderer.submit(state, pose, collector, camera);
    }

    /**
     * Renderers are built lazily on first lookup and then kept, whereas the game builds them all
     * when resources reload.
     */
    @SuppressWarnings("unchecked")
    private <R> R renderer(Object type) {
        return (R) built.computeIfAbsent(type, t -> {
            EntityRendererProvider<?> entity = entityRenderers.get(t);
            if (entity != null) return entity.create(new EntityRendererProvider.Context());
            BlockEntityRendererProvider<?, ?> be = blockEntityRenderers.get(t);
            return be == null ? null : be.create(new BlockEntityRendererProvider.Context());
        });
    }
}
