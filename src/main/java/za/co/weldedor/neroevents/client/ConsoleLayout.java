package za.co.weldedor.neroevents.client;

/**
 * Every pixel rectangle on the event console, in one place.
 *
 * <p>All coordinates are relative to the panel's top-left corner.
 */
public final class ConsoleLayout {

    /** Standard gap in px. */
    public static final int PAD = 8;

    /** Height of the footer strip at the panel floor. */
    public static final int FOOTER_H = 14;

    /** Standard text line: a 9px glyph plus leading. */
    public static final int TEXT_LINE = 10;

    /** How far the header-relative slabs are shifted down. */
    public static final int HEADER_SHIFT = 14;

    /** Panel frame. */
    public static final int PANEL_W = 300;

    public static final int PANEL_H = 244;
    public static final Box PANEL = new Box(0, 0, PANEL_W, PANEL_H);

    /** Header text rows. */
    public static final int TITLE_Y = 20;

    public static final int SUBTITLE_Y = 31;

    /** Top of the body. */
    public static final int BODY_Y = 44;

    /** The whole area between the header and the footer strip. */
    public static final Box BODY = new Box(0, BODY_Y, PANEL_W, PANEL_H - FOOTER_H);

    /** Tab strip origin and tab widths. */
    public static final int TABS_X = 150;

    public static final int TABS_Y = 4;
    public static final int TAB_H = 14;
    /**
     * There are five tabs totalling 146px, so the strip runs from 150 to 296 inside the 300px
     * panel. Valid indices for tab() are 0..4.
     */
    public static final int[] TAB_W = {26, 28, 26, 26, 40};

    /** The gear button, sitting just below the tab strip. */
    public static final int GEAR_SIZE = 11;

    /**
     * 4 + 14 = 18, the tab strip's bottom edge.
     */
    public static final int GEAR_Y = TABS_Y + TAB_H;

    /** Height of one live tile row. */
    public static final int ROW_H = 36;

    public static final int LIVE_ROWS = 4;
    /**
     * The rows span y 44..188, which is 4 rows of 36px.
     */
    public static final Box ROWS = new Box(PAD, BODY_Y, PANEL_W - PAD, BODY_Y + LIVE_ROWS * ROW_H);

    /** Tile columns, in panel coordinates. */
    public static final int BAND_X0 = PAD;

    public static final int BAND_X1 = PAD + 3;
    public static final int GLYPH_X = PAD + 6;
    public static final int GLYPH_DY = 4;
    public static final int TEXT_X = PAD + 18;
    public static final int LINE1_DY = 4;
    public static final int LINE2_DY = 15;
    public static final int LINE3_DY = 25;

    public static final int RIGHT_X0 = PAD + 222;
    public static final int RIGHT_X1 = PAD + 284;

    /** The cancel button's left edge and size. */
    public static final int CANCEL_X = PAD + 206;

    public static final int CANCEL_SIZE = 11;

    /** Title width on a live row. */
    public static final int TITLE_W = 202;

    /** Title width when the operator controls are shown. */
    public static final int TITLE_W_OPERATOR = 186;

    /** Width of a tile's second line, up to the right edge of the tile columns. */
    public static final int TEXT2_W = RIGHT_X1 - TEXT_X;

    /** Between vote pills. */
    public static final int PILL_GAP = 6;

    /** Height of the vote strip. */
    public static final int VOTE_STRIP_H = 24;

    /** Vote pills, relative to the strip. */
    public static final Box YES = new Box(GLYPH_X, 0, GLYPH_X + 120, 14);

    public static final Box NO = new Box(GLYPH_X + 152, 0, GLYPH_X + 272, 14);

    /** Offset of the tally line from the top of the vote strip, just below the pills. */
    public static final int TALLY_DY = LINE2_DY;

    /** The History page: 22px rows. */
    public static final int SENTENCE_H = 22;

    public static final int SENTENCE_ROWS = 7;
    /**
     * The sentences span y 44..198, which is 7 rows of 22px.
     */
    public static final Box SENTENCES = new Box(PAD, BODY_Y, PANEL_W - PAD, BODY_Y + SENTENCE_ROWS * SENTENCE_H);

    /** The waiting slab and its claim button, shifted below the header. */
    public static final Box WAITING = new Box(PAD, 30, PANEL_W - PAD, 78).down(HEADER_SHIFT);

    public static final Box CLAIM = new Box(148, 38, 288, 64).down(HEADER_SHIFT);
    public static final int WAITING_TEXT_X = PAD + 4;
    public static final int WAITING_TEXT_Y = 52;

    /** The waiting note keeps clear of the claim button. */
    public static final int WAITING_TEXT_W = CLAIM.x0() - 4 - WAITING_TEXT_X;

    /** Ledger page. */
    public static final int LEDGER_Y = 96;

    public static final int LEDGER_ROWS = 5;
    /**
     * The ledger spans y 96..206, so LEDGER_NOTE_Y works out to 208.
     */
    public static final Box LEDGER = new Box(PAD, LEDGER_Y, PANEL_W - PAD, LEDGER_Y + LEDGER_ROWS * SENTENCE_H);

    /** The note line just below the ledger. */
    public static final int LEDGER_NOTE_Y = LEDGER.y1() + 2;

    /** The kept slab, shifted below the header. */
    public static final Box KEPT = new Box(PAD, 30, PANEL_W - PAD, 118).down(HEADER_SHIFT);

    /** Kept slab columns and row spacing. */
    public static final int KEPT_LABEL_X = PAD + 4;

    public static final int KEPT_VALUE_X = PAD + 76;
    public static final int KEPT_VALUE_W = PAD + 196;
    public static final int KEPT_FIRST_Y = 52;
    public static final int KEPT_ROW_GAP = 2;

