// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager (the host is not served here):
// the files under <root>/<namespace>/ on the classpath (root is "data" for the server, "assets" for the client).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

/**
 * Minecraft's ResourceManager is an interface over the loaded resource packs, whereas this class
 * only scans classpath directories and jars under root.
 */
public class ResourceManager {
    private final String root;

    public ResourceManager(String root) { this.root = root; }

    /** Files at <root>/<namespace>/<directory>/..., keyed namespace:directory/...; the filter sees that key. */
    public Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources(root);
            while (roots.hasMoreElements()) {
                URL base = roots.nextElement();
                if ("file".equals(base.getProtocol())) {
                    Path dir = Path.of(base.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                            add(out, dir.relativize(f).toString().replace('\\', '/'), directory, filter, f.toUri().toURL());
                    }
                } else if ("jar".equals(base.getProtocol())) {
                    JarFile jar = ((JarURLConnection) base.openConnection()).getJarFile();
                    String jarUrl = base.toString().substring(0, base.toString().indexOf("!/") + 2);
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry entry = e.nextElement();
                        if (!entry.isDirectory() && entry.getName().startsWith(root + "/"))
                            add(out, entry.getName().substring(root.length() + 1), directory, filter, new URL(jarUrl + entry.getName()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static void add(Map<Identifier, Resource> out, String relative, String directory, Predicate<Identifier> filter, URL url) {
        int slash = relative.indexOf('/');
        if (slash < 0 || !relative.startsWith(directory + "/", slash + 1)) return;
        Identifier id = Identifier.tryParse(relative.substring(0, slash) + ":" + relative.substring(slash + 1));
        // The first classpath root that holds a file keeps it here, whereas in Minecraft the copy
        // from the highest-priority pack wins.
        if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource(url));
    }
}
