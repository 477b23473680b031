// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.map.MapLabel (not served here): a translatable label.
package za.co.weldedor.nerolandcore.map;

import java.util.List;

import net.minecraft.network.chat.Component;

public record MapLabel(String key, List<String> args) {
    public static MapLabel translatable(String key, String... args) {
        return new MapLabel(key, List.of(args));
    }

    /** The label as the host shows it, rendered through the language file. */
    public String text() {
        return Component.translatable(key, args.toArray()).getString();
    }
}
