package za.co.weldedor.neroevents.compat.nerospace;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * A boundary between this mod and Nerospace's public API.
 *
 * This interface talks in Minecraft types only, never in a {@code za.co.weldedor.nerospace.api} type, so shared
 * code does not import Nerospace.
 */
public interface NerospaceBridge {

	/**
	 * The planet this dimension belongs to, when Nerospace knows it. Empty for unmapped dimensions.
	 */
	Optional<Identifier> planetId(Identifier dimension);

	/**
	 * The local atmosphere kind at a position, when Nerospace's loaded data covers it, as the atmosphere's name.
	 */
	Optional<String> atmosphereAt(ServerLevel level, BlockPos pos);

	/**
	 * The positions of the Nerospace stations on the given server, as plain Minecraft positions.
	 */
	List<BlockPos> stationPositions(MinecraftServer server);
}
