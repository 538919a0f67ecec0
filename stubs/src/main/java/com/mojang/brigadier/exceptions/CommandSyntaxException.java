// Stand-in for the game's command library (brigadier): only what the mod calls.
package com.mojang.brigadier.exceptions;

/** A command that could not be parsed or run, with the reason and where in the input. */
public class CommandSyntaxException extends Exception {
    private final String reason;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String reason) {
        this(reason, null, -1);
    }

    public CommandSyntaxException(String reason, String input, int cursor) {
        super(reason, null, false, false);
        this.reason = reason;
        this.input = input;
        this.cursor = cursor;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        return input == null || cursor < 0 ? reason : reason + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
