/*
 * Builds a fixed catalogue of combo guide entries and a list of live client settings, both set up
 * in static initialisers when the class loads. Each registration through e() appends an Entry to
 * its category's list in BY_CATEGORY, keeping declaration order, and returns the same Entry so
 * chained calls to scale(), toggle() and race() change the registered object. Argument arrays and
 * on/off states are held as suppliers, so the ComboKeys calls and config reads run each time a
 * caller asks rather than once at load. The TOGGLES list reads and writes the same config fields
 * that several entry toggles read, so flipping a setting changes those entries' state.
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

import org.jetbrains.annotations.Nullable;

/**
 * Registry of the combo guide entries, grouped by {@link Category}. Each {@link Entry} names its
 * content as lang keys derived from its id: {@code id.how}, {@code id.req} and {@code id.use}.
 */
final class ComboCatalog {

    /**
     * The private constructor keeps the class from being instantiated; every member is static or a
     * nested type.
     */
    private ComboCatalog() {}

    /** What an entry scales with: a colour and the lang key of its explanatory tip. */
    enum Scale {
        STR("evsatec.combos.scale.str", 0xFFFF7A4D),
        SKP("evsatec.combos.scale.skp", 0xFF7CFC72),
        PWR("evsatec.combos.scale.pwr", 0xFF7FE0FF),
        WEAPON("evsatec.combos.scale.weapon", 0xFFC68CFF),
        BUFF("evsatec.combos.scale.buff", 0xFFFFD54A),
        FIXED("evsatec.combos.scale.fixed", 0xFFFF5A5A),
        UTILITY("evsatec.combos.scale.utility", 0xFF8A8AA0);
        final String key; final int color;
        Scale(String key, int color) { this.key = key; this.color = color; }
        /**
         * Appends ".tip" to the scale key, so STR gives "evsatec.combos.scale.str.tip".
         */
        String tipKey() { return key + ".tip"; }
    }

    /**
     * Guide sections, each with a lang key and an accent colour. introKey() appends ".intro", so
     * BASIC gives "evsatec.combos.cat.basic.intro".
     */
    enum Category {
        BASIC("evsatec.combos.cat.basic", 0xFFFFB84D),
        KICKS("evsatec.combos.cat.kicks", 0xFFFF8A3D),
        AIR("evsatec.combos.cat.air", 0xFF7FE0FF),
        SPECIAL("evsatec.combos.cat.special", 0xFFFF5A3D),
        MASTERS("evsatec.combos.cat.masters", 0xFFFF7AD9),
        ARMOR("evsatec.combos.cat.armor", 0xFFFFB347),
        DEFENSE("evsatec.combos.cat.defense", 0xFF7CFC72),
        KI_WEAPONS("evsatec.combos.cat.kiweapons", 0xFFC68CFF),
        RACE("evsatec.combos.cat.race", 0xFFFFD54A),
        KI("evsatec.combos.cat.ki", 0xFF2E9BFF),
        CONTROLS("evsatec.combos.cat.controls", 0xFFD8D8E6);
        final String key; final int color;
        Category(String key, int color) { this.key = key; this.color = color; }
        String introKey() { return key + ".intro"; }
    }

    // --- Parameterized intros --------------------------------------------------------------------

    /** Key objects (with the bound key) for the category's intro. */
    static Object[] introArgs(Category c) {
        // Only KICKS, SPECIAL, MASTERS, ARMOR, RACE and CONTROLS get key objects; BASIC, AIR,
        // DEFENSE, KI_WEAPONS and KI fall to the default and get a zero-length array. The
        // ComboKeys calls run on every invocation, so the result reflects the moment it is called.
        return switch (c) {
            case KICKS -> args(ComboKeys.kick());
            case SPECIAL -> args(ComboKeys.rush());
            case MASTERS, ARMOR -> args(ComboKeys.attack(), ComboKeys.kick(), ComboKeys.sneak());
            case RACE -> args(ComboKeys.racial());
            case CONTROLS -> args(ComboKeys.combos());
            default -> args();
        };
    }

    /**
     * Returns the varargs array itself, so calling args() with no keys yields an empty array and
     * the order of the keys is kept exactly as passed.
     */
    static Object[] args(Object... keys) { return keys; }

