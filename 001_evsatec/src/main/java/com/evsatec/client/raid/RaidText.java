/*
 * Turns raid strings into display text by picking one of four routes in of(). A leading zero-width
 * space marks literal text, which goes to machineSpanish unless the language is already Spanish.
 * KeyText strings are formatted with their arguments resolved as keys, and known I18n keys are
 * formatted directly. Anything else goes to machine(). Both machine routes return the input at
 * once and start an asynchronous request; ASKED throttles repeats per query until a later call
 * finds the result in the cache.
 */
package com.evsatec.client.raid;

import com.evsatec.client.translate.TranslateService;
import com.evsatec.config.ClientConfig;
import com.evsatec.util.KeyText;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/** Resolves raid text: translation keys first, machine translation as the fallback. */
public final class RaidText {
    /**
     * Holds the time of the last request for each query text; an entry blocks re-asking until
     * RETRY_MS passes and is removed once a request succeeds.
     */
    private static final Map<String, Long> ASKED = new HashMap<>();
    private static final long RETRY_MS = 30_000L;

    private RaidText() {
    }

    public static String tr(String key, Object... args) { return I18n.m_118938_(key, args); }

    /** Renders keys, keys with argument keys, or machine-translated text. */
    public static String of(@Nullable String s) {
        if (s == null || s.isEmpty()) return "";
        // A zero-width-space prefix is shown as-is when the target language is Spanish.
        if (s.charAt(0) == '\u200b') {
            String body = s.substring(1);
            return spanish() ? body : machineSpanish(body);
        }
        if (KeyText.is(s)) {
            String[] p = KeyText.parts(s);
            // p[0] is the key and each later part becomes one argument, so three parts give two
            // arguments, each resolved by arg.
            Object[] args = new Object[p.length - 1];
            for (int i = 1; i < p.length; i++) args[i - 1] = arg(p[i]);
            return I18n.m_118938_(p[0], args);
        }
        return I18n.m_118936_(s) ? I18n.m_118938_(s, new Object[0]) : machine(s);
    }

    private static boolean spanish() {
        ClientConfig.Translator cfg = TranslateService.config();
        // A non-blank configured target language wins, otherwise the client's own language is
        // used; any code starting with es, such as es_mx, counts.
        String lang = cfg != null && cfg.targetLanguage != null && !cfg.targetLanguage.isBlank()
                ? cfg.targetLanguage : Minecraft.m_91087_().m_91102_().m_264236_();
        return lang != null && lang.toLowerCase(Locale.ROOT).startsWith("es");
    }

    private static String arg(String a) { return I18n.m_118936_(a) ? I18n.m_118938_(a) : a; }

    /** Machine-translates a display string without blocking render, keeping all-caps text in caps. */
    static String machineSpanish(String text) {
        ClientConfig.Translator cfg = TranslateService.config();
        if (cfg == null || !cfg.enabled || (!cfg.modTexts && !cfg.titles)) return text;

        // Leading two-character § formatting codes are kept out of the query: for §c§lRAID the
        // prefix is §c§l and the body is RAID.
        int start = 0;
        while (start + 1 < text.length() && text.charAt(start) == '\u00a7') start += 2;
        String prefix = text.substring(0, start);
        String body = text.substring(start);
        if (body.isBlank()) return text;

        // All-caps text is queried in sentence case and the answer is upper-cased again, so RAID
        // STARTS is sent as Raid starts.
        boolean caps = mostlyUpper(body);
        String query = caps ? sentence(body) : body;
        TranslateService.Result now = TranslateService.cached(query);
        if (now != null) {
            String out = now.text();
            // An empty answer, or one equal to the query apart from case and outer spaces, counts
            // as untranslated, so the original text is kept.
            if (out == null || out.isBlank() || out.strip().equalsIgnoreCase(query.strip())) return text;
            return prefix + (caps ? out.toUpperCase(Locale.ROOT) : out);
        }

        long ms = System.currentTimeMillis();
        Long asked = ASKED.get(query);
        // A query is requested at most once per 30 seconds: asked at 0 s and failed, it is skipped
        // at 10 s and asked again at 31 s. Over 512 entries the map is emptied whole.
        if (asked == null || ms - asked > RETRY_MS) {
            if (ASKED.size() > 512) ASKED.clear();
            ASKED.put(query, ms);
            TranslateService.request(query, 2).whenComplete((r, e) -> {
                // On success the entry is removed on the client thread, so later calls read the
                // cache instead of waiting out the retry window.
                if (r != null && e == null) Minecraft.m_91087_().execute(() -> ASKED.remove(query));
            });
        }
        return text;
    }

    private static boolean mostlyUpper(String s) {
        int up = 0;
        int letters = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetter(c)) continue;
            letters++;
            if (Character.isUpperCase(c)) up++;
        }
        // Needs at least three letters, 80% of them upper case: ABCDe (4 of 5) passes, OK fails on
        // letter count.
        return letters >= 3 && up >= letters * 0.8f;
    }

    private static String sentence(String s) {
        StringBuilder b = new StringBuilder(s.length());
        boolean cap = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                b.append(cap ? Character.toUpperCase(c) : Character.toLowerCase(c));
                cap = false;
            } else {
                b.append(c);
                // Only these marks restart capitalisation, so WAVE 2 · BOSS becomes Wave 2 · Boss.
                if (c == '·' || c == '.' || c == '!' || c == '?' || c == '|') cap = true;
            }
        }
        return b.toString();
    }

    static String machine(String text) {
        ClientConfig.Translator cfg = TranslateService.config();
        if (cfg == null || !cfg.enabled || (!cfg.modTexts && !cfg.titles)) return text;
        int start = 0;
        while (start + 1 < text.length() && text.charAt(start) == '\u00a7') start += 2;
        String prefix = text.substring(0, start);
        String body = text.substring(start);
        if (body.isBlank()) return text;
        TranslateService.Result now = TranslateService.cached(body);
        if (now != null) return TranslateService.shouldShow(now, body) ? prefix + now.text() : text;
        long ms = System.currentTimeMillis();
        Long asked = ASKED.get(body);
        if (asked == null || ms - asked > RETRY_MS) {
            if (ASKED.size() > 512) ASKED.clear();
            ASKED.put(body, ms);
            TranslateService.request(body, 2).whenComplete((r, e) -> {
                if (r != null && e == null) Minecraft.m_91087_().execute(() -> ASKED.remove(body));
            });
        }
        return text;
    }
}
