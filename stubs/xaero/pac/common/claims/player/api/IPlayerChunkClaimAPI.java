// Stand-in for Open Parties and Claims' xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI (not served here): one claimed chunk.
package xaero.pac.common.claims.player.api;

import java.util.UUID;

public interface IPlayerChunkClaimAPI {
    UUID getPlayerId();
}
