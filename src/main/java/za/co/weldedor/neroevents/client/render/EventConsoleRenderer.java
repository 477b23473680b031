package za.co.weldedor.neroevents.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.neroevents.client.EventColours;
import za.co.weldedor.neroevents.client.widget.Hull;
import za.co.weldedor.neroevents.console.EventConsoleBlock;
import za.co.weldedor.neroevents.console.EventConsoleBlockEntity;
import za.co.weldedor.neroevents.event.Severity;

/**
 * Draws the match's glyph onto the console's screen: a full-bright quad just proud of the screen
 * face, blinking while a match is active and coloured by its severity.
 */
public class EventConsoleRenderer implements BlockEntityRenderer<EventConsoleBlockEntity, EventConsoleRenderer.State> {
	/** Distance in blocks within which the glyph is drawn. */
	private static final double DISTANCE = 32.0;

	/** The glyph's edge length, in block units. */
	private static final float SIZE = 0.375F;

	/** Height of the glyph's centre above the console's floor, in block units. */
	private static final float CENTRE_Y = 0.5625F;

	/** How far the glyph sits in front of the face, so it does not z-fight with it. */
	private static final float OUT = 0.03325F;

	/**
	 * Fields are filled on the client's extract step and read in submit. Slot, colour and facing
	 * are only set while visible is true.
	 */
	public static class State extends BlockEntityRenderState {
		boolean visible;
		int slot;
		/** Opaque ARGB colour of the glyph. */
		int argb;
		Direction facing = Direction.NORTH;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public int getViewDistance() {
		return 32;
	}

	@Override
	public boolean shouldRender(EventConsoleBlockEntity console, Vec3 cameraPos) {
		// Culls consoles with no match (-1) or further than 32 blocks. extractRenderState repeats
		// the distance check against the same camera position.
		return console.severity() != -1 && Vec3.atCenterOf(console.getBlockPos()).closerThan(cameraPos, DISTANCE);
	}

	@Override
	public void extractRenderState(EventConsoleBlockEntity console, State state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
		BlockEntityRenderer.super.extractRenderState(console, state, partialTick, cameraPos, breakProgress);

		Level level = console.getLevel();
		BlockState block = console.getBlockState();
		byte severity = console.severity();
		// Game time over 8, taken mod 2, gives ticks 0–7 shown and 8–15 hidden. For example, tick
		// 13 gives 1 and is hidden.
		state.visible = level != null
				&& severity != -1
				// Only an active console shows its glyph.
				&& block.hasProperty(EventConsoleBlock.ACTIVE)
				&& block.getValue(EventConsoleBlock.ACTIVE)
				&& Vec3.atCenterOf(console.getBlockPos()).closerThan(cameraPos, DISTANCE)
				// Blinks on and off every 8 ticks.
				&& level.getGameTime() / 8L % 2L == 0L;

		// When hidden, the remaining fields keep earlier values, and submit returns before reading
		// them.
		if (!state.visible) {
			return;
		}

		Severity sev = EventColours.severityOf(severity);
		state.slot = EventColours.glyphSlot(sev);
		state.argb = EventColours.opaque(EventColours.severity(sev));
		// NORTH is the fallback for a block without FACING, matching the State default.
		state.facing = block.hasProperty(EventConsoleBlock.FACING)
				? block.getValue(EventConsoleBlock.FACING)
				: Direction.NORTH;
	}

	@Override
	public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		if (!state.visible) {
			return;
		}

		// Each glyph is an 8 px wide slot of the 64 px wide glyph texture.
		float u0 = state.slot * 8.0F / 64.0F;
		// Slot 2 spans u 0.25 to 0.375. Slots run 0–7; a higher slot samples past the texture's
		// right edge.
		float u1 = (state.slot + 1) * 8.0F / 64.0F;
		int argb = state.argb;
		Direction facing = state.facing;

		collector.order(1).submitCustomGeometry(poseStack, RenderTypes.entityCutout(Hull.GLYPHS), (pose, consumer) -> {
			float cx;
			float cz;
			float rx;
			float rz; // unit vector along the glyph's right edge
			float nx;
			float nz; // outward normal
			// Each case puts the centre OUT beyond the face pointing that way. The right-edge
			// vector is picked so the glyph reads left to right for a viewer facing that face. Any
			// non-horizontal direction falls to NORTH.
			switch (facing) {
				case SOUTH -> { cx = 0.5F; cz = 1.0F + OUT; rx = 1; rz = 0; nx = 0; nz = 1; }
				case EAST  -> { cx = 1.0F + OUT; cz = 0.5F; rx = 0; rz = -1; nx = 1; nz = 0; }
				case WEST  -> { cx = -OUT; cz = 0.5F; rx = 0; rz = 1; nx = -1; nz = 0; }
				default    -> { cx = 0.5F; cz = -OUT; rx = -1; rz = 0; nx = 0; nz = -1; } // NORTH
			}

			// With SIZE 0.375 the glyph spans y 0.375 to 0.75.
			float h = SIZE / 2.0F;
			float y0 = CENTRE_Y - h;
			float y1 = CENTRE_Y + h;

			// l is the viewer's left end and p the right. For NORTH, lx is 0.6875 and px is
			// 0.3125.
			float lx = cx - rx * h;
			float lz = cz - rz * h;
			float px = cx + rx * h;
			float pz = cz + rz * h;

			// Front face, using the top half of the glyph texture.
			vertex(consumer, pose, lx, y1, lz, u0, 0.0F, nx, nz, argb);
			vertex(consumer, pose, lx, y0, lz, u0, 0.5F, nx, nz, argb);
			vertex(consumer, pose, px, y0, pz, u1, 0.5F, nx, nz, argb);
			vertex(consumer, pose, px, y1, pz, u1, 0.0F, nx, nz, argb);

			// Back face: the same quad wound the other way with the normal flipped.
			vertex(consumer, pose, px, y1, pz, u1, 0.0F, -nx, -nz, argb);
			vertex(consumer, pose, px, y0, pz, u1, 0.5F, -nx, -nz, argb);
			vertex(consumer, pose, lx, y0, lz, u0, 0.5F, -nx, -nz, argb);
			vertex(consumer, pose, lx, y1, lz, u0, 0.0F, -nx, -nz, argb);
		});
	}

	/**
	 * Emits one vertex at full-bright lightmap coordinates, so the glyph shows regardless of the
	 * surrounding light.
	 */
	private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, float u, float v, float nx, float nz, int argb) {
		// 15 << 20 | 15 << 4 packs sky and block light of 15 each (0xF000F0). The ARGB is unpacked
		// into separate r, g, b, a channels.
		consumer.addVertex(pose, x, y, z)
				.setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24 & 0xFF)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(EventColours.FULL_BRIGHT)
				.setNormal(pose, nx, 0.0F, nz);
	}
}
