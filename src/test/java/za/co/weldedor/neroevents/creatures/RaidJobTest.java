/*
 * Exercises the wave events on one shared client host. The raid test moves the player 200 blocks
 * east, registers a target provider that records the radius it is asked for and returns that spot,
 * and starts a pirate raid. It then kills every event mob near the anchor until the raid resolves,
 * checking spawn distances, wave messages, the reward and the economy balance. The invasion test
 * leaves an alien invasion unfought at a fixed spot and checks that it fails, that every placed
 * mob is counted as escaped, and that none are left nearby.
 */
package za.co.weldedor.neroevents.creatures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.api.SiblingEconomy;
import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventOutcome;
import za.co.weldedor.neroevents.payload.EventEntityIndex;

/** A raid from the client start, its waves killed by the player through the damage the world posts. */
class RaidJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
    }

    @Test
    void wavesSpawnAroundTheProvidersAnchorAndKillsCreditThePlayer() {
        BlockPos target = host.player.blockPosition().offset(200, 0, 0);
        // The player stands at the centre of the target block, so the raid starts where the
        // provider's anchor points.
        host.player.snapTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 0f, 0f);
        List<Integer> asked = new ArrayList<>();
        // Whatever max it receives, the provider records it and returns target, so the raid's
        // anchor must come from this provider.
        RaidTargets.register(new RaidTargetProvider() {
            @Override public String id() { return "test"; }
            @Override public Optional<BlockPos> approachAnchor(za.co.weldedor.neroevents.event.ServerPayloadContext ctx, int max) {
                asked.add(max);
                return Optional.of(target);
            }
        });
        Hosts.run(host, "/neroevents start neroevents:creatures/pirate_raid");
        EventInstance raid = EventEngine.current().live().get(0);
        // The provider was asked exactly once, with a max of 28.
        assertEquals(List.of(28), asked);
        assertEquals(target, raid.anchor());
        String out = Hosts.tick(host, 2402);
        ServerLevel level = host.server.overworld();
        StringBuilder all = new StringBuilder(out);
        // At most 200 rounds of 20 ticks, or 4,000 ticks, and the loop stops as soon as the raid
        // has an outcome.
        for (int i = 0; i < 200 && raid.outcome() == null; i++) {
            // The filter keeps only entities that the index links to an event instance, so plain
            // world mobs inside the box are left alone.
            for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class, new AABB(target).inflate(30, 30, 30),
                    e -> EventEntityIndex.instanceOf(e.getUUID()).isPresent())) {
                // The distance is horizontal: the mob's own Y is used for the target point, so
                // height does not count.
                double d = Math.sqrt(mob.distanceToSqr(target.getX() + 0.5, mob.getY(), target.getZ() + 0.5));
                assertTrue(d >= 15 && d <= 29, "spawned " + d + " from the anchor");
                // The 1000 damage comes from the player as source, which is what credits each kill
                // to the player; the check that killedByPlayers equals totalPlaced depends on it.
                mob.hurtServer(level, new DamageSource(host.player, host.player), 1000f);
            }
            all.append(Hosts.tick(host, 20));
        }
        all.append(Hosts.tick(host, 5));
        assertEquals(EventOutcome.SUCCESS, raid.outcome(), all.toString());
        WavePayloadBase.State state = (WavePayloadBase.State) raid.payloadState();
        assertTrue(state.totalPlaced() > 0 && state.killedByPlayers() == state.totalPlaced());
        assertTrue(all.toString().contains("Wave 3 of 3 has started!"), all.toString());
        assertTrue(all.toString().contains("[to Player] Reward for Pirate Raid: 250 credits, 400 XP"), all.toString());
        // A balance of exactly 250 matches the reward's credits, so the player must hold nothing
        // before this raid.
        assertEquals(250, SiblingEconomy.balance(host.player.getUUID()));
        assertTrue(all.toString().contains("[threshold] neroevents -> neroevents:event_resolved scope=neroevents:creatures/pirate_raid"));
    }

    @Test
    void anUnfoughtInvasionTimesOutWaveByWaveFailsAndSweepsItsMobs() {
        Hosts.run(host, "/neroevents start neroevents:creatures/alien_invasion minecraft:overworld -400 65 0");
        EventInstance invasion = EventEngine.current().live().get(EventEngine.current().live().size() - 1);
        Hosts.tick(host, 2402);
        WavePayloadBase.State state = (WavePayloadBase.State) invasion.payloadState();
        assertTrue(state.alive().size() > 0);
        // 3 * 2400 + 2 * 200 + 40 is 7,640 ticks, given to the unfought invasion to run out.
        String out = Hosts.tick(host, 3 * 2400 + 2 * 200 + 40);
        assertEquals(EventOutcome.FAILURE, invasion.outcome(), out);
        assertEquals(state.totalPlaced(), state.escaped());
        assertFalse(out.contains("Reward for Alien Invasion"), out);
        // After the sweep, no living entity of any kind may remain within 40 blocks of the anchor,
        // not only the event's own mobs.
        assertTrue(host.server.overworld().getEntitiesOfClass(LivingEntity.class, new AABB(invasion.anchor()).inflate(40, 40, 40),
                e -> true).isEmpty());
    }
}
