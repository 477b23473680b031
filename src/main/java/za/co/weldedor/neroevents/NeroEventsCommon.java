/*
 * Runs the whole loader-neutral startup as one static call with a fixed order. Platform services
 * and config come first. Then items, particles, payloads, wreck decay and blocks are set up.
 * Persistent data is initialised before the per-player erasers are registered. Economy,
 * compatibility, networking, quest, reward, sound, map and link hooks follow. The class cannot be
 * instantiated and holds no state beyond its mod id and logger.
 */
package za.co.weldedor.neroevents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.neroevents.compat.CompatRegistry;
import za.co.weldedor.neroevents.config.NeroEventsConfig;
import za.co.weldedor.neroevents.console.ConsoleBlocks;
import za.co.weldedor.neroevents.data.NeroEventsData;
import za.co.weldedor.neroevents.economy.EconomySignals;
import za.co.weldedor.neroevents.economy.EventsEconomy;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventPayloads;
import za.co.weldedor.neroevents.fx.EventParticles;
import za.co.weldedor.neroevents.fx.EventSounds;
import za.co.weldedor.neroevents.item.EventItems;
import za.co.weldedor.neroevents.item.SupplyBeaconDelivery;
import za.co.weldedor.neroevents.link.EventsLinkModule;
import za.co.weldedor.neroevents.map.EventsMapLayers;
import za.co.weldedor.neroevents.network.EventNetwork;
import za.co.weldedor.neroevents.payload.debris.WreckDecay;
import za.co.weldedor.neroevents.platform.Services;
import za.co.weldedor.neroevents.privacy.EventsPrivacy;
import za.co.weldedor.neroevents.privacy.PrivacyOptOuts;
import za.co.weldedor.neroevents.progression.QuestHooks;
import za.co.weldedor.neroevents.registry.ModCreativeTab;
import za.co.weldedor.neroevents.reward.RewardCrateState;
import za.co.weldedor.neroevents.reward.RewardEvents;
import za.co.weldedor.neroevents.reward.RewardLedgerState;
import za.co.weldedor.neroevents.storm.StormParticles;
import za.co.weldedor.neroevents.telemetry.NeroEventsTelemetry;
import za.co.weldedor.neroevents.war.WarBlocks;

/**
 * Loader-neutral initialisation shared by the platform entry points.
 */
public final class NeroEventsCommon {

    public static final String MOD_ID = "neroevents";

    /**
     * The logger is named "NeroEvents", and messages also carry a "[NeroEvents]" prefix in their
     * text.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("NeroEvents");

    private NeroEventsCommon() {
    }

    /**
     * Steps run strictly in the listed order with nothing caught, so an exception from any step
     * skips every step after it.
     */
    public static void init() {
        LOGGER.info("[NeroEvents] common init");
        // Services and config start before any content, so every later step runs after both have
        // been set up.
        Services.init();
        NeroEventsConfig.init();
        NeroEventsTelemetry.init();
        EventItems.init();
        StormParticles.init();
        EventParticles.init();
        EventPayloads.init();
        // Wreck decay rides the engine's scheduler pass.
        EventEngine.onSchedulerPass(WreckDecay::tick);
        WarBlocks.init();
        ConsoleBlocks.init();
        ModCreativeTab.init();
        // Persistent data, then the per-player erasers.
        NeroEventsData.init();
        RewardLedgerState.registerEraser();
        RewardCrateState.registerEraser();
        PrivacyOptOuts.registerEraser();
        EventsPrivacy.registerExportEraser();
        // EventEngine's eraser is registered separately from the scheduler hook it gained earlier
        // for wreck decay.
        EventEngine.registerEraser();
        EconomySignals.init();
        EventsEconomy.init();
        // Optional cross-mod compatibility, gated on which mods are loaded.
        CompatRegistry.init(Services.PLATFORM::isModLoaded);
        EventNetwork.init();
        QuestHooks.init();
        // The single shared delivery instance is handed over only after QuestHooks.init has run.
        QuestHooks.setSupplyBeaconDelivery(SupplyBeaconDelivery.INSTANCE);
        RewardEvents.init();
        EventSounds.init();
        EventsMapLayers.register();
        EventsLinkModule.init();
    }
}
