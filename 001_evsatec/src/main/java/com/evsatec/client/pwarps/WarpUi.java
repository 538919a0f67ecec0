/*
 * Presentation helpers that the player warp screens call from their render and input code. Icon
 * stacks are looked up in the item registry and kept in a small shared map, which is the only
 * state here. Skin and online checks read the current client connection's player list. Text
 * helpers format numbers, fold accents for searching, build relative-age and place labels, and
 * optionally substitute translations, waiting briefly for missing ones before running a callback
 * on the client thread. The rest draws small glyphs and scaled text through the given graphics
 * context.
 */
package com.evsatec.client.pwarps;

import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.client.translate.TranslateService;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.config.ClientConfig;
import com.evsatec.pwarps.WarpCategory;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** Small presentation helpers for the player warp screens. */
final class WarpUi {

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    /**
     * An optional minus and at most 18 digits always fit in a long, so any match parses.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d{1,18}");
    /**
     * Shared icon cache; an entry stored for a null id is kept under the empty string.
     */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();
    /**
     * Upper bound on how long whenTranslated holds back its callback for pending translations.
     */
    private static final long CHAT_WAIT_MS = 1500L;

    private WarpUi() {}

    /**
     * An unparsable id, an unregistered id or air falls back to the same fixed item, so the caller
     * always gets a drawable stack.
     */
    static ItemStack icon(String id) {
        ItemStack cached = ICONS.get(id);
        if (cached != null) return cached;
        ResourceLocation rl = id == null ? null : ResourceLocation.m_135820_(id);
        Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        ItemStack stack = new ItemStack(item != null && item != Items.f_41852_ ? item : Items.f_42522_);
        // The map is emptied wholesale once it has grown past 512 entries, instead of evicting
        // single entries, so it stays small.
        if (ICONS.size() > 512) ICONS.clear();
        ICONS.put(id == null ? "" : id, stack);
        return stack;
    }

    static MutableComponent category(WarpCategory category) {
        return Component.m_237115_(category.translationKey());
    }

    static MutableComponent place(String dimension, String planet) {
        // A non-empty planet name takes priority over the dimension label.
        if (planet != null && !planet.isEmpty()) {
            return Component.m_237110_("evsatec.pwarps.place.planet", planet);
        }
        // A malformed dimension id is shown raw. Otherwise "minecraft:the_nether" uses the key
        // evsatec.pwarps.dim.minecraft.the_nether with "The Nether" as fallback.
        ResourceLocation rl = ResourceLocation.m_135820_(dimension);
        if (rl == null) return Component.m_237113_(dimension);
        return Component.m_264568_(
                "evsatec.pwarps.dim." + rl.m_135827_() + "." + rl.m_135815_(),
                pretty(rl.m_135815_()));
    }

