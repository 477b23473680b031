/*
 * Boots one client host, drives it with console lines and ticks, and reads back what the client
 * drew, spawned and played. The first test adds three more players, builds two factions and starts
 * four events near the player. Every 20 ticks it samples RenderBudget's averaged counts and the
 * particle engine's spawn tallies, and it turns the impact flash off as soon as one is seen, so
 * later impacts can be shown to land without flashing. The second test builds an environment
 * system from the storm layers, then starts a dust storm and cancels it, comparing sky colour, fog
 * distance and the loop sound before and after. Both tests share the one host, so world state,
 * events and HUD settings left by one carry into the other.
 */
package za.co.weldedor.neroevents.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.client.fx.RenderBudget;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.storm.client.StormClient;
import za.co.weldedor.neroevents.storm.client.StormRenderHooks;

/**
 * Meteors, a supply pod, a wreck and a faction war beside the player on the client start, and a dust storm over
 * the overworld. There is no mixin runtime, so the storm test runs what ClientLevelStormMixin's two hooks call:
 * StormRenderHooks.addLayers on the level's environment builder, StormClient.tick at the end of each level tick.
 */
class EffectsJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
    }

    @Test
    void payloadEntitiesAndBlockEntitiesRenderAndImpactsFlashOnTheirEvents() {
        // The player stands at the meteor shower's anchor, and every other event anchor lies
        // within 50 blocks of it, the farthest being the war at 100 65 50.
        host.player.snapTo(100.5, 65, 0.5, 0f, 0f);
        for (String name : List.of("Rosa", "Bram", "Bea")) {
            // Each extra player joins at the same spot, so the faction war has members on both
            // sides: with the player, two join red and two join blue.
            ServerPlayer p = new ServerPlayer(host.server, host.server.overworld(), UUID.randomUUID(), name, 0);
            p.snapTo(100.5, 65, 0.5, 0f, 0f);
            host.server.getPlayerList().placeNewPlayer(p);
        }
        // The factions are created and joined before the war is started, since the war start comes
        // last; the console is given, held and used at 98 64 3 before any event starts.
        for (String line : List.of("/nerofactions create nerofactions:red Red Guard", "/nerofactions create nerofactions:blue Blue Fleet",
                "/nerofactions join nerofactions:red Player", "/nerofactions join nerofactions:red Rosa",
                "/nerofactions join nerofactions:blue Bram", "/nerofactions join nerofactions:blue Bea",
                "give neroevents:event_console", "hold neroevents:event_console", "use 98 64 3",
                "/neroevents start neroevents:core/meteor_shower minecraft:overworld 100 65 0",
                "/neroevents start neroevents:core/supply_drop minecraft:overworld 100 65 20",
                "/neroevents start neroevents:core/debris_crash minecraft:overworld 120 65 30",
                "/neroevents start neroevents:factions/faction_war minecraft:overworld 100 65 50")) {
            Hosts.run(host, line);
        }
        int consoleGlyphs = 0;
        // Keeps the busiest of the first 40 frames, because the glyph blinks and any single frame
        // may draw no geometry.
        for (int i = 0; i < 40; i++) {
            Hosts.tick(host, 1);
            consoleGlyphs = Math.max(consoleGlyphs, host.mc.gameRenderer.lastFrame.geometry);
        }
        assertTrue(consoleGlyphs > 0, "the console's glyph blinks while events are announced");
        // The sampling window opens only after these 2400 ticks and then covers 60 × 20 = 1200
        // more.
        Hosts.tick(host, 2400);
        // Peak of each averaged count over the window, in the order meteors, pods, debris,
        // beacons, because one snapshot can fall between visible moments.
        double[] drawn = new double[4];
        Map<String, Integer> spawned = host.mc.particleEngine.spawned;
        int flashes = 0;
        int bursts = 0;
        for (int i = 0; i < 60; i++) {
            Hosts.tick(host, 20);
            RenderBudget.Snapshot s = RenderBudget.average();
            double[] now = {s.meteors(), s.pods(), s.debris(), s.beacons()};
            for (int k = 0; k < 4; k++) drawn[k] = Math.max(drawn[k], now[k]);
            // After the first flash the player turns the HUD's impact flash off; later impacts must not flash.
            if (flashes == 0 && spawned.getOrDefault("neroevents:impact_flash", 0) > 0) {
                // Both tallies are recorded at the moment the flash is switched off; the
                // block-particle count here is the baseline that later landings must exceed.
                flashes = spawned.get("neroevents:impact_flash");
                bursts = spawned.getOrDefault("minecraft:block", 0);
                EventsClient.hudSettings().set(HudSettings.Toggle.IMPACT_FLASH, false);
            }
        }
        assertTrue(drawn[0] > 0 && drawn[1] > 0 && drawn[2] > 0 && drawn[3] > 0, Arrays.toString(drawn));
        assertTrue(spawned.get("neroevents:meteor_smoke") > 0 && spawned.get("neroevents:beacon_ring") > 0, spawned.toString());
        assertTrue(flashes > 0, spawned.toString());
        // Block particles keep rising after the toggle, so impacts still land and burst and only
        // their flash is suppressed.
        assertTrue(spawned.get("minecraft:block") > bursts, "impacts went on landing");
        // The flash count must equal the one recorded when the toggle was set, so no impact
        // flashed after it.
        assertEquals(flashes, spawned.get("neroevents:impact_flash"));
        assertTrue(host.mc.particleEngine.countParticles() > 0, "the mod's providers made the particles");
    }

    @Test
    void stormLookAndSoundFollowStormSyncThroughWhatTheMixinHooksCall() {
        // The built system is kept and queried throughout, so any change in its readings comes
        // from the storm layers reacting to the state that the ticks update.
        EnvironmentAttributeSystem.Builder builder = EnvironmentAttributeSystem.builder();
        StormRenderHooks.addLayers(host.mc.level, builder); // addEnvironmentAttributeLayers RETURN hook
        EnvironmentAttributeSystem environment = builder.build();
        // Baseline sky colour with no storm live; later readings use the same second argument 0 so
        // they compare directly.
        int clearSky = environment.getValue(EnvironmentAttributes.SKY_COLOR, 0);
        Hosts.run(host, "/neroevents start neroevents:nerospace/dust_storm");
        // The first 8 characters of the storm's id string serve as its short id, which the cancel
        // command resolves as a prefix.
        String storm = EventEngine.current().live().stream().filter(e -> e.definition().id().getPath().equals("nerospace/dust_storm"))
                .findFirst().orElseThrow().id().toString().substring(0, 8);
        // 2500 storm ticks, each a client tick followed by the storm hook, before the look and
        // sound are checked.
        stormTicks(2400 + 100);
        assertNotEquals(clearSky, environment.getValue(EnvironmentAttributes.SKY_COLOR, 0));
        assertTrue(environment.getValue(EnvironmentAttributes.FOG_END_DISTANCE, 0) < EnvironmentAttributes.FOG_END_DISTANCE.defaultValue());
        // The loop is located among all played sounds once, so the same instance can be checked
        // again after the cancel.
        SoundInstance loop = host.mc.getSoundManager().played().stream()
                .filter(sound -> sound.getLocation().toString().equals("neroevents:storm.dust.loop")).findFirst().orElseThrow();
        assertTrue(host.mc.getSoundManager().isActive(loop));
        assertTrue(host.mc.particleEngine.spawned.get("neroevents:storm_dust") > 0);

        Hosts.run(host, "/neroevents cancel " + storm);
        // 400 ticks after the cancel, the sky must be back to the exact baseline colour and the
        // loop no longer active.
        stormTicks(400);
        assertEquals(clearSky, environment.getValue(EnvironmentAttributes.SKY_COLOR, 0));
        assertFalse(host.mc.getSoundManager().isActive(loop));
    }

    /** Client ticks, each followed by the ClientLevel.tick TAIL hook's call. */
    private static void stormTicks(int n) {
        // Counts single ticks, so the storm hook runs once after every client tick and never skips
        // one.
        for (int i = 0; i < n; i++) {
            Hosts.tick(host, 1);
            StormClient.tick(host.mc.level);
        }
    }
}
