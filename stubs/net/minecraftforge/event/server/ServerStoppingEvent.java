// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent (the host is not served here): posted when the server stops, before saving.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ServerStoppingEvent {
    public static final EventBus<ServerStoppingEvent> BUS = new EventBus<>();

    private final MinecraftServer server;

    public ServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
