/*
 * Places an OPaC claim and a colony near the origin and checks that direct starts inside each are
 * refused with their own protection reason. It then moves the player to 3000, 3000, surrounds that
 * spot with a larger claim and colony, starts twelve debris crashes without an anchor, and checks
 * every live event's anchor against both the claims manager and ColonyApi.
 */
package za.co.weldedor.neroevents.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xaero.pac.common.server.api.OpenPACServerAPI;
import za.co.weldedor.nerocolonies.colony.ColonyApi;
import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;

/** Events at the client start never land in an OPaC claim or a colony. */
class ClaimProtectionJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
    }

    @Test
    void claimsAndColoniesRefuseAnAnchorAndThePickerGoesAroundThem() {
        Hosts.run(host, "/openpac claim Player minecraft:overworld 500 0 32");
        Hosts.run(host, "/nerocolonies found Haven minecraft:overworld -500 0 40");
        assertTrue(Hosts.run(host, "/neroevents start neroevents:core/debris_crash minecraft:overworld 500 65 0").contains("protected (opac)"));
        assertTrue(Hosts.run(host, "/neroevents start neroevents:core/debris_crash minecraft:overworld -530 65 0").contains("protected (colony)"));

        host.player.snapTo(3000.5, 65, 3000.5, 0f, 0f);
        Hosts.run(host, "/openpac claim Player minecraft:overworld 2800 3000 240");
        Hosts.run(host, "/nerocolonies found Outpost minecraft:overworld 3300 3000 260");
        Identifier overworld = Identifier.withDefaultNamespace("overworld");
        // the player's density cells lie mostly under the claim and the colony: every anchor picked is beside them
        for (int i = 0; i < 12; i++) Hosts.run(host, "/neroevents start neroevents:core/debris_crash");
        // Every live event is checked, including the starts above, so no anchor may sit in a claim
        // or a colony.
        for (EventInstance e : EventEngine.current().live()) {
            BlockPos at = e.anchor();
            // Claims are looked up per chunk, so block x and z are shifted right by 4, which
            // divides by 16 rounding down; x = −17 gives chunk −2.
            assertNull(OpenPACServerAPI.get(host.server).getServerClaimsManager().get(overworld, at.getX() >> 4, at.getZ() >> 4), at.toString());
            assertFalse(ColonyApi.isClaimed(host.server.overworld(), at), at.toString());
        }
    }
}
