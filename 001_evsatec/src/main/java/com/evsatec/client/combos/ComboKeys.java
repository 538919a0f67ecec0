package com.evsatec.client.combos;

import com.evsatec.client.EnduranceClient;
import com.evsatec.client.FightPrefsClient;
import com.evsatec.client.HakaiClient;
import com.evsatec.client.MoveKeys;
import com.evsatec.client.RushPrompt;
import com.evsatec.client.ZenkaiClient;
import com.dragonminez.client.util.KeyBinds;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

import org.jetbrains.annotations.Nullable;

/**
 * Key helpers for the combos screen: rendering bindings as labels, listing the
 * EvsaTec, DragonMineZ and vanilla keys, detecting clashes between bindings
 * and writing rebinds back to the options file.
 */
final class ComboKeys {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ComboKeys() {
    }

    /** Forge category id of every keybind EvsaTec registers. */
    static final String GALAXY_CATEGORY = "key.categories.evsatec";

    /** Colour of a bound key label. */
    private static final int KEY_RGB = 0xFFD27A;
    /** Colour of the "unbound" label. */
    private static final int UNBOUND_RGB = 0xFF6A5A;

    /** Order in which the Galaxy combat keys are listed. */
	private static final List<String> GALAXY_COMBAT_ORDER = List.of(
		"key.evsatec.combos",
		"key.evsatec.rush", "key.evsatec.vanish",
		"key.evsatec.grab", "key.evsatec.kick", "key.evsatec.zenkai",
		"key.evsatec.hakai", "key.evsatec.endurance", "key.evsatec.fight");

    /** How a binding pair collides, ordered by severity; {@link #clashOf} keeps the highest. */
    enum Clash {
        NONE,      // no overlap
        SHARED,    // overlap that is intended or harmless
        CREATIVE,  // overlap with a creative-only key
        CONFLICT   // a real collision
    }

    /**
     * @param with the other mappings that clash at that level
     */
    record ClashInfo(Clash kind, List<KeyMapping> with) {
        /**
         * Shared result for every binding with no clash. Its list is empty and cannot be modified.
         */
        static final ClashInfo NONE = new ClashInfo(Clash.NONE, List.of());
    }

    // ── reading bindings ───────────────────────────────────────────

    /** A binding rendered as [K], or a red "Not Bound" when it is missing or unbound. */
    static Component key(@Nullable KeyMapping km) {
        // A null mapping renders the same as an unbound one, so a control that was never
        // registered shows "Not Bound" instead of throwing.
        if (km == null || km.m_90862_()) {
            return Component.m_237115_("evsatec.combos.key.unbound").m_130938_(s -> s.m_178520_(UNBOUND_RGB));
        }
        MutableComponent c = Component.m_237113_("[").m_7220_(km.m_90863_()).m_130946_("]");
        return c.m_130938_(s -> s.m_178520_(KEY_RGB));
    }

    private static Options options() {
        return Minecraft.m_91087_().f_91066_;
    }

    // ── the vanilla grammar ────────────────────────────────────────

    static Component attack() { return key(options().f_92096_); }
    static Component sneak() { return key(options().f_92090_); }
    static Component jump() { return key(options().f_92089_); }
    static Component left() { return key(options().f_92086_); }
    static Component right() { return key(options().f_92088_); }

    // ── the DragonMineZ controls ───────────────────────────────────
    //
    // Read straight from the static fields; a null field renders as unbound.

