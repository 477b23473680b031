package za.co.weldedor.neroevents.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;

/** The shipped data pack loads clean at the start (bad values in a file: EventCoreRulesTest). */
class DefinitionLoadJobTest {
    private static HostBoot host;

    @BeforeAll
    static void boot() {
        host = Hosts.server();
    }

    @Test
    void shippedDefinitionsLoadWithoutIssues() {
        String out = Hosts.run(host, "neroevents definitions");
        assertTrue(out.contains("12 event definition(s) loaded (load 1), 0 issue(s)"), out);
        assertTrue(EventDefinitions.issuesForServer(host.server).isEmpty());
    }
}
