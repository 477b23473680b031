// Stand-in for Open Parties and Claims' xaero.pac.common.server.claims.api.IServerClaimsManagerAPI (not served here): the chunk claims
// of a server, kept in memory.
package xaero.pac.common.server.claims.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;

public final class IServerClaimsManagerAPI {
    private final Map<String, IPlayerChunkClaimAPI> claims = new ConcurrentHashMap<>();

    /** The claim on the chunk, or null for wilderness. */
    @Nullable
    public IPlayerChunkClaimAPI get(Identifier dimension, int chunkX, int chunkZ) {
        return claims.get(dimension + "@" + chunkX + "," + chunkZ);
    }

    public void claim(UUID player, Identifier dimension, int chunkX, int chunkZ) {
        claims.put(dimension + "@" + chunkX + "," + chunkZ, () -> player);
    }

    public boolean unclaim(Identifier dimension, int chunkX, int chunkZ) {
        return claims.remove(dimension + "@" + chunkX + "," + chunkZ) != null;
    }

    public int count() {
        return claims.size();
    }
}
