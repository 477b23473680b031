/*
 * Draws a war beacon block entity in two phases: extractRenderState reads the beacon's level time,
 * owner, side colours, contest flag and capture progress into a State, and submit turns only that
 * State into custom geometry. Distance checks against the block centre gate both phases and feed
 * RenderBudget counters. The geometry helpers segment, sides and horizontal all end in quad, which
 * emits each face twice with opposite normals, and vertex writes one vertex with its colour
 * unpacked from ARGB. The ground ring is built separately by submitGroundRing and only for beacons
 * within the nearer distance.
 */
package za.co.weldedor.neroevents.war.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.neroevents.client.fx.RenderBudget;
import za.co.weldedor.neroevents.war.WarBeaconBlockEntity;

/**
 * Renders a war beacon as a column, head cap, base and owner-tinted colour band,
 * a rotating ring of eight quads around the head and, when the camera is near,
 * a flat ground ring marking the capture radius.
 */
public class WarBeaconRenderer implements BlockEntityRenderer<WarBeaconBlockEntity, WarBeaconRenderer.State> {

    /**
     * Texture identifiers under the neroevents namespace; RING is sampled as a vertical strip of
     * 16-pixel frames in a 96-pixel-tall image, matching the six RING_FRAMES.
     */
    private static final Identifier COLUMN = texture("war_beacon_column");
    private static final Identifier HEAD = texture("war_beacon_head");
    private static final Identifier BASE = texture("war_beacon_base");
    private static final Identifier BAND = texture("war_beacon_band");
    private static final Identifier RING = texture("war_beacon_ring");

