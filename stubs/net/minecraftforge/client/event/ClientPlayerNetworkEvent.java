// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent (the host is not served here): the client start posts LoggingOut when the player leaves.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ClientPlayerNetworkEvent {
    private ClientPlayerNetworkEvent() {}

    public record LoggingOut() {
        public static final EventBus<LoggingOut> BUS = new EventBus<>();
    }
}
