package za.co.weldedor.neroevents.client;

import java.util.Locale;

import za.co.weldedor.neroevents.event.Severity;

/**
 * The event console's palette and colour arithmetic.
 */
public final class EventColours {

    // --- Base palette (24-bit RGB) ---
    public static final int G_DARK = 0x1A1D22;
    /**
     * The palette values carry no alpha. Pass them through opaque() or argb() wherever an ARGB
     * colour is expected.
     */
    public static final int GRAPHITE = 0x2C3137;
    public static final int GRAPHITE_2 = 0x33393F;
    public static final int GRAPHITE_4 = 0x3A4047;
    public static final int G_LIGHT = 0x8E98A4;
    public static final int TRIM = 0x5B6670;
    public static final int STEEL = 0x7A8492;
    public static final int STEEL_DK = 0x424A56;
    public static final int NERO_ALLOY = 0x26A69A;
    public static final int PLASMA = 0x60D4E8;
    public static final int GLASS = 0x0B1119;
    public static final int HAZ_Y = 0xFFCE2C;
    public static final int HAZ_K = 0x18181E;
    public static final int GOLD = 0xD9B24C;
    public static final int EVENT_MAGENTA = 0xDC54B0;
    /** A lighter step of {@link #EVENT_MAGENTA}. */
    public static final int EVENT_MAGENTA_BRIGHT = 0xFF9CE0;

    public static final int MAGMA = 0xFF6A1A;
    public static final int MAGMA_HOT = 0xFFD27A;
    public static final int SLAG = 0x3B2F2E;
    public static final int SLAG_DK = 0x231B1A;
    public static final int CRUST = 0x5A4C44;
    public static final int EMBER = 0xFF8C3A;
    public static final int SCORCH = 0x141214;

    public static final int RUST = 0x8A4B2E;
    public static final int CANOPY = 0xE8EDF2;
    public static final int DUST = 0xC9A066;
    public static final int ION = 0x7FD7FF;
    public static final int CRYO = 0xBFE9FF;
    public static final int SOLAR = 0xFFB347;

    // The severity hues, plus the one for a completed row.
    public static final int SEV_INFO = 0x4FC3FF;
    public static final int SEV_REWARD = 0xF4C542;
    public static final int SEV_HAZARD = 0xFF9A3C;
    public static final int SEV_COMBAT = 0xFF4D4D;
    public static final int SEV_WAR = 0xB388FF;
    public static final int SEV_DONE = 0x8DA0B4;

    /**
     * The pill glyphs, as slot indices.
     */
    public static final int GLYPH_INFO = 0;

    public static final int GLYPH_REWARD = 1;
    public static final int GLYPH_HAZARD = 2;
    public static final int GLYPH_COMBAT = 3;
    public static final int GLYPH_WAR = 4;
    public static final int GLYPH_DONE = 5;
    public static final int GLYPH_VOTE = 6;
    public static final int GLYPH_CLOCK = 7;

    /** Light level 15 on both channels — the packed full-bright light value. */
    public static final int FULL_BRIGHT = 0xF000F0;

    // --- Panel + widget surfaces (ARGB) ---
    public static final int PANEL = 0xFF141C26;
    public static final int EDGE = 0xFF2A3A4D;
    public static final int TROUGH = 0xFF0B1119;
    public static final int INK = 0xFF05080D;
    public static final int TITLE = 0xFFD6ECFF;
    public static final int SUBTLE = 0xFF8DA0B4;

    public static final int BUTTON_BODY = 0xFF0C1E2B;
    public static final int BUTTON_HOVER = 0xFF16344A;
    public static final int BUTTON_EDGE = 0xFF2E4A5A;
    public static final int BUTTON_TEXT = 0xFFCFE7FF;
    public static final int BUTTON_TEXT_HOT = 0xFFFFFFFF;
    public static final int EDGE_HOT = 0xFF5F8FAD;

    public static final int SELECTED_BODY = 0xFF123042;

    public static final int DANGER_BODY = 0xFF3A1216;
    public static final int DANGER_HOT = 0xFF561A20;
    public static final int DANGER_EDGE = 0xFFE04545;

    public static final int YES_BODY = 0xFF12301C;
    public static final int YES_HOT = 0xFF1A4428;
    public static final int DENY_TEXT = 0xFFFF7A7A;
    public static final int OK_TEXT = 0xFF7CE08A;
    public static final int DISABLED_TEXT = 0xFF8A94A2;
    public static final int DISABLED_BODY = 0xFF12161F;
    public static final int DISABLED_EDGE = 0xFF262B33;

