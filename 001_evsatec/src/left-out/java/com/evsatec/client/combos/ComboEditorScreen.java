/*
 * Drives the screen where a player creates, edits, upgrades and deletes their own combos, working
 * against the server-synced state held in CustomComboClient.state. The constructor and onState
 * decide which synced entry is copied into the draft fields; the draft is keyed by the selected
 * id, and an empty id means a new, unsaved combo. Each frame, the render method lays out the
 * header, the scrollable list and the editor column, and it derives a live preview and the first
 * problem from the draft. Buttons and hit areas are registered with ComboWidgets between ui.begin
 * and ui.end, and left clicks are handed to ui.click. Submit, upgrade and delete send requests to
 * the server, and fresh state and toast messages come back through onState and toast.
 */
package com.evsatec.client.combos;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.combos.ComboFormula;
import com.evsatec.combos.CustomComboC2S;
import com.evsatec.combos.CustomComboStateS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The custom-combo editor. Left: the player's own combos. Right: the editor itself — name, input composer,
 * finisher, animation, optional Ki, and a live damage preview computed from the synced parameters.
 */
public class ComboEditorScreen extends Screen {
    private static final int ACCENT = 0xFFC68CFF;
    private static final int CARD_H = 30;
    private static final int ROW_H = 14;
    /**
     * How long an armed Delete button waits for its confirming second click before it reverts to a
     * normal delete.
     */
    private static final long CONFIRM_MS = 4000L;
    /**
     * How long a toast stays fully visible; renderToast then fades it out over another 400 ms.
     */
    private static final long TOAST_MS = 3600L;

    /**
     * Glyph labels for the close button, the selector arrows and the input backspace button.
     */
    private static final Component CLOSE = Component.m_237113_("×");
    private static final Component PREV = Component.m_237113_("◀");
    private static final Component NEXT = Component.m_237113_("▶");
    private static final Component BACK = Component.m_237113_("⌫");

    /**
     * Screen shown again when this one closes; it may be null.
     */
    @Nullable
    private final Screen parent;
    /**
     * Buttons, hit areas and tooltips are registered with this object while drawing, and mouse
     * clicks are passed to it. Click handling therefore depends on what the most recent render
     * registered.
     */
    private final ComboWidgets ui = new ComboWidgets();
    private final ComboWidgets.Scroll listScroll = new ComboWidgets.Scroll();

    /**
     * Null until the layout step creates it, so every use checks for null first.
     */
    @Nullable
    private EditBox nameBox;

    /**
     * Id of the combo being edited. An empty string means the draft is a new combo; submit relies
     * on this to choose between create and update.
     */
    private String selected = "";

    /**
     * Working copy of the combo. dirty and deep compare these fields against the selected entry to
     * decide what Save costs and whether Upgrade is allowed.
     */
    private String draftName = "";
    /**
     * Token characters from "PKUCR". The buttons and the letter keys stop adding at
     * params.maxTokens, but load copies a saved input in without checking its length.
     */
    private final StringBuilder draftInput = new StringBuilder();
    private String draftAnim = "";
    private String draftEffect = "push";
    /**
     * An empty string means no Ki; kis puts the same empty string first, so cycling can return to
     * it.
     */
    private String draftKi = "";

    /**
     * Id of the combo whose Delete button is armed, and the time it was armed. The arming expires
     * after CONFIRM_MS.
     */
    private String confirmDelete = "";
    private long confirmAt;

    /**
     * toastAt stays 0 until the first toast arrives, and renderToast draws nothing while it is 0.
     */
    private Component toast = Component.m_237119_();
    private boolean toastOk;
    private long toastAt;

    /**
     * Time the latest state arrived. The readyIn countdowns on the cards count down from this
     * moment, so it must be reset whenever new state arrives.
     */
    private long stateAt = System.currentTimeMillis();
    /**
     * Render-tick counter that drives the state refresh every 100 ticks.
     */
    private int ticks;

    /**
     * Panel, list and right-column geometry. The layout step sets these, and render and the mouse
     * handlers read them.
     */
    private int px, py, pw, ph;
    private int listX, listY, listW, listH;
    private int rx, rw;

    /**
     * Picks the combo to show: the one matching focus, otherwise the first synced combo, otherwise
     * a new draft. For example, an empty focus with three synced combos loads the first one.
     * nameBox is still null here, so load only sets draftName, and the layout step later copies
     * that into the box.
     */
    public ComboEditorScreen(@Nullable Screen parent, String focus) {
        super(Component.m_237115_("evsatec.combos.custom.ui.title"));
        this.parent = parent;
        CustomComboStateS2C state = CustomComboClient.state;
        CustomComboStateS2C.Entry focused = state == null ? null : entry(state, focus);
        if (focused == null && state != null && !state.combos.isEmpty()) {
            focused = state.combos.get(0);
        }
        if (focused != null) {
            load(focused);
        } else {
            newDraft();
        }
    }

    /**
     * Finds an entry by a linear search on its id. It returns null for a null state or a null or
     * empty id, so an empty selected id never matches an entry.
     */
    @Nullable
    private CustomComboStateS2C.Entry entry(@Nullable CustomComboStateS2C state, String id) {
        if (state == null || id == null || id.isEmpty()) return null;
        for (CustomComboStateS2C.Entry e : state.combos) {
            if (e.id().equals(id)) return e;
        }
        return null;
    }

    /**
     * Returns null for a new draft, and also when the selected id has disappeared from the latest
     * state.
     */
    @Nullable
    private CustomComboStateS2C.Entry current() {
        return entry(CustomComboClient.state, selected);
    }

    /**
     * Replaces the whole draft with the entry's values. It also disarms any pending delete, so an
     * armed confirmation cannot carry over to another combo.
     */
    private void load(CustomComboStateS2C.Entry e) {
        selected = e.id();
        draftName = e.name();
        // The builder is cleared before appending; otherwise the new input would be tacked onto
        // the previous draft's tokens.
        draftInput.setLength(0);
        draftInput.append(e.input());
        draftAnim = e.anim();
        draftEffect = e.effect();
        draftKi = e.ki();
        confirmDelete = "";
        // Pushes the name into the box once it exists, because the box's responder writes back
        // into draftName.
        if (nameBox != null) nameBox.m_94144_(draftName);
    }

    /**
     * Resets the draft to a new combo. The animation defaults to the first synced one, and the
     * finisher prefers "push", then the first allowed effect, then "none" when none is allowed.
     */
    private void newDraft() {
        CustomComboStateS2C state = CustomComboClient.state;
        selected = "";
        draftName = "";
        draftInput.setLength(0);
        draftAnim = state == null || state.anims.isEmpty() ? "" : state.anims.get(0);
        // With no state yet, the only candidate effect is "push".
        List<String> effects = state == null ? List.of("push") : effects(state, null);
        draftEffect = effects.contains("push") ? "push" : (effects.isEmpty() ? "none" : effects.get(0));
        draftKi = "";
        confirmDelete = "";
        if (nameBox != null) nameBox.m_94144_("");
    }

