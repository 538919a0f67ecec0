// Stand-in for the game's command library (brigadier): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/** The outcome of parsing a command line: the context and command it reached, or why it failed. */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final CommandNode<S> node;
    private final CommandSyntaxException exception;

    public ParseResults(CommandContext<S> context, CommandNode<S> node, CommandSyntaxException exception) {
        this.context = context;
        this.node = node;
        this.exception = exception;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    /** The last node reached (the one whose command runs). */
    public CommandNode<S> getNode() {
        return node;
    }

    public CommandSyntaxException getException() {
        return exception;
    }
}
