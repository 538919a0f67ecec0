package com.evsatec.client.work;

import com.evsatec.util.Numbers;
import com.evsatec.work.net.ShopDataS2C;

import java.util.List;
import java.util.Locale;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Translation helpers for the client UI. Every name travels on the wire as a
 * raw String that is either a lang key or plain text (passed through verbatim).
 */
public final class WorkText {
    private WorkText() {}

    /** Lang key → translated component; anything else → literal text. */
    public static MutableComponent of(String keyOrText) {
        // Null or empty input yields an empty component rather than literal text.
        if (keyOrText == null || keyOrText.isEmpty()) return Component.m_237119_();
        // Only keys known to the client's language are translated; anything else is shown exactly
        // as sent.
        if (Language.m_128107_().m_6722_(keyOrText)) return Component.m_237115_(keyOrText);
        return Component.m_237113_(keyOrText);
    }

    /** Translated key if known, otherwise the key without its prefix, underscores as spaces. */
    public static MutableComponent prefixed(String key, String prefix) {
        if (key == null || key.isEmpty()) return Component.m_237119_();
        if (Language.m_128107_().m_6722_(key)) return Component.m_237115_(key);
        // The prefix is stripped only if present. For example, an untranslated
        // "evsatec.work.rank.gold_star" shows "gold star".
        String raw = key.startsWith(prefix) ? key.substring(prefix.length()) : key;
        return Component.m_237113_(raw.replace('_', ' '));
    }

    public static MutableComponent rank(String key) {
        return prefixed(key, "evsatec.work.rank.");
    }

    public static MutableComponent title(String raw) {
        if (raw == null || raw.isEmpty()) return Component.m_237119_();
        // A value with no dot or space is treated as a bare id. For example, "hero" becomes
        // "evsatec.work.title.hero", which shows "hero" if untranslated.
        String key = raw.contains(".") || raw.contains(" ")
                ? raw : "evsatec.work.title." + raw;
        return prefixed(key, "evsatec.work.title.");
    }

