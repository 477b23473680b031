/*
 * Turns a Link request from the core link layer into one neroevents action and a JSON reply.
 * execute wraps run, and run passes each request through the same gates in order before
 * dispatching to vote, claim or remind. The three fields are held for the handler's lifetime: the
 * dedup store and rate limiter are consulted on every request, and the reminders store only by
 * remind. The static param helpers read a value as a JSON string or a 36-character UUID, and
 * return null for anything else, so each action can turn a missing or wrongly typed field into one
 * validation reply.
 */
package za.co.weldedor.neroevents.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.compat.CompatServer;
import za.co.weldedor.neroevents.console.ConsoleIntents;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventPhase;
import za.co.weldedor.neroevents.event.VoteTally;
import za.co.weldedor.neroevents.reward.RewardCrates;
import za.co.weldedor.nerolandcore.link.LinkActionHandler;
import za.co.weldedor.nerolandcore.link.LinkActionResult;

/**
 * Executes Link actions: {@code vote}, {@code remind} and {@code claim_rewards}. The handler
 * owns the safety pipeline: unknown and action-disabled refusals first, then request-id
 * validation, the {@link LinkRequestDedup} short-circuit that answers a replayed requestId with
 * the remembered response, then the {@link LinkRateLimiter}. Writes go through
 * {@link EventEngine#vote}, the {@link EventsLinkReminders} store, or {@link RewardCrates#claim}.
 *
 * <p>An offline player gets {@code PLAYER_OFFLINE_REQUIRED} for vote and claim. Replies use
 * fixed wording, never raw refusal enums or stack traces.
 */
final class EventsLinkActions implements LinkActionHandler {

    private final EventsLinkReminders reminders;
    private final LinkRequestDedup dedup;
    private final LinkRateLimiter limiter;

    EventsLinkActions(EventsLinkReminders reminders, LinkRequestDedup dedup,
            LinkRateLimiter limiter) {
        this.reminders = reminders;
        this.dedup = dedup;
        this.limiter = limiter;
    }

    @Override
    public String moduleId() {
        return "neroevents";
    }

    @Override
    public List<String> actionIds() {
        return EventsLinkModule.ACTIONS;
    }

    @Override
    public boolean allowOffline(String actionId) {
        // Only remind may run for a player who is not on the server; vote and claim also check for
        // an online player themselves and answer PLAYER_OFFLINE_REQUIRED.
        return "remind".equals(actionId);
    }

    @Override
    public LinkActionResult execute(UUID playerId, String actionId, JsonObject params) {
        try {
            // Any runtime failure or linkage error becomes a generic INTERNAL reply. The log shows
            // the action id only when it is one of the known ids, so caller-supplied text is never
            // logged.
            return run(playerId, actionId, params);
        } catch (RuntimeException | LinkageError e) {
            // class names go to the log only, never into the reply
            NeroEventsCommon.LOGGER.warn("[NeroEvents] Link action {} failed ({}).",
                    actionId != null && EventsLinkModule.ACTIONS.contains(actionId)
                            ? actionId : "?", e.getClass().getName());
            return LinkActionResult.error(LinkActionResult.Error.INTERNAL,
                    "Something went wrong; nothing was changed.");
        }
    }

