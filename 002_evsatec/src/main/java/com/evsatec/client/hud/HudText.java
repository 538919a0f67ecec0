package com.evsatec.client.hud;

import com.evsatec.client.translate.TargetLang;
import com.evsatec.client.translate.TranslateService;
import com.evsatec.util.Markup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.jetbrains.annotations.Nullable;

/**
 * Builds HUD/overlay text from chat-template markup, and the source-order piece
 * breakdown that widgets paint effects from.
 *
 * <p>{@link #get(String)} memoizes a {@code Component} per markup, rebuilt when
 * the translation state, target language or translation version changes —
 * overlays redraw these strings every frame. Live translation follows the
 * hologram setting: untranslated builds show the original immediately and are
 * rebuilt once the translation lands in the cache.
 */
public final class HudText {
    private HudText() {}

    /**
     * The single-argument form passes translate = true, so machine translation applies whenever
     * HUD translation is active.
     */
    public static Component get(String markup) {
        return get(markup, true);
    }

    /**
     * @param translate whether live machine translation may be applied. Both
     *     machine translation and the target-language fill of {@code <lang>}
     *     keys only happen while HUD translation is active.
     */
    public static Component get(String markup, boolean translate) {
        if (markup == null || markup.isEmpty()) return Component.m_237119_(); // skip the cache for empties
        // Machine translation needs the caller's consent; the language fill
        // follows the target language alone.
        boolean hud = translating();
        boolean mt = translate && hud;
        boolean fill = hud && TargetLang.differs();
        // Builds that use neither machine translation nor the language fill are stamped -1, so a
        // version bump (3 to 4, say) leaves them valid and only translated or filled entries
        // rebuild.
        int ver = (mt || fill) ? version : -1;
        // A change of target language alters the stamp and so invalidates every entry, whichever
        // cache it sits in.
        String stamp = TargetLang.stamp();
        // Machine-translated builds live in their own LRU.
        Map<String, Built> cache = mt ? CACHE_TR : CACHE;
        Built b = cache.get(markup);
        if (b == null || b.version != ver || b.otherLang != fill
                || !b.stamp.equals(stamp)) {
            Component built;
            try {
                // The same translator, or null, also reaches the language fill, so filled keys are
                // machine-translated only when mt is set.
                UnaryOperator<String> tr = mt ? HudText::translate : null;
                built = Markup.build(Markup.parse(markup).spans(), tr,
                        fill ? (k, fb) -> TargetLang.resolve(k, fb, tr)
                                : HudText::minecraftText);
            } catch (RuntimeException e) {
                // A parse or build failure shows the raw markup. That result is cached too, so it
                // is not rebuilt every frame until the state changes.
                built = Component.m_237113_(markup);
            }
            // The entry records the state it was built under. When a pending translation lands,
            // version moves and this entry rebuilds.
            cache.put(markup, new Built(built, ver, stamp, fill));
            return built;
        }
        return b.component;
    }

    /** True when {@code markup} contains a {@code <badge:}/{@code <fx:}/{@code <img:}
     *  tag that needs the source-order breakdown from {@link #pieces}. */
    public static boolean hasFx(@Nullable String markup) {
        // Markup without '<' cannot hold a tag, so this skips the lowercase copy. Lowercasing
        // makes the tag match case-insensitive.
        if (markup == null || markup.indexOf('<') < 0) return false;
        String m = markup.toLowerCase(Locale.ROOT);
        return m.contains("<badge:") || m.contains("<fx:") || m.contains("<img:");
    }

    /** One source-order piece: either a text run ({@code text} set), or an
     *  effect tag ({@code fx} set) with its text and its style without colour. */
    public record Piece(@Nullable Component text,
                        @Nullable Markup.Fx fx, String fxText, Style fxStyle) {
        @Nullable
        public Component text() {
            return text;
        }

        @Nullable
        public Markup.Fx fx() {
            return fx;
        }
    }

