package com.evsatec.client.translate;

import com.evsatec.util.Markup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jetbrains.annotations.Nullable;

/**
 * Traduce un mensaje de chat conservando su formato: lo parte en líneas y frases, traduce cada
 * una y reparte el texto traducido entre los estilos originales. El prefijo con el nombre de quien
 * habla se deja sin traducir.
 */
public final class ComponentTranslator {

    public record Seg(String text, Style style) {
    }

    /** Una frase del mensaje: sus trozos, el texto que se pide al traductor y el resultado. */
    public static final class Unit {
        final List<Seg> segs;
        final String text;
        final String query;
        @Nullable final FancyLetters.Folded folded;
        final Style style;
        final boolean newLine;
        final boolean translatable;
        volatile TranslateService.Result result;
        volatile boolean done;

        Unit(List<Seg> segs, boolean newLine, boolean keep) {
            this.segs = segs;
            this.newLine = newLine;
            StringBuilder sb = new StringBuilder();
            for (Seg s : segs) sb.append(s.text());
            this.text = sb.toString();
            // Las letras decorativas se pliegan a texto plano antes de pedir la traducción.
            this.folded = keep ? null : FancyLetters.fold(this.text);
            // Cache lookups and requests always use query, never text.
            this.query = folded == null ? this.text : folded.plain();
            this.style = ComponentTranslator.dominant(segs);
            // Kept units are never translatable and never reach the service.
            this.translatable = !keep && TranslateService.worthTranslating(this.query);
            this.done = !this.translatable; // lo que no se traduce ya está "resuelto" para siempre
        }

        boolean shown() {
            // result is null when a request failed. It is passed to shouldShow as it is.
            return translatable && done && TranslateService.shouldShow(result, query);
        }

        /** Lo que viene del motor, con las letras decorativas otra vez en su sitio. */
        String translated() {
            // Called only after shown() returned true, so a result is present.
            String out = result.text();
            return folded == null ? out : folded.restore(out);
        }
    }

    /** Plan listo para montar la versión traducida sin tener que partir la línea otra vez. */
    public static final class Plan {
        public final Component original;
        final List<Seg> prefix;
        final List<Unit> units;

        Plan(Component original, List<Seg> prefix, List<Unit> units) {
            this.original = original;
            this.prefix = prefix;
            this.units = units;
        }

        /** Toma de la caché lo que ya esté traducido; devuelve true si no falta nada. */
        public boolean resolveCached() {
            boolean all = true;
            for (Unit u : units) {
                // Units that are already done, whether kept or previously resolved, are not looked
                // up again.
                if (u.done) continue;
                TranslateService.Result r = TranslateService.cached(u.query);
                if (r != null) {
                    u.result = r;
                    u.done = true;
                } else {
                    all = false;
                }
            }
            return all;
        }

        /** Pide lo que falta y se completa cuando todo ha terminado. Si una petición falla, esa frase se queda sin resultado. */
        public CompletableFuture<Void> fetch(int priority) {
            List<CompletableFuture<?>> waits = new ArrayList<>();
            for (Unit u : units) {
                if (u.done) continue;
                // handle is used instead of thenAccept so that a failed request still marks the
                // unit done and the combined future completes normally. A failed unit keeps a null
                // result, and failed() reports it.
                waits.add(TranslateService.request(u.query, priority).handle((r, ex) -> {
                    u.result = ex == null ? r : null;
                    u.done = true;
                    return null;
                }));
            }
            // When nothing is pending, the array is empty and the future completes at once.
            return CompletableFuture.allOf(waits.toArray(new CompletableFuture[0]));
        }

        public int pendingCount() {
            int n = 0;
            for (Unit u : units) if (!u.done) n++;
            return n;
        }

        /** Alguna frase traducible terminó sin resultado. */
        public boolean failed() {
            // Non-translatable units also have a null result but are excluded here.
            for (Unit u : units) if (u.translatable && u.done && u.result == null) return true;
            return false;
        }

