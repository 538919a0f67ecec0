package com.evsatec.client.title;

import com.evsatec.client.translate.Langs;
import com.evsatec.client.translate.TranslateService;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Resolves the user-facing strings of the title screen through the machine translator.
 *
 * <ol>
 *   <li><b>Master switch</b> - when the {@code translator} toggle is off, every lookup returns the text unchanged.</li>
 *   <li><b>Shipped-language passthrough</b> - when the target language is one we ship, the client's own
 *       translation already applies, so machine text is skipped.</li>
 *   <li><b>Memory cache</b> - per resolved string, keyed target + "|" + text.</li>
 *   <li><b>Source-language check</b> - {@link #pending(String)} asks TranslateService.worthTranslating
 *       whether the text needs translating at all.</li>
 * </ol>
 *
 * <p>A miss returns the untranslated text and requests a translation once per key; the response is stored
 * on the client thread and served on the next lookup.
 */
public final class TitleText {

    private TitleText() {
    }

    /** Languages we ship translations for; these are never machine-translated. */
    private static final Set<String> SHIPPED = Set.of("es", "en", "pt");

    // Memory-only, keyed target + "|" + text -> resolved string.
    private static final Map<String, String> MACHINE = new HashMap<>();
    // Keys already requested, so each string is requested at most once per session.
    private static final Set<String> ASKED = new HashSet<>();

    public static MutableComponent get(String key, Object... args) {
        // The key is formatted with its arguments first, so every distinct argument value becomes
        // its own cache entry and request.
        return Component.m_237113_(machine(I18n.m_118938_(key, args)));
    }

    public static String raw(String key, Object... args) {
        return machine(I18n.m_118938_(key, args));
    }

    public static String text(String text) {
        // Null or empty input returns "" without touching the translator; blank but non-empty text
        // still goes through.
        return text == null || text.isEmpty() ? "" : machine(text);
    }

    /** True only when {@code text} still awaits a machine translation. */
    public static boolean pending(String text) {
        ClientConfig.Translator cfg = GalaxyConfig.client().translator;
        if (cfg == null || !cfg.enabled || text == null || text.isBlank()) return false;
        String target = Langs.target();
        // Shipped languages are translated by the client itself, so never machine-translate onto them.
        if (SHIPPED.contains(Langs.base(target))) return false;
        if (MACHINE.containsKey(target + "|" + text)) return false;
        // If worthTranslating throws, the text is reported as not pending.
        try {
            return TranslateService.worthTranslating(text);
        } catch (RuntimeException noBinding) {
            return false;
        }
    }

    /** Resolve via the cache and request-on-miss, keyed by target language and text. */
    private static String machine(String text) {
        ClientConfig.Translator cfg = GalaxyConfig.client().translator;
        if (cfg == null || !cfg.enabled) return text;
        String target = Langs.target();
        // Shipped-language passthrough; see class doc.
        if (SHIPPED.contains(Langs.base(target))) return text;
        // The key includes the target language, so switching language never serves text resolved
        // for another, e.g. "de|Play" and "fr|Play" are separate entries.
        String k = target + "|" + text;
        String done = MACHINE.get(k);
        if (done != null) return done;
        try {
            // A null or blank cached result counts as a miss and falls through to the request.
            TranslateService.Result now = TranslateService.cached(text);
            if (now != null && now.text() != null && !now.text().isBlank()) {
                MACHINE.put(k, now.text());
                return now.text();
            }
            // Show the untranslated text until a real response lands.
            if (ASKED.add(k)) {
                // Store the result on the client thread; it is picked up on the next lookup.
                TranslateService.request(text, 2)
                        .thenAccept(r -> {
                            // A null or blank response is dropped; ASKED already holds the key, so
                            // it is never re-requested and stays untranslated this session.
                            if (r != null && r.text() != null && !r.text().isBlank()) {
                                // MACHINE and ASKED are a plain HashMap and HashSet, so the write
                                // is handed to the client thread instead of being made on
                                // whichever thread completes the request.
                                Minecraft.m_91087_().execute(() -> MACHINE.put(k, r.text()));
                            }
                        });
            }
        } catch (Exception noBinding) {
            // Fall back to the untranslated text.
        }
        return text;
    }
}
