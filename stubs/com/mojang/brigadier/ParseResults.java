// Stand-in for Brigadier's com.mojang.brigadier.ParseResults (not served here): how far a typed line parsed, its arguments, and the error if any.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

public class ParseResults<S> {
    final String input;
    final S source;
    final CommandNode<S> node;
    final Map<String, Object> arguments;
    final int cursor;
    final CommandSyntaxException error;

    ParseResults(String input, S source, CommandNode<S> node, Map<String, Object> arguments, int cursor, CommandSyntaxException error) {
        this.input = input;
        this.source = source;
        this.node = node;
        this.arguments = arguments;
        this.cursor = cursor;
        this.error = error;
    }

    /** A reader over the input, at the position parsing reached. */
    public StringReader getReader() {
        StringReader reader = new StringReader(input);
        reader.setCursor(cursor);
        return reader;
    }
}
