package com.evsatec.client.translate;

import com.evsatec.EvsaTec;
import com.evsatec.client.hud.HudText;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Traducción de los textos del propio mod según el idioma destino del traductor.
 *
 * <p>Se envuelve el {@link Language} activo con otro que busca primero en el lang empaquetado del mod para ese
 * idioma y, si la clave no está, cae al original. Se re-evalúa en cada tick, así que el cambio se aplica en vivo y
 * se vuelve a envolver si el juego reemplaza el {@link Language} activo.
 *
 * <p>Importa el idioma DESTINO, no el del juego.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TranslatorLanguage extends Language {

    /** Códigos del traductor que tienen lang empaquetado dentro del propio mod, con su nombre de archivo. */
    private static final Map<String, String> SHIPPED = Map.of("es", "es_es", "en", "en_us", "pt", "pt_br");

    /** Locales de Minecraft cubiertos por el lang original; si el cliente ya usa uno del idioma destino, no se
     *  envuelve nada. */
    private static final Set<String> SHIPPED_LOCALES = Set.of("en_us", "es_es", "es_mx", "es_ar", "es_cl", "es_ec", "es_uy", "es_ve", "pt_br",
            "pt_pt");

    /**
     * The wrapped Language. It is put back as the active one when the wrapper is removed.
     */
    private final Language base;
    private final String locale;
    private final Map<String, String> texts;

    private TranslatorLanguage(Language base, String locale, Map<String, String> texts) {
        this.base = base;
        this.locale = locale;
        this.texts = texts;
    }

    @Override
    public String m_118919_(String key, String fallback) {
        // Mod texts win. Any key missing here goes to base along with its fallback.
        String text = texts.get(key);
        return text != null ? text : base.m_118919_(key, fallback);
    }

    @Override
    public boolean m_6722_(String key) {
        return texts.containsKey(key) || base.m_6722_(key);
    }

    @Override
    public boolean m_6627_() {
        return base.m_6627_();
    }

    @Override
    public FormattedCharSequence m_5536_(FormattedText text) {
        return base.m_5536_(text);
    }

    /** Los datos del lang original envuelto. */
    @Override
    public Map<String, String> getLanguageData() {
        return base.getLanguageData();
    }

    /** ¿El lang aplicado cubre esa clave? */
    public static boolean covers(String key) {
        // False whenever the active Language is not this wrapper.
        Language current = Language.m_128107_();
        return current instanceof TranslatorLanguage t && t.texts.containsKey(key);
    }

    /** Idioma cuyos textos de mod deben aplicarse ahora, o {@code null} si la traducción de fábrica ya basta. */
    @Nullable
    static String wantedLocale() {
        ClientConfig.Translator cfg = GalaxyConfig.client().translator;
        if (cfg == null || !cfg.enabled || !cfg.modTexts) return null;
        String target = Langs.base(Langs.target());
        // SHIPPED is keyed by short codes like "es", so the target is reduced with Langs.base
        // before lookup.
        String file = SHIPPED.get(target);
        if (file == null) return null; // sin lang empaquetado para ese idioma
        String mc;
        try { mc = Minecraft.m_91087_().m_91102_().m_264236_(); }
        catch (Exception e) { return null; } // aún sin recursos: el siguiente tick se vuelve a intentar
        // A null game locale becomes "", which is in no set, so wrapping goes ahead.
        mc = mc == null ? "" : mc.toLowerCase(Locale.ROOT);
        // Both checks must hold. With target "es" and game "es_mx", nothing is wrapped. With a
        // game locale of the same language that is not listed, es_es is still applied.
        if (Langs.same(Langs.fromMinecraft(mc), target) && SHIPPED_LOCALES.contains(mc)) return null; // el lang original basta
        return file;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        try {
            // Runs every END tick, but only swaps the Language when the wanted locale changes.
            sync();
        } catch (Exception e) {
            // No tumbar el cliente por un detalle de idioma: se queda el texto base, que al menos se lee.
            EvsaTec.LOGGER.warn("[DB Galaxy] Traductor: no se pudo cambiar el idioma de los textos del mod ({})", e.toString());
        }
    }

    private static void sync() {
        Language current = Language.m_128107_();
        String wanted = wantedLocale();

        // An existing wrapper is rebuilt on its base, never on itself, so wrappers never stack.
        if (current instanceof TranslatorLanguage t) {
            if (wanted == null) {
                Language.m_128114_(t.base); // se retira restaurando el lang envuelto
                HudTextBridge.clear();
            } else if (!wanted.equals(t.locale)) {
                Language.m_128114_(create(t.base, wanted));
                HudTextBridge.clear();
            }
            return;
        }
        // With no active Language there is nothing to wrap.
        if (wanted != null && current != null) {
            Language.m_128114_(create(current, wanted));
            HudTextBridge.clear();
        }
    }

    private static TranslatorLanguage create(Language base, String locale) {
        // Files are read only when a wrapper is built, not on every tick.
        return new TranslatorLanguage(base, locale, read(locale));
    }

    private static Map<String, String> read(String locale) {
        Map<String, String> out = new HashMap<>();
        try {
            // Every resource at that location is merged into one map. A later one overwrites keys
            // from an earlier one.
            for (Resource res : Minecraft.m_91087_().m_91098_()
                    .m_213829_(new ResourceLocation("evsatec", "lang/" + locale + ".json"))) {
                try (InputStream in = res.m_215507_()) {
                    Language.m_128108_(in, out::put);
                }
            }
        } catch (Exception e) {
            // Keys loaded before the failure are kept. If none were loaded, every lookup falls
            // through to base.
            EvsaTec.LOGGER.warn("[DB Galaxy] Traductor: no se pudo leer evsatec:lang/{}.json ({})", locale, e.toString());
        }
        return out;
    }

    /** Avisa al HUD de que cambió el idioma de los textos. */
    private static final class HudTextBridge {
        /**
         * Called after every swap of the active Language.
         */
        static void clear() {
            HudText.clear();
        }
    }
}
