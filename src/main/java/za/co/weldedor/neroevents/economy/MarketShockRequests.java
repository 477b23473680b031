package za.co.weldedor.neroevents.economy;

import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.nerolandcore.event.ThresholdEvents;

/**
 * Sends market-shock requests as {@code ThresholdEvents} crossings on the
 * {@code neroevents:market_shock_request} channel: the scope is the crossing name (an item id or a
 * {@code #}-prefixed tag), the value is round(multiplier x1000), and the minutes ride along.
 * Malformed requests are refused before anything is sent. The channel acknowledges nothing.
 */
public final class MarketShockRequests {

    public static final Identifier CHANNEL =
            Identifier.fromNamespaceAndPath("neroevents", "market_shock_request");

    /** Upper bound on the multiplier. */
    public static final double MAX_MULTIPLIER = 1000.0;

    /** One year, in minutes. */
    public static final long MAX_MINUTES = 525_600L;

    /** An item id or a {@code #}-prefixed tag. */
    private static final Pattern SCOPE =
            Pattern.compile("#?[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,128}");

    /** The outcome of one request. */
    public enum Result {
        SENT,
        /** Scope missing or malformed. */
        INVALID_SCOPE,
        /** Non-finite, outside (0, 1000], or rounding to zero. */
        INVALID_MULTIPLIER,
        /** Outside [1, 525600] minutes. */
        INVALID_DURATION
    }

    private MarketShockRequests() {}

    /**
     * Ask for a shock at {@code multiplier} (1.0 = no move) on {@code scope} for {@code minutes}.
     *
     * @return {@link Result#SENT} when sent; otherwise which part was refused (nothing went out).
     */
    public static Result apply(String scope, double multiplier, long minutes) {
        // Validation comes first, so a refused request never reaches the channel.
        Result shape = validate(scope, multiplier, minutes);
        if (shape != Result.SENT) {
            return shape;
        }
        long value = toValue(multiplier);
        send(scope, value, minutes, true);
        return Result.SENT;
    }

    /** Sends the end signal for {@code scope} (value 1000, i.e. no move). */
    public static Result end(String scope) {
        if (!validScope(scope)) {
            return Result.INVALID_SCOPE;
        }
        // The end signal is a falling crossing with value 1000, that is multiplier 1.0, and 1
        // minute.
        send(scope, 1000L, 1L, false);
        return Result.SENT;
    }

    /** Checks scope, multiplier and duration, in that order. */
    public static Result validate(String scope, double multiplier, long minutes) {
        if (!validScope(scope)) {
            return Result.INVALID_SCOPE;
        }
        // NaN and infinities fail isFinite. The toValue check refuses multipliers that round to 0,
        // such as 0.0004, which gives 0.4 and rounds to 0.
        if (!Double.isFinite(multiplier) || multiplier <= 0 || multiplier > MAX_MULTIPLIER
                || toValue(multiplier) < 1) {
            return Result.INVALID_MULTIPLIER;
        }
        if (minutes < 1 || minutes > MAX_MINUTES) {
            return Result.INVALID_DURATION;
        }
        return Result.SENT;
    }

    /** Whether {@code scope} is an item id or a {@code #}-prefixed tag. */
    public static boolean validScope(String scope) {
        return scope != null && SCOPE.matcher(scope).matches();
    }

    /** The wire value for a multiplier: the multiplier times 1000, rounded. */
    static long toValue(double multiplier) {
        // For example, 1.25 gives 1250. The maximum of 1000.0 gives 1,000,000.
        return Math.round(multiplier * 1000.0);
    }

    /** Fires one crossing; a failure is logged at debug level. */
    private static void send(String scope, long value, long minutes, boolean rising) {
        // A failure here is only logged, so apply and end still return SENT.
        try {
            ThresholdEvents.fire("neroevents", new ThresholdEvents.ThresholdCrossing(
                    CHANNEL, scope, value, minutes, rising));
        } catch (RuntimeException | LinkageError e) {
            NeroEventsCommon.LOGGER.debug(
                    "[NeroEvents] A market-shock request could not be sent ({}).",
                    e.getClass().getName());
        }
    }
}