    /** A translatable DragonMineZ component tinted in a fixed accent colour. */
    private static net.minecraft.network.chat.Component dmzText(String key) {
        // This is called only inside the RACE argument suppliers, so a new component is built each
        // time those suppliers are evaluated.
        return net.minecraft.network.chat.Component.m_237115_(key)
            .m_130938_(s -> s.m_178520_(0xFFE9A8));
    }

    // --- Entries --------------------------------------------------------------------------------------

    static final class Entry {
        /**
         * category and id are fixed at construction, while scaleKey, enabled and race stay null
         * until the chained setters assign them.
         */
        final Category category;
        /** Stem of the lang keys: {@code .how}, {@code .req}, {@code .use}. */
        final String id;
        /**
         * Evaluated on each get() rather than at class load, so the ComboKeys calls inside run
         * whenever the entry is read.
         */
        final Supplier<Object[]> args;
        final Scale[] scales;            // what it scales with (one or more)
        @Nullable String scaleKey;       // optional explanatory TIP
        /**
         * Null means the entry has no on/off state; all toggles set here read a config field or
         * KickBridge at call time.
         */
        @Nullable BooleanSupplier enabled; // optional on/off state of the entry
        /**
         * Set only on the seven race-specific RACE entries; transform, ui, god and hakai leave it
         * null.
         */
        @Nullable String race;           // id of the race this entry belongs to

        /**
         * No argument is checked for null, and scales keeps the exact varargs array that e()
         * received.
         */
        Entry(Category category, String id, Supplier<Object[]> args, Scale[] scales) {
            this.category = category; this.id = id; this.args = args; this.scales = scales;
        }
        String howKey() { return id + ".how"; }
        String reqKey() { return id + ".req"; }
        String useKey() { return id + ".use"; }
        /**
         * Each setter assigns its field and returns this so it can be chained after e(); calling
         * one twice keeps the last value.
         */
        Entry scale(String key) { this.scaleKey = key; return this; }
        Entry toggle(BooleanSupplier on) { this.enabled = on; return this; }
        Entry race(String raceName) { this.race = raceName; return this; }
    }

    /**
     * This field must stay above the static block that calls e(): static initialisers run in
     * textual order, so if it came later the map would still be null during registration and e()
     * would throw.
     */
    private static final Map<Category, List<Entry>> BY_CATEGORY = new EnumMap<>(Category.class);

    /**
     * The returned Entry is the instance already stored in the map, which is why the chained
     * setters take effect on the catalogue.
     */
    private static Entry e(Category c, String id, Supplier<Object[]> args, Scale... scales) {
        Entry entry = new Entry(c, id, args, scales);
        // The first entry of a category creates its ArrayList; later ones append, so list order is
        // registration order. Ids are not checked for duplicates, so a repeated id adds a second
        // entry.
        BY_CATEGORY.computeIfAbsent(c, k -> new ArrayList<>()).add(entry);
        return entry;
    }

    /**
     * Categories with no registrations (MASTERS, ARMOR and CONTROLS here) get an empty list.
     * Otherwise the caller receives a read-only view of the live list, and a new view is made on
     * each call.
     */
    static List<Entry> entries(Category c) { return Collections.unmodifiableList(BY_CATEGORY.getOrDefault(c, List.of())); }

    /**
     * Called inside the lambdas rather than captured once, so each read or write looks up the
     * client config object at that moment.
     */
    private static ClientConfig cfg() { return GalaxyConfig.client(); }

