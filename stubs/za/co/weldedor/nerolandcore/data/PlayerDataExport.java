// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.data.PlayerDataExport (not served here): the per-mod exporters behind /weldedor data export.
package za.co.weldedor.nerolandcore.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BiFunction;

import com.google.gson.JsonObject;

import net.minecraft.server.MinecraftServer;

public final class PlayerDataExport {
    private static final Map<String, BiFunction<MinecraftServer, UUID, JsonObject>> EXPORTERS = new ConcurrentSkipListMap<>();

    private PlayerDataExport() {}

    public static void register(String moduleId, BiFunction<MinecraftServer, UUID, JsonObject> exporter) {
        EXPORTERS.put(moduleId, exporter);
    }

    /** One object with each module's export under its id. */
    public static JsonObject exportAll(MinecraftServer server, UUID player) {
        JsonObject all = new JsonObject();
        EXPORTERS.forEach((id, exporter) -> all.add(id, exporter.apply(server, player)));
        return all;
    }
}