    /** Fresh state from the server: follow the focused combo when there is one, heal a deleted
     *  selection, and otherwise keep the current draft. */
    void onState(CustomComboStateS2C msg) {
        // A focus entry sent by the server always wins, and it overwrites any unsaved draft. For
        // example, if the selected id "a" was deleted and msg.combos is [b, c], b is loaded; if no
        // combos remain, a new draft starts.
        stateAt = System.currentTimeMillis();
        CustomComboStateS2C.Entry focused = entry(msg, msg.focus);
        if (focused != null) {
            load(focused);
        } else if (!selected.isEmpty() && entry(msg, selected) == null) {
            if (msg.combos.isEmpty()) newDraft(); else load(msg.combos.get(0));
        }
        // A new draft made before any animations were synced picks up the first animation once the
        // list arrives.
        if (selected.isEmpty() && draftAnim.isEmpty() && !msg.anims.isEmpty()) draftAnim = msg.anims.get(0);
    }

    /**
     * Stores a message for renderToast. The time stamp starts the fade-in, hold and fade-out
     * sequence.
     */
    void toast(Component text, boolean ok) {
        toast = text;
        toastOk = ok;
        toastAt = System.currentTimeMillis();
    }

    // ---- helpers over the synced lists -------------------------------------------------------------

    private List<String> effects(CustomComboStateS2C state, @Nullable CustomComboStateS2C.Entry editing) {
        // params.allowed is indexed in step with ComboFormula.EFFECTS, so it must be at least as
        // long. The effect of the combo being edited stays in the list even when it is no longer
        // allowed, so opening that combo never forces its finisher to change.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ComboFormula.EFFECTS.length; i++) {
            String id = ComboFormula.EFFECTS[i];
            if (state.params.allowed[i] || (editing != null && editing.effect().equals(id))) {
                out.add(id);
            }
        }
        return out;
    }

    private List<String> anims(CustomComboStateS2C state, @Nullable CustomComboStateS2C.Entry editing) {
        // A copy is made, so the extra animation added below does not change the synced list.
        List<String> out = new ArrayList<>(state.anims);
        if (editing != null && !editing.anim().isEmpty() && !out.contains(editing.anim())) {
            out.add(editing.anim()); // keep the combo's current animation selectable
        }
        return out;
    }

    private List<String> kis(CustomComboStateS2C state, @Nullable CustomComboStateS2C.Entry editing) {
        // The empty first entry represents "no Ki". Synced Ki ids follow it in order.
        List<String> out = new ArrayList<>();
        out.add(""); // no Ki
        for (CustomComboStateS2C.Ki ki : state.kis) out.add(ki.id());
        if (editing != null && !editing.ki().isEmpty() && !out.contains(editing.ki())) {
            out.add(editing.ki()); // keep the combo's current Ki selectable
        }
        return out;
    }

    /**
     * Looks up a Ki in the synced list by exact id. It returns null when that list does not
     * contain the id.
     */
    @Nullable
    private static CustomComboStateS2C.Ki ki(CustomComboStateS2C state, String id) {
        for (CustomComboStateS2C.Ki ki : state.kis) if (ki.id().equals(id)) return ki;
        return null;
    }

    /**
     * Steps through the list with wrap-around. For [a, b, c]: from c with +1, floorMod(3, 3) = 0
     * gives a; from a with -1, floorMod(-1, 3) = 2 gives c. A value not in the list jumps to the
     * first element, and an empty list leaves the value unchanged.
     */
    private static String cycle(List<String> list, String current, int dir) {
        if (list.isEmpty()) return current;
        int i = list.indexOf(current);
        if (i < 0) return list.get(0);
        return list.get(Math.floorMod(i + dir, list.size()));
    }

    /**
     * Translated effect name, coloured with the effect's colour.
     */
    private static MutableComponent effectName(String id) {
        int color = ComboFormula.effectColor(id);
        return Component.m_237115_(ComboFormula.effectKey(id))
                .m_130938_(s -> s.m_178520_(color));
    }

    /**
     * Uses the animation's translation key, with the fallback text shown when the key has no
     * translation. An empty or null animation shows the "none" label.
     */
    private static MutableComponent animName(String anim) {
        if (anim == null || anim.isEmpty()) return Component.m_237115_("evsatec.combos.custom.ui.none");
        return Component.m_264568_(ComboFormula.animKey(anim), ComboFormula.animFallback(anim));
    }

    /**
     * A value that contains a dot is treated as a translation key; anything else is shown as
     * literal text.
     */
    private static MutableComponent kiText(String raw) {
        return raw.contains(".") ? Component.m_237115_(raw) : Component.m_237113_(raw);
    }

    /**
     * Always uses two decimals and a dot separator, whatever the player's locale; 1.5 becomes
     * "x1.50".
     */
    private static String mult(double m) {
        return "x" + String.format(Locale.ROOT, "%.2f", m);
    }

    /** A compact input rendered as translated, coloured tokens joined by dark arrows. */
    private static MutableComponent inputText(String compact) {
        // For "PK" this produces the translated P token name, a dark " › ", then the translated K
        // token name.
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < compact.length(); i++) {
            if (i > 0) out.m_7220_(Component.m_237113_(" › ").m_130940_(ChatFormatting.DARK_GRAY));
            char ch = compact.charAt(i);
            int rgb = tokenColor(ch) & 0xFFFFFF; // style colours are RGB only
            out.m_7220_(Component.m_237115_(ComboFormula.tokenKey(ch))
                    .m_130938_(s -> s.m_178520_(rgb)));
        }
        return out;
    }

    /**
     * Any character other than K, U, C or R, including P, gets the last, default colour.
     */
    private static int tokenColor(char ch) {
        return switch (ch) {
            case 'K' -> 0xFFFFB84D;
            case 'U' -> 0xFFFFE066;
            case 'C' -> 0xFFFF6A5A;
            case 'R' -> 0xFF7FE0FF;
            default -> 0xFFF2F2F7; // P
        };
    }

    // ---- layout ------------------------------------------------------------------------------------

    @Override
    protected void m_7856_() {
        // The panel is up to 480 by 300, keeps a 6 px margin on each side and is centred. The list
        // takes 36% of the panel width, clamped to 120..170. For example, a 400-wide screen gives
        // pw = 388, listW = 388 * 36 / 100 = 139, and rx = listX + 147.
        pw = Math.min(f_96543_ - 12, 480);
        ph = Math.min(f_96544_ - 12, 300);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        listX = px + 8;
        listY = py + 38;
        listW = Mth.m_14045_(pw * 36 / 100, 120, 170);
        listH = py + ph - 8 - listY;
        rx = listX + listW + 8;
        rw = px + pw - 8 - rx;

        // A new EditBox is built on every layout pass, so the text typed into the previous box is
        // read out first and restored below.
        String keep = nameBox == null ? draftName : nameBox.m_94155_();
        // Name length cap from the synced state, 24 until it arrives.
        int max = CustomComboClient.state == null ? 24 : Math.max(3, CustomComboClient.state.nameMax);
        // The box is positioned here only at first. The editor moves it every frame to follow its
        // row.
        EditBox box = new EditBox(f_96547_, rx + 60, listY + 22, Math.max(40, rw - 66), 10,
                Component.m_237115_("evsatec.combos.custom.ui.name_hint"));
        // The screen draws its own card behind the box, so the box's own border is switched off.
        box.m_94182_(false);
        box.m_94199_(max);
        box.m_94202_(0xFFFFFF);
        box.m_94153_(s -> s.indexOf('§') < 0); // no formatting codes
        box.m_257771_(Component.m_237115_("evsatec.combos.custom.ui.name_hint").m_130938_(s -> s.m_178520_(0x6A6A80)));
        box.m_94144_(keep);
        // Keeps draftName in step with every keystroke, so problem, dirty and deep always see the
        // live name.
        box.m_94151_(v -> draftName = v);
        // The box is registered as a child, so the base class draws it and routes mouse and key
        // events to it.
        nameBox = m_142416_(box);

        // With no state yet, it requests state from the server; the tick handler sends the same
        // request periodically.
        if (CustomComboClient.state == null) CustomComboClient.send(CustomComboC2S.of((byte) 1));
    }

    /**
     * Runs the name box's tick each frame and, every 100 ticks, sends the same state request used
     * during layout, so costs, cooldowns and statuses refresh while the screen is open.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (nameBox != null) nameBox.m_94120_(); // drives the caret blink
        // Periodic state refresh.
        if (++ticks % 100 == 0) CustomComboClient.send(CustomComboC2S.of((byte) 1));
    }

    /**
     * Returns to the parent screen; a null parent is passed through as it is.
     */
    @Override
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Every path is bracketed by ui.begin and ui.end, including the early loading return. Without
     * state, only the frame and a loading label are drawn, and the name box is hidden.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ui.begin();

        GalaxyUi.dim(g, f_96543_, f_96544_);
        GalaxyUi.panel(g, px, py, pw, ph, 18, ACCENT, 0xFFFFB84D, 1.0f);
        GalaxyUi.centered(g, GalaxyUi.bold(f_96539_), px + pw / 2, py + 5, 0xFFF2F2F7);
        ui.button(g, px + pw - 15, py + 4, 11, 11, CLOSE, 0xFF8A8AA0, true, mouseX, mouseY, this::m_7379_);

        CustomComboStateS2C state = CustomComboClient.state;
        if (state == null) {
            // The name row is not laid out without state, so the box is hidden instead of showing
            // at a stale position.
            if (nameBox != null) nameBox.f_93624_ = false;
            GalaxyUi.centered(g, Component.m_237115_("evsatec.combos.custom.ui.loading"), px + pw / 2, py + ph / 2, 0xFF8A8AA0);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            ui.end(g, mouseX, mouseY);
            return;
        }
        if (nameBox != null) nameBox.f_93624_ = true;

        header(g, state);
        list(g, state, mouseX, mouseY);
        editor(g, state, mouseX, mouseY);

        // The base render comes after the editor cards, so the name box is drawn on top of its row
        // card; the toast comes later still, so it sits above everything.
        super.m_88315_(g, mouseX, mouseY, partialTick); // carries the name EditBox
        renderToast(g);
        ui.end(g, mouseX, mouseY);
    }

    /**
     * Draws the zeni and TP totals on the left and the combo count on the right. The count
     * switches colour once the count reaches maxCombos. A disabled or engine warning is centred,
     * but only when it is narrower than pw - 220.
     */
    private void header(GuiGraphics g, CustomComboStateS2C s) {
        int y = py + 23;
        int x = px + 10;
        x += GalaxyUi.zeni(g, s.zeni, x, y, 0xFFFFD54A) + 10;
        Component tp = Component.m_237110_("evsatec.combos.custom.ui.tp", Numbers.full(s.tp));
        g.m_280614_(f_96547_, tp, x, y, 0xFF7FE0FF, true);

        Component count = Component.m_237110_("evsatec.combos.custom.ui.count", s.combos.size(), s.maxCombos);
        int right = px + pw - 10;
        g.m_280614_(f_96547_, count, right - f_96547_.m_92852_(count), y,
                s.combos.size() >= s.maxCombos ? 0xFFFFD54A : 0xFF8A8AA0, true);

        if (!s.enabled || !s.engine) {
            Component warn = Component.m_237115_(!s.enabled
                    ? "evsatec.combos.custom.ui.disabled" : "evsatec.combos.custom.ui.engine_off");
            // Only drawn when it fits between the currencies and the count.
            int ww = f_96547_.m_92852_(warn);
            int cx = px + pw / 2;
            if (ww < pw - 220) g.m_280614_(f_96547_, warn, cx - ww / 2, y, 0xFFFF5A5A, true);
        }
    }

    /**
     * The list card leaves room below it for the 16 px New button plus a 4 px gap. Each card takes
     * CARD_H + 3 px, plus 3 px of top padding, so 4 combos make 4 * 33 + 3 = 135 px of content
     * scrolled inside h - 2.
     */
    private void list(GuiGraphics g, CustomComboStateS2C s, int mx, int my) {
        int newH = 16;
        int top = listY;
        int h = listH - newH - 4;
        GalaxyUi.card(g, listX, top, listW, h, 0x80101018, 0x30FFFFFF);

        int content = s.combos.size() * (CARD_H + 3) + 3;
        listScroll.setContent(content, h - 2);

        if (s.combos.isEmpty()) {
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.combos.custom.ui.empty"),
                    listX + 6, top + 6, listW - 12, 0xFF8A8AA0);
        } else {
            // The scissor must be closed at the end of this branch, or everything drawn afterwards
            // would be clipped to the list.
            g.m_280588_(listX + 1, top + 1, listX + listW - 1, top + h - 1);
            // Gives the widgets the same vertical band as the scissor. unclip undoes it before the
            // New button registers.
            ui.clip(top + 1, top + h - 1);
            int y = top + 3 - listScroll.offset();
            // Whole seconds since the state arrived, subtracted from each card's readyIn
            // countdown.
            long elapsed = (System.currentTimeMillis() - stateAt) / 1000L;
            for (CustomComboStateS2C.Entry e : s.combos) {
                // Only cards that overlap the visible band are drawn and registered.
                if (y + CARD_H >= top && y <= top + h) {
                    drawCard(g, s, e, listX + 3, y, listW - 9, mx, my, elapsed);
                }
                y += CARD_H + 3;
            }
            ui.unclip();
            g.m_280618_();
            listScroll.drawBar(g, listX + listW - 4, top + 2, h - 4);
        }

        // New is allowed only while the feature is enabled and a slot is free. Its colour marks
        // whether a new draft is already open.
        boolean canNew = s.enabled && s.combos.size() < s.maxCombos;
        Component label = Component.m_237115_("evsatec.combos.custom.ui.new");
        ui.button(g, listX, top + h + 4, listW, newH, label, selected.isEmpty() ? 0xFF7CFC72 : ACCENT, canNew, mx, my, () -> {
            newDraft();
            // Focuses the name box, so the player can type a name right away.
            if (nameBox != null) m_7522_(nameBox);
        });
        if (!canNew && ui.hover(mx, my, listX, top + h + 4, listW, newH)) {
            ui.tooltip(List.of(Component.m_237110_("evsatec.combos.custom.msg.full", s.maxCombos)));
        }
    }

    /**
     * Shows one combo as a card. It has a colour stripe for the finisher, the level at the right,
     * the name clipped to leave room for the level and any status dot, and a second row with the
     * input and either a countdown or damage and cooldown. For example, readyIn 30 with elapsed 12
     * shows a ready-in value of 18; from elapsed 30 onward it shows the scaled multiplier and
     * cooldown.
     */
    private void drawCard(GuiGraphics g, CustomComboStateS2C s, CustomComboStateS2C.Entry e,
                          int x, int y, int w, int mx, int my, long elapsed) {
        boolean sel = e.id().equals(selected);
        boolean hover = ui.hover(mx, my, x, y, w, CARD_H);
        // Forces full alpha onto the effect colour, which is also masked back to RGB for the
        // tooltip name.
        int color = 0xFF000000 | ComboFormula.effectColor(e.effect());
        GalaxyUi.card(g, x, y, w, CARD_H,
                sel ? 0xD02A2A44 : (hover ? 0xD0242438 : 0xC0181826),
                sel ? GalaxyColors.fade(ACCENT, 0.9f) : GalaxyColors.fade(color, hover ? 0.6f : 0.25f));
        g.m_280509_(x + 1, y + 2, x + 3, y + CARD_H - 2, color);

        Component lv = Component.m_237110_("evsatec.combos.custom.ui.level_short", e.level());
        int lvW = f_96547_.m_92852_(lv);
        g.m_280614_(f_96547_, lv, x + w - lvW - 4, y + 4, 0xFFFFB84D, true);
        boolean inactive = e.status() != 0;
        int nameW = w - lvW - 14 - (inactive ? 8 : 0);
        GalaxyUi.clipped(g, Component.m_237113_(e.name()), x + 6, y + 4, nameW, color);
        if (inactive) {
            // Status 3 gets one dot colour; every other non-zero status gets the red one.
            int dot = e.status() == 3 ? 0xFFFFD54A : 0xFFFF5A5A;
            g.m_280509_(x + w - lvW - 11, y + 6, x + w - lvW - 7, y + 10, dot);
        }

        String spaced = ComboFormula.spaced(e.input());
        g.m_280056_(f_96547_, spaced, x + 6, y + 16, 0xFF8A8AA0, false);
        long left = Math.max(0L, e.readyIn() - elapsed);
        Component stats = left > 0L
                ? Component.m_237110_("evsatec.combos.custom.ui.ready_in", left)
                : Component.m_237113_(mult(e.mult() * s.params.damageScale) + " · " + e.cooldown() + "s");
        int sw = f_96547_.m_92852_(stats);
        // Right-aligns the stats, but never lets them start before the end of the input text plus
        // 4 px.
        int sx = Math.max(x + 6 + f_96547_.m_92895_(spaced) + 4, x + w - sw - 4);
        g.m_280614_(f_96547_, stats, sx, y + 16, left > 0L ? 0xFFFFD54A : 0xFFF2F2F7, false);

        // Clicking anywhere on the card loads that entry, which discards any unsaved draft
        // changes.
        ui.hit(x, y, w, CARD_H, () -> load(e));
        if (hover) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237113_(e.name()).m_130938_(st -> st.m_178520_(color & 0xFFFFFF)));
            tip.add(inputText(e.input()));
            Component status = statusText(s, e);
            if (status != null) tip.add(status);
            ui.tooltip(tip);
        }
    }

    /**
     * Lays out the editor column top to bottom: a header, the name, the input chips, the token
     * buttons, three selectors, the preview, and the problem line. The cost row and the action
     * buttons are pinned to the bottom instead of following on.
     */
    private void editor(GuiGraphics g, CustomComboStateS2C s, int mx, int my) {
        CustomComboStateS2C.Entry e = current();
        boolean editing = e != null;
        int x = rx;
        int w = rw;
        int bottom = py + ph - 8;

        GalaxyUi.card(g, x, listY, w, bottom - listY, 0x80101018, 0x30FFFFFF);
        x += 6;
        w -= 12;

        // Leftover height is spread as gaps between the rows.
        int rows = 140; // total height of the fixed rows
        // Nine gaps share the leftover height, clamped to 1..6 px. A height of 250 gives (250 - 5
        // - 140 - 36) / 9 = 7, which is clamped to 6; a height of 190 gives 1.
        int gap = Mth.m_14045_((bottom - listY - 5 - rows - 36) / 9, 1, 6);
        int y = listY + 5;
        boolean on = s.enabled;

        // Header line: the combo being edited and its level.
        if (editing) {
            Component head = Component.m_237110_("evsatec.combos.custom.ui.editing",
                    Component.m_237113_(e.name()).m_130938_(st -> st.m_178520_(ComboFormula.effectColor(e.effect()))),
                    e.level(), s.params.maxLevel);
            GalaxyUi.clipped(g, head, x, y, w - 4, 0xFFF2F2F7);
            // The author is shown only when the header leaves at least 80 px spare.
            if (!e.author().isEmpty() && f_96547_.m_92852_(head) + 80 < w) {
                Component by = Component.m_237110_("evsatec.combos.custom.ui.by", e.author());
                g.m_280614_(f_96547_, by, x + w - f_96547_.m_92852_(by), y, 0xFF5A5A70, false);
            }
        } else {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.combos.custom.ui.new_title"), x, y, w, 0xFF7CFC72);
        }
        y += 12 + gap;

        // [2] name
        g.m_280614_(f_96547_, Component.m_237115_("evsatec.combos.custom.ui.name"), x, y + 3, 0xFF8A8AA0, false);
        int boxX = x + 54;
        // The row card's border switches to the accent colour while the name box has focus.
        GalaxyUi.card(g, boxX, y, w - 54, ROW_H, 0xC0101018, nameBox != null && nameBox.m_93696_() ? ACCENT : 0x50FFFFFF);
        if (nameBox != null) {
            // The box follows its row, whose y depends on gap, so it is moved and resized every
            // frame. Its enabled flag is tied to s.enabled.
            nameBox.m_252865_(boxX + 4);
            nameBox.m_253211_(y + 3);
            nameBox.m_93674_(Math.max(20, w - 62));
            nameBox.f_93623_ = on;
        }
        y += ROW_H + gap;

        // [3] input composer: the composed string as styled chips + the key buttons that build it.
        g.m_280614_(f_96547_, Component.m_237115_("evsatec.combos.custom.ui.input"), x, y + 4, 0xFF8A8AA0, false);
        String input = draftInput.toString();
        int cx = x + 54;
        if (input.isEmpty()) {
            g.m_280614_(f_96547_, Component.m_237115_("evsatec.combos.custom.ui.input_hint"), cx, y + 4, 0xFF5A5A70, false);
        } else {
            // Each token is drawn as a 15 px chip, with chips 17 px apart.
            for (int i = 0; i < input.length(); i++) {
                char ch = input.charAt(i);
                int c = tokenColor(ch);
                GalaxyUi.card(g, cx, y, 15, 15, 0xE0101018, GalaxyColors.fade(c, 0.8f));
                g.m_280509_(cx + 1, y + 13, cx + 14, y + 14, GalaxyColors.fade(c, 0.45f));
                g.m_280056_(f_96547_, String.valueOf(ch), cx + 5, y + 4, c, true);
                if (ui.hover(mx, my, cx, y, 15, 15)) {
                    ui.tooltip(List.of(Component.m_237115_(ComboFormula.tokenKey(ch))));
                }
                cx += 17;
            }
        }
        Component len = Component.m_237113_(input.length() + "/" + s.params.maxTokens);
        // The count turns to the warning colour while the length is outside minTokens..maxTokens.
        boolean lenOk = input.length() >= s.params.minTokens && input.length() <= s.params.maxTokens;
        g.m_280614_(f_96547_, len, x + w - f_96547_.m_92852_(len), y + 4, lenOk ? 0xFF8A8AA0 : 0xFFFFD54A, false);
        y += 16 + gap;

        int bx = x + 54;
        // Token buttons are disabled at maxTokens, which matches the cap the key handler applies.
        boolean canAdd = on && input.length() < s.params.maxTokens;
        for (int i = 0; i < "PKUCR".length(); i++) {
            char ch = "PKUCR".charAt(i);
            ui.button(g, bx, y, 18, ROW_H, Component.m_237113_(String.valueOf(ch)), tokenColor(ch), canAdd, mx, my,
                    () -> draftInput.append(ch));
            if (ui.hover(mx, my, bx, y, 18, ROW_H)) {
                ui.tooltip(List.of(Component.m_237115_(ComboFormula.tokenKey(ch)),
                        Component.m_237110_("evsatec.combos.custom.ui.key_hint", String.valueOf(ch))
                                .m_130940_(ChatFormatting.DARK_GRAY)));
            }
            bx += 20;
        }
        // Backspace and Clear share this condition: they need a non-empty input and the feature
        // enabled.
        boolean canBack = on && input.length() > 0;
        ui.button(g, bx + 4, y, 20, ROW_H, BACK, 0xFF8A8AA0, canBack, mx, my,
                () -> draftInput.setLength(Math.max(0, draftInput.length() - 1)));
        // Clear button sized to its label; left out when it does not fit.
        Component clear = Component.m_237115_("evsatec.combos.custom.ui.clear");
        // The width is the label plus 10, limited by the space left after the backspace button.
        // The button is skipped when even that does not fit.
        int clW = Math.min(f_96547_.m_92852_(clear) + 10, Math.max(20, x + w - (bx + 28)));
        if (bx + 28 + clW <= x + w) {
            ui.button(g, bx + 28, y, clW, ROW_H, clear, 0xFF8A8AA0, canBack, mx, my, () -> draftInput.setLength(0));
        }
        y += ROW_H + gap;

        // [4] finisher
        List<String> effects = effects(s, e);
        Component effLabel = effectName(draftEffect);
        selector(g, x, y, w, Component.m_237115_("evsatec.combos.custom.ui.finisher"), effLabel,
                on && effects.size() > 1, mx, my,
                () -> draftEffect = cycle(effects, draftEffect, -1), () -> draftEffect = cycle(effects, draftEffect, 1),
                List.of(effLabel, Component.m_237115_(ComboFormula.effectKey(draftEffect) + ".desc").m_130940_(ChatFormatting.GRAY)));
        y += ROW_H + gap;

        // [5] animation
        List<String> anims = anims(s, e);
        selector(g, x, y, w, Component.m_237115_("evsatec.combos.custom.ui.anim"), animName(draftAnim),
                on && anims.size() > 1, mx, my,
                () -> draftAnim = cycle(anims, draftAnim, -1), () -> draftAnim = cycle(anims, draftAnim, 1),
                List.of(Component.m_237115_("evsatec.combos.custom.ui.anim.tip")));
        y += ROW_H + gap;

        // [6] ki
        List<String> kis = kis(s, e);
        // A synced Ki gets its own colour and an equipped or unequipped marker. An unsynced id
        // falls back to the combo's stored Ki name, but only when it is the Ki already saved on
        // this combo; otherwise the raw id is shown.
        CustomComboStateS2C.Ki k = ki(s, draftKi);
        MutableComponent kiLabel;
        if (draftKi.isEmpty()) {
            kiLabel = Component.m_237115_("evsatec.combos.custom.ui.none");
        } else if (k != null) {
            kiLabel = kiText(k.name()).m_130938_(st -> st.m_178520_(k.color() & 0xFFFFFF));
        } else {
            // Ki not in the synced list: prefer the combo's own Ki name when it is the one selected.
            kiLabel = kiText(e != null && draftKi.equals(e.ki()) && !e.kiName().isEmpty() ? e.kiName() : draftKi);
        }
        if (k != null) kiLabel = Component.m_237113_(k.equipped() ? "● " : "○ ").m_130940_(k.equipped() ? ChatFormatting.GREEN : ChatFormatting.GRAY).m_7220_(kiLabel);
        List<Component> kiTip = new ArrayList<>();
        kiTip.add(Component.m_237115_(s.kiAllowed ? "evsatec.combos.custom.ui.ki.tip" : "evsatec.combos.custom.ui.ki.off"));
        if (s.kiRequired) kiTip.add(Component.m_237115_("evsatec.combos.custom.ui.ki.required").m_130940_(ChatFormatting.GOLD));
        // The Ki row also stays disabled while the server sets kiAllowed to false.
        selector(g, x, y, w, Component.m_237115_("evsatec.combos.custom.ui.ki"), kiLabel,
                on && s.kiAllowed && kis.size() > 1, mx, my,
                () -> draftKi = cycle(kis, draftKi, -1), () -> draftKi = cycle(kis, draftKi, 1), kiTip);
        y += ROW_H + gap;

        // [7] live preview at the current level
        int level = editing ? e.level() : 1;
        int n = Math.max(input.length(), 1);
        double m = s.params.mult(n, draftEffect, level) * s.params.damageScale;
        int cd = s.params.cooldown(input.length(), draftEffect);
        double power = s.params.power(draftEffect, level);
        GalaxyUi.card(g, x, y, w, 32, 0xA0181826, GalaxyColors.fade(ComboFormula.effectColor(draftEffect) | 0xFF000000, 0.5f));

        Component dmg = Component.m_237110_("evsatec.combos.custom.ui.damage",
                Component.m_237113_(mult(m)).m_130940_(ChatFormatting.RED), level);
        g.m_280614_(f_96547_, dmg, x + 6, y + 5, 0xFFF2F2F7, false);
        Component cdText = Component.m_237110_("evsatec.combos.custom.ui.cooldown", cd);
        g.m_280614_(f_96547_, cdText, x + w - f_96547_.m_92852_(cdText) - 6, y + 5, 0xFFF2F2F7, false);
        // Below maxLevel, this shows the multiplier at the next level and at the maximum level; at
        // maxLevel it shows the maxed label instead.
        Component next = level < s.params.maxLevel
                ? Component.m_237110_("evsatec.combos.custom.ui.next",
                Component.m_237113_(mult(s.params.mult(n, draftEffect, level + 1) * s.params.damageScale)).m_130940_(ChatFormatting.GREEN),
                Component.m_237113_(mult(s.params.mult(n, draftEffect, s.params.maxLevel) * s.params.damageScale)),
                s.params.maxLevel)
                : Component.m_237115_("evsatec.combos.custom.ui.maxed");
        // Leaves room for the power readout on the right.
        GalaxyUi.clipped(g, next, x + 6, y + 18, w - 70, 0xFF8A8AA0);
        // The power readout is left out for the "none" finisher.
        if (!"none".equals(draftEffect)) {
            Component pw2 = Component.m_237110_("evsatec.combos.custom.ui.power", String.format(Locale.ROOT, "%.2f", power));
            g.m_280614_(f_96547_, pw2, x + w - f_96547_.m_92852_(pw2) - 6, y + 18, 0xFF8A8AA0, false);
        }
        if (ui.hover(mx, my, x, y, w, 32)) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.combos.custom.ui.formula.tip")));
        }
        y += 32 + gap;

        // [8] the first problem found, then the action bar.
        Problem problem = problem(s, e);
        if (problem != null) {
            GalaxyUi.clipped(g, problem.text, x, y, w, problem.color);
            // The full text is offered as a tooltip only when it was clipped.
            if (ui.hover(mx, my, x, y, w, 10) && f_96547_.m_92852_(problem.text) > w) {
                ui.tooltip(List.of(problem.text));
            }
        }
        y += 10 + gap;

        // The cost and button rows are pinned to the bottom of the frame.
        int by = bottom - 6 - 16;
        int costY = by - 12;
        buttons(g, s, e, problem, x, w, costY, by, mx, my);
    }

    /**
     * Only a blocking problem disables Create and Save; a warning is displayed but lets the action
     * go through.
     */
    private record Problem(Component text, boolean blocking, int color) {
        static Problem error(Component c) { return new Problem(c, true, 0xFFFF5A5A); }
        static Problem warn(Component c) { return new Problem(c, false, 0xFFFFD54A); }
    }

    /** The first issue with the current draft, or null when there is none. */
    @Nullable
    private Problem problem(CustomComboStateS2C s, @Nullable CustomComboStateS2C.Entry e) {
        // Checks run in a fixed order and the first one that matches is returned. The length and
        // duplicate checks are skipped when the input equals the saved combo's input, so a combo
        // saved under other limits can still be renamed. Status warnings apply only while the
        // input and Ki are unchanged. An overlap is a prefix or suffix match: for a master "PKU"
        // and a draft "PK", "PKU".startsWith("PK") produces a non-blocking hint.
        String input = draftInput.toString();
        boolean sameInput = e != null && e.input().equals(input);
        // An empty new draft reports the start hint as blocking, in a neutral grey rather than the
        // error colour.
        if (e == null && draftName.trim().isEmpty() && input.isEmpty()) {
            return new Problem(Component.m_237115_("evsatec.combos.custom.ui.start_hint"), true, 0xFF8A8AA0);
        }
        if (draftName.trim().length() < 2) return Problem.error(Component.m_237115_("evsatec.combos.custom.msg.name_short"));
        if (!sameInput && (input.length() < s.params.minTokens || input.length() > s.params.maxTokens)) {
            return Problem.error(Component.m_237110_("evsatec.combos.custom.msg.input_len", s.params.minTokens, s.params.maxTokens));
        }
        if (!sameInput) {
            for (CustomComboStateS2C.Entry o : s.combos) {
                // The combo being edited is skipped, so it never collides with itself.
                if (e != null && o.id().equals(e.id())) continue;
                if (o.input().equals(input)) return Problem.error(Component.m_237110_("evsatec.combos.custom.msg.same_own", o.name()));
            }
            for (CustomComboStateS2C.MasterInput m : s.masters) {
                if (m.input().equals(input)) return Problem.error(Component.m_237110_("evsatec.combos.custom.msg.same_master", masterName(m)));
            }
        }
        if (e != null && sameInput && e.status() != 0 && e.ki().equals(draftKi)) {
            Component st = statusText(s, e);
            if (st != null) return Problem.warn(st);
        }
        if (!draftKi.isEmpty() && s.kiRequired) {
            CustomComboStateS2C.Ki k = ki(s, draftKi);
            // Only a synced Ki reported as unequipped triggers this warning.
            if (k != null && !k.equipped()) {
                return Problem.warn(Component.m_237110_("evsatec.combos.custom.ui.warn_unequipped", kiText(k.name())));
            }
        }
        for (CustomComboStateS2C.MasterInput m : s.masters) {
            if (m.input().isEmpty() || input.isEmpty() || m.input().equals(input)) continue;
            if (m.input().endsWith(input) || input.endsWith(m.input())
                    || m.input().startsWith(input) || input.startsWith(m.input())) {
                return new Problem(Component.m_237110_("evsatec.combos.custom.ui.warn_overlap", masterName(m)),
                        false, 0xFF7FE0FF);
            }
        }
        return null;
    }

    /**
     * Without a key, the literal name is used; with a key, the name serves as the untranslated
     * fallback.
     */
    private static Component masterName(CustomComboStateS2C.MasterInput m) {
        return m.nameKey().isEmpty() ? Component.m_237113_(m.name()) : Component.m_264568_(m.nameKey(), m.name());
    }

    /**
     * Statuses 1 and 2 show the entry's note. Statuses 3 and 4 show the Ki name, falling back to
     * the Ki id when the name is empty. Status 0, and any other value, gives null.
     */
    @Nullable
    private Component statusText(CustomComboStateS2C s, CustomComboStateS2C.Entry e) {
        return switch (e.status()) {
            case 1 -> Component.m_237110_("evsatec.combos.custom.ui.status.master", e.note())
                    .m_130940_(ChatFormatting.RED);
            case 2 -> Component.m_237110_("evsatec.combos.custom.ui.status.own", e.note())
                    .m_130940_(ChatFormatting.RED);
            case 3 -> Component.m_237110_("evsatec.combos.custom.ui.status.unequipped",
                    kiText(e.kiName().isEmpty() ? e.ki() : e.kiName())).m_130940_(ChatFormatting.GOLD);
            case 4 -> Component.m_237110_("evsatec.combos.custom.ui.status.missing",
                    kiText(e.kiName().isEmpty() ? e.ki() : e.kiName())).m_130940_(ChatFormatting.RED);
            default -> null;
        };
    }

    /**
     * The name is compared after trimming, so adding spaces alone does not make the draft dirty.
     */
    private boolean dirty(CustomComboStateS2C.Entry e) {
        return deep(e) || !draftName.trim().equals(e.name());
    }

    /** Changes beyond the name: input, animation, finisher or Ki — these cost the edit fee. */
    private boolean deep(CustomComboStateS2C.Entry e) {
        // The name is excluded here, so a rename on its own is priced at zero in the edit cost.
        return !draftInput.toString().equals(e.input())
                || !draftAnim.equals(e.anim())
                || !draftEffect.equals(e.effect())
                || !draftKi.equals(e.ki());
    }

    /**
     * A new draft gets a single full-width Create button, which needs a free slot and enough zeni
     * and TP. An existing combo gets Save, Upgrade and Delete. Each takes (w - 8) / 3, and Delete
     * also takes any rounding remainder: with w = 202, third = 64, and Delete starts at x + 136
     * with width 66.
     */
    private void buttons(GuiGraphics g, CustomComboStateS2C s, @Nullable CustomComboStateS2C.Entry e,
                         @Nullable Problem problem, int x, int w, int costY, int by, int mx, int my) {
        boolean on = s.enabled;
        boolean blocked = problem != null && problem.blocking;

        if (e == null) {
            cost(g, x, costY, w, Component.m_237115_("evsatec.combos.custom.ui.cost_create"),
                    s.createZeni, s.createTp, s);
            boolean can = on && !blocked && s.combos.size() < s.maxCombos
                    && s.zeni >= s.createZeni && s.tp >= s.createTp;
            ui.button(g, x, by, w, 16, Component.m_237115_("evsatec.combos.custom.ui.create"),
                    0xFF7CFC72, can, mx, my, this::submit);
            return;
        }

        boolean dirty = dirty(e);
        boolean deep = deep(e);
        boolean maxed = e.level() >= s.params.maxLevel;

        if (dirty) {
            // Pending changes show the edit cost instead of the upgrade cost.
            cost(g, x, costY, w, Component.m_237115_("evsatec.combos.custom.ui.cost_edit"),
                    deep ? s.editZeni : 0L, 0L, s);
        } else if (!maxed) {
            cost(g, x, costY, w, Component.m_237110_("evsatec.combos.custom.ui.cost_upgrade", e.level() + 1),
                    e.upZeni(), e.upTp(), s);
        } else {
            g.m_280614_(f_96547_, Component.m_237115_("evsatec.combos.custom.ui.maxed"), x, costY, 0xFFFFB84D, false);
        }

        int third = (w - 8) / 3;

        // Zeni is checked only for deep changes, because a rename alone is free.
        boolean canSave = on && dirty && !blocked && (!deep || s.zeni >= s.editZeni);
        ui.button(g, x, by, third, 16, Component.m_237115_("evsatec.combos.custom.ui.save"),
                ACCENT, canSave, mx, my, this::submit);

        // Upgrading needs a clean draft, so an upgrade request can never leave unsaved edits
        // behind.
        boolean canUp = on && !dirty && !maxed && s.zeni >= e.upZeni() && s.tp >= e.upTp();
        Component up = maxed ? Component.m_237115_("evsatec.combos.custom.ui.maxed_short")
                : Component.m_237110_("evsatec.combos.custom.ui.upgrade", e.level() + 1);
        ui.button(g, x + third + 4, by, third, 16, up, 0xFF7CFC72, canUp, mx, my,
                () -> CustomComboClient.send(CustomComboC2S.of((byte) 4, e.id())));
        if (dirty && !maxed && ui.hover(mx, my, x + third + 4, by, third, 16)) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.combos.custom.ui.save_first")));
        }

        // armed is evaluated while drawing and captured by the lambda, so the click does what the
        // label says. The first click arms the button; a second click within CONFIRM_MS sends the
        // delete. This button does not depend on s.enabled.
        boolean armed = e.id().equals(confirmDelete) && System.currentTimeMillis() - confirmAt < CONFIRM_MS;
        Component del = Component.m_237115_(armed ? "evsatec.combos.custom.ui.delete_confirm" : "evsatec.combos.custom.ui.delete");
        int dx = x + (third + 4) * 2;
        ui.button(g, dx, by, x + w - dx, 16, del, 0xFFFF5A5A, true, mx, my, () -> {
            if (armed) {
                confirmDelete = "";
                CustomComboClient.send(CustomComboC2S.of((byte) 5, e.id()));
            } else {
                confirmDelete = e.id();
                confirmAt = System.currentTimeMillis();
            }
        });
        if (ui.hover(mx, my, dx, by, x + w - dx, 16)) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.combos.custom.ui.delete.tip")));
        }
    }

    /**
     * Draws a cost label followed by its amounts. A cost with neither zeni nor TP above 0 shows
     * "free". Each amount is coloured by whether the player can afford it, and TP is drawn only
     * when at least 20 px of width remain.
     */
    private void cost(GuiGraphics g, int x, int y, int w, Component label, long zeni, long tp, CustomComboStateS2C s) {
        g.m_280614_(f_96547_, label, x, y, 0xFF8A8AA0, false);
        int cx = x + f_96547_.m_92852_(label) + 4;
        if (zeni <= 0L && tp <= 0L) {
            g.m_280614_(f_96547_, Component.m_237115_("evsatec.combos.custom.cost.free"), cx, y, 0xFF7CFC72, false);
            return;
        }
        if (zeni > 0L) {
            cx += GalaxyUi.zeni(g, zeni, cx, y, s.zeni >= zeni ? 0xFFFFD54A : 0xFFFF5A5A) + 8;
        }
        if (tp > 0L && cx < x + w - 20) {
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.combos.custom.ui.tp", Numbers.full(tp)),
                    cx, y, x + w - cx, s.tp >= tp ? 0xFF7FE0FF : 0xFFFF5A5A);
        }
    }

    /**
     * Draws a label, then the value between previous and next arrows. The value is centred, or
     * clipped when it is wider than the box. While enabled, clicking the value does the same as
     * the next arrow.
     */
    private void selector(GuiGraphics g, int x, int y, int w, Component label, Component value,
                          boolean enabled, int mx, int my,
                          Runnable prev, Runnable next, List<Component> tip) {
        g.m_280614_(f_96547_, label, x, y + 3, 0xFF8A8AA0, false);
        int sx = x + 54;
        int sw = w - 54;
        ui.button(g, sx, y, ROW_H, ROW_H, PREV, ACCENT, enabled, mx, my, prev);
        ui.button(g, sx + sw - ROW_H, y, ROW_H, ROW_H, NEXT, ACCENT, enabled, mx, my, next);
        int vx = sx + ROW_H + 2;
        int vw = sw - ROW_H * 2 - 4;
        boolean hover = ui.hover(mx, my, vx, y, vw, ROW_H);
        GalaxyUi.card(g, vx, y, vw, ROW_H, hover ? 0xD0202030 : 0xC0101018, 0x40FFFFFF);
        int tw = f_96547_.m_92852_(value);
        if (tw > vw - 6) GalaxyUi.clipped(g, value, vx + 3, y + 3, vw - 6, 0xFFF2F2F7);
        else g.m_280614_(f_96547_, value, vx + (vw - tw) / 2, y + 3, 0xFFF2F2F7, false);
        if (enabled) ui.hit(vx, y, vw, ROW_H, next); // clicking the value cycles forward
        if (hover && tip != null && !tip.isEmpty()) ui.tooltip(tip);
    }

    /**
     * The alpha rises over 120 ms, stays at 1 until TOAST_MS, then falls over 400 ms: age 60 gives
     * 0.5, and age 3800 gives 1 - 200 / 400 = 0.5. Below 0.1 nothing is drawn. The transform is
     * pushed and shifted 300 along z so the toast covers the other widgets, then it is popped.
     */
    private void renderToast(GuiGraphics g) {
        long age = System.currentTimeMillis() - toastAt;
        if (toastAt == 0L || age > TOAST_MS + 400L) return;
        float a = age < 120L ? age / 120f : (age > TOAST_MS ? 1f - (age - TOAST_MS) / 400f : 1f);
        if (a < 0.1f) return;
        int w = Math.min(pw - 40, 260);
        int x = px + (pw - w) / 2;
        // The height counts wrapped lines at 10 px each, with at least one line.
        int lines = Math.max(1, GalaxyUi.wrappedHeight(toast, w - 14) / 10);
        int h = lines * 10 + 6;
        int y = py + ph - h - 34;
        int color = toastOk ? 0xFF7CFC72 : 0xFFFF5A5A;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        GalaxyUi.card(g, x, y, w, h, GalaxyColors.fade(0xF0101018, a), GalaxyColors.fade(color, 0.6f * a));
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, GalaxyColors.fade(color, a));
        GalaxyUi.wrapped(g, toast, x + 8, y + 4, w - 14, GalaxyColors.fade(0xFFF2F2F7, a));
        g.m_280168_().m_85849_();
    }

    // ---- actions -----------------------------------------------------------------------------------

    private void submit() {
        // Nothing is sent before state exists. An empty selected id sends the create request with
        // an empty id; otherwise the update request is sent carrying the selected id. The name is
        // read straight from the box when it exists.
        CustomComboStateS2C s = CustomComboClient.state;
        if (s == null) return;
        String name = nameBox != null ? nameBox.m_94155_() : draftName;
        String input = draftInput.toString();
        if (selected.isEmpty()) {
            CustomComboClient.send(new CustomComboC2S((byte) 2, "", name, input, draftAnim, draftEffect, draftKi));
        } else {
            CustomComboClient.send(new CustomComboC2S((byte) 3, selected, name, input, draftAnim, draftEffect, draftKi));
        }
    }

    // ---- input -------------------------------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Clicking outside the name box drops its focus.
        if (nameBox != null && nameBox.m_93696_()
                && !GalaxyUi.inside(mx, my, nameBox.m_252754_() - 4, nameBox.m_252907_() - 3, nameBox.m_5711_() + 8, ROW_H)) {
            // The check uses the box's row card, which is 4 px left of the box and 3 px above it.
            nameBox.m_93692_(false);
            m_7522_(null);
        }
        // Child widgets get the click first. Only the left button then reaches the registered hit
        // areas.
        if (super.m_6375_(mx, my, button)) return true;
        if (button != 0) return false;
        return ui.click(mx, my);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // This area also covers the New button strip below the list card. One unit of delta is
        // passed with a step of 18.
        if (GalaxyUi.inside(mx, my, listX, listY, listW, listH)) {
            listScroll.scroll(delta, 18);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter is always consumed and only drops the name box's focus. While the name box is not
        // focused and the feature is enabled, the P, K, U, C and R keys append tokens up to
        // maxTokens, and backspace removes the last one. Everything else, including all typing
        // into the box, goes to the base handler.
        boolean typing = nameBox != null && nameBox.m_93696_();
        CustomComboStateS2C s = CustomComboClient.state;
        if (keyCode == 257 || keyCode == 335) {
            if (typing) {
                nameBox.m_93692_(false);
                m_7522_(null);
            }
            return true; // Enter only leaves the name box
        }
        if (!typing && s != null && s.enabled) {
            int idx = switch (keyCode) {
                case 80 -> 0; // P
                case 75 -> 1; // K
                case 85 -> 2; // U
                case 67 -> 3; // C
                case 82 -> 4; // R
                default -> -1;
            };
            if (idx >= 0) {
                if (draftInput.length() < s.params.maxTokens) draftInput.append("PKUCR".charAt(idx));
                return true;
            }
            if (keyCode == 259) { // backspace
                if (draftInput.length() > 0) draftInput.setLength(draftInput.length() - 1);
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
