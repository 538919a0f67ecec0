// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * A key looked up in the active language (the key itself, or the fallback, when the language lacks it),
 * with %s / %n$s filled from the arguments.
 */
public class TranslatableContents implements ComponentContents {
    public static final Object[] f_237494_ = new Object[0];

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? f_237494_ : args;
    }

    /** getKey */
    public String m_237508_() {
        return key;
    }

    /** getFallback */
    public String m_264577_() {
        return fallback;
    }

    /** getArgs */
    public Object[] m_237523_() {
        return args;
    }

    /**
     * Rebuilds the parts on every visit, while the game keeps them until the language changes. An
     * unknown %-sequence or a trailing % stays literal text here; the game then shows the whole
     * template unsplit.
     */
    private List<FormattedText> decompose() {
        Language lang = Language.m_128107_();
        String format = fallback != null ? lang.m_118919_(key, fallback) : lang.m_6834_(key);
        List<FormattedText> out = new ArrayList<>();
        StringBuilder lit = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                lit.append(c);
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                lit.append('%');
                i++;
                continue;
            }
            int j = i + 1;
            int index = -1;
            while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
            if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                i = j + 1;
            } else if (d == 's') {
                index = next++;
                i = i + 1;
            } else {
                lit.append(c);
                continue;
            }
            if (lit.length() > 0) {
                out.add(FormattedText.m_130775_(lit.toString()));
                lit.setLength(0);
            }
            out.add(arg(index));
        }
        if (lit.length() > 0) out.add(FormattedText.m_130775_(lit.toString()));
        return out;
    }

    /**
     * An out-of-range index gives empty text here; the game treats it as a format error and shows
     * the raw template.
     */
    private FormattedText arg(int index) {
        if (index < 0 || index >= args.length) return FormattedText.m_130775_("");
        Object a = args[index];
        if (a instanceof Component c) return c;
        return FormattedText.m_130775_(a == null ? "null" : a.toString());
    }

    @Override
    public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.m_7451_(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
