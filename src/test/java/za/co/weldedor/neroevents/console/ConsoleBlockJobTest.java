/*
 * Boots one client host shared by both tests and places a single event console at AT before either
 * test runs. One test right-clicks the console and checks that the screen opens with a snapshot
 * and that a refresh request is answered. The other starts and cancels a debug event and follows
 * the block's ACTIVE property through off, on and off again.
 */
package za.co.weldedor.neroevents.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.client.ClientConsoleState;
import za.co.weldedor.neroevents.client.screen.EventConsoleScreen;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.platform.Services;

/** The console block, its alert lamp and the console's refresh intent: a console the player placed on the client start. */
class ConsoleBlockJobTest {
    /**
     * Shared by every test, so the console placed in boot stays in the world for both of them.
     */
    static HostBoot host;
    static final BlockPos AT = new BlockPos(2, 65, 2);

    @BeforeAll
    static void boot() {
        host = Hosts.client();
        // Using the held console on 2 64 2 aims at the block below AT, which is how the console
        // ends up at AT, where active() reads it.
        for (String line : List.of("give neroevents:event_console", "hold neroevents:event_console", "use 2 64 2")) {
            Hosts.run(host, line);
        }
    }

    @Test
    void rightClickOpensTheScreenWithASnapshotAndARefreshIsAnswered() {
        // This right-clicks the placed console itself, one block above the spot used in boot.
        Hosts.run(host, "use 2 65 2");
        Hosts.tick(host, 1);
        assertInstanceOf(EventConsoleScreen.class, host.mc.gui.screen());
        assertNotNull(ClientConsoleState.snapshot());
        long seen = ClientConsoleState.version();
        Services.NETWORK.sendToServer(ConsolePayloads.ConsoleRefresh.INSTANCE);
        // No tick runs between the send and this check, so the answer must raise the version by
        // exactly one within the send call itself.
        assertEquals(seen + 1, ClientConsoleState.version());
    }

    @Test
    void theBlockLightsWhileAnEventIsLive() {
        assertFalse(active());
        Hosts.run(host, "/neroevents start neroevents:core/debug_marker");
        Hosts.tick(host, 20);
        assertTrue(active());
        // Taking live().get(0) relies on the debug marker being the only live event at this point.
        Hosts.run(host, "/neroevents cancel " + EventEngine.current().live().get(0).shortId());
        Hosts.tick(host, 20);
        assertFalse(active());
    }

    private static boolean active() {
        // Reads the ACTIVE property straight from the server's overworld, not from client state.
        return host.server.overworld().getBlockState(AT).getValue(EventConsoleBlock.ACTIVE);
    }
}
