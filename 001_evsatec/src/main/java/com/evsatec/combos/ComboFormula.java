package com.evsatec.combos;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Custom-combo balancing knobs and the small token/effect vocabulary.
 */
public final class ComboFormula {

    /**
     * Static holder only; not meant to be instantiated.
     */
    private ComboFormula() {}

    /** The single-letter tokens. Canonicalisation upper-cases + strips separators into this set. */
    public static final String LETTERS = "PKUCR";

    /**
     * The finisher effects. {@code none} is the default for a plain finisher.
     */
    public static final String[] EFFECTS = {
            "none", "push", "launch", "slam", "stun", "bind", "freeze", "burst", "drain", "pierce", "multi", "dragon"
    };

    /** Token count above which the per-token bonus applies. */
    public static final int REF_TOKENS = 3;
    public static final int ABS_MAX_TOKENS = 8;
    /**
     * A received maxLevel is clamped to 1..ABS_MAX_LEVEL in decode, so the level clamps in mult
     * and power never go above 20.
     */
    public static final int ABS_MAX_LEVEL = 20;

    /**
     * Balancing knobs, written to the client as part of the state snapshot.
     */
    public static final class Params {
        public double baseMult = 1.2;        // a minimum token-count (REF_TOKENS) finisher's hit multiplier
        public double perLevel = 0.1;        // hit multiplier per extra mastery level above 1
        public double perToken = 0.08;       // hit multiplier per token above REF_TOKENS
        public double noEffectBonus = 0.1;   // flat bonus when no (or an unknown) effect is set
        public double powerPerLevel = 0.03;  // effect magnitude per level above 1

        public double damageScale = 1.0;

        public int cdBase = 6;
        public int cdPerToken = 1;
        public int maxLevel = 10;

        public int minTokens = 3;
        public int maxTokens = 6;

        /** Per-effect strength multiplier & cooldown adjustment & allow flag, indexed like EFFECTS. */
        public final double[] power = new double[EFFECTS.length];
        public final int[] cdExtra = new int[EFFECTS.length];
        public final boolean[] allowed = new boolean[EFFECTS.length];

        /**
         * Every effect starts at strength 1.0 with no cooldown change and allowed.
         */
        public Params() {
            Arrays.fill(power, 1.0);
            Arrays.fill(allowed, true);
        }

        /**
         * Final hit multiplier at (tokens, level): grows linearly with tokens and level; the 'none'
         * effect carries a small flat bonus.
         */
        public double mult(int tokens, String effect, int level) {
            // Level is clamped to 1..maxLevel, so 0 or a negative level counts as 1. Index 0 is
            // 'none' and unknown ids give -1, so both get noEffectBonus. With defaults, 5 tokens,
            // 'none' and level 3 give (1.2 + 0.08*2 + 0.1) * 1.2 = 1.752.
            int lv = Math.max(1, Math.min(maxLevel, level));
            double m = baseMult
                    + perToken * Math.max(0, tokens - REF_TOKENS)
                    + (effectIndex(effect) <= 0 ? noEffectBonus : 0.0);
            m = m * (1.0 + perLevel * (lv - 1));
            return Math.max(0.0, m);
        }

        public int cooldown(int tokens, String effect) {
            int idx = effectIndex(effect);
            // Cooldown counts every token, not only those above REF_TOKENS, and an unknown effect
            // adds no extra. With defaults, 4 tokens give 6 + 4 = 10. The result is at least 1
            // whatever cdBase or cdExtra hold.
            return Math.max(1, cdBase + cdPerToken * Math.max(0, tokens) + (idx < 0 ? 0 : cdExtra[idx]));
        }

        public double power(String effect, int level) {
            int idx = effectIndex(effect);
            // An unknown effect uses strength 1.0, and the result is held to 0..5. With defaults,
            // level 10 gives 1.0 * (1 + 0.03 * 9) = 1.27.
            int lv = Math.max(1, Math.min(maxLevel, level));
            double p = idx < 0 ? 1.0 : power[idx];
            return Math.max(0.0, Math.min(5.0, p * (1.0 + powerPerLevel * (lv - 1))));
        }

        public boolean allowed(String effect) {
            int idx = effectIndex(effect);
            // Unknown or null ids are never allowed.
            return idx >= 0 && allowed[idx];
        }

        // ---- wire ----

        public void encode(FriendlyByteBuf buf) {
            // This field order is the wire format, and decode must read the same fields in the
            // same order with the same types.
            buf.writeDouble(baseMult);
            buf.writeDouble(perLevel);
            buf.writeDouble(perToken);
            buf.writeDouble(noEffectBonus);
            buf.writeDouble(powerPerLevel);
            buf.writeDouble(damageScale);
            buf.m_130130_(cdBase);
            buf.m_130130_(cdPerToken);
            buf.m_130130_(maxLevel);
            buf.m_130130_(minTokens);
            buf.m_130130_(maxTokens);
            // The effect count is written so a reader with a different EFFECTS length can still
            // consume every entry.
            buf.m_130130_(EFFECTS.length);
            for (int i = 0; i < EFFECTS.length; i++) {
                buf.writeDouble(power[i]);
                buf.m_130130_(cdExtra[i]);
                buf.writeBoolean(allowed[i]);
            }
        }

