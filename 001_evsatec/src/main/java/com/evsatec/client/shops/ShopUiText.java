package com.evsatec.client.shops;

import com.evsatec.client.translate.PlayerText;
import com.evsatec.client.translate.TranslateService;
import com.evsatec.config.ClientConfig;
import com.evsatec.shops.ShopItems;
import com.evsatec.util.Numbers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/// Text helpers shared by the shop UI: how a player-authored name is rendered and translated, plus amount
/// formatting, per-unit prices, overflow-safe money math, relative ages and dimension labels. Stateless apart
/// from a small dimension-name cache.
final class ShopUiText {

    /// Dimension id → label, cleared when the UI language changes or the cache grows past the cap.
    private static final int DIM_CACHE_CAP = 64;
    private static final Map<String, Component> DIMS = new HashMap<>();
    /**
     * Compared by identity, so any new language instance drops every cached label.
     */
    private static Language dimsLanguage;

    private ShopUiText() {}

    // ---------------------------------------------------------------- item names

    /// The stack's hover name, except that a player-renamed name goes through [PlayerText] for translation.
    /// Names without a custom rename are returned as they are.
    static Component itemName(ItemStack stack) {
        Component hover = stack.m_41786_();
        if (!stack.m_41788_()) {
            return hover;
        }
        // Only the hover name's root style is carried onto the translated literal.
        return Component.m_237113_(PlayerText.of(hover.getString())).m_130948_(hover.m_7383_());
    }

    /// The stack's player rename; null when the stack carries no custom name.
    static String customName(ItemStack stack) {
        return stack.m_41788_() ? stack.m_41786_().getString() : null;
    }

    /// True if the component carries player-authored text — directly, buried in translate arguments, or
    /// anywhere in its siblings.
    static boolean hasPlayerText(Component c) {
        if (ShopItems.isPlayerText(c)) {
            return true;
        }
        if (c.m_214077_() instanceof TranslatableContents tc) {
            for (Object arg : tc.m_237523_()) {
                if (arg instanceof Component ac && hasPlayerText(ac)) {
                    return true;
                }
            }
        }
        for (Component sib : c.m_7360_()) {
            if (hasPlayerText(sib)) {
                return true;
            }
        }
        return false;
    }

    /// The same component with every player-authored literal replaced by its [PlayerText] form, styles kept
    /// and child components rebuilt too. Components without player text are returned untouched.
    static Component localize(Component c) {
        // Returns the same instance when there is nothing to replace, so no tree is rebuilt.
        return hasPlayerText(c) ? rebuild(c) : c;
    }

