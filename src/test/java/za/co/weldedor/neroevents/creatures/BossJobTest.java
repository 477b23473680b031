/*
 * Runs the cinder tyrant boss event on one shared client host, summoning it through the start
 * command and ticking past its opening before fighting it. One test waits for a routine check,
 * lands a small hit that leaves the event open, then a lethal hit that must resolve the event at
 * once and log the pressure crossing, the reward and the defeat threshold. The other discards the
 * boss entity and checks that the event escapes only once the missing-time limit has passed.
 */
package za.co.weldedor.neroevents.creatures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventOutcome;

/** The boss from the client start, summoned, fought and defeated, or gone and escaped. */
class BossJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
    }

    private static EventInstance summon() {
        Hosts.run(host, "/neroevents start neroevents:creatures/cinder_tyrant");
        // The last entry of live() is taken as the instance the command just started, since
        // another summon on this host may still be running.
        EventInstance boss = EventEngine.current().live().get(EventEngine.current().live().size() - 1);
        Hosts.tick(host, 2401);
        return boss;
    }

    @Test
    void bossDefeatedAtOnceOnTheFallingBossPressureCrossing() {
        EventInstance fight = summon();
        BossPayload.State state = BossPayload.live(fight.id()).orElseThrow();
        ServerLevel level = host.server.overworld();
        LivingEntity boss = (LivingEntity) level.getEntity(state.bossUuid());
        assertTrue(boss.isAlive());
        // right after a routine check, so only the crossing can bring the next one forward
        while (state.lastCheckAt != EventEngine.current().now()) Hosts.tick(host, 1);
        DamageSource hit = new DamageSource(host.player, host.player);
        // This 5-point hit must not end the fight: the null outcome after one tick shows that a
        // living boss does not resolve the event.
        boss.hurtServer(level, hit, 5f);
        Hosts.tick(host, 1);
        assertNull(fight.outcome());
        // The mark lets since(mark) return only what is logged from here on, including the five
        // ticks after the resolving one.
        int mark = Hosts.mark();
        boss.hurtServer(level, hit, 1000f);
        // A single tick after the lethal hit must already give SUCCESS, without waiting for the
        // next routine check.
        String out = Hosts.tick(host, 1);
        assertEquals(EventOutcome.SUCCESS, fight.outcome(), out);
        Hosts.tick(host, 5);
        out = Hosts.since(mark);
        assertTrue(out.contains("nerocreatures:boss_pressure scope=minecraft:overworld value=0 threshold=1 falling"), out);
        assertTrue(out.contains("[to Player] Reward for Cinder Tyrant"), out);
        assertTrue(out.contains("[threshold] neroevents -> neroevents:boss_defeated scope=neroevents:creatures/cinder_tyrant"), out);
    }

    @Test
    void aBossThatVanishesEscapesAfterAMinute() {
        EventInstance fight = summon();
        BossPayload.State state = BossPayload.live(fight.id()).orElseThrow();
        host.server.overworld().getEntity(state.bossUuid()).discard();
        // Still unresolved 40 ticks short of MISSING_TICKS after the boss vanished.
        Hosts.tick(host, BossPayload.MISSING_TICKS - 40);
        assertNull(fight.outcome());
        // By 40 ticks past MISSING_TICKS it must be ESCAPED, so the escape falls inside that
        // 80-tick window.
        Hosts.tick(host, 80);
        assertEquals(EventOutcome.ESCAPED, fight.outcome());
    }
}
