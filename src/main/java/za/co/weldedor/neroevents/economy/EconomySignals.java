package za.co.weldedor.neroevents.economy;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.nerolandcore.event.ThresholdEvents;

/**
 * Business-signal consumer: reads the {@code ThresholdEvents} crossings published under the
 * {@value #NAMESPACE} namespace, decodes them and offers them to whatever hooks are registered.
 * Hooks are added through {@link #addHook}; with no hooks, crossings are ignored.
 */
public final class EconomySignals {
    /** The economy module whose crossings this bus relays. */
    public static final String NAMESPACE = "neroeconomy";

    /** The business indicators the economy publishes. */
    public enum Kind {
        /**
         * Constant names are the channel paths after lowercasing, so renaming one stops its
         * crossings from matching.
         */
        SECTOR_INDEX, MARKET_SHOCK, RESERVE, HOUSE_STOCK;

        /** The channel path under {@value EconomySignals#NAMESPACE}, lowercase because resource ids reject A-Z. */
        public String path() {
            // Locale.ROOT keeps the lowercasing independent of the server's default locale.
            return name().toLowerCase(Locale.ROOT);
        }

        static Kind byPath(String path) {
            for (Kind kind : values()) {
                if (kind.path().equals(path)) {
                    return kind;
                }
            }
            // An unknown path gives null, which decode treats as a channel this bus does not
            // forward.
            return null;
        }
    }

    /**
     * One crossing with its channel decoded.
     *
     * @param kind      which indicator moved
     * @param scope     the entity within it
     * @param value     the new value
     * @param threshold the step that was crossed
     * @param rising    whether it rose across the step rather than fell
     */
    public record EconomySignal(Kind kind, String scope, long value, long threshold, boolean rising) {
    }

    private static final List<Consumer<EconomySignal>> HOOKS = new CopyOnWriteArrayList<>();
    /**
     * Read and written only inside the synchronized init.
     */
    private static boolean registered;

    private EconomySignals() {
    }

    /** Subscribes to WeldeDorCore's crossings once. Idempotent. */
    public static synchronized void init() {
        if (registered) {
            return;
        }
        registered = true;
        // Subscribed once and never removed; hooks are attached and detached through HOOKS
        // instead.
        ThresholdEvents.onCrossing(EconomySignals::onCrossing);
    }

    /** Adds a consumer for decoded economy signals; {@code null} is ignored. */
    public static void addHook(Consumer<EconomySignal> hook) {
        // Duplicates are kept. A hook added twice runs twice per signal, and each removeHook call
        // drops one copy.
        if (hook != null) {
            HOOKS.add(hook);
        }
    }

    /** Removes a consumer. */
    public static void removeHook(Consumer<EconomySignal> hook) {
        HOOKS.remove(hook);
    }

    /**
     * Decodes one raw crossing.
     *
     * @return the decoded signal, or {@code null} when the crossing is not a channel this bus forwards
     */
    static EconomySignal decode(ThresholdEvents.ThresholdCrossing crossing) {
        if (crossing == null || crossing.channel() == null) {
            return null;
        }
        if (!NAMESPACE.equals(crossing.channel().getNamespace())) {
            return null;
        }
        Kind kind = Kind.byPath(crossing.channel().getPath());
        if (kind == null) {
            return null;
        }
        return new EconomySignal(kind, crossing.scope(), crossing.value(), crossing.threshold(),
                crossing.rising());
    }

    private static void onCrossing(ThresholdEvents.ThresholdCrossing crossing) {
        // With no hooks, the crossing is not decoded at all.
        if (HOOKS.isEmpty()) {
            return;
        }
        EconomySignal signal = decode(crossing);
        if (signal == null) {
            return;
        }
        // Iterates a snapshot, so a hook added during dispatch first sees the next signal.
        for (Consumer<EconomySignal> hook : HOOKS) {
            try {
                hook.accept(signal);
            } catch (RuntimeException failure) {
                NeroEventsCommon.LOGGER.debug("[NeroEvents] An economy-signal hook threw ({}).",
                        failure.getClass().getName());
            }
        }
    }
}
