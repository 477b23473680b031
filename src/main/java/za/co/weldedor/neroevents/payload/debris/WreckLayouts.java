/*
 * Loads wreck layout JSON from the server's data resources, decodes each file through
 * WreckLayout's codec and keeps the results in one shared static map keyed by layout id. The map
 * is rebuilt only when the server or its resource manager differs from the pair last loaded. After
 * that, get and cached read the map. Files that fail to read or decode are logged and left out, so
 * one bad file never blocks the rest.
 */
package za.co.weldedor.neroevents.payload.debris;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import za.co.weldedor.neroevents.NeroEventsCommon;

/**
 * Loads {@code data/<namespace>/neroevents/wrecks/*.json} into {@link WreckLayout}s.
 */
public final class WreckLayouts {

    private static final String DIRECTORY = "neroevents/wrecks";
    private static final String EXTENSION = ".json";

    /** Layout ids the core ships under its own namespace; a plan naming one needs no data. */
    public static final Set<String> SHIPPED = Set.of(
            "wreck_pod_shell", "wreck_strut_field", "wreck_cargo_spill", "wreck_hull_rib");

    static final int MAX_X = 7;
    static final int MAX_Y = 5;
    static final int MAX_Z = 7;

    private static MinecraftServer loadedFor;
    private static ResourceManager loadedFrom;
    private static Map<Identifier, WreckLayout> layouts = Map.of();

    private WreckLayouts() {
    }

    /** Reload only when a different server or resource manager -- i.e. a reload -- appears. */
    public static synchronized void refreshIfReloaded(MinecraftServer server) {
        // Both checks compare object identity, so a new resource manager after a data reload
        // forces a rebuild even on the same server.
        if (server == loadedFor && server.getResourceManager() == loadedFrom) {
            return;
        }
        // A TreeMap iterates by id, so the final map is built in a stable order.
        Map<Identifier, WreckLayout> loaded = new TreeMap<>();
        ResourceManager resources = server.getResourceManager();
        for (Map.Entry<Identifier, Resource> entry : resources.listResources(DIRECTORY,
                candidate -> candidate.getPath().endsWith(EXTENSION)).entrySet()) {
            Identifier file = entry.getKey();
            String path = file.getPath();
            // The id drops the directory prefix and the extension. For example,
            // neroevents/wrecks/wreck_pod_shell.json yields wreck_pod_shell in the file's
            // namespace; a file in a subfolder keeps its slash in the path.
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(DIRECTORY.length() + 1, path.length() - EXTENSION.length()));
            try (BufferedReader reader = entry.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                Optional<WreckLayout> layout = decode(json);
                if (layout.isPresent()) {
                    loaded.put(id, layout.get());
                } else {
                    NeroEventsCommon.LOGGER.warn("[NeroEvents] wreck layout {} does not decode; ignored", id);
                }
            } catch (Exception e) {
                NeroEventsCommon.LOGGER.warn("[NeroEvents] wreck layout {} could not be read ({}); ignored",
                        id, e.getClass().getSimpleName());
            }
        }
        // The map is replaced in one assignment, and the markers are updated only after the whole
        // scan finishes.
        layouts = Map.copyOf(loaded);
        loadedFor = server;
        loadedFrom = resources;
        NeroEventsCommon.LOGGER.info("[NeroEvents] Loaded {} wreck layout(s)", layouts.size());
    }

    /** Decodes one authored file. */
    public static Optional<WreckLayout> decode(JsonElement json) {
        // result() discards the decode error text, so an invalid file and an out-of-range one both
        // come back as empty.
        return WreckLayout.CODEC.parse(JsonOps.INSTANCE, json).result();
    }

    public static synchronized Optional<WreckLayout> get(MinecraftServer server, Identifier id) {
        refreshIfReloaded(server);
        return Optional.ofNullable(layouts.get(id));
    }

    /**
     * Unlike get, this never triggers a load, so it is empty until some caller has passed a server
     * through get or refreshIfReloaded.
     */
    public static synchronized Optional<WreckLayout> cached(Identifier id) {
        return Optional.ofNullable(layouts.get(id));
    }

    /** The core namespace resolves bare names, so authors may write {@code wreck_pod_shell}. */
    public static Identifier idOf(String name) {
        // A name with a colon is parsed as a full id. For example, wreck_pod_shell becomes
        // neroevents:wreck_pod_shell.
        Identifier parsed = name.indexOf(':') >= 0 ? Identifier.tryParse(name) : null;
        return parsed != null ? parsed : Identifier.fromNamespaceAndPath("neroevents", name);
    }

    /** Whether this layout id is loaded or shipped by the core. */
    public static synchronized boolean known(Identifier id) {
        // The && groups before the ||, so a shipped name under the core namespace counts as known
        // even when no file for it was loaded.
        return layouts.containsKey(id) || "neroevents".equals(id.getNamespace()) && SHIPPED.contains(id.getPath());
    }
}