        /** El mensaje traducido entero, o null si no hay nada que mostrar. Con {@code marker} se antepone la marca «[T] ». */
        public Component build(boolean marker) {
            return build(marker, true);
        }

        /** El cuerpo traducido y sin prefijo. */
        public Component buildBody() {
            return build(false, false);
        }

        private Component build(boolean marker, boolean withPrefix) {
            boolean any = false;
            String source = "";
            for (Unit u : units) {
                if (u.shown()) {
                    any = true;
                    // The source language comes from the first shown unit that reports one.
                    if (source.isEmpty() && u.result.source() != null) source = u.result.source();
                }
            }
            // null tells callers to keep the original message.
            if (!any) return null;

            // Etiqueta del idioma de origen y copia del original para el hover.
            String sourceLabel = source.isEmpty() ? "?" : source.toUpperCase(Locale.ROOT);
            MutableComponent originalBody = Component.m_237119_();
            for (Unit u : units) {
                if (u.newLine) originalBody.m_130946_("\n");
                for (Seg s : u.segs) originalBody.m_7220_(Component.m_237113_(s.text()).m_6270_(s.style()));
            }
            Component hover = Component.m_237119_()
                    .m_7220_(Component.m_237110_("evsatec.translate.hover", sourceLabel).m_130940_(ChatFormatting.GRAY))
                    .m_130946_("\n").m_7220_(originalBody);
            HoverEvent hoverEvent = new HoverEvent(net.minecraft.network.chat.HoverEvent.Action.f_130831_, hover);

            MutableComponent out = Component.m_237119_();
            // El prefijo va sin traducir.
            if (withPrefix) for (Seg s : prefix) out.m_7220_(Component.m_237113_(s.text()).m_6270_(s.style()));
            // La marca lleva el hover con el original.
            if (marker) out.m_7220_(Component.m_237113_("[T] ")
                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131140_(ChatFormatting.DARK_GRAY).m_131144_(hoverEvent)));

            for (Unit u : units) {
                if (u.newLine) out.m_130946_("\n");
                if (u.shown()) {
                    // Segments of a translated unit come from a single run and share one click, so
                    // the first non-null value is that click, or null if there is none.
                    var click = u.segs.stream().map(s -> s.style().m_131182_()).filter(java.util.Objects::nonNull).findFirst().orElse(null);
                    // Restores the original's leading and trailing spaces around the translation.
                    String translated = keepEdges(u.text, u.translated());
                    for (Seg s : distribute(u.segs, translated, u.style)) {
                        // El click de la frase pasa a todo el texto traducido; el hover con el original solo donde no había otro.
                        Style part = s.style().m_131142_(click);
                        if (part.m_131186_() == null) part = part.m_131144_(hoverEvent);
                        out.m_7220_(Component.m_237113_(s.text()).m_6270_(part));
                    }
                } else {
                    // Sin traducción: los trozos originales con su estilo.
                    for (Seg s : u.segs) out.m_7220_(Component.m_237113_(s.text()).m_6270_(s.style()));
                }
            }
            return out;
        }

