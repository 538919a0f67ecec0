// Stand-in for the game's command library (brigadier): only what the mod calls.
package com.mojang.brigadier.context;

import java.util.Map;

/** A parsed command: its source, its input and the arguments by name. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object v = arguments.get(name);
        if (v == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (type.isInstance(v) || (type.isPrimitive() && v != null)) {
            @SuppressWarnings("unchecked")
            V cast = (V) v;
            return cast;
        }
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + v.getClass().getSimpleName() + ", not " + type);
    }

}
