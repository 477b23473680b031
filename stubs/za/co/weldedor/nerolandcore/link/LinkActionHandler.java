// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.link.LinkActionHandler (not served here): runs a module's actions for a player.
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;

public interface LinkActionHandler {
    String moduleId();

    List<String> actionIds();

    /** Whether the action may run while the player is offline. */
    boolean allowOffline(String actionId);

    LinkActionResult execute(UUID playerId, String actionId, JsonObject params);
}
