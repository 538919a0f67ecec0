/*
 * Runs a client screen for listing, creating, editing, upgrading and deleting the player's custom
 * combos, driven entirely by the snapshot in CustomComboClient.state. The draft fields hold what
 * the editor shows; load copies a server entry into them, newDraft resets them, and onState
 * reconciles them when a fresher snapshot arrives. Each render lays out the list and editor and
 * registers buttons and hit areas with the ComboWidgets instance between ui.begin and ui.end, and
 * mouse presses are passed on to ui.click. Actions leave as CustomComboC2S messages: byte 1
 * requests state, 2 creates, 3 saves an edit, 4 upgrades and 5 deletes.
 */
package com.evsatec.client.combos;

import com.evsatec.armor3d.A3Items;
import com.evsatec.client.armor3d.Armor3DModels;
import com.evsatec.client.realms.RealmClient;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.combos.ComboFormula;
import com.evsatec.combos.CustomComboC2S;
import com.evsatec.combos.CustomComboStateS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Custom combo editor: the player's combos listed on the left, and an editor
 * on the right (name, input, finisher, animation, realm trigger, extra, Ki,
 * live formula). A combo is either <em>selected</em> or being created.
 * <p>
 * The name is an {@link EditBox}; everything else goes through
 * {@link ComboWidgets}. Pure client UI: every price and limit is enforced by
 * the server.
 */
public class ComboEditorScreen extends Screen {

    // ----- constants ------------------------------------------------------
    private static final int ACCENT = 0xFFC68CFF;
    /**
     * Height of one combo card in the list; cards are stacked CARD_H + 3 pixels apart, so the
     * scroll content and the culling test both use that step.
     */
    private static final int CARD_H = 30;
    /**
     * Shared height of editor rows: selector arrows, key buttons, the name frame, and the click
     * area kept around the name box when deciding whether a click leaves it.
     */
    private static final int ROW_H = 14;
    /** How long a delete arm stays live before it disarms. */
    private static final long CONFIRM_MS = 4_000;
    /** How long a toast stays fully visible before fading. */
    private static final long TOAST_MS = 3_600;

    /**
     * Single glyph labels for the close button and the two selector arrows.
     */
    private static final Component CLOSE = Component.m_237113_("\u00d7");
    private static final Component PREV = Component.m_237113_("\u25c0");
    private static final Component NEXT = Component.m_237113_("\u25b6");
    /** Backspace glyph. */
    private static final Component BACK = Component.m_237113_("\u232b");

    /**
     * Screen handed back when this one closes; null is passed on as it is.
     */
    @Nullable
    private final Screen parent;
    /**
     * Collects the buttons, hit areas, clip bounds and tooltips registered while rendering; mouse
     * presses are forwarded to its click method.
     */
    private final ComboWidgets ui = new ComboWidgets();
    /**
     * Scroll state of the combo list; its content height is set again every frame and wheel events
     * over the list area move it.
     */
    private final ComboWidgets.Scroll listScroll = new ComboWidgets.Scroll();
    /**
     * Created anew on every init, so it stays null until the first layout and any code touching it
     * checks for null first.
     */
    @Nullable
    private EditBox nameBox;

    /** Client-side selection: "" = drafting a brand-new combo. */
    private String selected = "";
    // The editor draft. It mirrors the selected combo until the user edits.
    private String draftName = "";
    /**
     * Compact token string, one character per key from "PKUCR"; both the on-screen keys and the
     * keyboard shortcuts append to it.
     */
    private final StringBuilder draftInput = new StringBuilder();
    private String draftAnim = "";
    /**
     * Starting finisher for a blank draft before newDraft picks one from the allowed list.
     */
    private String draftEffect = "push";
    private String draftKi = "";
    /** "" = no equipment move (a plain unlocked animation is selected instead). */
    private String draftMove = "";
    /** "" = no realm trigger. */
    private String draftRealm = "";
    /** "" = no extra ability. */
    private String draftExtra = "";

    /**
     * Id of the combo whose Delete button is armed, or "" when none; confirmAt is when it was
     * armed and is compared against CONFIRM_MS.
     */
    private String confirmDelete = "";
    private long confirmAt;

    /**
     * Toast text and outcome colour; toastAt stays 0 until the first toast, and renderToast draws
     * nothing while it is 0.
     */
    private Component toast = Component.m_237119_();
    private boolean toastOk;
    private long toastAt;

    /**
     * Time the current snapshot arrived; the list subtracts the seconds since then from each
     * combo's readyIn to count down cooldowns locally.
     */
    private long stateAt = System.currentTimeMillis();
    /**
     * Tick counter used only to send a state request every 100 ticks.
     */
    private int ticks;

    // layout (computed from the screen size each init)
    private int px, py, pw, ph;
    /**
     * List pane bounds; listH runs down to the panel's bottom margin and includes the New button
     * strip.
     */
    private int listX, listY, listW, listH;
    /**
     * Left edge and width of the editor pane, which takes the room to the right of the list.
     */
    private int rx, rw;

    /** Prefix marking an equipment move in the animation cycle. */
    private static final String MOVE = "move:";

    /**
     * Picks the combo named by focus, otherwise the first combo, otherwise a blank draft. nameBox
     * is still null here, so load and newDraft only fill draftName and init later seeds the box
     * from it.
     */
    public ComboEditorScreen(@Nullable Screen parent, String focus) {
        super(Component.m_237115_("evsatec.combos.custom.ui.title"));
        this.parent = parent;
        var s = CustomComboClient.state;
        var e = s == null ? null : entry(s, focus);
        if (e == null && s != null && !s.combos.isEmpty()) e = s.combos.get(0);
        if (e != null) load(e);
        else newDraft();
    }

    /**
     * Linear search by id; a null or empty id returns null at once, so the "" used for a new draft
     * never matches an entry.
     */
    private static @Nullable CustomComboStateS2C.Entry entry(@Nullable CustomComboStateS2C s, String id) {
        if (s == null || id == null || id.isEmpty()) return null;
        for (var e : s.combos) if (e.id().equals(id)) return e;
        return null;
    }

    /**
     * Null both while drafting a new combo and when the selected id is absent from the current
     * snapshot, and the editor treats both as creation.
     */
    private @Nullable CustomComboStateS2C.Entry current() {
        return entry(CustomComboClient.state, selected);
    }

    /**
     * Overwrites every draft field from the entry and disarms any pending delete, so clicking
     * another card discards unsaved edits without asking.
     */
    private void load(CustomComboStateS2C.Entry e) {
        selected = e.id();
        draftName = e.name();
        draftInput.setLength(0);
        draftInput.append(e.input());
        draftAnim = e.anim();
        draftEffect = e.effect();
        draftKi = e.ki();
        draftMove = e.move();
        draftRealm = e.realm();
        draftExtra = e.extra();
        confirmDelete = "";
        if (nameBox != null) nameBox.m_94144_(draftName);
    }

    /**
     * Resets to a blank creation draft. The finisher defaults to "push" when it is allowed,
     * otherwise the first allowed one, otherwise "none"; e.g. allowed effects [burst, wave] gives
     * burst, and an empty list gives "none".
     */
    private void newDraft() {
        var s = CustomComboClient.state;
        selected = "";
        draftName = "";
        draftInput.setLength(0);
        draftAnim = s == null || s.anims.isEmpty() ? "" : s.anims.get(0);
        var effects = s == null ? List.of("push") : effects(s, null);
        draftEffect = effects.contains("push") ? "push" : effects.isEmpty() ? "none" : effects.get(0);
        draftKi = "";
        draftMove = "";
        draftRealm = "";
        draftExtra = "";
        confirmDelete = "";
        if (nameBox != null) nameBox.m_94144_("");
    }