    /** Quest-giver display name from the client's lang, else the capitalised id. */
    public static MutableComponent giver(String id) {
        String key = "evsatec.work.giver." + id;
        // The lang lookup runs first; the null, empty and "*" checks apply only when no
        // translation exists.
        if (Language.m_128107_().m_6722_(key)) return Component.m_237115_(key);
        if (id == null || id.isEmpty() || "*".equals(id)) return Component.m_237119_();
        // Capitalises with the root locale so the result does not depend on the default locale.
        return Component.m_237113_(id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1));
    }

    // --- items ---

    public static Item item(ResourceLocation id) {
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        // A null or unregistered id maps to air, which callers compare against as the "unknown"
        // marker.
        return item == null ? Items.f_41852_ : item;
    }

    public static ItemStack stack(ResourceLocation id, int count) {
        Item item = item(id);
        return item == Items.f_41852_ ? ItemStack.f_41583_
                : new ItemStack(item, Math.max(1, count));
    }

    /** Item name derived client-side — unknown items show their id. */
    public static Component itemName(ResourceLocation id) {
        Item item = item(id);
        if (item == Items.f_41852_) return Component.m_237113_(id == null ? "?" : id.toString());
        return new ItemStack(item).m_41786_();
    }

    public static String pct(float mult) {
        // Converts a fraction to a rounded percent. For example, 0.125 gives "13%" and 0.15 gives
        // "15%".
        return Math.round(mult * 100f) + "%";
    }

    /** H:MM:SS / M:SS for a count of seconds. */
    public static String time(int totalSeconds) {
        // Negative values are clamped to 0. For example, 3725 gives "1:02:05" and 65 gives "1:05".
        int s = Math.max(0, totalSeconds);
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int sec = s % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.ROOT, "%d:%02d", m, sec);
    }

    public static String zeni(long amount) {
        return Numbers.full(amount);
    }

    // --- shop offer auto-text (empty name → generated from type/params) ---

    public static MutableComponent offerName(ShopDataS2C.Offer o) {
        // Precedence is the explicit name, then the id's lang key, then text generated from the
        // type. An unknown type shows the raw id.
        if (!o.name().isEmpty()) return of(o.name());
        // Offers may have a translated name under `evsatec.work.offer.<id>`.
        String key = "evsatec.work.offer." + o.id();
        if (Language.m_128107_().m_6722_(key)) return Component.m_237115_(key);
        return switch (o.type()) {
            case "tp" -> Component.m_237110_("evsatec.work.offer.tp", o.statPoints());
            case "item" -> o.count() > 1
                    ? Component.m_237110_("evsatec.work.offer.item_count", o.count(), itemName(o.icon()))
                    : itemName(o.icon()).m_6881_();
            case "boost" -> Component.m_237110_(
                    "evsatec.work.offer.boost", boostName(o.boostType()), pct(o.boostBonus()));
            default -> Component.m_237113_(o.id());
        };
    }

    public static MutableComponent offerDesc(ShopDataS2C.Offer o) {
        if (!o.desc().isEmpty()) return of(o.desc());
        // Offer descriptions may come from `evsatec.work.offer.<id>.desc`;
        // otherwise fall back to the type-generated line.
        String key = "evsatec.work.offer." + o.id() + ".desc";
        if (Language.m_128107_().m_6722_(key)) return Component.m_237115_(key);
        return switch (o.type()) {
            // A tp of zero or less uses the line that names no tp amount.
            case "tp" -> o.tp() > 0
                    ? Component.m_237110_("evsatec.work.offer.tp.desc",
                            Numbers.full(o.tp()), o.statPoints())
                    : Component.m_237110_("evsatec.work.offer.tp.desc_none", o.statPoints());
            case "item" -> Component.m_237115_("evsatec.work.offer.item.desc");
            // Boost descriptions take the bonus and the duration in minutes.
            case "boost" -> Component.m_237110_(
                    "evsatec.work.boost." + o.boostType() + ".desc",
                    pct(o.boostBonus()), o.boostMinutes());
            default -> Component.m_237119_();
        };
    }

    public static MutableComponent boostName(String type) {
        return prefixed("evsatec.work.boost." + type, "evsatec.work.boost.");
    }

    public static MutableComponent category(String id) {
        return prefixed("evsatec.work.category." + id, "evsatec.work.category.");
    }

    /** Contract title: explicit name if present, else its lang key, raw text for customs. */
    public static MutableComponent contractName(String id, String name) {
        if (name != null && !name.isEmpty()) return of(name);
        return prefixed("evsatec.work.contract." + id + ".name", "evsatec.work.contract.");
    }

    /** Contract description: explicit if present, else key, else empty. */
    public static MutableComponent contractDesc(String id, String desc) {
        if (desc != null && !desc.isEmpty()) return of(desc);
        String key = "evsatec.work.contract." + id + ".desc";
        return Language.m_128107_().m_6722_(key) ? Component.m_237115_(key) : Component.m_237119_();
    }

    /** Stage title: explicit (key or raw) → contract key → generic "Stage N". */
    public static MutableComponent stageName(String id, String name, int stageIndex) {
        if (name != null && !name.isEmpty()) return of(name);
        // stageIndex is zero-based, while the keys and the generic "Stage N" label are one-based.
        String key = "evsatec.work.contract." + id + ".stage" + (stageIndex + 1);
        if (Language.m_128107_().m_6722_(key)) return Component.m_237115_(key);
        return Component.m_237110_("evsatec.work.ui.stage_n", stageIndex + 1);
    }

    /**
     * Resolves a reward-notify argument: {@code @text} = lang key or raw text,
     * {@code #namespace:path} = item name, {@code $id} = the shop offer of that
     * id or its offer lang key, anything else = raw text.
     * Unresolvable ids show the raw id.
     */
    public static Component noticeArg(String arg, List<ShopDataS2C.Offer> offers) {
        if (arg == null || arg.isEmpty()) return Component.m_237119_();
        // The first character is the tag. A one-character arg leaves rest empty.
        char tag = arg.charAt(0);
        String rest = arg.substring(1);
        if (tag == '@') return of(rest);
        if (tag == '#') {
            ResourceLocation id = ResourceLocation.m_135820_(rest);
            // An unparsable location gives null and falls back to the text after the tag.
            return id == null ? Component.m_237113_(rest) : itemName(id);
        }
        if (tag == '$') {
            // A null list skips the offer search and goes straight to the lang-key fallback.
            if (offers != null) {
                for (ShopDataS2C.Offer o : offers) {
                    if (o.id().equals(rest)) return offerName(o);
                }
            }
            // Fall back to the offer's lang key `evsatec.work.offer.<id>`.
            String key = "evsatec.work.offer." + rest;
            return Language.m_128107_().m_6722_(key)
                    ? Component.m_237115_(key) : Component.m_237113_(rest);
        }
        // Untagged args are shown whole, including their first character.
        return Component.m_237113_(arg);
    }
}
