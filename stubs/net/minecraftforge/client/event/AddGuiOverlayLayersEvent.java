// Stand-in for Forge's net.minecraftforge.client.event.AddGuiOverlayLayersEvent (the host is not served here): posted once by the client start.
package net.minecraftforge.client.event;

import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.eventbus.api.bus.EventBus;

public record AddGuiOverlayLayersEvent(ForgeLayeredDraw layeredDraw) {
    public static final EventBus<AddGuiOverlayLayersEvent> BUS = new EventBus<>();

    public ForgeLayeredDraw getLayeredDraw() {
        return layeredDraw;
    }
}
