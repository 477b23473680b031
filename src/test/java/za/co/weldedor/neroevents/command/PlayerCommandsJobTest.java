/*
 * Runs player commands on a client host, with run adding the "/neroevents " prefix, and checks the
 * replies together with server-side state. The rewards test writes one ledger entry directly
 * through RewardLedgerState and reads it back in the console's wording. The privacy test exports
 * the player's data, then opts out and back in. The gallery test builds the demo behind the
 * player, cues exhibits, pins a storm preview, checks the HUD and the console blocks after 20
 * ticks, then clears the demo and adds a stress field, which leaves a session open.
 */
package za.co.weldedor.neroevents.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.client.ClientHudState;
import za.co.weldedor.neroevents.console.EventConsoleBlock;
import za.co.weldedor.neroevents.console.EventConsoleMenu;
import za.co.weldedor.neroevents.reward.RewardLedgerEntry;
import za.co.weldedor.neroevents.reward.RewardLedgerState;
import za.co.weldedor.neroevents.reward.RewardSummary;

/** The commands the player types at the client start (their own data, and the gallery). */
class PlayerCommandsJobTest {
    static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.client();
    }

    static String run(String line) {
        return Hosts.run(host, "/neroevents " + line);
    }

    @Test
    void rewardsListsTheLedgerInTheConsolesSentences() {
        assertTrue(run("rewards").contains("No rewards recorded for you in the last 7 day(s)."));
        // The entry is the player's own and stamped with the current time, so it falls inside the
        // 7-day window; its summary is read back as "3 items and 40 XP".
        RewardLedgerState.get(host.server).record(new RewardLedgerEntry(Optional.of(host.player.getUUID()),
                UUID.randomUUID(), Identifier.parse("neroevents:core/supply_drop"),
                new RewardSummary(0, 40, 1, 3, 0, false, 1, 1, 1_000_000), System.currentTimeMillis()), 100);
        String out = run("rewards");
        assertTrue(out.contains("Your rewards from the last 7 day(s):") && out.contains("Supply Drop: 3 items and 40 XP"), out);
    }

    @Test
    void privacyExportsAndOptsOutAndIn() {
        assertTrue(run("privacy status").contains("Your rewards are kept for 7 day(s)"));
        assertTrue(run("privacy export").contains("Your data was saved to"));
        // The export is a JSON file named after the player's UUID, under the world's neroevents
        // exports folder.
        assertTrue(Files.exists(Path.of("run/world/neroevents/exports/" + host.player.getUUID() + ".json")));
        // An immediate second export is refused with a wait message instead of writing again.
        assertTrue(run("privacy export").contains("Please wait"));
        assertTrue(run("privacy optout").contains("You opted out."));
        assertTrue(run("rewards").contains("You opted out of the reward ledger; /neroevents privacy optin keeps it again."));
        assertTrue(run("privacy optin").contains("You opted back in."));
    }

    @Test
    void galleryBuildsDrivesAndClearsTheDemo() {
        // A cue needs a running demo, and before the gallery is built there is none.
        assertTrue(run("gallery cue supply_drop").contains("No gallery demo is running"));
        // Taken before building, so exhibit positions can be checked as offsets from where the
        // player stood.
        BlockPos origin = host.player.blockPosition();
        assertTrue(run("gallery").contains("Event Gallery built behind you: 9 stations."));
        ServerLevel level = host.player.level();
        // Gallery entities are searched for within 80 blocks of the starting block on each axis.
        AABB bay = new AABB(origin).inflate(80, 80, 80);
        assertFalse(level.getEntitiesOfClass(ArmorStand.class, bay, e -> e.getTags().contains("neroevents_gallery")).isEmpty());
        String market = level.getEntitiesOfClass(GlowItemFrame.class, bay, e -> true).stream().map(f -> f.getItem().toString()).toList().toString();
        assertTrue(market.contains("nerolandcore:nero_alloy_ingot") && market.contains("nerolandcore:plasma_glass"), market);
        assertTrue(run("gallery cue hud_war").contains("Cue hud_war played."));
        assertTrue(run("gallery storm ion").contains("Storm preview pinned to ion."));
        assertTrue(run("gallery storm bogus").contains("Incorrect argument"));
        Hosts.tick(host, 20);
        // The demo HUD reaches the client, and only the "event live" console exhibit lights.
        assertFalse(ClientHudState.visible().isEmpty());
        // Two console exhibits stand 6 blocks toward negative z: the one at x offset 0 is lit and
        // the one at −2 is not.
        assertTrue(level.getBlockState(origin.offset(0, 1, -6)).getValue(EventConsoleBlock.ACTIVE));
        assertFalse(level.getBlockState(origin.offset(-2, 1, -6)).getValue(EventConsoleBlock.ACTIVE));
        // The player, still at the origin, is too far from the console exhibits for this cue.
        assertTrue(run("gallery cue console").contains("No Event Console in the gallery within 6 blocks"));
        // Moving 2.5 blocks toward the exhibits puts a console within reach, and the cue then
        // opens its menu for the server player.
        host.player.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() - 2.5, 0f, 0f);
        assertTrue(run("gallery cue console").contains("Cue console played."));
        assertTrue(host.player.containerMenu instanceof EventConsoleMenu);
        host.player.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 0f, 0f);
        String cleared = run("gallery clear");
        // The regex [1-9]\d* requires at least one removed entity.
        assertTrue(cleared.matches("(?s).*Gallery cleared: [1-9]\\d* gallery entities removed.*"), cleared);
        assertNull(GalleryShowcase.session());
        // Stress runs after the clear and opens a new session, so the session is non-null again.
        assertTrue(run("gallery stress").contains("Stress field added: 40 display meteors."));
        assertNotNull(GalleryShowcase.session());
    }
}
