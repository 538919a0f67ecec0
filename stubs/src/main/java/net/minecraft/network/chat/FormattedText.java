// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** Text made of styled pieces. */
public interface FormattedText {
    interface StyledContentConsumer<T> {
        Optional<T> m_7164_(Style style, String text);
    }

    /** visit: hands each piece with its resolved style to the consumer; stops at the first non-empty result. */
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        m_7451_((st, text) -> {
            sb.append(text);
            return Optional.empty();
        }, Style.f_131099_);
        return sb.toString();
    }

    /** of */
    static FormattedText m_130775_(String text) {
        return m_130762_(text, Style.f_131099_);
    }

    /** of(text, style) */
    static FormattedText m_130762_(String text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
                return consumer.m_7164_(style.m_131146_(parent), text);
            }

            @Override
            public String getString() {
                return text;
            }
        };
    }

}
