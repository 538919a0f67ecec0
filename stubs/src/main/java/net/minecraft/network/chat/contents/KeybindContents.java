// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** The key bound to a key mapping; shows the mapping's name until the client says which key it is. */
public class KeybindContents implements ComponentContents {
    /** Set by the client: turns a key mapping name into the text of its bound key. */
    public static Function<String, Supplier<Component>> f_237339_ = name -> () -> Component.m_237115_(name);

    private final String name;

    public KeybindContents(String name) {
        this.name = name;
    }

    /** getName */
    public String m_237363_() {
        return name;
    }

    @Override
    public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return f_237339_.apply(name).get().m_7451_(consumer, style);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeybindContents k && k.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "keybind{" + name + "}";
    }
}
