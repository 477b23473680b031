/*
 * Builds the Brigadier tree for /neroevents and holds every handler it dispatches to. Most
 * branches require operator level and act on the EventEngine found from the source's server:
 * starting, cancelling and skipping events, previewing targets, reloading and re-weighting
 * definitions, and editing saved exclusion zones. The rewards and privacy branches need no
 * permission but need a player sender, and act only on that sender's UUID. Each handler resolves
 * its arguments, calls the engine or its state, reports through the translatable-key helpers ok
 * and fail, and returns a count that becomes the command's result, with 0 when nothing happened.
 * The gallery subtree comes from GalleryCommands and gets the same operator check here.
 */
package za.co.weldedor.neroevents.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.client.ConsoleText;
import za.co.weldedor.neroevents.client.HistorySentences;
import za.co.weldedor.neroevents.compat.CompatRegistry;
import za.co.weldedor.neroevents.compat.mc.PermissionCompat;
import za.co.weldedor.neroevents.console.ConsolePayloads;
import za.co.weldedor.neroevents.event.EngineMetrics;
import za.co.weldedor.neroevents.event.EventDefinition;
import za.co.weldedor.neroevents.event.EventDefinitions;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventOrigin;
import za.co.weldedor.neroevents.event.EventRequest;
import za.co.weldedor.neroevents.event.EventView;
import za.co.weldedor.neroevents.event.RequestResult;
import za.co.weldedor.neroevents.event.SchedulerSnapshot;
import za.co.weldedor.neroevents.event.ValidationIssue;
import za.co.weldedor.neroevents.event.persist.EventEngineState;
import za.co.weldedor.neroevents.privacy.EventsPrivacyActions;
import za.co.weldedor.neroevents.privacy.PrivacyOptOuts;
import za.co.weldedor.neroevents.protect.ExclusionZones;
import za.co.weldedor.neroevents.protect.ProtectionResult;
import za.co.weldedor.neroevents.reward.RewardConfig;
import za.co.weldedor.neroevents.reward.RewardLedgerEntry;
import za.co.weldedor.neroevents.reward.RewardLedgerState;

/**
 * The {@code /neroevents} command tree. Operators run the engine (start, status, cancel, skip,
 * preview, reload, definitions, weight, zone, gallery); every player reads and manages their own
 * data (rewards, privacy).
 */
public final class EventCommands {

    /** Operator, the level {@code ConsoleServer.isOperator} checks (Commands.LEVEL_GAMEMASTERS). */
    static final Predicate<CommandSourceStack> OPERATOR = PermissionCompat.level(2);

    /**
     * Argument names shared by the tree and the handlers; each getter must use the same constant
     * its argument was registered with, and the zone name argument is registered as "name" in both
     * the add and remove branches.
     */
    private static final String DIMENSION = "dimension";
    private static final String POSITION = "position";
    private static final String WEIGHT = "weight";
    private static final String ZONE = "name";

    /** Most ledger rows one {@code rewards} reply lists, newest first, as the console does. */
    private static final int REWARD_ROWS = 20;

    /** Dimensions the engine sees as loaded; no engine yet gives no suggestions. */
    private static final SuggestionProvider<CommandSourceStack> DIMENSIONS = (ctx, builder) -> {
        // current() can be null, for example before an engine exists, so completion then offers
        // nothing rather than failing.
        EventEngine engine = EventEngine.current();
        return SharedSuggestionProvider.suggestResource(
                engine == null ? List.of() : engine.world().loadedDimensions(), builder);
    };

    /** Names of the zones saved in the engine state. */
    private static final SuggestionProvider<CommandSourceStack> ZONES = (ctx, builder) -> {
        EventEngine engine = EventEngine.current();
        // Collected into a plain list because suggest takes an iterable of strings, not the zone
        // records.
        List<String> names = new ArrayList<>();
        if (engine != null) {
            engine.state().zones().forEach(zone -> names.add(zone.name()));
        }
        return SharedSuggestionProvider.suggest(names, builder);
    };

    private EventCommands() {}

