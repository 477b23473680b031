// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent (the host is not served here): posted on the mod bus group by the client start.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class FMLClientSetupEvent {
    public static EventBus<FMLClientSetupEvent> getBus(BusGroup group) {
        return group.bus(FMLClientSetupEvent.class);
    }

    /** The start posts this event on its main thread, so the work runs at once. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
