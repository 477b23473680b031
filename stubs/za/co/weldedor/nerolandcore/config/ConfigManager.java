// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.config.ConfigManager (not served here): reads <config dir>/<modid>.toml (key = value lines), keeps unreadable values at their default, and writes the file back complete.
package za.co.weldedor.nerolandcore.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigManager {
    private static final Logger LOG = LoggerFactory.getLogger("nerolandcore");

    private ConfigManager() {}

    /** Loads the schema's file now (values take effect at start), then rewrites it with every key. */
    public static void register(ConfigSchema schema) {
        Path file = FMLPaths.CONFIGDIR.get().resolve(schema.modId + ".toml");
        Map<String, String> written = new HashMap<>();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String t = line.strip();
                    int eq = t.indexOf('=');
                    if (t.isEmpty() || t.startsWith("#") || eq < 0) continue;
                    written.put(t.substring(0, eq).strip(), t.substring(eq + 1).strip());
                }
            }
            StringBuilder out = new StringBuilder("# ").append(schema.description).append('\n');
            for (ConfigSchema.Entry<?> e : schema.entries) {
                String text = written.get(e.key);
                if (text != null && !e.read(text)) {
                    LOG.warn("[nerolandcore] {}: {} = {} is not valid ({}); using the default {}", file, e.key, text, e.allowed, e.def);
                }
                out.append('\n').append("# ").append(e.comment.replace("\n", "\n# ")).append('\n')
                        .append("# default: ").append(e.def).append(", ").append(e.allowed).append('\n')
                        .append(e.key).append(" = ").append(e.written()).append('\n');
            }
            Files.createDirectories(file.getParent());
            Files.writeString(file, out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("[nerolandcore] config {} could not be read or written ({}); defaults apply", file, e.toString());
        }
    }
}