        public static Params decode(FriendlyByteBuf buf) {
            Params p = new Params();
            p.baseMult = buf.readDouble();
            p.perLevel = buf.readDouble();
            p.perToken = buf.readDouble();
            p.noEffectBonus = buf.readDouble();
            p.powerPerLevel = buf.readDouble();
            p.damageScale = buf.readDouble();
            p.cdBase = buf.m_130242_();
            p.cdPerToken = buf.m_130242_();
            // Only maxLevel is clamped here; the other fields are taken as received.
            p.maxLevel = Math.max(1, Math.min(ABS_MAX_LEVEL, buf.m_130242_()));
            p.minTokens = buf.m_130242_();
            p.maxTokens = buf.m_130242_();
            // If count is below EFFECTS.length, the remaining effects keep the constructor
            // defaults.
            int count = buf.m_130242_();
            for (int i = 0; i < count; i++) {
                double pw = buf.readDouble();
                int cd = buf.m_130242_();
                boolean ok = buf.readBoolean();
                // Entries beyond the local effect list are read and discarded.
                if (i < EFFECTS.length) {
                    p.power[i] = pw;
                    p.cdExtra[i] = cd;
                    p.allowed[i] = ok;
                }
            }
            return p;
        }
    }

    /** Compact a raw binding ("P K C", "p,k,c", "pkc") to canonical "PKC"; "" if any char is invalid. */
    public static String compact(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Locale.ROOT keeps upper-casing independent of the default locale.
        String upper = input.toUpperCase(Locale.ROOT);
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            // For example "p-k>c" and " P , K C " both give "PKC"; input made only of separators
            // gives "".
            if (Character.isWhitespace(c) || c == ',' || c == '-' || c == '>') {
                continue; // separators tolerated
            }
            if (LETTERS.indexOf(c) < 0) {
                return ""; // any other glyph invalidates the whole binding
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Spaced, same-order display form: {@code "PKC"} -> {@code "P K C"}. */
    public static String spaced(String compact) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < compact.length(); i++) {
            if (i > 0) {
                out.append(' ');
            }
            out.append(compact.charAt(i));
        }
        return out.toString();
    }

    /** Translation key for a token letter. */
    public static String tokenKey(char letter) {
        // The letter is lower-cased, so 'P' gives a key ending in ".p".
        return "evsatec.combos.custom.token." + Character.toLowerCase(letter);
    }

    public static int effectIndex(String id) {
        // Trims and lower-cases, so " Push " matches index 1; null matches nothing and returns -1.
        String key = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < EFFECTS.length; i++) {
            if (EFFECTS[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public static String effectKey(String id) {
        // A null id gives -1 from effectIndex and falls back to "none", so trim() only runs on
        // non-null ids.
        String norm = effectIndex(id) < 0 ? "none" : id.trim().toLowerCase(Locale.ROOT);
        return "evsatec.combos.custom.effect." + norm;
    }

    /** Tint per effect. */
    public static int effectColor(String id) {
        // The cases are EFFECTS indices, so reordering EFFECTS changes which tint each effect
        // gets. Unknown ids use the default.
        return switch (effectIndex(id)) {
            case 1 -> 0x7FE0FF;  // push   - cyan
            case 2 -> 0xFFD54A;  // launch - gold
            case 3 -> 0xFF8A5C;  // slam   - orange
            case 4 -> 0xFFE680;  // stun   - pale gold
            case 5 -> 0x7CFC72;  // bind   - green
            case 6 -> 0x9FD8FF;  // freeze - ice
            case 7 -> 0xFF5A3D;  // burst  - red
            case 8 -> 0xC68CFF;  // drain  - violet
            case 9 -> 0xFF5FA8;  // pierce - pink
            case 10 -> 0xB4B4FF; // multi  - lavender
            case 11 -> 0xFFB84D; // dragon - amber
            default -> 0xE6E6F0; // none   - silver
        };
    }

    /**
     * Short form of an animation id: drops everything up to the first dot and a trailing
     * {@code _fire}, lower-cased.
     */
    public static String animShort(String anim) {
        String s = anim == null ? "" : anim.trim();
        // Only the first dot counts: "a.b.c_fire" becomes "b.c".
        int dot = s.indexOf('.');
        if (dot >= 0) {
            s = s.substring(dot + 1);
        }
        // The suffix test runs before lower-casing, so only the exact lower-case "_fire" is
        // removed.
        if (s.endsWith("_fire")) {
            s = s.substring(0, s.length() - 5);
        }
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Translation key for an animation's display name.
     */
    public static String animKey(String anim) {
        return "evsatec.combos.custom.anim." + animShort(anim);
    }

    /** Derived fallback label for an animation with no lang key. */
    public static String animFallback(String anim) {
        String s = animShort(anim);
        // Only the first matching prefix is removed. For example "mod.fin_dragon_rush_fire" gives
        // "Dragon Rush".
        for (String p : new String[]{"melee_", "fin_", "cine_"}) {
            if (s.startsWith(p)) {
                s = s.substring(p.length());
                break;
            }
        }
        StringBuilder out = new StringBuilder();
        for (String part : s.split("_")) {
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        // Empty pieces from repeated underscores are skipped; if nothing remains, the stripped
        // short form is returned unchanged.
        return out.length() == 0 ? s : out.toString();
    }
}
