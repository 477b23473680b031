/*
 * Wires the client side of the mod into Forge by adding a listener to each client event bus it
 * needs: renderers, particle providers, HUD layer, key mappings, block colours, client commands,
 * the client tick and logout. Each listener only delegates to the client classes, which hold the
 * actual state and logic. init must run once during mod construction, before those events fire,
 * and NeroEventsForge calls it only on the client dist. On logout the client caches are reset so
 * nothing carries over into the next world or server.
 */
package za.co.weldedor.neroevents.forge;

import java.util.List;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import za.co.weldedor.neroevents.client.EventsClient;
import za.co.weldedor.neroevents.client.GalleryCaptureHarness;
import za.co.weldedor.neroevents.client.fx.EventFxClient;
import za.co.weldedor.neroevents.client.fx.EventParticle;
import za.co.weldedor.neroevents.client.fx.RenderBudget;
import za.co.weldedor.neroevents.client.fx.RenderBudgetCommand;
import za.co.weldedor.neroevents.client.hud.EventHud;
import za.co.weldedor.neroevents.client.render.ConsoleTint;
import za.co.weldedor.neroevents.client.render.EventConsoleRenderer;
import za.co.weldedor.neroevents.client.screen.EventConsoleScreen;
import za.co.weldedor.neroevents.client.screen.EventHudConfigScreen;
import za.co.weldedor.neroevents.console.ConsoleBlocks;
import za.co.weldedor.neroevents.fx.EventParticles;
import za.co.weldedor.neroevents.network.EventNetwork;
import za.co.weldedor.neroevents.payload.client.PayloadEntityRenderers;
import za.co.weldedor.neroevents.storm.StormParticles;
import za.co.weldedor.neroevents.storm.StormVariant;
import za.co.weldedor.neroevents.storm.client.StormClient;
import za.co.weldedor.neroevents.storm.client.StormParticle;
import za.co.weldedor.neroevents.war.WarBlocks;
import za.co.weldedor.neroevents.war.client.WarBeaconRenderer;

/** Client-side wiring for Forge, kept apart from {@link NeroEventsForge} and only called on the client. */
public final class ForgeClientSetup {

    /**
     * Holds only static wiring and is never instantiated.
     */
    private ForgeClientSetup() {}

    public static void init(FMLJavaModLoadingContext ctx) {
        // Client setup is taken from the mod bus group of the loading context, while the other
        // events are added through their own static BUS fields.
        FMLClientSetupEvent.getBus(ctx.getModBusGroup()).addListener(ForgeClientSetup::onClientSetup);
        EntityRenderersEvent.RegisterRenderers.BUS.addListener(ForgeClientSetup::onRegisterEntityRenderers);
        RegisterParticleProvidersEvent.BUS.addListener(ForgeClientSetup::onRegisterParticleProviders);
        AddGuiOverlayLayersEvent.BUS.addListener(ForgeClientSetup::onAddGuiLayers);
        // Both HUD key mappings are registered here so they appear in the controls menu.
        RegisterKeyMappingsEvent.BUS.addListener(ev -> {
            ev.register(EventsClient.DISMISS_HUD);
            ev.register(EventsClient.OPEN_HUD_SETTINGS);
        });
        RegisterColorHandlersEvent.Block.BUS.addListener(ForgeClientSetup::onRegisterBlockColors);
        // Runs after each client tick: EventsClient first, then the capture harness.
        TickEvent.ClientTickEvent.Post.BUS.addListener(
                ev -> clientTick());
        RegisterClientCommandsEvent.BUS.addListener(ForgeClientSetup::onRegisterClientCommands);
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(
                e -> loggedOut());
        // Runs at once during init rather than waiting for a later event.
        EventFxClient.install();
        // Each time the mod's config button is pressed, a new EventHudConfigScreen is built with
        // the calling screen as its parent.
        ctx.registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new EventHudConfigScreen(parent)));
    }

    private static void clientTick() {
        EventsClient.tick();
        GalleryCaptureHarness.tick();
    }

    private static void loggedOut() {
        // Clears storm, effect, render-budget and network caches on logout, so a later session
        // starts with no leftover state from the previous world.
        StormClient.reset();
        EventFxClient.reset();
        RenderBudget.reset();
        EventNetwork.clearClientCaches();
    }

    private static void onAddGuiLayers(AddGuiOverlayLayersEvent e) {
        // Adds the HUD as the layer neroevents:event_hud; the partial-tick value is passed in but
        // EventHud.render does not receive it.
        e.getLayeredDraw().add(
                Identifier.fromNamespaceAndPath("neroevents", "event_hud"),
                (g, delta) -> EventHud.render(g));
    }

    private static void onRegisterBlockColors(RegisterColorHandlersEvent.Block e) {
        // Colours the event console block through ConsoleTint.
        e.register(List.of(ConsoleTint.INSTANCE), ConsoleBlocks.EVENT_CONSOLE.get());
    }

    private static void onRegisterClientCommands(RegisterClientCommandsEvent e) {
        GalleryCaptureHarness.registerClientCommands(e.getDispatcher());
        RenderBudgetCommand.register(e.getDispatcher());
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the menu-screen registration to the main thread, because client setup
        // listeners can run off it.
        event.enqueueWork(() -> MenuScreens.register(
                ConsoleBlocks.EVENT_CONSOLE_MENU.get(),
                (menu, inv, title) -> new EventConsoleScreen(menu, inv, title)));
    }

    private static void onRegisterEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The anonymous class is needed because Sink.register is a generic method, which a Java
        // lambda cannot implement; it forwards each pair to the event unchanged.
        PayloadEntityRenderers.registerAll(new PayloadEntityRenderers.Sink() {
            @Override
            public <E extends Entity> void register(
                    EntityType<? extends E> type, EntityRendererProvider<E> provider) {
                event.registerEntityRenderer(type, provider);
            }
        });
        // The raw BlockEntityType cast lets the renderer provider be passed without its type
        // parameter having to match the block entity's declared type.
        event.registerBlockEntityRenderer(
                (BlockEntityType) WarBlocks.WAR_BEACON_BLOCK_ENTITY.get(),
                ctx -> new WarBeaconRenderer());
        event.registerBlockEntityRenderer(
                (BlockEntityType) ConsoleBlocks.EVENT_CONSOLE_BLOCK_ENTITY.get(),
                ctx -> new EventConsoleRenderer());
    }

    private static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        // One sprite-set registration per storm variant.
        for (StormVariant variant : StormVariant.values()) {
            event.registerSpriteSet(
                    StormParticles.forVariant(variant).get(),
                    sprites -> StormParticle.provider(variant).apply(sprites));
        }
        // One sprite-set registration per event particle kind.
        for (EventParticles.Kind kind : EventParticles.Kind.values()) {
            event.registerSpriteSet(
                    EventParticles.forKind(kind).get(),
                    sprites -> EventParticle.provider(kind).apply(sprites));
        }
    }
}
