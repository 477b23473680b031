/*
 * Prepares all shared state in one @BeforeAll, then runs tests in any order, each on its own part
 * of the world. A supply beacon is used at spawn and again at (400, -299), and both printed
 * results are kept for the first test. A meteor shower at (400, 0) and a debris crash at (400,
 * 300) are started, and 3000 ticks are run. The pod, crate and pocket tests each search near their
 * own site. The last test places blocks at spawn, mines them and reads the creative tab.
 */
package za.co.weldedor.neroevents.payload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.payload.debris.SalvageCrateBlock;
import za.co.weldedor.neroevents.payload.registry.CorePayloadBlocks;
import za.co.weldedor.neroevents.payload.supply.SupplyPodEntity;

/**
 * The mod's blocks and items on the client start: a supply beacon used at spawn and away from it, then a
 * meteor shower and a debris crash started away from spawn, whose pod, crate and pocket the player opens or mines.
 */
class PayloadBlocksJobTest {
    static HostBoot host;
    static String refused;
    static String called;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
        Hosts.run(host, "give neroevents:supply_beacon");
        Hosts.run(host, "hold neroevents:supply_beacon");
        // Used at spawn, so the beacon is refused; the output is kept for the first test.
        refused = Hosts.run(host, "useitem");
        Hosts.run(host, "tp 400.5 65 -299.5");
        // Used again after moving about 300 blocks from spawn.
        called = Hosts.run(host, "useitem");
        Hosts.run(host, "/neroevents start neroevents:core/meteor_shower minecraft:overworld 400 65 0");
        Hosts.run(host, "/neroevents start neroevents:core/debris_crash minecraft:overworld 400 65 300");
        Hosts.run(host, "tp 400.5 65 0.5");
        // 3000 ticks let the called pod land and the shower and crash place their blocks before
        // any test runs.
        Hosts.tick(host, 3000);
    }

    @Test
    void aSupplyBeaconIsRefusedAtSpawnAndCallsADropAwayFromIt() {
        assertTrue(refused.contains("A supply drop cannot land here: this area is protected.") && refused.contains("-> FAIL"), refused);
        assertTrue(called.contains("Supply drop called. Watch the sky.") && called.contains("-> SUCCESS"), called);
        // After one refused use and one successful use the hand is empty, so the successful call
        // used up the beacon.
        assertTrue(host.player.getMainHandItem().isEmpty());
    }

    @Test
    void aLandedPodOpensAsAChestWithItsLootAndBreaksIntoSalvage() {
        // Only landed pods in a 200-block square around the beacon's call site at (400, -299).
        SupplyPodEntity pod = host.server.overworld().getEntitiesOfClass(SupplyPodEntity.class,
                new AABB(300, 0, -400, 500, 200, -200), SupplyPodEntity::isLanded).get(0);
        BlockPos at = pod.blockPosition();
        Hosts.run(host, "tp " + at.getX() + " 65 " + (at.getZ() + 2));
        String first = Hosts.run(host, "use " + at.getX() + " " + at.getY() + " " + at.getZ());
        assertTrue(first.contains("-> SUCCESS (open minecraft:generic_9x3: [") && !first.contains("[])"), first);
        Hosts.tick(host, 1);
        // One tick after opening, the client shows a container screen.
        assertInstanceOf(ContainerScreen.class, host.mc.gui.screen());
        Hosts.run(host, "close");
        // Twelve bare-handed hits break the pod.
        for (int hit = 0; hit < 12; hit++) Hosts.run(host, "attack " + at.getX() + " " + at.getY() + " " + at.getZ()); // bare hands
        assertTrue(pod.isRemoved());
        // Counts the entries listed after the last '['. For "[a, b, c])" the count is 3.
        int stacks = first.substring(first.lastIndexOf('[')).split(", ").length; // the loot, then salvage past it
        // More dropped items than loot entries means the pod's salvage dropped along with its
        // loot.
        assertTrue(host.server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(1, 1, 1), e -> true).size() > stacks);
    }

    @Test
    void aSalvageCrateRollsItsLootOnceAndShowsOpenWhileViewed() {
        BlockPos crate = find(CorePayloadBlocks.SALVAGE_CRATE.get(), new BlockPos(400, 65, 300), 24);
        String use = "use " + crate.getX() + " " + crate.getY() + " " + crate.getZ();
        Hosts.run(host, "tp " + crate.getX() + " 65 " + (crate.getZ() + 2));
        String first = Hosts.run(host, use);
        assertTrue(first.contains("-> SUCCESS (open minecraft:generic_9x1: [") && !first.contains("[])"), first);
        // The crate's OPEN state is set while the player views it.
        assertTrue(host.server.overworld().getBlockState(crate).getValue(SalvageCrateBlock.OPEN));
        Hosts.run(host, "take");
        Hosts.tick(host, 1);
        Hosts.run(host, "close");
        Hosts.tick(host, 1);
        // One tick after closing, OPEN is cleared.
        assertFalse(host.server.overworld().getBlockState(crate).getValue(SalvageCrateBlock.OPEN));
        String again = Hosts.run(host, use);
        // The crate reopens empty after its loot was taken, so the loot is not rolled a second
        // time.
        assertTrue(again.contains("-> SUCCESS (open minecraft:generic_9x1: [])"), again);
    }

    @Test
    void minedCraterPocketDropsItsLoot() {
        // Searches within 96 blocks of the shower's start, from 8 blocks below to 2 above y=65.
        BlockPos pocket = find(CorePayloadBlocks.CRATER_POCKET.get(), new BlockPos(400, 65, 0), 96);
        String mined = Hosts.run(host, "mine " + pocket.getX() + " " + pocket.getY() + " " + pocket.getZ());
        assertTrue(mined.contains("mined") && !mined.contains("dropped"), mined); // its loot, not the pocket itself
        assertFalse(host.server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(pocket).inflate(1, 1, 1), e -> true).isEmpty());
    }

    @Test
    void theWarBeaconCannotBeMinedAnotherBlockDropsItselfAndTheCreativeTabListsTheModsBlocksAndItems() {
        // Places the war beacon and a hull plating block at y=65 by using them against the ground
        // at y=64.
        for (String line : List.of("tp 0.5 65 10.5", "give neroevents:war_beacon", "hold neroevents:war_beacon", "use 0 64 12",
                "give neroevents:hull_plating", "hold neroevents:hull_plating", "use 2 64 12")) {
            Hosts.run(host, line);
        }
        assertTrue(Hosts.run(host, "mine 2 65 12").contains("dropped [1 neroevents:hull_plating]"));
        assertTrue(Hosts.run(host, "mine 0 65 12").contains("cannot mine Block{neroevents:war_beacon}"));
        assertEquals("neroevents:war_beacon", BuiltInRegistries.BLOCK.getKey(host.server.overworld().getBlockState(new BlockPos(0, 65, 12)).getBlock()).toString());
        String tab = Hosts.run(host, "creative");
        assertTrue(tab.contains("tab neroevents:neroevents \"NeroEvents\""), tab);
        for (Identifier id : BuiltInRegistries.BLOCK.keySet()) {
            // Replacing ']' with ',' makes the last listed id end in a comma too, so every id can
            // be matched as " id,".
            if (id.getNamespace().equals("neroevents")) assertTrue(tab.replace(']', ',').contains(" " + id + ","), id + " in " + tab);
        }
        for (String item : List.of("salvage_plating", "salvage_conduit", "salvage_core_fragment")) {
            assertTrue(tab.contains("neroevents:" + item), tab);
        }
    }

    /**
     * Scans a box radius blocks out on x and z and from 8 below to 2 above the centre. It returns
     * the first matching position, made immutable because betweenClosed reuses one mutable
     * position across the loop. It throws when nothing matches.
     */
    private static BlockPos find(Block block, BlockPos centre, int radius) {
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-radius, -8, -radius), centre.offset(radius, 2, radius))) {
            if (host.server.overworld().getBlockState(p).is(block)) return p.immutable();
        }
        throw new AssertionError("no " + block + " near " + centre);
    }
}