    /** A fresher state arrived. */
    void onState(CustomComboStateS2C msg) {
        // The order of the checks matters: a server focus wins outright and returns early;
        // otherwise a vanished selection falls back to the first combo or a blank draft; finally a
        // blank draft with no animation takes the first one now offered.
        stateAt = System.currentTimeMillis();
        // Jump to the combo the server points at, e.g. one just created.
        var focus = entry(msg, msg.focus);
        if (focus != null) { load(focus); return; }
        // The selected combo is gone: fall back to the first one, or a new draft.
        if (!selected.isEmpty() && entry(msg, selected) == null) {
            if (msg.combos.isEmpty()) newDraft(); else load(msg.combos.get(0));
        }
        if (selected.isEmpty() && draftAnim.isEmpty() && !msg.anims.isEmpty()) {
            draftAnim = msg.anims.get(0);
        }
    }

    /**
     * Restarting toastAt makes renderToast fade the new message in from zero even if an earlier
     * toast is still visible.
     */
    void toast(Component text, boolean ok) {
        toast = text;
        toastOk = ok;
        toastAt = System.currentTimeMillis();
    }

    // ----- option lists ---------------------------------------------------

    /**
     * The finishers the player may pick, in table order. The combo's
     * <em>current</em> finisher stays in the list even if it is no longer
     * allowed, so it never silently changes.
     */
    private List<String> effects(CustomComboStateS2C s, @Nullable CustomComboStateS2C.Entry e) {
        // Pairs each ComboFormula.EFFECTS entry with the same index in params.allowed, so allowed
        // must be at least as long as EFFECTS. The output keeps table order, and a null entry adds
        // nothing beyond the allowed ones.
        var out = new java.util.ArrayList<String>();
        for (int i = 0; i < ComboFormula.EFFECTS.length; i++) {
            var id = ComboFormula.EFFECTS[i];
            if (s.params.allowed[i] || (e != null && e.effect().equals(id))) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * The animations to cycle through: the plain unlocked ones, the combo's
     * own if it isn't among them, then every available equipment move.
     */
    private List<String> anims(CustomComboStateS2C s, @Nullable CustomComboStateS2C.Entry e) {
        // Starts from a copy of the server's list so appending never touches the snapshot.
        // Example: anims [a, b], the combo uses c, and one move m1 is available gives [a, b, c,
        // move:m1].
        var out = new java.util.ArrayList<String>(s.anims);
        if (e != null && !e.anim().isEmpty() && !out.contains(e.anim())) out.add(e.anim());
        for (var move : equipmentMoves(e)) out.add(MOVE + move);
        return out;
    }

    /** Whether the local player's gear meets the given requirements. */
    private static boolean meets(List<String> from) {
        // With no local player every requirement check fails, so the move and extra lists then
        // hold only the combo's own choice and the "" option.
        var p = Minecraft.m_91087_().f_91074_;
        if (p == null) return false;
        var reg = Armor3DModels.parsed();
        return A3Items.meets(from, reg, p.m_21205_(), Armor3DModels.fullSets(p),
                             Armor3DModels.heldModel(p.m_21205_()));
    }

    /**
     * Equipment moves whose conditions you currently meet. One that is no
     * longer met stays selectable when it is the combo's own.
     */
    private static List<String> equipmentMoves(@Nullable CustomComboStateS2C.Entry e) {
        var out = new java.util.ArrayList<String>();
        // Order follows the iteration order of the parsed comboMoves map. A move that fails meets
        // is skipped unless it is the one the edited combo already uses.
        for (var move : Armor3DModels.parsed().comboMoves.values()) {
            if (!meets(move.from()) && (e == null || !move.id().equals(e.move()))) continue;
            out.add(move.id());
        }
        // Never orphan the current selection.
        if (e != null && !e.move().isEmpty() && !out.contains(e.move())) out.add(e.move());
        return out;
    }

    /** {@code ""} then every known realm id, sorted. */
    private static List<String> realms() {
        // The TreeSet sorts the realm ids and drops duplicates; "" first makes "none" the start of
        // the cycle.
        var out = new java.util.ArrayList<String>();
        out.add("");
        out.addAll(new java.util.TreeSet<>(RealmClient.defs().keySet()));
        return out;
    }

    /** Extras whose conditions you meet, plus the current one even if you no
     *  longer do: same rule as moves and finishers. */
    private static List<String> extras(@Nullable CustomComboStateS2C.Entry e) {
        // "" leads so cycling can always return to no extra; otherwise the same filter as
        // equipmentMoves, applied to comboExtras.
        var out = new java.util.ArrayList<String>();
        out.add("");
        for (var x : Armor3DModels.parsed().comboExtras.values()) {
            if (!meets(x.from()) && (e == null || !x.id().equals(e.extra()))) continue;
            out.add(x.id());
        }
        if (e != null && !e.extra().isEmpty() && !out.contains(e.extra())) out.add(e.extra());
        return out;
    }

    /**
     * Falls back to the raw id when the move has no definition or a blank name, prefixed with an
     * aqua sword glyph.
     */
    private static MutableComponent moveName(String id) {
        var def = Armor3DModels.parsed().comboMoves.get(id);
        var name = def == null || def.name().isEmpty() ? id : def.name();
        return Component.m_237113_("\u2694 ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.WHITE));
    }

    /**
     * Empty id means no realm trigger; an unknown realm or one with a blank name shows its id.
     */
    private static MutableComponent realmName(String id) {
        if (id.isEmpty()) return Component.m_237115_("evsatec.combos.custom.ui.none");
        var def = RealmClient.def(id);
        return Component.m_237113_(def == null || def.name.isEmpty() ? id : def.name);
    }

    /**
     * Unlike moveName, a known extra's name is used even if blank; only a missing definition falls
     * back to the id.
     */
    private static MutableComponent extraName(String id) {
        if (id.isEmpty()) return Component.m_237115_("evsatec.combos.custom.ui.none");
        var def = Armor3DModels.parsed().comboExtras.get(id);
        return Component.m_237113_(def == null ? id : def.name());
    }

    /** {@code ""} then every Ki id in the server's list. */
    private List<String> kis(CustomComboStateS2C s, @Nullable CustomComboStateS2C.Entry e) {
        // "" leads for no Ki, then the server's Ki ids in their sent order.
        var out = new java.util.ArrayList<String>();
        out.add("");
        for (var k : s.kis) out.add(k.id());
        // Never orphan the current selection from the cycle.
        if (e != null && !e.ki().isEmpty() && !out.contains(e.ki())) out.add(e.ki());
        return out;
    }

    /**
     * Returns null for "" and for any id the server no longer lists, which the Ki label and the
     * warnings treat as unknown.
     */
    private static @Nullable CustomComboStateS2C.Ki ki(CustomComboStateS2C s, String id) {
        for (var k : s.kis) if (k.id().equals(id)) return k;
        return null;
    }

    /**
     * Picking a move leaves draftAnim untouched, so stepping back to a plain animation later
     * starts from the remembered one; picking a plain animation clears draftMove.
     */
    private void pickAnim(String value) {
        if (value.startsWith(MOVE)) {
            draftMove = value.substring(MOVE.length());
        } else {
            draftAnim = value;
            draftMove = "";
        }
    }

    /** Step through a list, wrapping; an unknown value jumps to the first. */
    private static String cycle(List<String> list, String current, int dir) {
        // An empty list returns current unchanged. Example with [a, b, c]: from c with dir 1,
        // floorMod(3, 3) = 0 gives a; from a with dir -1, floorMod(-1, 3) = 2 gives c; an unknown
        // value gives a in either direction.
        if (list.isEmpty()) return current;
        int i = list.indexOf(current);
        if (i < 0) return list.get(0);
        return list.get(Math.floorMod(i + dir, list.size()));
    }

    private static MutableComponent effectName(String id) {
        // The finisher's RGB from ComboFormula tints its translated name.
        int color = ComboFormula.effectColor(id);
        return Component.m_237115_(ComboFormula.effectKey(id))
            .m_130938_(s -> s.m_178520_(color));
    }

    /** Translated animation name, or "none" when unset. */
    private static MutableComponent animName(String anim) {
        // A null or empty id shows "none"; otherwise ComboFormula supplies both the key and the
        // fallback text used for it.
        if (anim == null || anim.isEmpty()) return Component.m_237115_("evsatec.combos.custom.ui.none");
        return Component.m_264568_(ComboFormula.animKey(anim), ComboFormula.animFallback(anim));
    }

    /** A Ki's label, whether it answers to a dotted key or is just a string. */
    private static MutableComponent kiText(String raw) {
        return raw.contains(".") ? Component.m_237115_(raw) : Component.m_237113_(raw);
    }

    /** "x1.37" style multiplier. */
    private static String mult(double m) {
        // Locale.ROOT keeps a dot as the decimal separator everywhere; e.g. 1.374 becomes "x1.37"
        // and 2.0 becomes "x2.00".
        return "x" + String.format(java.util.Locale.ROOT, "%.2f", m);
    }

    /** Build the input as a coloured run of token names. */
    private static MutableComponent inputText(String compact) {
        // Puts a dark grey arrow separator between tokens but not before the first; e.g. "PK"
        // reads as the P name, an arrow, then the K name, each in its token colour with the alpha
        // masked off.
        var out = Component.m_237119_();
        for (int i = 0; i < compact.length(); i++) {
            if (i > 0) out.m_7220_(Component.m_237113_(" \u203a ").m_130940_(ChatFormatting.DARK_GRAY));
            char ch = compact.charAt(i);
            int rgb = tokenColor(ch) & 0xffffff;
            out.m_7220_(Component.m_237115_(ComboFormula.tokenKey(ch))
                .m_130938_(s -> s.m_178520_(rgb)));
        }
        return out;
    }

    /**
     * ARGB colours for the five tokens; P has no case of its own and takes the default near-white.
     */
    private static int tokenColor(char ch) {
        return switch (ch) {
            case 'C' -> 0xFFFF6A5A;
            case 'K' -> 0xFFFFB84D;
            case 'R' -> 0xFF7FE0FF;
            case 'U' -> 0xFFFFE066;
            default -> 0xFFF2F2F7;
        };
    }

    // ----- lifecycle ------------------------------------------------------

    @Override
    protected void m_7856_() {
        // Example on an 854x480 screen: pw = 480, ph = 300, px = 187, py = 90; listW = clamp(172,
        // 120, 170) = 170; listX = 195, listY = 128, listH = 254; rx = 373 and rw = 286.
        pw = Math.min(this.f_96543_ - 12, 480);
        ph = Math.min(this.f_96544_ - 12, 300);
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        listX = px + 8;
        listY = py + 38;
        // Narrow: ~36% of the panel, so the editor gets the room. The name is
        // truncated on the cards instead.
        listW = Mth.m_14045_(pw * 36 / 100, 120, 170);
        listH = py + ph - 8 - listY;
        rx = listX + listW + 8;
        rw = px + pw - 8 - rx;

        // A new box replaces the old one on every init, so the text typed so far is read from the
        // old box first and carried over.
        String keep = nameBox != null ? nameBox.m_94155_() : draftName;
        // Name limit is 24 before any state arrives, otherwise the server's nameMax but never
        // below 3.
        int max = CustomComboClient.state == null ? 24 : Math.max(3, CustomComboClient.state.nameMax);
        var box = new EditBox(this.f_96547_, rx + 60, listY + 22, Math.max(40, rw - 66), 10,
            Component.m_237115_("evsatec.combos.custom.ui.name_hint"));
        box.m_94182_(false);
        box.m_94199_(max);
        box.m_94202_(0xffffff);
        box.m_94153_(v -> v.indexOf('\u00a7') < 0); // no formatting codes in a combo name
        box.m_257771_(Component.m_237115_("evsatec.combos.custom.ui.name_hint")
            .m_130938_(st -> st.m_178520_(0x6a6a80))); // faint placeholder
        box.m_94144_(keep);
        // draftName follows the value this callback receives, so dirty and problem see typed names
        // without reading the box.
        box.m_94151_(v -> draftName = v);
        nameBox = this.m_142416_(box);

        // With no snapshot yet a state request goes out right away, and render shows the loading
        // text until onState or a new state fills it.
        if (CustomComboClient.state == null) {
            CustomComboClient.send(CustomComboC2S.of((byte) 1));
        }
    }

    @Override
    public void m_86600_() {
        // Every 100th tick re-requests the state, which keeps cooldown countdowns and wallet
        // figures from drifting for long.
        super.m_86600_();
        if (nameBox != null) nameBox.m_94120_();
        // Refresh the state every 100 ticks.
        if (++ticks % 100 == 0) CustomComboClient.send(CustomComboC2S.of((byte) 1));
    }

    @Override
    public void m_7379_() {
        // The close button calls this through a method reference; parent is handed to the client
        // as is, including null.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // ----- rendering --------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // ui.begin and ui.end bracket both render paths, so the early loading branch must call
        // ui.end itself before returning.
        ui.begin();
        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        GalaxyUi.panel(g, px, py, pw, ph, 18, ACCENT, 0xFFFFB84D, 1f);

        GalaxyUi.centered(g, GalaxyUi.bold(this.f_96539_), px + pw / 2, py + 5, 0xFFF2F2F7);
        ui.button(g, px + pw - 15, py + 4, 11, 11, CLOSE, 0xFF8A8AA0, true,
            mouseX, mouseY, this::m_7379_);

        var s = CustomComboClient.state;
        if (s == null) {
            // The name box is hidden while there is no snapshot and shown again once one exists.
            if (nameBox != null) nameBox.f_93624_ = false;
            GalaxyUi.centered(g, Component.m_237115_("evsatec.combos.custom.ui.loading"),
                px + pw / 2, py + ph / 2, 0xFF8A8AA0);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            ui.end(g, mouseX, mouseY);
            return;
        }
        if (nameBox != null) nameBox.f_93624_ = true;
        // Header, list and editor are drawn first, then the screen's own widgets including the
        // name box, then the toast on top, and ui.end last.
        header(g, s);
        list(g, s, mouseX, mouseY);
        editor(g, s, mouseX, mouseY);

        super.m_88315_(g, mouseX, mouseY, partialTick);
        renderToast(g);
        ui.end(g, mouseX, mouseY);
    }

    /** Stats strip: Zeni + TP wallet on the left, slots on the right. */
    private void header(GuiGraphics g, CustomComboStateS2C s) {
        // Zeni is drawn first and its returned width plus 10 places the TP text after it.
        int y = py + 23;
        int x = px + 10;
        x += GalaxyUi.zeni(g, s.zeni, x, y, 0xFFFFD54A) + 10;
        var tp = Component.m_237110_("evsatec.combos.custom.ui.tp", Numbers.full(s.tp));
        g.m_280614_(this.f_96547_, tp, x, y, 0xFF7FE0FF, true);

        var count = Component.m_237110_("evsatec.combos.custom.ui.count", s.combos.size(), s.maxCombos);
        int right = px + pw - 10;
        // Slot count is right-aligned and turns gold once the player has no free slot.
        g.m_280614_(this.f_96547_, count, right - this.f_96547_.m_92852_(count), y,
            s.combos.size() >= s.maxCombos ? 0xFFFFD54A : 0xFF8A8AA0, true);

        // Status banner if the system is off or the engine is unavailable.
        if (!s.enabled || !s.engine) {
            var warn = Component.m_237115_(!s.enabled ? "evsatec.combos.custom.ui.disabled"
                : "evsatec.combos.custom.ui.engine_off");
            int ww = this.f_96547_.m_92852_(warn);
            int cx = px + pw / 2;
            // The banner appears only when narrower than pw - 220, which leaves room for the
            // wallet and slot count; at pw 480 it must be under 260 pixels wide.
            if (ww < pw - 220) {
                g.m_280614_(this.f_96547_, warn, cx - ww / 2, y, 0xFFFF5A5A, true);
            }
        }
    }

    private void list(GuiGraphics g, CustomComboStateS2C s, int mx, int my) {
        // newH is the New button's height; the card area leaves that plus a 4 pixel gap at the
        // bottom of the pane.
        int newH = 16;
        int top = listY;
        int h = listH - newH - 4;
        GalaxyUi.card(g, listX, top, listW, h, 0x80101018, 0x30FFFFFF);

        // Example: three combos give 3 * 33 + 3 = 102 pixels of content against a viewport of h -
        // 2.
        int content = s.combos.size() * (CARD_H + 3) + 3;
        listScroll.setContent(content, h - 2);

        if (s.combos.isEmpty()) {
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.combos.custom.ui.empty"),
                listX + 6, top + 6, listW - 12, 0xFF8A8AA0);
        } else {
            // Drawing and ui are both clipped to the card's inner area while cards are drawn, and
            // both clips are undone right after the loop so the New button is not cut off.
            g.m_280588_(listX + 1, top + 1, listX + listW - 1, top + h - 1);
            ui.clip(top + 1, top + h - 1);
            int y = top + 3 - listScroll.offset();
            // Whole seconds since the snapshot arrived, shared by every card's cooldown countdown.
            long elapsed = (System.currentTimeMillis() - stateAt) / 1000;
            for (var e : s.combos) {
                // Cards entirely above or below the visible area are skipped, but y still advances
                // so later cards keep their positions.
                if (y + CARD_H >= top && y <= top + h) {
                    card(g, s, e, listX + 3, y, listW - 9, mx, my, elapsed);
                }
                y += CARD_H + 3;
            }
            ui.unclip();
            g.m_280618_();
            listScroll.drawBar(g, listX + listW - 4, top + 2, h - 4);
        }

        // New needs the system on and a free slot; hovering the disabled button explains the slot
        // limit.
        boolean canNew = s.enabled && s.combos.size() < s.maxCombos;
        var label = Component.m_237115_("evsatec.combos.custom.ui.new");
        ui.button(g, listX, top + h + 4, listW, newH, label,
            selected.isEmpty() ? 0xFF7CFC72 : ACCENT, canNew, mx, my, () -> { newDraft(); if (nameBox != null) this.m_7522_(nameBox); });
        if (!canNew && ui.hover(mx, my, listX, top + h + 4, listW, newH)) {
            ui.tooltip(List.of(Component.m_237110_("evsatec.combos.custom.msg.full", s.maxCombos)));
        }
    }

    private void card(GuiGraphics g, CustomComboStateS2C s, CustomComboStateS2C.Entry e,
                      int x, int y, int w, int mx, int my, long elapsed) {
        // sel and hover choose the fill and frame; the selected card uses the accent frame instead
        // of the finisher colour.
        boolean sel = e.id().equals(selected);
        boolean hover = ui.hover(mx, my, x, y, w, CARD_H);

        // The card's frame and side bar take the finisher's colour.
        int color = 0xff000000 | ComboFormula.effectColor(e.effect());
        GalaxyUi.card(g, x, y, w, CARD_H,
            sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
            sel ? GalaxyColors.fade(ACCENT, 0.9f) : GalaxyColors.fade(color, hover ? 0.6f : 0.25f));
        g.m_280509_(x + 1, y + 2, x + 3, y + CARD_H - 2, color);

        // Name and level on the first line; the name is tinted with the
        // finisher's colour.
        var lv = Component.m_237110_("evsatec.combos.custom.ui.level_short", e.level());
        int lvW = this.f_96547_.m_92852_(lv);
        g.m_280614_(this.f_96547_, lv, x + w - lvW - 4, y + 4, 0xFFFFB84D, true);

        // A small dot marks an inactive combo: amber = its Ki isn't equipped,
        // red = otherwise broken.
        boolean inactive = e.status() != 0;
        // The name gets the card width minus the level text, margins and, for an inactive combo, 8
        // pixels for the status dot.
        int nameW = w - lvW - 14 - (inactive ? 8 : 0);
        GalaxyUi.clipped(g, Component.m_237113_(e.name()), x + 6, y + 4, nameW, color);
        if (inactive) {
            int dot = e.status() == 3 ? 0xFFFFD54A : 0xFFFF5A5A;
            g.m_280509_(x + w - lvW - 11, y + 6, x + w - lvW - 7, y + 10, dot);
        }

        // Input on the left, then the scaled multiplier and cooldown, or the
        // seconds until ready while it is cooling down.
        String spaced = ComboFormula.spaced(e.input());
        g.m_280056_(this.f_96547_, spaced, x + 6, y + 16, 0xFF8A8AA0, false);
        // Local countdown: e.g. readyIn 12 with the snapshot 5 seconds old shows 7; it stops at 0
        // and the stats line takes over.
        long left = Math.max(0, e.readyIn() - elapsed);
        var stats = left > 0
            ? Component.m_237110_("evsatec.combos.custom.ui.ready_in", left)
            : Component.m_237113_(mult(e.mult() * s.params.damageScale) + " \u00b7 " + e.cooldown() + "s");
        int sw = this.f_96547_.m_92852_(stats);
        // Right-aligns the stats but never lets them start before the end of the input text plus 4
        // pixels.
        int sx = Math.max(x + 6 + this.f_96547_.m_92895_(spaced) + 4, x + w - sw - 4);
        g.m_280614_(this.f_96547_, stats, sx, y + 16, left > 0 ? 0xFFFFD54A : 0xFFF2F2F7, false);

        // Clicking anywhere on a card loads it, replacing the current draft.
        ui.hit(x, y, w, CARD_H, () -> load(e));
        if (hover) {
            // Tooltip: the full name, the coloured input, and a status note
            // when it won't fire.
            var lines = new java.util.ArrayList<Component>();
            lines.add(Component.m_237113_(e.name())
                .m_130938_(st -> st.m_178520_(color & 0xffffff)));
            lines.add(inputText(e.input()));
            var status = statusText(s, e);
            if (status != null) lines.add(status);
            ui.tooltip(lines);
        }
    }

    // ----- editor ---------------------------------------------------------

    private void editor(GuiGraphics g, CustomComboStateS2C s, int mx, int my) {
        // A null entry means creating, which changes the heading, the level used by the formula,
        // and which buttons appear.
        var e = current();
        boolean editing = e != null;
        int x = rx;
        int w = rw;
        int bottom = py + ph - 8;
        GalaxyUi.card(g, x, listY, w, bottom - listY, 0x80101018, 0x30FFFFFF);
        x += 6;
        w -= 12;

        // The gap between rows shrinks to fit short panels.
        int rows = 168;
        int gap = Mth.m_14045_((bottom - listY - 5 - rows - 36) / 11, 1, 6);
        int y = listY + 5;

        boolean on = s.enabled;
        if (editing) {
            var head = Component.m_237110_("evsatec.combos.custom.ui.editing",
                Component.m_237113_(e.name()).m_130938_(st -> st.m_178520_(ComboFormula.effectColor(e.effect()))),
                e.level(), s.params.maxLevel);
            GalaxyUi.clipped(g, head, x, y, w - 4, 0xFFF2F2F7);
            // The author credit is shown only when the heading leaves at least 80 pixels free.
            if (!e.author().isEmpty() && this.f_96547_.m_92852_(head) + 80 < w) {
                var by = Component.m_237110_("evsatec.combos.custom.ui.by", e.author());
                g.m_280614_(this.f_96547_, by, x + w - this.f_96547_.m_92852_(by), y,
                    0xFF5A5A70, false);
            }
        } else {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.combos.custom.ui.new_title"), x, y, w, 0xFF7CFC72);
        }
        y += 12 + gap;

        // Name: the EditBox, framed, with its label.
        g.m_280614_(this.f_96547_, Component.m_237115_("evsatec.combos.custom.ui.name"),
            x, y + 3, 0xFF8A8AA0, false);
        // Every row puts its control 54 pixels in, after the label column.
        int boxX = x + 54;
        GalaxyUi.card(g, boxX, y, w - 54, ROW_H, 0xC0101018,
            nameBox != null && nameBox.m_93696_() ? ACCENT : 0x50FFFFFF);
        // The row's y depends on gap, which depends on the panel size, so the name box is placed
        // inside the frame again on every render.
        if (nameBox != null) {
            nameBox.m_252865_(boxX + 4);
            nameBox.m_253211_(y + 3);
            nameBox.m_93674_(Math.max(20, w - 62));
            nameBox.f_93623_ = on;
        }
        y += ROW_H + gap;

        // Input: the tokens as glyphs, built from key buttons and a clear.
        g.m_280614_(this.f_96547_, Component.m_237115_("evsatec.combos.custom.ui.input"),
            x, y + 4, 0xFF8A8AA0, false);
        String input = draftInput.toString();
        int cx = x + 54;
        // Each token is a 15 pixel tile with a coloured underline, and tiles step 17 pixels; a
        // hint replaces them when the input is empty.
        if (input.isEmpty()) {
            g.m_280614_(this.f_96547_, Component.m_237115_("evsatec.combos.custom.ui.input_hint"),
                cx, y + 4, 0xFF5A5A70, false);
        } else {
            for (int i = 0; i < input.length(); i++) {
                char ch = input.charAt(i);
                int c = tokenColor(ch);
                GalaxyUi.card(g, cx, y, 15, 15, 0xE0101018, GalaxyColors.fade(c, 0.8f));
                g.m_280509_(cx + 1, y + 13, cx + 14, y + 14, GalaxyColors.fade(c, 0.45f));
                g.m_280056_(this.f_96547_, String.valueOf(ch), cx + 5, y + 4, c, true);
                if (ui.hover(mx, my, cx, y, 15, 15)) {
                    ui.tooltip(List.of(Component.m_237115_(ComboFormula.tokenKey(ch))));
                }
                cx += 17;
            }
        }
        // The counter shows length against maxTokens and turns amber when the length is outside
        // minTokens to maxTokens.
        var len = Component.m_237113_(input.length() + "/" + s.params.maxTokens);
        boolean lenOk = input.length() >= s.params.minTokens && input.length() <= s.params.maxTokens;
        g.m_280614_(this.f_96547_, len, x + w - this.f_96547_.m_92852_(len), y + 4,
            lenOk ? 0xFF8A8AA0 : 0xFFFFD54A, false);
        y += (ROW_H + 2) + gap;

        // Keys + backspace + clear.
        int bx = x + 54;
        // Key buttons are disabled once the input reaches maxTokens, which is the only limit on
        // them; addKey applies the same cap for the keyboard.
        boolean canAdd = on && input.length() < s.params.maxTokens;
        for (int i = 0; i < "PKUCR".length(); i++) {
            char ch = "PKUCR".charAt(i);
            ui.button(g, bx, y, 18, ROW_H, Component.m_237113_(String.valueOf(ch)),
                tokenColor(ch), canAdd, mx, my, () -> draftInput.append(ch));
            if (ui.hover(mx, my, bx, y, 18, ROW_H)) {
                ui.tooltip(List.of(Component.m_237115_(ComboFormula.tokenKey(ch)),
                    Component.m_237110_("evsatec.combos.custom.ui.key_hint", String.valueOf(ch))
                        .m_130940_(ChatFormatting.DARK_GRAY)));
            }
            bx += 20;
        }
        // Backspace and Clear are both disabled on an empty input or while the system is off.
        boolean canBack = on && input.length() > 0;
        ui.button(g, bx + 4, y, 20, ROW_H, BACK, 0xFF8A8AA0, canBack, mx, my,
            () -> draftInput.setLength(Math.max(0, draftInput.length() - 1)));
        var clear = Component.m_237115_("evsatec.combos.custom.ui.clear");
        // Clear is sized to its label plus 10, capped to the room left, and drawn only when it
        // fits inside the pane.
        int clW = Math.min(this.f_96547_.m_92852_(clear) + 10, Math.max(20, x + w - (bx + 28)));
        if (bx + 28 + clW <= x + w) {
            ui.button(g, bx + 28, y, clW, ROW_H, clear, 0xFF8A8AA0, canBack, mx, my,
                () -> draftInput.setLength(0));
        }
        y += ROW_H + gap;

        // Finisher: cycle through the effects. A combo that already uses a
        // locked finisher keeps it selectable so it never silently changes.
        var effects = effects(s, e);
        var effLabel = effectName(draftEffect);
        selector(g, x, y, w, Component.m_237115_("evsatec.combos.custom.ui.finisher"), effLabel,
            on && effects.size() > 1, mx, my, () -> draftEffect = cycle(effects, draftEffect, -1),
            () -> draftEffect = cycle(effects, draftEffect, 1),
            List.of(effLabel, Component.m_237115_(ComboFormula.effectKey(draftEffect) + ".desc")
                .m_130940_(ChatFormatting.GRAY)));
        y += ROW_H + gap;

        // Animation: the unlocked animations, followed by the equipment moves.
        var anims = anims(s, e);
        // Moves carry the MOVE prefix so one list holds both kinds and cycle can find the current
        // position.
        String animNow = draftMove.isEmpty() ? draftAnim : MOVE + draftMove;
        // animNow is captured when the frame is drawn, so a click steps from the value shown at
        // that moment.
        Runnable animPrev = () -> pickAnim(cycle(anims, animNow, -1));
        Runnable animNext = () -> pickAnim(cycle(anims, animNow, 1));
        selector(g, x, y, w, Component.m_237115_("evsatec.combos.custom.ui.anim"),
            draftMove.isEmpty() ? animName(draftAnim) : moveName(draftMove),
            on && anims.size() > 1, mx, my, animPrev, animNext,
            List.of(Component.m_237115_("evsatec.combos.custom.ui.anim.tip"),
                Component.m_237115_("evsatec.combos.custom.ui.move.tip")
                    .m_130940_(ChatFormatting.AQUA)));
        y += ROW_H + gap;

        // Realm trigger; "none" leads the cycle.
        var realms = realms();
        selector(g, x, y, w, Component.m_237115_("evsatec.combos.custom.ui.realm"),
            realmName(draftRealm), on && realms.size() > 1, mx, my,
            () -> draftRealm = cycle(realms, draftRealm, -1),
            () -> draftRealm = cycle(realms, draftRealm, 1),
            List.of(Component.m_237115_("evsatec.combos.custom.ui.realm.tip")));
        y += ROW_H + gap;

        // Extra: an equipment ability whose conditions you meet, or none.
        var extras = extras(e);
        selector(g, x, y, w, Component.m_237115_("evsatec.combos.custom.ui.extra"),
            extraName(draftExtra), on && extras.size() > 1, mx, my,
            () -> draftExtra = cycle(extras, draftExtra, -1),
            () -> draftExtra = cycle(extras, draftExtra, 1),
            List.of(Component.m_237115_("evsatec.combos.custom.ui.extra.tip")));
        y += ROW_H + gap;

        // Ki: the combo's Ki, tinted with its colour when known.
        var kis = kis(s, e);
        // k is null for no Ki or a Ki the server no longer lists.
        var k = ki(s, draftKi);
        MutableComponent kiLabel;
        // An unknown Ki shows the combo's stored kiName when it is the combo's own Ki and that
        // name is not blank, otherwise the raw id.
        if (draftKi.isEmpty()) kiLabel = Component.m_237115_("evsatec.combos.custom.ui.none");
        else if (k != null) kiLabel = kiText(k.name()).m_130938_(st -> st.m_178520_(k.color() & 0xffffff));
        else kiLabel = kiText(e != null && draftKi.equals(e.ki()) && !e.kiName().isEmpty()
            ? e.kiName() : draftKi);
        // A leading marker says whether it's equipped: ● it is, ○ it isn't.
        if (k != null) {
            kiLabel = Component.m_237113_(k.equipped() ? "\u25cf " : "\u25cb ")
                .m_130940_(k.equipped() ? ChatFormatting.GREEN : ChatFormatting.GRAY)
                .m_7220_(kiLabel);
        }
        var kiTip = new java.util.ArrayList<Component>();
        // The tooltip explains why the row is disabled when Ki is not allowed, and adds a gold
        // note when Ki is required.
        kiTip.add(Component.m_237115_(s.kiAllowed ? "evsatec.combos.custom.ui.ki.tip"
            : "evsatec.combos.custom.ui.ki.off"));
        if (s.kiRequired) kiTip.add(Component.m_237115_("evsatec.combos.custom.ui.ki.required")
            .m_130940_(ChatFormatting.GOLD));
        // Besides the system switch, Ki selection also needs kiAllowed and at least one Ki beyond
        // "none".
        selector(g, x, y, w, Component.m_237115_("evsatec.combos.custom.ui.ki"),
            kiLabel, on && s.kiAllowed && kis.size() > 1, mx, my,
            () -> draftKi = cycle(kis, draftKi, -1),
            () -> draftKi = cycle(kis, draftKi, 1), kiTip);
        y += ROW_H + gap;

        // Formula panel, computed from *this* draft at its current level.
        int level = editing ? e.level() : 1;
        int n = Math.max(input.length(), 1);
        double m = s.params.mult(n, draftEffect, level) * s.params.damageScale;
        int cd = s.params.cooldown(input.length(), draftEffect);
        double power = s.params.power(draftEffect, level);
        GalaxyUi.card(g, x, y, w, 32, 0xA0181826,
            GalaxyColors.fade(ComboFormula.effectColor(draftEffect) | 0xff000000, 0.5f));
        var dmg = Component.m_237110_("evsatec.combos.custom.ui.damage",
            Component.m_237113_(mult(m)).m_130940_(ChatFormatting.RED), level);
        g.m_280614_(this.f_96547_, dmg, x + 6, y + 5, 0xFFF2F2F7, false);
        var cdText = Component.m_237110_("evsatec.combos.custom.ui.cooldown", cd);
        g.m_280614_(this.f_96547_, cdText, x + w - this.f_96547_.m_92852_(cdText) - 6, y + 5,
            0xFFF2F2F7, false);
        // Below max level the line previews the next level and the max level; at max it says so.
        var next = level < s.params.maxLevel
            ? Component.m_237110_("evsatec.combos.custom.ui.next",
                Component.m_237113_(mult(s.params.mult(n, draftEffect, level + 1) * s.params.damageScale))
                    .m_130940_(ChatFormatting.GREEN),
                Component.m_237113_(mult(s.params.mult(n, draftEffect, s.params.maxLevel) * s.params.damageScale)),
                s.params.maxLevel)
            : Component.m_237115_("evsatec.combos.custom.ui.maxed");
        GalaxyUi.clipped(g, next, x + 6, y + 18, w - 70, 0xFF8A8AA0);
        // The power figure is hidden for the "none" finisher.
        if (!"none".equals(draftEffect)) {
            var pwText = Component.m_237110_("evsatec.combos.custom.ui.power", String.format(java.util.Locale.ROOT, "%.2f", power));
            g.m_280614_(this.f_96547_, pwText, x + w - this.f_96547_.m_92852_(pwText) - 6, y + 18, 0xFF8A8AA0, false);
        }
        if (ui.hover(mx, my, x, y, w, 32)) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.combos.custom.ui.formula.tip")));
        }
        y += 32 + gap;

        // One line for the first problem with the draft, if any.
        var problem = problem(s, e);
        if (problem != null) {
            GalaxyUi.clipped(g, problem.text, x, y, w, problem.color);
            if (ui.hover(mx, my, x, y, w, 10)
                && this.f_96547_.m_92852_(problem.text) > w) {
                ui.tooltip(List.of(problem.text));
            }
        }
        y += 10 + gap;

        // Prices and the main action, pinned to the bottom of the editor so
        // they can never be pushed off-panel by the rows above.
        int by = bottom - 6 - ROW_H - 2;
        int costY = by - 12;

        buttons(g, s, e, problem, x, w, costY, by, mx, my);
    }

    /**
     * What's wrong with the draft, if anything. {@code blocking} problems
     * disable Create and Save; warnings are only shown.
     */
    private record Problem(Component text, boolean blocking, int color) {
        /**
         * Errors block saving in red; warnings only inform in amber.
         */
        static Problem error(Component text) { return new Problem(text, true, 0xFFFF5A5A); }
        static Problem warn(Component text) { return new Problem(text, false, 0xFFFFD54A); }
    }

    /**
     * Checks run in a fixed order and the first hit wins. An unchanged input skips the length and
     * duplicate checks, so a combo whose input no longer fits the current limits can still be
     * renamed or restyled.
     */
    private @Nullable Problem problem(CustomComboStateS2C s, @Nullable CustomComboStateS2C.Entry e) {
        String input = draftInput.toString();
        boolean sameInput = e != null && e.input().equals(input);
        // An empty editor is a creation that hasn't started: tell the user
        // what to do rather than showing errors for an open panel.
        if (e == null && draftName.trim().isEmpty() && input.isEmpty()) {
            // Blocking but grey: an untouched creation draft disables Create without showing an
            // error.
            return new Problem(Component.m_237115_("evsatec.combos.custom.ui.start_hint"), true, 0xFF8A8AA0);
        }

        // Trimmed so a name of spaces counts as empty; e.g. " A " has length 1 and is rejected.
        if (draftName.trim().length() < 2) {
            return Problem.error(Component.m_237115_("evsatec.combos.custom.msg.name_short"));
        }
        if (!sameInput && (input.length() < s.params.minTokens || input.length() > s.params.maxTokens)) {
            return Problem.error(Component.m_237110_("evsatec.combos.custom.msg.input_len",
                s.params.minTokens, s.params.maxTokens));
        }
        // Duplicates of your own combos are checked before the masters'.
        if (!sameInput) {
            for (var o : s.combos) {
                // The edited combo is skipped so it does not clash with itself.
                if (e != null && o.id().equals(e.id())) continue;
                if (o.input().equals(input)) {
                    return Problem.error(Component.m_237110_("evsatec.combos.custom.msg.same_own", o.name()));
                }
            }
            for (var m : s.masters) {
                if (m.input().equals(input)) {
                    return Problem.error(Component.m_237110_("evsatec.combos.custom.msg.same_master", masterName(m)));
                }
            }
        }
        // The combo's status note only applies while its input and Ki are
        // unchanged.
        if (e != null && sameInput && e.status() != 0
            && e.ki().equals(draftKi)) {
            var st = statusText(s, e);
            if (st != null) return Problem.warn(st);
        }

        // With "ki required", warn about a Ki that isn't equipped.
        if (!draftKi.isEmpty() && s.kiRequired) {
            var draftK = ki(s, draftKi);
            if (draftK != null && !draftK.equipped()) {
                return Problem.warn(Component.m_237110_("evsatec.combos.custom.ui.warn_unequipped",
                    kiText(draftK.name())));
            }
        }

        // Prefix/suffix overlaps with a master's input are a warning, not a block.
        for (var m : s.masters) {
            // Exact matches are skipped because they were reported as errors above. Example:
            // master "PKU" and input "PK": the master starts with the input, so an overlap warning
            // is shown.
            if (m.input().isEmpty() || input.isEmpty() || m.input().equals(input)) continue;
            if (m.input().endsWith(input) || input.endsWith(m.input())
                || m.input().startsWith(input) || input.startsWith(m.input())) {
                return new Problem(Component.m_237110_("evsatec.combos.custom.ui.warn_overlap", masterName(m)),
                    false, 0xFF7FE0FF);
            }
        }
        return null;
    }

    private static Component masterName(CustomComboStateS2C.MasterInput m) {
        // Uses the translation key with the plain name as its fallback when a key is given.
        return m.nameKey().isEmpty() ? Component.m_237113_(m.name()) : Component.m_264568_(m.nameKey(), m.name());
    }

    private @Nullable Component statusText(CustomComboStateS2C s, CustomComboStateS2C.Entry e) {
        // Status codes 1 to 4 each have a message; 0 and any other code give null.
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

    // ----- buttons ---------------------------------------------------------

    private boolean dirty(CustomComboStateS2C.Entry e) {
        // The name is compared after trimming, so spaces added around it alone do not count as a
        // change.
        return deep(e) || !draftName.trim().equals(e.name());
    }

    /** Any change beyond the name; such an edit costs the edit price. */
    private boolean deep(CustomComboStateS2C.Entry e) {
        // Every field except the name; deep decides whether the edit price applies.
        return !draftInput.toString().equals(e.input()) || !draftAnim.equals(e.anim())
            || !draftEffect.equals(e.effect()) || !draftKi.equals(e.ki())
            || !draftMove.equals(e.move()) || !draftRealm.equals(e.realm())
            || !draftExtra.equals(e.extra());
    }

    private void buttons(GuiGraphics g, CustomComboStateS2C s, @Nullable CustomComboStateS2C.Entry e,
                         @Nullable Problem problem, int x, int w, int costY, int by, int mx, int my) {
        // blocked only counts blocking problems, so warnings never disable a button.
        boolean on = s.enabled;
        // A blocking problem's reason is already printed one line up.
        boolean blocked = problem != null && problem.blocking;

        // Creation shows the create price and a single full-width button; the other buttons need
        // an existing combo.
        if (e == null) {
            // --- Create ---
            cost(g, x, costY, w, Component.m_237115_("evsatec.combos.custom.ui.cost_create"),
                s.createZeni, s.createTp, s);
            // Create also needs a free slot and enough Zeni and TP for the create price.
            boolean can = on && !blocked && s.combos.size() < s.maxCombos
                && s.zeni >= s.createZeni && s.tp >= s.createTp;
            ui.button(g, x, by, w, 16, Component.m_237115_("evsatec.combos.custom.ui.create"),
                0xFF7CFC72, can, mx, my, this::submit);
            return;
        }

        boolean dirty = dirty(e);
        boolean deep = deep(e);
        boolean maxed = e.level() >= s.params.maxLevel;

        // Cost line: edit price if changing things, level price otherwise.
        if (dirty) cost(g, x, costY, w, Component.m_237115_("evsatec.combos.custom.ui.cost_edit"),
            deep ? s.editZeni : 0, 0, s);
        else if (!maxed) cost(g, x, costY, w,
            Component.m_237110_("evsatec.combos.custom.ui.cost_upgrade", e.level() + 1),
            e.upZeni(), e.upTp(), s);
        else g.m_280614_(this.f_96547_, Component.m_237115_("evsatec.combos.custom.ui.maxed"),
            x, costY, 0xFFFFB84D, false);

        // Save and Upgrade each take a third of w minus the two 4 pixel gaps; Delete takes what is
        // left to the edge.
        int third = (w - 8) / 3;

        // Save when the draft has changes; Upgrade when it has none and the
        // next level is affordable.
        boolean canSave = on && dirty && !blocked
            && (!deep || s.zeni >= s.editZeni);
        ui.button(g, x, by, third, 16, Component.m_237115_("evsatec.combos.custom.ui.save"),
            ACCENT, canSave, mx, my, this::submit);

        // Upgrade is disabled while there are unsaved changes, and the hover tooltip asks the
        // player to save first.
        boolean canUp = on && !dirty && !maxed && s.zeni >= e.upZeni() && s.tp >= e.upTp();
        var up = maxed ? Component.m_237115_("evsatec.combos.custom.ui.maxed_short")
            : Component.m_237110_("evsatec.combos.custom.ui.upgrade", e.level() + 1);
        ui.button(g, x + third + 4, by, third, 16, up, 0xFF7CFC72, canUp, mx, my,
            () -> CustomComboClient.send(CustomComboC2S.of((byte) 4, e.id())));
        if (dirty && !maxed && ui.hover(mx, my, x + third + 4, by, third, 16)) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.combos.custom.ui.save_first")));
        }

        // Delete, confirmed by a second click.
        boolean armed = e.id().equals(confirmDelete)
            && System.currentTimeMillis() - confirmAt < CONFIRM_MS;
        var del = Component.m_237115_(armed ? "evsatec.combos.custom.ui.delete_confirm"
            : "evsatec.combos.custom.ui.delete");
        int dx = x + 2 * (third + 4);
        // The first click only arms; the delete message is sent on the confirming click.
        ui.button(g, dx, by, x + w - dx, 16, del, 0xFFFF5A5A, true, mx, my,
            () -> {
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
     * Prices of zero or less read as free. Each figure turns red when the wallet cannot cover it,
     * and TP is drawn only if at least 20 pixels remain after the Zeni figure.
     */
    private void cost(GuiGraphics g, int x, int y, int w, Component label, long zeni, long tp,
                      CustomComboStateS2C s) {
        g.m_280614_(this.f_96547_, label, x, y, 0xFF8A8AA0, false);
        int cx = x + this.f_96547_.m_92852_(label) + 4;
        if (zeni <= 0 && tp <= 0) {
            g.m_280614_(this.f_96547_, Component.m_237115_("evsatec.combos.custom.cost.free"),
                cx, y, 0xFF7CFC72, false);
            return;
        }
        if (zeni > 0) {
            cx += GalaxyUi.zeni(g, zeni, cx, y, s.zeni >= zeni ? 0xFFFFD54A : 0xFFFF5A5A) + 8;
        }
        if (tp > 0 && cx < x + w - 20) {
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.combos.custom.ui.tp", Numbers.full(tp)), cx, y,
                x + w - cx, s.tp >= tp ? 0xFF7FE0FF : 0xFFFF5A5A);
        }
    }

    /** A ◀ [value] ▶ selector row. The middle can be clicked to step forward. */
    private void selector(GuiGraphics g, int x, int y, int w, Component label, Component value,
                          boolean enabled, int mx, int my, Runnable prev, Runnable next,
                          @Nullable List<Component> tip) {
        g.m_280614_(this.f_96547_, label, x, y + 3, 0xFF8A8AA0, false);
        // Square arrow buttons sit at both ends of the control area, with the value box between
        // them and 2 pixel gaps.
        int sx = x + 54;
        int sw = w - 54;
        ui.button(g, sx, y, ROW_H, ROW_H, PREV, ACCENT, enabled, mx, my, prev);
        ui.button(g, sx + sw - ROW_H, y, ROW_H, ROW_H, NEXT, ACCENT, enabled, mx, my, next);
        int vx = sx + ROW_H + 2;
        int vw = sw - 2 * (ROW_H + 2);
        boolean hover = ui.hover(mx, my, vx, y, vw, ROW_H);
        GalaxyUi.card(g, vx, y, vw, ROW_H, hover ? 0xD0202030 : 0xC0101018, 0x40FFFFFF);
        int tw = this.f_96547_.m_92852_(value);
        // A value too wide for the box is clipped from the left; otherwise it is centred.
        if (tw > vw - 6) {
            GalaxyUi.clipped(g, value, vx + 3, y + 3, vw - 6, 0xFFF2F2F7);
        } else {
            g.m_280614_(this.f_96547_, value, vx + (vw - tw) / 2, y + 3, 0xFFF2F2F7, false);
        }
        // The value box counts as a forward step only while the selector is enabled.
        if (enabled) ui.hit(vx, y, vw, ROW_H, next);
        if (hover && tip != null && !tip.isEmpty()) ui.tooltip(tip);
    }

    // ----- toast -------------------------------------------------------------

    private void renderToast(GuiGraphics g) {
        // Alpha fades in over 120 ms, holds until TOAST_MS, then fades out over 400 ms; e.g. at
        // 3,800 ms it is 1 - 200/400 = 0.5, and below 0.1 nothing is drawn.
        long age = System.currentTimeMillis() - toastAt;
        if (toastAt == 0 || age > TOAST_MS + 400) return;
        float a = age < 120 ? age / 120f : age > TOAST_MS ? 1f - (age - TOAST_MS) / 400f : 1f;
        if (a < 0.1f) return;

        int w = Math.min(pw - 40, 260);
        int x = px + (pw - w) / 2;
        // The height comes from the wrapped text at 10 pixels per line, with at least one line.
        int lines = Math.max(1, GalaxyUi.wrappedHeight(toast, w - 14) / 10);
        int h = lines * 10 + 6;
        int y = py + ph - h - 34;
        int color = toastOk ? 0xFF7CFC72 : 0xFFFF5A5A;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 300f);
        GalaxyUi.card(g, x, y, w, h, GalaxyColors.fade(0xF0101018, a), GalaxyColors.fade(color, 0.6f * a));
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, GalaxyColors.fade(color, a));
        GalaxyUi.wrapped(g, toast, x + 8, y + 4, w - 14, GalaxyColors.fade(0xFFF2F2F7, a));
        g.m_280168_().m_85849_();
    }

    // ----- actions ------------------------------------------------------------

    private void submit() {
        // The name is read from the box when it exists. A blank selection sends byte 2 with an
        // empty id; an existing combo sends byte 3 with its id.
        var s = CustomComboClient.state;
        if (s == null) return;
        String name = nameBox != null ? nameBox.m_94155_() : draftName;
        String input = draftInput.toString();
        if (selected.isEmpty()) {
            CustomComboClient.send(new CustomComboC2S((byte) 2, "", name, input, draftAnim, draftEffect, draftKi, draftMove, draftRealm, draftExtra));
        } else {
            CustomComboClient.send(new CustomComboC2S((byte) 3, selected, name, input, draftAnim, draftEffect, draftKi, draftMove, draftRealm, draftExtra));
        }
    }

    // ----- input ----------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Clicking outside the name field drops its focus, so the next
        // keystrokes go to the token shortcuts again.
        if (nameBox != null && nameBox.m_93696_()
            && !GalaxyUi.inside(mx, my, nameBox.m_252754_() - 4, nameBox.m_252907_() - 3,
                nameBox.m_5711_() + 8, ROW_H)) {
            nameBox.m_93692_(false);
            this.m_7522_(null);
        }
        // The screen's own widgets, including the name box, get the click first; only an unhandled
        // left click reaches the ui buttons.
        if (super.m_6375_(mx, my, button)) return true;
        if (button != 0) return false;
        return ui.click(mx, my);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The scroll area covers the whole list pane, including the New button strip, and the
        // event is consumed there.
        if (GalaxyUi.inside(mx, my, listX, listY, listW, listH)) {
            listScroll.scroll(delta, 18);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The name field owns its own keys; Enter only drops its focus.
        if (nameBox != null && nameBox.m_93696_()) {
            // 257 and 335 are the GLFW codes for Enter and keypad Enter.
            if (keyCode == 257 || keyCode == 335) {
                nameBox.m_93692_(false);
                this.m_7522_(null);
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        if (keyCode == 257 || keyCode == 335) return true; // Enter: nothing to commit here

        var s = CustomComboClient.state;
        // With no snapshot or the system off, the shortcuts are ignored and keys go to the default
        // handling.
        if (s == null || !s.enabled) return super.m_7933_(keyCode, scanCode, modifiers);
        // GLFW letter codes equal the ASCII upper-case letters, so 80, 75, 85, 67 and 82 are P, K,
        // U, C and R, mapped to their index in "PKUCR"; 259 is Backspace.
        switch (keyCode) {
            case 80 -> { addKey(s, 0); return true; }
            case 75 -> { addKey(s, 1); return true; }
            case 85 -> { addKey(s, 2); return true; }
            case 67 -> { addKey(s, 3); return true; }
            case 82 -> { addKey(s, 4); return true; }
            case 259 -> {
                if (draftInput.length() > 0) draftInput.setLength(draftInput.length() - 1);
                return true;
            }
            default -> { return super.m_7933_(keyCode, scanCode, modifiers); }
        }
    }

    /** Appends token {@code idx} of "PKUCR" unless the input is full. */
    private void addKey(CustomComboStateS2C s, int idx) {
        // Keyboard entry enforces maxTokens here, so a full input ignores further keys.
        if (draftInput.length() >= s.params.maxTokens) return;
        draftInput.append("PKUCR".charAt(idx));
    }
}
