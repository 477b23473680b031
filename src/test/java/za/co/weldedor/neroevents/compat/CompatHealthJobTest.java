/*
 * Checks on a client host that all seven integrations report available, then uses
 * CompatRegistry.initForTests, with the mod check answering true, to swap each of the six bridges
 * for a proxy that throws on any call. Calls through the compat facades then give empty or false
 * answers, and a start at a spot AbsentModsJobTest queues freely is refused as protected by OPaC.
 * Afterwards availability shows those six integrations off and neroeconomy, which has no bridge
 * among the fakes, still on, and status lists the six as not hooked.
 */
package za.co.weldedor.neroevents.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.compat.agriculture.AgricultureBridge;
import za.co.weldedor.neroevents.compat.colonies.ColoniesBridge;
import za.co.weldedor.neroevents.compat.colonies.ColoniesCompat;
import za.co.weldedor.neroevents.compat.creatures.CreaturesBridge;
import za.co.weldedor.neroevents.compat.creatures.CreaturesCompat;
import za.co.weldedor.neroevents.compat.factions.FactionsBridge;
import za.co.weldedor.neroevents.compat.factions.FactionsCompat;
import za.co.weldedor.neroevents.compat.nerospace.NerospaceBridge;
import za.co.weldedor.neroevents.compat.nerospace.NerospaceCompat;
import za.co.weldedor.neroevents.compat.opac.OpacBridge;

/** Every integration is hooked at the client start, and a bridge that throws turns its integration off for the session. */
class CompatHealthJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
    }

    @Test
    void eachThrowingBridgeTurnsItsIntegrationOffWhileClaimsFailClosed() {
        assertEquals(Map.of("nerospace", true, "neroagriculture", true, "nerocolonies", true, "openpartiesandclaims", true,
                "nerocreatures", true, "nerofactions", true, "neroeconomy", true), CompatRegistry.availability());
        CompatRegistry.initForTests(mod -> true, new CompatRegistry.Fakes(broken(NerospaceBridge.class),
                broken(AgricultureBridge.class), broken(ColoniesBridge.class), broken(OpacBridge.class),
                broken(CreaturesBridge.class), broken(FactionsBridge.class)));
        // Each facade call meets a throwing bridge, yet returns an empty or false result and no
        // exception reaches the test.
        assertTrue(NerospaceCompat.planetId(Identifier.withDefaultNamespace("overworld")).isEmpty());
        assertFalse(ColoniesCompat.isClaimed(host.server.overworld(), BlockPos.ZERO));
        assertTrue(CreaturesCompat.bossIds().isEmpty());
        assertTrue(FactionsCompat.factionIds(host.server).isEmpty());
        String out = Hosts.run(host, "/neroevents start neroevents:core/debris_crash minecraft:overworld 900 65 0");
        // Claims fail closed: with the OPaC bridge throwing, the anchor 900 65 0 is reported as
        // protected instead of being allowed.
        assertTrue(out.contains("protected (opac)"), out);

        // Read after the calls above, which are the ones that hit the throwing bridges.
        Map<String, Boolean> off = CompatRegistry.availability();
        assertEquals(Map.of("nerospace", false, "neroagriculture", false, "nerocolonies", false, "openpartiesandclaims", false,
                "nerocreatures", false, "nerofactions", false, "neroeconomy", true), off);
        out = Hosts.run(host, "/neroevents status");
        assertTrue(out.contains("not hooked: nerospace, neroagriculture, nerocolonies, openpartiesandclaims, nerocreatures, nerofactions"), out);
    }

    private static <T> T broken(Class<T> bridge) {
        // The proxy implements only the given bridge interface, and every call through it,
        // including toString, equals and hashCode, reaches the handler and throws
        // IllegalStateException.
        return bridge.cast(Proxy.newProxyInstance(bridge.getClassLoader(), new Class<?>[] {bridge}, (proxy, method, args) -> {
            throw new IllegalStateException(bridge.getSimpleName() + " is broken");
        }));
    }
}
