/*
 * Lets an admin inspect and adjust per-ability stat multipliers, an on/off state per ability, five
 * global multipliers and a global PvP switch, holding every change as a local unsaved edit until
 * it is sent to the server. A server answer either refreshes the open screen through update() or
 * opens a new one; read() rebuilds the rows from that answer's tag, and refilter() derives the
 * visible list from the query and filter. Drawing reads the saved values overlaid by the edit maps
 * through tuneOf, offOf, globalNow and pvpNow, while setTune and setGlobal bound and round every
 * written value. A save records what it sent in saving, savingVals and savingFlag, so that an
 * accepted answer drops only the edits that still match. Most actions call commitEdit first, so a
 * half-typed value is applied before the selection, scroll or edit state changes.
 */
package com.evsatec.client.masters;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.masters.AbilityAdminC2S;
import com.evsatec.masters.AbilityAdminS2C;
import com.evsatec.masters.MastersNetwork;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The in-game ability tuning screen. It shows a per-level table for every ability with the resulting value at the current
 * tuning, what the ability is scaled by, and a multiplier control per stat; the same control drives the global tuning values.
 *
 * <p>Saving sends a single {@link AbilityAdminC2S} to the server, and the answer comes back as {@link AbilityAdminS2C}
 * together with an optional notice. An accepted save drops the matching unsaved edits.
 */
public final class AbilityAdminScreen extends Screen {
    /**
     * Marks the global settings entry wherever an ability id is otherwise expected: in selected,
     * in saving and in the list built by move().
     */
    private static final String GLOBAL = "@global";
    /**
     * Indices into every five-slot stat array (Row.base, Row.tune, edit arrays); their order must
     * match STAT_KEYS and TAG_KEYS.
     */
    private static final int CD = 0, KI = 1, POWER = 2, DURATION = 3, RANGE = 4;
    /**
     * Suffixes for the stat translation keys; index i names the same stat as TAG_KEYS[i].
     */
    private static final String[] STAT_KEYS = {"cooldown", "ki", "power", "duration", "range"};
    /**
     * Tag names used both when reading the catalog's base lists and Tune compound and when writing
     * a tune save.
     */
    private static final String[] TAG_KEYS = {"Cooldown", "Ki", "Power", "Duration", "Range"};
    /**
     * Translation suffixes for the global rows; index i also indexes global, globalEdit,
     * GLOBAL_TAGS and GLOBAL_MAX, and index 1 is the ki multiplier that cell() folds into the ki
     * column.
     */
    private static final String[] GLOBAL_KEYS = {"damage", "ki", "combo_ki", "pvp_control", "boss_control"};
    private static final String[] GLOBAL_TAGS = {"Damage", "Ki", "ComboKi", "PvpControl", "BossControl"};
    /** Upper bound for each global value. */
    private static final double[] GLOBAL_MAX = {20.0, 5.0, 5.0, 3.0, 3.0};
    /**
     * Filter labels in the same order as the cases in refilter(): 0 shows all, 1 non-custom, 2
     * custom, 3 armor-bound, 4 changed.
     */
    private static final String[] FILTER_KEYS = {"all", "mod", "config", "armor", "changed"};

    /**
     * Height of one list entry; entries are spaced ROW_H + 2, and move() and the list scroll step
     * use that same pitch.
     */
    private static final int ROW_H = 22;
    /**
     * Pitch of one table or global row; the detail scroll steps LINE_H + 4 per wheel notch.
     */
    private static final int LINE_H = 16;
    /**
     * Accent used for anything that differs from the saved value and for the inline edit box
     * frame.
     */
    private static final int COLOR_EDIT = 0xFFFFB84D;

    private static final Component CLOSE = Component.m_237113_("\u00d7");

    /** One row of the tuning table, parsed from the catalog the server sends. */
    private static final class Row {
        /**
         * search is the lowercased text refilter() matches against; read() builds it from the id,
         * display name, master name and armors.
         */
        String id = "", name = "", desc = "", masterName = "", masterNameKey = "", search = "";
        final List<String> armors = new ArrayList<>();
        int color;
        boolean custom, disabled;
        String scale = "none";
        /**
         * One per-level array per stat, possibly of different lengths; read() fills every slot,
         * possibly with an empty array, so levels(), at() and usable() never see a null slot after
         * a read.
         */
        final double[][] base = new double[5][];
        /**
         * The multipliers the server last saved, defaulting to 1 per stat; unsaved edits live in
         * the edits map and leave this array as received.
         */
        final double[] tune = {1, 1, 1, 1, 1};
        /** Config lines, each written as {@code {translate key, args...}}. */
        final List<List<String>> lines = new ArrayList<>();

        /**
         * Level count comes from the cooldown list alone, kept between 1 and 5: seven entries give
         * 5, an empty list gives 1.
         */
        int levels() { return Math.max(1, Math.min(5, base[0].length)); }

        /**
         * Tests only the saved multipliers, so a row counts as tuned (the list's dot mark, the
         * "changed" filter) only after a save, not while an edit is pending.
         */
        boolean tuned() {
            for (double v : tune) if (Math.abs(v - 1) > 1.0e-6) return true;
            return false;
        }

        /**
         * The translate key is built from the id; the catalog name is passed along only when it is
         * non-empty.
         */
        MutableComponent nameText() {
            String key = "evsatec.masters.ability." + id;
            return name.isEmpty() ? Component.m_237115_(key) : Component.m_264568_(key, name);
        }
    }

    /**
     * Rebuilt by every read(), in catalog order; shown and the edit maps refer to rows by object
     * and by id respectively.
     */
    private final List<Row> rows = new ArrayList<>();
    /** The last saved global values; {@link #globalEdit} only holds what the admin has touched. */
    private final double[] global = {1, 1, 1, 1, 1};
    /**
     * Saved PvP state; read() treats a missing Pvp tag as true.
     */
    private boolean globalPvp = true;
    /**
     * Upper bound for per-ability multipliers; read() replaces it only when the answer carries
     * Max, so an answer without it keeps the previous bound.
     */
    private double maxTuning = 20;

    /** Unsaved per-ability edits, keyed by ability id; the original row is never modified, so dirty state is a map lookup. */
    private final Map<String, double[]> edits = new HashMap<>();
    /**
     * Unsaved on/off edits keyed by ability id; an entry equal to the row's saved disabled flag
     * does not count as dirty.
     */
    private final Map<String, Boolean> editsOff = new HashMap<>();
    /**
     * Null until the first global change, then a full copy of global with that one slot changed;
     * undo and an accepted save set it back to null.
     */
    @Nullable private double[] globalEdit;
    /**
     * Null until the PvP toggle is clicked; holds the wanted state, compared against globalPvp for
     * dirtiness.
     */
    @Nullable private Boolean globalPvpEdit;

