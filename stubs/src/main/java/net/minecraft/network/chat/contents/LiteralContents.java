// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Plain text. The record component is the text. */
public record LiteralContents(String f_237368_) implements ComponentContents {
    @Override
    public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.m_7164_(style, f_237368_);
    }

    @Override
    public String toString() {
        return "literal{" + f_237368_ + "}";
    }
}
