// Stand-in for Forge's net.minecraftforge.fml.ModList (the host is not served here): the mods of this host, i.e. this mod
// and the stand-ins in stubs/. Each optional mod counts as loaded unless the start leaves it out with
// -Dneroevents.absentMods=id,id (e.g. nerospace,neroeconomy), so both branches of the compat gates can be run.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ModList {
    private static final List<String> REQUIRED = List.of("minecraft", "forge", "nerolandcore", "neroevents");
    private static final List<String> OPTIONAL = List.of("nerospace", "nerofactions", "nerocolonies", "neroeconomy",
            "nerocreatures", "neroagriculture", "openpartiesandclaims");
    /** The game and the loader that this host stands in for. */
    private static final Map<String, String> HOST_VERSIONS = Map.of("minecraft", "26.3", "forge", "stand-in");
    private static final Pattern ENTRY = Pattern.compile("(?m)^\\s*(modId|version)\\s*=\\s*\"([^\"]*)\"");
    private static final ModList INSTANCE = new ModList();

    private final List<ModContainer> mods;

    private ModList() {
        Set<String> absent = Arrays.stream(System.getProperty("neroevents.absentMods", "").split(","))
                .map(String::trim).collect(Collectors.toSet());
        mods = Stream.concat(REQUIRED.stream(), OPTIONAL.stream().filter(id -> !absent.contains(id)))
                .map(id -> new ModContainer(id, HOST_VERSIONS.getOrDefault(id, versionOf(id)))).toList();
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public List<ModContainer> getMods() {
        return mods;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }

    /** The version declared after {@code modId="id"} in a META-INF/mods.toml on the classpath, or "0" without one. */
    private static String versionOf(String id) {
        try {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                String text;
                try (InputStream in = url.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Matcher m = ENTRY.matcher(text);
                String current = null;
                while (m.find()) {
                    if (m.group(1).equals("modId")) current = m.group(2);
                    else if (id.equals(current)) return m.group(2);
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return "0";
    }
}