    /** The Yours slab, its three buttons and its text line, shifted below the header. */
    public static final Box YOURS = new Box(PAD, 122, PANEL_W - PAD, 214).down(HEADER_SHIFT);

    public static final int YOURS_BUTTON_Y = 144;
    public static final int YOURS_BUTTON_H = 14;
    public static final int YOURS_BUTTON_W = 88;
    /**
     * The columns are 12..100, 106..194 and 200..288, 88px wide with 6px gaps. yoursButton()
     * accepts only 0..2.
     */
    public static final int[] YOURS_BUTTON_X = {PAD + 4, PAD + 98, PAD + 192};
    public static final int YOURS_TEXT_Y = 163;
    public static final int YOURS_TEXT_X = PAD + 4;
    public static final int YOURS_TEXT_W = PANEL_W - PAD - 16;

    /** HUD panel size. */
    public static final int HUD_PANEL_W = 300;

    public static final int HUD_PANEL_H = 230;
    public static final Box HUD_PANEL = new Box(0, 0, HUD_PANEL_W, HUD_PANEL_H);

    /** The miniature map area. */
    public static final Box MINIATURE_AREA = new Box(8, 30, 140, 190);

    /** Usable miniature rect: the whole area. */
    public static final Box MINIATURE = MINIATURE_AREA;

    public static final int ANCHOR_NAME_Y = 194;

    /** The toggle stack. */
    public static final Box TOGGLES = new Box(144, 30, 292, 190);

    public static final int TOGGLE_H = 14;
    public static final int TOGGLE_GAP = 2;
    public static final int TOGGLE_COUNT = 6;

    /** Scale row of 48px buttons, and the reset row below it. */
    public static final int SCALE_Y = 130;

    public static final int SCALE_BUTTON_W = 48;
    public static final int RESET_Y = 150;

    /** Divisor the miniature draws at. */
    public static final int MINIATURE_DIVISOR = 4;

    /** Snap distance in px. */
    public static final int SNAP_RADIUS = 6;

    private ConsoleLayout() {
    }

    /** Tab rect by index. */
    public static Box tab(int t) {
        // tab(t) walks the widths of the tabs before it. Tab 2 starts at 150 + 26 + 28 = 204. A t
        // of 5 or more throws an array index exception.
        int x = TABS_X;
        for (int i = 0; i < t; i++) {
            x += TAB_W[i];
        }
        return new Box(x, TABS_Y, x + TAB_W[t], TABS_Y + TAB_H);
    }

    /** Live tile rect by index. */
    public static Box row(int i) {
        // There is no bounds check. Indices at LIVE_ROWS or beyond fall below ROWS.
        int y = BODY_Y + i * ROW_H;
        return new Box(PAD, y, PANEL_W - PAD, y + ROW_H);
    }

    /** History sentence rect by index (pitch 22). */
    public static Box sentence(int i) {
        int y = BODY_Y + i * SENTENCE_H;
        return new Box(PAD, y, PANEL_W - PAD, y + SENTENCE_H);
    }

    /** Ledger row rect by index (pitch 22). */
    public static Box ledgerRow(int i) {
        int y = LEDGER_Y + i * SENTENCE_H;
        return new Box(PAD, y, PANEL_W - PAD, y + SENTENCE_H);
    }

    /** Yours button by column (0..2). */
    public static Box yoursButton(int col) {
        int x = YOURS_BUTTON_X[col];
        return new Box(x, YOURS_BUTTON_Y, x + YOURS_BUTTON_W, YOURS_BUTTON_Y + YOURS_BUTTON_H);
    }

    /** Toggle rect by stack index. */
    public static Box toggle(int i) {
        int y = TOGGLES.y0() + i * (TOGGLE_H + TOGGLE_GAP);
        return new Box(TOGGLES.x0(), y, TOGGLES.x1(), y + TOGGLE_H);
    }

    /** Scale button by index. */
    public static Box scaleButton(int i) {
        // Buttons step 50px, giving 144..192, 194..242 and 244..292. Three of them fill the toggle
        // column exactly.
        int x = TOGGLES.x0() + i * (SCALE_BUTTON_W + 2);
        return new Box(x, SCALE_Y, x + SCALE_BUTTON_W, SCALE_Y + TOGGLE_H);
    }

    /** The reset button, spanning the toggle column. */
    public static Box resetButton() {
        return new Box(TOGGLES.x0(), RESET_Y, TOGGLES.x1(), RESET_Y + TOGGLE_H);
    }

    /**
     * A rectangle in console-local pixels (origin at the panel's top-left). x1/y1 are exclusive.
     */
    public record Box(int x0, int y0, int x1, int y1) {

        public int width() {
            return x1 - x0;
        }

        public int height() {
            return y1 - y0;
        }

        /** True when the point lies inside. */
        public boolean contains(double mx, double my) {
            // The range is half-open, so a point on a shared edge belongs to only one of two
            // adjacent boxes.
            return mx >= x0 && mx < x1 && my >= y0 && my < y1;
        }

        /** True when two rectangles share any area. Edges touching is not an overlap. */
        public boolean overlaps(Box other) {
            return x0 < other.x1 && other.x0 < x1 && y0 < other.y1 && other.y0 < y1;
        }

        /** True when this rectangle sits entirely inside {@code outer}. */
        public boolean within(Box outer) {
            return x0 >= outer.x0 && y0 >= outer.y0 && x1 <= outer.x1 && y1 <= outer.y1;
        }

        /**
         * This moves both edges, so the height is kept.
         */
        public Box down(int dy) {
            return new Box(x0, y0 + dy, x1, y1 + dy);
        }
    }
}
