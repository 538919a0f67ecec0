package com.evsatec.client.translate;

import com.evsatec.config.ClientConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Traduce el <b>texto que escriben los jugadores</b> (p. ej. hologramas) al
 * idioma del jugador. Si la traducción aún no ha llegado se usa el texto original
 * y se pide sin bloquear el hilo de renderizado.
 */
public final class PlayerText {

    /**
     * Textos ya pedidos ↔ instante (ms) de la petición: no se piden cada frame,
     * pero se vuelven a pedir pasado {@link #RETRY_MS}.
     */
    private static final Map<String, Long> ASKED = new HashMap<>();
    private static final long RETRY_MS = 30_000L;

    private PlayerText() {}

    /**
     * Texto a mostrar: la versión traducida si ya está en caché y, si aún no
     * llega, el texto original.
     */
    public static String of(@Nullable String text) {
        // null becomes "", and an empty string is returned as is.
        if (text == null || text.isEmpty()) return text == null ? "" : text;
        ClientConfig.Translator cfg = TranslateService.config();
        if (cfg == null || !cfg.enabled || !cfg.holograms) return text;
        TranslateService.Result r = TranslateService.cached(text);
        // A cached result that shouldShow rejects still shows the original.
        if (r != null) return TranslateService.shouldShow(r, text) ? r.text() : text;
        long now = System.currentTimeMillis();
        Long asked = ASKED.get(text);
        // ASKED is an unsynchronised HashMap and removals run via execute, so of() must run on
        // that same thread.
        if (asked == null || now - asked > RETRY_MS) {
            // Cota de memoria.
            if (ASKED.size() > 512) ASKED.clear();
            ASKED.put(text, now);
            // Al resolverse, soltar la marca en el hilo del juego: el siguiente
            // frame usa la caché.
            TranslateService.request(text, 2).whenComplete((out, err) -> {
                // On failure or a null result the mark stays, so the next attempt waits RETRY_MS.
                if (out != null && err == null) {
                    Minecraft.m_91087_().execute(() -> ASKED.remove(text));
                }
            });
        }
        return text;
    }

    /** Igual que {@link #of(String)}, pero envuelto como {@link Component}. */
    public static Component component(@Nullable String text) {
        return Component.m_237113_(of(text));
    }
}
