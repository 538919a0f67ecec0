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
 * Textos de la pantalla de título, opcionalmente traducidos a máquina.
 *
 * es/en/pt salen directamente del lang file; para otros idiomas destino, con el traductor activado, el texto
 * pasa por {@link TranslateService} y la traducción queda en memoria. Mientras no llega, se muestra el original.
 */
public final class TitleText {

    private TitleText() {}

    /**
     * Compared against Langs.base() of the target, not the full target code.
     */
    private static final Set<String> SHIPPED = Set.of("es", "en", "pt");

    /** Traducciones obtenidas: destino|original → traducción. */
    private static final Map<String, String> MACHINE = new HashMap<>();
    /** Textos ya pedidos al servicio, para no repreguntar. */
    private static final Set<String> ASKED = new HashSet<>();

    /** Traducción si existe y conviene. Nunca nula: a lo peor vuelve el texto del lang file. */
    public static MutableComponent get(String key, Object... args) {
        return Component.m_237113_(machine(I18n.m_118938_(key, args)));
    }

    /** Como get() pero devuelve el texto plano. */
    public static String raw(String key, Object... args) {
        return machine(I18n.m_118938_(key, args));
    }

    /**
     * es holds the lang-file text for the current game language, which is not necessarily Spanish.
     */
    private static String machine(String es) {
        ClientConfig.Translator t = GalaxyConfig.client().translator;
        if (t == null || !t.enabled) return es;
        String to = Langs.target();
        if (SHIPPED.contains(Langs.base(to))) return es; // idiomas que ya vienen en los archivos de idioma
        // The key includes the target so that switching language never reuses another language's
        // translation.
        String id = to + "|" + es;
        String cached = MACHINE.get(id);
        if (cached != null) return cached;
        try {
            TranslateService.Result result = TranslateService.cached(es);
            if (result != null && result.text() != null && !result.text().isBlank()) {
                MACHINE.put(id, result.text());
                return result.text();
            }
            // add() returns false on repeats, so each target+text is requested once per session.
            // Blank or failed replies are not retried.
            if (ASKED.add(id)) {
                TranslateService.request(es, 2).thenAccept(r -> {
                    if (r == null || r.text() == null || r.text().isBlank()) return;
                    // MACHINE is a plain HashMap read on the client thread, so the write is posted
                    // there too.
                    Minecraft.m_91087_().execute(() -> MACHINE.put(id, r.text())); // el próximo frame lo recoge
                });
            }
        } catch (Exception ignored) {
        }
        return es;
    }
}
