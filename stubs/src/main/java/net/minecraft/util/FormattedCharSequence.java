// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.util;

import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Styled characters in display order, handed one code point at a time to a sink. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** EMPTY */
    FormattedCharSequence f_13691_ = sink -> true;

    /** accept: false when the sink stopped early */
    boolean m_13731_(FormattedCharSink sink);

    /** codepoint */
    static FormattedCharSequence m_13693_(int codePoint, Style style) {
        return sink -> sink.m_6411_(0, style, codePoint);
    }

    /** forward */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return text.isEmpty() ? f_13691_ : sink -> {
            int index = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(index++, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** Of a formatted text, piece by piece with each piece's style. */
    static FormattedCharSequence m_13715_(FormattedText text) {
        return sink -> text.m_7451_((style, s) -> m_13714_(s, style).m_13731_(sink) ? Optional.empty() : Optional.of(Boolean.FALSE),
                Style.f_131099_).isEmpty();
    }

}