    static Component block() { return key(KeyBinds.BLOCK_KEY); }
    static Component dash() { return key(KeyBinds.DASH_KEY); }
    static Component fly() { return key(KeyBinds.FLY_KEY); }
    static Component lockOn() { return key(KeyBinds.LOCK_ON); }
    static Component kiCharge() { return key(KeyBinds.KI_CHARGE); }
    static Component lowerRelease() { return key(KeyBinds.LOWER_RELEASE); }
    static Component action() { return key(KeyBinds.ACTION_KEY); }
    static Component descend() { return key(KeyBinds.DESCEND); }
    static Component utility() { return key(KeyBinds.UTILITY_MENU); }
    /**
     * The index is clamped to the array, so -1 shows slot 0 and 99 shows the last slot. A null
     * slot renders as unbound.
     */
    static Component slot(int i) {
        return key(KeyBinds.TECHNIQUE_SLOTS[Math.max(0, Math.min(KeyBinds.TECHNIQUE_SLOTS.length - 1, i))]);
    }

    static Component rush() { return key(RushPrompt.KEY); }
    static Component vanish() { return key(MoveKeys.VANISH); }
    static Component grab() { return key(MoveKeys.GRAB); }
    static Component kick() { return key(KickBridge.key()); }

    static Component racial() { return key(ZenkaiClient.KEY); }
    static Component hakai() { return key(HakaiClient.KEY); }
    static Component endurance() { return key(EnduranceClient.KEY); }
    static Component fight() { return key(FightPrefsClient.KEY); }
    static Component combos() { return key(ComboClient.KEY); }

    /** The registered Galaxy combat keys, in {@link #GALAXY_COMBAT_ORDER}. */
	static List<KeyMapping> galaxyCombat() {
        // The result follows GALAXY_COMBAT_ORDER, not registration order. A name with no
        // registered mapping is skipped, and only the first mapping with that name is taken.
        List<KeyMapping> out = new ArrayList<>();
        KeyMapping[] all = options().f_92059_;
        for (String name : GALAXY_COMBAT_ORDER) {
            for (KeyMapping km : all) {
                if (km != null && name.equals(km.m_90860_())) {
                    out.add(km);
                    break;
                }
            }
        }
        return out;
    }

