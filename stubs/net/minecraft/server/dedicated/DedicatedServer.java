// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServer (the host is not served here): the server the server start runs.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(Path worldDir) { super(worldDir); }

    @Override public boolean isDedicatedServer() { return true; }

    /** The spawn-protection setting's default. */
    public int spawnProtectionRadius() { return 16; }
}
