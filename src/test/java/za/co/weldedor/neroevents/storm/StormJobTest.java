/*
 * Drives two storms at once on one client-started host and checks their effects on the server and
 * the client. A dust storm starts in the overworld around the client's player. A solar storm
 * starts in the End around two added players, one at a registered station and one beside a charged
 * battery. Once both storms rise, the test reads mob effects, battery charge, the agriculture
 * cycle and the client's storm view. It then cancels the dust storm and checks that the overworld
 * signal falls and the cycle returns to all ones.
 */
package za.co.weldedor.neroevents.storm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroagriculture.NeroAgricultureBridge;
import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.storm.client.ClientStormState;
import za.co.weldedor.neroevents.storm.client.StormClient;
import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.platform.EnergyLookup;

/** A dust storm over the client's overworld and a solar storm over a player in the End, from the client start. */
class StormJobTest {
    static final Identifier OVERWORLD = Identifier.withDefaultNamespace("overworld");
    static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
    }

    @Test
    void stormsAffectExposedPlayersDrainStorageSetCropsAndReachTheClient() throws Exception {
        ServerLevel end = host.server.getLevel(Level.END);
        // Astro stands 2.5 blocks from the battery at x 203; Keeper stands on the coordinates
        // later given to the station Haven.
        ServerPlayer astronaut = new ServerPlayer(host.server, end, UUID.randomUUID(), "Astro", 0);
        astronaut.snapTo(200.5, 65, 200.5, 0f, 0f);
        host.server.getPlayerList().placeNewPlayer(astronaut);
        ServerPlayer stationed = new ServerPlayer(host.server, end, UUID.randomUUID(), "Keeper", 0);
        stationed.snapTo(300.5, 65, 300.5, 0f, 0f);
        host.server.getPlayerList().placeNewPlayer(stationed);
        Hosts.run(host, "/nerospace station add Haven minecraft:the_end 300 65 300");
        Hosts.run(host, "/nerospace battery minecraft:the_end 203 65 200 50000");
        // The storage handle is looked up once and read after the storm; the battery command gives
        // it 50000.
        NeroEnergyStorage battery = EnergyLookup.INSTANCE.find(end, new BlockPos(203, 65, 200), null);

        Hosts.run(host, "/neroevents start neroevents:nerospace/dust_storm");
        // Only the dust storm is live at this point, so index 0 is it; its short id is kept for
        // the cancel below.
        String dust = EventEngine.current().live().get(0).shortId();
        String out = Hosts.run(host, "/neroevents start neroevents:nerospace/solar_storm minecraft:the_end");
        out += Hosts.tick(host, 2400 + 250);
        // Each storm must report its own dimension rising to value 2 over threshold 1.
        assertTrue(out.contains("neroevents:storm scope=minecraft:overworld value=2 threshold=1 rising"), out);
        assertTrue(out.contains("neroevents:storm scope=minecraft:the_end value=2 threshold=1 rising"), out);
        StormClient.tick(host.mc.level); // ClientLevelStormMixin runs this at the end of each client level tick (no mixin runtime here)
        assertEquals(StormVariant.DUST, ClientStormState.view(OVERWORLD).orElseThrow().variant());
        assertTrue(ClientStormState.exposed());
        assertTrue(effects(host.player).containsKey(MobEffects.SLOWNESS));
        assertTrue(effects(astronaut).containsKey(MobEffects.WEAKNESS));
        assertTrue(effects(stationed).isEmpty()); // a station's pressurised air shelters
        assertTrue(battery.getAmount() < 50000, "drained to " + battery.getAmount());
        // While the dust storm lasts, the overworld's agriculture factors at time 0 must be the
        // ones DUST defines.
        assertArrayEquals(StormVariant.DUST.agriculture(), NeroAgricultureBridge.cycle(OVERWORLD, 0L));

        out = Hosts.run(host, "/neroevents cancel " + dust);
        // Cancelling sets the overworld value to 0, and the cycle goes back to 1 for all three
        // entries.
        assertTrue(out.contains("neroevents:storm scope=minecraft:overworld value=0 threshold=1 falling"), out);
        assertArrayEquals(new float[] {1f, 1f, 1f}, NeroAgricultureBridge.cycle(OVERWORLD, 0L));
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> effects(LivingEntity entity) throws ReflectiveOperationException {
        // getDeclaredField looks only at fields LivingEntity itself declares; if no field has this
        // name it throws NoSuchFieldException rather than returning an empty map.
        Field field = LivingEntity.class.getDeclaredField("effects");
        field.setAccessible(true);
        return (Map<Object, Object>) field.get(entity);
    }
}
