/*
 * Plays a whole faction war on the client-started server. Three players join beside the host's
 * player near the origin and split by name into Red (host player and Rosa) and Blue (Bram and
 * Bea). The war starts at an anchor 400 blocks east, and the test reads the live payload state to
 * find the beacon ring. It moves players onto the beacons and ticks until the war resolves. It
 * then checks the capture message, the resolve signal, the winner's reputation and that the
 * beacons are gone.
 */
package za.co.weldedor.neroevents.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventOutcome;
import za.co.weldedor.nerolandcore.reputation.ReputationApi;

/** A faction war on the client start's server, with three friends joined and two factions of two. */
class FactionWarJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
    }

    @Test
    void beaconsRingTheAnchorCapturesScoreAndTheWinnerGainsReputation() {
        List<ServerPlayer> red = new ArrayList<>(List.of(host.player));
        List<ServerPlayer> blue = new ArrayList<>();
        for (String name : List.of("Rosa", "Bram", "Bea")) {
            ServerPlayer p = new ServerPlayer(host.server, host.server.overworld(), UUID.randomUUID(), name, 0);
            p.snapTo(0.5, 65, 0.5, 0f, 0f);
            host.server.getPlayerList().placeNewPlayer(p);
            (name.startsWith("R") ? red : blue).add(p);
        }
        Hosts.run(host, "/nerofactions create nerofactions:red Red Guard");
        Hosts.run(host, "/nerofactions create nerofactions:blue Blue Fleet");
        for (ServerPlayer p : red) Hosts.run(host, "/nerofactions join nerofactions:red " + p.getScoreboardName());
        for (ServerPlayer p : blue) Hosts.run(host, "/nerofactions join nerofactions:blue " + p.getScoreboardName());

        BlockPos anchor = new BlockPos(400, 65, 0);
        Hosts.run(host, "/neroevents start neroevents:factions/faction_war minecraft:overworld 400 65 0");
        EventInstance war = EventEngine.current().live().get(0);
        String out = Hosts.tick(host, 2401);
        // The payload state is looked up in LIVE by the instance id after 2401 ticks, and the test
        // reads the scoring's objectives from it.
        FactionWarPayload.State state = FactionWarPayload.LIVE.get(war.id());
        List<WarScoring.Objective> ring = state.scoring.objectives();
        assertEquals(3, ring.size(), out);
        for (WarScoring.Objective o : ring) {
            // Distance is measured in x and z only; each beacon must sit 48 blocks out, give or
            // take one block.
            double d = Math.hypot(o.pos().getX() - anchor.getX(), o.pos().getZ() - anchor.getZ());
            assertEquals(48, d, 1.0);
            assertTrue(host.server.overworld().getBlockState(o.pos()).getBlock() instanceof WarBeaconBlock);
        }
        // Blue fills part of the first meter for three passes and leaves; Red starts that meter from zero.
        BlockPos first = ring.get(0).pos();
        blue.get(0).snapTo(first.getX() + 0.5, first.getY(), first.getZ() + 0.5, 0f, 0f);
        Hosts.tick(host, 3 * WarScoring.PASS_TICKS);
        blue.get(0).snapTo(0.5, 65, 0.5, 0f, 0f);
        // Red has two players, so only beacons 0 and 1 get a Red holder and the third stays empty.
        for (int i = 0; i < red.size(); i++) {
            BlockPos at = ring.get(i).pos();
            red.get(i).snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        }
        Hosts.tick(host, WarScoring.PASS_TICKS);
        // After one pass with Red on it, the first beacon's progress is exactly one pass, so
        // Blue's three passes were not carried over.
        assertEquals(WarScoring.PASS_TICKS, ring.get(0).progress());
        StringBuilder all = new StringBuilder();
        // Runs at most 200 steps of 20 ticks, 4,000 ticks in all, and stops as soon as the war has
        // an outcome; output from every step is kept for the checks.
        for (int i = 0; i < 200 && war.outcome() == null; i++) all.append(Hosts.tick(host, 20));
        out = all + Hosts.tick(host, 5);
        assertEquals(EventOutcome.SUCCESS, war.outcome(), out);
        assertTrue(out.contains("was captured by Red Guard."), out);
        assertTrue(out.contains("neroevents:war_resolved scope=nerofactions:red"), out);
        Identifier redId = Identifier.fromNamespaceAndPath("nerofactions", "red");
        // The host player, on Red, ends with 10 reputation with the winning faction.
        assertEquals(10, ReputationApi.get(host.player.getUUID(), redId));
        // Every beacon position is air once the war has ended.
        for (WarScoring.Objective o : ring) assertTrue(host.server.overworld().getBlockState(o.pos()).isAir());
    }
}
