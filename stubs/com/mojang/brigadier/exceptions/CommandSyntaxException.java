// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (not served here): a typed line that does not parse, with where.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return message;
    }

    public int getCursor() {
        return cursor;
    }

    /** The message, then up to ten characters of the input before the cursor, as "...abc<--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return message;
        }
        int at = Math.min(cursor, input.length());
        return message + " at position " + at + ": " + (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }
}