    static {
        // Local aliases keep the registration lines short; UTIL stands for Scale.UTILITY.
        final Scale STR = Scale.STR, SKP = Scale.SKP, PWR = Scale.PWR, WEAPON = Scale.WEAPON,
                BUFF = Scale.BUFF, FIXED = Scale.FIXED, UTIL = Scale.UTILITY;
        // Reassigned at the start of each section. Each e() call receives the current value
        // directly, and no lambda captures c.
        Category c;

        // BASIC COMBAT --------------------------------------------------------------------
        c = Category.BASIC;
        e(c, "evsatec.combos.basic.hit", () -> args(ComboKeys.attack()), STR);
        e(c, "evsatec.combos.basic.chain", () -> args(ComboKeys.attack()), STR);
        // This toggle reads cfg().chargedAttack, the same field the "charged" entry in TOGGLES
        // writes, so changing that setting switches this entry's enabled state.
        e(c, "evsatec.combos.basic.charged", () -> args(ComboKeys.attack(), ComboKeys.rush()), STR, SKP, PWR, WEAPON)
                .scale("evsatec.combos.basic.charged.scale").toggle(() -> cfg().chargedAttack);
        e(c, "evsatec.combos.basic.heavy", () -> args(ComboKeys.block()), STR, SKP)
                .toggle(() -> cfg().heavyAttacks);
        e(c, "evsatec.combos.basic.lock", () -> args(ComboKeys.lockOn()), UTIL);
        e(c, "evsatec.combos.basic.dash", () -> args(ComboKeys.dash()), UTIL);
        e(c, "evsatec.combos.basic.fly", () -> args(ComboKeys.fly(), ComboKeys.jump()), UTIL);
        e(c, "evsatec.combos.basic.prefs", () -> args(ComboKeys.fight()), UTIL);

        // KICKS (all but the back hit follow the kick toggle in KickBridge) -----------------------
        c = Category.KICKS;
        // The first six KICKS entries share KickBridge::enabled, which is also the getter of the
        // "kick" toggle in TOGGLES, so one setting turns all six on or off together.
        e(c, "evsatec.combos.kick.order", () -> args(ComboKeys.kick()), UTIL)
                .toggle(KickBridge::enabled);
        e(c, "evsatec.combos.kick.front", () -> args(ComboKeys.kick()), STR, SKP, PWR)
                .scale("evsatec.combos.kick.scale").toggle(KickBridge::enabled);
        e(c, "evsatec.combos.kick.spin", () -> args(ComboKeys.kick(), ComboKeys.left(), ComboKeys.right()), STR, SKP, PWR)
                .scale("evsatec.combos.kick.scale").toggle(KickBridge::enabled);
        e(c, "evsatec.combos.kick.rising", () -> args(ComboKeys.kick(), ComboKeys.sneak()), STR, SKP, PWR)
                .scale("evsatec.combos.kick.scale").toggle(KickBridge::enabled);
        e(c, "evsatec.combos.kick.meteor", () -> args(ComboKeys.kick()), STR, SKP, PWR)
                .scale("evsatec.combos.kick.scale").toggle(KickBridge::enabled);
        e(c, "evsatec.combos.kick.back",
                () -> args(ComboKeys.kick(), ComboKeys.vanish(), ComboKeys.left(), ComboKeys.right()), STR, SKP, PWR)
                .scale("evsatec.combos.kick.scale").toggle(KickBridge::enabled);
        // No toggle() is chained here, so enabled stays null and this entry has no on/off state.
        e(c, "evsatec.combos.kick.backhit", () -> args(ComboKeys.kick(), ComboKeys.attack()), STR, PWR)
                .scale("evsatec.combos.kick.backhit.scale");

        // AIR COMBAT --------------------------------------------------------------------------
        c = Category.AIR;
        e(c, "evsatec.combos.air.launch", () -> args(ComboKeys.attack(), ComboKeys.sneak(), ComboKeys.kick()), STR);
        e(c, "evsatec.combos.air.juggle", () -> args(ComboKeys.attack(), ComboKeys.rush()), STR);
        e(c, "evsatec.combos.air.finisher", () -> args(ComboKeys.attack(), ComboKeys.sneak(), ComboKeys.rush()), STR, WEAPON);
        e(c, "evsatec.combos.air.chase", () -> args(ComboKeys.rush()), UTIL);
        e(c, "evsatec.combos.air.weight", () -> args(ComboKeys.attack()), STR);
        e(c, "evsatec.combos.air.knockdown", () -> args(ComboKeys.attack()), UTIL);

        // SPECIALS AND GRAB ---------------------------------------------------------------------
        c = Category.SPECIAL;
        e(c, "evsatec.combos.sp.rush", () -> args(ComboKeys.rush()), STR, SKP, PWR, WEAPON).scale("evsatec.combos.sp.rush.scale");
        e(c, "evsatec.combos.sp.stun", () -> args(ComboKeys.rush()), UTIL);
        e(c, "evsatec.combos.sp.cinematic", () -> args(ComboKeys.rush()), STR, WEAPON);
        e(c, "evsatec.combos.sp.grab", () -> args(ComboKeys.grab(), ComboKeys.rush()), STR).toggle(() -> cfg().grabKey);
        e(c, "evsatec.combos.sp.meteor", () -> args(ComboKeys.grab()), STR).toggle(() -> cfg().grabKey);
        e(c, "evsatec.combos.sp.knee", () -> args(ComboKeys.grab()), STR).toggle(() -> cfg().grabKey);
        e(c, "evsatec.combos.sp.clash", () -> args(ComboKeys.attack()), STR);
        e(c, "evsatec.combos.sp.rift", () -> args(ComboKeys.attack()), UTIL);

        // DEFENSE -------------------------------------------------------------------------------
        c = Category.DEFENSE;
        e(c, "evsatec.combos.def.block", () -> args(ComboKeys.block()), UTIL);
        e(c, "evsatec.combos.def.parry", () -> args(ComboKeys.block()), STR);
        e(c, "evsatec.combos.def.barrier", () -> args(ComboKeys.block(), ComboKeys.action()), PWR)
                .toggle(() -> cfg().kiBarrier);
        e(c, "evsatec.combos.def.kistop", () -> args(ComboKeys.block(), ComboKeys.jump()), UTIL);
        // args() with no keys gives an empty argument array; the same holds for ki.beamclash and
        // ki.weight.
        e(c, "evsatec.combos.def.arrows", () -> args(), UTIL);
        e(c, "evsatec.combos.def.getup", () -> args(ComboKeys.left(), ComboKeys.right()), UTIL);
        e(c, "evsatec.combos.def.laststand", () -> args(ComboKeys.left(), ComboKeys.right()), UTIL);

        // KI-WEAPONS --------------------------------------------------------------------------
        c = Category.KI_WEAPONS;
        e(c, "evsatec.combos.kw.activate", () -> args(ComboKeys.utility()), PWR, WEAPON)
                .scale("evsatec.combos.kw.activate.scale");
        e(c, "evsatec.combos.kw.blade", () -> args(ComboKeys.attack(), ComboKeys.sneak()), STR, SKP, PWR, WEAPON);
        e(c, "evsatec.combos.kw.scythe", () -> args(ComboKeys.attack(), ComboKeys.sneak()), STR, SKP, PWR, WEAPON);
        e(c, "evsatec.combos.kw.clawlance", () -> args(ComboKeys.attack(), ComboKeys.sneak()), STR, SKP, PWR, WEAPON);
        e(c, "evsatec.combos.kw.cinematic", () -> args(ComboKeys.rush()), STR, WEAPON);

        // RACE AND TRANSFORMATIONS ------------------------------------------------------------
        c = Category.RACE;
        // Race ids are plain lower-case strings stored as given; nothing in this class checks
        // them.
        e(c, "evsatec.combos.race.saiyan", () -> args(ComboKeys.racial()), BUFF).race("saiyan");
        e(c, "evsatec.combos.race.bio", () -> args(ComboKeys.racial()), BUFF).race("bioandroid");
        e(c, "evsatec.combos.race.majin", () -> args(ComboKeys.racial()), BUFF).race("majin");
        e(c, "evsatec.combos.race.namek", () -> args(ComboKeys.racial()), BUFF).race("namekian");
        e(c, "evsatec.combos.race.frost", () -> args(ComboKeys.racial()), BUFF).race("frostdemon");
        e(c, "evsatec.combos.race.jiren", () -> args(ComboKeys.racial()), BUFF).race("jiren");
        e(c, "evsatec.combos.race.human", () -> args(ComboKeys.racial()), BUFF).race("human");
        e(c, "evsatec.combos.race.transform",
                () -> args(ComboKeys.action(), ComboKeys.descend(), ComboKeys.utility()), BUFF);
        // Besides the two key objects, the argument array carries two components from dmzText, so
        // the array mixes key objects and components in this order.
        e(c, "evsatec.combos.race.ui", () -> args(ComboKeys.utility(), ComboKeys.action(),
               dmzText("gui.dragonminez.radial.stackskills"),
               dmzText("race.dragonminez.stack.group.ultrainstinct")), BUFF);
        e(c, "evsatec.combos.race.god", () -> args(ComboKeys.utility(), ComboKeys.action(),
               dmzText("gui.dragonminez.radial.stackskills"),
               dmzText("race.dragonminez.stack.group.godofdestruction")), STR, BUFF);
        // Hakai is the only entry tagged FIXED.
        e(c, "evsatec.combos.race.hakai", () -> args(ComboKeys.hakai(), ComboKeys.lockOn()), FIXED);

        // KI ------------------------------------------------------------------------------------
        c = Category.KI;
        e(c, "evsatec.combos.ki.charge", () -> args(ComboKeys.kiCharge(), ComboKeys.lowerRelease()), UTIL);
        // Four slot key objects are passed, in the order shown, as the entry's arguments.
        e(c, "evsatec.combos.ki.techniques", () -> args(ComboKeys.slot(0), ComboKeys.slot(3), ComboKeys.slot(4), ComboKeys.slot(7)), PWR, SKP);
        e(c, "evsatec.combos.ki.overcharge", () -> args(ComboKeys.slot(0)), PWR);
        e(c, "evsatec.combos.ki.beamclash", () -> args(), PWR);
        e(c, "evsatec.combos.ki.weight", () -> args(), PWR);
        e(c, "evsatec.combos.ki.endurance", () -> args(ComboKeys.endurance(), ComboKeys.jump()), UTIL);

    }

