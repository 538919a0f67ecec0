package com.evsatec.client.translate;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * Idioma de destino del traductor en cliente, comparado con el idioma seleccionado en
 * Minecraft, y lectura de los catalogos lang empaquetados en ese idioma.
 */
public final class TargetLang {

    /** Namespaces de donde se leen idiomas. */
    private static final List<String> NAMESPACES = List.of("evsatec", "dragonminez", "minecraft");

    /**
     * Empty matches no locale, so the first ensureLoaded always reads. reset puts it back to
     * empty.
     */
    private static String loadedFor = "";
    private static Map<String, String> target = Map.of();
    private static Map<String, String> english = Map.of();

    private TargetLang() {}

    /**
     * ¿Hay que traducir? Compara el idioma elegido con el de Minecraft mediante
     * {@code Langs.same}.
     */
    public static boolean differs() {
        refreshStamp();
        return stampDiffers;
    }

    /**
     * Codigo interno (tipo {@code Langs}) del idioma seleccionado en Minecraft; "en" si no
     * se puede leer.
     */
    public static String minecraft() {
        try {
            return Langs.fromMinecraft(Minecraft.m_91087_().m_91102_().m_264236_());
        } catch (Exception e) {
            return "en";
        }
    }

    /**
     * Firma del idioma elegido y del seleccionado en Minecraft ("destino|minecraft"). Cambia
     * cuando cambia cualquiera de los dos.
     */
    public static String stamp() {
        refreshStamp();
        return stampValue;
    }

    // Cache del stamp: se recalcula solo cuando cambia alguno de los dos idiomas que lo forman.
    private static final Object UNSET = new Object();
    /**
     * Compared by identity with the current config value and selected language. UNSET makes the
     * first call compute.
     */
    private static Object stampChosen = UNSET;
    private static Object stampSelected = UNSET;
    private static String stampValue = "";
    private static boolean stampDiffers;

    private static void refreshStamp() {
        Object chosen = GalaxyConfig.client().translator.targetLanguage;
        Object selected;
        try {
            selected = Minecraft.m_91087_().m_91102_().m_264236_();
        } catch (Exception e) {
            // An unreadable selection stays UNSET, so the stamp is then recomputed on every call
            // instead of cached.
            selected = UNSET;
        }
        if (chosen == stampChosen && selected == stampSelected && selected != UNSET) {
            return;
        }
        String target = Langs.target();
        String mc = minecraft();
        // For example, target es with Minecraft on en gives "es|en".
        stampValue = target + "|" + mc;
        stampDiffers = !Langs.same(target, mc);
        stampChosen = chosen;
        stampSelected = selected;
    }

    /**
     * Traduccion local de un texto desde los lang empaquetados. Orden de resolucion:
     * <ol>
     *   <li>La clave en el catalogo del idioma de destino.</li>
     *   <li>Si no esta, el texto fuente: la clave en el catalogo ingles, en el idioma
     *       cargado del juego, o el fallback si no esta vacio.</li>
     * </ol>
     * @param machine si no es null, se aplica al texto fuente; si devuelve null se queda la fuente.
     * @return la traduccion, o {@code null} si no hay ninguna cadena que traducir.
     */
    @Nullable
    public static String resolve(String key, String fallback, @Nullable UnaryOperator<String> machine) {
        ensureLoaded();
        String text = target.get(key);
        if (text != null) {
            return text;
        }
        // With en_us as target, english is the same map as target, so this lookup finds nothing
        // new.
        String source = english.get(key);
        if (source == null) {
            Language lang = Language.m_128107_();
            if (lang.m_6722_(key)) {
                source = lang.m_6834_(key);
            } else if (fallback != null && !fallback.isEmpty()) {
                source = fallback;
            }
        }
        if (source == null) {
            return null;
        }
        if (machine == null) {
            return source;
        }
        String out = machine.apply(source); // null: se queda el texto fuente
        return out != null ? out : source;
    }

    /**
     * Idioma elegido (codigo corto) al codigo de locale que usan los ficheros lang
     * ({@code es} → {@code es_es}). Los de Minecraft no siguen la misma regla
     * ({@code pt_br}, {@code zh_cn}, {@code nb_no}), asi que esos van a mano.
     */
    static String locale(String code) {
        // For example, "PT-BR" becomes "pt_br", "fr" becomes "fr_fr", and null or blank becomes
        // "en_us".
        String c = code == null ? "" : code.toLowerCase(Locale.ROOT).trim().replace('-', '_');
        return switch (c) {
            case "", "en" -> "en_us";
            case "es" -> "es_es";
            case "pt" -> "pt_br";
            case "zh_cn", "zh" -> "zh_cn";
            case "zh_tw" -> "zh_tw";
            case "ja" -> "ja_jp";
            case "ko" -> "ko_kr";
            case "ar" -> "ar_sa";
            case "uk" -> "uk_ua";
            case "sv" -> "sv_se";
            case "cs" -> "cs_cz";
            case "el" -> "el_gr";
            case "he" -> "he_il";
            case "hi" -> "hi_in";
            case "vi" -> "vi_vn";
            case "da" -> "da_dk";
            case "no" -> "nb_no";
            // Codes with an underscore pass through unchanged. Others are doubled, so de becomes
            // de_de.
            default -> c.contains("_") ? c : c + "_" + c;
        };
    }

    private static void ensureLoaded() {
        String want = locale(Langs.target());
        if (want.equals(loadedFor)) {
            return;
        }
        // Set before reading, so a failed read is not retried until the locale changes or reset is
        // called.
        loadedFor = want;
        english = read("en_us");
        // English is reused instead of being read twice.
        target = want.equals("en_us") ? english : read(want);
    }

    /**
     * Carga {@code lang/<locale>.json} de los namespaces conocidos, de todos los paquetes que
     * lo aporten; los posteriores sobrescriben las claves repetidas.
     */
    private static Map<String, String> read(String locale) {
        // Namespaces are read in list order and later puts overwrite earlier ones. For a key
        // present in several namespaces, minecraft, being last, wins.
        Map<String, String> out = new HashMap<>();
        try {
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            for (String ns : NAMESPACES) {
                for (Resource res : rm.m_213829_(new ResourceLocation(ns, "lang/" + locale + ".json"))) {
                    try (InputStream in = res.m_215507_()) {
                        Language.m_128108_(in, out::put);
                    } catch (Exception e) {
                        EvsaTec.LOGGER.warn("[DB Galaxy] Traductor: no se pudo leer {}:lang/{}.json ({})",
                                ns, locale, e.toString());
                    }
                }
            }
        } catch (Exception e) {
            // The map keeps whatever was read before the failure, possibly nothing.
            EvsaTec.LOGGER.warn("[DB Galaxy] Traductor: idioma {} ({})", locale, e.toString());
        }
        return out;
    }

    /** Fuerza la recarga en la proxima consulta. */
    public static void reset() {
        loadedFor = "";
    }
}
