// Stand-in for neroeconomy's za.co.weldedor.neroeconomy.api.EconomyCaller (not served here): a mod's handle on the wallets, for its claimed reasons.
package za.co.weldedor.neroeconomy.api;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public interface EconomyCaller {
    EconomyResult charge(MinecraftServer server, UUID player, long amount, String reason, @Nullable String requestKey);

    EconomyResult pay(MinecraftServer server, UUID player, long amount, String reason, @Nullable String requestKey);
}
