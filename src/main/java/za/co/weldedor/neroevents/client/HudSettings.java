/*
 * Holds the client's HUD layout choices (an anchor and offset for each element, on/off toggles and
 * a scale step) and turns them into pixel positions for a given screen size. Offsets are stored in
 * thousandths of the screen dimension, so a placement keeps its relative position when the window
 * resizes. dropAt and nudge convert mouse drops and pixel moves into an anchor plus offset; x and
 * y convert back and clamp the element onto the screen. store and load map all state to a
 * Properties set, which read, write and copy build on, and load resets first so missing or bad
 * keys fall back to defaults.
 */
package za.co.weldedor.neroevents.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public final class HudSettings {

    public static final String FILE_NAME = "neroevents-hud.properties";

    /**
     * scaleIndex points into this array; index 1 (1.0) is the default and the fallback when a
     * stored scale cannot be parsed.
     */
    public static final float[] SCALES = {0.75f, 1.0f, 1.25f};

    /**
     * Gap in pixels kept between an anchored element and the screen edge; the final clamp in x and
     * y ignores it, so offsets can push an element into it.
     */
    public static final int MARGIN = 4;

    /**
     * Offsets range over plus or minus MAX_OFFSET and are read as thousandths of the screen width
     * or height, so 1000 equals a full screen.
     */
    public static final int MAX_OFFSET = 1000;

    /**
     * col and row are each 0, 1 or 2, meaning left/top, centre and right/bottom; the same factors
     * position an element and give its snap point on the screen.
     */
    public enum Anchor {
        TOP_LEFT(0, 0), TOP_CENTRE(1, 0), TOP_RIGHT(2, 0),
        MIDDLE_LEFT(0, 1), CENTRE(1, 1), MIDDLE_RIGHT(2, 1),
        BOTTOM_LEFT(0, 2), BOTTOM_CENTRE(1, 2), BOTTOM_RIGHT(2, 2);

        private final int col;
        private final int row;

        Anchor(int col, int row) {
            this.col = col;
            this.row = row;
        }

        public String nameKey() {
            return "hud.neroevents.anchor." + name().toLowerCase(Locale.ROOT);
        }

        /**
         * Splits the free width, minus both margins, by col/2. For example, screenW 400 and w 100
         * give room 292, so left is 4, centre 150 and right 296, which ends 4 px from the right
         * edge; an element wider than the screen gets room 0 and sits at the margin.
         */
        public int x(int screenW, int w) {
            int room = Math.max(0, screenW - w - 2 * MARGIN);
            return MARGIN + (room * col) / 2;
        }

        public int y(int screenH, int h) {
            int room = Math.max(0, screenH - h - 2 * MARGIN);
            return MARGIN + (room * row) / 2;
        }

        /**
         * Here w is the screen width, so the snap point is the left edge, middle or right edge for
         * col 0, 1 or 2.
         */
        public int pointX(int w) {
            return (w * col) / 2;
        }

        public int pointY(int h) {
            return (h * row) / 2;
        }

        /**
         * Top and middle anchors return true; only the bottom row returns false.
         */
        public boolean stacksDown() {
            return row < 2;
        }

        /**
         * Accepts any case and surrounding spaces; unknown names and null give empty rather than
         * throwing.
         */
        public static Optional<Anchor> parse(String raw) {
            if (raw == null) {
                return Optional.empty();
            }
            try {
                return Optional.of(Anchor.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                return Optional.empty();
            }
        }

        /**
         * Compares squared distances from the point to each anchor's snap point; the strict
         * comparison keeps the earlier anchor in declaration order on a tie.
         */
        public static Anchor nearest(double cx, double cy, int w, int h) {
            Anchor best = CENTRE;
            double bestD = Double.MAX_VALUE;
            for (Anchor anchor : Anchor.values()) {
                double dx = cx - anchor.pointX(w);
                double dy = cy - anchor.pointY(h);
                double d = dx * dx + dy * dy;
                if (d < bestD) {
                    bestD = d;
                    best = anchor;
                }
            }
            return best;
        }

        public static Optional<Anchor> within(double cx, double cy, int w, int h, int radius) {
            Anchor near = nearest(cx, cy, w, h);
            double dx = cx - near.pointX(w);
            double dy = cy - near.pointY(h);
            // The radius is squared in double, to match the squared distance without taking a
            // root.
            return dx * dx + dy * dy <= (double) radius * radius
                    ? Optional.of(near)
                    : Optional.empty();
        }
    }

    public enum Element {
        PILL, BANNER, OBJECTIVES;

        /** Translation key for the element's label. */
        public String nameKey() {
            return "hud.neroevents.element." + name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Toggle {
        COUNTDOWN, BANNER, OBJECTIVES, MARKER, IMPACT_FLASH, STORM_VIGNETTE;

        /** Translation key for the toggle's label. */
        public String nameKey() {
            return "hud.neroevents.toggle." + name().toLowerCase(Locale.ROOT);
        }

        /**
         * Property key for the toggle, for example "show.impact_flash".
         */
        String property() {
            return "show." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * reset fills all three maps for every enum constant, so the getOrDefault fallbacks below only
     * repeat the reset defaults.
     */
    private final Map<Element, Anchor> anchors = new EnumMap<>(Element.class);
    private final Map<Toggle, Boolean> toggles = new EnumMap<>(Toggle.class);
    /**
     * Each value is {dx, dy} in thousandths of the screen; setPlacement always installs a new
     * array, so stored arrays are never changed in place.
     */
    private final Map<Element, int[]> offsets = new EnumMap<>(Element.class);
    private int scaleIndex = 1;

    public HudSettings() {
        reset();
    }

    public void reset() {
        for (Element element : Element.values()) {
            anchors.put(element, Anchor.TOP_CENTRE);
            offsets.put(element, new int[] {0, 0});
        }
        for (Toggle toggle : Toggle.values()) {
            toggles.put(toggle, true);
        }
        scaleIndex = 1;
    }

    public Anchor anchor(Element element) {
        return anchors.getOrDefault(element, Anchor.TOP_CENTRE);
    }

    public void setAnchor(Element element, Anchor anchor) {
        // Snapping to an anchor discards any free offset.
        setPlacement(element, anchor, 0, 0);
    }

    /**
     * A null element or anchor is ignored, and offsets beyond 1000 either way are clamped, not
     * rejected.
     */
    public void setPlacement(Element element, Anchor anchor, int dx, int dy) {
        if (element == null || anchor == null) {
            return;
        }
        anchors.put(element, anchor);
        offsets.put(element, new int[] {clampOffset(dx), clampOffset(dy)});
    }

    public int offsetX(Element element) {
        return offsets.getOrDefault(element, new int[] {0, 0})[0];
    }

    public int offsetY(Element element) {
        return offsets.getOrDefault(element, new int[] {0, 0})[1];
    }

    /**
     * An element counts as free when it has any non-zero offset from its anchor.
     */
    public boolean isFree(Element element) {
        return offsetX(element) != 0 || offsetY(element) != 0;
    }

    public boolean sharesSpot(Element a, Element b) {
        return anchor(a) == anchor(b)
                && offsetX(a) == offsetX(b)
                && offsetY(a) == offsetY(b);
    }

    public int x(Element element, int screenW, int w) {
        // The offset becomes pixels by scaling with the screen size; for example, offset 250 on a
        // 400 px screen adds 100 px.
        int x = anchor(element).x(screenW, w) + Math.round(offsetX(element) * screenW / (float) MAX_OFFSET);
        return clamp(x, screenW, w);
    }

    public int y(Element element, int screenH, int h) {
        int y = anchor(element).y(screenH, h) + Math.round(offsetY(element) * screenH / (float) MAX_OFFSET);
        return clamp(y, screenH, h);
    }

    /**
     * x and y are the element's top-left corner, and its centre decides the nearest anchor. Within
     * snapRadius of that anchor's snap point, the element snaps with zero offset. Otherwise the
     * offset is chosen so x() returns the dropped position: with screenW 400, ew 100 and nearest
     * CENTRE at 150, a drop at 250 gives dx 250, and x() then gives 150 + 100.
     */
    public void dropAt(Element element, double x, double y, int ew, int eh, int screenW, int screenH, int snapRadius) {
        double cx = x + ew / 2.0;
        double cy = y + eh / 2.0;
        Anchor near = Anchor.nearest(cx, cy, screenW, screenH);
        if (Anchor.within(cx, cy, screenW, screenH, snapRadius).isPresent()) {
            setAnchor(element, near);
            return;
        }
        // Math.max(1, ...) avoids division by zero for a zero-sized screen.
        int dx = (int) Math.round((x - near.x(screenW, ew)) * MAX_OFFSET / (double) Math.max(1, screenW));
        int dy = (int) Math.round((y - near.y(screenH, eh)) * MAX_OFFSET / (double) Math.max(1, screenH));
        setPlacement(element, near, dx, dy);
    }

    /**
     * Keeps the current anchor and adds the converted step to the existing offset, which
     * setPlacement then clamps.
     */
    public void nudge(Element element, int px, int py, int screenW, int screenH) {
        if (element == null) {
            return;
        }
        int dx = step(px, screenW);
        int dy = step(py, screenH);
        setPlacement(element, anchor(element), offsetX(element) + dx, offsetY(element) + dy);
    }

    private static int step(int pixels, int size) {
        if (pixels == 0) {
            return 0;
        }
        // For example, 1 px on a 3000 px screen rounds to 0, so the signum fallback makes it 1 (or
        // -1 for -1 px); any non-zero nudge moves at least one unit.
        int step = Math.round((float) (pixels * MAX_OFFSET) / Math.max(1, size));
        return step != 0 ? step : Integer.signum(pixels);
    }

    /**
     * The upper bound drops to 0 when the element is larger than the screen, which pins it at 0.
     */
    private static int clamp(int pos, int screen, int size) {
        int max = Math.max(0, screen - size);
        return Math.max(0, Math.min(max, pos));
    }

    private static int clampOffset(int value) {
        return Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, value));
    }

    public boolean on(Toggle toggle) {
        return toggles.getOrDefault(toggle, true);
    }

    public void set(Toggle toggle, boolean value) {
        if (toggle == null) {
            return;
        }
        toggles.put(toggle, value);
    }

    public int scaleIndex() {
        return scaleIndex;
    }

    public float scale() {
        return SCALES[scaleIndex];
    }

    /**
     * Out-of-range indexes are clamped to the first or last scale.
     */
    public void setScaleIndex(int index) {
        scaleIndex = Math.max(0, Math.min(SCALES.length - 1, index));
    }

    /**
     * Writes anchor.<element> as the enum name, offset.<element> as "dx,dy", show.<toggle> as true
     * or false, and scale as the float value rather than the index.
     */
    public void store(Properties out) {
        for (Element element : Element.values()) {
            out.setProperty("anchor." + element.name().toLowerCase(Locale.ROOT),
                    anchor(element).name());
            out.setProperty("offset." + element.name().toLowerCase(Locale.ROOT),
                    offsetX(element) + "," + offsetY(element));
        }
        for (Toggle toggle : Toggle.values()) {
            out.setProperty(toggle.property(), Boolean.toString(on(toggle)));
        }
        out.setProperty("scale", Float.toString(scale()));
    }

    public void load(Properties in) {
        // Resets first, so any key absent or invalid in the input keeps its default instead of a
        // previous value.
        reset();
        for (Element element : Element.values()) {
            Anchor.parse(in.getProperty("anchor." + element.name().toLowerCase(Locale.ROOT)))
                    .ifPresent(a -> anchors.put(element, a));
            int[] offset = parseOffset(in.getProperty("offset." + element.name().toLowerCase(Locale.ROOT)));
            if (offset != null) {
                offsets.put(element, offset);
            }
        }
        for (Toggle toggle : Toggle.values()) {
            String raw = in.getProperty(toggle.property());
            // Only a literal true or false, in any case, is accepted; any other string leaves the
            // default of true.
            if ("true".equalsIgnoreCase(raw) || "false".equalsIgnoreCase(raw)) {
                toggles.put(toggle, Boolean.parseBoolean(raw));
            }
        }
        String scale = in.getProperty("scale");
        if (scale != null) {
            try {
                float wanted = Float.parseFloat(scale.trim());
                // Maps the stored value to the nearest entry; for example, 1.1 gives index 1 and
                // 1.2 gives index 2. A tie keeps the current best, which starts at 1, so 0.875 and
                // 1.125 both stay at 1.0.
                int best = 1;
                for (int i = 0; i < SCALES.length; i++) {
                    if (Math.abs(SCALES[i] - wanted) < Math.abs(SCALES[best] - wanted)) {
                        best = i;
                    }
                }
                scaleIndex = best;
            } catch (NumberFormatException ignored) {
                scaleIndex = 1;
            }
        }
    }

    private static int[] parseOffset(String raw) {
        if (raw == null) {
            return null;
        }
        // Needs exactly two comma-separated integers, each clamped to 1000 either way; "5000,-20"
        // gives {1000, -20}, while "1,2,3" or "x,2" give null, and the default is kept.
        String[] parts = raw.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new int[] {
                    clampOffset(Integer.parseInt(parts[0].trim())),
                    clampOffset(Integer.parseInt(parts[1].trim()))
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static HudSettings read(Path file) {
        HudSettings settings = new HudSettings();
        // A null path or a path that is not a regular file yields defaults without error.
        if (file == null || !Files.isRegularFile(file)) {
            return settings;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
            settings.load(props);
        } catch (IOException | RuntimeException e) {
            settings.reset();
        }
        return settings;
    }

    /**
     * Creates missing parent directories and reports failure as false instead of throwing.
     */
    public boolean write(Path file) {
        if (file == null) {
            return false;
        }
        Properties props = new Properties();
        store(props);
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, "NeroEvents HUD settings (this computer only; never sent to a server)");
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Round-trips through store and load, so the copy shares no offset arrays with this instance;
     * scale is stored as its value and maps back to the same index.
     */
    public HudSettings copy() {
        HudSettings out = new HudSettings();
        Properties props = new Properties();
        store(props);
        out.load(props);
        return out;
    }
}
