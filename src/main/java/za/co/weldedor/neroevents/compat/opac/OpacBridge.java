package za.co.weldedor.neroevents.compat.opac;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * A boundary between this mod and Open Parties and Claims.
 *
 * This interface talks in Minecraft types only, never in an OPaC type, so shared code does not import OPaC.
 */
public interface OpacBridge {

	/**
	 * Whether the chunk at {@code (chunkX, chunkZ)} in the given dimension is inside any server claim.
	 */
	boolean isChunkClaimed(MinecraftServer server, Identifier dimension, int chunkX, int chunkZ);
}
