// Stand-in for Open Parties and Claims' xaero.pac.common.server.api.OpenPACServerAPI (not served here): one API object per server.
package xaero.pac.common.server.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

public final class OpenPACServerAPI {
    private static final Map<MinecraftServer, OpenPACServerAPI> APIS = new WeakHashMap<>();
    private final IServerClaimsManagerAPI claims = new IServerClaimsManagerAPI();

    public static synchronized OpenPACServerAPI get(MinecraftServer server) {
        return APIS.computeIfAbsent(server, s -> new OpenPACServerAPI());
    }

    public IServerClaimsManagerAPI getServerClaimsManager() {
        return claims;
    }
}
