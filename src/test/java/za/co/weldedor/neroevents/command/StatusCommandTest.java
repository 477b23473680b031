package za.co.weldedor.neroevents.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;

/** A2: status at the server console, through the dispatcher the server start registers. */
class StatusCommandTest {
    @Test
    void statusAnswersAtTheConsole() {
        HostBoot host = Hosts.server();
        String out = Hosts.run(host, "neroevents status");
        assertTrue(!out.isBlank(), out);
    }
}
