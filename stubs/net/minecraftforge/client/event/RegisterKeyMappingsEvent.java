// Stand-in for Forge's net.minecraftforge.client.event.RegisterKeyMappingsEvent (the host is not served here): key mappings land in the host's list.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.bus.EventBus;

public record RegisterKeyMappingsEvent(List<KeyMapping> mappings) {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = new EventBus<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }
}
