// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/** A one-line text field: takes typed characters and editing keys while focused, with filter, length limit and responder. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    /**
     * Fixed to true in this stub, so the box is always editable and the uneditable colour is never
     * chosen; the game lets a box be made read-only.
     */
    private final boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    @Nullable
    private Component hint;
    @Nullable
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private BiFunction<String, Integer, FormattedCharSequence> formatter = (text, start) -> Font.sequenceOf(text);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, @Nullable EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) {
            m_94144_(previous.m_94155_());
        }
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94149_(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void m_257771_(@Nullable Component hint) {
        this.hint = hint;
    }

    /**
     * Does nothing in this stub, so the cursor is drawn steadily while focused; the game's box
     * uses this tick to time the cursor blink.
     */
    public void m_94120_() {
    }

    public String m_94155_() {
        return value;
    }

    public void m_94144_(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            cursorPos = value.length();
            highlightPos = cursorPos;
            onValueChange(value);
        }
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    public void m_94199_(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    public void m_94194_(boolean visible) {
        this.f_93624_ = visible;
    }

    public boolean m_94213_() {
        return f_93624_ && m_93696_() && isEditable;
    }

    public void m_94208_(int pos) {
        this.highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    /** Replaces the selection (or inserts at the cursor) with the text, within the filter and length. */
    private void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String insert = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String next = value.substring(0, start) + insert + value.substring(end);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        cursorPos = start + insert.length();
        highlightPos = cursorPos;
        onValueChange(value);
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start == end) {
            return;
        }
        String next = value.substring(0, start) + value.substring(end);
        if (filter.test(next)) {
            value = next;
            cursorPos = start;
            highlightPos = start;
            onValueChange(value);
        }
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!m_94213_()) {
            return false;
        }
        if (c >= ' ' && c != 127 && c != '\u00a7') {
            insertText(Character.toString(c));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_94213_()) {
            return false;
        }
        // Only these six keys are handled; unlike the game, Shift does not extend a selection,
        // Ctrl does not move by words and the clipboard shortcuts do nothing.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                deleteChars(-1);
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                deleteChars(1);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                cursorPos = Math.min(value.length(), cursorPos + 1);
                highlightPos = cursorPos;
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                cursorPos = Math.max(0, cursorPos - 1);
                highlightPos = cursorPos;
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                cursorPos = 0;
                highlightPos = 0;
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                cursorPos = value.length();
                highlightPos = cursorPos;
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** A click inside places the cursor (the screen then focuses the box); a click elsewhere leaves the focus as it is. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_) {
            return false;
        }
        boolean inside = mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_ && mouseY >= m_252907_()
                && mouseY < m_252907_() + f_93619_;
        if (inside && button == 0) {
            int x = (int) mouseX - m_252754_() - (bordered ? 4 : 0);
            cursorPos = font.m_92834_(value, x).length();
            highlightPos = cursorPos;
            return true;
        }
        return false;
    }

    /** The box (black with a grey border when bordered), the text or the hint, and the cursor when focused. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        if (bordered) {
            int border = m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0;
            graphics.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, border);
            graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        }
        int tx = bordered ? x + 4 : x;
        int ty = bordered ? y + (f_93619_ - 8) / 2 : y;
        int color = isEditable ? textColor : textColorUneditable;
        // Always shows the text from its start, cut to the inner width, so a cursor past that
        // point is not drawn; the game's box scrolls to keep the cursor in view.
        String shown = font.m_92834_(value, f_93618_ - (bordered ? 8 : 0));
        int end = graphics.m_280649_(font, formatter.apply(shown, 0), tx, ty, color, true);
        if (value.isEmpty() && hint != null && !m_93696_()) {
            graphics.m_280614_(font, hint, tx, ty, color, true);
        }
        if (m_93696_()) {
            int cx = tx + font.m_92895_(shown.substring(0, Math.min(cursorPos, shown.length())));
            graphics.m_280509_(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }

    protected void m_168797_(NarrationElementOutput output) {
        // Narrates the box's message, where the game narrates the current text instead.
        output.add("title", m_6035_());
    }
}
