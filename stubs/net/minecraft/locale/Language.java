// Stand-in for Minecraft's net.minecraft.locale.Language (the host is not served here): en_us strings from every
// assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;

public final class Language {
    private static Language instance;
    private final Map<String, String> strings = new HashMap<>();

    private Language() {
        for (Map.Entry<Identifier, Resource> file : new ResourceManager("assets")
                .listResources("lang", id -> id.getPath().equals("lang/en_us.json")).entrySet()) {
            try (Reader reader = file.getValue().openAsReader()) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet())
                    strings.put(e.getKey(), e.getValue().getAsString());
            } catch (Exception e) {
                System.err.println("Could not read " + file.getKey() + ": " + e);
            }
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    public boolean has(String key) { return strings.containsKey(key); }
    public String getOrDefault(String key) { return strings.getOrDefault(key, key); }

    /**
     * Returns the text's plain string and ignores style and bidirectional reordering, both of
     * which the game's language applies.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        String s = text.getString();
        return () -> s;
    }
}
