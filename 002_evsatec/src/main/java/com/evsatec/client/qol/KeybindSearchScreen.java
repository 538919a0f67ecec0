/*
 * Lists every key mapping from the game options, sorted by translated category and then name, in a
 * clipped and scrollable panel with rows of fixed height. filter() rebuilds the shown list from
 * the search text and the conflicts toggle and resets scrolling; rendering and clicks both turn a
 * pixel position into an index into that list by the same row arithmetic. Clicking a key box
 * stores the mapping in listening, and the next mouse button or key press is routed to bind(),
 * which writes the new key to the options and clears listening. Rendering also works out the
 * conflict colour of each row afresh on every frame.
 */
package com.evsatec.client.qol;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A controls page you can search, with conflict highlighting and one-click
 * reset to the default key.
 */
public class KeybindSearchScreen extends Screen {
    /**
     * Row height in pixels; each row draws its category at +1 and its name at +10.
     */
    private static final int ROW = 20;

    @Nullable private final Screen parent;
    private EditBox search;
    private final List<KeyMapping> shown = new ArrayList<>();
    /**
     * Mapping waiting for its new key. While it is set, both mouse clicks and key presses are
     * taken as the new binding instead of their usual handling.
     */
    @Nullable private KeyMapping listening;
    private boolean onlyConflicts;
    private Button conflictsButton;

    /**
     * Index into shown of the top visible row; the wheel changes it freely and rendering clamps
     * it.
     */
    private int scroll;
    private int x0, y0, w, h;