    /**
     * Packed light used when the sampled block light is zero, and always for the band, ring and
     * ground ring so they stay lit in darkness.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Upper distance for drawing anything; used by shouldRender, extractRenderState and, truncated
     * to 96, getViewDistance.
     */
    private static final double PYLON_DISTANCE = 96.0;
    /**
     * The ground ring needs a closer camera than the pylon itself.
     */
    private static final double GROUND_RING_DISTANCE = 64.0;
    /**
     * The ring frame advances every RING_FRAMETIME game ticks and wraps after RING_FRAMES frames,
     * so one animation cycle is 12 ticks.
     */
    private static final int RING_FRAMES = 6;
    private static final int RING_FRAMETIME = 2;
    /**
     * 24 segments of 15 degrees each make up the ground ring.
     */
    private static final int GROUND_SEGMENTS = 24;

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("neroevents",
                "textures/block/" + name + ".png");
    }

    /**
     * The frame handed to the submitter. {@code visible} lets it bail before it
     * touches the collector for a pylon the camera can't see.
     */
    public static class State extends BlockEntityRenderState {
        /**
         * False when the level is null or the camera is beyond PYLON_DISTANCE; submit then returns
         * before using the collector.
         */
        boolean visible;
        boolean groundRing;
        /**
         * The same purple is the neutral fallback whenever no side owns the beacon or a side value
         * is unrecognised.
         */
        int bandRgb = 0xB388FF;
        float ringYaw;
        int ringFrame;
        /**
         * Defaults to full brightness and is replaced with the sampled light when that is
         * non-zero.
         */
        int light = FULL_BRIGHT;
        int radius = WarBeaconBlockEntity.DEFAULT_CAPTURE_RADIUS;
        /**
         * Capture progress as a fraction, capped at 1; submitGroundRing scales it to degrees.
         */
        float sweep;
        boolean contested;
        /** Ground ring colour for segments the sweep hasn't reached. */
        int baseArgb;
        /** Colour of the sweeping capture fill. */
        int sweepArgb;
        /** Blinking ground ring colour while the beacon is contested. */
        int contestedArgb;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    public int getViewDistance() {
        return (int) PYLON_DISTANCE;
    }

    /**
     * The pylon's silhouette inflated by the capture radius, so the ground ring
     * isn't culled at large capture radii.
     */
    public AABB getRenderBoundingBox(WarBeaconBlockEntity beacon) {
        // The extra block keeps the outer ring edge inside the box: with radius 8 the box spreads
        // 9 blocks each way, while the ring reaches 8.75 from the block centre; the upward
        // expansion covers the head cap at 2 blocks.
        int r = beacon.captureRadius() + 1;
        return new AABB(beacon.getBlockPos()).inflate(r, 0.0, r).expandTowards(0.0, 2.0, 0.0);
    }

    /**
     * Returns true unconditionally; distance culling is done by shouldRender and
     * extractRenderState instead.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public boolean shouldRender(WarBeaconBlockEntity beacon, Vec3 cameraPos) {
        // Measured from the block centre; a beacon rejected here is counted through
        // RenderBudget.culled.
        boolean show = Vec3.atCenterOf(beacon.getBlockPos()).closerThan(cameraPos, PYLON_DISTANCE);
        if (!show) {
            RenderBudget.culled();
        }
        return show;
    }

    @Override
    public void extractRenderState(WarBeaconBlockEntity beacon, State state, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // The base call fills the inherited fields, including lightCoords read further down.
        BlockEntityRenderer.super.extractRenderState(beacon, state, partialTick, cameraPos, breakProgress);
        Level level = beacon.getLevel();
        BlockPos pos = beacon.getBlockPos();
        Vec3 centre = Vec3.atCenterOf(pos);
        // Without a level there is no game time to animate from, so the beacon is hidden.
        if (level == null) {
            state.visible = false;
            return;
        }
        // Repeated here because submit sees only the State and relies on this flag to skip work.
        state.visible = centre.closerThan(cameraPos, PYLON_DISTANCE);
        if (!state.visible) {
            return;
        }
        // Only beacons within range are reported to RenderBudget, once per extract.
        RenderBudget.frame(level.getGameTime(), partialTick);
        RenderBudget.drawn(RenderBudget.Kind.WAR_BEACON);
        state.groundRing = centre.closerThan(cameraPos, GROUND_RING_DISTANCE);
        // Zero is treated as unset light, falling back to full brightness.
        state.light = state.lightCoords == 0 ? FULL_BRIGHT : state.lightCoords;

        long gameTime = level.getGameTime();
        // Flips every 10 ticks: game times 0 to 9 give true, 10 to 19 false, so contested colours
        // alternate on a 20-tick cycle.
        boolean blinkA = (gameTime / 10L) % 2L == 0L;
        int colourA = beacon.colourA();
        int colourB = beacon.colourB();
        byte owner = beacon.owner();
        state.contested = beacon.contested();
        // Resolves the owner's colour; any owner that is neither side gets the neutral purple.
        int ownerRgb = owner == WarBeaconBlockEntity.SIDE_A ? colourA
                : owner == WarBeaconBlockEntity.SIDE_B ? colourB : 0xB388FF;
        // Contested blinks between the two side colours; otherwise the owner's colour.
        state.bandRgb = state.contested ? (blinkA ? colourA : colourB) : ownerRgb;
        // Passing the partial tick keeps the ring rotation smooth between game ticks.
        state.ringYaw = beacon.advanceRingYaw(gameTime + partialTick);

        // Colours and the ring's animation frame are resolved here, once per extract.
        state.ringFrame = (int) ((gameTime / RING_FRAMETIME) % RING_FRAMES);
        state.radius = beacon.captureRadius();
        // Math.max keeps a zero capture length from dividing by zero; progress 30 of 120 ticks
        // gives 0.25, a quarter turn of fill.
        state.sweep = Math.min(1.0F,
                (float) beacon.progressTicks() / Math.max(1, beacon.captureTicks()));
        // An unowned beacon shows a fainter neutral ring at alpha 0.25; an owned one shows its
        // owner's colour at 0.35.
        state.baseArgb = owner == WarBeaconBlockEntity.NONE
                ? argb(0xB388FF, 0.25F) : argb(ownerRgb, 0.35F);
        // The sweep takes the challenger's colour: the other side when owned,
        // otherwise the side making progress.
        int sweeper;
        if (owner == WarBeaconBlockEntity.SIDE_A) {
            sweeper = colourB;
        } else if (owner == WarBeaconBlockEntity.SIDE_B) {
            sweeper = colourA;
        } else {
            byte side = beacon.progressSide();
            sweeper = side == WarBeaconBlockEntity.SIDE_A ? colourA : side == WarBeaconBlockEntity.SIDE_B ? colourB : 0xB388FF;
        }
        state.sweepArgb = argb(sweeper, 0.45F);
        state.contestedArgb = argb(blinkA ? colourA : colourB, 0.35F);
    }

    private static int argb(int rgb, float alpha) {
        // Alpha is rounded to a byte and any high bits of rgb are masked off; 0.45 gives 114.75 +
        // 0.5, truncated to 115, and 0.25 gives 64.
        return ((int) (alpha * 255.0F + 0.5F)) << 24 | (rgb & 0xFFFFFF);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // No geometry is submitted for a hidden beacon.
        if (!state.visible) {
            return;
        }
        // Values are copied into locals so the geometry lambdas capture them rather than reading
        // the State later.
        int light = state.light;
        // The opaque cutout parts go in order 1 and the translucent ring and ground ring in order
        // 2; this one is the column's four sides from 14/16 to 28/16 plus its top face.
        collector.order(1).submitCustomGeometry(poseStack, RenderTypes.entityCutout(COLUMN),
                (pose, c) -> {
                    sides(c, pose, light, -1, 5 / 16f, 14 / 16f, 5 / 16f, 11 / 16f, 28 / 16f, 11 / 16f, 5, 1, 11, 15);
                    horizontal(c, pose, light, -1, 5 / 16f, 5 / 16f, 11 / 16f, 11 / 16f, 28 / 16f,
                            1f, 0, 0, 6, 6);
                });
        // The head cap is a wider box from 28/16 to 32/16 with its own top face.
        collector.order(1).submitCustomGeometry(poseStack, RenderTypes.entityCutout(HEAD),
                (pose, c) -> {
                    sides(c, pose, light, -1, 3 / 16f, 28 / 16f, 3 / 16f, 13 / 16f, 32 / 16f, 13 / 16f,
                            0, 10, 10, 14);
                    horizontal(c, pose, light, -1, 3 / 16f, 3 / 16f, 13 / 16f, 13 / 16f, 32 / 16f, 1f,
                            0, 0, 10, 10);
                });
        // A downward-facing face at 28/16, the underside of the head cap.
        collector.order(1).submitCustomGeometry(poseStack, RenderTypes.entityCutout(BASE),
                (pose, c) -> horizontal(c, pose, light, -1, 3 / 16f, 3 / 16f, 13 / 16f, 13 / 16f,
                        28 / 16f, -1f, 3, 3, 13, 13));
        // The band is forced fully opaque whatever alpha the colour carries.
        int band = 0xFF000000 | state.bandRgb;
        // The tinted band wraps a box between 24/16 and 26/16, lit at full brightness.
        collector.order(1).submitCustomGeometry(poseStack, RenderTypes.entityCutout(BAND),
                (pose, c) -> sides(c, pose, FULL_BRIGHT, band, 4 / 16f, 24 / 16f, 4 / 16f,
                        12 / 16f, 26 / 16f, 12 / 16f, 4, 7, 12, 9));
        // Top and bottom faces of the band box, using the column texture untinted.
        collector.order(1).submitCustomGeometry(poseStack, RenderTypes.entityCutout(COLUMN),
                (pose, c) -> {
                    horizontal(c, pose, FULL_BRIGHT, -1, 4 / 16f, 4 / 16f, 12 / 16f, 12 / 16f, 26 / 16f,
                            1f, 0, 8, 8, 16);
                    horizontal(c, pose, FULL_BRIGHT, -1, 4 / 16f, 4 / 16f, 12 / 16f, 12 / 16f, 24 / 16f,
                            -1f, 0, 8, 8, 16);
                });

        float yaw = state.ringYaw;
        int frame = state.ringFrame;
        // Eight quads stand on a circle of radius 7.5/16 at height 30/16, spaced 45 degrees apart
        // and offset by the current yaw; each faces outward along (cos, sin) and spans along the
        // tangent (-sin, cos) by its half-width h and half-height v.
        collector.order(2).submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(RING),
                (pose, c) -> {
                    float cy = 30 / 16f;
                    float r = 7.5f / 16f;
                    float h = 0.17938125f;
                    float v = 0.08969375f;
                    // The middle 8 pixels of the current 16-pixel frame: frame 2 samples v from
                    // 36/96 to 44/96.
                    float v0 = (frame * 16 + 4) / 96f;
                    float v1 = (frame * 16 + 12) / 96f;
                    for (int i = 0; i < 8; i++) {
                        double theta = Math.toRadians(yaw + i * 45f);
                        float cos = (float) Math.cos(theta);
                        float sin = (float) Math.sin(theta);
                        float cx = 0.5f + r * cos;
                        float cz = 0.5f + r * sin;
                        float tx = -sin;
                        float tz = cos;
                        // The ring quads reuse the band colour as their tint, so they blink with
                        // it while contested.
                        quad(c, pose, FULL_BRIGHT, band, cos, 0f, sin,
                                cx - h * tx, cy - v, cz - h * tz, 0f, v1,
                                cx + h * tx, cy - v, cz + h * tz, 1f, v1,
                                cx + h * tx, cy + v, cz + h * tz, 1f, v0,
                                cx - h * tx, cy + v, cz - h * tz, 0f, v0);
                    }
                });

        // Flat ring on the ground marking the capture radius; the sweep walks round it
        // as the capture fills.
        if (state.groundRing) {
            submitGroundRing(state, poseStack, collector);
        }
    }

    /** One flat quad per segment at full brightness, coloured by sweep, base or contested state. */
    private static void submitGroundRing(State state, PoseStack poseStack,
                                         SubmitNodeCollector collector) {
        // The ring is 0.5 blocks wide and centred half a block outside the capture radius: radius
        // 8 covers 8.25 to 8.75 from the block centre, just above the block's floor at 0.1.
        float rg = state.radius + 0.5F;
        float inner = rg - 0.25F;
        float outer = rg + 0.25F;
        float y = 0.1F;
        // A single fixed texel of the band texture, tinted by the vertex colour.
        float u = 0.53125F;
        float v = 0.5F;
        // Example: sweep 0.3 gives 108 degrees.
        float sweepDeg = state.sweep * 360.0F;
        boolean contested = state.contested;
        int base = state.baseArgb;
        int sweepColour = state.sweepArgb;
        int contestedColour = state.contestedArgb;
        collector.order(2).submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(BAND),
                (pose, c) -> {
                    // Contested colours the whole ring; otherwise, at 108 degrees, segments 0 to 6
                    // (ending at 105) are fully swept, segment 7 is split at 108, and the rest
                    // keep the base colour.
                    for (int k = 0; k < GROUND_SEGMENTS; k++) {
                        float from = k * (360.0F / GROUND_SEGMENTS);
                        float to = from + 360.0F / GROUND_SEGMENTS;
                        if (contested) {
                            segment(c, pose, inner, outer, y, from, to, contestedColour, u, v);
                        } else if (to <= sweepDeg) {
                            segment(c, pose, inner, outer, y, from, to, sweepColour, u, v);
                        } else if (from < sweepDeg) {
                            // The boundary segment is sliced at the sweep front so the fill
                            // advances continuously instead of ticking one wedge at a time.
                            segment(c, pose, inner, outer, y, from, sweepDeg, sweepColour, u, v);
                            segment(c, pose, inner, outer, y, sweepDeg, to, base, u, v);
                        } else {
                            segment(c, pose, inner, outer, y, from, to, base, u, v);
                        }
                    }
                });
    }

    private static void segment(VertexConsumer c, PoseStack.Pose pose, float inner, float outer,
                                float y, float fromDeg, float toDeg, int argb, float u, float v) {
        // Angles start at -z and turn towards +x: 0 degrees maps to (0.5, 0.5 - r) and 90 degrees
        // to (0.5 + r, 0.5), so the fill runs clockwise seen from above.
        double a0 = Math.toRadians(fromDeg);
        double a1 = Math.toRadians(toDeg);
        float s0 = (float) Math.sin(a0);
        float c0 = (float) -Math.cos(a0);
        float s1 = (float) Math.sin(a1);
        float c1 = (float) -Math.cos(a1);
        // An upward normal, and every vertex uses the same texel so only the vertex colour varies.
        quad(c, pose, FULL_BRIGHT, argb, 0f, 1f, 0f,
                0.5f + inner * s0, y, 0.5f + inner * c0, u, v,
                0.5f + inner * s1, y, 0.5f + inner * c1, u, v,
                0.5f + outer * s1, y, 0.5f + outer * c1, u, v,
                0.5f + outer * s0, y, 0.5f + outer * c0, u, v);
    }

    /** The four vertical faces of a box; texture coordinates are in 1/16 units. */
    private static void sides(VertexConsumer c, PoseStack.Pose pose, int light, int argb,
                              float x0, float y0, float z0, float x1, float y1, float z1,
                              float tu0, float tv0, float tu1, float tv1) {
        // Texture coordinates arrive in sixteenths of the texture and are scaled to the 0 to 1
        // range here.
        float u0 = tu0 / 16f;
        float v0 = tv0 / 16f;
        float u1 = tu1 / 16f;
        float v1 = tv1 / 16f;
        // North (−z).
        quad(c, pose, light, argb, 0f, 0f, -1f,
                x1, y0, z0, u0, v1, x0, y0, z0, u1, v1, x0, y1, z0, u1, v0, x1, y1, z0, u0, v0);
        // South (+z).
        quad(c, pose, light, argb, 0f, 0f, 1f,
                x0, y0, z1, u0, v1, x1, y0, z1, u1, v1, x1, y1, z1, u1, v0, x0, y1, z1, u0, v0);
        // West (−x).
        quad(c, pose, light, argb, -1f, 0f, 0f,
                x0, y0, z0, u0, v1, x0, y0, z1, u1, v1, x0, y1, z1, u1, v0, x0, y1, z0, u0, v0);
        // East (+x).
        quad(c, pose, light, argb, 1f, 0f, 0f,
                x1, y0, z1, u0, v1, x1, y0, z0, u1, v1, x1, y1, z0, u1, v0, x1, y1, z1, u0, v0);
    }

    /** A horizontal face at height {@code y} with vertical normal {@code ny}. */
    private static void horizontal(VertexConsumer c, PoseStack.Pose pose, int light, int argb,
                                   float x0, float z0, float x1, float z1, float y, float ny,
                                   float tu0, float tv0, float tu1, float tv1) {
        // Callers pick the facing with ny: 1 for top caps, -1 for undersides.
        float u0 = tu0 / 16f;
        float v0 = tv0 / 16f;
        float u1 = tu1 / 16f;
        float v1 = tv1 / 16f;
        quad(c, pose, light, argb, 0f, ny, 0f,
                x0, y, z0, u0, v0, x0, y, z1, u0, v1, x1, y, z1, u1, v1, x1, y, z0, u1, v0);
    }

    private static void quad(VertexConsumer c, PoseStack.Pose pose, int light, int argb,
                             float nx, float ny, float nz,
                             float ax, float ay, float az, float au, float av,
                             float bx, float by, float bz, float bu, float bv,
                             float cx, float cy, float cz, float cu, float cv,
                             float dx, float dy, float dz, float du, float dv) {
        // Both windings, so the quad is visible from either side.
        vertex(c, pose, light, argb, ax, ay, az, au, av, nx, ny, nz);
        // The first four vertices carry the given normal in order a, b, c, d; the next four repeat
        // them reversed with the negated normal, so each face has correct lighting normals on both
        // sides.
        vertex(c, pose, light, argb, bx, by, bz, bu, bv, nx, ny, nz);
        vertex(c, pose, light, argb, cx, cy, cz, cu, cv, nx, ny, nz);
        vertex(c, pose, light, argb, dx, dy, dz, du, dv, nx, ny, nz);
        vertex(c, pose, light, argb, dx, dy, dz, du, dv, -nx, -ny, -nz);
        vertex(c, pose, light, argb, cx, cy, cz, cu, cv, -nx, -ny, -nz);
        vertex(c, pose, light, argb, bx, by, bz, bu, bv, -nx, -ny, -nz);
        vertex(c, pose, light, argb, ax, ay, az, au, av, -nx, -ny, -nz);
    }

    private static void vertex(VertexConsumer c, PoseStack.Pose pose, int light, int argb, float x, float y, float z,
                               float u, float v, float nx, float ny, float nz) {
        // Colour is unpacked from ARGB, so callers passing -1 get opaque white and leave the
        // texture untinted.
        c.addVertex(pose, x, y, z)
                .setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