    /**
     * Id (or GLOBAL) of the save awaiting an answer; while non-null Save and Undo are disabled,
     * and update() or the 6 second timeout in the tick clears it.
     */
    @Nullable private String saving;
    /**
     * Send time of the pending save, read by the tick to detect a missing answer.
     */
    private long savingAt;
    /** The multipliers and on/off (or PvP) state sent with the pending save. */
    @Nullable private double[] savingVals;
    /**
     * On/off state for an ability save, PvP state for a global save; update() compares it with the
     * matching edit map.
     */
    private boolean savingFlag;

    /**
     * Static so a later instance of the screen starts with the same selection and filter;
     * lastFilter is written on close and on every filter click.
     */
    private static String lastSelected = GLOBAL;
    private static int lastFilter;

    /**
     * Either GLOBAL or an ability id; read() falls back to GLOBAL when the id no longer exists.
     */
    private String selected;
    private int filter;
    /**
     * Rows passing the current query and filter; refilter() rebuilds it, and the list drawing and
     * move() read it.
     */
    private final List<Row> shown = new ArrayList<>();

    private final MasterUi ui = new MasterUi();
    private final MasterUi.Scroll listScroll = new MasterUi.Scroll();
    private final MasterUi.Scroll detailScroll = new MasterUi.Scroll();
    private EditBox search;
    private String lastQuery = "";
    private EditBox valueBox;
    /**
     * Integer.MIN_VALUE means no inline edit; a value of 0 or more is a stat of the selected
     * ability, and -1 to -5 are global indices 0 to 4, so neither range reaches the sentinel.
     */
    private int editing = Integer.MIN_VALUE;

    private Component toast = Component.m_237119_();
    private boolean toastGood;
    /**
     * Millisecond deadline after which the footer shows the pending count or hint instead of the
     * toast.
     */
    private long toastUntil;
    /**
     * While the current time is before this, a close request goes through despite unsaved edits.
     */
    private long closeArmedUntil;

    /**
     * Panel rectangle, set when the layout is built and used by every layout helper.
     */
    private int px, py, pw, ph;

    /**
     * Private: instances come only from handle(). The list is filtered when the layout is built,
     * so the constructor only restores state and reads the catalog.
     */
    private AbilityAdminScreen(CompoundTag view, @Nullable Component notice, boolean good) {
        super(Component.m_237115_("evsatec.masters.tune.title"));
        this.selected = lastSelected;
        this.filter = lastFilter;
        read(view);
        if (notice != null) showToast(notice, good);
    }

    /** Entry point from the packet dispatcher. */
    public static void handle(AbilityAdminS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // An empty notice string is treated as no notice at all.
        Component notice = msg.notice.getString().isEmpty() ? null : msg.notice;
        // An already open tuning screen is updated in place, so its unsaved edits on other
        // abilities survive; a new screen is opened only when the answer asks for it and a player
        // exists.
        if (mc.f_91080_ instanceof AbilityAdminScreen s) {
            s.update(msg.view, notice, msg.good);
        } else if (msg.open && mc.f_91074_ != null) {
            mc.m_91152_(new AbilityAdminScreen(msg.view, notice, msg.good));
        } else if (notice != null && mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(notice, true); // no screen open: show the notice on the action bar
        }
    }

    /** Asks the server for the catalog; the screen opens when the answer arrives. */
    static void requestOpen() {
        // The open request carries only the action; the server's answer arrives through handle().
        CompoundTag t = new CompoundTag();
        t.m_128359_("Action", "open");
        MastersNetwork.sendToServer(new AbilityAdminC2S(t));
    }

    private void update(CompoundTag view, @Nullable Component notice, boolean good) {
        // Edits are dropped only on an accepted answer while a save is pending, and only those of
        // the saved id that still match what was sent; edits on other abilities survive the refresh. An answer arriving after the
        // 6 second timeout finds saving null and leaves the edits in place.
        if (good && saving != null) {
            if (GLOBAL.equals(saving)) {
                if (Arrays.equals(globalEdit, savingVals)) globalEdit = null;
                if (Boolean.valueOf(savingFlag).equals(globalPvpEdit)) globalPvpEdit = null;
            } else {
                if (Arrays.equals(edits.get(saving), savingVals)) edits.remove(saving);
                if (Boolean.valueOf(savingFlag).equals(editsOff.get(saving))) editsOff.remove(saving);
            }
        }
        // Cleared on every answer, accepted or not, so a rejected save re-enables Save with the
        // edits still in place.
        saving = null;
        // shown still refers to the old Row objects, so it must be rebuilt after read() replaces
        // rows.
        read(view);
        refilter();
        if (notice != null) showToast(notice, good);
    }

    private void read(CompoundTag view) {
        // Only the rows are cleared; the edit maps are keyed by id and are pruned at the end
        // against the new rows.
        rows.clear();
        CompoundTag gl = view.m_128469_("Global");
        // A global value missing from the answer reads as 1.0.
        for (int i = 0; i < GLOBAL_TAGS.length; i++) global[i] = gl.m_128441_(GLOBAL_TAGS[i]) ? gl.m_128459_(GLOBAL_TAGS[i]) : 1.0;
        globalPvp = !gl.m_128441_("Pvp") || gl.m_128471_("Pvp");
        // Max is kept at 1 or more, so an answer of 0.5 gives a bound of 1.
        if (gl.m_128441_("Max")) maxTuning = Math.max(1.0, gl.m_128459_("Max"));
        ListTag list = view.m_128437_("Abilities", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag at = list.m_128728_(i);
            Row r = new Row();
            r.id = at.m_128461_("Id");
            r.custom = at.m_128471_("Custom");
            r.name = at.m_128461_("Name");
            r.desc = at.m_128461_("Desc");
            r.masterName = at.m_128461_("MasterName");
            r.masterNameKey = at.m_128461_("MasterNameK");
            ListTag armors = at.m_128437_("Armors", 8);
            for (int j = 0; j < armors.size(); j++) r.armors.add(armors.m_128778_(j));
            // The alpha byte is forced on, so a color of 0x3366CC is drawn as 0xFF3366CC.
            r.color = 0xFF000000 | at.m_128451_("Color");
            r.disabled = at.m_128471_("Disabled");
            r.scale = at.m_128461_("Scale");
            // Every stat gets an array, empty when the tag list is missing.
            for (int s = 0; s < TAG_KEYS.length; s++) {
                ListTag l = at.m_128437_(TAG_KEYS[s], 6);
                double[] arr = new double[l.size()];
                for (int j = 0; j < l.size(); j++) arr[j] = l.m_128772_(j);
                r.base[s] = arr;
            }
            CompoundTag tt = at.m_128469_("Tune");
            // A stat absent from the Tune compound reads as the neutral 1.0.
            for (int s = 0; s < TAG_KEYS.length; s++) r.tune[s] = tt.m_128441_(TAG_KEYS[s]) ? tt.m_128459_(TAG_KEYS[s]) : 1.0;
            ListTag lines = at.m_128437_("Lines", 9);
            for (int j = 0; j < lines.size(); j++) {
                ListTag l = lines.m_128744_(j);
                List<String> parts = new ArrayList<>();
                for (int k = 0; k < l.size(); k++) parts.add(l.m_128778_(k));
                r.lines.add(parts);
            }
            // Joining id, display name, master name and armors with spaces lets one substring
            // query hit any of them; lowercasing with Locale.ROOT matches refilter's query.
            StringBuilder sb = new StringBuilder(r.id).append(' ').append(r.nameText().getString()).append(' ')
                    .append(MasterText.of(r.masterNameKey, r.masterName).getString());
            for (String a : r.armors) sb.append(' ').append(a);
            r.search = sb.toString().toLowerCase(Locale.ROOT);
            rows.add(r);
        }
        // Keeps the selection valid when the selected ability disappeared from the catalog.
        if (!GLOBAL.equals(selected) && row(selected) == null) selected = GLOBAL;
        // Edits for abilities that no longer exist are discarded so they do not count as pending
        // or block closing.
        edits.keySet().removeIf(id -> row(id) == null);
        editsOff.keySet().removeIf(id -> row(id) == null);
    }