    public KeybindSearchScreen(@Nullable Screen parent) {
        super(QolClient.t("keys.title", "Controls"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        w = Math.min(460, f_96543_ - 20);
        x0 = f_96543_ / 2 - w / 2;
        y0 = 54;
        // Leaves 34 pixels at the bottom for the hint line and the Done button, but never less
        // than 60; a height of 240 gives 240 - 54 - 34 = 152 pixels, which is 7 whole rows.
        h = Math.max(60, f_96544_ - y0 - 34);
        search = new EditBox(f_96547_, x0, 28, w - 130, 18,
                QolClient.t("keys.search", "Search: name, category or key"));
        search.m_94199_(64);
        search.m_257771_(QolClient.t("keys.search",
                "Search: name, category or key").m_130940_(ChatFormatting.DARK_GRAY));
        search.m_94151_(s -> filter());
        m_142416_(search);
        m_264313_(search);

        conflictsButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                        b -> {
                            onlyConflicts = !onlyConflicts;
                            filter();
                        })
                .m_252987_(x0 + w - 124, 27, 124, 20).m_253136_());
        m_142416_(Button.m_253074_(QolClient.t("done", "Done"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 75, f_96544_ - 26, 150, 20).m_253136_());
        filter();
    }

    private void filter() {
        conflictsButton.m_93666_(onlyConflicts
                ? QolClient.t("keys.all", "Show all")
                : QolClient.t("keys.conflicts", "Only conflicts"));
        // The query is trimmed and lowercased; left empty, it lets every mapping through the text
        // test.
        String q = search == null ? "" : search.m_94155_().trim()
                .toLowerCase(Locale.ROOT);
        shown.clear();
        KeyMapping[] all = Minecraft.m_91087_().f_91066_.f_92059_;
        // Sorting a copy leaves the order of the options' own array untouched.
        List<KeyMapping> list = new ArrayList<>(Arrays.asList(all));
        // Category, then name.
        list.sort(Comparator.comparing((KeyMapping k) -> Component.m_237115_(k.m_90858_()).getString())
                .thenComparing(k -> Component.m_237115_(k.m_90860_()).getString()));
        for (KeyMapping k : list) {
            if (k == null) continue;
            if (onlyConflicts && !conflict(k)) continue;
            if (!q.isEmpty()) {
                String name = Component.m_237115_(k.m_90860_()).getString()
                        .toLowerCase(Locale.ROOT);
                String cat = Component.m_237115_(k.m_90858_()).getString()
                        .toLowerCase(Locale.ROOT);
                String key = k.m_90863_().getString()
                        .toLowerCase(Locale.ROOT);
                // A mapping stays if the query appears in its translated name, its category or the
                // text of its current key.
                if (!name.contains(q) && !cat.contains(q) && !key.contains(q)) continue;
            }
            shown.add(k);
        }
        // Every change of filter starts the list at the top again.
        scroll = 0;
    }

    /**
     * A mapping conflicts when some other mapping matches it through m_90850_; mappings for which
     * m_90862_ holds are left out on both sides, so they never show red.
     */
    private static boolean conflict(KeyMapping k) {
        if (k.m_90862_()) return false;
        for (KeyMapping o : Minecraft.m_91087_().f_91066_.f_92059_) {
            if (o != null && o != k && !o.m_90862_() && k.m_90850_(o)) return true;
        }
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280653_(f_96547_,
                f_96539_.m_6881_().m_130940_(ChatFormatting.BOLD), f_96543_ / 2, 12, 0xFFFFD54A);
        g.m_280509_(x0, y0, x0 + w, y0 + h, 0x90000000);
        int rows = h / ROW;
        // Keeps the last page full: 30 shown rows with 7 visible allows scroll from 0 to 23, and a
        // list shorter than the panel forces 0.
        scroll = Math.max(0, Math.min(Math.max(0, shown.size() - rows), scroll));
        int keyW = 110;
        int resetW = 20;
        // Row drawing is cut to the panel rectangle until the matching call after the loop.
        g.m_280588_(x0, y0, x0 + w, y0 + h);
        for (int i = 0; i < rows && i + scroll < shown.size(); i++) {
            KeyMapping k = shown.get(i + scroll);
            int ry = y0 + i * ROW;
            boolean hover = mouseY >= ry && mouseY < ry + ROW && mouseX >= x0 && mouseX < x0 + w;
            if (hover) g.m_280509_(x0, ry, x0 + w, ry + ROW, 0x30FFFFFF);
            String cat = Component.m_237115_(k.m_90858_()).getString();
            Component name = Component.m_237115_(k.m_90860_());
            g.m_280430_(f_96547_, Component.m_237113_(cat).m_130940_(ChatFormatting.DARK_AQUA),
                    x0 + 4, ry + 1, 0xFF5FA8B8);
            g.m_280430_(f_96547_, name, x0 + 4, ry + 10, 0xFFFFFFFF);
            // The key button.
            int kx = x0 + w - keyW - resetW - 6;
            boolean conflict = conflict(k);
            boolean isListening = k == listening;
            g.m_280509_(kx, ry + 2, kx + keyW, ry + ROW - 2, isListening ? 0xC0806010 : 0xC0202830);
            // Red for a conflict wins over the other colours; otherwise white when m_90864_ holds
            // and aqua when it does not, the same test that dims the reset box.
            Component key = isListening
                    ? QolClient.t("keys.press", "> press a key <")
                    .m_130940_(ChatFormatting.YELLOW)
                    : k.m_90863_().m_6881_()
                    .m_130940_(conflict ? ChatFormatting.RED
                            : k.m_90864_() ? ChatFormatting.WHITE : ChatFormatting.AQUA);
            g.m_280653_(f_96547_, key, kx + keyW / 2, ry + 6, 0xFFFFFFFF);
            // Reset.
            int rx = x0 + w - resetW - 2;
            g.m_280509_(rx, ry + 2, rx + resetW, ry + ROW - 2,
                    k.m_90864_() ? 0x60202020 : 0xC0503020);
            g.m_280653_(f_96547_, Component.m_237113_("R"), rx + resetW / 2, ry + 6,
                    k.m_90864_() ? 0xFF606060 : 0xFFFFB35C);
        }
        g.m_280618_();
        if (shown.isEmpty()) {
            g.m_280653_(f_96547_,
                    QolClient.t("keys.none", "Nothing found."), f_96543_ / 2, y0 + 10, 0xFF8FA6C0);
        }
        g.m_280430_(f_96547_, QolClient.t("keys.hint",
                        "Click a key to change it (Esc = unbind) \u00b7 R = default \u00b7 red = conflict"),
                x0, y0 + h + 3, 0xFF8FA6C0);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Any mouse button, even outside the panel, becomes the binding while a mapping is
        // waiting.
        if (listening != null) {
            bind(listening, InputConstants.Type.MOUSE.m_84895_(button));
            return true;
        }
        // The search box and buttons get the click first, so clicks on them are never read as row
        // clicks.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (mouseX < x0 || mouseX >= x0 + w || mouseY < y0 || mouseY >= y0 + h) return false;
        // For example, a click 45 pixels below the panel's top edge lands on visible row 2, which
        // is list index 2 + scroll.
        int i = (int) ((mouseY - y0) / ROW) + scroll;
        if (i < 0 || i >= shown.size() || i - scroll >= h / ROW) return false;
        KeyMapping k = shown.get(i);
        int keyW = 110;
        int resetW = 20;
        int kx = x0 + w - keyW - resetW - 6;
        int rx = x0 + w - resetW - 2;
        // The reset box is tested first and binds the mapping to the key returned by m_90861_.
        if (mouseX >= rx && mouseX < rx + resetW) {
            bind(k, k.m_90861_());
        } else if (mouseX >= kx && mouseX < kx + keyW) {
            listening = k;
        } else {
            // Clicks on the name part of a row are not consumed.
            return false;
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (listening != null) {
            // The key's character must not reach the search box as well.
            m_7522_(null);
            // Escape (256) unbinds.
            bind(listening, keyCode == 256
                    ? InputConstants.f_84822_
                    : InputConstants.m_84827_(keyCode, scanCode));
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * After storing the key in the options, the static KeyMapping.m_90854_ and the options'
     * m_92169_ run; clearing listening last returns input to normal handling.
     */
    private void bind(KeyMapping k, InputConstants.Key key) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_92159_(k, key);
        KeyMapping.m_90854_();
        mc.f_91066_.m_92169_();
        listening = null;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Two rows for each wheel notch, scrolling up for a positive delta; going below 0 or past
        // the end is corrected at the next render.
        scroll -= (int) Math.signum(delta) * 2;
        return true;
    }

    @Override
    public void m_7379_() {
        // Returns to the screen that opened this one.
        Minecraft.m_91087_().m_91152_(parent);
    }
}
