// Stand-in for Minecraft's net.minecraft.client.KeyMapping (the host is not served here): only the members this mod
// calls. Key codes are SDL3 scancodes; presses are counted until consumed.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.put(name, this);
    }

    /** Takes one queued press; false once none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The bound key's name as the player sees it, e.g. "H". */
    public Component getTranslatedKeyMessage() {
        if (key >= 4 && key <= 29) return Component.literal(String.valueOf((char) ('A' + key - 4)));
        if (key >= 30 && key <= 39) return Component.literal(String.valueOf((key - 29) % 10));
        return Component.literal("key " + key);
    }

    /** Presses the mapping with this name, or every mapping bound to this key code; false when none matches. */
    public static boolean click(String nameOrKey) {
        boolean hit = false;
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.name.equals(nameOrKey) || String.valueOf(mapping.key).equals(nameOrKey)
                    || mapping.getTranslatedKeyMessage().getString().equalsIgnoreCase(nameOrKey)) {
                mapping.clickCount++;
                hit = true;
            }
        }
        return hit;
    }

    public enum Category {
        MISC
    }
}