    @Nullable
    private Row row(String id) {
        // Linear scan returning the first row with that id; null for unknown ids, including GLOBAL
        // unless a row carries it.
        for (Row r : rows) if (r.id.equals(id)) return r;
        return null;
    }

    private double[] tuneOf(Row r) {
        // Returns the live edit array, not a copy, so a supplier that calls tuneOf again sees each
        // change at once.
        double[] e = edits.get(r.id);
        return e != null ? e : r.tune;
    }

    private boolean offOf(Row r) {
        Boolean e = editsOff.get(r.id);
        return e != null ? e : r.disabled;
    }

    private double[] globalNow() { return globalEdit != null ? globalEdit : global; }

    private boolean pvpNow() { return globalPvpEdit != null ? globalPvpEdit : globalPvp; }

    /** An ability is dirty when its unsaved edits differ from the values the server sent. */
    private boolean dirty(Row r) {
        double[] e = edits.get(r.id);
        // An edit equal to the saved value within 1.0e-6 is not dirty, e.g. after pressing + then
        // - once each.
        if (e != null) for (int i = 0; i < e.length; i++) if (Math.abs(e[i] - r.tune[i]) > 1.0e-6) return true;
        Boolean off = editsOff.get(r.id);
        return off != null && off != r.disabled;
    }

    private boolean globalDirty() {
        if (globalEdit != null) {
            // Same tolerance as dirty(): a globalEdit that returned to the saved values is clean
            // even though it is non-null.
            for (int i = 0; i < global.length; i++) if (Math.abs(globalEdit[i] - global[i]) > 1.0e-6) return true;
        }
        return globalPvpEdit != null && globalPvpEdit != globalPvp;
    }

    /**
     * Checked by the close guard; it covers every row, not just the shown ones.
     */
    private boolean anyDirty() {
        if (globalDirty()) return true;
        for (Row r : rows) if (dirty(r)) return true;
        return false;
    }

    /**
     * Keeps three decimals, e.g. 1.23456 becomes 1234.56, rounds to 1235 and returns 1.235.
     */
    private static double round(double v) { return Math.round(v * 1000.0) / 1000.0; }

    private void setTune(Row r, int stat, double value) {
        // The first edit copies the saved multipliers, leaving r.tune as received so dirty() and
        // the "before" tooltip can compare against it.
        double[] e = edits.computeIfAbsent(r.id, k -> r.tune.clone());
        // The value is bounded by 0 and maxTuning, then rounded to three decimals before it is
        // stored.
        e[stat] = round(Mth.m_14008_(value, 0.0, maxTuning));
    }

    private void setGlobal(int idx, double value) {
        // The first global change copies all saved values so untouched slots keep their saved
        // numbers.
        if (globalEdit == null) globalEdit = global.clone();
        // Each global slot uses its own bound, e.g. index 0 allows up to 20.0 and index 3 up to
        // 3.0.
        globalEdit[idx] = round(Mth.m_14008_(value, 0.0, GLOBAL_MAX[idx]));
    }

    /** Ctrl steps fine, Shift coarse — the plain step is the common case. */
    private static double step() {
        // Steps are multiplier units, so the plain step moves 100% to 105%.
        if (Screen.m_96638_()) return 0.25;
        if (Screen.m_96637_()) return 0.01;
        return 0.05;
    }

    /** Sends the selection's current values to the server. */
    private void save() {
        // Applies a value still being typed so it is part of what gets sent.
        commitEdit();
        CompoundTag t = new CompoundTag();
        if (GLOBAL.equals(selected)) {
            t.m_128359_("Action", "global");
            // A global save sends all five values and the PvP state, even if only one of them
            // changed.
            double[] g = globalNow();
            for (int i = 0; i < GLOBAL_TAGS.length; i++) t.m_128347_(GLOBAL_TAGS[i], g[i]);
            t.m_128379_("Pvp", pvpNow());
            // Cloned so later edits to the live arrays cannot change what update() compares
            // against.
            savingVals = g.clone();
            savingFlag = pvpNow();
        } else {
            Row r = row(selected);
            // An unknown selection returns before saving is set, so no answer is awaited.
            if (r == null) return;
            t.m_128359_("Action", "tune");
            t.m_128359_("Id", r.id);
            double[] tu = tuneOf(r);
            for (int i = 0; i < TAG_KEYS.length; i++) t.m_128347_(TAG_KEYS[i], tu[i]);
            t.m_128379_("Disabled", offOf(r));
            savingVals = tu.clone();
            savingFlag = offOf(r);
        }
        // Set after the tag is built; the tick's timeout counts from this moment.
        saving = selected;
        savingAt = System.currentTimeMillis();
        MastersNetwork.sendToServer(new AbilityAdminC2S(t));
    }

    /** Drops the selection's unsaved edits and shows the configured values again. */
    private void undo() {
        // A value still being typed is discarded rather than committed.
        cancelEdit();
        if (GLOBAL.equals(selected)) { globalEdit = null; globalPvpEdit = null; }
        else { edits.remove(selected); editsOff.remove(selected); }
    }

    /** Sets all of the selection's multipliers to a neutral 1x as unsaved edits. */
    private void neutral() {
        // Only abilities have a neutral reset; for GLOBAL row() finds nothing and this returns.
        // The on/off edit is left as it is.
        cancelEdit();
        Row r = row(selected);
        if (r == null) return;
        // Stored as an edit, so it counts as dirty only when the saved multipliers are not already
        // all 1.
        edits.put(r.id, new double[] {1, 1, 1, 1, 1});
    }

    // --- inline value editing ---------------------------------------------------------------------

