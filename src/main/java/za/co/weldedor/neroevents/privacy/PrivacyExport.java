package za.co.weldedor.neroevents.privacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.reward.CrateEntry;
import za.co.weldedor.neroevents.reward.RewardLedgerEntry;
import za.co.weldedor.neroevents.reward.RewardSummary;

/**
 * The per-player JSON export file: settings, reward history, crate, live counts and notes, written
 * under the world's {@code neroevents/exports} directory. Its name is the account UUID and nothing
 * else. Old files are removed by a retention sweep keyed on modification time.
 */
public final class PrivacyExport {
    /** The document format version. */
    public static final int FORMAT_VERSION = 1;

    /** The longest retention, in days, that the export sweep clamps to. */
    public static final int RETENTION_DAYS = 7;

    /** Where the files live, relative to a world root. */
    public static final String RELATIVE_DIR = "neroevents/exports";

    private static final long DAY_MS = 86_400_000L;

    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * POSIX owner-only permissions: read and write for files, plus traverse for the directory.
     */
    private static final java.util.Set<java.nio.file.attribute.PosixFilePermission> OWNER_FILE =
            java.nio.file.attribute.PosixFilePermissions.fromString("rw-------");
    private static final java.util.Set<java.nio.file.attribute.PosixFilePermission> OWNER_DIRECTORY =
            java.nio.file.attribute.PosixFilePermissions.fromString("rwx------");

    /** Participation that is not in the ledger because it is still live: a vote still open, say. */
    public record LiveCounts(int contributingToEvents, int openVotesCast, int reminders) {
        public static final LiveCounts NONE = new LiveCounts(0, 0, 0);
    }

    /** The privacy settings block of the document. */
    public record Settings(
            boolean optedOut, boolean ledgerEnabled, int ledgerRetentionDays, int crateRetentionDays) {}

    private PrivacyExport() {}

    /** Build the document. Pure: no I/O. Ledger rows that are not for {@code subject} are skipped. */
    public static JsonObject build(
            UUID subject,
            List<RewardLedgerEntry> rows,
            List<CrateEntry> crate,
            Settings settings,
            LiveCounts live,
            long now) {
        JsonObject root = new JsonObject();
        root.addProperty("mod", "neroevents");
        root.addProperty("format", FORMAT_VERSION);
        // This is an ISO-8601 UTC instant, as Instant.toString gives.
        root.addProperty("exported_at", Instant.ofEpochMilli(now).toString());
        root.addProperty("subject", subject.toString());

        JsonObject privacy = new JsonObject();
        privacy.addProperty("opted_out", settings.optedOut());
        privacy.addProperty("ledger_enabled", settings.ledgerEnabled());
        privacy.addProperty("ledger_retention_days", settings.ledgerRetentionDays());
        privacy.addProperty("crate_retention_days", settings.crateRetentionDays());
        root.add("privacy", privacy);

        JsonArray history = new JsonArray();
        for (RewardLedgerEntry row : rows) {
            // Rows are filtered here as well, so callers may pass rows for other players.
            if (!row.isFor(subject)) {
                continue;
            }
            RewardSummary s = row.summary();
            JsonObject out = new JsonObject();
            out.addProperty("instance", row.instanceId().toString());
            out.addProperty("definition", row.definitionId().toString());
            out.addProperty("at", Instant.ofEpochMilli(row.at()).toString());
            out.addProperty("rank", s.rank());
            out.addProperty("participant_count", s.participantCount());
            out.addProperty("share_ppm", s.sharePpm());
            out.addProperty("currency_paid", s.currencyPaid());
            out.addProperty("xp_granted", s.xpGranted());
            out.addProperty("item_stacks", s.itemStacks());
            out.addProperty("item_count", s.itemCount());
            out.addProperty("reputation_lines", s.reputationLines());
            out.addProperty("currency_skipped", s.currencySkipped());
            history.add(out);
        }
        root.add("reward_history", history);

        JsonArray crates = new JsonArray();
        for (CrateEntry entry : crate) {
            JsonObject out = new JsonObject();
            out.addProperty("instance", entry.instanceId().toString());
            out.addProperty("definition", entry.definitionId().toString());
            out.addProperty("at", Instant.ofEpochMilli(entry.at()).toString());
            out.addProperty("xp", entry.xp());
            JsonArray items = new JsonArray();
            for (CrateEntry.Stack stack : entry.items()) {
                JsonObject item = new JsonObject();
                item.addProperty("item", stack.item().toString());
                item.addProperty("count", stack.count());
                items.add(item);
            }
            out.add("items", items);
            crates.add(out);
        }
        root.add("reward_crate", crates);

        JsonObject liveBlock = new JsonObject();
        liveBlock.addProperty("contributing_to_events", live.contributingToEvents());
        liveBlock.addProperty("open_votes_cast", live.openVotesCast());
        liveBlock.addProperty("reminders", live.reminders());
        root.add("live", liveBlock);

        root.addProperty(
                "milestones_note",
                "Your event milestones (first participation, supply claimed, raid repelled, "
                        + "boss contributor) are yes/no flags in Weldedor Core's progression store; "
                        + "Core exports and erases them.");

        JsonObject notes = new JsonObject();
        notes.addProperty(
                "others",
                "No other player appears in this file. Event history on this server is aggregate"
                        + " (counts only).");
        notes.addProperty(
                "anonymous_rows",
                "Rows written while you were opted out carry no identity and cannot be linked to"
                        + " you, so they are not here.");
        notes.addProperty(
                "erasure",
                "'/weldedor data eraseme' removes everything above, forfeits any unclaimed crate"
                        + " items, and deletes this file.");
        notes.addProperty("retention", "This file is deleted after " + RETENTION_DAYS + " days.");

        root.add("notes", notes);
        return root;
    }

