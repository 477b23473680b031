package za.co.weldedor.neroevents.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.event.EventDefinition;
import za.co.weldedor.neroevents.event.EventDefinitions;

/** Shared plumbing for the definition id argument: one place for the type, the suggestions, and the lookup. */
final class DefinitionArgument {
	static final String NAME = "definition";

	static final SuggestionProvider<CommandSourceStack> SUGGEST = (ctx, builder) -> {
		// Without a server there is nothing to look up, so no suggestions are offered.
		if (ctx.getSource().getServer() == null) {
			return builder.buildFuture();
		}
		// Suggestions come from the same per-server map resolve reads, so every suggested id
		// resolves.
		return SharedSuggestionProvider.suggestResource(EventDefinitions.definitionsForServer(ctx.getSource().getServer()).keySet(), builder);
	};

	private DefinitionArgument() {
	}

	static IdentifierArgument type() {
		return IdentifierArgument.id();
	}

	/**
	 * Resolves the {@code definition} argument, or reports an unknown id to the
	 * sender and returns empty.
	 */
	static Optional<EventDefinition> resolve(CommandContext<CommandSourceStack> ctx) {
		// NAME must match the name the argument was registered under.
		Identifier id = IdentifierArgument.getId(ctx, NAME);
		EventDefinition def = EventDefinitions.definitionsForServer(ctx.getSource().getServer()).get(id);
		// The failure is already reported here; callers only need to stop on empty.
		if (def == null) {
			ctx.getSource().sendFailure(Component.translatable("command.neroevents.definition.unknown", id.toString()));
			return Optional.empty();
		}
		return Optional.of(def);
	}
}
