// Stand-in for the game's command library (brigadier): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; parses a command line against it and runs the command reached. */
public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        @SuppressWarnings("unchecked")
        LiteralCommandNode<S> merged = (LiteralCommandNode<S>) root.getChild(node.getName());
        return merged;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader reader, S source) {
        Map<String, Object> args = new LinkedHashMap<>();
        CommandSyntaxException[] error = new CommandSyntaxException[1];
        // Brigadier keeps every branch and picks the best parse. This takes the first branch that
        // uses up the whole input and ends on a node with a command, trying literals before
        // arguments.
        CommandNode<S> end = walk(root, reader, source, args, error);
        CommandContext<S> ctx = new CommandContext<>(source, reader.getString(), args);
        if (end == null) {
            CommandSyntaxException e = error[0] != null ? error[0]
                    : new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
            return new ParseResults<>(ctx, null, e);
        }
        return new ParseResults<>(ctx, end, null);
    }

    /** Depth first: literals before arguments; returns the node whose command ends the input, or null. */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args,
            CommandSyntaxException[] error) {
        List<CommandNode<S>> order = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (c instanceof LiteralCommandNode) order.add(c);
        for (CommandNode<S> c : node.getChildren()) if (!(c instanceof LiteralCommandNode)) order.add(c);
        int start = reader.getCursor();
        for (CommandNode<S> child : order) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> tryArgs = new HashMap<>(args);
            try {
                child.parse(reader, tryArgs);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                if (error[0] == null || e.getCursor() > error[0].getCursor()) error[0] = e;
                continue;
            }
            if (!reader.canRead()) {
                if (child.getCommand() != null) {
                    args.clear();
                    args.putAll(tryArgs);
                    return child;
                }
                continue;
            }
            int afterChild = reader.getCursor();
            reader.skip();
            Map<String, Object> deeper = new LinkedHashMap<>(tryArgs);
            CommandNode<S> end = walk(child, reader, source, deeper, error);
            if (end != null) {
                args.clear();
                args.putAll(deeper);
                return end;
            }
            reader.setCursor(afterChild);
        }
        reader.setCursor(start);
        return null;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        // Brigadier reports its own unknown-command and unknown-argument errors here. This
        // rethrows the error saved by walk, which is the one that got furthest into the input.
        if (parse.getException() != null) throw parse.getException();
        return parse.getNode().getCommand().run(parse.getContext());
    }

}