    private LinkActionResult run(@Nullable UUID player, @Nullable String actionId,
            @Nullable JsonObject params) {
        // A null player or an action outside ACTIONS is refused before settings are read or any
        // store is touched.
        if (player == null || actionId == null
                || !EventsLinkModule.ACTIONS.contains(actionId)) {
            return validation("Unknown action.");
        }
        EventsLinkSettings s = EventsLinkSettings.fromConfig();
        boolean enabled = switch (actionId) {
            case "vote" -> s.voteEnabled();
            case "claim_rewards" -> s.claimEnabled();
            // remind is the default branch because only the three known ids get past the check
            // above.
            default -> s.remindEnabled();
        };
        if (!enabled) {
            return LinkActionResult.error(LinkActionResult.Error.ACTION_DISABLED,
                    "This action is switched off on this server.");
        }
        // requestId is optional: absent or JSON null leaves it null. An object, an array or an
        // over-long value is refused. A number is a primitive, so it is accepted and read through
        // getAsString.
        JsonElement rid = params == null ? null : params.get("requestId");
        String requestId = null;
        if (rid != null && !rid.isJsonNull()) {
            if (!rid.isJsonPrimitive() || rid.getAsString().length() > LinkRequestDedup.MAX_REQUEST_ID) {
                return validation("Bad request id.");
            }
            requestId = rid.getAsString();
        }
        // One timestamp is used for the dedup lookup, the limiter and the remember call, so all
        // three agree on when the request happened.
        long now = System.currentTimeMillis();
        // The replay check comes before the rate limiter, so a retried requestId gets its stored
        // answer without spending a rate slot.
        LinkActionResult replay = dedup.lookup(player, actionId, requestId, now);
        if (replay != null) {
            return replay; // exact replay: same result, no second execution
        }
        long retry = limiter.tryAcquire(player, actionId, now);
        if (retry > 0) {
            // Rounds milliseconds up to whole seconds, with a floor of 1: a retry of 1 ms gives
            // 1s, 1000 ms gives 1s, and 1001 ms gives 2s.
            long seconds = Math.max(1, (retry + 999) / 1000);
            return validation("rate limited, retry in " + seconds + "s");
        }
        MinecraftServer server = CompatServer.current();
        EventEngine engine = EventEngine.current();
        // This reply is returned before dedup.remember, so a later retry with the same requestId
        // runs again instead of replaying it.
        if (server == null || engine == null) {
            return LinkActionResult.error(LinkActionResult.Error.INTERNAL,
                    "The server is not running events yet.");
        }
        LinkActionResult result = switch (actionId) {
            case "vote" ->
                    vote(server, engine, player, params);
            case "claim_rewards" ->
                    claim(server, engine, player);
            default -> remind(engine, player, params, s);
        };
        // Every dispatched result is remembered, including validation refusals from inside vote,
        // claim or remind, so an exact replay gets the same refusal.
        dedup.remember(player, actionId, requestId, result, now);
        return result;
    }

    private static LinkActionResult vote(MinecraftServer server, EventEngine engine,
            UUID player, @Nullable JsonObject params) {
        // The online check runs before any param is parsed, so an offline player never sees a
        // parameter error.
        if (server.getPlayerList().getPlayer(player) == null) {
            return LinkActionResult.error(LinkActionResult.Error.PLAYER_OFFLINE_REQUIRED,
                    "Join the server to vote.");
        }
        UUID instanceId = uuidParam(params, "instanceId");
        if (instanceId == null) {
            return validation("Missing or bad instanceId.");
        }
        String choice = stringParam(params, "choice");
        if (!"yes".equals(choice) && !"no".equals(choice)) {
            return validation("choice must be \"yes\" or \"no\".");
        }
        boolean yes = "yes".equals(choice);
        EventInstance target = find(engine.live(), instanceId);
        // Recent instances are searched only when the id is not live, and only to tell an event
        // cancelled by an admin apart from one that simply ended.
        EventInstance recent = target == null ? find(engine.recent(), instanceId) : null;
        boolean cancelled = recent != null && recent.phase() == EventPhase.CANCELLED;
        Optional<ConsoleIntents.Deny> deny = ConsoleIntents.checkVote(
                target != null,
                target == null ? null : target.phase(),
                target != null && target.votes().open(),
                cancelled, engine.effectiveConsent());
        // A missing target with no deny from checkVote still falls back to the closed wording.
        if (deny.isPresent() || target == null) {
            return validation(voteRefusal(deny.orElse(ConsoleIntents.Deny.VOTE_CLOSED)));
        }
        // a CLOSED cast result still maps to the fixed "closed" line, never a raw enum
        VoteTally.CastResult result = engine.vote(target, player, yes);
        // The engine can still report CLOSED if voting closed between the check above and the
        // cast.
        if (result == VoteTally.CastResult.CLOSED) {
            return validation(voteRefusal(ConsoleIntents.Deny.VOTE_CLOSED));
        }
        JsonObject state = new JsonObject();
        state.addProperty("instanceId", target.id().toString());
        state.addProperty("choice", yes ? "yes" : "no");
        state.addProperty("result", result.name());
        // The yes and no counts are clamped at zero before they are sent.
        state.addProperty("yes", Math.max(0, target.votes().yes()));
        state.addProperty("no", Math.max(0, target.votes().no()));
        return LinkActionResult.ok(state);
    }

    /** Fixed wording per vote refusal; a raw engine enum never reaches the reply. */
    static String voteRefusal(ConsoleIntents.Deny deny) {
        return switch (deny) {
            case VOTING_OFF -> "This server does not ask for votes.";
            case CANCELLED_BY_ADMIN -> "That event was called off.";
            case EVENT_OVER -> "That event is over.";
            // VOTE_CLOSED and any other deny value share the generic closed line.
            default -> "Voting on that event is closed.";
        };
    }

