package za.co.weldedor.neroevents.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The wiki section's pages: markdown under {@code /assets/neroevents/wiki/} on the classpath,
 * listed with their titles in {@code pages.json} there.
 */
final class WikiLibrary {

    record Page(String slug, String title) {
    }

    private static final String ROOT = "/assets/neroevents/wiki/";
    private static List<Page> pages;

    private WikiLibrary() {
    }

    /** The index, read once; an unreadable index is empty. */
    static synchronized List<Page> pages() {
        if (pages == null) {
            List<Page> out = new ArrayList<>();
            try (InputStream in = WikiLibrary.class.getResourceAsStream(ROOT + "pages.json")) {
                if (in != null) {
                    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        for (JsonElement e : JsonParser.parseReader(reader).getAsJsonArray()) {
                            String slug = e.getAsJsonObject().get("slug").getAsString();
                            if (isSafeSlug(slug)) out.add(new Page(slug, e.getAsJsonObject().get("title").getAsString()));
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // An unreadable index lists no pages.
            }
            pages = List.copyOf(out);
        }
        return pages;
    }

    /** A slug names a file inside the wiki folder only: lower-case letters, digits, '_' and '-'. */
    static boolean isSafeSlug(String slug) {
        return slug != null && slug.matches("[a-z0-9_-]{1,64}");
    }

    /** A listed page's markdown (the caller has checked the slug; the index holds safe slugs only). */
    static Optional<String> content(String slug) {
        if (pages().stream().noneMatch(p -> p.slug().equals(slug))) return Optional.empty();
        try (InputStream in = WikiLibrary.class.getResourceAsStream(ROOT + slug + ".md")) {
            return in == null ? Optional.empty() : Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    static String titleOf(String slug) {
        return pages().stream().filter(p -> p.slug().equals(slug)).map(Page::title).findFirst().orElse(slug);
    }
}
