/*
 * Plays the built-in events in order on one client world with a single player: a scheduler-picked
 * supply drop, a meteor shower and a debris crash. Each starts 200 blocks further along x than the
 * last, so the searches around each site do not pick up the earlier ones. The output since a mark,
 * the event's contribution counts and outcome, and the saved ledger and wreck records are checked
 * after each run. The wreck test rewrites the records' placement time through backdate, so the
 * decay stages run without waiting real days. The helpers scan chunks, blocks and the inventory on
 * the shared overworld.
 */
package za.co.weldedor.neroevents.payload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventOrigin;
import za.co.weldedor.neroevents.event.EventOutcome;
import za.co.weldedor.neroevents.payload.debris.SalvageCrateBlockEntity;
import za.co.weldedor.neroevents.payload.debris.WreckDecay;
import za.co.weldedor.neroevents.payload.debris.WreckState;
import za.co.weldedor.neroevents.payload.meteor.CraterPocketBlockEntity;
import za.co.weldedor.neroevents.payload.registry.CorePayloadBlocks;
import za.co.weldedor.neroevents.payload.supply.SupplyPodEntity;
import za.co.weldedor.neroevents.reward.RewardLedgerState;

/**
 * The built-in events, with their contributions and rewards, as the client start runs them, one player online (the first
 * started by the scheduler on its own). Opening pods and crates and mining pockets as such are in PayloadBlocksJobTest.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoreEventsJobTest {
    private static HostBoot host;
    private static ServerLevel level;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
        level = host.server.overworld();
    }

    @Test
    @Order(1)
    void theSchedulerDropsASupplyPodThatLandsOpensAndCredits() {
        Hosts.run(host, "tp 100 65 3");
        // Weight 100 makes the scheduler pick the beacon supply drop; it is cleared again once the
        // pod has landed.
        Hosts.run(host, "/neroevents weight neroevents:core/beacon_supply_drop 100");
        int from = Hosts.mark();
        // Waits up to 20000 ticks for the scheduler to pick the event and for the pod to land.
        Hosts.tickUntil(host, () -> !pods().isEmpty() && pods().get(0).isLanded(), 20_000);
        Hosts.run(host, "/neroevents weight neroevents:core/beacon_supply_drop clear");
        EventInstance drop = EventEngine.current().live().get(0);
        assertEquals(EventOrigin.SCHEDULER, drop.origin());
        SupplyPodEntity pod = pods().get(0);
        BlockPos at = pod.blockPosition();
        assertEquals(65, at.getY(), "the pod rests on the ground");
        // The larger of the x and z gaps must be at most 8, so the pod lies within an 8-block
        // square of the anchor.
        assertTrue(Math.max(Math.abs(at.getX() - drop.anchor().getX()), Math.abs(at.getZ() - drop.anchor().getZ())) <= 8,
                at + " is near the anchor " + drop.anchor());

        // Stands the player two blocks south of the pod, on the ground, before using it.
        Hosts.run(host, "tp " + at.getX() + " 65 " + (at.getZ() + 2));
        String opened = Hosts.run(host, "use " + at.getX() + " " + at.getY() + " " + at.getZ());
        // "[])" would mean an empty listing, so the pod must open with loot in it.
        assertTrue(opened.contains("open minecraft:generic_9x3: [") && !opened.contains("[])"), opened);
        Hosts.run(host, "take");
        Hosts.run(host, "close");
        Hosts.tick(host, 2);
        // The two ticks after closing let the opening register as a contribution.
        assertEquals(1, drop.contributions().participantCount(), "opening the pod credits the player");

        Hosts.tickUntil(host, () -> drop.outcome() != null, 2_000);
        assertEquals(EventOutcome.SUCCESS, drop.outcome());
        Hosts.tick(host, 5);
        String out = Hosts.since(from);
        assertTrue(out.contains("Beacon Supply Drop: Your supply pod will land"), out);
        assertTrue(out.contains("Reward for Beacon Supply Drop"), out);
        assertTrue(host.player.totalExperience > 0);
        // One ledger row for the player shows the payout was not recorded twice.
        assertEquals(1, RewardLedgerState.get(host.server).rowsFor(host.player.getUUID()).size(), "the ledger row is written once");
    }

    @Test
    @Order(2)
    void aMeteorShowerDigsCratersWhosePocketsPayAndCredit() {
        Hosts.run(host, "tp 300 65 3");
        Hosts.run(host, "/neroevents start neroevents:core/meteor_shower minecraft:overworld ~ ~ ~");
        // A hard impact digs a bowl with the pocket at its bottom, below the surface (a soft one leaves the pocket on top).
        Hosts.tickUntil(host, () -> blockEntities(CraterPocketBlockEntity.class, new BlockPos(300, 65, 3)).stream().anyMatch(p -> p.getY() < 64), 4_000);
        EventInstance shower = EventEngine.current().live().get(0);
        // Picks the first pocket found below y=64, the kind the wait above looked for.
        BlockPos pocket = blockEntities(CraterPocketBlockEntity.class, new BlockPos(300, 65, 3)).stream().filter(p -> p.getY() < 64).findFirst().get();
        // Searches a 7-by-7-by-7 cube around the pocket for the crater's crust.
        assertTrue(blockIds(pocket, 3).contains("neroevents:cooled_crust"), "a crater is dug around the pocket");

        int before = itemCount();
        // Stands the player on the block above the pocket before mining it.
        Hosts.run(host, "tp " + pocket.getX() + " " + (pocket.getY() + 1) + " " + pocket.getZ());
        Hosts.run(host, "mine " + pocket.getX() + " " + pocket.getY() + " " + pocket.getZ());
        // The 20 ticks give the dropped loot time to be picked up.
        Hosts.tick(host, 20);
        assertTrue(itemCount() > before, "the pocket's loot is picked up");
        assertEquals(1, shower.contributions().participantCount(), "mining the pocket credits the player");

        int from = Hosts.mark();
        Hosts.tickUntil(host, () -> shower.outcome() != null, 4_000);
        Hosts.tick(host, 5);
        assertTrue(Hosts.since(from).contains("Reward for Meteor Shower: 150 credits, 300 XP, 1 item stack(s)"), Hosts.since(from));
    }

    @Test
    @Order(3)
    void aDebrisCrashLeavesAWreckWithSalvageCratesThatDecaysLater() {
        BlockPos site = new BlockPos(500, 65, 3);
        Hosts.run(host, "tp 500 65 3");
        Hosts.run(host, "/neroevents start neroevents:core/debris_crash minecraft:overworld ~ ~ ~");
        // Waits until at least one salvage crate exists within 128 blocks of the site.
        Hosts.tickUntil(host, () -> !blockEntities(SalvageCrateBlockEntity.class, site).isEmpty(), 4_000);
        EventInstance crash = EventEngine.current().live().get(0);
        assertTrue(blockIds(site, 8).contains("neroevents:hull_plating"), "the wreck stands at the site");
        List<BlockPos> crates = blockEntities(SalvageCrateBlockEntity.class, site);
        BlockPos crate = crates.get(0);
        for (BlockPos c : crates) {
            String opened = Hosts.run(host, "use " + c.getX() + " " + c.getY() + " " + c.getZ());
            assertTrue(opened.contains("open minecraft:generic_9x1: [") && !opened.contains("[])"), opened);
            // Only the first crate is emptied; the others are opened and closed with their loot
            // left in them.
            if (c == crate) Hosts.run(host, "take");
            Hosts.run(host, "close");
        }
        Hosts.tick(host, 2);
        assertEquals(1, crash.contributions().participantCount(), "opening a crate credits the player");
        Hosts.tickUntil(host, () -> crash.outcome() != null, 2_000);
        assertEquals(EventOutcome.SUCCESS, crash.outcome());

        // Four days later (the record's own clock), with the emptied crate open again: the next scheduler pass strips the wreck.
        Hosts.run(host, "use " + crate.getX() + " " + crate.getY() + " " + crate.getZ());
        WreckState wrecks = WreckState.get(host.server);
        assertEquals(site.getY(), wrecks.records().get(0).origin().getY(), "the wreck's layer 0 stands on the ground, not in it");
        // Moves the placement back 4 days; the 620 ticks that follow let a scheduler pass run the
        // decay.
        backdate(wrecks, 4);
        Hosts.tick(host, 620);
        assertEquals(1, wrecks.records().get(0).stage());
        List<String> left = blockIds(site, 8);
        assertFalse(left.contains("neroevents:hull_plating"), "plating is scorched");
        assertTrue(left.contains("neroevents:scorched_panel"));
        // The emptied crate is removed, and every other crate stays in place.
        assertEquals(crates.size() - 1, blockEntities(SalvageCrateBlockEntity.class, site).size(), "the emptied crate is gone for good");

        // Three days on, past twice the window, with an unopened crate back in the emptied crate's cell: the loot holds
        // the whole wreck at the stripped stage, and nothing is rubbled.
        level.setBlock(crate, CorePayloadBlocks.SALVAGE_CRATE.get().defaultBlockState(), Block.UPDATE_ALL);
        ((SalvageCrateBlockEntity) level.getBlockEntity(crate)).configure(crash.id(),
                Identifier.fromNamespaceAndPath("neroevents", "wrecks/salvage"), 100, 1L);
        // Another 3 days, 7 in all since placement, with the stage still checked after the next
        // pass.
        backdate(wrecks, 3);
        Hosts.tick(host, 620);
        assertEquals(1, wrecks.records().get(0).stage());
        left = blockIds(site, 8);
        assertTrue(left.contains("neroevents:scorched_panel") && !left.contains("minecraft:cobbled_deepslate"), left.toString());
    }

    /** Moves every wreck's placement {@code days} earlier, as if that much time had passed. */
    private static void backdate(WreckState wrecks, int days) {
        List<WreckDecay.WreckRecord> aged = new ArrayList<>();
        for (WreckDecay.WreckRecord r : wrecks.records()) {
            aged.add(new WreckDecay.WreckRecord(r.instanceId(), r.dimension(), r.origin(), r.variant(), r.rotation(),
                    r.placedAtEpochMs() - days * WreckDecay.DAY_MS, r.stage(), r.cells()));
        }
        wrecks.replaceAll(aged);
    }

    private static List<SupplyPodEntity> pods() {
        // Searches a 4000-by-4000 box around the origin, wide enough for all three sites.
        return level.getEntitiesOfClass(SupplyPodEntity.class, new AABB(-2000, -64, -2000, 2000, 320, 2000), e -> true);
    }

    /**
     * Lists the positions of every block entity of the given type in the chunks within 128 blocks
     * of a point. The shift by 4 turns block coordinates into chunk coordinates and rounds
     * negatives down. Around (300, 65, 3), x runs from chunk 172>>4 = 10 to 428>>4 = 26, and z
     * from -125>>4 = -8 to 131>>4 = 8.
     */
    private static List<BlockPos> blockEntities(Class<? extends BlockEntity> type, BlockPos around) {
        List<BlockPos> found = new ArrayList<>();
        for (int cx = (around.getX() - 128) >> 4; cx <= (around.getX() + 128) >> 4; cx++) {
            for (int cz = (around.getZ() - 128) >> 4; cz <= (around.getZ() + 128) >> 4; cz++) {
                for (Map.Entry<BlockPos, BlockEntity> e : level.blockEntitiesIn(new ChunkPos(cx, cz)).entrySet()) {
                    if (type.isInstance(e.getValue())) found.add(e.getKey());
                }
            }
        }
        return found;
    }

    /**
     * Collects the distinct block ids in a cube of side 2·radius+1, in the order first met. Radius
     * 8 visits 17³ = 4913 positions.
     */
    private static List<String> blockIds(BlockPos around, int radius) {
        List<String> ids = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(around.offset(-radius, -radius, -radius), around.offset(radius, radius, radius))) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock());
            if (id != null && !ids.contains(id.toString())) ids.add(id.toString());
        }
        return ids;
    }

    /**
     * Adds up item counts, not stacks, over the first 36 inventory slots.
     */
    private static int itemCount() {
        int n = 0;
        for (int i = 0; i < 36; i++) n += host.player.getInventory().getItem(i).getCount();
        return n;
    }
}