    /**
     * The same document for Core's aggregated export. That copy is not this file, so the retention
     * note is dropped and the erasure note no longer promises to delete a file.
     */
    public static JsonObject forCore(JsonObject document) {
        // The document is edited in place and returned. A document without notes passes through
        // unchanged.
        JsonObject notes = document.getAsJsonObject("notes");
        if (notes != null) {
            notes.remove("retention");
            notes.addProperty("erasure",
                    "'/weldedor data eraseme' removes everything above and forfeits any unclaimed"
                            + " crate items.");
        }
        return document;
    }

    public static String toJson(JsonObject document) {
        return GSON.toJson(document);
    }

    /** The export directory under the server's world root. */
    public static Path directory(MinecraftServer server) {
        return directory(server.getWorldPath(LevelResource.ROOT));
    }

    public static Path directory(Path worldRoot) {
        // These segments must stay equal to RELATIVE_DIR, which relativePath shows to players.
        return worldRoot.resolve("neroevents").resolve("exports").normalize();
    }

    /** The fixed path for a player. No identity in the name beyond the account UUID itself. */
    public static Path file(Path directory, UUID subject) {
        return file(directory, String.valueOf(subject));
    }

    static Path file(Path directory, String name) {
        Path root = directory.normalize();
        // Only a direct child of the directory is accepted. A name containing "/" or "..", which
        // would land elsewhere or in a subdirectory, throws instead.
        Path output = root.resolve(name + ".json").normalize();
        if (!output.startsWith(root)
                || output.getParent() == null
                || !output.getParent().equals(root)) {
            throw new IllegalStateException("Unsafe export path");
        }
        return output;
    }

    /** The server-relative path a player is shown, with forward slashes on every platform. */
    public static String relativePath(UUID subject) {
        // This is built separately from file(), so it only matches while directory(Path) uses the
        // same segments.
        return RELATIVE_DIR + "/" + subject + ".json";
    }