    /**
     * Source-order pieces for a message: a text piece for each run of
     * non-effect markup, and an effect piece for each {@code <badge:}/{@code <fx:}/
     * {@code <img:} tag. Cached in an LRU like {@link #get}.
     */
    public static List<Piece> pieces(String markup) {
        if (markup == null || markup.isEmpty()) return List.of();
        // Pieces are never machine-translated; only the language fill decides whether version
        // matters.
        boolean fill = translating() && TargetLang.differs();
        int ver = fill ? version : -1;
        String stamp = TargetLang.stamp();
        BuiltPieces cur = PIECES.get(markup);
        if (cur != null && cur.version == ver && cur.otherLang == fill
                && cur.stamp.equals(stamp)) return cur.pieces;
        List<Piece> out = new ArrayList<>();
        try {
            // The cast gives var a target type for the lambda. A null translator keeps the fill
            // untranslated.
            var langFill = (BiFunction<String, String, String>) (k, fb) -> TargetLang.resolve(k, fb, null);
            BiFunction<String, String, String> langs = fill ? langFill : HudText::minecraftText;
            List<Markup.Span> spans = Markup.parse(markup).spans();
            List<Markup.Span> run = new ArrayList<>();
            // k advances inside the body, and every branch must advance it or the loop never ends.
            // Text spans collect in run, which is flushed before each effect so source order
            // holds.
            for (int k = 0; k < spans.size(); ) {
                Markup.Span sp = spans.get(k);
                if (sp.fx == null) { run.add(sp); k++; continue; }
                if (!run.isEmpty()) {
                    out.add(new Piece(Markup.build(run, null, langs), null, "", Style.f_131099_));
                    run = new ArrayList<>();
                }
                Markup.Fx fx = sp.fx;
                if (fx.badge() || fx.image()) {
                    // The colour is dropped from the style so the widget can paint its own colour
                    // over the effect.
                    out.add(new Piece(null, fx, fx.label, sp.style.m_131148_((TextColor) null)));
                    k++;
                } else {
                    // Other effects: join the text of all consecutive spans sharing this fx.
                    StringBuilder text = new StringBuilder();
                    // Spans are compared by Fx identity, so only consecutive spans holding the
                    // same Fx instance are joined.
                    while (k < spans.size() && spans.get(k).fx == fx) {
                        Markup.Span f = spans.get(k++);
                        String t = f.text;
                        if (f.langKey != null) {
                            String r = langs.apply(f.langKey, f.text);
                            // A null resolution keeps the span's own text.
                            if (r != null) t = Markup.stripCodes(r);
                        }
                        text.append(f.smallCaps() ? Markup.smallCaps(t) : t);
                    }
                    // An effect whose joined text is empty yields no piece.
                    if (!text.isEmpty()) out.add(new Piece(null, fx, text.toString(), sp.style.m_131148_((TextColor) null)));
                }
            }
            if (!run.isEmpty()) out.add(new Piece(Markup.build(run, null, langs), null, "", Style.f_131099_));
        } catch (RuntimeException e) {
            // On failure the whole markup becomes one plain text piece.
            out = List.of(new Piece(Component.m_237113_(markup), null, "", Style.f_131099_));
        }
        // The cached list is immutable, so callers cannot alter what later calls receive.
        List<Piece> fixed = List.copyOf(out);
        PIECES.put(markup, new BuiltPieces(fixed, ver, stamp, fill));
        return fixed;
    }

    /** Offline {@code <lang>} fallback: the game's own translation of the key,
     *  else the inline fallback (null when there is none). */
    private static String minecraftText(String key, String fallback) {
        Language lang = Language.m_128107_();
        if (lang.m_6722_(key)) return lang.m_6834_(key);
        // An empty fallback counts as none and yields null.
        return (fallback != null && !fallback.isEmpty()) ? fallback : null;
    }

    /**
     * Each of the three caches is capped separately at 600 entries.
     */
    private static final int MAX = 600;
    private record Built(Component component, int version, String stamp, boolean otherLang) {}
    private record BuiltPieces(List<Piece> pieces, int version, String stamp, boolean otherLang) {}
    /** Access-ordered LRU, capped at MAX entries. */
    private static final Map<String, BuiltPieces> PIECES =
            new LinkedHashMap<String, BuiltPieces>(64, 0.75f, true) {
                // Access order (the true argument) lets get refresh recency, so the least recently
                // used entry goes first.
                @Override protected boolean removeEldestEntry(Map.Entry<String, BuiltPieces> eldest) { return size() > MAX; }
            };
    private static final Map<String, Built> CACHE = lru();
    /** Entries built with live machine translation, kept apart from CACHE. */
    private static final Map<String, Built> CACHE_TR = lru();

    private static Map<String, Built> lru() {
        return new LinkedHashMap<String, Built>(256, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Built> eldest) { return size() > MAX; }
        };
    }
    // ---- live translation ----
    private static final Map<String, Long> REQUESTED = new ConcurrentHashMap<>();
    /**
     * Incremented on the client thread after a translation arrives. Every bump invalidates all
     * translated and filled entries at once.
     */
    private static volatile int version;

    /** Drop cached builds and reset the target language. */
    public static void clear() { CACHE.clear(); CACHE_TR.clear(); PIECES.clear(); TargetLang.reset(); }

    private static boolean translating() {
        return TranslateService.active() && TranslateService.config().holograms;
    }

    private static String translate(String text) {
        TranslateService.Result r = TranslateService.cached(text);
        // With no cached result, the original shows now and a translation is requested.
        if (r == null) { request(text); return text; }
        if (!TranslateService.shouldShow(r, text)) return text;
        return keepEdges(text, r.text());
    }

    /** How long a requested text waits before it may be requested again. */
    private static final long RETRY_MS = 60_000;

    private static void request(String text) {
        // No REQUESTED entry is recorded while paused, so the next call tries again.
        if (TranslateService.pausedMs() > 0) return; // translation paused: don't queue more
        long now = System.currentTimeMillis();
        Long next = REQUESTED.get(text);
        // The same text is requested again only after RETRY_MS.
        if (next != null && now < next) return;
        // Past 4000 entries the whole map is dropped, which allows every text to be requested
        // again.
        if (REQUESTED.size() > 4000) REQUESTED.clear();
        REQUESTED.put(text, now + RETRY_MS);
        // Only a non-null result bumps version. A failed request forces no rebuild and is retried
        // after RETRY_MS.
        TranslateService.request(text, 2).thenAccept(r -> Minecraft.m_91087_().execute(() -> { if (r != null) version++; }));
    }

    /** Markup-built text with a translated inner: keep the leading/trailing
     *  spaces the original carried, swap only the words. */
    private static String keepEdges(String original, String translated) {
        // Example: "  Hello " has lead 2 and trail 1, so a translation " Hola" becomes "  Hola ".
        // The trail loop stops at length - lead, so an all-space "   " counts its spaces once
        // (lead 3, trail 0).
        int lead = 0, trail = 0;
        while (lead < original.length() && original.charAt(lead) == ' ') lead++;
        while (trail < original.length() - lead && original.charAt(original.length() - 1 - trail) == ' ') trail++;
        return original.substring(0, lead) + translated.strip() + original.substring(original.length() - trail);
    }
}
