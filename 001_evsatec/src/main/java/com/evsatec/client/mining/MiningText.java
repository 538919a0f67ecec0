package com.evsatec.client.mining;

import com.evsatec.util.Numbers;

import java.util.Locale;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** Locale-safe text + item + number helpers for the mining screens. */
final class MiningText {

    private MiningText() {}

    // ---------------- Locale-safe text ----------------

    /** Translate {@code key} only if a lang entry exists, otherwise render it literally (never "key"). */
    static MutableComponent of(String keyOrText) {
        // Null or empty input gives an empty component instead of a literal.
        if (keyOrText == null || keyOrText.isEmpty()) return Component.m_237119_();
        // A key is translated only when the language has an entry for it; anything else is shown
        // as written.
        if (Language.m_128107_().m_6722_(keyOrText)) return Component.m_237115_(keyOrText);
        return Component.m_237113_(keyOrText);
    }

    /** Last-resort prettifier for unknown keys: strip {@code prefix}, underscores to spaces. */
    static MutableComponent prefixed(String key, String prefix) {
        if (key == null || key.isEmpty()) return Component.m_237119_();
        if (Language.m_128107_().m_6722_(key)) return Component.m_237115_(key);
        // The prefix is stripped only when present: "evsatec.mining.rank.iron_miner" becomes
        // "iron miner".
        String raw = key.startsWith(prefix) ? key.substring(prefix.length()) : key;
        return Component.m_237113_(raw.replace('_', ' '));
    }

    /** A rank name, prettified from its key when it has no translation. */
    static MutableComponent rank(String key) {
        return prefixed(key, "evsatec.mining.rank.");
    }

    // ---------------- Items ----------------

    static Item item(ResourceLocation id) {
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        // A null or unregistered id falls back to Items.f_41852_, which stack and itemName treat
        // as not found.
        return item == null ? Items.f_41852_ : item;
    }

    static ItemStack stack(ResourceLocation id, int count) {
        Item item = item(id);
        // Count is raised to at least 1; an unresolved id yields ItemStack.f_41583_ instead.
        return item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item, Math.max(1, count));
    }

    /** Display name of an item id, or the literal id text when it doesn't resolve. */
    static Component itemName(ResourceLocation id) {
        Item item = item(id);
        // A null id is shown as "?".
        if (item == Items.f_41852_) return Component.m_237113_(id == null ? "?" : id.toString());
        return new ItemStack(item).m_41786_();
    }

    // ---------------- Numbers ----------------

    /** Full zeni number. */
    static String zeni(long v) {
        return Numbers.full(v);
    }

    /** Chance / fraction (0..1) as a whole percentage: 0.085 → "9%" */
    static String pct(float v) {
        // Rounds half up to a whole number: 0.085 × 100 = 8.5 becomes 9.
        return Math.round(v * 100) + "%";
    }

    /** A requirement value without trailing zeros: 12.0 → "12", 12.5 → "12.5". */
    static String num(float v) {
        // Locale.ROOT keeps '.' as the decimal separator for every client language.
        return v == Math.floor(v) ? String.valueOf((int) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /** Seconds → h:mm:ss / m:ss. */
    static String time(long seconds) {
        // Negative input clamps to 0. 3725 gives "1:02:05"; 65 gives "1:05", with minutes unpadded
        // when there are no hours.
        long s = Math.max(0, seconds);
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec) : String.format(Locale.ROOT, "%d:%02d", m, sec);
    }

    // ---------------- Requirement / generic args ----------------

    /**
     * Render one translation argument: a "@key" is a translation key, a
     * "#namespace:path" resolves to that item's name, anything else is literal text.
     */
    static Component arg(String arg) {
        if (arg == null || arg.isEmpty()) return Component.m_237119_();
        char marker = arg.charAt(0);
        // A lone "@" or "#" leaves rest empty; "@" then renders as empty text.
        String rest = arg.substring(1);
        if (marker == '@') return of(rest);
        if (marker == '#') {
            ResourceLocation rl = ResourceLocation.m_135820_(rest);
            // An id that does not parse is shown as the text after '#'.
            return rl == null ? Component.m_237113_(rest) : itemName(rl);
        }
        return Component.m_237113_(arg);
    }

    static String roman(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            // Values above 5, and 0 or below, fall back to plain digits.
            default -> String.valueOf(n);
        };
    }

    static int tierColor(int tier) {
        return switch (tier) {
            case 1 -> 0xFFB0B0C0; // grey
            case 2 -> 0xFF7CFC72; // green
            case 3 -> 0xFF5BB8FF; // blue
            case 4 -> 0xFFC68CFF; // purple
            // Tier 5 and every value outside 1–4 share gold.
            default -> 0xFFFFC94A; // gold
        };
    }
}
