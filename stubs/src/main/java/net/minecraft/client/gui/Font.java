// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * Text measured by a fixed rule: every character is 6 GUI pixels wide (a 5 pixel glyph and 1 of
 * spacing), a space 4, and a section sign with the code after it none; a line is 9 high.
 * GuiGraphics paints each character in the cell this rule gives it.
 */
public class Font {
    public static final int LINE_HEIGHT = 9;
    private final StringSplitter splitter = new StringSplitter(this::charWidth);

    public float charWidth(int codePoint) {
        return codePoint == ' ' ? 4.0F : 6.0F;
    }

    public static String plain(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String textOf(FormattedText text) {
        return text == null ? "" : text.getString();
    }

    public static String textOf(FormattedCharSequence seq) {
        if (seq == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        seq.m_13731_((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    public static FormattedCharSequence sequenceOf(String text) {
        return FormattedCharSequence.m_13714_(text, Style.f_131099_);
    }

    public int m_92895_(String text) {
        String s = plain(text);
        float w = 0.0F;
        for (int off = 0; off < s.length(); ) {
            int cp = s.codePointAt(off);
            w += charWidth(cp);
            off += Character.charCount(cp);
        }
        return (int) Math.ceil(w);
    }

    public int width(String text) {
        return m_92895_(text);
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(textOf(text));
    }

    public int width(FormattedText text) {
        return m_92852_(text);
    }

    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(textOf(text));
    }

    public int width(FormattedCharSequence text) {
        return m_92724_(text);
    }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        float w = 0.0F;
        int end = 0;
        for (int off = 0; off < text.length(); ) {
            int cp = text.codePointAt(off);
            if (cp == '\u00a7' && off + 1 < text.length()) {
                off += 2;
                end = off;
                continue;
            }
            w += charWidth(cp);
            if (w > maxWidth) {
                break;
            }
            off += Character.charCount(cp);
            end = off;
        }
        return text.substring(0, end);
    }

    public FormattedText m_92854_(FormattedText text, int maxWidth) {
        return FormattedText.m_130775_(m_92834_(textOf(text), maxWidth));
    }

    /** Word-wrapped lines no wider than the width (a word longer than a line is cut). */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText line : splitter.m_92414_(text, maxWidth, Style.f_131099_)) {
            out.add(sequenceOf(textOf(line)));
        }
        return out;
    }

    public StringSplitter m_92865_() {
        return splitter;
    }

    /** Text drawn into the world through a buffer source; the stand-in paints no 3D text and returns the end x. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92852_(text) + (shadow ? 1 : 0);
    }

    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92724_(text) + (shadow ? 1 : 0);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
