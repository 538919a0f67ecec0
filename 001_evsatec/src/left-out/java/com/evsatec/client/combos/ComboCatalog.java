/*
 * Builds a fixed table of glossary entries at class load, sorted into per-category lists, plus a
 * fixed list of client config switches for the menu. The static block calls e() once per row; e()
 * creates each Entry, appends it to its category's list in BY_CATEGORY and returns it, so scale,
 * toggle and race can be chained onto it. Readers fetch a tab's rows through entries() and a tab's
 * intro arguments through introArgs(). Lang keys are built by adding suffixes to a base key. Entry
 * arguments come from suppliers, so ComboKeys is consulted each time text is formatted, not when
 * the table is built.
 */
package com.evsatec.client.combos;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * All entries of the combo glossary, grouped by category and keyed to lang keys.
 * Input arguments fill the placeholders of the entry's lang lines in order.
 */
final class ComboCatalog {
    /**
     * Holds only static data; no instances are made.
     */
    private ComboCatalog() {}

    /**
     * Badges telling what an entry's numbers scale with.
     */
    enum Scale {
        /**
         * Each constant pairs a badge lang key with a packed color int; all seven colors here
         * share the top byte 0xFF.
         */
        STR("evsatec.combos.scale.str",        0xFFFF7A4D),
        SKP("evsatec.combos.scale.skp",        0xFF7CFC72),
        PWR("evsatec.combos.scale.pwr",        0xFF7FE0FF),
        WEAPON("evsatec.combos.scale.weapon",  0xFFC68CFF),
        BUFF("evsatec.combos.scale.buff",      0xFFFFD54A),
        FIXED("evsatec.combos.scale.fixed",    0xFFFF5A5A),
        UTILITY("evsatec.combos.scale.utility", 0xFF8A8AA0);

        /**
         * Lang key of the badge label. The tooltip key adds ".tip", so STR gives
         * "evsatec.combos.scale.str.tip".
         */
        final String key;
        final int color;
        Scale(String key, int color) { this.key = key; this.color = color; }
        /** Lang key of the tooltip behind the badge. */
        String tipKey() { return key + ".tip"; }
    }

    /** One tab of the glossary. Tabs with no entries still exist. */
    enum Category {
        /**
         * Declaration order is the ordinal order, which the EnumMap behind BY_CATEGORY also uses.
         * MASTERS and CONTROLS get no rows in the static block, so entries() returns an empty list
         * for them, while introArgs still gives them arguments.
         */
        BASIC("evsatec.combos.cat.basic",       0xFFFFB84D),
        KICKS("evsatec.combos.cat.kicks",       0xFFFF8A3D),
        AIR("evsatec.combos.cat.air",           0xFF7FE0FF),
        SPECIAL("evsatec.combos.cat.special",   0xFFFF5A3D),
        MASTERS("evsatec.combos.cat.masters",   0xFFFF7AD9),
        DEFENSE("evsatec.combos.cat.defense",   0xFF7CFC72),
        KI_WEAPONS("evsatec.combos.cat.kiweapons", 0xFFC68CFF),
        RACE("evsatec.combos.cat.race",         0xFFFFD54A),
        KI("evsatec.combos.cat.ki",             0xFF2E9BFF),
        CONTROLS("evsatec.combos.cat.controls", 0xFFD8D8E6);

        final String key;            // display name; description lives at {@link #introKey}
        final int color;
        Category(String key, int color) { this.key = key; this.color = color; }
        String introKey() { return key + ".intro"; }
    }

    // Placeholder arguments for the per-tab intro paragraph.
    static Object[] introArgs(Category c) {
        // Tabs not listed fall to default and get an empty array, so their intro line is formatted
        // with no arguments. MASTERS passes three, filling its placeholders in the order attack,
        // kick, sneak.
        return switch (c) {
            case KICKS    -> args(ComboKeys.kick());
            case SPECIAL  -> args(ComboKeys.rush());
            case MASTERS  -> args(ComboKeys.attack(), ComboKeys.kick(), ComboKeys.sneak());
            case RACE     -> args(ComboKeys.racial());
            case CONTROLS -> args(ComboKeys.combos());
            default       -> args();
        };
    }

