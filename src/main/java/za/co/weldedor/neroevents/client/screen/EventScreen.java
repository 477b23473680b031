package za.co.weldedor.neroevents.client.screen;

import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.client.EventColours;
import za.co.weldedor.neroevents.client.widget.ConfirmPanel;
import za.co.weldedor.neroevents.client.widget.EventWidget;
import za.co.weldedor.neroevents.client.widget.Feedback;
import za.co.weldedor.neroevents.client.widget.Hull;
import za.co.weldedor.neroevents.client.widget.WidgetText;
import za.co.weldedor.neroevents.platform.Services;

/**
 * The shared frame for every panel-scale menu: one hull, one footer, one confirm sheet,
 * one waiting-and-no-answer model. A subclass supplies the body; the chrome comes from
 * {@code client.widget}.
 *
 * <p>The widget factory ({@link za.co.weldedor.neroevents.client.widget.EventButton} and
 * its siblings) is the supported way to build buttons/tabs/fields/lists: they carry the
 * intent, disabled and waiting states themselves. {@link #add} registers one.
 *
 * <h2>Two states, two places</h2>
 * <dl>
 *   <dt>Disabled</dt>
 *   <dd>A fact the client can compute. Set via {@link #refreshWidgets()}; the widget greys
 *       and its tooltip shows the {@code why}.</dd>
 *   <dt>Waiting</dt>
 *   <dd>An open question: the intent is on its way. {@link #sendIntent} holds every intent
 *       widget and arms a timer; the next snapshot resolves it.</dd>
 * </dl>
 *
 * <p>A waiting state silent past {@value #AWAIT_TIMEOUT_TICKS} ticks is settled by
 * {@code no_answer} rather than left spinning.
 *
 * @param <T> the container menu
 */
