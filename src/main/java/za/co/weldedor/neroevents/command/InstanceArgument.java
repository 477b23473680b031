package za.co.weldedor.neroevents.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;

/**
 * Command argument for an event instance, given by a prefix of its short id.
 */
final class InstanceArgument {

    /**
     * Must match the name the argument is registered under, since getString looks it up by this
     * name.
     */
    static final String NAME = "instance";

    /** Suggests the short ids of live and recent instances, filtered by the typed prefix. */
    static final SuggestionProvider<CommandSourceStack> SUGGEST = (ctx, builder) -> {
        EventEngine engine = EventEngine.current();
        List<String> ids = new ArrayList<>();
        // No engine gives an empty suggestion list instead of an error.
        if (engine != null) {
            engine.live().forEach(i -> ids.add(i.shortId()));
            engine.recent().forEach(i -> ids.add(i.shortId()));
        }
        return SharedSuggestionProvider.suggest(ids, builder);
    };

    private InstanceArgument() {}

    /** A single word token. */
    static StringArgumentType type() {
        // word() takes only an unquoted run of letters, digits and a few symbols, with no spaces.
        return StringArgumentType.word();
    }

    /**
     * Resolve the typed prefix to exactly one instance. Empty result means a translated error
     * was already sent to the source.
     */
    static Optional<EventInstance> resolve(CommandContext<CommandSourceStack> ctx, EventEngine engine) {
        String prefix = StringArgumentType.getString(ctx, NAME);
        // The engine does the prefix match. A prefix that is too short can match several
        // instances.
        List<EventInstance> found = engine.matching(prefix);
        if (found.isEmpty()) {
            ctx.getSource().sendFailure(
                    Component.translatable("command.neroevents.instance.unknown", prefix));
            return Optional.empty();
        }
        // Several matches are refused instead of picking one, so the user must type a longer
        // prefix.
        if (found.size() > 1) {
            ctx.getSource().sendFailure(
                    Component.translatable("command.neroevents.instance.ambiguous", prefix));
            return Optional.empty();
        }
        return Optional.of(found.get(0));
    }
}