    private static MutableComponent rebuild(Component c) {
        MutableComponent out;
        // Both checks are needed: player text whose contents aren't literal falls to the generic
        // branch.
        if (ShopItems.isPlayerText(c) && c.m_214077_() instanceof LiteralContents lit) {
            out = Component.m_237113_(PlayerText.of(lit.f_237368_()));
        } else if (c.m_214077_() instanceof TranslatableContents tc) {
            Object[] args = tc.m_237523_();
            Object[] fixed = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Non-component arguments are reused by reference; component arguments are rebuilt
                // recursively.
                fixed[i] = args[i] instanceof Component ac ? rebuild(ac) : args[i];
            }
            // The three-argument factory is used only when that second value is present, so it
            // survives the rebuild.
            out = tc.m_264577_() == null
                ? Component.m_237110_(tc.m_237508_(), fixed)
                : Component.m_264642_(tc.m_237508_(), tc.m_264577_(), fixed);
        } else {
            // Any other contents object is reused as-is.
            out = MutableComponent.m_237204_(c.m_214077_());
        }
        out.m_6270_(c.m_7383_());
        // Siblings are rebuilt even when they hold no player text, so the result never shares
        // children with the input.
        for (Component sib : c.m_7360_()) {
            out.m_7220_(rebuild(sib));
        }
        return out;
    }

    /// True when hologram translation is off, or every player-authored literal in the component already has
    /// a cached translation.
    static boolean playerTextReady(Component c) {
        ClientConfig.Translator cfg = TranslateService.config();
        if (cfg == null || !cfg.enabled || !cfg.holograms) {
            return true;
        }
        return ready(c);
    }

    private static boolean ready(Component c) {
        // There is no early exit. Every literal in the tree has to reach PlayerText.of, not only
        // those before the first uncached one.
        boolean ok = true;
        if (ShopItems.isPlayerText(c) && c.m_214077_() instanceof LiteralContents lit) {
            PlayerText.of(lit.f_237368_()); // result unused; called for its side effect
            ok = TranslateService.cached(lit.f_237368_()) != null;
        }
        if (c.m_214077_() instanceof TranslatableContents tc) {
            for (Object arg : tc.m_237523_()) {
                if (arg instanceof Component ac && !ready(ac)) {
                    ok = false;
                }
            }
        }
        for (Component sib : c.m_7360_()) {
            if (!ready(sib)) {
                ok = false;
            }
        }
        return ok;
    }

    // ---------------------------------------------------------------- amounts

    /// An amount of zeni, written in full.
    static String zeni(long amount) {
        return Numbers.full(amount);
    }

    /// The per-unit price: one decimal when the value is below 1000 and not close to a whole number,
    /// otherwise written in full.
    static String perUnit(long price, int amount) {
        // An amount of zero or less divides by 1. Examples: 250 / 3 = 83.33 gives "83.3"; 299 /
        // 100 = 2.99 is within 0.05 of 3 and goes through Numbers.full.
        double v = (double) price / Math.max(1, amount);
        if (v >= 1000 || Math.abs(v - Math.rint(v)) < 0.05) {
            return Numbers.full(v);
        }
        return String.format(Locale.ROOT, "%.1f", v);
    }

    // ---------------------------------------------------------------- money math

    /// Saturating add: clamps to the long range instead of wrapping around to the opposite sign.
    static long add(long a, long b) {
        long r = a + b;
        // Overflow happens only when a and b share a sign and r's differs, which makes both XORs
        // negative. The sign of a then picks the bound; for example, MAX + 1 gives MAX.
        return ((a ^ r) & (b ^ r)) < 0 ? (a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE) : r;
    }

    /// Saturating multiply for positive operands; zero otherwise.
    static long mul(long a, long b) {
        // Any zero or negative operand yields 0, including negative × negative.
        if (a <= 0 || b <= 0) {
            return 0;
        }
        // a > MAX / b is exactly when a × b would exceed MAX, since the floor division never
        // rounds the bound up.
        return a > Long.MAX_VALUE / b ? Long.MAX_VALUE : a * b;
    }

    // ---------------------------------------------------------------- ages

    /// A relative age (now, minutes, hours or days) for an epoch-millisecond timestamp.
    static Component ago(long timestampMillis) {
        // Future timestamps clamp to 0 and read as "now". Units truncate: 90 s is 1 minute, 7199 s
        // is 1 hour.
        long s = Math.max(0, (System.currentTimeMillis() - timestampMillis) / 1000);
        if (s < 60) {
            return Component.m_237115_("evsatec.shops.ui.ago.now");
        }
        if (s < 3_600) {
            return Component.m_237110_("evsatec.shops.ui.ago.minutes", s / 60);
        }
        if (s < 86_400) {
            return Component.m_237110_("evsatec.shops.ui.ago.hours", s / 3_600);
        }
        return Component.m_237110_("evsatec.shops.ui.ago.days", s / 86_400);
    }

    // ---------------------------------------------------------------- dimensions

    /// A human label for a dimension id: a translation key when one exists, else the last path segment
    /// cleaned up ("dragon_cult" → "Dragon cult").
    static Component dimension(String id) {
        Language lang = Language.m_128107_();
        if (lang != dimsLanguage) {
            DIMS.clear();
            dimsLanguage = lang;
        }
        Component cached = DIMS.get(id);
        if (cached != null) {
            return cached;
        }
        // A null id is parsed as the empty string. When parsing yields null, String.valueOf keeps
        // a null id from throwing.
        ResourceLocation rl = ResourceLocation.m_135820_(id == null ? "" : id);
        Component out;
        if (rl == null) {
            out = Component.m_237113_(String.valueOf(id));
        } else {
            // For example, "evsatec:realm/dragon_cult" gives the key
            // "evsatec.shops.dim.evsatec.realm.dragon_cult".
            String key = "evsatec.shops.dim." + rl.m_135827_() + "." + rl.m_135815_().replace('/', '.');
            if (lang.m_6722_(key)) {
                out = Component.m_237115_(key);
            } else {
                String path = rl.m_135815_();
                int slash = path.lastIndexOf('/');
                if (slash >= 0) {
                    path = path.substring(slash + 1);
                }
                String pretty = path.replace('_', ' ');
                // A path that cleans down to nothing shows the raw id instead.
                out = Component.m_237113_(pretty.isEmpty() ? id
                    : pretty.substring(0, 1).toUpperCase(Locale.ROOT) + pretty.substring(1));
            }
        }
        // The check runs before the put, so the map peaks at DIM_CACHE_CAP + 1 entries and is then
        // emptied wholesale.
        if (DIMS.size() > DIM_CACHE_CAP) {
            DIMS.clear();
        }
        DIMS.put(id, out);
        return out;
    }
}
