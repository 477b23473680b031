/*
 * Starts a debug marker at a fixed spot on a client host, runs 900 ticks, and checks that the
 * player's chat names the event and that no message contains a raw translation key.
 */
package za.co.weldedor.neroevents.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroevents.Hosts;

/** What an event says in chat reads as text from the language file, never as raw keys. */
class ChatTextJobTest {
    @Test
    void eventChatReadsAsText() {
        HostBoot host = Hosts.client();
        host.run("/neroevents start neroevents:core/debug_marker minecraft:overworld 300 65 300");
        host.tick(900);
        List<String> lines = host.player.messages.stream().map(Component::getString).toList();
        assertTrue(lines.stream().anyMatch(l -> l.contains("Debug Marker")), lines.toString());
        for (String line : lines) {
            // The pattern catches a lowercase word followed by ".neroevents." and further key
            // characters, the shape of an untranslated key; (?s) lets it match across line breaks.
            assertFalse(line.matches("(?s).*\\b[a-z_]+\\.neroevents\\.[a-z0-9_.]+.*"), line);
        }
    }
}