    /**
     * The start branch has three arities: definition alone, definition plus dimension, and
     * definition plus dimension plus position, each passing null for what was left out; the weight
     * argument accepts only 0 to 1000, so out-of-range values are rejected while parsing, before
     * setWeight runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal("neroevents")
                .then(literal("start").requires(OPERATOR).then(definition()
                        .executes(c -> start(c, null, null))
                        .then(argument(DIMENSION, IdentifierArgument.id()).suggests(DIMENSIONS)
                                .executes(c -> start(c, IdentifierArgument.getId(c, DIMENSION), null))
                                .then(argument(POSITION, BlockPosArgument.blockPos())
                                        .executes(c -> start(c, IdentifierArgument.getId(c, DIMENSION),
                                                BlockPosArgument.getBlockPos(c, POSITION)))))))
                .then(literal("status").requires(OPERATOR).executes(EventCommands::status)
                        .then(instance().executes(EventCommands::statusOf)))
                .then(literal("cancel").requires(OPERATOR).then(instance().executes(EventCommands::cancel)))
                .then(literal("skip").requires(OPERATOR).executes(EventCommands::skip))
                .then(literal("preview").requires(OPERATOR).then(definition().executes(EventCommands::preview)))
                .then(literal("reload").requires(OPERATOR).executes(EventCommands::reload))
                .then(literal("definitions").requires(OPERATOR).executes(EventCommands::definitions))
                .then(literal("weight").requires(OPERATOR).then(definition()
                        .then(argument(WEIGHT, IntegerArgumentType.integer(0, 1000)).executes(EventCommands::setWeight))
                        .then(literal("clear").executes(EventCommands::clearWeight))))
                .then(literal("zone").requires(OPERATOR)
                        .then(literal("add").then(argument(ZONE, StringArgumentType.word())
                                .then(argument("from", BlockPosArgument.blockPos())
                                        .then(argument("to", BlockPosArgument.blockPos()).executes(EventCommands::addZone)))))
                        .then(literal("remove").then(argument(ZONE, StringArgumentType.word()).suggests(ZONES)
                                .executes(EventCommands::removeZone)))
                        .then(literal("list").executes(EventCommands::listZones)))
                .then(literal("rewards").executes(EventCommands::rewards))
                .then(literal("privacy")
                        .then(literal("export").executes(c -> privacy(c, EventsPrivacyActions::export)))
                        .then(literal("optout").executes(c -> privacy(c, EventsPrivacyActions::optOut)))
                        .then(literal("optin").executes(c -> privacy(c, EventsPrivacyActions::optIn)))
                        .then(literal("status").executes(c -> privacy(c, EventsPrivacyActions::status))))
                .then(GalleryCommands.tree().requires(OPERATOR)));
    }

    // ----- Tree helpers ---------------------------------------------------------------------

    static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        // Package-visible so GalleryCommands builds its subtree with the same source type.
        return LiteralArgumentBuilder.literal(name);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * A new builder on every call: Brigadier builders are mutable and executes or then change the
     * builder they are called on, so one shared instance would mix the handlers of the start,
     * preview and weight branches.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Identifier> definition() {
        return argument(DefinitionArgument.NAME, DefinitionArgument.type()).suggests(DefinitionArgument.SUGGEST);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> instance() {
        return argument(InstanceArgument.NAME, InstanceArgument.type()).suggests(InstanceArgument.SUGGEST);
    }

    static void ok(CommandContext<CommandSourceStack> c, String key, Object... args) {
        // The supplier builds the message only when it is sent, and false keeps it from being
        // echoed to other operators; the key is resolved by the receiver's language.
        c.getSource().sendSuccess(() -> Component.translatable(key, args), false);
    }

    static void fail(CommandContext<CommandSourceStack> c, String key, Object... args) {
        // Failure replies take the component directly, with the same key-plus-arguments form as
        // ok.
        c.getSource().sendFailure(Component.translatable(key, args));
    }

    private static EventEngine engine(CommandContext<CommandSourceStack> c) {
        return EventEngine.get(c.getSource().getServer());
    }

    /** Ticks as whole seconds, rounded up and never negative. */
    private static long seconds(long ticks) {
        // Adding 19 before dividing rounds up: 1 tick gives 1 second, 20 gives 1, 21 gives 2; a
        // negative span such as -40 ticks gives -21/20 = -1, which the max turns into 0.
        return Math.max(0L, (ticks + 19L) / 20L);
    }

