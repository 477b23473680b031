package za.co.weldedor.neroevents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.HostBoot;

/**
 * Boots the mod the way the starts do (one boot per test class: surefire forks a JVM per class),
 * on a fresh run/ folder, and records what the host prints so a test can read the console.
 */
public final class Hosts {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        PrintStream original = System.out;
        System.setOut(new PrintStream(new TeeStream(original), true, StandardCharsets.UTF_8));
    }

    private Hosts() {
    }

    /**
     * Runs a start as its own process (a restart needs a new JVM: the host's buses are static) in
     * {@code dir} at full speed, with this JVM's telemetry DSN (none unless a test sets one), feeds it the console
     * lines and returns everything it printed.
     */
    public static String start(Path dir, String mainClass, String... lines) {
        try {
            Files.createDirectories(dir);
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dneroevents.host.unpaced=true", "-Dneroevents.telemetry.dsn=" + System.getProperty("neroevents.telemetry.dsn", ""),
                    "-cp", System.getProperty("java.class.path"), mainClass)
                    .directory(dir.toFile()).redirectErrorStream(true).start();
            try (var in = p.getOutputStream()) {
                in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static HostBoot server() {
        wipeRun();
        return HostBoot.server();
    }

    public static HostBoot client() {
        wipeRun();
        return HostBoot.client();
    }

    /** A client start whose run/config/neroevents.toml holds {@code config}, as an owner edits it before the start. */
    public static HostBoot client(String config) {
        wipeRun();
        try {
            Files.createDirectories(Path.of("run/config"));
            Files.writeString(Path.of("run/config/neroevents.toml"), config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return HostBoot.client();
    }

    /** Runs one line and returns what the host printed while it ran. */
    public static String run(HostBoot host, String line) {
        int from = mark();
        host.run(line);
        return since(from);
    }

    /** Ticks and returns what the host printed meanwhile. */
    public static String tick(HostBoot host, int ticks) {
        int from = mark();
        host.tick(ticks);
        return since(from);
    }

    /** Ticks ten at a time until {@code done} holds, failing past {@code maxTicks}. */
    public static void tickUntil(HostBoot host, BooleanSupplier done, int maxTicks) {
        for (int t = 0; t < maxTicks && !done.getAsBoolean(); t += 10) host.tick(10);
        if (!done.getAsBoolean()) throw new AssertionError("not reached within " + maxTicks + " ticks");
    }

    public static synchronized int mark() {
        return OUT.size();
    }

    public static synchronized String since(int mark) {
        byte[] all = OUT.toByteArray();
        return new String(all, mark, all.length - mark, StandardCharsets.UTF_8);
    }

    private static void wipeRun() {
        Path run = Path.of("run");
        if (!Files.exists(run)) return;
        try (Stream<Path> walk = Files.walk(run)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final class TeeStream extends java.io.OutputStream {
        private final PrintStream original;

        TeeStream(PrintStream original) {
            this.original = original;
        }

        @Override
        public void write(int b) {
            synchronized (Hosts.class) {
                OUT.write(b);
            }
            original.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            synchronized (Hosts.class) {
                OUT.write(b, off, len);
            }
            original.write(b, off, len);
        }
    }
}
