package com.evsatec.client.translate;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * Catálogo de idiomas ofrecidos en el menú de opciones y detección heurística
 * básica del idioma de un texto (es / en / pt), usada para saber si un mensaje
 * ya está en el idioma objetivo.
 */
public final class Langs {

    /** Idioma del catálogo: código de idioma + nombre legible. */
    public record Lang(String code, String name) {}

    /** Catálogo completo (nombre en su idioma). */
    public static final List<Lang> ALL = List.of(
            new Lang("es", "Español"),
            new Lang("en", "English"),
            new Lang("pt", "Português"),
            new Lang("fr", "Français"),
            new Lang("de", "Deutsch"),
            new Lang("it", "Italiano"),
            new Lang("ru", "Русский"),
            new Lang("pl", "Polski"),
            new Lang("tr", "Türkçe"),
            new Lang("ja", "日本語"),
            new Lang("ko", "한국어"),
            new Lang("zh-CN", "中文 (简体)"),
            new Lang("zh-TW", "中文 (繁體)"),
            new Lang("ar", "العربية"));

    // Palabras muy frecuentes para distinguir idiomas sin un modelo de verdad.
    private static final Set<String> ES = Set.of("el", "los", "las", "pero", "muy", "hola", "gracias", "estoy",
            "eres", "soy", "dónde", "ahora", "yo", "usted", "ustedes", "hay", "ya", "también", "más", "está",
            "están", "qué", "cómo", "nosotros", "ellos", "ella", "él", "sí", "quiero", "puedo", "tengo", "tienes",
            "hacer", "aquí", "allí", "jaja", "jajaja", "jajajaja", "oye", "bueno", "entonces", "cuando", "cuándo",
            "mucho", "ayuda", "ven", "dale", "pues", "vale", "eso", "esto", "hoy", "mañana", "ayer", "porfa",
            "perdón", "creo", "sé", "sabes", "verdad", "mejor", "peor", "hermano", "wey", "boludo");
    /**
     * Set.of rejects duplicates when the class loads, so a repeated entry in any of these sets
     * breaks class initialisation. Entries must be lowercase and contain only letters or
     * apostrophes, or no token from WORD_SPLIT can ever equal them.
     */
    private static final Set<String> EN = Set.of("the", "and", "you", "are", "it", "to", "of", "what", "that",
            "this", "have", "my", "your", "with", "for", "don't", "dont", "not", "can", "how", "im", "i'm",
            "yes", "hello", "hi", "please", "thanks", "where", "why", "who", "they", "be", "just", "go",
            "she", "would", "there", "here", "want", "need", "know", "get", "got", "let's", "lets", "wait",
            "look", "help", "guys", "yeah", "now", "some", "all", "but", "if", "when", "then", "about",
            "it's", "its", "can't", "cant", "ur", "him", "her", "our", "thx", "pls", "plz", "idk", "dude",
            "lmao", "wtf", "omg", "good", "bad", "again", "sorry");
    private static final Set<String> PT = Set.of("os", "é", "não", "nao", "sim", "você", "voce", "vc", "vcs",
            "muito", "olá", "obrigado", "obrigada", "estou", "sou", "onde", "agora", "bem", "meu", "minha",
            "isso", "isto", "tá", "né", "pra", "tem", "ele", "eles", "elas", "kkk", "kkkk", "kkkkk", "kkkkkk",
            "também", "tambem", "então", "entao", "quero", "tenho", "fazer", "olha", "vem", "bom", "pouco",
            "tudo", "alguém", "alguem", "galera", "vamo", "bora", "aí", "foi", "tô", "vou", "tava", "hoje",
            "amanhã", "ontem", "obg", "vlw", "blz", "tmj", "nóis", "nois", "valeu", "beleza", "porra",
            "caralho", "mermão", "véi", "cadê", "jogar", "ajudar");

    /**
     * Every run of non-letters, apostrophes excepted, is a separator, so "don't" stays one token
     * and digits split words. Text starting with a separator gives an empty first token.
     */
    private static final Pattern WORD_SPLIT = Pattern.compile("[^\\p{L}']+");

    private Langs() {}

    /**
     * Idioma objetivo efectivo: el configurado en las opciones de DB Galaxy si
     * existe; si no, el idioma del juego o el del sistema según ajustes, con el
     * respaldo a inglés.
     */
    public static String target() {
        // A blank value counts as unset.
        String configured = GalaxyConfig.client().translator.targetLanguage;
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        ClientConfig.TitleMenu ui = GalaxyConfig.client().titleMenu;
        // A missing titleMenu section behaves like following the system language.
        if (ui == null || ui.followPcLanguage) {
            return pc();
        }
        try {
            // Any exception while reading the game language falls back to English.
            return fromMinecraft(Minecraft.m_91087_().m_91102_().m_264236_());
        } catch (Exception e) {
            return "en";
        }
    }

