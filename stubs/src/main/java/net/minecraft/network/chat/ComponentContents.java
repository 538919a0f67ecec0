// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component itself says (before its siblings). */
public interface ComponentContents {
    /** EMPTY */
    ComponentContents f_237124_ = new ComponentContents() {
        @Override
        public String toString() {
            return "empty";
        }
    };

    default <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }
}