    /**
     * Write the export with owner-only permissions where the filesystem supports them. Returns the
     * server-relative path for the chat line.
     */
    public static String write(Path directory, UUID subject, JsonObject document) throws IOException {
        // The name is checked before anything is created, so a rejected path leaves no directory
        // behind.
        Path output = file(directory, subject);
        java.nio.file.Files.createDirectories(directory);
        try {
            // Filesystems without POSIX attributes throw UnsupportedOperationException here, and
            // the export is still written.
            java.nio.file.Files.setPosixFilePermissions(directory, OWNER_DIRECTORY);
        } catch (UnsupportedOperationException | IOException ignored) {
        }
        try {
            // An existing file has its permissions tightened. A new one is created with owner-only
            // permissions so it never exists with default ones.
            if (java.nio.file.Files.exists(output)) {
                java.nio.file.Files.setPosixFilePermissions(output, OWNER_FILE);
            } else {
                java.nio.file.Files.createFile(
                        output, java.nio.file.attribute.PosixFilePermissions.asFileAttribute(OWNER_FILE));
            }
        } catch (UnsupportedOperationException ignored) {
        }
        // Each export overwrites the single file for that player, and this resets the modification
        // time the retention sweep checks.
        java.nio.file.Files.writeString(output, toJson(document), StandardCharsets.UTF_8);
        return relativePath(subject);
    }

    /** Delete one player's file outright. The eraser's entry point. */
    public static boolean delete(@Nullable Path directory, UUID subject) {
        if (directory == null || subject == null) {
            return false;
        }
        try {
            // The path check in file() throws IllegalStateException, which is caught below and
            // reported as false.
            return java.nio.file.Files.deleteIfExists(file(directory, subject));
        } catch (IOException | RuntimeException failure) {
            // Only the exception class is logged: the path carries the player's account id.
            NeroEventsCommon.LOGGER.warn(
                    "[NeroEvents] an export file could not be deleted ({}).",
                    failure.getClass().getName());
            return false;
        }
    }

    /** Whether an export exists for the player. */
    public static boolean exists(@Nullable Path directory, UUID subject) {
        try {
            // Checking for null first keeps file() from being called without a directory or
            // subject. A rejected path reads as no export.
            return directory != null && subject != null && java.nio.file.Files.exists(file(directory, subject));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The retention sweep with the default clamp: delete export files last modified at or before
     * the cutoff.
     */
    public static int purgeExpired(@Nullable Path directory, long now) {
        return purgeExpired(directory, now, RETENTION_DAYS);
    }

    /**
     * The sweep against an explicit hard cap, clamped to between one day and {@link
     * #RETENTION_DAYS}. Returns the number of files removed.
     */
    public static int purgeExpired(@Nullable Path directory, long now, int hardCapDays) {
        if (directory == null || !java.nio.file.Files.isDirectory(directory)) {
            return 0;
        }
        // For example, a cap of 0 becomes 1, 30 becomes 7, and 3 stays 3.
        long days = Math.min(RETENTION_DAYS, Math.max(1, hardCapDays));
        // With 7 days, the cutoff is now minus 604,800,000 ms.
        long cutoff = now - days * DAY_MS;
        int removed = 0;
        try (var listing = java.nio.file.Files.list(directory)) {
            // The listing is taken in full before any deletion.
            for (Path file : listing.toList()) {
                if (!java.nio.file.Files.isRegularFile(file)
                        || !file.getFileName().toString().endsWith(".json")) {
                    continue;
                }
                // A file that has already disappeared is skipped, or makes deleteIfExists return
                // false, and is not counted.
                long modified;
                try {
                    modified = java.nio.file.Files.getLastModifiedTime(file).toMillis();
                } catch (java.nio.file.NoSuchFileException gone) {
                    continue;
                }
                if (modified <= cutoff
                        && java.nio.file.Files.deleteIfExists(file)) {
                    removed++;
                }
            }
        } catch (IOException | RuntimeException failure) {
            NeroEventsCommon.LOGGER.warn(
                    "[NeroEvents] export retention sweep failed ({}).",
                    failure.getClass().getName());
        }
        return removed;
    }
}
