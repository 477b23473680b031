package za.co.weldedor.neroevents.client.widget;

import java.util.Objects;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The base of every panel widget: an {@link AbstractWidget} extended in place that carries
 * separate widget states.
 *
 * <p>The states a row can be in are deliberately separate fields; keep them apart.
 * <ul>
 *   <li><b>Visible/hidden</b> is {@code visible}, inherited.</li>
 *   <li><b>Disabled</b> is {@code enabled} + {@code why}: a fact known when the widget
 *       builds. Drives {@code active}; the widget greys and shows its why.</li>
 *   <li><b>Waiting</b> is {@code held}: an open question the app just asked. Intent widgets
 *       hold (they keep their place); informational widgets stay live.</li>
 *   <li><b>Intent</b> is {@link #isIntent()}: whether the widget sends an intent and so
 *       takes part in waiting.</li>
 * </ul>
 *
 * <p>Informational widgets never send, so they never wait - they declare
 * {@link #setIntent(boolean)}{@code (false)} and stay live.
 *
 * <p>{@link #why} is mirrored into the vanilla tooltip on disable.
 */
public abstract class EventWidget extends AbstractWidget {

    private static final Component FALLBACK_WHY =
            Component.translatable("console.neroevents.why.unavailable");

    private boolean enabled = true;
    @Nullable
    private Component why;
    @Nullable
    private Component help;

    private boolean intent = true;
    private boolean held;
    @Nullable
    private Component heldWhy;

    @Nullable
    private Component shownTip;

    protected EventWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    // --- Disabled (declared fact) ------------------------------------------------------ //

    /** Marks this widget unavailable; {@code why} becomes the disabled tooltip. */
    public final void disable(@Nullable Component why) {
        this.enabled = false;
        // A null reason becomes the fallback, so a disabled widget always has a tooltip and why()
        // stays non-null.
        this.why = why == null ? FALLBACK_WHY : why;
        sync();
    }

    /** Re-enables this widget; the disabled {@code why} is forgotten. */
    public final void enable() {
        this.enabled = true;
        this.why = null;
        sync();
    }

    /** {@link #enable()}/{@link #disable} by boolean. */
    public final void setEnabled(boolean enabled, Component whyIfDisabled) {
        if (enabled) {
            enable();
        } else {
            disable(whyIfDisabled);
        }
    }

    /**
     * True when the screen permits interaction. Unlike {@link #isActive()}, this ignores
     * the held state: {@code active} folds held in, so a held widget reports false there.
     */
    public final boolean isEnabledByScreen() {
        return enabled;
    }

    /** The disable reason; non-null exactly while disabled. */
    @Nullable
    public final Component why() {
        return enabled ? null : why;
    }

    // --- Help (ambient teaching) -------------------------------------------------------- //

    /**
     * Sets ambient help text - teaches what an enabled widget is for. {@code null} clears it.
     */
    public final void setHelp(@Nullable Component help) {
        this.help = help;
        sync();
    }

    // --- Waiting (open question) ------------------------------------------------------- //

    /**
     * Declares whether this widget sends an intent. Intent widgets hold while waiting;
     * informational widgets stay live. Turning it off releases a current hold.
     */
    public final void setIntent(boolean intent) {
        this.intent = intent;
        // Turning intent off mid-wait releases the widget at once instead of waiting for the next
        // snapshot.
        if (!intent && held) {
            setHeld(false, null);
        }
    }

    /** True when this widget sends an intent. */
    public final boolean isIntent() {
        return intent;
    }

    /**
     * Holds the widget while the app waits on an open question: an intent widget stops
     * resting. A no-op on an
     * informational widget - it was never going to wait.
     *
     * @param held whether an action is in flight
     * @param why what the wait is for, shown in the tooltip
     */
    public final void setHeld(boolean held, @Nullable Component why) {
        // A non-intent widget always resolves to unheld. The reason is still stored, though only
        // shown while held.
        boolean next = held && intent;
        // The screen calls this on every tick, so unchanged calls return here instead of
        // rebuilding the tooltip.
        if (next == this.held && Objects.equals(why, heldWhy)) {
            return;
        }
        this.held = next;
        this.heldWhy = why;
        sync();
    }

    // --- Derived ------------------------------------------------------------------------ //

    /**
     * Recomputes {@code active} and the tooltip. Disabled dominates waiting: a widget that
     * cannot be used explains that, not a wait that no longer applies.
     */
    protected final void sync() {
        // Disabled and held both clear active, but the tooltip below prefers the disabled reason
        // over the wait.
        this.active = enabled && !held;
        Component tip;
        if (!enabled) {
            tip = why;
        } else if (held) {
            tip = heldWhy;
        } else {
            tip = help;
        }
        // The Tooltip is only rebuilt when the text changes; refreshWidgets re-enables and
        // re-disables widgets on every tick.
        if (!Objects.equals(tip, shownTip)) {
            shownTip = tip;
            setTooltip(tip == null ? null : Tooltip.create(tip));
        }
    }

    /** True for an enabled, non-waiting widget under the pointer or focus: draw the lit state. */
    protected final boolean hot() {
        // Uses active, so a held or disabled widget never draws lit even under the pointer.
        return this.active && this.isHoveredOrFocused();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