    // --- Live settings --------------------------------------------------------------------------

    /** A client setting with its lang key and getter/setter. */
    record Toggle(String nameKey, BooleanSupplier get, Consumer<Boolean> set) {
        /**
         * Appends ".desc", so "evsatec.combos.toggle.charged" gives
         * "evsatec.combos.toggle.charged.desc".
         */
        String descKey() { return nameKey + ".desc"; }
    }

    /**
     * TOGGLES is assigned in its own static block, which runs after the catalogue block because it
     * comes later in the file.
     */
    static final List<Toggle> TOGGLES;
    static {
        // List.of gives an immutable list in this order. Each toggle's getter and setter act on
        // the same config field, except "kick", which goes through KickBridge. The charged, heavy,
        // grab, kick and barrier settings are the ones whose fields the catalogue entries' toggles
        // read.
        TOGGLES = List.of(
                new Toggle("evsatec.combos.toggle.charged", () -> cfg().chargedAttack, v -> cfg().chargedAttack = v),
                new Toggle("evsatec.combos.toggle.heavy", () -> cfg().heavyAttacks, v -> cfg().heavyAttacks = v),
                new Toggle("evsatec.combos.toggle.dragonfist", () -> cfg().dragonFist, v -> cfg().dragonFist = v),
                new Toggle("evsatec.combos.toggle.thirdperson", () -> cfg().forceThirdPersonCombos,
                        v -> cfg().forceThirdPersonCombos = v),
                new Toggle("evsatec.combos.toggle.grab", () -> cfg().grabKey, v -> cfg().grabKey = v),
                new Toggle("evsatec.combos.toggle.kick", KickBridge::enabled, KickBridge::setEnabled),
                new Toggle("evsatec.combos.toggle.barrier", () -> cfg().kiBarrier, v -> cfg().kiBarrier = v),
                new Toggle("evsatec.combos.toggle.combohud", () -> cfg().comboHud, v -> cfg().comboHud = v),
                new Toggle("evsatec.combos.toggle.chargemeter", () -> cfg().chargeMeter, v -> cfg().chargeMeter = v),
                new Toggle("evsatec.combos.toggle.cinecam", () -> cfg().cinematicCamera, v -> cfg().cinematicCamera = v),
                new Toggle("evsatec.combos.toggle.impactframes", () -> cfg().comboImpactFrames, v -> cfg().comboImpactFrames = v),
                new Toggle("evsatec.combos.toggle.impactgentle", () -> cfg().impactFramesGentle, v -> cfg().impactFramesGentle = v)
        );
    }
}
