// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (not served here): registers command trees, parses and runs typed lines, and suggests the next token.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

/**
 * Supports no redirects, forks or forwards, unlike Brigadier's dispatcher, so parsing only ever
 * moves down through a node's own children.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String command, S source) {
        return walk(root, command, 0, source, Map.of());
    }

    public int execute(String command, S source) throws CommandSyntaxException {
        return execute(parse(command, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error != null) {
            throw parse.error;
        }
        if (parse.node.getCommand() == null) {
            // Brigadier's dispatcher reports a line that ends on a node without a command as
            // "Unknown command"; this stub uses a different message.
            throw new CommandSyntaxException("Unknown or incomplete command", parse.input, parse.input.length());
        }
        return parse.node.getCommand().run(new CommandContext<>(parse.source, parse.input, parse.arguments));
    }

    /** Completions for the last token of the line, from the children of the node the tokens before it reach. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.input;
        int start = input.lastIndexOf(' ') + 1;
        ParseResults<S> before = start == 0 ? new ParseResults<>(input, parse.source, root, Map.of(), 0, null)
                : walk(root, input.substring(0, start - 1), 0, parse.source, Map.of());
        if (before.error != null) {
            return Suggestions.empty();
        }
        CommandContext<S> context = new CommandContext<>(parse.source, input, before.arguments);
        // Keys compare without case, so suggestions that differ only in case, such as "Foo" and
        // "foo", collapse to the first one found; Brigadier keeps both and only sorts them without
        // case.
        Map<String, Suggestion> found = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (CommandNode<S> child : before.node.getChildren()) {
            if (child.canUse(parse.source)) {
                try {
                    // join() waits on each provider in turn, so a provider whose future never
                    // completes blocks this call, whereas Brigadier returns a future that
                    // completes once all the providers' futures have.
                    child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList()
                            .forEach(s -> found.putIfAbsent(s.getText(), s));
                } catch (CommandSyntaxException ignored) {
                    // A provider that cannot suggest here offers nothing.
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(new ArrayList<>(found.values())));
    }

    /**
     * Parses from {@code cursor} (the start of a token) below {@code node}. A literal child named
     * like the next word is the only one tried; otherwise each argument child is. The first full
     * parse wins; if none, the error that got furthest is kept.
     */
    private ParseResults<S> walk(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> args) {
        if (cursor >= input.length()) {
            return new ParseResults<>(input, source, node, args, cursor, null);
        }
        int space = input.indexOf(' ', cursor);
        CommandNode<S> named = node.getChild(input.substring(cursor, space < 0 ? input.length() : space));
        Collection<CommandNode<S>> relevant = named instanceof LiteralCommandNode ? List.of(named)
                : node.getChildren().stream().filter(c -> !(c instanceof LiteralCommandNode)).toList();
        ParseResults<S> best = null;
        for (CommandNode<S> child : relevant) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            ParseResults<S> result;
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
                }
                Map<String, Object> next = args;
                if (value != null) {
                    next = new LinkedHashMap<>(args);
                    next.put(child.getName(), value);
                }
                if (reader.canRead()) {
                    reader.skip();
                }
                result = walk(child, input, reader.getCursor(), source, next);
            } catch (CommandSyntaxException e) {
                result = new ParseResults<>(input, source, node, args, e.getCursor(), e);
            }
            if (result.error == null) {
                return result;
            }
            if (best == null || result.cursor > best.cursor) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(input, source, node, args, cursor,
                new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, cursor));
    }
}
