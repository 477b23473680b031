/*
 * Drives a five-tab event console whose state comes from the latest synced snapshot in
 * ClientConsoleState. Every button is built once in initWidgets, either hidden at 0,0 or at a
 * fixed layout box. refreshWidgets then hides everything and re-places, shows and enables the
 * current tab's buttons from the snapshot, while extractPanel draws the same tab's text. Live and
 * Soon both lay out through slots(), so drawn rows and their cancel and vote buttons line up, and
 * per-slot key arrays tie each reused button to the event it currently sits on. Presses send
 * intents, and onSnapshot turns the reply's message into feedback and a sound.
 */
package za.co.weldedor.neroevents.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.client.ClientConsoleState;
import za.co.weldedor.neroevents.client.ConsoleLayout;
import za.co.weldedor.neroevents.client.ConsoleText;
import za.co.weldedor.neroevents.client.EventColours;
import za.co.weldedor.neroevents.client.EventsClient;
import za.co.weldedor.neroevents.client.HistorySentences;
import za.co.weldedor.neroevents.client.widget.ConfirmPanel;
import za.co.weldedor.neroevents.client.widget.EventButton;
import za.co.weldedor.neroevents.client.widget.Hull;
import za.co.weldedor.neroevents.client.widget.TabBar;
import za.co.weldedor.neroevents.client.widget.WidgetText;
import za.co.weldedor.neroevents.console.ConsoleIntents;
import za.co.weldedor.neroevents.console.ConsolePayloads;
import za.co.weldedor.neroevents.console.EventConsoleMenu;
import za.co.weldedor.neroevents.event.ConsentMode;
import za.co.weldedor.neroevents.event.Severity;

/**
 * The event console: live, upcoming and past events, the player's own rewards, and privacy
 * controls. Each button sends an intent; the verdict comes back with the next snapshot.
 */
public class EventConsoleScreen extends EventScreen<EventConsoleMenu> {

    // Tab indices, in TAB_NAMES order.
    public static final int LIVE = 0;
    public static final int SOON = 1;
    public static final int PAST = 2;
    public static final int MINE = 3;
    public static final int PRIVACY = 4;

    /**
     * The order here fixes the tab indices above, the scroll array's length, and the tab label,
     * help and subtitle translation keys built from each name.
     */
    private static final String[] TAB_NAMES = {"live", "soon", "past", "mine", "privacy"};
    /**
     * Caps how many vote strips on one page get Yes and No buttons; refreshRows stops handing out
     * vote slots once this many are used.
     */
    private static final int VOTE_SLOTS = 3;
    /**
     * Number of cancel buttons, one per row on a Live or Soon page; drawMine also uses it as the
     * number of ledger rows shown.
     */
    private static final int ROW_SLOTS = 5;

    /** Remembered across openings so the console reopens on the last tab shown. */
    private static int lastTab = LIVE;
    /**
     * The screen that most recently ran initWidgets, so selectTabForCapture can switch an open
     * console; removed() clears it.
     */
    @Nullable
    private static EventConsoleScreen latest;

    /**
     * Starts from the static lastTab, so a new screen opens on the tab the previous one ended on.
     */
    private int tab = lastTab;
    /** First row shown on each tab. */
    private final int[] scroll = new int[TAB_NAMES.length];
    /** Ticks since the last snapshot, so synced deadlines can keep counting down on the client. */
    private int snapshotAge;

    /**
     * Null until initWidgets builds the strip, so showTab checks before selecting.
     */
    @Nullable
    private TabBar tabs;
    /**
     * Yes and No buttons are paired by index, and each pair acts on voteKeys at the same index.
     */
    private final EventButton[] yes = new EventButton[VOTE_SLOTS];
    private final EventButton[] no = new EventButton[VOTE_SLOTS];
    /** Cancel buttons for operators; {@code cancelKeys} names which event each one belongs to. */
    private final EventButton[] cancel = new EventButton[ROW_SLOTS];
    /**
     * Event keys written by refreshRows each time it lays out buttons, so a click sends the key of
     * the row the button sits on now.
     */
    private final int[] voteKeys = new int[VOTE_SLOTS];
    private final int[] cancelKeys = new int[ROW_SLOTS];
    /** The title each cancel button names in its confirmation. */
    private final Component[] cancelTitles = new Component[ROW_SLOTS];

    @Nullable private EventButton claim;
    @Nullable private EventButton export;
    @Nullable private EventButton optToggle;
    @Nullable private EventButton erase;

