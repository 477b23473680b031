// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries (the host is not served here):
// the data pack's loot tables, read from data/<namespace>/loot_table/<path>.json.
package net.minecraft.server;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Holder reads every loot_table JSON once, on the first lookup, and keeps the result; a file that
 * fails to read is printed and skipped, so its lookups give LootTable.EMPTY.
 */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private static final String DIRECTORY = "loot_table";
        private final ResourceManager resources;
        private Map<Identifier, LootTable> tables;

        public Holder(ResourceManager resources) { this.resources = resources; }

        /** An unknown (or unreadable) table is LootTable.EMPTY. */
        public synchronized LootTable getLootTable(ResourceKey<LootTable> key) {
            if (tables == null) {
                tables = new HashMap<>();
                for (Map.Entry<Identifier, Resource> file : resources.listResources(DIRECTORY, id -> id.getPath().endsWith(".json")).entrySet()) {
                    String path = file.getKey().getPath();
                    Identifier id = Identifier.fromNamespaceAndPath(file.getKey().getNamespace(),
                            path.substring(DIRECTORY.length() + 1, path.length() - ".json".length()));
                    try (Reader reader = file.getValue().openAsReader()) {
                        tables.put(id, LootTable.read(reader));
                    } catch (Exception e) {
                        System.err.println("Could not read loot table " + id + ": " + e);
                    }
                }
            }
            return tables.getOrDefault(key.identifier(), LootTable.EMPTY);
        }
    }
}
