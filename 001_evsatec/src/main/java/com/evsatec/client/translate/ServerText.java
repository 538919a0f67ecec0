package com.evsatec.client.translate;

import com.evsatec.config.ClientConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jetbrains.annotations.Nullable;

/**
 * Convierte el texto que envía el servidor en texto legible: las claves de
 * traducción pasan por el idioma del juego (con un nombre legible de respaldo,
 * p. ej. {@code evsatec.gui.find_match} → "Find match") y el texto libre por el
 * servicio de traducción automática si está activado.
 */
public final class ServerText {

    /**
     * Lowercase only, starting with a letter, with at least one dot and non-empty segments.
     * Spaces, uppercase or a trailing dot make it free text, while a string like "a.b" counts as a
     * key.
     */
    private static final Pattern KEY = Pattern.compile("[a-z][a-z0-9_]*(\\.[a-z0-9_]+)+");

    /**
     * Textos ya pedidos ↔ instante (ms) de la petición: se evita pedir lo
     * mismo cada frame, pero se reintenta pasado {@link #RETRY_MS}.
     */
    private static final Map<String, Long> ASKED = new HashMap<>();
    private static final long RETRY_MS = 30_000L;

    private ServerText() {}

    public static boolean isKey(@Nullable String s) {
        return s != null && KEY.matcher(s.trim()).matches();
    }

    /** Componente legible para texto del servidor. */
    public static MutableComponent of(@Nullable String s) {
        if (s == null || s.isBlank()) return Component.m_237119_();
        String t = s.trim();
        // Una clave de traducción (p. ej. ship.dimension.overworld) se devuelve como
        // componente traducible con un nombre legible de respaldo si el idioma no
        // la tiene.
        if (isKey(t)) {
            // Example: "evsatec.gui.find_match" → "Find match". Every underscore in the last
            // segment becomes a space.
            String last = t.substring(t.lastIndexOf('.') + 1);
            String nice = last.isEmpty() ? t
                    : Character.toUpperCase(last.charAt(0)) + last.substring(1).replace('_', ' ');
            return Component.m_264568_(t, nice);
        }
        // Texto libre: traducido por el servicio si está activado.
        return Component.m_237113_(machine(t));
    }

    /** Texto plano: la clave traducida por el juego si existe; el texto libre por {@link #machine(String)}. */
    public static String str(@Nullable String s) {
        if (s == null || s.isBlank()) return "";
        String t = s.trim();
        // Unlike of(), a key the language lacks comes back as the raw key, not a readable name.
        if (isKey(t)) return I18n.m_118936_(t) ? I18n.m_118938_(t, new Object[0]) : t;
        return machine(t);
    }

    /**
     * Texto legible de un {@link Component} (p. ej. el nombre de un holograma): si
     * contiene una clave de idioma se conserva tal cual para que la traduzca el
     * cliente; si no, su texto plano pasa por {@link #machine(String)}. Si no
     * cambia, devuelve el componente original.
     */
    public static Component named(Component c) {
        if (c == null) return Component.m_237119_();
        // The check covers sibling components recursively.
        if (hasKey(c)) return c; // ya es traducible por el cliente: no tocar la clave
        String raw = c.getString();
        String out = machine(raw);
        // Unchanged text returns the same instance with its style. Translated text becomes a plain
        // literal without the original style.
        return out.equals(raw) ? c : Component.m_237113_(out);
    }

    /** ¿Lleva el componente (o sus hijos) una clave de idioma? */
    private static boolean hasKey(Component c) {
        ComponentContents contents = c.m_214077_();
        if (contents instanceof TranslatableContents) return true;
        for (Component sib : c.m_7360_()) if (hasKey(sib)) return true;
        return false;
    }

    /**
     * Traducción automática de texto libre si está activada y ya en caché; si no,
     * pide la traducción y devuelve el texto original.
     */
    public static String machine(String text) {
        if (text == null || text.isBlank()) return text == null ? "" : text;
        try {
            ClientConfig.Translator cfg = TranslateService.config();
            if (cfg == null || !cfg.enabled || !cfg.modTexts) return text;
            TranslateService.Result r = TranslateService.cached(text);
            if (r != null) return TranslateService.shouldShow(r, text) ? r.text() : text;
            long now = System.currentTimeMillis();
            Long asked = ASKED.get(text);
            if (asked == null || now - asked > RETRY_MS) {
                // Cota de memoria.
                if (ASKED.size() > 512) ASKED.clear();
                ASKED.put(text, now);
                // La petición puede completar en cualquier hilo: la marca se
                // toca sólo en el hilo del juego.
                TranslateService.request(text, 2).whenComplete((out, err) -> {
                    // On failure the mark stays, so a new request waits RETRY_MS.
                    if (out != null && err == null) {
                        Minecraft.m_91087_().execute(() -> ASKED.remove(text));
                    }
                });
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Ningún fallo de la traducción puede tumbar el render.
        }
        return text;
    }
}
