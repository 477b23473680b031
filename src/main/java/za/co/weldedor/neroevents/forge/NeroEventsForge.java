package za.co.weldedor.neroevents.forge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.command.EventCommands;
import za.co.weldedor.neroevents.command.GalleryShowcase;
import za.co.weldedor.neroevents.console.ConsoleServer;
import za.co.weldedor.neroevents.creatures.EventDamageHooks;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.progression.QuestHooks;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/**
 * Forge entry point.
 * Bootstraps neroevents:
 * <ul>
 *   <li>common wiring via {@link NeroEventsCommon};</li>
 *   <li>registration on the mod bus group and payloads via {@link ForgeEventNetwork};</li>
 *   <li>gameplay hooks (tick, server stopping, commands, damage);</li>
 *   <li>client wiring behind a client dist guard.</li>
 * </ul>
 */
@Mod("neroevents")
public final class NeroEventsForge {

    public NeroEventsForge(FMLJavaModLoadingContext ctx) {
        NeroEventsCommon.LOGGER.info("[NeroEvents] Forge bootstrap");
        // Common initialisation runs first, before any registration is attached or network
        // payloads are registered.
        NeroEventsCommon.init();

        RegistrationProvider.attach(ctx.getModBusGroup());
        ForgeEventNetwork.register();

        // Server tick listeners, in registration order.
        TickEvent.ServerTickEvent.Post.BUS.addListener(ev -> QuestHooks.tick(ev.server()));
        // Tick listeners fire in the order they are added. Quest hooks tick before the event
        // engine, then the console, then the gallery.
        TickEvent.ServerTickEvent.Post.BUS.addListener(ev -> EventEngine.tick(ev.server()));
        TickEvent.ServerTickEvent.Post.BUS.addListener(ev -> ConsoleServer.tick(ev.server()));
        TickEvent.ServerTickEvent.Post.BUS.addListener(ev -> GalleryShowcase.tick(ev.server()));
        // When the server stops, the gallery is handled before the event engine.
        ServerStoppingEvent.BUS.addListener(ev -> GalleryShowcase.onServerStopping(ev.getServer()));
        ServerStoppingEvent.BUS.addListener(ev -> EventEngine.onServerStopping(ev.getServer()));

        RegisterCommandsEvent.BUS.addListener(ev -> EventCommands.register(ev.getDispatcher()));

        LivingDamageEvent.BUS.addListener(
                e -> EventDamageHooks.afterDamage(e.getEntity(), e.getSource(), e.getAmount()));

        // Client-only wiring stays out of a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Only calling this on the client keeps client classes from being loaded on a
            // dedicated server.
            ForgeClientSetup.init(ctx);
        }
    }
}
