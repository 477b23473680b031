// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer (the host is not served here): the
// single-player server that runs inside the client.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDir) {
        super(worldDir);
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }
}