    /**
     * One glossary entry. Its text lives in lang under
     * {@code id}.<em>how</em>/<em>req</em>/<em>use</em>; {@code args} fill the
     * placeholders in the order written.
     */
    static final class Entry {
        final Category category;
        final String id;
        /**
         * Called each time the entry's text is formatted, so the arguments are rebuilt on every
         * call rather than fixed at load.
         */
        final Supplier<Object[]> args;
        /**
         * Badges shown on the card. Because e() takes scales as varargs, a row with no scales gets
         * an empty array, never null.
         */
        final Scale[] scales;
        /**
         * Optional lang key of an extra scaling note, set only through scale() and null otherwise;
         * all five kick rows from front to back share one key.
         */
        @Nullable String scaleKey;
        // Whether the feature behind this card is switched on; null means always.
        @Nullable BooleanSupplier enabled;
        // Race this card belongs to; null for all races.
        @Nullable String race;

        /**
         * Only the four final fields are set here; scaleKey, enabled and race start null until the
         * chaining setters below fill them.
         */
        Entry(Category category, String id, Supplier<Object[]> args, Scale[] scales) {
            this.category = category;
            this.id = id;
            this.args = args;
            this.scales = scales;
        }

        /**
         * For example, "evsatec.combos.basic.hit" gives "evsatec.combos.basic.hit.how".
         */
        String howKey() { return id + ".how"; }
        String reqKey() { return id + ".req"; }
        String useKey() { return id + ".use"; }

        /**
         * Each setter stores its value and returns the same entry so calls can chain after e();
         * calling one twice keeps only the last value.
         */
        Entry scale(String scaleKey) { this.scaleKey = scaleKey; return this; }
        Entry toggle(BooleanSupplier on) { this.enabled = on; return this; }
        Entry race(String raceId) { this.race = raceId; return this; }
    }

    /**
     * Returns the varargs array itself, so args() with no values gives a zero-length array.
     */
    static Object[] args(Object... keys) { return keys; }

    // Translated DragonMineZ text in a fixed color.
    private static Component dmzText(String key) {
        // Used only as a placeholder argument for the race.ui and race.god rows, so those cards
        // embed DragonMineZ lang text styled with the color 0xFFE9A8.
        return Component.m_237115_(key).m_130938_(s -> s.m_178520_(0xFFE9A8));
    }

    /**
     * Must stay declared above the static block: static initializers run in textual order, and e()
     * would hit a null map if the block ran first. Each list keeps insertion order, so the table's
     * row order is the order entries() returns.
     */
    private static final Map<Category, List<Entry>> BY_CATEGORY = new EnumMap<>(Category.class);

    // Local shorthand so the table below still reads as data.
    private static Entry e(Category c, String id, Supplier<Object[]> args, Scale... scales) {
        Entry entry = new Entry(c, id, args, scales);
        // The first row of a category creates its list; later rows append to it.
        BY_CATEGORY.computeIfAbsent(c, k -> new ArrayList<>()).add(entry);
        return entry;
    }

    static List<Entry> entries(Category c) {
        List<Entry> list = BY_CATEGORY.get(c);
        // The map has no list only for a category that never got a row. Callers get a read-only
        // view, so they cannot add or remove rows in the shared list.
        return list == null ? List.of() : Collections.unmodifiableList(list);
    }

    // ── Toggles: client config switches shown in the menu.

    record Toggle(String nameKey, BooleanSupplier get, Consumer<Boolean> set) {
        /**
         * For example, "evsatec.combos.toggle.kick" gives "evsatec.combos.toggle.kick.desc".
         */
        String descKey() { return nameKey + ".desc"; }
    }

    /**
     * Looked up on every call, so toggles and entry checks read whatever client config object
     * GalaxyConfig returns at that moment, not a reference stored here.
     */
    private static ClientConfig cfg() { return GalaxyConfig.client(); }