    /** {@code which} >= 0 edits that stat of the selection; a negative value edits global {@code -1 - which}. */
    private void startEdit(int which, int x, int y, int w, DoubleSupplier current) {
        // Commits any other field's edit before this one replaces it.
        commitEdit();
        // The current value is read before editing changes, through the same supplier the control
        // uses.
        double value = current.getAsDouble();
        editing = which;
        valueBox.m_252865_(x + 2);
        valueBox.m_253211_(y + 3);
        valueBox.m_93674_(Math.max(20, w - 4));
        // Shows the value as a percentage, e.g. 1.5 as "150%", which parse() turns back into 1.5.
        valueBox.m_94144_(pct(value));
        valueBox.m_94194_(true);
        valueBox.m_94208_(0);
        m_7522_(valueBox);
    }

    private void commitEdit() {
        // Nothing to commit when no inline edit is open.
        if (editing == Integer.MIN_VALUE) return;
        Double v = parse(valueBox.m_94155_());
        // which must be copied before cancelEdit() resets editing.
        int which = editing;
        cancelEdit();
        // Invalid text leaves the stored value unchanged and only shows a toast.
        if (v == null) {
            showToast(Component.m_237115_("evsatec.masters.tune.bad_number"), false);
            return;
        }
        if (which >= 0) {
            Row r = row(selected);
            // Applies to the current selection, which is why select() commits before it changes
            // selected.
            if (r != null) setTune(r, which, v);
        } else {
            // Maps the negative id back to a global index, e.g. -3 becomes index 2.
            setGlobal(-1 - which, v);
        }
    }

    private void cancelEdit() {
        editing = Integer.MIN_VALUE;
        // valueBox is null until the layout is first built.
        if (valueBox != null) {
            valueBox.m_94194_(false);
            valueBox.m_93692_(false);
            if (m_7222_() == valueBox) m_7522_(null);
        }
    }

