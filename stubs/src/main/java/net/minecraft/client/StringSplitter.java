// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    private float width(String s) {
        float w = 0.0F;
        for (int off = 0; off < s.length(); ) {
            int cp = s.codePointAt(off);
            if (cp == '\u00a7' && off + 1 < s.length()) {
                off += 2;
                continue;
            }
            w += widthProvider.m_92515_(cp);
            off += Character.charCount(cp);
        }
        return w;
    }

    /** Lines of the text broken at spaces (and at newlines), each no wider than maxWidth. */
    public List<FormattedText> m_92414_(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        // The whole text is flattened to its plain string, so the styles of its parts are lost and
        // each line carries only the given style; the game's splitter keeps each part's own style.
        String all = text == null ? "" : text.getString();
        for (String para : all.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (width(candidate) <= maxWidth || line.length() == 0 && width(word) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    out.add(FormattedText.m_130762_(line.toString(), style));
                    line.setLength(0);
                }
                String rest = word;
                while (width(rest) > maxWidth && rest.length() > 1) {
                    int cut = 1;
                    while (cut < rest.length() && width(rest.substring(0, cut + 1)) <= maxWidth) {
                        cut++;
                    }
                    out.add(FormattedText.m_130762_(rest.substring(0, cut), style));
                    rest = rest.substring(cut);
                }
                line.append(rest);
            }
            out.add(FormattedText.m_130762_(line.toString(), style));
        }
        return out;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float m_92515_(int codePoint);
    }
}
