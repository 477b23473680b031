package za.co.weldedor.neroevents.client;

import java.util.List;

import za.co.weldedor.neroevents.console.ConsolePayloads;

/**
 * The client's latest HUD state. It is replaced from each received state rather than
 * incrementally patched.
 *
 * <p>The entries go stale and are dropped when no refresh arrives within {@link #STALE_TICKS};
 * the dismissed flag is cleared whenever the entries' phases change.
 */
public final class ClientHudState {

    /**
     * How many client ticks the console may go without a refresh before it reads as dead.
     */
    public static final int STALE_TICKS = 200;

    private static List<ConsolePayloads.HudEntry> entries = List.of();
    private static long clientTicks;
    /** When the current contents last arrived. */
    private static long receivedAt;
    /** Phases last seen, so a phase advance re-opens a dismissed console. */
    private static String phaseSignature = "";
    private static boolean dismissed;

    private ClientHudState() {}

    /**
     * receivedAt restarts the stale window on every state, including an empty one. A change in
     * contents within the same phases leaves the dismissed flag alone.
     */
    public static synchronized void onState(ConsolePayloads.HudState state) {
        entries = state.entries();
        receivedAt = clientTicks;
        String signature = signature(entries);
        if (!signature.equals(phaseSignature)) {
            phaseSignature = signature;
            // A phase advance opens a fresh story, so a console dismissed on the old phase
            // announces itself again.
            dismissed = false;
        }
    }

    /**
     * The entries' keys and phases as a comparable string; only these decide whether a
     * dismissed console re-opens.
     */
    static String signature(List<ConsolePayloads.HudEntry> list) {
        // Two entries give "a:1;b:2;", so order counts. The same entries in another order make a
        // new signature and re-open a dismissed console. An empty list gives "".
        StringBuilder out = new StringBuilder();
        for (ConsolePayloads.HudEntry entry : list) {
            out.append(entry.key()).append(':').append(entry.phase()).append(';');
        }
        return out.toString();
    }

    public static synchronized void tick() {
        tick(false);
    }

    /**
     * @param clientPaused true while the game is paused, so the stale window does not advance
     */
    public static synchronized void tick(boolean clientPaused) {
        // Paused ticks are not counted, so neither staleness nor sinceUpdate() advances while
        // paused.
        if (clientPaused) {
            return;
        }
        clientTicks++;
        // The comparison is strict, so entries drop on the 201st unrefreshed tick. Dropping them
        // leaves phaseSignature and dismissed as they were, so a refresh with the same phases
        // stays dismissed.
        if (!entries.isEmpty() && clientTicks - receivedAt > STALE_TICKS) {
            entries = List.of();
        }
    }

    /** What should currently be drawn — nothing once dismissed. */
    public static synchronized List<ConsolePayloads.HudEntry> visible() {
        return dismissed ? List.of() : entries;
    }

    /** The live entries, regardless of dismissal. */
    public static synchronized List<ConsolePayloads.HudEntry> entries() {
        return entries;
    }

    /** Ticks since the last refresh; large when the console is stale. */
    public static synchronized int sinceUpdate() {
        // clientTicks is a long, so the gap is capped at Integer.MAX_VALUE and floored at 0.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, clientTicks - receivedAt));
    }

    /** The Close affordance: the console leaves until its phases change. */
    public static synchronized void dismiss() {
        // Dismissing an empty console does nothing, so a console cannot be dismissed before
        // anything arrives.
        if (!entries.isEmpty()) {
            dismissed = true;
        }
    }

    public static synchronized boolean dismissed() {
        return dismissed;
    }

    /**
     * Resetting the signature to "" means the next non-empty state always counts as a phase
     * change. Resetting receivedAt restarts the stale window.
     */
    public static synchronized void clear() {
        entries = List.of();
        phaseSignature = "";
        dismissed = false;
        receivedAt = clientTicks;
    }
}
