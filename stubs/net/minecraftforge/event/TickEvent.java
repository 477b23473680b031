// Stand-in for Forge's net.minecraftforge.event.TickEvent (the host is not served here): the starts post Post after each tick.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class TickEvent {
    private TickEvent() {}

    public static final class ServerTickEvent {
        private ServerTickEvent() {}

        /** Posted after every server tick. */
        public record Post(MinecraftServer server) {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }

    public static final class ClientTickEvent {
        private ClientTickEvent() {}

        /** Posted after every client tick. */
        public record Post() {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }
}
