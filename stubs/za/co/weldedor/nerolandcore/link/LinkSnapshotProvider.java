// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.link.LinkSnapshotProvider (not served here): answers a section of a module for a player.
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;

public interface LinkSnapshotProvider {
    String moduleId();

    int schemaVersion();

    List<String> sections();

    JsonObject snapshot(UUID playerId, String section, Map<String, String> params);
}
