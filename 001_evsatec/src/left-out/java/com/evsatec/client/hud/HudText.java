package com.evsatec.client.hud;

import com.evsatec.client.translate.TargetLang;
import com.evsatec.client.translate.TranslateService;
import com.evsatec.util.Markup;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Builds display components for hologram markup straight from the parsed spans, caching
 * them and optionally passing the text through the live translator.
 *
 * <p>A translation-key span resolves through {@link TargetLang#resolve} when the target
 * language differs from the player's; otherwise it shows Minecraft's own translation of
 * the key, or the written fallback text.
 */
public final class HudText {
    private HudText() {}

    /** Built components for markup apart from machine translation. */
    private static final Map<String, Built> CACHE = lru();

    /**
     * Builds the displayed component for a line. When {@code translate} is set and the live
     * translator is enabled for holograms the words pass through it; otherwise (hints, static
     * labels) they render as written.
     */
    public static Component get(String markup) {
        // Defaults to machine translation whenever the translator allows it.
        return get(markup, true);
    }

    public static Component get(String markup, boolean translate) {
        if (markup == null || markup.isEmpty()) return Component.m_237119_();
        boolean hud = translating();
        boolean machine = translate && hud;
        boolean other = hud && TargetLang.differs();
        // The tag is -1 for lines built with neither machine translation nor another language.
        // Version bumps then never invalidate them; other lines rebuild once the version moves
        // past their tag.
        int tag = machine || other ? version : -1;
        String stamp = TargetLang.stamp();
        // Separate caches keep the translated and untranslated builds of the same markup from
        // evicting each other.
        Map<String, Built> cache = machine ? CACHE_TR : CACHE;
        Built hit = cache.get(markup);
        if (hit != null && hit.version() == tag && hit.otherLang() == other && hit.stamp().equals(stamp)) {
            return hit.component();
        }
        Component built;
        try {
            UnaryOperator<String> mt = machine ? HudText::translate : null;
            built = Markup.build(
                    Markup.parse(markup).spans(),
                    mt,
                    other ? (key, fallback) -> TargetLang.resolve(key, fallback, mt) : HudText::minecraftText);
        } catch (RuntimeException ex) {
            // Markup that fails to parse or build shows as raw text, and that result is cached
            // like any other.
            built = Component.m_237113_(markup);
        }
        cache.put(markup, new Built(built, tag, stamp, other));
        return built;
    }

    /** Built components for machine-translated text, keyed by the raw marked-up line. */
    private static final Map<String, Built> CACHE_TR = lru();

    public static void clear() {
        CACHE.clear();
        CACHE_TR.clear();
        TargetLang.reset();
    }

    /** Whether lines should go through the translator now. */
    private static boolean translating() {
        return TranslateService.active()
                && TranslateService.config().holograms;
    }

    private static final Map<String, Long> REQUESTED = new ConcurrentHashMap<>();

    /** Bumped when a translation arrives; cached entries built at an older version are rebuilt on next read. */
    private static volatile int version;

    private static String translate(String text) {
        TranslateService.Result r = TranslateService.cached(text);
        if (r == null) {
            request(text);
            // Until a translation arrives the original text shows, and a request is queued.
            return text;
        }
        if (!TranslateService.shouldShow(r, text)) return text;
        return keepEdges(text, r.text());
    }

    private static void request(String text) {
        if (TranslateService.pausedMs() > 0) return;     // translator paused
        long now = System.currentTimeMillis();
        Long last = REQUESTED.get(text);
        // REQUESTED stores the time before which the same text is not asked for again, 60 seconds
        // after the last request.
        if (last != null && now < last) return;          // asked recently — don't hammer
        // The whole map is dropped past 4000 entries, so texts may be re-requested at once
        // afterwards.
        if (REQUESTED.size() > 4_000) REQUESTED.clear(); // keeps the map bounded
        REQUESTED.put(text, now + 60_000L);
        // The bump runs on the client thread. It invalidates every versioned cache entry, not only
        // the line that was translated.
        TranslateService.request(text, 2).thenAccept(r ->
                Minecraft.m_91087_().execute(() -> {
                    // Rebuild the line that now has a translation on next read.
                    if (r != null) version++;
                }));
    }

    /** Restores the original's leading and trailing spaces around the translation. */
    private static String keepEdges(String original, String translated) {
        int lead = 0;
        while (lead < original.length() && original.charAt(lead) == ' ') lead++;
        int trail = 0;
        // Trailing spaces are capped at length minus lead so an all-space string is not counted
        // twice. "  hi " gives lead 2 and trail 1, so the result is "  " + translation + " ".
        while (trail < original.length() - lead
                && original.charAt(original.length() - 1 - trail) == ' ') trail++;
        return original.substring(0, lead) + translated.strip() + original.substring(original.length() - trail);
    }

    /** A built line plus what it was built from, for invalidation. */
    private record Built(Component component, int version, String stamp, boolean otherLang) {}

    private static final int MAX = 600;

    private static Map<String, Built> lru() {
        // Access order true makes iteration least-recently-used first, so the eldest entry dropped
        // past 600 is the one read longest ago.
        return new LinkedHashMap<String, Built>(256, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Built> eldest) {
                return size() > MAX;
            }
        };
    }

    /** Minecraft's own translation, or the written text for a key it has nothing for. */
    private static String minecraftText(String key, String fallback) {
        Language lang = Language.m_128107_();
        if (lang.m_6722_(key)) {
            return lang.m_6834_(key);
        }
        // An empty or null fallback is passed on as null, never as an empty string.
        return (fallback == null || fallback.isEmpty()) ? null : fallback;
    }
}
