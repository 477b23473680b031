/*
 * Asks OPaC's server claims manager for the claim on a chunk and counts any non-null claim as
 * claimed.
 */
package za.co.weldedor.neroevents.compat.opac;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import xaero.pac.common.server.api.OpenPACServerAPI;

/**
 * The real {@link OpacBridge}, asking OPaC's server claims manager directly.
 */
public final class XaeroOpacBridge implements OpacBridge {

	@Override
	public boolean isChunkClaimed(MinecraftServer server, Identifier dimension, int chunkX, int chunkZ) {
		// A null server, such as the test supplier's, throws here instead of reaching OPaC, and
		// the guard reports the throw.
		if (server == null || dimension == null) {
			throw new IllegalStateException("No server to ask Open Parties and Claims");
		}
		return OpenPACServerAPI.get(server).getServerClaimsManager().get(dimension, chunkX, chunkZ) != null;
	}
}
