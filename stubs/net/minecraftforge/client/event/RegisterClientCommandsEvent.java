// Stand-in for Forge's net.minecraftforge.client.event.RegisterClientCommandsEvent (the host is not served here): posted with the client-side dispatcher.
package net.minecraftforge.client.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.bus.EventBus;

public record RegisterClientCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
    public static final EventBus<RegisterClientCommandsEvent> BUS = new EventBus<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
