package za.co.weldedor.neroevents.client.render;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import za.co.weldedor.neroevents.client.EventColours;
import za.co.weldedor.neroevents.console.EventConsoleBlockEntity;

/**
 * Tints the console inlays. {@link #color} is the default colour, used wherever there is no console
 * to read; {@link #colorInWorld} colours a placed console by the severity of its match and falls
 * back to the default when it has none.
 */
public final class ConsoleTint implements BlockTintSource {
	public static final ConsoleTint INSTANCE = new ConsoleTint();

	private ConsoleTint() {}

	@Override
	public int color(BlockState state) {
		// The idle look, wherever there is no console to read.
		return EventColours.opaque(EventColours.PLASMA);
	}

	@Override
	public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
		// -1 means the console has no match and falls back to the idle colour. So do a missing
		// level or position, or a block entity of another type.
		return level != null && pos != null
				&& level.getBlockEntity(pos) instanceof EventConsoleBlockEntity console
				&& console.severity() != -1
				? EventColours.opaque(EventColours.severity(EventColours.severityOf(console.severity())))
				: color(state);
	}
}