    /**
     * Parses what an admin types into a multiplier: plain numbers and {@code 150%} are percentages, while {@code x1.5}
     * or {@code 1.5x} is the multiplier itself; a comma works as decimal point. Empty or invalid input gives null.
     */
    @Nullable
    static Double parse(@Nullable String text) {
        // Spaces are removed and commas become points, so " 1,5 x" becomes "1.5x".
        String s = text == null ? "" : text.trim().toLowerCase(Locale.ROOT).replace(',', '.').replace(" ", "");
        boolean mult = false;
        // Examples: "150%" gives 1.5, "75" gives 0.75, "x1.5" and "1.5x" give 1.5, and "x" alone
        // is left empty and gives null.
        if (s.startsWith("x")) { mult = true; s = s.substring(1); }
        else if (s.endsWith("x")) { mult = true; s = s.substring(0, s.length() - 1); }
        if (s.endsWith("%")) s = s.substring(0, s.length() - 1);
        if (s.isEmpty()) return null;
        try {
            double v = Double.parseDouble(s);
            // Text such as "NaN" or "Infinity" parses but is rejected here. Negative numbers pass;
            // the setters bound them.
            if (!Double.isFinite(v)) return null;
            return mult ? v : v / 100.0;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 1.0 -> "100%", 1.5 -> "150%". */
    static String pct(double mult) { return MastersScreen.fmt(mult * 100.0) + "%"; }

    // --- layout -----------------------------------------------------------------------------------

    @Override
    protected void m_7856_() {
        // The panel is at most 660 by 390 and leaves 4 pixels each side; an 800 by 480 screen
        // gives pw 660, ph 390, px 70, py 45.
        pw = Math.min(f_96543_ - 8, 660);
        ph = Math.min(f_96544_ - 8, 390);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        // Rebuilding the layout makes a new search box, so the old box's text is kept, or
        // lastQuery when no box exists yet.
        String keep = search != null ? search.m_94155_() : lastQuery;
        EditBox box = new EditBox(f_96547_, listX() + 5, searchY() + 4, listW() - 10, 10,
                Component.m_237115_("evsatec.masters.tune.search"));
        box.m_94182_(false);
        box.m_94199_(40);
        box.m_94202_(0xFFFFFF);
        box.m_257771_(Component.m_237115_("evsatec.masters.tune.search").m_130938_(s -> s.m_178520_(0x6A6A80)));
        box.m_94144_(keep);
        // Every change to the query resets the list scroll and refilters.
        box.m_94151_(s -> { lastQuery = s; listScroll.reset(); refilter(); });
        search = m_142416_(box);

        // The value box starts hidden at the origin; startEdit() moves, sizes and shows it over
        // the clicked field.
        EditBox value = new EditBox(f_96547_, 0, 0, 40, 10, Component.m_237115_("evsatec.masters.tune.value"));
        value.m_94182_(false);
        value.m_94199_(12);
        value.m_94202_(0xFFFFFF);
        value.m_94194_(false);
        valueBox = m_142416_(value);
        // The old value box was replaced, so any edit open on it is dropped.
        editing = Integer.MIN_VALUE;

        refilter();
    }

    private int listX() { return px + 8; }

    /**
     * 30 percent of pw bounded by 140 and 200, e.g. pw 660 gives 198.
     */
    private int listW() { return Mth.m_14045_(pw * 30 / 100, 140, 200); }

    /**
     * The left column stacks search box, filter button (20 below) and list (18 below that); the
     * footer sits 22 above the panel's bottom.
     */
    private int searchY() { return py + 24; }

    private int filterY() { return searchY() + 20; }

    private int listTop() { return filterY() + 18; }

    private int footerY() { return py + ph - 22; }

    private int detailX() { return listX() + listW() + 6; }

    /**
     * The detail column takes the width right of the list up to an 8 pixel margin.
     */
    private int detailW() { return px + pw - 8 - detailX(); }

    private void refilter() {
        shown.clear();
        // Lowercased like Row.search, so matching ignores case; an empty query matches every row.
        String q = lastQuery.trim().toLowerCase(Locale.ROOT);
        for (Row r : rows) {
            if (!q.isEmpty() && !r.search.contains(q)) continue;
            boolean ok = switch (filter) {
                case 1 -> !r.custom;
                case 2 -> r.custom;
                case 3 -> !r.armors.isEmpty();
                // The changed filter includes saved tuning, saved disabled state and unsaved
                // edits; shown is rebuilt only by refilter(), so it is not recomputed right after
                // an edit.
                case 4 -> r.tuned() || r.disabled || dirty(r);
                default -> true;
            };
            if (ok) shown.add(r);
        }
    }

    private void select(String id) {
        // Reselecting the current entry keeps the detail scroll position.
        if (id.equals(selected)) return;
        // Commits while selected still points at the row the typed value belongs to.
        commitEdit();
        selected = id;
        lastSelected = id;
        detailScroll.reset();
    }

    private void showToast(Component text, boolean good) {
        toast = text;
        toastGood = good;
        // A toast stays for 4.5 seconds, then the footer falls back to the pending count.
        toastUntil = System.currentTimeMillis() + 4500L;
    }

    // --- tick + render ----------------------------------------------------------------------------

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (search != null) search.m_94120_();
        // Only the visible value box is ticked.
        if (valueBox != null && valueBox.m_94213_()) valueBox.m_94120_();
        // After 6 seconds without an answer the pending save is given up, Save is re-enabled and
        // the edits stay.
        if (saving != null && System.currentTimeMillis() - savingAt > 6000) {
            saving = null;
            showToast(Component.m_237115_("evsatec.masters.tune.no_answer"), false);
        }
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        // Commits first, so a typed value counts as unsaved when the guard checks.
        commitEdit();
        long now = System.currentTimeMillis();
        // Past the armed time with unsaved edits, the close is refused and re-armed for 4 seconds.
        if (anyDirty() && now > closeArmedUntil) {
            // Unsaved changes: warn first; a second close within the armed time closes anyway.
            closeArmedUntil = now + 4000L;
            showToast(Component.m_237115_("evsatec.masters.tune.unsaved"), false);
            return;
        }
        // The filter is remembered for the next screen only on an actual close.
        lastFilter = filter;
        super.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The hit areas that ui.button and ui.hit receive during this pass are what the click
        // handler later tests with ui.click.
        ui.begin();
        GalaxyUi.dim(g, f_96543_, f_96544_);
        GalaxyUi.panel(g, px, py, pw, ph, 18);
        g.m_280614_(f_96547_, GalaxyUi.bold(f_96539_), px + 10, py + 5, 0xFFF2F2F7, true);
        ui.button(g, px + pw - 15, py + 4, 11, 11, CLOSE, 0xFF8A8AA0, true, mouseX, mouseY, this::m_7379_);

        renderList(g, mouseX, mouseY);
        renderDetail(g, mouseX, mouseY);
        renderFooter(g, mouseX, mouseY);

        // A frame is drawn around the visible value box before the widgets, so the box's own text
        // lands on top of it.
        if (valueBox != null && valueBox.m_94213_()) {
            GalaxyUi.card(g, valueBox.m_252754_() - 2, valueBox.m_252907_() - 3, valueBox.m_5711_() + 4, 15,
                    0xF0080810, COLOR_EDIT);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        int x = listX();
        int w = listW();
        boolean focused = search != null && search.m_93696_();
        // The search frame is brighter while the box has focus.
        GalaxyUi.card(g, x, searchY(), w, 18, 0xE0080810, GalaxyColors.fade(COLOR_EDIT, focused ? 0.9f : 0.4f));

        Component f = Component.m_237110_("evsatec.masters.tune.filter",
                Component.m_237115_("evsatec.masters.tune.filter." + FILTER_KEYS[filter]));
        // The modifier that gives the coarse step cycles backwards by adding length - 1, so filter
        // 0 goes to 4; otherwise it moves forward, wrapping 4 back to 0.
        ui.button(g, x, filterY(), w, 14, f, 0xFF7FE0FF, true, mouseX, mouseY,
                () -> { filter = (filter + (Screen.m_96638_() ? FILTER_KEYS.length - 1 : 1)) % FILTER_KEYS.length; lastFilter = filter; listScroll.reset(); refilter(); });

        int top = listTop();
        int bottom = footerY() - 4;
        int h = bottom - top;
        GalaxyUi.card(g, x, top, w, h, 0xA0101018, GalaxyColors.fade(0xFF8A8AA0, 0.25f));

        int off = listScroll.offset();
        // Drawing and hit testing are both limited to the list's inner area, and the finally block
        // undoes both even if drawing throws.
        g.m_280588_(x + 1, top + 1, x + w - 1, bottom - 1);
        ui.clip(top + 1, bottom - 1);
        // Entries start 3 pixels below the top, shifted up by the scroll offset.
        int y = top + 3 - off;
        try {
            boolean gSel = GLOBAL.equals(selected);
            // The global entry is drawn first regardless of query and filter.
            listEntry(g, x + 3, y, w - 10, Component.m_237115_("evsatec.masters.tune.global"),
                    Component.m_237115_("evsatec.masters.tune.global.sub"), 0xFFFFB84D, gSel, globalDirty(), false, false, mouseX, mouseY, () -> select(GLOBAL));
            y += ROW_H + 2;
            for (Row r : shown) {
                Component sub = !r.armors.isEmpty()
                        ? Component.m_237110_("evsatec.masters.abilities.armor_by", String.join(" / ", r.armors))
                        : (r.custom && r.masterName.isEmpty()
                                ? Component.m_237115_("evsatec.masters.tune.source.config_short")
                                : MasterText.of(r.masterNameKey, r.masterName));
                String id = r.id;
                listEntry(g, x + 3, y, w - 10, r.nameText(), sub, r.color, r.id.equals(selected),
                        dirty(r), r.tuned(), offOf(r), mouseX, mouseY, () -> select(id));
                y += ROW_H + 2;
            }
            // An empty result still takes one row of height so the notice fits inside the scroll
            // content.
            if (shown.isEmpty()) {
                GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tune.none"), x + 6, y + 4, w - 14, 0xFF5A5A70);
                y += ROW_H + 2;
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        // Adding off back gives the unscrolled content height, e.g. the global entry plus two rows
        // is 3 + 3 × 24 + 3 = 78.
        listScroll.setContent(y + off - top + 3, h - 2);
        listScroll.drawBar(g, x + w - 4, top + 2, h - 4);
    }

    private void listEntry(GuiGraphics g, int x, int y, int w, Component name, Component sub, int color,
                           boolean sel, boolean dirty, boolean tuned, boolean off, int mouseX, int mouseY, Runnable action) {
        boolean hover = ui.hover(mouseX, mouseY, x, y, w, ROW_H);
        GalaxyUi.card(g, x, y, w, ROW_H, sel ? 0xE02A2238 : hover ? 0xD0202030 : 0xA0141420,
                GalaxyColors.fade(sel ? color : 0xFF8A8AA0, sel ? 0.9f : 0.25f));
        // The color strip turns grey for a disabled ability.
        g.m_280509_(x + 1, y + 2, x + 3, y + ROW_H - 2, off ? 0xFF5A5A70 : color);

        StringBuilder marks = new StringBuilder();
        // A pencil mark for unsaved edits and a dot for saved tuning, separated by a space when
        // both appear.
        if (dirty) marks.append("\u270e");
        if (tuned) marks.append(marks.length() > 0 ? " " : "").append("\u25cf");
        Component mark = Component.m_237113_(marks.toString());
        // The mark width is reserved out of the name's clip width so the two do not overlap.
        int mw = marks.length() == 0 ? 0 : f_96547_.m_92852_(mark) + 4;
        if (mw > 0) g.m_280614_(f_96547_, mark, x + w - mw, y + 3, dirty ? COLOR_EDIT : 0xFF7FE0FF, false);
        if (off) {
            Component offText = Component.m_237115_("evsatec.masters.tune.off_short");
            int ow = f_96547_.m_92852_(offText) + 4;
            g.m_280614_(f_96547_, offText, x + w - ow, y + 12, 0xFFFF5A5A, false);
        }
        GalaxyUi.clipped(g, name, x + 7, y + 3, w - 12 - mw, off ? 0xFF8A8AA0 : sel ? 0xFFFFFFFF : 0xFFF2F2F7);
        // The subtitle gives up 24 pixels to the off label on the same line.
        GalaxyUi.clipped(g, sub, x + 7, y + 12, w - 12 - (off ? 24 : 0), 0xFF5A5A70);
        ui.hit(x, y, w, ROW_H, action);
    }

    private void renderDetail(GuiGraphics g, int mouseX, int mouseY) {
        int x = detailX();
        int y0 = searchY();
        int w = detailW();
        int bottom = footerY() - 4;
        int h = bottom - y0;
        // The detail panel shows the globals for GLOBAL and also when the selected id has no row.
        Row r = GLOBAL.equals(selected) ? null : row(selected);
        int accent = r == null ? COLOR_EDIT : r.color;
        GalaxyUi.card(g, x, y0, w, h, 0xA0101018, GalaxyColors.fade(accent, 0.3f));

        int off = detailScroll.offset();
        g.m_280588_(x + 1, y0 + 1, x + w - 1, bottom - 1);
        ui.clip(y0 + 1, bottom - 1);
        int used;
        try {
            // Content starts 6 pixels inside, shifted by the detail scroll offset.
            int top = y0 + 6 - off;
            used = r == null ? renderGlobal(g, x + 8, top, w - 20, mouseX, mouseY)
                    : renderAbility(g, r, x + 8, top, w - 20, mouseX, mouseY);
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        // The height returned by the render method plus 12 of padding sizes the scroll.
        detailScroll.setContent(used + 12, h - 2);
        detailScroll.drawBar(g, x + w - 4, y0 + 2, h - 4);
    }

    /** A compact {@code [-] [value] [+]} multiplier control; clicking the value edits it as text. */
    private void multControl(GuiGraphics g, int x, int y, double saved, DoubleSupplier current, boolean enabled,
                             int which, double max, int mouseX, int mouseY, DoubleConsumer set) {
        // current is re-read on each use because the edit array can be created or replaced between
        // frames.
        double now = current.getAsDouble();
        // changed compares against the server's saved value, not the previous edit.
        boolean changed = Math.abs(now - saved) > 1.0e-6;
        int c = !enabled ? 0xFF5A5A70 : changed ? COLOR_EDIT : 0xFFF2F2F7;

        // The minus button is disabled at 0 and the plus button at max. Each commits typed text
        // first, then steps from the value as it stands, e.g. 1.0 minus the plain step gives 0.95.
        ui.button(g, x, y, 13, 13, Component.m_237113_("\u2212"), 0xFFFF5A5A, enabled && now > 0, mouseX, mouseY,
                () -> { commitEdit(); set.accept(Math.max(0, current.getAsDouble() - step())); });

        int vx = x + 15;
        int vw = 46;
        boolean hover = enabled && ui.hover(mouseX, mouseY, vx, y, vw, 13);
        GalaxyUi.card(g, vx, y, vw, 13, hover ? 0xE0242436 : 0xE0101018,
                GalaxyColors.fade(changed ? COLOR_EDIT : 0xFF8A8AA0, hover ? 0.9f : 0.45f));
        // While this field is being edited the static text is hidden so the edit box shows alone.
        if (editing != which) {
            Component v = Component.m_237113_(pct(now));
            GalaxyUi.clipped(g, v, vx + (vw - Math.min(vw - 4, f_96547_.m_92852_(v))) / 2, y + 3, vw - 4, c);
        }
        if (enabled) {
            // which identifies the field for the edit box: a stat index, or -1 - i for global i.
            ui.hit(vx, y, vw, 13, () -> startEdit(which, vx, y, vw, current));
            if (hover) ui.tooltip(List.of(
                    Component.m_237110_("evsatec.masters.tune.value_tip", pct(saved), MastersScreen.fmt(max * 100))));
        }

        ui.button(g, vx + vw + 2, y, 13, 13, Component.m_237113_("+"), 0xFF7CFC72, enabled && now < max, mouseX, mouseY,
                () -> { commitEdit(); set.accept(Math.min(max, current.getAsDouble() + step())); });
    }

    // --- ability detail ---------------------------------------------------------------------------

    private static double at(double[] values, int level) {
        // A missing or empty list reads as 0.
        if (values == null || values.length == 0) return 0;
        // Levels are 1-based and bounded to the list, so with three values level 5 reads index 2
        // and level 0 reads index 0.
        return values[Math.max(0, Math.min(values.length - 1, level - 1))];
    }

    private static boolean usable(Row r, int stat) {
        // Other stats count as usable only when some level has a positive base value; an unusable
        // stat shows dashes and a disabled control.
        if (stat == CD) return true; // the cooldown row is always shown
        for (double v : r.base[stat]) if (v > 0) return true;
        return false;
    }

    /**
     * One table cell: the ability's value for that level with the given multiplier. Cooldown and duration in seconds,
     * ki cost as a percent including the global ki multiplier, power and range as plain numbers.
     */
    private Component cell(Row r, int stat, int level, double mult) {
        // Value for the level times the multiplier passed in, either the effective one or, for the
        // "before" tooltip, the saved one.
        double v = at(r.base[stat], level) * mult;
        return switch (stat) {
            // Cooldown is shown at 0.5s or more, e.g. base 2 times 0.1 gives 0.2 and is shown as
            // 0.5s.
            case CD -> Component.m_237113_(MastersScreen.fmt(Math.max(0.5, v)) + "s");
            // Ki also takes the current global ki multiplier, e.g. base 0.2 × 1.5 × 1.2 = 0.36,
            // shown as 36%.
            case KI -> Component.m_237113_(MastersScreen.fmt(v * globalNow()[1] * 100.0) + "%");
            case DURATION -> Component.m_237113_(MastersScreen.fmt(v) + "s");
            case RANGE -> Component.m_237113_(MastersScreen.fmt(v));
            default -> Component.m_237113_(MastersScreen.fmt(v));
        };
    }

    private int renderAbility(GuiGraphics g, Row r, int x, int y0, int w, int mouseX, int mouseY) {
        int y = y0;
        // Snapshot for the table cells of this frame; the controls use their own supplier because
        // an edit array may be created mid-frame.
        double[] tune = tuneOf(r);
        boolean off = offOf(r);

        Component name = GalaxyUi.bold(r.nameText());
        g.m_280614_(f_96547_, name, x, y, r.color, true);
        GalaxyUi.clipped(g, Component.m_237113_(r.id), x + f_96547_.m_92852_(name) + 6, y, Math.max(10, w - f_96547_.m_92852_(name) - 6), 0xFF5A5A70);
        y += 12;

        Component source;
        // Source priority: armor binding first, then a config ability with or without a master,
        // then a mod ability.
        if (!r.armors.isEmpty()) source = Component.m_237110_("evsatec.masters.abilities.armor_by", String.join(" / ", r.armors));
        else if (r.custom) source = r.masterName.isEmpty()
                ? Component.m_237115_("evsatec.masters.tune.source.config_short")
                : Component.m_237110_("evsatec.masters.tune.source.config", MasterText.of(r.masterNameKey, r.masterName));
        else source = Component.m_237110_("evsatec.masters.tune.source.mod", MasterText.of(r.masterNameKey, r.masterName));
        // An empty scale falls back to the "none" key.
        Component scale = Component.m_237115_("evsatec.masters.tune.scale." + (r.scale.isEmpty() ? "none" : r.scale));
        GalaxyUi.clipped(g, Component.m_237119_().m_7220_(source).m_7220_(Component.m_237113_("  \u00b7  ")).m_7220_(scale), x, y, w, 0xFF8A8AA0);
        y += 13;

        Component onText = Component.m_237115_("evsatec.masters.tune.on");
        Component offText = Component.m_237115_("evsatec.masters.tune.off");
        ui.toggle(g, x, y, !off, onText, offText, mouseX, mouseY,
                () -> { commitEdit(); editsOff.put(r.id, !offOf(r)); });
        int tw = MasterUi.toggleWidth(onText, offText);
        GalaxyUi.clipped(g, Component.m_237115_(off ? "evsatec.masters.tune.off_tip" : "evsatec.masters.tune.on_tip"),
                x + tw + 6, y + 2, w - tw - 6, off != r.disabled ? COLOR_EDIT : off ? 0xFFFF5A5A : 0xFF5A5A70);
        y += 18;

        // --- the per-level table ----------------------------------------------------------------
        int levels = r.levels();
        // The label column takes 24 percent of w bounded by 64 and 96, and the control keeps 76
        // pixels (13 + 2 + 46 + 2 + 13); w = 400 gives labelW 96 and colW (400 - 96 - 76 - 6) / 5
        // = 44.
        int labelW = Mth.m_14045_(w * 24 / 100, 64, 96);
        int controlW = 76;
        int colW = Math.max(26, (w - labelW - controlW - 6) / levels);
        g.m_280614_(f_96547_, Component.m_237115_("evsatec.masters.tune.level"), x, y, 0xFF5A5A70, false);
        for (int lv = 1; lv <= levels; lv++) {
            Component h = Component.m_237113_(String.valueOf(lv));
            g.m_280614_(f_96547_, h, x + labelW + (lv - 1) * colW + (colW - f_96547_.m_92852_(h)) / 2, y, 0xFF5A5A70, false);
        }
        Component adj = Component.m_237115_("evsatec.masters.tune.adjust");
        g.m_280614_(f_96547_, adj, x + w - controlW + (controlW - f_96547_.m_92852_(adj)) / 2, y, 0xFF5A5A70, false);
        y += 11;
        GalaxyUi.separator(g, x, x + w, y, GalaxyColors.fade(r.color, 0.4f));
        y += 3;

        for (int s = 0; s < STAT_KEYS.length; s++) {
            int stat = s;
            boolean use = usable(r, s);
            // Compares the effective multiplier with the saved one, coloring the cells and
            // enabling the "before" tooltip.
            boolean changed = Math.abs(tune[s] - r.tune[s]) > 1.0e-6;
            // Odd stat rows get a faint band for readability.
            if (s % 2 == 1) g.m_280509_(x - 2, y - 1, x + w + 2, y + LINE_H - 2, 0x18FFFFFF);

            Component label = Component.m_237115_("evsatec.masters.tune.stat." + STAT_KEYS[s]);
            GalaxyUi.clipped(g, label, x, y + 3, labelW - 4, use ? 0xFFF2F2F7 : 0xFF5A5A70);
            if (ui.hover(mouseX, mouseY, x, y, labelW, LINE_H - 2)) {
                ui.tooltip(List.of(label.m_6881_().m_130938_(st -> st.m_131136_(true)),
                        Component.m_237115_("evsatec.masters.tune.stat." + STAT_KEYS[s] + ".tip")));
            }

            for (int lv = 1; lv <= levels; lv++) {
                Component v = use ? cell(r, s, lv, tune[s]) : Component.m_237113_("\u2014");
                int cx = x + labelW + (lv - 1) * colW;
                GalaxyUi.clipped(g, v, cx + Math.max(0, (colW - f_96547_.m_92852_(v)) / 2), y + 3, colW - 2,
                        !use ? 0xFF5A5A70 : changed ? COLOR_EDIT : 0xFFC9C9D6);
                if (use && changed && ui.hover(mouseX, mouseY, cx, y, colW, LINE_H - 2)) {
                    ui.tooltip(List.of(Component.m_237110_("evsatec.masters.tune.before", cell(r, s, lv, r.tune[s]))));
                }
            }

            // The supplier calls tuneOf again instead of using the tune snapshot, so it reads the
            // edit array once the first change creates it.
            multControl(g, x + w - controlW, y, r.tune[s], () -> tuneOf(r)[stat], use, s, maxTuning, mouseX, mouseY,
                    v -> setTune(r, stat, v));
            y += LINE_H;
        }
        y += 2;
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tune.keys"), x, y, w, 0xFF5A5A70) + 6;
        // The power note appears only when power is usable for this ability.
        if (usable(r, POWER)) y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tune.power_note"), x, y, w, 0xFF8A8AA0) + 6;

        // --- the ability's saved config lines ---------------------------------------------------
        if (!r.lines.isEmpty()) {
            GalaxyUi.separator(g, x, x + w, y, GalaxyColors.fade(r.color, 0.3f));
            y += 4;
            g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.tune.saved_head", levels)), x, y, 0xFF8A8AA0, true);
            y += 12;
            // Each line is a translate key followed by its arguments; empty lines are skipped.
            for (List<String> line : r.lines) {
                if (line.isEmpty()) continue;
                Component c = Component.m_237110_(line.get(0), line.subList(1, line.size()).toArray());
                y += GalaxyUi.wrapped(g, Component.m_237113_("\u00b7 ").m_7220_(c), x + 2, y, w - 2, 0xFFC9C9D6) + 1;
            }
        }
        // Returns the height used so the detail scroll knows the content size.
        return y - y0;
    }

    private int renderGlobal(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
        int y = y0;
        g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.tune.global")), x, y, COLOR_EDIT, true);
        y += 12;
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tune.global.desc"), x, y, w, 0xFF8A8AA0) + 6;

        double[] now = globalNow();
        int controlW = 76;
        for (int i = 0; i < GLOBAL_KEYS.length; i++) {
            int idx = i;
            // Compared with the last saved global, as in the ability table.
            boolean changed = Math.abs(now[i] - global[i]) > 1.0e-6;
            Component label = Component.m_237115_("evsatec.masters.tune.g." + GLOBAL_KEYS[i]);
            g.m_280614_(f_96547_, label, x, y + 3, changed ? COLOR_EDIT : 0xFFF2F2F7, false);
            // Reads globalNow() inside the supplier, not the now snapshot, because globalEdit is
            // created on the first change.
            multControl(g, x + w - controlW, y, global[i], () -> globalNow()[idx], true,
                    -1 - i, GLOBAL_MAX[i], mouseX, mouseY, v -> setGlobal(idx, v));
            y += LINE_H;
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tune.g." + GLOBAL_KEYS[i] + ".tip"), x + 6, y, w - controlW - 12, 0xFF5A5A70) + 4;
        }

        boolean pvp = pvpNow();
        Component on = Component.m_237115_("evsatec.masters.tune.on");
        Component offT = Component.m_237115_("evsatec.masters.tune.off");
        g.m_280614_(f_96547_, Component.m_237115_("evsatec.masters.tune.g.pvp"), x, y + 2, pvp != globalPvp ? COLOR_EDIT : 0xFFF2F2F7, false);
        int tw = MasterUi.toggleWidth(on, offT);
        // Stores the negation of the effective state as the PvP edit.
        ui.toggle(g, x + w - tw, y, pvp, on, offT, mouseX, mouseY, () -> { commitEdit(); globalPvpEdit = !pvpNow(); });
        y += LINE_H;
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tune.g.pvp.tip"), x + 6, y, w - 12, 0xFF5A5A70) + 6;
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tune.keys"), x, y, w, 0xFF5A5A70) + 4;
        return y - y0;
    }

    // --- footer + input ---------------------------------------------------------------------------

    private void renderFooter(GuiGraphics g, int mouseX, int mouseY) {
        int y = footerY() + 2;
        int right = px + pw - 8;
        boolean isGlobal = GLOBAL.equals(selected);
        Row r = isGlobal ? null : row(selected);
        // Save and Undo act on the selection alone, so they depend on its dirtiness, not on every
        // edit.
        boolean dirty = isGlobal ? globalDirty() : r != null && dirty(r);
        boolean busy = saving != null;

        int bw = 64;
        // Buttons are placed right to left: Save, Undo, then Reset for abilities only.
        int bx = right - bw;
        ui.button(g, bx, y, bw, 16, Component.m_237115_(busy ? "evsatec.masters.tune.saving" : "evsatec.masters.tune.save"),
                0xFF7CFC72, dirty && !busy, mouseX, mouseY, this::save);
        bx -= bw + 4;
        ui.button(g, bx, y, bw, 16, Component.m_237115_("evsatec.masters.tune.undo"), 0xFF8A8AA0, dirty && !busy, mouseX, mouseY, this::undo);
        if (r != null) {
            bx -= bw + 4;
            boolean canReset = false;
            // Reset is enabled when any effective multiplier differs from 1 and no save is
            // pending.
            for (double v : tuneOf(r)) if (Math.abs(v - 1.0) > 1.0e-6) canReset = !busy;
            ui.button(g, bx, y, bw, 16, Component.m_237115_("evsatec.masters.tune.reset"), 0xFF7FE0FF, canReset, mouseX, mouseY, this::neutral);
            if (ui.hover(mouseX, mouseY, bx, y, bw, 16)) ui.tooltip(List.of(Component.m_237115_("evsatec.masters.tune.reset_tip")));
        }

        long now = System.currentTimeMillis();
        Component left;
        int color;
        if (now < toastUntil) {
            left = toast;
            color = toastGood ? 0xFF7CFC72 : 0xFFFF5A5A;
        } else {
            // Counts dirty abilities plus one for the globals when they are dirty.
            int pending = 0;
            for (Row row : rows) if (dirty(row)) pending++;
            if (globalDirty()) pending++;
            left = pending > 0
                    ? Component.m_237110_("evsatec.masters.tune.pending", pending)
                    : Component.m_237115_("evsatec.masters.tune.hint");
            color = pending > 0 ? COLOR_EDIT : 0xFF5A5A70;
        }
        // The text is clipped so it stops before the leftmost button placed above.
        GalaxyUi.clipped(g, left, px + 10, y + 4, Math.max(20, bx - px - 16), color);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (editing != Integer.MIN_VALUE) {
            // A click inside the value box keeps editing; anything else commits and proceeds.
            if (GalaxyUi.inside(mouseX, mouseY, valueBox.m_252754_() - 2, valueBox.m_252907_() - 3,
                    valueBox.m_5711_() + 4, 15)) {
                return super.m_6375_(mouseX, mouseY, button);
            }
            commitEdit();
        }
        // Only the left button goes to the screen's own click areas.
        if (button == 0 && ui.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The edit box stays where it was placed while content scrolls, so a pending edit is
        // committed first.
        commitEdit();
        // Wheel over the list area scrolls the list by one entry pitch; anywhere else scrolls the
        // detail panel.
        if (GalaxyUi.inside(mouseX, mouseY, listX(), listTop(), listW(), footerY() - listTop())) listScroll.scroll(delta, ROW_H + 2);
        else detailScroll.scroll(delta, LINE_H + 4);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (editing != Integer.MIN_VALUE) {
            // Either of these key codes commits the inline edit.
            if (keyCode == 257 || keyCode == 335) { commitEdit(); return true; }
            if (keyCode == 256) { cancelEdit(); return true; } // screens close on Escape — the edit cancels instead
            // Other keys go to the focused value box.
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        // Arrow keys move the selection unless the search box has focus.
        boolean typing = search != null && search.m_93696_();
        // A selection move wraps at both ends.
        if (!typing && (keyCode == 265 || keyCode == 264)) {
            move(keyCode == 264 ? 1 : -1);
            return true;
        }
        if (keyCode == 83 && Screen.m_96637_()) { // Ctrl+S
            // The key is consumed even when nothing is dirty and no save is sent.
            if (GLOBAL.equals(selected) ? globalDirty() : row(selected) != null && dirty(row(selected))) save();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void move(int dir) {
        List<String> ids = new ArrayList<>();
        ids.add(GLOBAL);
        for (Row r : shown) ids.add(r.id);
        // A selection that is not in the shown list, e.g. filtered out, counts as index 0, the
        // global entry.
        int i = Math.max(0, ids.indexOf(selected));
        // floorMod wraps, so moving up from the global entry reaches the last shown row.
        i = Math.floorMod(i + dir, ids.size());
        select(ids.get(i));
        // Entry offset matches the list pitch, e.g. index 10 starts at 240.
        int y = i * (ROW_H + 2);
        // Visible list height less 6 pixels of padding; the scroll is moved just enough to bring
        // the entry into view.
        int view = footerY() - 4 - listTop() - 6;
        if (y < listScroll.offset()) listScroll.set(y);
        else if (y + ROW_H > listScroll.offset() + view) listScroll.set(y + ROW_H - view);
    }
}