    /** Código del idioma del sistema operativo. */
    public static String pc() {
        Locale locale = Locale.getDefault(Locale.Category.DISPLAY);
        // Lowercased with Locale.ROOT so the result doesn't depend on the default locale's case
        // rules.
        String code = locale.getLanguage() == null ? "" : locale.getLanguage().toLowerCase(Locale.ROOT);
        if (code.isEmpty()) {
            return "en"; // respaldo si el sistema no declara idioma
        }
        if (code.equals("zh")) {
            // Se distingue letra simplificada de tradicional.
            String country = locale.getCountry();
            // The "Hant" script means traditional whatever the country. Every other zh locale,
            // including ones with no country, gets simplified.
            boolean traditional = "TW".equals(country) || "HK".equals(country) || "MO".equals(country)
                    || "Hant".equals(locale.getScript());
            return traditional ? "zh-TW" : "zh-CN";
        }
        if (code.equals("nb") || code.equals("nn")) return "no"; // noruego bokmål / nynorsk
        if (code.equals("iw")) return "he"; // códigos heredados → ISO actual
        if (code.equals("in")) return "id";
        // Three-letter codes such as "fil" are not accepted here and become "en".
        return code.length() == 2 ? code : "en";
    }

    /**
     * Mejor idioma de juego según el SO, contra los idiomas realmente
     * instalados ({@code available}). Devuelve el código elegido o
     * {@code null} si no hay ninguno adecuado.
     */
    public static String pcMinecraftLocale(Collection<String> available) {
        Locale locale = Locale.getDefault(Locale.Category.DISPLAY);
        String lang = locale.getLanguage() == null ? "" : locale.getLanguage().toLowerCase(Locale.ROOT);
        // Lowercased so it matches game codes like "es_mx". Entries in available must be lowercase
        // to be found.
        String country = locale.getCountry() == null ? "" : locale.getCountry().toLowerCase(Locale.ROOT);
        if (lang.isEmpty()) return null;
        if (lang.equals("iw")) lang = "he"; // códigos heredados → ISO actual
        if (lang.equals("in")) lang = "id";

        // Coincidencia exacta idioma_PAÍS (es_mx, pt_br…).
        String exact = lang + "_" + country;
        // With no country this would be "es_", so the exact match is skipped.
        if (!country.isEmpty() && available.contains(exact)) return exact;

        // Mapa de respaldo idioma → variante habitual de Minecraft.
        String fallback;
        switch (lang) {
            // Only country "es" gives es_es. Any other country that failed the exact match, or
            // none, gives es_mx.
            case "es" -> fallback = "es".equals(country) ? "es_es" : "es_mx";
            case "pt" -> fallback = "pt".equals(country) ? "pt_pt" : "pt_br";
            case "en" -> fallback = "en_us";
            case "zh" -> fallback = ("tw".equals(country) || "hk".equals(country)) ? "zh_tw" : "zh_cn";
            case "ja" -> fallback = "ja_jp";
            case "ko" -> fallback = "ko_kr";
            default -> fallback = lang + "_" + lang; // p. ej. fr_fr, de_de
        }
        if (available.contains(fallback)) return fallback;

        // Último recurso: cualquier variante instalada de ese idioma.
        for (String candidate : available) {
            if (candidate.startsWith(lang + "_")) return candidate;
        }
        return null;
    }

    /**
     * Convierte un código de idioma de Minecraft a código de traducción:
     * p. ej. {@code zh_cn} → {@code zh-CN}, {@code zh_tw}/{@code lzh} → {@code zh-TW},
     * {@code es_mx} → {@code es}, {@code pt_br} → {@code pt}.
     */
    public static String fromMinecraft(String language) {
        if (language == null || language.isBlank()) return "en";
        String lower = language.toLowerCase(Locale.ROOT);
        switch (lower) {
            // Cases are lowercase because the input was lowercased.
            case "zh_cn": return "zh-CN";
            case "zh_tw":
            case "zh_hk":
            case "lzh":                 // chino clásico → tradicional
            case "yue_hk": return "zh-TW";
            case "fil_ph": return "tl"; // filipino → tagalo
            case "nb_no":
            case "nn_no": return "no";  // noruego bokmål / nynorsk
            case "brb": return "nl";    // brabantiano → neerlandés
            case "sxu":
            case "bar":
            case "ksh":
            case "nds_de":
            case "swg": return "de";
            case "ovd": return "sv";
            // Variantes y dialectos de inglés → inglés.
            case "en_pt":
            case "en_ud":
            case "enp":
            case "enws":
            case "lol_us": return "en";
            case "ang": return "en";
            // Lenguas construidas → inglés.
            case "tlh_aa": case "qya_aa": return "en";
            case "jbo_en": case "tok": case "isv":
            case "art_x_toki": return "en";
            // Variantes regionales → su lengua base.
            case "ast_es":
            case "nah":
            case "tzo_mx":
            case "esan": return "es";
            case "rpr": return "ru";
            case "fra_de":
            case "hsb": return "de";
            case "lmo": case "vec_it":
            case "lij_it": return "it";
            case "zlm_arab": return "ms";
            // Not every result has two letters ("haw", "zh-CN", "zh-TW"), and some, like "no" or
            // "tl", are not in ALL.
            case "haw_us": return "haw";
            case "fil": return "tl";
            default:
                // Normalmente "xx_REGION": su idioma base de 2 letras. Si no
                // encaja, inglés como respaldo.
                int us = lower.indexOf('_');
                // E.g. "fr_ca" → "fr". A code with no underscore is taken whole, so "esp" (three
                // letters) → "en".
                String base = us > 0 ? lower.substring(0, us) : lower;
                return base.length() == 2 ? base : "en";
        }
    }