    /**
     * Splits on underscores and slashes, skips empty pieces and upper-cases each first letter; for
     * example "the_nether" gives "The Nether" and "a__b/c" gives "A B C".
     */
    static String pretty(String path) {
        StringBuilder out = new StringBuilder();
        for (String part : path.split("[_/]")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * Without a connection or a player-list entry, the skin is the default one derived from the
     * UUID.
     */
    static ResourceLocation skin(UUID id) {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        PlayerInfo info = conn != null ? conn.m_104949_(id) : null;
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(id);
    }

    static boolean online(UUID id) {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        return conn != null && conn.m_104949_(id) != null;
    }

    /**
     * Only whole integers are reformatted with Numbers.full; text such as "12.5" or "1e3" is
     * returned unchanged, and null becomes "".
     */
    static String number(String text) {
        if (text == null) return "";
        if (!NUMBER.matcher(text).matches()) return text;
        try {
            return Numbers.full(Long.parseLong(text));
        } catch (NumberFormatException ignored) {
            return text;
        }
    }

    /**
     * Translation applies only when the config exists and both its enabled and holograms flags are
     * set.
     */
    private static boolean translatorOn() {
        ClientConfig.Translator cfg = TranslateService.config();
        return cfg != null && cfg.enabled && cfg.holograms;
    }

    /**
     * Reads the cache only and never starts a request; without a hit, or when shouldShow rejects
     * the result, the original text is returned.
     */
    static String cachedTranslation(String text) {
        if (text == null || text.isEmpty() || !translatorOn()) return text == null ? "" : text;
        TranslateService.Result result = TranslateService.cached(text);
        return result != null && TranslateService.shouldShow(result, text) ? result.text() : text;
    }

    /**
     * Requests only non-empty texts that are not yet cached. If none are pending, the callback
     * runs at once on the caller's thread.
     */
    static void whenTranslated(List<String> texts, Runnable then) {
        List<CompletableFuture<?>> waits = new ArrayList<>();
        if (translatorOn()) {
            for (String text : texts) {
                if (text == null || text.isEmpty()) continue;
                if (TranslateService.cached(text) == null) {
                    waits.add(TranslateService.request(text, 1));
                }
            }
        }
        if (waits.isEmpty()) {
            then.run();
            return;
        }
        // After every request completes or CHAT_WAIT_MS passes, the callback is handed to the
        // client thread even when a request failed, so the screen never waits forever.
        CompletableFuture.allOf(waits.toArray(new CompletableFuture[0]))
                .completeOnTimeout(null, CHAT_WAIT_MS, TimeUnit.MILLISECONDS)
                .whenComplete((ignored, failure) -> Minecraft.m_91087_().execute(then));
    }

    /**
     * NFD splits accented letters into base letter plus mark, and the marks are then removed; for
     * example "Éclair" becomes "eclair". Lower-casing uses the root locale so the result does not
     * depend on the player's language.
     */
    static String fold(String text) {
        String decomposed = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD);
        return MARKS.matcher(decomposed).replaceAll("").toLowerCase(Locale.ROOT);
    }

    /**
     * A timestamp in the future clamps to zero and reads as "now". For example 150 minutes gives 2
     * hours, and 3000 minutes gives 50 hours, which shows as 2 days.
     */
    static MutableComponent ago(long createdMs) {
        long minutes = Math.max(0L, System.currentTimeMillis() - createdMs) / 60_000L;
        if (minutes < 1) return Component.m_237115_("evsatec.pwarps.ui.ago.now");
        if (minutes < 60) return Component.m_237110_("evsatec.pwarps.ui.ago.minutes", minutes);
        long hours = minutes / 60L;
        if (hours < 24) return Component.m_237110_("evsatec.pwarps.ui.ago.hours", hours);
        return Component.m_237110_("evsatec.pwarps.ui.ago.days", hours / 24L);
    }

    static void click() {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
    }

    /** Drawn eye glyph for visit counts. */
    static void eye(GuiGraphics g, int x, int y, int color) {
        // The pupil's middle band uses this dimmed copy of the color.
        int dark = GalaxyColors.fade(color, 0.45f);
        PanelRenderer.batch(g, () -> {
            // Five rows widening to 7 pixels and back form the eye outline.
            g.m_280509_(x + 2, y, x + 5, y + 1, color);
            g.m_280509_(x + 1, y + 1, x + 6, y + 2, color);
            g.m_280509_(x, y + 2, x + 7, y + 3, color);
            g.m_280509_(x + 1, y + 3, x + 6, y + 4, color);
            g.m_280509_(x + 2, y + 4, x + 5, y + 5, color);
            // A dark vertical bar, a dimmed horizontal band, and the re-darkened centre pixel form
            // the pupil.
            g.m_280509_(x + 3, y + 1, x + 4, y + 4, 0xFF101018);
            g.m_280509_(x + 2, y + 2, x + 5, y + 3, dark);
            g.m_280509_(x + 3, y + 2, x + 4, y + 3, 0xFF101018);
        });
    }

    /** Drawn padlock glyph. */
    static void lock(GuiGraphics g, int x, int y, int color) {
        PanelRenderer.batch(g, () -> {
            // A 5 by 7 pixel lock: rows 0 to 2 are the shackle, rows 3 to 6 the body, with a dark
            // keyhole.
            g.m_280509_(x + 1, y, x + 4, y + 1, color);
            g.m_280509_(x, y + 1, x + 1, y + 3, color);
            g.m_280509_(x + 4, y + 1, x + 5, y + 3, color);
            g.m_280509_(x, y + 3, x + 5, y + 7, color);
            g.m_280509_(x + 2, y + 4, x + 3, y + 6, 0xFF101018);
        });
    }

    /** Favorite star, filled or outline, brighter on hover. */
    static void star(GuiGraphics g, int x, int y, boolean filled, boolean hover) {
        Font font = GalaxyUi.font();
        int color = filled ? (hover ? 0xFFFFF0A0 : 0xFFFFD54A)
                : (hover ? 0xFFDADAE6 : 0xFF5A5A70);
        g.m_280056_(font, filled ? "★" : "☆", x, y, color, true);
    }

    /** Draws text at three-quarter scale. */
    static void small(GuiGraphics g, Component text, int x, int y, int color) {
        // Push and pop sit in try/finally so the pose stack stays balanced even if drawing throws.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x, y, 0.0f);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
            g.m_280614_(GalaxyUi.font(), text, 0, 0, color, false);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Returns the width used: 9 pixels for the eye and gap plus the text width, the same value
     * visitsWidth gives without drawing, so layouts can reserve space first.
     */
    static int visits(GuiGraphics g, long visits, int x, int y, int color) {
        eye(g, x, y + 1, color);
        String text = Numbers.compact(visits);
        g.m_280056_(GalaxyUi.font(), text, x + 9, y, color, false);
        return 9 + GalaxyUi.font().m_92895_(text);
    }

    static int visitsWidth(long visits) {
        return 9 + GalaxyUi.font().m_92895_(Numbers.compact(visits));
    }
}