        /** El texto original de todas las frases, con sus saltos de línea. */
        public String bodyText() {
            StringBuilder sb = new StringBuilder();
            for (Unit u : units) {
                if (u.newLine) sb.append('\n');
                sb.append(u.text);
            }
            return sb.toString();
        }
    }

    /**
     * Matched only after tags and edge symbols have been removed.
     */
    private static final Pattern NAME =
            Pattern.compile("[A-Za-z0-9_]{2,16}");
    /**
     * Bracketed or parenthesised groups of up to 24 characters. They are replaced with a space, so
     * "[VIP] Steve" becomes " Steve".
     */
    private static final Pattern TAGS =
            Pattern.compile("\\[[^\\]]{0,24}\\]|\\([^)]{0,24}\\)");
    /**
     * Strips runs of non-letter, non-digit, non-underscore characters at both ends, so "~*Steve*~"
     * becomes "Steve".
     */
    private static final Pattern EDGE_SYMBOLS =
            Pattern.compile("^[^\\p{L}\\p{N}_]+|[^\\p{L}\\p{N}_]+$");

    /** Palabras que suelen ir antes de «: » sin ser el nombre de un jugador. */
    private static final java.util.Set<String> NOT_NAMES = java.util.Set.of(
            "error", "erro", "warning", "warn", "aviso", "atencion", "atención", "atenção",
            "info", "información", "informação", "note", "nota", "tip", "dica", "consejo",
            "help", "ayuda", "ajuda", "usage", "uso", "example", "ejemplo", "exemplo",
            "server", "servidor", "broadcast", "anuncio", "anúncio", "alert", "alerta",
            "news", "noticia", "notícia", "reward", "premio", "prêmio",
            "status", "estado", "time", "tiempo", "tempo", "online", "players", "jugadores",
            "jogadores", "rank", "rango", "level", "nivel", "nível", "kills", "deaths",
            "money", "dinero", "dinheiro", "balance", "saldo", "price", "precio", "preço",
            "cooldown", "event", "evento", "you", "tu", "tú", "você");

    private ComponentTranslator() {
    }

    /** Variante sin lista de jugadores conectados. */
    public static Plan plan(Component message, boolean splitPrefix) {
        return plan(message, splitPrefix, java.util.Set.of());
    }

    /**
     * Parte el mensaje en frases y decide cuáles traducir; null si no hay nada que traducir.
     * {@code online}: nombres en minúsculas de los jugadores conectados.
     */
    public static Plan plan(Component message, boolean splitPrefix, java.util.Set<String> online) {
        if (message == null || alreadyLocalized(message)) return null;
        List<Seg> segs = flatten(message);
        if (segs.isEmpty()) return null;

        List<Seg> prefix = new ArrayList<>();
        List<Seg> body = segs;
        // Primero por la inserción con el nombre de un jugador conectado; si no, por el patrón del texto.
        if (splitPrefix) {
            StringBuilder sb = new StringBuilder();
            for (Seg s : segs) sb.append(s.text());
            // The text-pattern search runs only when the insertion search finds no prefix.
            int cut = insertionPrefixEnd(segs, sb.toString(), online);
            if (cut <= 0) cut = prefixEnd(sb.toString(), online);
            if (cut > 0) {
                prefix = new ArrayList<>();
                body = new ArrayList<>();
                // A segment that straddles the cut is split in two, and both halves keep its
                // style.
                splitAt(segs, cut, prefix, body);
            }
        }

        // Se parte en líneas por los '\n' reales.
        List<List<Seg>> lines = new ArrayList<>();
        List<Seg> line = new ArrayList<>();
        for (Seg seg : body) {
            String text = seg.text();
            int start = 0;
            int nl;
            // Each '\n' closes the current line, even when that line is empty. After the loop the
            // last line is always added, so "a\n" yields two lines, the second one empty.
            while ((nl = text.indexOf('\n', start)) >= 0) {
                if (nl > start) line.add(new Seg(text.substring(start, nl), seg.style()));
                lines.add(line);
                line = new ArrayList<>();
                start = nl + 1;
            }
            if (start < text.length()) line.add(new Seg(text.substring(start), seg.style()));
        }
        lines.add(line);

        List<Unit> units = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            List<Seg> l = lines.get(i);
            // Trozos seguidos con el mismo click forman un tramo. Si la línea tiene varios tramos,
            // los que llevan click se dejan sin traducir; el resto se parte en frases.
            List<List<Seg>> runs = new ArrayList<>();
            List<net.minecraft.network.chat.ClickEvent> clicks = new ArrayList<>();
            for (Seg seg : l) {
                net.minecraft.network.chat.ClickEvent click = seg.style().m_131182_();
                int last = runs.size() - 1;
                if (last >= 0 && java.util.Objects.equals(clicks.get(last), click)) {
                    runs.get(last).add(seg);
                } else {
                    List<Seg> run = new ArrayList<>();
                    run.add(seg);
                    runs.add(run);
                    clicks.add(click);
                }
            }
            if (runs.isEmpty()) {
                // An empty line becomes a kept unit with no segments, so build and bodyText still
                // emit its line break. i > 0 means the first line gets no leading break.
                units.add(new Unit(new ArrayList<>(), i > 0, true));
            } else {
                // A line with only one run is translated whole, even if that run carries a click.
                // Clicked runs are kept only when the line mixes several runs.
                boolean whole = runs.size() == 1;
                for (int k = 0; k < runs.size(); k++) {
                    boolean keep = clicks.get(k) != null && !whole;
                    if (keep) {
                        // Only the first unit of a line after the first one carries newLine, so
                        // each '\n' is emitted exactly once.
                        units.add(new Unit(runs.get(k), i > 0 && k == 0, true));
                    } else {
                        List<List<Seg>> parts = phrases(runs.get(k));
                        for (int q = 0; q < parts.size(); q++) {
                            List<Seg> part = parts.get(q);
                            boolean verbatim = part.size() == 1 && Markup.isKeep(part.get(0).style());
                            units.add(new Unit(part, i > 0 && k == 0 && q == 0, verbatim));
                        }
                    }
                }
            }
        }
        boolean any = false;
        for (Unit u : units) if (u.translatable) { any = true; break; }
        // null when no unit is translatable, so callers leave the message unchanged.
        return any ? new Plan(message, prefix, units) : null;
    }

    /** Claves que el propio juego ya muestra en el idioma del cliente. */
    private static final String[] VANILLA_KEYS = {
            "multiplayer.player.", "death.", "chat.type.advancement.", "commands.",
            "sleep.", "gameMode.", "multiplayer.message_not_delivered",
            "chat.disabled", "chat.cannotSend", "build.tooHigh", "mount.onboard",
            "item.minecraft.", "block.minecraft.", "entity.minecraft.",
            "argument.", "permissions.requires"
    };

    /** Si el mensaje es una clave de traducción que ya se muestra en el idioma destino. */
    private static boolean alreadyLocalized(Component message) {
        // Only the top-level contents are inspected. A translatable part nested inside other text
        // is not.
        if (!(message.m_214077_() instanceof TranslatableContents tc)) return false;
        String key = tc.m_237508_();
        // commands.message.* lleva dentro texto escrito por jugadores.
        if (key.startsWith("commands.message.")) return false;
        if (TranslatorLanguage.covers(key)) return true;
        String selected;
        // If reading the selected language throws, the message is treated as not yet localized and
        // goes on to be translated.
        try {
            selected = Minecraft.m_91087_().m_91102_().m_264236_();
        } catch (Exception e) {
            return false;
        }
        String shown = Langs.fromMinecraft(selected);
        // Game keys count as localized only when the game's language matches the target.
        if (!Langs.same(shown, Langs.target())) return false;
        for (String prefix : VANILLA_KEYS) {
            if (key.startsWith(prefix)) return true;
        }
        // Las claves propias solo vienen traducidas en inglés y en los idiomas de SHIPPED.
        if (key.startsWith("evsatec.")) {
            return Langs.base(shown).equals("en") || SHIPPED.contains(selected.toLowerCase(Locale.ROOT));
        }
        return false;
    }

    /** Idiomas del cliente con traducción propia de las claves evsatec.*. */
    private static final Set<String> SHIPPED = Set.of("en_us", "es_es", "es_mx", "es_ar", "es_cl",
                "es_ec", "es_uy", "es_ve", "pt_br", "pt_pt");

    /** Recorre el Component en orden con su estilo resuelto y separa los códigos de formato legacy. */
    public static List<Seg> flatten(Component message) {
        List<Seg> out = new ArrayList<>();
        // Returning empty keeps the visit going over every part. The starting style is the empty
        // style.
        message.m_7451_((style, text) -> {
            if (!text.isEmpty()) addLegacy(out, text, style);
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.f_131099_);
        return out;
    }

    /** Convierte los códigos legacy con § del texto en estilos nativos. */
    private static void addLegacy(List<Seg> out, String text, Style base) {
        if (text.indexOf('\u00a7') < 0) {
            out.add(new Seg(text, base));
            return;
        }
        net.minecraft.network.chat.Style current = base;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A trailing '§' with no character after it is kept as text.
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                // Color hex en la forma §x§R§R§G§G§B§B.
                if (code == 'x' && hexColor(text, i) >= 0) {
                    if (sb.length() > 0) { out.add(new Seg(sb.toString(), current)); sb.setLength(0); }
                    // The hex color starts from the base style, not the current one, so formatting
                    // codes seen earlier are dropped. For example, §x§f§f§0§0§0§0 gives 0xFF0000.
                    // Adding 13 here plus the loop's own increment skips all 14 characters of the
                    // sequence.
                    current = base.m_131148_(TextColor.m_131266_(hexColor(text, i)));
                    i += 13;
                    continue;
                }
                ChatFormatting fmt = ChatFormatting.m_126645_(code);
                if (fmt != null) {
                    if (sb.length() > 0) { out.add(new Seg(sb.toString(), current)); sb.setLength(0); }
                    // RESET returns to the style of this part, not to an empty style.
                    current = fmt == ChatFormatting.RESET ? base : current.m_131164_(fmt);
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        if (sb.length() > 0) out.add(new Seg(sb.toString(), current));
    }

    /** El color de la secuencia §x§R§R§G§G§B§B que abre en {@code i}, o -1 si no está entera. */
    private static int hexColor(String text, int i) {
        // The sequence needs 14 characters, at indexes i through i+13. A cut-off sequence returns
        // -1 and is then read as ordinary codes.
        if (i + 13 >= text.length()) return -1;
        StringBuilder hex = new StringBuilder();
        for (int k = 0; k < 6; k++) {
            int at = i + 2 + k * 2;
            if (text.charAt(at) != '\u00a7') return -1;
            char h = text.charAt(at + 1);
            if (Character.digit(h, 16) < 0) return -1;
            hex.append(h);
        }
        return Integer.parseInt(hex.toString(), 16);
    }

    // Separadores que pueden seguir al nombre de quien habla.
    private static final String[] SEPARATORS = {"» ", ": ", "> ", "→ ", "| ", "› ", "➤ ", "- "};

    /**
     * Fin del prefijo cuando un trozo lleva como inserción el nombre de un jugador conectado y le
     * sigue de cerca un separador; 0 si no.
     */
    static int insertionPrefixEnd(List<Seg> segs, String full, java.util.Set<String> online) {
        if (online.isEmpty()) return 0;
        int pos = 0;
        int nameEnd = -1;
        for (Seg seg : segs) {
            // Only segments that start within the first 160 characters are examined.
            if (pos > 160) break;
            String ins = seg.style().m_131189_();
            if (ins != null && !seg.text().isEmpty() && online.contains(ins.toLowerCase(java.util.Locale.ROOT))) {
                nameEnd = pos + seg.text().length();
                break;
            }
            pos += seg.text().length();
        }
        // A name that ends the text leaves no body, so nothing is split.
        if (nameEnd < 0 || nameEnd >= full.length()) return 0;
        // Un salto de línea antes del nombre: el nombre no abre el mensaje.
        int newline = full.indexOf('\n');
        if (newline >= 0 && newline < nameEnd) return 0;

        // The separator must begin within 10 characters after the name. For "Steve » hola", the
        // name ends at 5, the separator is found at offset 1, and the cut falls at 8.
        String after = full.substring(nameEnd, Math.min(full.length(), nameEnd + 10));
        int best = -1;
        int bestLen = 0;
        for (String sep : SEPARATORS) {
            int at = after.indexOf(sep);
            // The earliest separator wins. On a tie, the one listed first in the array wins.
            if (at >= 0 && (best < 0 || at < best)) { best = at; bestLen = sep.length(); }
        }
        if (best < 0) return 0;

        int cut = nameEnd + best + bestLen;
        if (cut >= full.length()) return 0;
        int letters = 0;
        // Two letters must follow the cut, otherwise there is no prefix. This keeps short replies
        // such as "Steve: 5" intact.
        for (int i = cut; i < full.length() && letters < 2; i++) {
            if (Character.isLetter(full.charAt(i))) letters++;
        }
        return letters >= 2 ? cut : 0;
    }

    /** Mismo aspecto visible: color, formato, fuente y marca de conservar. */
    private static boolean sameLook(net.minecraft.network.chat.Style a, net.minecraft.network.chat.Style b) {
        // Click, hover and insertion are not compared, so they never split phrases or count as
        // mixed styles.
        return java.util.Objects.equals(a.m_131135_(), b.m_131135_())
                && a.m_131154_() == b.m_131154_()
                && a.m_131161_() == b.m_131161_()
                && a.m_131171_() == b.m_131171_()
                && a.m_131168_() == b.m_131168_()
                && a.m_131176_() == b.m_131176_()
                && java.util.Objects.equals(a.m_131192_(), b.m_131192_())
                && Markup.isKeep(a) == Markup.isKeep(b);
    }

    /** Parte un tramo en frases donde cambia el aspecto tras un signo de fin de frase; los trozos que se conservan van solos. */
    private static List<List<Seg>> phrases(List<Seg> run) {
        List<List<Seg>> out = new ArrayList<>();
        List<Seg> cur = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (Seg s : run) {
            // A kept segment is always a phrase of its own and resets the collected text.
            if (Markup.isKeep(s.style())) {
                if (!cur.isEmpty()) out.add(cur);
                cur = new ArrayList<>();
                text.setLength(0);
                out.add(List.of(s));
                continue;
            }
            // A new phrase starts only when the look changes and the text so far ends in
            // punctuation. A look change mid-sentence stays inside one phrase.
            if (!cur.isEmpty() && !sameLook(cur.get(cur.size() - 1).style(), s.style()) && endsPhrase(text)) {
                out.add(cur);
                cur = new ArrayList<>();
                text.setLength(0);
            }
            cur.add(s);
            text.append(s.text());
        }
        if (!cur.isEmpty()) out.add(cur);
        return out;
    }

    private static boolean endsPhrase(CharSequence text) {
        int i = text.length() - 1;
        while (i >= 0 && Character.isWhitespace(text.charAt(i))) i--;
        // Empty or whitespace-only text counts as a phrase end.
        if (i < 0) return true;
        char c = text.charAt(i);
        // También cuentan separadores internos como ':' o '|'.
        return ".!?:;,»|·)]".indexOf(c) >= 0;
    }

    /** Reparte la traducción entre los trozos en proporción a su largo; con trozos de muy pocas letras, letra a letra. */
    static List<Seg> distribute(List<Seg> segs, String translated, Style fallback) {
        List<Seg> visible = new ArrayList<>();
        for (Seg s : segs) if (!s.text().isEmpty()) visible.add(s);

        boolean mixed = false;
        for (int i = 1; i < visible.size(); i++) {
            if (!sameLook(visible.get(0).style(), visible.get(i).style())) { mixed = true; break; }
        }
        // A uniform look or an empty translation gives a single piece in the unit's dominant
        // style.
        if (!mixed || translated.isEmpty()) return List.of(new Seg(translated, fallback));

        int total = 0;
        for (Seg s : visible) total += s.text().length();
        // Trozos muy cortos: color por letra o degradado.
        if (visible.size() >= 4 && total <= visible.size() * 3) {
            return perLetter(visible, total, translated);
        }

        int len = translated.length();
        List<Seg> out = new ArrayList<>();
        int from = 0;
        int acc = 0;
        for (int i = 0; i < visible.size(); i++) {
            Seg s = visible.get(i);
            acc += s.text().length();
            int to;
            if (i == visible.size() - 1) {
                to = len;
            } else {
                // Example: segments of 4 and 6 characters (total 10) with a 20-character
                // translation put the first cut at round(4*20/10) = 8, and snap then moves it to a
                // nearby space.
                int target = (int) Math.round((double) acc * len / Math.max(1, total));
                // The cut is clamped to the range from..len, so slices never overlap or run past
                // the end.
                to = snap(translated, Math.max(from, Math.min(len, target)), from);
            }
            // Empty slices are skipped, so a segment may get no text. The last segment always
            // receives whatever is left.
            if (to > from) out.add(new Seg(translated.substring(from, to), s.style()));
            from = Math.max(from, to);
        }
        return out.isEmpty() ? List.of(new Seg(translated, fallback)) : out;
    }

    /** Da a cada letra traducida el estilo del trozo que ocupa la misma posición relativa en el original. */
    private static List<Seg> perLetter(List<Seg> visible, int total, String translated) {
        int count = translated.codePointCount(0, translated.length());
        List<Seg> out = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        int seg = 0;
        int segEnd = visible.get(0).text().length();
        int runSeg = -1;
        int letter = 0;
        for (int i = 0; i < translated.length(); ) {
            int cp = translated.codePointAt(i);
            i += Character.charCount(cp);
            // Cada letra se ancla al punto equivalente del original.
            double at = (letter + 0.5) * total / Math.max(1, count);
            // The last segment absorbs every position beyond the end of the earlier ones.
            while (seg < visible.size() - 1 && at >= segEnd) { seg++; segEnd += visible.get(seg).text().length(); }
            // Consecutive letters that map to the same segment are merged into one piece.
            if (seg != runSeg && run.length() > 0) {
                out.add(new Seg(run.toString(), visible.get(runSeg).style()));
                run.setLength(0);
            }
            runSeg = seg;
            run.appendCodePoint(cp);
            letter++;
        }
        if (run.length() > 0) out.add(new Seg(run.toString(), visible.get(runSeg).style()));
        return out;
    }

    /** Lleva el corte a un espacio a como mucho 8 posiciones, siempre después de {@code min}. */
    private static int snap(String text, int pos, int min) {
        // At each distance the forward position is checked first, so ties go forward. From
        // position 10, with spaces at 7 and 13, the cut lands on 13. The space then starts the
        // next slice.
        for (int d = 0; d <= 8; d++) {
            int a = pos + d;
            if (a < text.length() && a > min && text.charAt(a) == ' ') return a;
            int b = pos - d;
            if (b > min && b < text.length() && text.charAt(b) == ' ') return b;
        }
        return pos;
    }

    /** Fin del prefijo «Nombre: » buscado por patrón en la primera línea; 0 si no hay. */
    static int prefixEnd(String full, java.util.Set<String> online) {
        // Sólo la primera línea, y como mucho 48 caracteres.
        int firstLine = full.indexOf('\n');
        String head = full.substring(0, Math.min(firstLine < 0 ? full.length() : firstLine, 48));
        int best = -1;
        String[] seps = {": ", "» ", "> ", "→ "};
        for (String sep : seps) {
            int from = 0;
            int at;
            // Solo cuenta la primera aparición de cada separador.
            while ((at = head.indexOf(sep, from)) > 0) {
                from = at + 1;
                // Un '>' tras '-' o '=' es una flecha decorativa.
                if (sep.equals("> ") && (head.charAt(at - 1) == '-' || head.charAt(at - 1) == '=')) continue;
                if (looksLikeSender(head.substring(0, at), sep.equals("> "), online)
                        && (best < 0 || at + sep.length() < best)) best = at + sep.length();
                break;
            }
        }
        // The fallback accepts a leading "[Tag] " closed within 32 characters, without checking
        // for a sender.
        if (best < 0 && head.startsWith("[")) {
            int close = head.indexOf("] ");
            if (close > 0 && close < 32) best = close + 2;
        }
        // best has to leave body text after it. At least two letters must follow, so "Steve: 5" is
        // not split.
        if (best <= 0 || best >= full.length()) return 0;
        String rest = full.substring(best);
        int letters = 0;
        for (int i = 0; i < rest.length() && letters < 2; i++) {
            if (Character.isLetter(rest.charAt(i))) letters++;
        }
        return letters >= 2 ? best : 0;
    }

    /** Si el texto antes del separador parece el nombre de quien habla: un jugador conectado, o un nombre con etiqueta. */
    private static boolean looksLikeSender(String before, boolean angle, java.util.Set<String> online) {
        String s = before.strip();
        boolean tagged = false;
        String stripped = TAGS.matcher(s).replaceAll(" ").strip();
        if (!stripped.equals(s)) tagged = true;
        // An angle separator allows a "<Name" opening. For "<Steve> hi", the text before the
        // separator is "<Steve", which reduces to a tagged "Steve".
        if (angle && stripped.startsWith("<")) {
            stripped = stripped.substring(1).strip();
            tagged = true;
        }
        stripped = EDGE_SYMBOLS.matcher(stripped).replaceAll("");
        if (stripped.isEmpty()) return false;
        // With several words, at most 6 are allowed and the last one must be an online player.
        if (stripped.indexOf(' ') >= 0) {
            // Varias palabras: la última tiene que ser un jugador conectado.
            String[] words = stripped.split("\\s+");
            String last = EDGE_SYMBOLS.matcher(words[words.length - 1]).replaceAll("").toLowerCase(java.util.Locale.ROOT);
            return words.length <= 6 && online.contains(last);
        }
        String lower = stripped.toLowerCase(java.util.Locale.ROOT);
        if (online.contains(lower)) return true;
        if (NOT_NAMES.contains(lower)) return false;
        // A single unknown word counts only when tags were removed around it, as in "[VIP] Steve".
        return tagged && NAME.matcher(stripped).matches();
    }

    private static void splitAt(List<Seg> segs, int cut, List<Seg> before, List<Seg> after) {
        int pos = 0;
        for (Seg seg : segs) {
            int len = seg.text().length();
            if (pos + len <= cut) {
                before.add(seg);
            } else if (pos >= cut) {
                after.add(seg);
            } else {
                int at = cut - pos;
                before.add(new Seg(seg.text().substring(0, at), seg.style()));
                after.add(new Seg(seg.text().substring(at), seg.style()));
            }
            pos += len;
        }
    }

    /** El estilo del trozo con más letras o cifras. */
    private static net.minecraft.network.chat.Style dominant(List<Seg> segs) {
        // An empty list gives the empty style. Ties keep the earliest segment, and starting at -1
        // makes the first segment win even with no letters.
        net.minecraft.network.chat.Style best = net.minecraft.network.chat.Style.f_131099_;
        int bestLetters = -1;
        for (Seg s : segs) {
            int letters = 0;
            for (int i = 0; i < s.text().length(); i++) {
                if (Character.isLetterOrDigit(s.text().charAt(i))) letters++;
            }
            if (letters > bestLetters) {
                bestLetters = letters;
                best = s.style();
            }
        }
        return best;
    }

    /** El traductor se come los espacios de los extremos y sin ellos las palabras de al lado se pegan. */
    private static String keepEdges(String original, String translated) {
        int lead = 0;
        while (lead < original.length() && original.charAt(lead) == ' ') lead++;
        int trail = 0;
        while (trail < original.length() - lead && original.charAt(original.length() - 1 - trail) == ' ') trail++;
        String t = translated.strip();
        return original.substring(0, lead) + t + original.substring(original.length() - trail);
    }

}
