// Stand-in for Minecraft's net.minecraft.tags.TagKey (the host is not served here): a named tag of a registry,
// whose members are read from data/<namespace>/tags/<registry>/<path>.json on the classpath.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Minecraft's TagKey holds no members and has no contains, since tag contents there are loaded
 * from data packs on reload.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<Identifier>> MEMBERS = new HashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Whether the entry with this id is in the tag (nested "#tag" entries included). */
    public boolean contains(Identifier id) {
        synchronized (MEMBERS) {
            return members().contains(id);
        }
    }

    private Set<Identifier> members() {
        Set<Identifier> known = MEMBERS.get(this);
        if (known != null) return known;
        Set<Identifier> out = new HashSet<>();
        // The set is cached before reading, so a tag that includes itself gets this partly filled
        // set, whereas Minecraft's loader reports such cycles as errors.
        MEMBERS.put(this, out);
        String file = "data/" + location.getNamespace() + "/tags/" + registry.identifier().getPath() + "/" + location.getPath() + ".json";
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                    for (JsonElement e : json.getAsJsonArray("values")) {
                        String value = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (value.startsWith("#")) out.addAll(new TagKey<>(registry, Identifier.parse(value.substring(1))).members());
                        else out.add(Identifier.parse(value));
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Could not read tag " + file + ": " + e);
        }
        return out;
    }
}