    /**
     * {@code claim_rewards}: claims the online player's own reward crate through
     * {@link RewardCrates#claim}. Offline players and servers without crates are refused
     * with an error code.
     */
    private static LinkActionResult claim(MinecraftServer server, EventEngine engine,
            UUID player) {
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online == null) {
            return LinkActionResult.error(LinkActionResult.Error.PLAYER_OFFLINE_REQUIRED,
                    "Join the server to claim your rewards.");
        }
        RewardCrates crates = engine.crates().orElse(null);
        // An engine without reward crates answers ACTION_DISABLED rather than an error.
        if (crates == null) {
            return LinkActionResult.error(LinkActionResult.Error.ACTION_DISABLED,
                    "Reward crates are not available on this server.");
        }
        RewardCrates.ClaimResult result = crates.claim(online);
        // The crate store can still report the player as not online; that case maps to the same
        // offline reply. Every other status is returned as ok with its enum name.
        if (result.status() == RewardCrates.Status.NOT_ONLINE) {
            return LinkActionResult.error(LinkActionResult.Error.PLAYER_OFFLINE_REQUIRED,
                    "Join the server to claim your rewards.");
        }
        JsonObject state = new JsonObject();
        state.addProperty("status", result.status().name());
        state.addProperty("stacksGiven", Math.max(0, result.stacksGiven()));
        state.addProperty("stacksRemaining", Math.max(0, result.stacksRemaining()));
        state.addProperty("xpGiven", Math.max(0L, result.xpGiven()));
        return LinkActionResult.ok(state);
    }

    private LinkActionResult remind(EventEngine engine, UUID player,
            @Nullable JsonObject params, EventsLinkSettings s) {
        UUID instanceId = uuidParam(params, "instanceId");
        if (instanceId == null) {
            return validation("Missing or bad instanceId.");
        }
        // enabled defaults to true when it is absent or JSON null. Otherwise it must be a JSON
        // boolean, so the string "true" is refused.
        boolean enabled = true;
        JsonElement raw = params == null ? null : params.get("enabled");
        if (raw != null && !raw.isJsonNull()) {
            if (!raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isBoolean()) {
                return validation("enabled must be true or false.");
            }
            enabled = raw.getAsBoolean();
        }
        // Only turning a reminder on needs a live, upcoming event. Turning one off skips this
        // check, so a reminder can be cleared for an instance that has already ended or gone.
        if (enabled) {
            // only an event that has NOT started may be reminded about
            EventInstance target = find(engine.live(), instanceId);
            if (target == null || !target.phase().upcoming()) {
                return validation("You can only ask about an event that has not started yet.");
            }
        }
        EventsLinkReminders.Result result = reminders.set(player, instanceId,
                enabled, s.maxReminders());
        // The refusal quotes min(HARD_CAP, maxReminders), so the player sees the limit that
        // applies even when the setting is higher than the hard cap.
        if (result == EventsLinkReminders.Result.FULL) {
            return validation("You already have "
                    + Math.min(EventsLinkReminders.HARD_CAP, s.maxReminders())
                    + " reminders.");
        }
        JsonObject state = new JsonObject();
        state.addProperty("instanceId", instanceId.toString());
        state.addProperty("enabled", enabled);
        // The reply carries the player's reminder count read after the set call.
        state.addProperty("reminders", reminders.count(player));
        return LinkActionResult.ok(state);
    }

    @Nullable
    private static EventInstance find(List<EventInstance> instances, UUID id) {
        for (EventInstance instance : instances) {
            if (instance.id().equals(id)) {
                return instance;
            }
        }
        return null;
    }

    @Nullable
    static UUID uuidParam(@Nullable JsonObject params, String key) {
        String value = stringParam(params, key);
        // Exactly 36 characters are required before parsing. For example, "1-1-1-1-1" has length 9
        // and is rejected here, even though UUID.fromString might accept such a short form.
        if (value == null || value.length() != 36) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    static String stringParam(@Nullable JsonObject params, String key) {
        JsonElement raw = params == null ? null : params.get(key);
        // Only a JSON string is read; a number, a boolean, an object or an array yields null, just
        // as a missing key does.
        if (raw == null || !raw.isJsonPrimitive()
                || !raw.getAsJsonPrimitive().isString()) {
            return null;
        }
        return raw.getAsString();
    }

    private static LinkActionResult validation(String message) {
        return LinkActionResult.error(LinkActionResult.Error.VALIDATION, message);
    }
}