    /**
     * Menu order follows this list. Each getter and setter reads or writes a client config field
     * when called; the kick switch instead goes through KickBridge.
     */
    static final List<Toggle> TOGGLES = List.of(
            new Toggle("evsatec.combos.toggle.charged",
                    () -> cfg().chargedAttack,                 v -> cfg().chargedAttack = v),
            new Toggle("evsatec.combos.toggle.vanish",
                    () -> cfg().vanishKey,                     v -> cfg().vanishKey = v),
            new Toggle("evsatec.combos.toggle.grab",
                    () -> cfg().grabKey,                       v -> cfg().grabKey = v),
            new Toggle("evsatec.combos.toggle.kick",
                    KickBridge::enabled,                        KickBridge::setEnabled),
            new Toggle("evsatec.combos.toggle.barrier",
                    () -> cfg().kiBarrier,                     v -> cfg().kiBarrier = v),
            new Toggle("evsatec.combos.toggle.sparking",
                    () -> cfg().sparkingKey,                   v -> cfg().sparkingKey = v),
            new Toggle("evsatec.combos.toggle.combohud",
                    () -> cfg().comboHud,                      v -> cfg().comboHud = v),
            new Toggle("evsatec.combos.toggle.chargemeter",
                    () -> cfg().chargeMeter,                   v -> cfg().chargeMeter = v),
            new Toggle("evsatec.combos.toggle.cinecam",
                    () -> cfg().cinematicCamera,               v -> cfg().cinematicCamera = v),
            new Toggle("evsatec.combos.toggle.impactframes",
                    () -> cfg().comboImpactFrames,             v -> cfg().comboImpactFrames = v),
            new Toggle("evsatec.combos.toggle.impactgentle",
                    () -> cfg().impactFramesGentle,            v -> cfg().impactFramesGentle = v)
    );

    // ── Basic ────────────────────────────────────────────────────────────────

