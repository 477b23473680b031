// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.data.PlayerDataEraser (not served here): one mod's erase step for a player; throwing means the erasure is incomplete.
package za.co.weldedor.nerolandcore.data;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

@FunctionalInterface
public interface PlayerDataEraser {
    void erase(MinecraftServer server, UUID player);
}
