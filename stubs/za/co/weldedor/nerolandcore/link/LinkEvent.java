// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.link.LinkEvent (not served here): a push from a module, to everyone or one player.
package za.co.weldedor.nerolandcore.link;

import java.util.UUID;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

public record LinkEvent(String moduleId, String topic, @Nullable UUID player, JsonObject payload) {
    public static LinkEvent broadcast(String moduleId, String topic, JsonObject payload) {
        return new LinkEvent(moduleId, topic, null, payload.deepCopy());
    }

    public static LinkEvent forPlayer(String moduleId, String topic, UUID player, JsonObject payload) {
        return new LinkEvent(moduleId, topic, player, payload.deepCopy());
    }
}