    /**
     * Passes the panel size, title positions and ClientConsoleState::version to the base screen;
     * the title set here is replaced by the single-player-aware one in refreshWidgets.
     */
    public EventConsoleScreen(EventConsoleMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, ConsoleLayout.PANEL_W, ConsoleLayout.PANEL_H,
                ConsoleLayout.TITLE_Y, ConsoleLayout.SUBTITLE_Y, ClientConsoleState::version);
        setTitleLine(Component.translatable("console.neroevents.title"));
    }

    /** Either the snapshot says, or — before it lands — the client's own setting. */
    private static boolean single() {
        ConsolePayloads.ConsoleSnapshot snap = ClientConsoleState.snapshot();
        return snap != null ? snap.singlePlayer() : EventsClient.singlePlayer();
    }

    /**
     * Selects a tab for screenshot capture: remembered for the next open, and applied to the
     * open console if there is one.
     */
    public static void selectTabForCapture(int index) {
        // Clamps to the valid tab range, for example 7 becomes PRIVACY (4) and -2 becomes LIVE
        // (0), before it is stored or applied.
        int which = Math.max(LIVE, Math.min(PRIVACY, index));
        lastTab = which;
        EventConsoleScreen screen = latest;
        // showTab also plays the tab sound and re-lays the buttons on the open screen.
        if (screen != null) screen.showTab(which);
    }

    @Override
    public void removed() {
        // Drop the capture reference so it never points at a closed screen.
        if (latest == this) latest = null;
        super.removed();
    }

    @Override
    protected void initWidgets() {
        // Re-registered each time widgets are built, so the capture hook reaches this instance.
        latest = this;
        int left = left();
        int top = top();

        // Labels and help texts are built in TAB_NAMES order, so the index TabBar reports to
        // showTab matches the tab constants.
        List<Component> labels = new ArrayList<>();
        List<Component> tips = new ArrayList<>();
        for (String name : TAB_NAMES) {
            labels.add(Component.translatable("console.neroevents.tab." + name));
            // The help key picks its single-player form via ConsoleText.solo, read once here when
            // the widgets are built.
            tips.add(Component.translatable(ConsoleText.solo("console.neroevents.tab." + name + ".help", single())));
        }
        // The tab strip sits in the header's right half.
        TabBar bar =
                new TabBar(left + ConsoleLayout.TABS_X, top + ConsoleLayout.TABS_Y, ConsoleLayout.TAB_W,
                        labels, tips, this::showTab);
        // Marks the tab this screen opened on, which may be one restored from lastTab.
        bar.select(tab);
        addAll(bar.widgets());
        tabs = bar;

        // The gear beside the title opens the Event HUD settings.
        int titleW = Math.min(font.width(titleLine()), 269);
        EventButton gear = add(EventButton.of(
                        left + PAD + titleW + 4, top + ConsoleLayout.GEAR_Y,
                        ConsoleLayout.GEAR_SIZE, ConsoleLayout.GEAR_SIZE,
                        Component.translatable("console.neroevents.gear"), b -> openHudSettings())
                .icon(EventButton.Icon.GEAR));
        gear.setIntent(false);
        gear.setHelp(Component.translatable("console.neroevents.gear.help", EventsClient.dismissKeyName()));
        setTitleRightInset(17);

        // Cancel buttons start hidden at 0,0 and are only placed by refreshRows; the copied slot
        // index lets each button's action find its own key and title.
        for (int i = 0; i < ROW_SLOTS; i++) {
            final int slot = i;
            cancel[i] = add(EventButton.of(0, 0, ConsoleLayout.CANCEL_SIZE, ConsoleLayout.CANCEL_SIZE,
                    Component.translatable("console.neroevents.cancel_event"),
                            b -> confirmCancel(slot))
                    .icon(EventButton.Icon.CROSS).tone(EventButton.Tone.DANGER));
            cancel[i].setHelp(Component.translatable("console.neroevents.cancel_event.help"));
            cancel[i].visible = false;
        }

        // Vote buttons are likewise created hidden and unplaced, each bound to its slot index and
        // to a yes or no value.
        for (int i = 0; i < VOTE_SLOTS; i++) {
            final int slot = i;
            yes[i] = add(EventButton.of(0, 0, ConsoleLayout.YES.width(), ConsoleLayout.YES.height(),
                            Component.translatable("console.neroevents.vote.yes"), b -> vote(slot, true))
                    .tone(EventButton.Tone.YES));
            no[i] = add(EventButton.of(0, 0, ConsoleLayout.NO.width(), ConsoleLayout.NO.height(),
                            Component.translatable("console.neroevents.vote.no"), b -> vote(slot, false))
                    .tone(EventButton.Tone.DANGER));
            yes[i].visible = false;
            no[i].visible = false;
        }

        // The claim button has a fixed place on the Mine tab; refreshWidgets decides whether it
        // shows.
        ConsoleLayout.Box c = ConsoleLayout.CLAIM;
        claim = add(EventButton.of(left + c.x0(), top + c.y0(), c.width(), c.height(),
                Component.translatable("console.neroevents.claim"),
                b -> sendIntent(ConsolePayloads.ConsoleClaim.INSTANCE)));

        // The three privacy buttons take the first three boxes of the Yours section, in the order
        // export, opt-out, erase.
        ConsoleLayout.Box b0 = ConsoleLayout.yoursButton(0);
        ConsoleLayout.Box b1 = ConsoleLayout.yoursButton(1);
        ConsoleLayout.Box b2 = ConsoleLayout.yoursButton(2);
        export = add(EventButton.of(left + b0.x0(), top + b0.y0(), b0.width(), b0.height(),
                Component.translatable("console.neroevents.privacy.export"),
                b -> sendIntent(new ConsolePayloads.ConsolePrivacy(ConsoleIntents.PrivacyAction.EXPORT.wire()))));
        // Its label is rewritten by refreshPrivacy to name whichever of opt in or opt out a click
        // will send.
        optToggle = add(EventButton.of(left + b1.x0(), top + b1.y0(), b1.width(), b1.height(),
                Component.translatable("console.neroevents.privacy.optout"), b -> toggleOptOut()));
        // Erasing asks for confirmation first and then hands over to a chat command.
        EventButton eraseButton = add(EventButton.of(left + b2.x0(), top + b2.y0(), b2.width(), b2.height(),
                        Component.translatable("console.neroevents.privacy.erase"), b -> confirmErase())
                .tone(EventButton.Tone.DANGER));
        eraseButton.setIntent(false);
        eraseButton.setHelp(Component.translatable("console.neroevents.privacy.erase.help"));
        erase = eraseButton;
    }

    /**
     * Entry point for both the tab strip's callback and selectTabForCapture; it stores the tab on
     * the instance and statically, then re-lays the buttons so they match the new tab.
     */
    private void showTab(int index) {
        tab = index;
        lastTab = index;
        if (tabs != null) tabs.select(index);
        playUi("block.event_console.tab", 1.1F);
        refreshWidgets();
    }

    private void openHudSettings() {
        EventsClient.setScreen(new EventHudConfigScreen(this));
    }

    /** Plays a UI sound from this mod's namespace; any failure is ignored. */
    private static void playUi(String path, float pitch) {
        // Both RuntimeException and LinkageError are caught, so a missing sound or sound-system
        // problem cannot break a button press.
        try {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvent.createVariableRangeEvent(
                            Identifier.fromNamespaceAndPath("neroevents", path)), pitch));
        } catch (RuntimeException | LinkageError quiet) {
            // A UI click must never throw.
        }
    }

    @Override
    protected void onSnapshot(boolean answeredIntent) {
        // Restarts the local countdown, so remaining time is measured again from the ticks the
        // server just sent.
        snapshotAge = 0;
        ConsolePayloads.ConsoleSnapshot snap = ClientConsoleState.snapshot();
        // An empty message key means the snapshot carries no verdict. In that case, feedback is
        // cleared only when the snapshot answered an intent, so an earlier message survives
        // unrelated updates.
        if (snap != null && !snap.messageKey().isEmpty()) {
            // An empty argument selects the no-argument form of the translation.
            Component message = snap.messageArg().isEmpty()
                    ? Component.translatable(snap.messageKey())
                    : Component.translatable(snap.messageKey(), snap.messageArg());
            if (snap.ok()) {
                feedbackOk(message);
                // Only successful messages under the vote key prefix get the vote sound; other
                // successes are silent.
                if (snap.messageKey().startsWith("console.neroevents.vote.")) {
                    playUi("event.vote.cast", 1.4F);
                }
            } else {
                feedbackDeny(message);
                playUi("event.deny", 0.6F);
            }
        } else if (answeredIntent) {
            clearFeedback();
        }
    }

    @Override
    protected void containerTick() {
        // Counts ticks since the last snapshot; drawRow subtracts it from each row's synced ticks,
        // so 600 ticks left with an age of 40 shows 560.
        snapshotAge++;
        super.containerTick();
    }

    @Override
    protected void refreshWidgets() {
        ConsolePayloads.ConsoleSnapshot snap = ClientConsoleState.snapshot();
        // The title words follow the snapshot's single-player flag, falling back to the client's
        // own setting until a snapshot arrives.
        boolean single = snap != null ? snap.singlePlayer() : EventsClient.singlePlayer();
        // The title and subtitle are rebuilt on each refresh, so they follow both the tab and a
        // change of the single-player flag.
        setTitleLine(Component.translatable(ConsoleText.solo("console.neroevents.title", single)));
        setSubtitle(Component.translatable(ConsoleText.solo("console.neroevents.subtitle." + TAB_NAMES[tab], single)));

        // Everything a tab doesn't own is hidden.
        for (EventButton b : cancel) if (b != null) b.visible = false;
        for (int i = 0; i < VOTE_SLOTS; i++) {
            if (yes[i] != null) {
                yes[i].visible = false;
                no[i].visible = false;
            }
        }
        // Claim shows only on Mine and the three privacy buttons only on Privacy, whether or not a
        // snapshot has arrived.
        setVisible(claim, tab == MINE);
        setVisible(export, tab == PRIVACY);
        setVisible(optToggle, tab == PRIVACY);
        setVisible(erase, tab == PRIVACY);

        // Without a snapshot the claim, export and opt-out buttons are disabled with the waiting
        // reason. The early return leaves the row and vote buttons hidden.
        if (snap == null) {
            disableAll(Component.translatable("console.neroevents.deny.waiting"));
            return;
        }
        // Past has no buttons, so only the hiding above applies to it.
        if (tab == LIVE || tab == SOON) refreshRows(snap);
        else if (tab == MINE) refreshMine(snap);
        else if (tab == PRIVACY) refreshPrivacy(snap);
    }

    private static void setVisible(@Nullable EventButton button, boolean visible) {
        if (button != null) button.visible = visible;
    }

    private void disableAll(Component why) {
        for (EventButton b : new EventButton[] {claim, export, optToggle}) {
            if (b != null) b.disable(why);
        }
    }

    /** Places and enables the cancel and vote buttons for the rows shown on Live or Soon. */
    private void refreshRows(ConsolePayloads.ConsoleSnapshot snap) {
        // Uses the same slots() list that drawRows draws, so each button lands on the row it
        // belongs to.
        boolean live = tab == LIVE;
        List<Slot> slots = slots(live ? snap.live() : snap.soon(), live, snap);
        int voteSlot = 0;
        // The index is the row's position on the page, which also picks the cancel button; more
        // than ROW_SLOTS rows on a page would get no buttons.
        for (int i = 0; i < slots.size() && i < ROW_SLOTS; i++) {
            Slot slot = slots.get(i);
            ConsolePayloads.EventRow row = slot.row();
            int y = top() + slot.y();

            // Operators can cancel from the row, after a confirmation.
            if (snap.operator()) {
                // Each cancel button is placed at CANCEL_X, 3 pixels below its row's top, and
                // shown only for operators.
                EventButton cancelButton = cancel[i];
                cancelButton.setX(left() + ConsoleLayout.CANCEL_X);
                cancelButton.setY(y + 3);
                cancelButton.visible = true;
                cancelButton.enable();
                // The key and title are recorded per slot because buttons are reused across rows,
                // and confirmCancel must name and cancel the event shown now.
                cancelKeys[i] = row.key();
                cancelTitles[i] = ConsoleText.titleLine(row.titleKey(), row.dimension());
            }
            // Vote slots are counted apart from rows: only strip rows take one. If row 0 has no
            // strip and row 1 has one, row 1 gets yes[0] and no[0].
            if (!slot.strip() || voteSlot >= VOTE_SLOTS) continue;

            voteKeys[voteSlot] = row.key();
            EventButton yesButton = yes[voteSlot];
            EventButton noButton = no[voteSlot];
            // The strip begins directly under the row's ROW_H-high body, and the Yes and No boxes
            // are offsets within it.
            int stripY = y + ConsoleLayout.ROW_H;
            yesButton.setX(left() + ConsoleLayout.YES.x0());
            yesButton.setY(stripY + ConsoleLayout.YES.y0());
            noButton.setX(left() + ConsoleLayout.NO.x0());
            noButton.setY(stripY + ConsoleLayout.NO.y0());
            yesButton.visible = true;
            noButton.visible = true;

            // A null result from the wire value means nothing blocks voting; otherwise both
            // buttons are disabled with the block's own reason.
            ConsoleIntents.Deny block = ConsoleIntents.Deny.fromWire(row.voteBlock());
            if (block == null) {
                yesButton.enable();
                noButton.enable();
                yesButton.setHelp(Component.translatable("console.neroevents.vote.yes.help"));
                noButton.setHelp(Component.translatable("console.neroevents.vote.no.help"));
            } else {
                yesButton.disable(Component.translatable(block.key()));
                noButton.disable(Component.translatable(block.key()));
            }
            // myVote 1 puts the "you voted yes" pill on Yes, and 0 puts "you voted no" on No; any
            // other value leaves both pills empty.
            Component you = Component.translatable(
                    row.myVote() == 1 ? "console.neroevents.vote.you_yes" : "console.neroevents.vote.you_no");
            yesButton.setPill(row.myVote() == 1 ? you : null);
            noButton.setPill(row.myVote() == 0 ? you : null);
            voteSlot++;
        }
    }

    /**
     * The rows that fit on the Live or Soon tab from the current scroll position, shared by
     * drawing and button layout so the two cannot drift.
     */
    private List<Slot> slots(List<ConsolePayloads.EventRow> rows, boolean live,
                             ConsolePayloads.ConsoleSnapshot snap) {
        // Live rows stop at the layout's row box, and Soon rows stop at 228, or at 219 in admin
        // consent mode, which leaves room for the admin-mode note below.
        int bottom = live ? ConsoleLayout.ROWS.y1()
                : snap.consent() == ConsentMode.ADMIN.ordinal() ? 219 : 228;
        // The first row is clamped to the last row, not to a full page, so Soon can scroll until a
        // single row shows. For example, a scroll of 5 with 3 rows starts at row 2.
        int first = Math.max(0, Math.min(scroll[tab], Math.max(0, rows.size() - 1)));
        // Vote strips appear only on Soon, only outside single-player, and only on rows whose
        // voting is open.
        boolean votes = !live && !snap.singlePlayer();
        List<Slot> out = new ArrayList<>();
        int y = ConsoleLayout.BODY_Y;
        for (int i = first; i < rows.size(); i++) {
            ConsolePayloads.EventRow row = rows.get(i);
            boolean strip = votes && row.votingOpen();
            int h = ConsoleLayout.ROW_H + (strip ? ConsoleLayout.VOTE_STRIP_H : 0);
            // The page ends at the first row that would cross the bottom, so a tall strip row can
            // end the page even when shorter rows follow.
            if (y + h > bottom) break;
            // Stored y is relative to the panel top; callers add top() themselves.
            out.add(new Slot(row, y, strip));
            y += h;
        }
        return out;
    }

    /** Enables the claim button unless the claim check gives a reason not to. */
    private void refreshMine(ConsolePayloads.ConsoleSnapshot snap) {
        EventButton button = claim;
        if (button == null) return;
        // checkClaim weighs waiting items and XP, inventory room and an earlier claim; a returned
        // reason becomes the disabled button's text.
        Optional<ConsoleIntents.Deny> deny = ConsoleIntents.checkClaim(snap.waitingItems(),
                snap.waitingXp(), snap.roomInInventory(), snap.alreadyClaimed());
        if (deny.isPresent()) {
            button.disable(Component.translatable(deny.get().key()));
        } else {
            button.enable();
            button.setHelp(Component.translatable("console.neroevents.claim.help"));
        }
    }

    /** Labels the opt-out toggle for the current state; it is disabled while the ledger is off. */
    private void refreshPrivacy(ConsolePayloads.ConsoleSnapshot snap) {
        EventButton ex = export;
        EventButton opt = optToggle;
        if (ex == null || opt == null) return;
        // Export is enabled whenever the Privacy tab has a snapshot, with no condition of its own.
        ex.enable();
        ex.setHelp(Component.translatable("console.neroevents.privacy.export.help"));

        // The label names the action a click will take, so an opted-out player sees opt in.
        opt.setMessage(Component.translatable(snap.optedOut()
                ? "console.neroevents.privacy.optin" : "console.neroevents.privacy.optout"));
        if (!snap.ledgerEnabled()) {
            opt.disable(Component.translatable(ConsoleText.solo("console.neroevents.privacy.ledger_off", snap.singlePlayer())));
        } else {
            opt.enable();
            opt.setHelp(Component.translatable(snap.optedOut()
                    ? "console.neroevents.privacy.optin.help" : "console.neroevents.privacy.optout.help"));
        }
    }

    private void vote(int slot, boolean value) {
        // Reads the slot's key at click time, which is the key placed by the latest refreshRows.
        sendIntent(new ConsolePayloads.ConsoleVote(voteKeys[slot], value));
    }

    private void toggleOptOut() {
        ConsolePayloads.ConsoleSnapshot snap = ClientConsoleState.snapshot();
        // The state is read at click time, and no snapshot counts as not opted out, so the press
        // then sends OPT_OUT.
        boolean out = snap != null && snap.optedOut();
        sendIntent(new ConsolePayloads.ConsolePrivacy(
                (out ? ConsoleIntents.PrivacyAction.OPT_IN : ConsoleIntents.PrivacyAction.OPT_OUT).wire()));
    }

    /** Names the event in the question, since several may be running at once. */
    private void confirmCancel(int slot) {
        // The key is copied before the panel opens, so confirming sends the event that was asked
        // about even if a later refresh reuses this slot.
        int key = cancelKeys[slot];
        // A slot that was never filled has no title, so the question falls back to a generic "an
        // event".
        Component title = cancelTitles[slot] == null
                ? Component.translatable("console.neroevents.an_event") : cancelTitles[slot];
        openConfirm(new ConfirmPanel(this,
                Component.translatable("console.neroevents.cancel_event.title", title),
                Component.translatable("console.neroevents.cancel_event.body"),
                Component.translatable("console.neroevents.cancel_event.yes"),
                () -> sendIntent(new ConsolePayloads.ConsoleCancel(key))));
    }

    private void confirmErase() {
        openConfirm(new ConfirmPanel(this, Component.translatable("console.neroevents.privacy.erase.title"),
                Component.translatable("console.neroevents.privacy.erase.body"),
                Component.translatable("console.neroevents.privacy.erase.yes"),
                this::openEraseChat));
    }

    /** Opens chat with the erase command already typed; the player still has to send it. */
    private void openEraseChat() {
        EventsClient.setScreen(new ChatScreen("/weldedor data eraseme", false));
    }

    @Override
    protected boolean onScroll(double x, double y, double scrollY) {
        ConsoleLayout.Box body = ConsoleLayout.BODY;
        // Wheel movement outside the body box, or before any snapshot, returns false and is left
        // unconsumed.
        if (!body.contains(x - left(), y - top())) return false;
        ConsolePayloads.ConsoleSnapshot snap = ClientConsoleState.snapshot();
        if (snap == null) return false;
        int size;
        int visible;
        switch (tab) {
            case LIVE -> {
                size = snap.live().size();
                visible = ConsoleLayout.LIVE_ROWS;
            }
            case SOON -> {
                size = snap.soon().size();
                // Soon counts one visible row, matching slots(): with 4 upcoming events, scroll
                // can reach 3.
                visible = 1;
            }
            case PAST -> {
                size = snap.past().size();
                visible = ConsoleLayout.SENTENCE_ROWS;
            }
            case MINE -> {
                size = snap.ledger().size();
                visible = ConsoleLayout.LEDGER_ROWS;
            }
            // Privacy does not scroll.
            default -> {
                return false;
            }
        }
        // The scroll stays within 0 to size minus visible. With 6 rows and 4 visible, max is 2.
        // Scrolling down (negative scrollY) moves one row forward, and any other value moves one
        // row back.
        int max = Math.max(0, size - visible);
        scroll[tab] = Math.max(0, Math.min(max, scroll[tab] + (scrollY < 0 ? 1 : -1)));
        // Re-lays the buttons so they follow the rows that moved.
        refreshWidgets();
        return true;
    }

    @Override
    protected void extractPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ConsolePayloads.ConsoleSnapshot snap = ClientConsoleState.snapshot();
        if (snap == null) {
            centred(g, Component.translatable("console.neroevents.deny.waiting"));
            return;
        }
        switch (tab) {
            case LIVE -> drawRows(g, snap, true);
            case SOON -> drawRows(g, snap, false);
            case PAST -> drawPast(g, snap);
            case MINE -> drawMine(g, snap);
            // The default branch is the Privacy tab, the only index left.
            default -> drawPrivacy(g, snap);
        }
    }

    /** Draws a wrapped message centred across the panel, so an empty tab says why it is empty. */
    private void centred(GuiGraphicsExtractor g, Component text) {
        // Wraps to 268 pixels and centres each line on the panel's width, starting 40 pixels below
        // the body's top.
        int w = 268;
        List<FormattedCharSequence> lines = WidgetText.wrap(font, text, w);
        int y = top() + ConsoleLayout.BODY_Y + 40;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, left() + (ConsoleLayout.PANEL_W - font.width(line)) / 2, y,
                    EventColours.TITLE, false);
            y += ConsoleLayout.TEXT_LINE;
        }
    }

    /** Draws the Live or Soon rows, or a message when there are none. */
    private void drawRows(GuiGraphicsExtractor g, ConsolePayloads.ConsoleSnapshot snap, boolean live) {
        List<ConsolePayloads.EventRow> rows = live ? snap.live() : snap.soon();
        if (rows.isEmpty()) {
            centred(g, Component.translatable(live
                    ? "console.neroevents.live.empty"
                    : ConsoleText.solo("console.neroevents.soon.empty", snap.singlePlayer())));
            return;
        }
        // In admin consent mode, say so on the Soon tab.
        if (!live && snap.consent() == ConsentMode.ADMIN.ordinal()) {
            // The admin-mode note sits 11 pixels above the footer, in the space slots() leaves by
            // ending Soon rows at 219.
            int y = top() + ConsoleLayout.PANEL_H - ConsoleLayout.FOOTER_H - 11;
            WidgetText.drawFitted(g, font, Component.translatable("console.neroevents.soon.admin_mode"),
                    left() + ConsoleLayout.PAD, y, 284,
                    EventColours.SUBTLE);
        }
        // Drawing goes through slots() just as refreshRows does, so rows and their buttons cannot
        // drift apart.
        for (Slot slot : slots(rows, live, snap)) drawRow(g, slot, live, snap.operator());
    }

    private void drawRow(GuiGraphicsExtractor g, Slot slot, boolean live, boolean operator) {
        ConsolePayloads.EventRow row = slot.row();
        int x = left();
        int y = top() + slot.y();
        // A row with a vote strip is taller by VOTE_STRIP_H, and its divider and accent bar
        // stretch over the strip.
        int h = ConsoleLayout.ROW_H + (slot.strip() ? ConsoleLayout.VOTE_STRIP_H : 0);
        Severity severity = EventColours.severityOf(row.severity());

        // Divider under the row, then the severity accent bar and glyph.
        g.fill(x + ConsoleLayout.PAD, y + h - 1, x + ConsoleLayout.PANEL_W - ConsoleLayout.PAD,
                y + h, EventColours.EDGE);
        g.fill(x + ConsoleLayout.BAND_X0, y + 1, x + ConsoleLayout.BAND_X1, y + h - 2,
                EventColours.opaque(EventColours.severity(severity)));
        Hull.severityGlyph(g, x + ConsoleLayout.GLYPH_X, y + ConsoleLayout.GLYPH_DY, severity);

        // The elapsed ticks are taken off in long arithmetic and floored at zero, so a stale
        // snapshot shows 0 rather than a negative time.
        long remaining = Math.max(0L, (long) row.ticksLeft() - snapshotAge);
        Component title = ConsoleText.titleLine(row.titleKey(), row.dimension());
        // Operator rows get a narrower title width, which leaves room for the cancel button placed
        // beside them.
        int actionW = operator ? ConsoleLayout.TITLE_W_OPERATOR : ConsoleLayout.TITLE_W;
        WidgetText.drawFitted(g, font, title, x + ConsoleLayout.TEXT_X, y + ConsoleLayout.LINE1_DY, actionW,
                EventColours.TITLE);
        // The title is passed to explain only when it is cut; line2 below is passed to explain in
        // every case.
        if (WidgetText.overflows(font, title, actionW)) {
            explain(g, x + ConsoleLayout.TEXT_X, y + ConsoleLayout.LINE1_DY, actionW, 9, title);
        }

        Component time = live ? ConsoleText.timeLeft(remaining) : ConsoleText.startsIn(remaining);
        Component todo = ConsoleText.whatToDo(row.definitionTodoKey(), row.todoKey(), row.whatToDoKey(), time);
        Component where = where(row);
        Component line2 = where == null
                ? todo
                : Component.translatable("console.neroevents.todo_where", todo, where);
        WidgetText.drawFitted(g, font, line2, x + ConsoleLayout.TEXT_X, y + ConsoleLayout.LINE2_DY,
                ConsoleLayout.TEXT2_W, EventColours.TITLE);
        explain(g, x + ConsoleLayout.TEXT_X, y + ConsoleLayout.LINE2_DY, ConsoleLayout.TEXT2_W, 9, line2);

        // Right side: the clock, then the severity pill with the player count beside it.
        int rx = x + ConsoleLayout.RIGHT_X1;
        // The clock is right-aligned against RIGHT_X1 within the right column's width.
        int rw = ConsoleLayout.RIGHT_X1 - ConsoleLayout.RIGHT_X0;
        Component clock = Component.translatable(
                live ? "console.neroevents.clock.left" : "console.neroevents.clock.in",
                ConsoleText.clock(remaining));
        WidgetText.drawRight(g, font, clock, rx, y + ConsoleLayout.LINE1_DY, rw, EventColours.SUBTLE);
        int pw = Hull.severityPillWidth(font, severity);
        // Exactly one participant uses the singular text, and every other count, zero included,
        // uses the plural with the number.
        Component players = row.participants() == 1
                ? Component.translatable("console.neroevents.players.one")
                : Component.translatable("console.neroevents.players.many", row.participants());
        // The player count is right-aligned 6 pixels left of the severity pill, and may extend
        // back as far as TEXT_X.
        int playersRight = ConsoleLayout.RIGHT_X1 - pw - 6;
        WidgetText.drawRight(g, font, players, x + playersRight, y + ConsoleLayout.LINE3_DY,
                playersRight - ConsoleLayout.TEXT_X, EventColours.SUBTLE);
        Hull.severityPill(g, font, rx - pw, y + ConsoleLayout.LINE3_DY - 1, severity);
        // The pill's area gets the severity word's help text, keyed as the word key plus ".help".
        explain(g, rx - pw, y + ConsoleLayout.LINE3_DY - 1, pw, Hull.PILL_H,
                Component.translatable(EventColours.wordKey(severity) + ".help"));

        if (slot.strip()) {
            int stripY = y + ConsoleLayout.ROW_H;
            // The tally fills yes, no and needed into one line, centred 150 pixels into the panel
            // within 268 pixels.
            Component tally = Component.translatable("console.neroevents.vote.tally",
                    row.yes(), row.no(), row.needed());
            WidgetText.drawCentredFitted(g, font, tally, x + 150, stripY + ConsoleLayout.TALLY_DY,
                    268, EventColours.TITLE);
        }
    }

    /** A bearing only when you are in the event's dimension and it has a position. */
    @Nullable
    private Component where(ConsolePayloads.EventRow row) {
        // Returns null when the row has no location, there is no local player, or the player is in
        // another dimension.
        if (!row.located()) return null;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        if (!player.level().dimension().identifier().equals(row.dimension())) return null;
        // The offsets run from the player's block to the event's block on the horizontal axes;
        // height is ignored.
        int dx = row.location().getX() - player.blockPosition().getX();
        int dz = row.location().getZ() - player.blockPosition().getZ();
        return ConsoleText.bearing(dx, dz);
    }

    /** Past events as sentences, each with a neutral glyph. */
    private void drawPast(GuiGraphicsExtractor g, ConsolePayloads.ConsoleSnapshot snap) {
        List<ConsolePayloads.HistoryRow> rows = snap.past();
        if (rows.isEmpty()) {
            centred(g, Component.translatable("console.neroevents.past.empty"));
            return;
        }
        // Past clamps so a page stays full when it can: with 10 rows and 4 sentence rows, the
        // first row is at most 6.
        int first = Math.max(0, Math.min(scroll[PAST], Math.max(0, rows.size() - ConsoleLayout.SENTENCE_ROWS)));
        for (int i = 0; i < ConsoleLayout.SENTENCE_ROWS && first + i < rows.size(); i++) {
            ConsoleLayout.Box box = ConsoleLayout.sentence(i);
            int x = left();
            int y = top() + box.y0();
            // A null severity gives the neutral glyph that past entries use.
            Hull.severityGlyph(g, x + 12, y + 2, null);
            Component sentence = ConsoleText.of(HistorySentences.sentence(rows.get(first + i)));
            int w = 270;
            // Each sentence is drawn in at most two lines, and the returned count is compared with
            // that cap to decide whether the full text goes to explain.
            int need = WidgetText.drawWrapped(g, font, sentence, x + 22, y + 2, w, ConsoleLayout.TEXT_LINE, 2,
                    EventColours.TITLE);
            if (need > 2) explain(g, x + 22, y, w, ConsoleLayout.SENTENCE_H, sentence);
        }
    }

    /** The player's waiting rewards, their reward ledger, and how long it is kept. */
    private void drawMine(GuiGraphicsExtractor g, ConsolePayloads.ConsoleSnapshot snap) {
        int x = left();
        int y = top();

        ConsoleLayout.Box box = ConsoleLayout.WAITING;
        Hull.section(g, font, x + box.x0(), y + box.y0(), x + box.x1(), y + box.y1(),
                Component.translatable("console.neroevents.mine.crate"));
        // The "none waiting" text shows only when both items and XP are zero or less.
        Component waiting = snap.waitingItems() <= 0 && snap.waitingXp() <= 0
                ? Component.translatable("console.neroevents.mine.waiting_none")
                : Component.translatable("console.neroevents.mine.waiting", snap.waitingItems(), snap.waitingXp());
        // The waiting line takes at most two lines; the credits note gets what is left of three.
        int used = Math.min(2, WidgetText.drawWrapped(g, font, waiting, x + ConsoleLayout.WAITING_TEXT_X,
                y + ConsoleLayout.WAITING_TEXT_Y, ConsoleLayout.WAITING_TEXT_W, ConsoleLayout.TEXT_LINE, 2,
                        EventColours.TITLE));
        // The credits note starts 2 pixels below the lines the waiting text used and gets the rest
        // of three lines: one used line leaves it two.
        WidgetText.drawWrapped(g, font,
                Component.translatable("console.neroevents.mine.credits_note"),
                x + ConsoleLayout.WAITING_TEXT_X, y + ConsoleLayout.WAITING_TEXT_Y + used * ConsoleLayout.TEXT_LINE + 2,
                ConsoleLayout.WAITING_TEXT_W,
                ConsoleLayout.TEXT_LINE, 3 - used, EventColours.SUBTLE);

        List<ConsolePayloads.LedgerRow> rows = snap.ledger();
        // The ledger's off, opted-out and empty states replace the rows.
        Component empty = null;
        // The ledger-off state takes precedence over opted-out, which takes precedence over an
        // empty ledger; any of them replaces the rows with one message.
        if (!snap.ledgerEnabled()) {
            empty = Component.translatable(ConsoleText.solo("console.neroevents.mine.ledger_off", snap.singlePlayer()));
        } else if (snap.optedOut()) {
            empty = Component.translatable("console.neroevents.mine.opted_out");
        } else if (rows.isEmpty()) {
            empty = Component.translatable("console.neroevents.mine.none", snap.ledgerDays());
        }
        if (empty != null) {
            // The message may wrap to three lines.
            int w = 276;
            WidgetText.drawWrapped(g, font, empty, x + ConsoleLayout.PAD + 4,
                    y + ConsoleLayout.LEDGER_Y + 4, w, ConsoleLayout.TEXT_LINE, 3, EventColours.TITLE);
        } else {
            // Up to ROW_SLOTS ledger rows are shown, and the first is clamped so the page stays
            // full where the ledger is long enough.
            int first = Math.max(0, Math.min(scroll[MINE], Math.max(0, rows.size() - ROW_SLOTS)));
            for (int i = 0; i < ROW_SLOTS && first + i < rows.size(); i++) {
                ConsoleLayout.Box row = ConsoleLayout.ledgerRow(i);
                int ry = y + row.y0();
                // Each ledger row is marked with the reward glyph.
                Hull.severityGlyph(g, x + 12, ry + 2, Severity.REWARD);
                Component sentence = ConsoleText.of(HistorySentences.ledger(rows.get(first + i)));
                int w = 270;
                int need = WidgetText.drawWrapped(g, font, sentence, x + 22, ry + 2, w,
                        ConsoleLayout.TEXT_LINE, 2, EventColours.TITLE);
                if (need > 2) explain(g, x + 22, ry, w, ConsoleLayout.SENTENCE_H, sentence);
            }
        }
        // The retention note is drawn in every state, including the empty ones above.
        WidgetText.drawFitted(g, font,
                Component.translatable("console.neroevents.mine.kept", snap.ledgerDays()),
                x + ConsoleLayout.PAD, y + ConsoleLayout.LEDGER_NOTE_Y,
                284, EventColours.SUBTLE);
    }

    /** What is kept and for how long, and the player's options over it. */
    private void drawPrivacy(GuiGraphicsExtractor g, ConsolePayloads.ConsoleSnapshot snap) {
        int x = left();
        int y = top();

        ConsoleLayout.Box kept = ConsoleLayout.KEPT;
        Hull.section(g, font, x + kept.x0(), y + kept.y0(), x + kept.x1(), y + kept.y1(),
                Component.translatable("console.neroevents.privacy.kept"));
        // ry moves down by each keptRow's returned height, so a value that wraps pushes the rows
        // below it down.
        int ry = y + ConsoleLayout.KEPT_FIRST_Y;
        // The kept rows stay inside their box.
        int bottom = y + kept.y1() - 2;
        Component ledger;
        // Uses the same off, opted-out, enabled precedence as drawMine.
        if (!snap.ledgerEnabled()) {
            ledger = Component.translatable(ConsoleText.solo("console.neroevents.privacy.row.ledger_off", snap.singlePlayer()));
        } else if (snap.optedOut()) {
            ledger = Component.translatable("console.neroevents.privacy.row.ledger_opted_out");
        } else {
            ledger = Component.translatable("console.neroevents.privacy.row.ledger", snap.ledgerDays());
        }
        ry += keptRow(g, "console.neroevents.privacy.label.ledger", ledger, ry, bottom);
        ry += keptRow(g, "console.neroevents.privacy.label.crate",
                Component.translatable("console.neroevents.privacy.row.crate", snap.crateDays()), ry, bottom);
        ry += keptRow(g, "console.neroevents.privacy.label.optout",
                Component.translatable(snap.optedOut() ? "console.neroevents.yes" : "console.neroevents.no"), ry, bottom);
        // The returned height of the last row is not needed, since nothing follows it in this box.
        keptRow(g, "console.neroevents.privacy.label.not_kept",
                Component.translatable("console.neroevents.privacy.row.not_kept"), ry, bottom);

        ConsoleLayout.Box yours = ConsoleLayout.YOURS;
        Hull.section(g, font, x + yours.x0(), y + yours.y0(), x + yours.x1(), y + yours.y1(),
                Component.translatable("console.neroevents.privacy.yours"));
        // ty is shared across the three explanations, so each starts where the previous one
        // stopped, plus a 2-pixel gap.
        int ty = y + ConsoleLayout.YOURS_TEXT_Y;
        int limit = y + yours.y1() - 2;
        for (String key : new String[] {
                "console.neroevents.privacy.explain.export",
                "console.neroevents.privacy.explain.optout",
                "console.neroevents.privacy.explain.erase"}) {
            // Each explanation wraps, stops at the section's bottom, and is explained where it is cut.
            Component text = Component.translatable(ConsoleText.solo(key, snap.singlePlayer()));
            List<FormattedCharSequence> lines = WidgetText.wrap(font, text, ConsoleLayout.YOURS_TEXT_W);
            int drawn = 0;
            for (FormattedCharSequence line : lines) {
                // A line is drawn only if its 9 pixels of height fit above the limit. A later
                // explanation with no room draws nothing but still gets a one-line explain area.
                if (ty + 9 > limit) break;
                g.text(font, line, x + ConsoleLayout.YOURS_TEXT_X, ty, EventColours.SUBTLE, false);
                ty += ConsoleLayout.TEXT_LINE;
                drawn++;
            }
            if (drawn < lines.size()) {
                // The explain area starts at this text's first drawn line and covers the lines
                // drawn, or one line if none were.
                explain(g, x + ConsoleLayout.YOURS_TEXT_X, ty - drawn * ConsoleLayout.TEXT_LINE,
                        ConsoleLayout.YOURS_TEXT_W, Math.max(1, drawn) * ConsoleLayout.TEXT_LINE, text);
            }
            ty += 2;
        }
    }

    /**
     * One kept-table line: a label, then a value that wraps and is explained when it does not
     * fit. Returns the height used.
     */
    private int keptRow(GuiGraphicsExtractor g, String labelKey, Component value, int y, int bottom) {
        // Draws the label, then the value wrapped to KEPT_VALUE_W, stopping at the first line
        // whose 9 pixels would pass bottom.
        int x = left();
        g.text(font, Component.translatable(labelKey), x + ConsoleLayout.KEPT_LABEL_X, y, EventColours.SUBTLE, false);
        List<FormattedCharSequence> lines = WidgetText.wrap(font, value, ConsoleLayout.KEPT_VALUE_W);
        int drawn = 0;
        for (FormattedCharSequence line : lines) {
            int ly = y + drawn * ConsoleLayout.TEXT_LINE;
            if (ly + 9 > bottom) break;
            g.text(font, line, x + ConsoleLayout.KEPT_VALUE_X, ly, EventColours.TITLE, false);
            drawn++;
        }
        if (drawn < lines.size()) {
            explain(g, x + ConsoleLayout.KEPT_VALUE_X, y, ConsoleLayout.KEPT_VALUE_W,
                    Math.max(1, drawn) * ConsoleLayout.TEXT_LINE, value);
        }
        // At least one line's height plus the gap is returned even when nothing fits. A two-line
        // value returns 2 × TEXT_LINE + KEPT_ROW_GAP.
        return Math.max(1, drawn) * ConsoleLayout.TEXT_LINE + ConsoleLayout.KEPT_ROW_GAP;
    }

    /**
     * One visible row: where it sits and whether it carries a vote strip.
     *
     * @param y the row's top, relative to the panel
     */
    private record Slot(ConsolePayloads.EventRow row, int y, boolean strip) {}
}