public abstract class EventScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T>
        implements ConfirmPanel.Host {

    public static final int PAD = 8;
    public static final int FOOTER_HEIGHT = 14;

    /**
     * Ticks a waiting state may sit before declaring {@code no_answer}: 5 s.
     * The row holds throughout and is one re-click away once it gives up.
     */
    public static final int AWAIT_TIMEOUT_TICKS = 100;

    /** Tooltip wrap width (px) - one measure for help, disabled reasons and overflow text. */
    private static final int TOOLTIP_WIDTH = 200;

    /** Where the mouse is parked while a modal sheet is open, so nothing behind it hovers. */
    private static final int OFFSCREEN = -100_000;

    /** Panel geometry. */
    private final int panelWidth;
    private final int panelHeight;
    private final int titleY;
    private final int subtitleY;

    /** Read each tick: the version the handler settles waiting states from. */
    private final LongSupplier versionSource;

    /** The single title line; fitted to its room, the full text shows on hover. */
    private Component titleLine;
    /** Optional grey second line. */
    @Nullable
    private Component subtitle;
    /** Pixels kept free at the title's right edge. */
    private int titleRightInset;

    @Nullable
    private Feedback feedback;

    /** Last version seen; {@code MIN_VALUE} until the first arrives. */
    private long seenVersion = Long.MIN_VALUE;
    /** Version a waiting state is waiting for; {@code MIN_VALUE} when not waiting. */
    private long awaitingVersion = Long.MIN_VALUE;
    private int awaitTicks;

    @Nullable
    private ConfirmPanel confirm;

    /** Mouse position for the current frame (screen px), parked while a sheet is open. */
    private int frameMouseX;
    private int frameMouseY;

    protected EventScreen(T menu, Inventory inventory, Component title,
                          int panelWidth, int panelHeight, int titleY, int subtitleY,
                          LongSupplier versionSource) {
        super(menu, inventory, title, panelWidth, panelHeight);
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        this.titleY = titleY;
        this.subtitleY = subtitleY;
        this.versionSource = versionSource;
        this.titleLine = title;
    }

    /** Panel origin x, valid after {@code init()}. */
    public final int left() {
        return leftPos;
    }

    /** Panel origin y, valid after {@code init()}. */
    public final int top() {
        return topPos;
    }

    /** Sets the single title line (word-trimmed if it must fit, hint shown on hover). */
    public final void setTitleLine(Component title) {
        this.titleLine = title;
    }

    /** The current title line. */
    public final Component titleLine() {
        return titleLine;
    }

    /** Sets (or clears) the grey second line under the title. */
    public final void setSubtitle(@Nullable Component subtitle) {
        this.subtitle = subtitle;
    }

    /** Keeps the title out of the rightmost {@code px}. */
    public final void setTitleRightInset(int px) {
        this.titleRightInset = Math.max(0, px);
    }

    /** Shows an ok message in the footer band. */
    public final void feedbackOk(Component text) {
        this.feedback = Feedback.ok(text);
    }

    public final void feedbackDeny(Component text) {
        this.feedback = Feedback.deny(text);
    }

    public final void feedbackHint(Component text) {
        this.feedback = Feedback.hint(text);
    }

    /** Clears the feedback band. */
    public final void clearFeedback() {
        this.feedback = null;
    }

    // --- Waiting ----------------------------------------------------------------------- //

    /**
     * Sends an intent/RPC and enters the waiting state: every widget declared an intent holds
     * (non-resting, keeps its place) until the next snapshot, or {@link #AWAIT_TIMEOUT_TICKS}
     * of silence settle it with {@code no_answer}.
     */
    protected final void sendIntent(CustomPacketPayload payload) {
        Services.NETWORK.sendToServer(payload);
        // Waiting is marked only by this field not being MIN_VALUE; the stored number is never
        // compared later, so any change of version settles the wait. If the source itself reported
        // MIN_VALUE, the screen would not count as waiting.
        awaitingVersion = versionSource.getAsLong();
        awaitTicks = 0;
        // This hint stays in the footer after the wait settles; an answering snapshot does not
        // clear it, only a later feedback call does.
        feedbackHint(Component.translatable("console.neroevents.deny.waiting"));
        // Holds the widgets now, so they grey out on this frame rather than on the next tick.
        applyHold();
    }

    public final boolean isAwaiting() {
        return awaitingVersion != Long.MIN_VALUE;
    }

    // --- Hooks ------------------------------------------------------------------------- //

    /**
     * Build-time hook: recompute each widget's disabled state and label/tooltip via the
     * widget's own {@code enable()}/{@code disable(why)}/{@code setHelp}. Runs after
     * {@code initWidgets()} and on every tick, so disabled stays a live fact.
     */
    protected void refreshWidgets() {
    }

    /**
     * Called on every snapshot the screen hasn't seen: {@code answeredIntent} is true when
     * this snapshot answered a pending {@link #sendIntent}, so the app knows a decision was
     * reached even though the machine didn't change.
     */
    protected void onSnapshot(boolean answeredIntent) {
    }

    // --- Waiting plumbing (the one place intent widgets learn about it) ---------------- //

    private void applyHold() {
        boolean held = isAwaiting();
        // The reason is null when releasing, so a released widget's tooltip falls back to its help
        // text.
        Component why = held ? Component.translatable("console.neroevents.deny.waiting") : null;
        // Only registered children are held. The confirm sheet's buttons are not children, so they
        // are never reached here.
        for (GuiEventListener child : children()) {
            if (child instanceof EventWidget widget) {
                widget.setHeld(held, why);
            }
        }
    }

    private void pollSnapshot() {
        long version = versionSource.getAsLong();
        // Any change of version counts as a new snapshot, whether or not it carries the answer to
        // the pending intent.
        if (version != seenVersion) {
            // The first version ever seen replaces MIN_VALUE; an intent sent before it arrives is
            // settled by it, yet reported as unanswered.
            boolean first = seenVersion == Long.MIN_VALUE;
            seenVersion = version;
            // The first snapshot reports current truth; it answers nothing.
            boolean answered = isAwaiting() && !first;
            // Waiting always ends on a new snapshot, even when it was the first one.
            awaitingVersion = Long.MIN_VALUE;
            applyHold();
            onSnapshot(answered);
        } else if (isAwaiting() && ++awaitTicks >= AWAIT_TIMEOUT_TICKS) {
            // A timeout releases the hold the same way an answer does. onSnapshot is not called,
            // because nothing was answered.
            awaitingVersion = Long.MIN_VALUE;
            applyHold();
            feedbackHint(Component.translatable("console.neroevents.deny.no_answer"));
        }
    }

    // --- Widget plumbing --------------------------------------------------------------- //

    /** Registers a widget; returns it for chaining. */
    protected final <W extends AbstractWidget> W add(W widget) {
        return addRenderableWidget(widget);
    }

    protected final void addAll(List<? extends AbstractWidget> widgets) {
        for (AbstractWidget widget : widgets) {
            addRenderableWidget(widget);
        }
    }

    // --- Confirm sheet ----------------------------------------------------------------- //

    /** Opens the shared confirm sheet. */
    public final void openConfirm(ConfirmPanel panel) {
        this.confirm = panel;
        // Drops focus so no widget behind the sheet still owns it when the sheet closes.
        setFocused(null);
        // The sheet centres on the host size, so it is laid out on open. init() lays it out again
        // after a resize.
        panel.layout(this.font);
    }

    @Override
    public final void closeConfirm(ConfirmPanel panel) {
        // Only the current sheet can close itself. A stale panel calling in never dismisses a
        // newer one.
        if (this.confirm == panel) {
            this.confirm = null;
        }
    }

    @Override
    public final int hostWidth() {
        return this.width;
    }

    @Override
    public final int hostHeight() {
        return this.height;
    }

    // --- Lifecycle ---------------------------------------------------------------------- //

    @Override
    protected final void init() {
        super.init();
        initWidgets();
        // init() runs again on resize, so an open sheet is re-centred for the new size.
        if (confirm != null) {
            confirm.layout(this.font);
        }
        // Runs after initWidgets: rebuilt widgets start unheld, and without this a resize during a
        // wait would release them.
        applyHold();
        refreshWidgets();
    }

    /** Creates the body widgets at the current {@link #left()}/{@link #top()}. */
    protected abstract void initWidgets();

    @Override
    protected void containerTick() {
        super.containerTick();
        // Polls first, so refreshWidgets sees the wait already settled on this tick. applyHold
        // then also catches widgets added since the last hold; repeated calls cost nothing,
        // because setHeld returns early when nothing changed.
        pollSnapshot();
        applyHold();
        refreshWidgets();
    }

    @Override
    public final void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ConfirmPanel modal = this.confirm;
        // A modal sheet owns the input: park the mouse so nothing behind it hovers.
        this.frameMouseX = modal != null ? OFFSCREEN : mouseX;
        this.frameMouseY = modal != null ? OFFSCREEN : mouseY;
        drawHull(g);
        extractPanel(g, frameMouseX, frameMouseY, partialTick);
        super.extractContents(g, frameMouseX, frameMouseY, partialTick);
        if (modal != null) {
            // Modal: only the sheet answers. Everything else is covered, not just dimmed.
            g.nextStratum();
            // The sheet alone receives the real mouse position.
            modal.extract(g, this.font, mouseX, mouseY, partialTick);
        }
    }

    /** The body: slots, rows, tabs, illustrations. Nothing above or below it. */
    protected abstract void extractPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    /** {@link Hull#panel} + single title (+ subtitle) + footer. */
    private void drawHull(GuiGraphicsExtractor g) {
        int x = this.leftPos;
        int y = this.topPos;
        Hull.panel(g, x, y, panelWidth, panelHeight);
        // Example: panelWidth 176 with an inset of 20 leaves 176 - 16 - 20 = 140 px for the title.
        int titleRoom = panelWidth - PAD * 2 - titleRightInset;
        WidgetText.drawFitted(g, this.font, titleLine, x + PAD, y + titleY, titleRoom, EventColours.TITLE); //NON-NLS
        // Overflow: word-trim, and the full text on hover.
        if (WidgetText.overflows(this.font, titleLine, titleRoom)) {
            // The hover rect is 9 px tall, starting at the title's y.
            explain(g, x + PAD, y + titleY, titleRoom, 9, titleLine);
        }
        Component sub = subtitle;
        if (sub != null) {
            int room = panelWidth - PAD * 2;
            WidgetText.drawFitted(g, this.font, sub, x + PAD, y + subtitleY, room, EventColours.SUBTLE); //NON-NLS
            if (WidgetText.overflows(this.font, sub, room)) {
                explain(g, x + PAD, y + subtitleY, room, 9, sub);
            }
        }
        Hull.footer(g, this.font, x, y, panelWidth, panelHeight, FOOTER_HEIGHT, feedback);
        // Hover over the footer band explains its text.
        Feedback shown = feedback;
        if (shown != null) {
            int band = panelWidth - PAD * 2;
            // The hover band spans the footer's full height at the panel bottom, inset by PAD on
            // each side.
            explain(g, x + PAD, y + panelHeight - FOOTER_HEIGHT, band, FOOTER_HEIGHT, shown.text());
        }
    }

    /** Empty: the hull draws the title, so the default labels are not drawn. */
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    }

    /**
     * Shows the full text in a tooltip while the mouse is over the given rect. Fields call
     * this with their own rect and value when their text is truncated.
     */
    protected final void explain(GuiGraphicsExtractor g, int x, int y, int w, int h, @Nullable Component text) {
        if (text == null) {
            return;
        }
        int mx = this.frameMouseX;
        int my = this.frameMouseY;
        // Half-open rect. A parked mouse at OFFSCREEN never matches it, so nothing behind an open
        // sheet shows a tooltip.
        if (mx >= x && mx < x + w && my >= y && my < y + h) {
            List<FormattedCharSequence> lines = this.font.split(text, TOOLTIP_WIDTH);
            g.setTooltipForNextFrame(this.font, lines, mx, my);
        }
    }

    // --- Input: the sheet owns it while open ------------------------------------------- //

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (confirm != null) {
            // While a sheet is open it takes every click; its mouseClicked always returns true.
            return confirm.mouseClicked(event, doubleClick);
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A modal sheet owns the input end to end: the matching release must not reach the
        // pressed widget behind the sheet (e.g. an editing EditBox) after the sheet closes.
        if (confirm != null) {
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (confirm != null) {
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (confirm != null) {
            return true;
        }
        // The subclass first: a scroll over a body region scrolls that region and must NOT
        // also move the inventory behind it.
        if (onScroll(x, y, scrollY)) {
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    /** A scroll that landed in a body region scrolls it and returns true. */
    protected boolean onScroll(double mouseX, double mouseY, double amount) {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (confirm != null) {
            return confirm.keyPressed(event);
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (confirm != null) {
            // Typed characters are dropped while the sheet is open, so no field behind it receives
            // text.
            return true;
        }
        return super.charTyped(event);
    }
}