    /** EvsaTec keys that are not in the combat order. */
    static List<KeyMapping> galaxyOther() {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping km : options().f_92059_) {
            if (km == null) continue;
            if (!GALAXY_CATEGORY.equals(km.m_90858_())) continue;
            // Membership is tested by name only, so this list and galaxyCombat never share a
            // Galaxy-category mapping.
            if (!GALAXY_COMBAT_ORDER.contains(km.m_90860_())) out.add(km);
        }
        return out;
    }

    /** Every registered key in the EvsaTec category. */
    static List<KeyMapping> galaxyAll() {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping km : options().f_92059_) {
            if (km != null && GALAXY_CATEGORY.equals(km.m_90858_())) out.add(km);
        }
        return out;
    }

    /** The DragonMineZ combat keys plus the technique slots, without missing ones. */
    static List<KeyMapping> dmzCombat() {
        // Arrays.asList returns a fixed-size list. It is copied into an ArrayList so removeIf can
        // drop the null entries.
        List<KeyMapping> out = new ArrayList<>(Arrays.asList(
                KeyBinds.BLOCK_KEY, KeyBinds.DASH_KEY, KeyBinds.FLY_KEY,
                KeyBinds.LOCK_ON, KeyBinds.KI_CHARGE, KeyBinds.LOWER_RELEASE,
                KeyBinds.ACTION_KEY, KeyBinds.DESCEND, KeyBinds.INSTANT_TRANSFORM,
                KeyBinds.UTILITY_MENU, KeyBinds.INSTANT_TRANSMISSION,
                KeyBinds.SECOND_FUNCTION_KEY));
        out.addAll(Arrays.asList(KeyBinds.TECHNIQUE_SLOTS));
        // This runs after the slots are added, so null technique slots are dropped as well.
        out.removeIf(Objects::isNull);
        return out;
    }

	/** The vanilla keys shown alongside the combat controls. */
	static List<KeyMapping> vanillaCombat() {
		Options o = options();
		// List.of rejects null elements, so every field here must be set. The returned list cannot
		// be modified.
		return List.of(
				o.f_92096_, o.f_92095_,
				o.f_92090_, o.f_92089_,
				o.f_92086_, o.f_92088_,
				o.f_92092_, o.f_92094_);
	}

    // ── conflict logic ─────────────────────────────────────────────

    /** True when the mapping uses a custom conflict context rather than one of Forge's built-in ones. */
	static boolean situational(KeyMapping km) {
		// Only Forge's own enum is a KeyConflictContext, so any other implementation of
		// IKeyConflictContext counts as situational.
		return !(km.getKeyConflictContext() instanceof KeyConflictContext);
	}

    static boolean isGalaxy(KeyMapping km) {
        return GALAXY_CATEGORY.equals(km.m_90858_());
    }

    /**
     * How two bindings collide. They can only clash when both are bound to the
     * same key with the same modifier, or with one of them bare. Outside a pair
     * of Galaxy keys their conflict contexts must also overlap, and a modifier
     * combo over a bare key only counts when one side is live in game.
     */
	static Clash clash(KeyMapping a, KeyMapping b) {
		// An unbound mapping never clashes. Passing the same mapping twice also gives NONE.
		if (a == b || a.m_90862_() || b.m_90862_()) return Clash.NONE;

		if (!a.getKey().equals(b.getKey())) return Clash.NONE;

		// A bare key also fires while the same key is held with a modifier.
		boolean sameModifier = a.getKeyModifier() == b.getKeyModifier();
		boolean oneBare = a.getKeyModifier() == KeyModifier.NONE
				|| b.getKeyModifier() == KeyModifier.NONE;
		// For example, SHIFT+K against CONTROL+K never clashes, while SHIFT+K against bare K goes
		// on to the checks below.
		if (!sameModifier && !oneBare) return Clash.NONE;

        IKeyConflictContext ca = a.getKeyConflictContext();
        IKeyConflictContext cb = b.getKeyConflictContext();

        // Outside the Galaxy category, the contexts have to overlap.
        boolean galaxyPair = isGalaxy(a) && isGalaxy(b);
        // The check runs in both directions, because an implementation of conflicts need not be
        // symmetric.
        if (!galaxyPair && !ca.conflicts(cb) && !cb.conflicts(ca)) return Clash.NONE;
        // A modifier combo over a bare key only matters when one side is live in game.
        if (!galaxyPair
                && !sameModifier
                && !ca.conflicts(KeyConflictContext.IN_GAME)
                && !cb.conflicts(KeyConflictContext.IN_GAME)) return Clash.NONE;

        // Keys meant to sit on another key are reported as shared.
        if (designedShare(a, b, sameModifier) || designedShare(b, a, sameModifier)) {
            // This runs before the Galaxy-pair rule, so a designed share is still reported as
            // SHARED when both keys are in the Galaxy category.
            return Clash.SHARED;
        }

        // Two Galaxy keys on the same key always conflict; creative-only keys get their own level.
        if (galaxyPair) return Clash.CONFLICT;
		if (creativeOnly(a) || creativeOnly(b)) return Clash.CREATIVE;

        // "defaults" means both mappings still sit on their default binding. A user rebind
        // therefore turns a default pair that would be skipped or shared into a CONFLICT.
        boolean defaults = a.m_90864_() && b.m_90864_();
        // Two defaults from the same category are left alone.
        if (defaults && a.m_90858_().equals(b.m_90858_())) return Clash.NONE;

		// A default modifier combo over a bare vanilla key only shares it.
		if (defaults && !sameModifier
				&& vanilla(a.getKeyModifier() == KeyModifier.NONE ? a : b)) return Clash.SHARED;

        // Everything that survives the rules above is a real collision.
        return Clash.CONFLICT;
    }

    /** Whether {@code galaxy} is meant to sit on the same key as {@code other}. */
    private static boolean designedShare(KeyMapping galaxy, KeyMapping other, boolean sameModifier) {
        Options o = options();
        String n = galaxy.m_90860_();
		if ("key.evsatec.vanish".equals(n)) return other == o.f_92089_;
		if ("key.evsatec.rush".equals(n)) return other == o.f_92092_;
		if ("key.evsatec.kick".equals(n)) return other == o.f_92094_;
		if ("key.evsatec.grab".equals(n)) return other == RushPrompt.KEY
				|| (!sameModifier && other == o.f_92092_);
        // clash calls this with the arguments in both orders. The "galaxy" parameter can therefore
        // be any mapping, including this DragonMineZ block key.
        return galaxy == KeyBinds.BLOCK_KEY && other == o.f_92095_;
    }

	/**
	 * Only these category ids count as vanilla for the rule about a modifier combo over a bare
	 * key.
	 */
	private static final Set<String> VANILLA_CATEGORIES = Set.of(
			"key.categories.movement", "key.categories.misc",
			"key.categories.multiplayer", "key.categories.gameplay",
			"key.categories.ui", "key.categories.inventory",
			"key.categories.creative");

	private static boolean vanilla(KeyMapping km) {
        return VANILLA_CATEGORIES.contains(km.m_90858_());
    }

	private static boolean creativeOnly(KeyMapping km) {
		Options o = options();
		return km == o.f_92057_ || km == o.f_92058_;
	}

    /** Strongest clash 'km' has, and every mapping it clashes with at that level. */
    static ClashInfo clashOf(KeyMapping km) {
        // This is a shortcut: clash already returns NONE for an unbound mapping.
        if (km.m_90862_()) return ClashInfo.NONE;
        Clash worst = Clash.NONE;
        List<KeyMapping> with = new ArrayList<>(2);
        for (KeyMapping other : options().f_92059_) {
            if (other == null || other == km) continue;
            Clash c = clash(km, other);
            if (c == Clash.NONE) continue;
            // Severity comes from the enum's declaration order, so reordering Clash changes which
            // level wins. Any mappings collected at a lower level are discarded.
            if (c.ordinal() > worst.ordinal()) {
                worst = c;
                with.clear();
            }
            // The mappings at the winning level keep the order of the options key array.
            if (c == worst) with.add(other);
        }
        return worst == Clash.NONE ? ClashInfo.NONE : new ClashInfo(worst, List.copyOf(with));
    }

    // ── writing bindings ───────────────────────────────────────────

    /** The modifier currently held, used when capturing a new binding. */
    static KeyModifier heldModifier() {
        // Only one modifier is recorded, and the checks run in priority order. Holding Ctrl+Shift
        // records SHIFT alone.
        if (Screen.m_96638_()) return KeyModifier.SHIFT;
        if (Screen.m_96637_()) return KeyModifier.CONTROL;
        if (Screen.m_96639_()) return KeyModifier.ALT;
        return KeyModifier.NONE;
    }

    static void bind(KeyMapping km, KeyModifier modifier, InputConstants.Key key) {
        km.setKeyModifierAndCode(modifier, key);
        // Every write path runs these two calls in the same order after changing the mapping.
        KeyMapping.m_90854_();
        options().m_92169_();
    }

    static void reset(KeyMapping km) {
        km.setToDefault();
        KeyMapping.m_90854_();
        options().m_92169_();
    }

    static void resetAllGalaxy() {
        // The refresh and the save run once after the loop, not once per key.
        for (KeyMapping km : galaxyAll()) km.setToDefault();
        KeyMapping.m_90854_();
        options().m_92169_();
    }

    /** Display name of the default binding, modifier included. */
    static Component defaultName(KeyMapping km) {
        InputConstants.Key def = km.m_90861_();
        // An unbound default is named with the same translation key that key() uses for the
        // unbound label.
        if (def.equals(InputConstants.f_84822_)) return Component.m_237115_("evsatec.combos.key.unbound");
        return km.getDefaultKeyModifier().getCombinedName(def, def::m_84875_);
    }
}