    /** The modal scrim: black at about 75%. */
    public static final int MODAL_DIM = 0xC0000000;

    /**
     * The HUD card's alpha.
     */
    public static final int HUD_ALPHA = 192;

    /** The HUD card body: the {@link #INK} colour at {@link #HUD_ALPHA}. */
    public static final int HUD_BODY = 0xC005080D;

    private EventColours() {
    }

    /** A severity's hue; {@link #SEV_DONE} for a completed row. */
    public static int severity(Severity severity) {
        if (severity == null) {
            return SEV_DONE;
        }
        // The enum switch has no default, so adding a Severity constant will not compile until it
        // is mapped here and in glyphSlot().
        return switch (severity) {
            case INFO -> SEV_INFO;
            case REWARD -> SEV_REWARD;
            case HAZARD -> SEV_HAZARD;
            case COMBAT -> SEV_COMBAT;
            case WAR -> SEV_WAR;
        };
    }

    /**
     * A severity by ordinal, {@code null} for anything out of range.
     */
    public static Severity severityOf(int ordinal) {
        Severity[] all = Severity.values();
        // Decoding follows Severity's declaration order, so reordering the enum changes what an
        // ordinal means. The null returned for an out-of-range ordinal renders as a done row.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
    }

    /** The glyph a severity's pill wears — {@link #GLYPH_DONE} for a completed row. */
    public static int glyphSlot(Severity severity) {
        if (severity == null) {
            return GLYPH_DONE;
        }
        return switch (severity) {
            case INFO -> GLYPH_INFO;
            case REWARD -> GLYPH_REWARD;
            case HAZARD -> GLYPH_HAZARD;
            case COMBAT -> GLYPH_COMBAT;
            case WAR -> GLYPH_WAR;
        };
    }

    /**
     * A severity as a translation key; a completed row ({@code null}) translates as done.
     */
    public static String wordKey(Severity severity) {
        return severity == null
                ? "severity.neroevents.done"
                : "severity.neroevents." + severity.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The ink a severity pill's label wears; the same for every severity.
     */
    public static int pillText(Severity severity) {
        return INK;
    }

    // --- Colour arithmetic -------------------------------------------------------

    /** A 24-bit {@code 0xRRGGBB} colour with the given alpha, packed as a signed ARGB int. */
    public static int argb(int rgb, int alpha) {
        // Alpha is clamped, so 300 becomes 255 and -5 becomes 0. Any high byte in rgb is
        // discarded.
        int a = alpha < 0 ? 0 : (alpha > 255 ? 255 : alpha);
        // Any alpha of 128 or more makes the packed int negative, as the signed ARGB form
        // requires.
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** The same colour, fully opaque. */
    public static int opaque(int rgb) {
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /** WCAG relative luminance, 0..1. */
    public static double luminance(int argb) {
        // Alpha bits are ignored, so both RGB and ARGB inputs work. The & 0xFF masks undo the sign
        // extension from >>.
        return 0.2126 * linear((argb >> 16) & 0xFF)
                + 0.7152 * linear((argb >> 8) & 0xFF)
                + 0.0722 * linear(argb & 0xFF);
    }

    /** WCAG contrast ratio, 1..21. Order-independent. */
    public static double contrast(int argb1, int argb2) {
        double l1 = luminance(argb1);
        double l2 = luminance(argb2);
        double hi = Math.max(l1, l2);
        double lo = Math.min(l1, l2);
        // Black against white gives 1.05 / 0.05 = 21. Identical colours give 1.
        return (hi + 0.05) / (lo + 0.05);
    }

    /** {@code fg} at {@code alpha} (0..255) composited over an opaque {@code bg}. */
    public static int over(int fg, int alpha, int bg) {
        // The result is 24-bit RGB with no alpha, and bg's alpha is ignored. White at 128 over
        // black gives 0x808080.
        float a = Math.max(0, Math.min(255, alpha)) / 255f;
        int r = Math.round(((fg >> 16) & 0xFF) * a + ((bg >> 16) & 0xFF) * (1 - a));
        int g = Math.round(((fg >> 8) & 0xFF) * a + ((bg >> 8) & 0xFF) * (1 - a));
        int b = Math.round((fg & 0xFF) * a + (bg & 0xFF) * (1 - a));
        return (r << 16) | (g << 8) | b;
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        // This is the sRGB decoding curve. Channels at or below 0.04045 use the linear segment.
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