    static {
        // Aliases for the Scale constants so each row below stays on one line; UTIL stands for
        // Scale.UTILITY.
        final var STR = Scale.STR;
        final var SKP = Scale.SKP;
        final var PWR = Scale.PWR;
        final var WEAPON = Scale.WEAPON;
        final var BUFF = Scale.BUFF;
        final var FIXED = Scale.FIXED;
        final var UTIL = Scale.UTILITY;

        // c is reassigned before each group, so every e() call belongs to the category most
        // recently set above it.
        var c = Category.BASIC;
        e(c, "evsatec.combos.basic.hit",          () -> args(ComboKeys.attack()), STR);
        e(c, "evsatec.combos.basic.chain",       () -> args(ComboKeys.attack()), STR);
        // Its enabled check reads the same chargedAttack field the charged toggle in TOGGLES
        // writes, so flipping that switch changes this card's state. The row also has four badges
        // and a scale note.
        e(c, "evsatec.combos.basic.charged",     () -> args(ComboKeys.attack(), ComboKeys.rush()), STR, SKP, PWR, WEAPON)
                .scale("evsatec.combos.basic.charged.scale").toggle(() -> cfg().chargedAttack);
        e(c, "evsatec.combos.basic.lock",        () -> args(ComboKeys.lockOn()), UTIL);
        e(c, "evsatec.combos.basic.dash",        () -> args(ComboKeys.dash()), UTIL);
        e(c, "evsatec.combos.basic.fly",         () -> args(ComboKeys.fly(), ComboKeys.jump()), UTIL);
        e(c, "evsatec.combos.basic.prefs",       () -> args(ComboKeys.fight()), UTIL);

        // ── Kicks ────────────────────────────────────────────────────────────

        c = Category.KICKS;
        // Every kick row except backhit checks KickBridge::enabled, the same source as the kick
        // toggle in TOGGLES, so these cards follow that switch.
        e(c, "evsatec.combos.kick.order",   () -> args(ComboKeys.kick()), UTIL).toggle(KickBridge::enabled);
        e(c, "evsatec.combos.kick.front",   () -> args(ComboKeys.kick()), STR, SKP, PWR).scale("evsatec.combos.kick.scale").toggle(KickBridge::enabled);
        e(c, "evsatec.combos.kick.spin",    () -> args(ComboKeys.kick(), ComboKeys.left(), ComboKeys.right()), STR, SKP, PWR).scale("evsatec.combos.kick.scale").toggle(KickBridge::enabled);
        e(c, "evsatec.combos.kick.rising",  () -> args(ComboKeys.kick(), ComboKeys.sneak()), STR, SKP, PWR).scale("evsatec.combos.kick.scale").toggle(KickBridge::enabled);
        e(c, "evsatec.combos.kick.meteor",  () -> args(ComboKeys.kick()), STR, SKP, PWR).scale("evsatec.combos.kick.scale").toggle(KickBridge::enabled);
        e(c, "evsatec.combos.kick.back",    () -> args(ComboKeys.kick(), ComboKeys.vanish(), ComboKeys.left(), ComboKeys.right()), STR, SKP, PWR).scale("evsatec.combos.kick.scale").toggle(KickBridge::enabled);
        // No toggle is set, so enabled stays null and this card counts as always on, even while
        // kicks are off; it has its own scale note.
        e(c, "evsatec.combos.kick.backhit", () -> args(ComboKeys.kick(), ComboKeys.attack()), STR, PWR).scale("evsatec.combos.kick.backhit.scale");

        // ── Aerial ───────────────────────────────────────────────────────────

        c = Category.AIR;
        e(c, "evsatec.combos.air.launch",    () -> args(ComboKeys.attack(), ComboKeys.sneak(), ComboKeys.kick()), STR);
        e(c, "evsatec.combos.air.juggle",    () -> args(ComboKeys.attack(), ComboKeys.rush()), STR);
        e(c, "evsatec.combos.air.finisher",  () -> args(ComboKeys.attack(), ComboKeys.sneak(), ComboKeys.rush()), STR, WEAPON);
        e(c, "evsatec.combos.air.chase",     () -> args(ComboKeys.rush()), UTIL);
        e(c, "evsatec.combos.air.weight",    () -> args(ComboKeys.attack()), STR);
        e(c, "evsatec.combos.air.knockdown", () -> args(ComboKeys.attack()), UTIL);

        // ── Special arts ─────────────────────────────────────────────────────

        c = Category.SPECIAL;
        e(c, "evsatec.combos.sp.rush",      () -> args(ComboKeys.rush()), STR, SKP, PWR, WEAPON).scale("evsatec.combos.sp.rush.scale");
        e(c, "evsatec.combos.sp.stun",      () -> args(ComboKeys.rush()), UTIL);
        e(c, "evsatec.combos.sp.cinematic", () -> args(ComboKeys.rush()), STR, WEAPON);
        e(c, "evsatec.combos.sp.grab",      () -> args(ComboKeys.grab(), ComboKeys.rush()), STR).toggle(() -> cfg().grabKey);
        e(c, "evsatec.combos.sp.meteor",    () -> args(ComboKeys.grab()), STR).toggle(() -> cfg().grabKey);
        e(c, "evsatec.combos.sp.knee",      () -> args(ComboKeys.grab()), STR).toggle(() -> cfg().grabKey);
        e(c, "evsatec.combos.sp.clash",     () -> args(ComboKeys.attack()), STR);
        e(c, "evsatec.combos.sp.rift",      () -> args(ComboKeys.attack()), UTIL);

        // ── Defense ──────────────────────────────────────────────────────────

        c = Category.DEFENSE;
        e(c, "evsatec.combos.def.block",     () -> args(ComboKeys.block()), UTIL);
        e(c, "evsatec.combos.def.parry",     () -> args(ComboKeys.block()), STR);
        e(c, "evsatec.combos.def.vanish",    () -> args(ComboKeys.vanish()), UTIL).toggle(() -> cfg().vanishKey);
        e(c, "evsatec.combos.def.escape",    () -> args(ComboKeys.vanish()), UTIL).toggle(() -> cfg().vanishKey);
        e(c, "evsatec.combos.def.exchange",  () -> args(ComboKeys.vanish()), UTIL).toggle(() -> cfg().vanishKey);
        e(c, "evsatec.combos.def.barrier",   () -> args(ComboKeys.block(), ComboKeys.action()), PWR).toggle(() -> cfg().kiBarrier);
        e(c, "evsatec.combos.def.kistop",    () -> args(ComboKeys.block(), ComboKeys.jump()), UTIL);
        e(c, "evsatec.combos.def.arrows",    () -> args(), UTIL);
        e(c, "evsatec.combos.def.getup",     () -> args(ComboKeys.left(), ComboKeys.right()), UTIL);
        e(c, "evsatec.combos.def.laststand", () -> args(ComboKeys.left(), ComboKeys.right()), UTIL);

        // ── Ki weapon forms ──────────────────────────────────────────────────

        c = Category.KI_WEAPONS;
        e(c, "evsatec.combos.kw.activate",    () -> args(ComboKeys.utility()), PWR, WEAPON).scale("evsatec.combos.kw.activate.scale");
        e(c, "evsatec.combos.kw.blade",       () -> args(ComboKeys.attack(), ComboKeys.sneak()), STR, SKP, PWR, WEAPON);
        e(c, "evsatec.combos.kw.scythe",      () -> args(ComboKeys.attack(), ComboKeys.sneak()), STR, SKP, PWR, WEAPON);
        e(c, "evsatec.combos.kw.clawlance",   () -> args(ComboKeys.attack(), ComboKeys.sneak()), STR, SKP, PWR, WEAPON);
        e(c, "evsatec.combos.kw.cinematic",   () -> args(ComboKeys.rush()), STR, WEAPON);

        // ── Race forms ───────────────────────────────────────────────────────

        c = Category.RACE;
        // Each of these seven rows is tied to one race id. The rows from transform onward never
        // call race(), so race stays null and they apply to all races.
        e(c, "evsatec.combos.race.saiyan",    () -> args(ComboKeys.racial()), BUFF).race("saiyan");
        e(c, "evsatec.combos.race.bio",       () -> args(ComboKeys.racial()), BUFF).race("bioandroid");
        e(c, "evsatec.combos.race.majin",     () -> args(ComboKeys.racial()), BUFF).race("majin");
        e(c, "evsatec.combos.race.namek",     () -> args(ComboKeys.racial()), BUFF).race("namekian");
        e(c, "evsatec.combos.race.frost",     () -> args(ComboKeys.racial()), BUFF).race("frostdemon");
        e(c, "evsatec.combos.race.jiren",     () -> args(ComboKeys.racial()), BUFF).race("jiren");
        e(c, "evsatec.combos.race.human",     () -> args(ComboKeys.racial()), BUFF).race("human");
        e(c, "evsatec.combos.race.transform", () -> args(ComboKeys.action(), ComboKeys.descend(), ComboKeys.utility()), BUFF);
        // Besides two key arguments, this row passes two Components from dmzText, so its lang
        // lines are filled with four values in this order; race.god below does the same.
        e(c, "evsatec.combos.race.ui", () -> args(ComboKeys.utility(), ComboKeys.action(),
                dmzText("gui.dragonminez.radial.stackskills"),
                dmzText("race.dragonminez.stack.group.ultrainstinct")), BUFF);
        e(c, "evsatec.combos.race.god",   () -> args(ComboKeys.utility(), ComboKeys.action(),
                dmzText("gui.dragonminez.radial.stackskills"),
                dmzText("race.dragonminez.stack.group.godofdestruction")), STR, BUFF);
        e(c, "evsatec.combos.race.hakai", () -> args(ComboKeys.hakai(), ComboKeys.lockOn()), FIXED);

        // ── Ki ───────────────────────────────────────────────────────────────

        c = Category.KI;
        e(c, "evsatec.combos.ki.charge",     () -> args(ComboKeys.kiCharge(), ComboKeys.lowerRelease()), UTIL);
        e(c, "evsatec.combos.ki.sparking",   () -> args(ComboKeys.kiCharge()), UTIL).toggle(() -> cfg().sparkingKey);
        // Passes ComboKeys.slot for indices 0, 3, 4 and 7, filling four placeholders in that
        // order.
        e(c, "evsatec.combos.ki.techniques", () -> args(ComboKeys.slot(0), ComboKeys.slot(3), ComboKeys.slot(4), ComboKeys.slot(7)), PWR, SKP);
        e(c, "evsatec.combos.ki.overcharge", () -> args(ComboKeys.slot(0)), PWR);
        // An empty argument array here and at ki.weight and def.arrows means these lines are
        // formatted with nothing to fill.
        e(c, "evsatec.combos.ki.beamclash", () -> args(), PWR);
        e(c, "evsatec.combos.ki.weight",     () -> args(), PWR);
        e(c, "evsatec.combos.ki.endurance",  () -> args(ComboKeys.endurance(), ComboKeys.jump()), UTIL);
    }
}