    /** Código base de un tag de idioma ("es-MX", "es_mx", "es" → "es"). */
    public static String base(String code) {
        if (code == null) return "";
        String c = code.toLowerCase(Locale.ROOT).trim();
        // The hyphen is checked first. Because "zh-CN" and "zh-TW" both reduce to "zh", same()
        // treats simplified and traditional as one language.
        int cut = c.indexOf('-');
        if (cut < 0) cut = c.indexOf('_');
        return cut > 0 ? c.substring(0, cut) : c;
    }

    /** ¿Dos códigos pertenecen al mismo idioma base? (p. ej. "es-MX" y "es" → {@code true}) */
    public static boolean same(String a, String b) {
        String ba = base(a);
        // An empty base never matches, so null or empty codes are never the same as anything.
        return !ba.isEmpty() && ba.equals(base(b));
    }

    /** Nombre legible de un código del catálogo; si no está, devuelve el código. */
    public static String name(String code) {
        // Exact match comes first so "zh-TW" gets its own name. The second pass matches by base,
        // e.g. "es-MX" → "Español" and "zh" → the first zh entry.
        for (Lang lang : ALL) {
            if (lang.code().equalsIgnoreCase(code)) return lang.name();
        }
        for (Lang lang : ALL) {
            if (same(lang.code(), code)) return lang.name();
        }
        return code == null ? "?" : code;
    }

    /**
     * Detecta el idioma de {@code text} entre es / en / pt como código. Devuelve
     * {@code null} si no puede decidirse con suficiente confianza.
     */
    public static String guess(String text) {
        // Texts under 3 characters are never judged.
        if (text == null || text.length() < 3) return null;
        String[] words = WORD_SPLIT.split(text.toLowerCase(Locale.ROOT));
        int es = 0, en = 0, pt = 0, total = 0;
        for (String w : words) {
            // Skips the empty leading token. Total counts every word, known or not, so unknown
            // words dilute the 30 % threshold.
            if (w.isEmpty()) continue;
            total++;
            if (ES.contains(w)) es++;
            if (EN.contains(w)) en++;
            if (PT.contains(w)) pt++;
        }
        if (total == 0) return null;

        // Caracteres muy distintivos puntúan más que una palabra cualquiera.
        String low = text.toLowerCase(Locale.ROOT);
        // Each bonus is a flat +2, however often the character appears. It is added after total
        // was counted, so it raises the score without raising the word count.
        if (low.indexOf('ñ') >= 0 || low.indexOf('¿') >= 0 || low.indexOf('¡') >= 0) es += 2;
        if (low.indexOf('ã') >= 0 || low.indexOf('õ') >= 0 || low.indexOf('ç') >= 0) pt += 2;

        return pick(es, en, pt, total, "es", "en", "pt");
    }

    /**
     * Elige el código ganador exigiendo una victoria clara: al menos 2 aciertos,
     * un 30 % de las palabras y el triple que el segundo.
     */
    private static String pick(int es, int en, int pt, int total, String codeEs, String codeEn, String codePt) {
        int best = Math.max(es, Math.max(en, pt));
        // Integer form of "at least 30 % of the words". With 10 words, best must be at least 3,
        // since 3*10 = 30 is not below 10*3 = 30. A lone hit never decides, whatever the length.
        if (best < 2 || best * 10 < total * 3) return null; // muy poca evidencia
        // On a tie for first place, second equals best, and best < best*3 always holds because
        // best is at least 2. So any tie returns null below.
        int second = es == best ? Math.max(en, pt) : en == best ? Math.max(es, pt) : Math.max(es, en);
        // Example: es 3 and en 1 gives 3 >= 3, so "es". Es 3 and en 2 gives 3 < 6, so null.
        if (second != 0 && best < second * 3) return null; // demasiado reñido
        if (es == best) return codeEs;
        if (en == best) return codeEn;
        return codePt;
    }

    /** ¿El mensaje parece ya estar en el idioma indicado (misma familia base)? */
    public static boolean probablyIn(String text, String targetCode) {
        String g = guess(text);
        // Text that can't be detected counts as not in the target language.
        return g != null && same(g, targetCode);
    }
}
