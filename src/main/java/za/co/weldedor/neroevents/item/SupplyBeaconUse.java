package za.co.weldedor.neroevents.item;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.event.EventOrigin;
import za.co.weldedor.neroevents.event.EventRequest;
import za.co.weldedor.neroevents.event.RequestResult;

/**
 * Pure decision for a Supply Beacon use. Given the configured definition, whether it is loaded,
 * and the engine's verdict, it produces a chat outcome and whether the beacon is consumed.
 * Every input is a parameter, so the accept / refuse / missing-definition paths can be checked
 * without a server.
 *
 * <p>{@code definitionExists} is checked BEFORE the engine is consulted, so a beacon pointing at a
 * definition that is not loaded short-circuits to {@code unavailable} and never reaches the engine.
 *
 * <p>The engine is taken as a {@link Function} so this class has no live dependency and the engine
 * outcomes can be supplied by a lambda.
 */
public final class SupplyBeaconUse {

    /** Refusal codes with their own player-facing line; {@code band_cap}/{@code type_cap}/{@code max_concurrent} collapse to {@code busy}. */
    static final Set<String> NAMED_REFUSALS =
            Set.of("protected", "kill_switch", "calm_window", "no_anchor", "unknown_definition");

    /** A use's player-facing result. {@code messageKey} is a translation key resolved by the caller; {@code consume} drops one beacon. */
    public record Outcome(boolean consume, String messageKey) {
    }

    /**
     * Static helpers only; never instantiated.
     */
    private SupplyBeaconUse() {}

    /**
     * Decides a beacon use. Refused / unavailable / missing-definition uses return
     * {@code consume == false} so the item is NOT lost; only an accepted (queued) call consumes one.
     *
     * @param definition       the configured beacon definition, or null when unconfigured
     * @param definitionExists whether that definition is currently loaded
     * @param engine           the engine's request call, returning its {@link RequestResult}
     * @param dimension        the holder's dimension
     * @param position         the holder's block position
     */
    public static Outcome decide(
            Identifier definition,
            Predicate<Identifier> definitionExists,
            Function<EventRequest, RequestResult> engine,
            Identifier dimension,
            BlockPos position) {
        // A null definition and one that is not loaded give the same unavailable line, and the
        // engine is never called.
        if (definition == null || !definitionExists.test(definition)) {
            return new Outcome(false, "item.neroevents.supply_beacon.unavailable");
        }
        // immutable() keeps the request from sharing a mutable position with the caller.
        EventRequest request = new EventRequest(definition, dimension, EventOrigin.REQUEST, position.immutable());
        RequestResult result = engine.apply(request);
        if (result instanceof RequestResult.Queued) {
            return new Outcome(true, "item.neroevents.supply_beacon.called");
        }
        // A result that is neither Queued nor Refused uses the code "refused". That code is not in
        // NAMED_REFUSALS, so it ends in ".refused.other".
        String code = (result instanceof RequestResult.Refused refused) ? refused.code() : "refused";
        // For example, Refused("type_cap") gives "item.neroevents.supply_beacon.refused.busy", and
        // Refused("no_anchor") gives "...refused.no_anchor".
        return new Outcome(false, "item.neroevents.supply_beacon.refused." + refusalKey(code));
    }

    /** Maps a refusal code to its translation-key leaf: the named codes as-is, {@code band_cap}/{@code type_cap}/{@code max_concurrent} to {@code busy}, anything else to {@code other}. */
    static String refusalKey(String code) {
        if ("band_cap".equals(code) || "type_cap".equals(code) || "max_concurrent".equals(code)) {
            return "busy"; // collapsed: the player sees one "busy" line, not which cap
        }
        // Unknown codes fall to "other", so every key produced here has a known leaf.
        return NAMED_REFUSALS.contains(code) ? code : "other";
    }
}