    private static String lower(Enum<?> value) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        return value.name().toLowerCase(Locale.ROOT);
    }

    // ----- Engine ---------------------------------------------------------------------------

    /** Starts a definition by hand; an ADMIN request skips the enabled, calm-window and cap checks. */
    private static int start(CommandContext<CommandSourceStack> c, @Nullable Identifier dimension,
            @Nullable BlockPos position) {
        Optional<EventDefinition> def = DefinitionArgument.resolve(c);
        // No definition resolved: nothing is requested and the command reports 0.
        if (def.isEmpty()) return 0;
        // Without a dimension the event starts where the sender is.
        Identifier dim = dimension != null ? dimension : c.getSource().getLevel().dimension().identifier();
        String id = def.get().id().toString();
        // An ADMIN-origin request; a null position is passed through unchanged when the position
        // argument was not given.
        RequestResult result = engine(c).request(new EventRequest(def.get().id(), dim, EventOrigin.ADMIN, position));
        if (result instanceof RequestResult.Queued queued) {
            ok(c, "command.neroevents.start.queued", id, queued.instance().shortId(), dim.toString());
            return 1;
        }
        // Any result that is not Queued is cast to Refused, so these two are the only outcomes
        // this handler handles.
        RequestResult.Refused refused = (RequestResult.Refused) result;
        // A refusal without detail uses the shorter key, so the reply never prints a null detail.
        if (refused.detail() == null) {
            fail(c, "command.neroevents.start.refused", id, refused.code());
        } else {
            fail(c, "command.neroevents.start.refused_detail", id, refused.code(), refused.detail());
        }
        return 0;
    }

    /** The scheduler's state, consent, budget, integrations, timings, then live and recent events. */
    private static int status(CommandContext<CommandSourceStack> c) {
        EventEngine engine = engine(c);
        // One timestamp for the whole reply, so the next-roll countdown and every event view share
        // the same tick.
        long now = engine.now();
        SchedulerSnapshot snap = engine.snapshot();
        if (engine.settings().schedulerEnabled) {
            // The countdown is nextRollAt minus now in seconds: 30 ticks away shows 2, and a roll
            // already due shows 0.
            ok(c, "command.neroevents.status.scheduler", snap.band().name(), snap.online(),
                    seconds(engine.state().nextRollAt() - now));
        } else {
            ok(c, "command.neroevents.status.scheduler_off", snap.band().name(), snap.online());
        }
        ok(c, "command.neroevents.status.consent", snap.effectiveConsent().configName(), snap.activeTotal(),
                snap.remainingDailyBudget());
        // The calm-window line appears only while the window is in effect.
        if (snap.calmWindow()) ok(c, "command.neroevents.status.calm");
        List<String> hooked = new ArrayList<>();
        List<String> absent = new ArrayList<>();
        // Each integration is sorted by its availability flag into hooked or absent, and an empty
        // list prints as "-".
        for (Map.Entry<String, Boolean> mod : CompatRegistry.availability().entrySet()) {
            (mod.getValue() ? hooked : absent).add(mod.getKey());
        }
        ok(c, "command.neroevents.status.integrations", hooked.isEmpty() ? "-" : String.join(", ", hooked),
                absent.isEmpty() ? "-" : String.join(", ", absent));
        EngineMetrics m = engine.metrics();
        ok(c, "command.neroevents.status.timing", m.lastTickMicros(), m.ewmaTickMicros(), m.maxTickMicros(),
                m.lastPassMicros(), m.maxPassMicros(), m.passes());

        List<EventInstance> live = engine.live();
        List<EventInstance> recent = engine.recent();
        // With nothing live or recent the command reports 0, and the return value is the live
        // count only, so a reply listing only recent events also returns 0.
        if (live.isEmpty() && recent.isEmpty()) {
            ok(c, "command.neroevents.status.none");
            return 0;
        }
        if (!live.isEmpty()) ok(c, "command.neroevents.status.live", live.size());
        for (EventInstance i : live) {
            ok(c, "command.neroevents.status.row", i.shortId(), i.definition().id().toString(), lower(i.phase()),
                    i.dimension().toString());
        }
        // Finished events stay listed for instanceRetainTicks.
        if (!recent.isEmpty()) ok(c, "command.neroevents.status.recent", recent.size());
        for (EventInstance i : recent) {
            // Each recent row is rendered from its view at the same now as the header lines.
            ok(c, "command.neroevents.status.row_ended", i.shortId(), i.definition().id().toString(),
                    lower(i.phase()), ending(i.view(now)));
        }
        return live.size();
    }

    /** The outcome of a finished instance, else its reason, else "-". */
    private static String ending(EventView view) {
        // A recorded outcome wins over a reason, for example a cancelled event with both shows the
        // outcome's key.
        if (view.outcome() != null) return view.outcome().key();
        return view.reason() != null ? view.reason() : "-";
    }

    /** One live or recent instance in detail. */
    private static int statusOf(CommandContext<CommandSourceStack> c) {
        EventEngine engine = engine(c);
        Optional<EventInstance> found = InstanceArgument.resolve(c, engine);
        if (found.isEmpty()) return 0;
        EventInstance i = found.get();
        // The view is taken at engine time so its times match the now printed in the times line.
        EventView v = i.view(engine.now());
        ok(c, "command.neroevents.instance.title", v.shortId(), v.definitionId().toString(), v.type().toString(),
                lower(v.phase()), lower(v.origin()));
        BlockPos anchor = i.anchor();
        // An instance without an anchor position is placed by dimension alone.
        if (anchor == null) {
            ok(c, "command.neroevents.instance.where_dimension", v.dimension().toString());
        } else {
            ok(c, "command.neroevents.instance.where", v.dimension().toString(), anchor.getX(), anchor.getY(),
                    anchor.getZ());
        }
        // The creation time comes from the instance itself; the other three times come from the
        // view.
        ok(c, "command.neroevents.instance.times", i.createdAt(), v.startsAt(), v.endsAt(), v.now());
        ok(c, "command.neroevents.instance.people", v.participantCount(), v.yes(), v.no(), v.progressDone(),
                v.progressTotal());
        // The ending line is shown only once the phase is terminal.
        if (v.phase().terminal()) ok(c, "command.neroevents.instance.result", ending(v));
        return 1;
    }

    private static int cancel(CommandContext<CommandSourceStack> c) {
        EventEngine engine = engine(c);
        Optional<EventInstance> found = InstanceArgument.resolve(c, engine);
        if (found.isEmpty()) return 0;
        EventInstance i = found.get();
        // The same reason the console's cancel button gives; false means the event is already over.
        if (!engine.cancel(i.id(), "admin")) {
            // The instance was found by the argument but the engine refused the cancel, so the
            // reply says it is already over and the command reports 0.
            fail(c, "command.neroevents.cancel.over", i.shortId(), i.definition().id().toString());
            return 0;
        }
        ok(c, "command.neroevents.cancel.done", i.shortId(), i.definition().id().toString());
        return 1;
    }

    private static int skip(CommandContext<CommandSourceStack> c) {
        // skipUpcoming returns how many were skipped, which is both the reply's number and the
        // result, so 0 means nothing was pending.
        int count = engine(c).skipUpcoming("admin");
        ok(c, "command.neroevents.skip.done", count);
        return count;
    }

    /** Where a definition would land in the sender's dimension, and whether protection allows it. */
    private static int preview(CommandContext<CommandSourceStack> c) {
        Optional<EventDefinition> def = DefinitionArgument.resolve(c);
        if (def.isEmpty()) return 0;
        String id = def.get().id().toString();
        // Without a payload type there is nothing to ask for a target, as a start would refuse.
        if (def.get().payloadType() == null) {
            // Reuses start's refused-detail key with the code payload_missing and the definition's
            // type as detail, so the wording matches what a real start would print.
            fail(c, "command.neroevents.start.refused_detail", id, "payload_missing", def.get().type().toString());
            return 0;
        }
        Identifier dim = c.getSource().getLevel().dimension().identifier();
        // A new random seed on each call, so repeated previews of the same definition can land on
        // different targets.
        EventEngine.TargetPreview preview = engine(c).previewTarget(def.get(), dim,
                ThreadLocalRandom.current().nextLong());
        // No target found in the sender's dimension is reported as an ordinary reply, not a
        // failure, but still returns 0.
        if (preview.target().isEmpty()) {
            ok(c, "command.neroevents.preview.no_target", id, dim.toString());
            return 0;
        }
        BlockPos at = preview.target().get();
        ProtectionResult verdict = preview.verdict();
        // A missing verdict counts as allowed, the same as an explicit allow.
        if (verdict == null || verdict.allowed()) {
            ok(c, "command.neroevents.preview.allowed", id, at.getX(), at.getY(), at.getZ(), dim.toString());
            return 1;
        }
        // The denier's name is followed by its detail in parentheses when there is one, for
        // example denier X with detail Y reads "X (Y)".
        String by = verdict.detail() == null ? verdict.deniedBy() : verdict.deniedBy() + " (" + verdict.detail() + ")";
        ok(c, "command.neroevents.preview.denied", id, at.getX(), at.getY(), at.getZ(), dim.toString(), by);
        return 0;
    }

    private static int reload(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        // The reload runs first, so the counts and issues read next describe the new load.
        EventDefinitions.reload(server);
        List<ValidationIssue> issues = EventDefinitions.issuesForServer(server);
        ok(c, "command.neroevents.reload.done", EventDefinitions.definitionsForServer(server).size(), issues.size());
        issues.forEach(issue -> c.getSource().sendSystemMessage(Component.literal(issue.describe())));
        // Success only when the load produced no issues; the issues are still printed one per line
        // either way.
        return issues.isEmpty() ? 1 : 0;
    }

    /** Every loaded definition with its weight and any runtime re-weight, then the load's issues. */
    private static int definitions(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        Map<Identifier, EventDefinition> defs = EventDefinitions.definitionsForServer(server);
        List<ValidationIssue> issues = EventDefinitions.issuesForServer(server);
        EventEngineState state = engine(c).state();
        ok(c, "command.neroevents.definitions.header", defs.size(), EventDefinitions.generation(), issues.size());
        // Sorted by the id's string form so the listing order is the same on each run.
        defs.values().stream().sorted((a, b) -> a.id().toString().compareTo(b.id().toString())).forEach(def -> {
            // A runtime re-weight, when present, is shown beside the definition's own weight
            // rather than replacing it in the row.
            Optional<Integer> reweight = state.reweight(def.id());
            if (reweight.isPresent()) {
                ok(c, "command.neroevents.definitions.row_reweighted", def.id().toString(), def.type().toString(),
                        def.weight(), reweight.get());
            } else {
                ok(c, "command.neroevents.definitions.row", def.id().toString(), def.type().toString(), def.weight());
            }
        });
        issues.forEach(issue -> c.getSource().sendSystemMessage(Component.literal(issue.describe())));
        // The result counts definitions, whatever the number of issues.
        return defs.size();
    }

    /** A runtime weight that replaces the definition's own in automatic rolls; saved with the engine. */
    private static int setWeight(CommandContext<CommandSourceStack> c) {
        Optional<EventDefinition> def = DefinitionArgument.resolve(c);
        if (def.isEmpty()) return 0;
        int weight = IntegerArgumentType.getInteger(c, WEIGHT);
        // Stored in the engine state, so it replaces the definition's weight in automatic rolls
        // until cleared.
        engine(c).state().setReweight(def.get().id(), weight);
        // The reply shows the new weight and the definition's own weight side by side.
        ok(c, "command.neroevents.weight.set", def.get().id().toString(), weight, def.get().weight());
        return 1;
    }

    private static int clearWeight(CommandContext<CommandSourceStack> c) {
        Optional<EventDefinition> def = DefinitionArgument.resolve(c);
        if (def.isEmpty()) return 0;
        // false means no re-weight was set for this definition, which is reported as a failure.
        if (!engine(c).state().clearReweight(def.get().id())) {
            fail(c, "command.neroevents.weight.not_set", def.get().id().toString());
            return 0;
        }
        ok(c, "command.neroevents.weight.cleared", def.get().id().toString(), def.get().weight());
        return 1;
    }

    /** A saved exclusion zone: the columns between two corners, in the sender's dimension. */
    private static int addZone(CommandContext<CommandSourceStack> c) {
        String name = StringArgumentType.getString(c, ZONE);
        BlockPos from = BlockPosArgument.getBlockPos(c, "from");
        BlockPos to = BlockPosArgument.getBlockPos(c, "to");
        // Only the X and Z of each corner are kept, so the zone spans full columns, and it is
        // placed in the sender's current dimension.
        ExclusionZones.ExclusionZone zone = new ExclusionZones.ExclusionZone(name,
                c.getSource().getLevel().dimension().identifier(), from.getX(), from.getZ(), to.getX(), to.getZ());
        // false means a zone with this name already exists, and nothing is changed.
        if (!engine(c).state().addZone(zone)) {
            fail(c, "command.neroevents.zone.exists", name);
            return 0;
        }
        // The reply prints the zone's min and max accessors rather than the corners as typed.
        ok(c, "command.neroevents.zone.added", zone.name(), zone.dimension().toString(), zone.minX(), zone.minZ(),
                zone.maxX(), zone.maxZ());
        return 1;
    }

    private static int removeZone(CommandContext<CommandSourceStack> c) {
        String name = StringArgumentType.getString(c, ZONE);
        // Removal is by name only, so a name unknown to the saved state fails with 0.
        if (!engine(c).state().removeZone(name)) {
            fail(c, "command.neroevents.zone.unknown", name);
            return 0;
        }
        ok(c, "command.neroevents.zone.removed", name);
        return 1;
    }

    /** The saved zones; the ones in the eventExclusionZones config stay in the config. */
    private static int listZones(CommandContext<CommandSourceStack> c) {
        List<ExclusionZones.ExclusionZone> zones = engine(c).state().zones();
        // An empty list still sends the "none" line and then returns 0.
        if (zones.isEmpty()) ok(c, "command.neroevents.zone.none");
        for (ExclusionZones.ExclusionZone zone : zones) {
            ok(c, "command.neroevents.zone.row", zone.name(), zone.dimension().toString(), zone.minX(), zone.minZ(),
                    zone.maxX(), zone.maxZ());
        }
        return zones.size();
    }

    // ----- A player's own data --------------------------------------------------------------

    /** The sender's reward ledger, newest first, in the console's own sentences. */
    private static int rewards(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Throws a command syntax error for a non-player source, such as the server console.
        ServerPlayer player = c.getSource().getPlayerOrException();
        MinecraftServer server = c.getSource().getServer();
        // The reward config is read on each call, so the ledger switch takes effect without a
        // restart.
        RewardConfig cfg = RewardConfig.fromConfig();
        if (!cfg.rewardLedgerEnabled) {
            fail(c, "command.neroevents.rewards.disabled");
            return 0;
        }
        UUID viewer = player.getUUID();
        // An opted-out player gets no ledger rows at all, even their own.
        if (PrivacyOptOuts.get(server).isOptedOut(viewer)) {
            fail(c, "command.neroevents.rewards.opted_out");
            return 0;
        }
        List<RewardLedgerEntry> rows = RewardLedgerState.get(server).rowsFor(viewer);
        if (rows.isEmpty()) {
            ok(c, "command.neroevents.rewards.none", cfg.ledgerDays());
            return 0;
        }
        // Both the header and the empty reply quote the configured ledger days.
        ok(c, "command.neroevents.rewards.header", cfg.ledgerDays());
        Map<Identifier, EventDefinition> defs = engine(c).definitions();
        long nowMs = System.currentTimeMillis();
        // Walks from the last row back, stopping after REWARD_ROWS: with 25 rows, i runs from 24
        // down to 5, so 20 rows are shown.
        for (int i = rows.size() - 1; i >= 0 && i >= rows.size() - REWARD_ROWS; i--) {
            RewardLedgerEntry row = rows.get(i);
            // A row whose definition is no longer loaded shows an empty title instead of failing.
            EventDefinition def = defs.get(row.definitionId());
            // Age in whole seconds is now minus the row time divided by 1000, so 65,400 ms ago
            // shows 65; a row time in the future is clamped to 0.
            c.getSource().sendSystemMessage(ConsoleText.of(HistorySentences.ledger(new ConsolePayloads.LedgerRow(
                    def == null ? "" : def.display().title(), row.summary().itemCount(),
                    row.summary().currencyPaid(), row.summary().xpGranted(),
                    Math.max(0L, (nowMs - row.at()) / 1000L)))));
        }
        // Returns the full row count, which can exceed the number of rows shown.
        return rows.size();
    }

    /** A privacy action on the sender's own data; the action's reply is shown as is. */
    private static int privacy(CommandContext<CommandSourceStack> c,
            BiFunction<MinecraftServer, UUID, Component> action) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        // The action receives the server and the sender's UUID only, so it can act on no other
        // player.
        Component reply = action.apply(c.getSource().getServer(), player.getUUID());
        // The action's reply goes out unchanged as a success message, and the command always
        // reports 1.
        c.getSource().sendSuccess(() -> reply, false);
        return 1;
    }
}
