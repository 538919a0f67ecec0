package com.evsatec.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a lite markup string into a styled {@link MutableComponent}.
 *
 * <p>Legacy {@code &}/{@code §} codes are read as well, including {@code &#rrggbb} and
 * {@code &x&r&r&g&g&b&b}.
 *
 * <pre>
 *   Colour        {@code <color:#ff0040>}, {@code <color:red>}, {@code <#f40>}, {@code <red>}
 *   Gradient      {@code <gradient:#f06:#0cf[:#fff]>} spreads over every span it covers,
 *                 {@code <rainbow[:phase]>} cycles hues
 *   Style         {@code <bold> <italic> <underline> <strike> <obf> <smallcaps>}, closed by {@code </name>} or {@code </>}
 *   Font          {@code <font:path>} or {@code <font:ns:path>}
 *   Translate     {@code <lang:key|fallback>}: the key is resolved at build time
 *   Reset         {@code <reset>}: back to the base style
 *   Escape        {@code \<}, {@code \&}, {@code \§}, {@code \\}
 * </pre>
 */
public final class Markup {

    /** All the state the parser carries between calls. */
    public static final class Cursor {
        final State base;
        final State state;
        final Deque<Frame> frames;

        Cursor(State base, State state, Deque<Frame> frames) {
            this.base = base;
            this.state = state;
            this.frames = frames;
        }

        /** Fresh cursor on {@code base}: the style to restore on {@code <reset>} / {@code &r}. */
        public static Cursor start(Style base) {
            State origin = new State(base);
            return new Cursor(origin, origin.copy(), new ArrayDeque<>());
        }

        public Style style() { return state.style; }
    }

    /** One baked piece of text. {@code prebuilt} is a {@link #component} passthrough. */
    public static final class Span {
        public final String text;
        public final Style style;
        /** When true, the text is run through the translator given to {@link #build}. */
        public final boolean translate;
        /**
         * A {@code <lang:...>} span: this key is resolved at build time and {@code text}
         * holds the fallback. Such a span is never run through the translator.
         */
        @Nullable
        public final String langKey;
        // Per-span decorations applied at build time, after translation, so they
        // follow the final text.
        final boolean smallCaps;
        @Nullable final Gradient gradient;
        /** A {@link #component} passthrough: emitted as-is, never translated or small-capsed. */
        @Nullable final Component prebuilt;

        Span(String text, Style style, boolean translate, @Nullable String langKey, boolean smallCaps, @Nullable Gradient gradient) {
            this(text, style, translate, langKey, smallCaps, gradient, null);
        }

        Span(String text, Style style, boolean translate, @Nullable String langKey, boolean smallCaps, @Nullable Gradient gradient, @Nullable Component prebuilt) {
            this.text = text;
            this.style = style;
            this.translate = translate;
            this.langKey = langKey;
            this.smallCaps = smallCaps;
            this.gradient = gradient;
            this.prebuilt = prebuilt;
        }
    }

    /**
     * A gradient in progress: either explicit stops or a rainbow, both mapping a
     * character's index over the whole gradient run to an RGB colour.
     */
    static final class Gradient {
        final int[] stops;
        final boolean rainbow;
        final float phase;
        Gradient(int[] stops, boolean rainbow, float phase) { this.stops = stops; this.rainbow = rainbow; this.phase = phase; }
    }

    /** What the parser hands back. */
    public record Parsed(List<Span> spans, Style end, Cursor cursor) {}

    private Markup() {}

    private static final String SMALL_FROM = "abcdefghijklmnopqrstuvwxyz";
    private static final String SMALL_TO = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    /** Escape backslashes, {@code <}, {@code &} and {@code §} so they render as text. */
    public static String escape(@Nullable String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(raw.length() + 8);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' || c == '<' || c == '&' || c == '§') out.append('\\');
            out.append(c);
        }
        return out.toString();
    }

    /** Split a {@code <right>} marker: {@code [0]} is the left part, {@code [1]} the right part or null. */
    public static String[] splitRight(String line) {
        if (line == null) return new String[]{"", null};
        int i = line.toLowerCase(Locale.ROOT).indexOf("<right>");
        return i < 0 ? new String[]{line, null}
                : new String[]{line.substring(0, i), line.substring(i + "<right>".length())};
    }

    // ==================== span construction ====================

    /**
     * Build a span in the cursor's current state. Inside a verbatim frame the style is
     * kept as-is and translation is turned off; small caps and, when asked, the
     * gradient come from the cursor.
     */
    public static Span span(String text, Cursor at, Style baked, boolean translate, boolean gradient) {
        return new Span(text == null ? "" : text,
                at.state.verbatim > 0 ? keep(baked) : baked,
                translate && at.state.verbatim == 0,
                null,
                at.state.smallCaps,
                gradient ? at.state.gradient : null);
    }

    /** The style with obfuscation written explicitly off, unless the style is empty. */
    public static Style keep(Style style) {
        return style.m_131176_() ? style : style.m_178524_(Boolean.FALSE);
    }

    /** True when a style carries an explicit obfuscation value -- {@link #keep}'s inverse. */
    public static boolean isKeep(Style style) {
        return !style.m_131176_() && !style.equals(style.m_178524_(null));
    }

    /** A passthrough span that renders an already-built {@code component}. */
    public static Span component(Component component) {
        return new Span("", Style.f_131099_, false, null, false, null, component);
    }

    /** Everything the parser can switch on, copied on push, restored on pop. */
    private static final class State {
        Style style;
        int verbatim;
        boolean smallCaps;
        @Nullable Gradient gradient;

        State(Style style) { this.style = style; }

        State copy() {
            State s = new State(this.style);
            s.verbatim = this.verbatim;
            s.smallCaps = this.smallCaps;
            s.gradient = this.gradient;
            return s;
        }
    }

    private record Frame(String kind, State saved) {}

    // ==================== parsing ====================

    public static Parsed parse(String markup) {
        return parse(markup, Style.f_131099_, true);
    }

    public static Parsed parse(@Nullable String markup, Style base, boolean persistent) {
        return parse(markup, Cursor.start(base), persistent);
    }

    /** Continue {@code from} a previous cursor: the returned cursor is the end state. */
    public static Parsed parse(@Nullable String markup, Cursor from, boolean persistent) {
        List<Span> spans = new ArrayList<>();
        State base = from.base;
        State state = from.state.copy();
        Deque<Frame> frames = new ArrayDeque<>(from.frames);

        if (markup == null || markup.isEmpty()) return new Parsed(spans, state.style, new Cursor(base, state, frames));

        StringBuilder buf = new StringBuilder();
        int n = markup.length();
        int i = 0;
        while (i < n) {
            char c = markup.charAt(i);

            // Escape: the next char renders literally. Only applies before markup
            // chars; other backslashes stay as-is.
            if (c == '\\' && i + 1 < n) {
                char next = markup.charAt(i + 1);
                if (next == '<' || next == '&' || next == '§' || next == '\\') { buf.append(next); i += 2; continue; }
            }

            // Legacy section code: handled here, never buffered as literal text.
            if ((c == '&' || c == '§') && i + 1 < n) {
                int used = legacy(markup, i, state, base);
                if (used > 0) {
                    flush(spans, buf, state);
                    applyLegacy(markup, i, state, base);
                    i += used;
                    continue;
                }
            }

            if (!persistent || c != '<') { buf.append(c); i++; continue; }

            int close = markup.indexOf('>', i + 1);
            if (close <= i + 1 || close - i > 256) { buf.append(c); i++; continue; }

            State newState = tag(markup.substring(i + 1, close), spans, buf, state, base, frames);
            if (newState == null) { buf.append(c); i++; continue; }

            state = newState;
            i = close + 1;
        }

        flush(spans, buf, state);
        return new Parsed(spans, state.style, new Cursor(base, state, frames));
    }

    private static void flush(List<Span> spans, StringBuilder buf, State state) {
        if (buf.length() == 0) return;
        spans.add(new Span(buf.toString(),
                state.verbatim > 0 ? keep(state.style) : state.style,
                state.verbatim == 0,
                null,
                state.smallCaps,
                state.gradient));
        buf.setLength(0);
    }

    /** Length of a legacy section code starting at {@code i}, or 0 if none. */
    private static int legacy(String markup, int i, State state, State base) {
        char code = Character.toLowerCase(markup.charAt(i + 1));
        if (code == '#') return i + 8 <= markup.length() && isHex(markup, i + 2, 6) ? 8 : 0;
        if (code == 'x') {
            if (i + 14 > markup.length()) return 0;
            for (int k = 0; k < 6; k++) {
                char m = markup.charAt(i + 2 + k * 2);
                if (m != '&' && m != '§') return 0;
                if (Character.digit(markup.charAt(i + 3 + k * 2), 16) < 0) return 0;
            }
            return 14;
        }
        return ChatFormatting.m_126645_(code) != null ? 2 : 0;
    }

    /** Apply a legacy code; {@code base} is the style {@code &r} restores. */
    private static void applyLegacy(String markup, int i, State state, State base) {
        char code = Character.toLowerCase(markup.charAt(i + 1));
        if (code == '#' || code == 'x') {
            int rgb;
            if (code == '#') rgb = Integer.parseInt(markup.substring(i + 2, i + 8), 16);
            else {
                StringBuilder hex = new StringBuilder();
                for (int k = 0; k < 6; k++) hex.append(markup.charAt(i + 3 + k * 2));
                rgb = Integer.parseInt(hex.toString(), 16);
            }
            state.style = Style.f_131099_.m_131150_(state.style.m_131192_()).m_131148_(TextColor.m_131266_(rgb));
            state.gradient = null;
            return;
        }
        ChatFormatting f = ChatFormatting.m_126645_(code);
        if (f == null) return;
        if (f == ChatFormatting.RESET) {
            state.style = base.style;
            state.gradient = null;
            state.smallCaps = false;
        } else if (f.m_126664_()) {
            state.style = Style.f_131099_.m_131150_(state.style.m_131192_()).m_131140_(f);
            state.gradient = null;
        } else {
            state.style = state.style.m_131157_(f);
        }
    }

    /**
     * Apply a tag; returns the new {@link State}, or null if unrecognised.
     *
     * <p>{@code </>} unwinds to the newest open frame, {@code </x>} to the newest open {@code x}.
     */
    @Nullable
    private static State tag(String raw, List<Span> spans, StringBuilder buf, State state, State base, Deque<Frame> frames) {
        String t = raw.trim();
        if (t.isEmpty()) return null;

        if (t.charAt(0) == '/') {
            String kind = t.length() == 1 ? "" : kindOf(t.substring(1));
            if (kind == null) return null;
            if (frames.isEmpty()) return state; // a stray close never errors
            flush(spans, buf, state);
            Frame found = null;
            if (kind.isEmpty()) {
                found = frames.pop(); // </> takes the newest frame
            } else {
                for (Frame f : frames) {
                    if (f.kind.equals(kind)) { found = f; break; }
                }
                if (found == null) return state; // close for a tag that never opened
                Frame f;
                while (!frames.isEmpty() && (f = frames.pop()) != found) { /* unwind through any open child */ }
            }
            return found.saved;
        }

        // An open tag: a recognised tag flushes the buffered text and pushes a frame.
        String lower = t.toLowerCase(Locale.ROOT);
        String name = lower;
        String arg = "";
        int colon = lower.indexOf(':');
        if (colon >= 0) {
            name = lower.substring(0, colon);
            arg = t.substring(colon + 1).trim();
        }

        if (name.equals("reset")) {
            flush(spans, buf, state);
            State fresh = base.copy();
            fresh.verbatim = state.verbatim; // verbatim outlives a reset
            return fresh;
        }

        // <lang:key|fallback>: a translation key resolved at build time. Not a frame:
        // it carries its own fallback text, not a scope.
        if (name.equals("lang") || name.equals("")) {
            if (arg.isEmpty()) return null;
            flush(spans, buf, state);
            int bar = arg.indexOf('|');
            String key = bar >= 0 ? arg.substring(0, bar).trim() : arg;
            String fallback = bar >= 0 ? arg.substring(bar + 1) : "";
            if (key.isEmpty()) return null;
            // The fallback carries the active gradient's first colour.
            Style langStyle = (state.gradient != null && !state.gradient.rainbow && state.gradient.stops.length > 0)
                    ? state.style.m_131148_(TextColor.m_131266_(state.gradient.stops[0]))
                    : state.style;
            spans.add(new Span(fallback, keep(langStyle), false, key, state.smallCaps, state.gradient));
            return state;
        }

        String kind = kindOf(t);
        if (kind == null) return null;

        State next = state.copy();
        switch (kind) {
            case "color" -> {
                Integer rgb = colorOf(t);
                if (rgb == null) return null;
                next.style = next.style.m_131148_(TextColor.m_131266_(rgb));
                next.gradient = null;
            }
            case "bold" -> next.style = next.style.m_131136_(true);
            case "italic" -> next.style = next.style.m_131155_(true);
            case "underlined" -> next.style = next.style.m_131162_(true);
            case "strikethrough" -> next.style = next.style.m_178522_(true);
            case "obfuscated" -> next.style = next.style.m_178524_(true);
            case "smallcaps" -> next.smallCaps = true;
            case "v" -> next.verbatim++;
            case "font" -> {
                ResourceLocation font = fontOf(arg);
                if (font == null) return null;
                next.style = next.style.m_131150_(font);
            }
            case "gradient" -> {
                if (name.equals("rainbow")) {
                    float phase = 0f;
                    try {
                        if (!arg.isEmpty()) phase = Float.parseFloat(arg);
                    } catch (NumberFormatException ignored) {}
                    next.gradient = new Gradient(new int[0], true, phase);
                } else {
                    String[] parts = arg.split(":");
                    List<Integer> stops = new ArrayList<>();
                    for (String p : parts) {
                        Integer rgb = colorValue(p.trim());
                        if (rgb != null) stops.add(rgb);
                    }
                    if (stops.isEmpty()) return null;
                    if (stops.size() == 1) {
                        next.style = next.style.m_131148_(TextColor.m_131266_(stops.get(0)));
                        next.gradient = null;
                    } else {
                        int[] arr = new int[stops.size()];
                        for (int k = 0; k < arr.length; k++) arr[k] = stops.get(k);
                        next.gradient = new Gradient(arr, false, 0f);
                    }
                }
            }
            default -> { return null; }
        }
        flush(spans, buf, state);
        frames.push(new Frame(kind, state.copy()));
        return next;
    }

    /**
     * The frame kind a tag opens or closes: aliases of one style share a kind, and
     * every colour form is {@code color}. Unknown returns null.
     */
    @Nullable
    private static String kindOf(String raw) {
        String t = raw.trim().toLowerCase(Locale.ROOT);
        int colon = t.indexOf(':');
        String name = colon >= 0 ? t.substring(0, colon) : t;
        if (name.startsWith("#") || name.equals("color") || name.equals("") || name.equals("colour")) return "color";
        if (ChatFormatting.m_126657_(name) != null && ChatFormatting.m_126657_(name).m_126664_()) return "color";
        if (name.equals("grey") || name.equals("dark_grey") || name.equals("pink") || name.equals("purple") || name.equals("orange")) return "color";
        return switch (name) {
            case "b", "bold" -> "bold";
            case "i", "em", "italic" -> "italic";
            case "u", "underline", "underlined" -> "underlined";
            case "st", "strike", "strikethrough" -> "strikethrough";
            case "obf", "obfuscated", "magic" -> "obfuscated";
            case "sc", "smallcaps", "small_caps" -> "smallcaps";
            case "v", "value" -> "v";
            case "font" -> "font";
            case "gradient", "rainbow" -> "gradient";
            default -> null;
        };
    }

    /** A colour tag: hex {@code #RGB}/{@code #RRGGBB}, or a named colour, bare or after a colon. */
    @Nullable
    private static Integer colorOf(String raw) {
        String t = raw.trim();
        String lower = t.toLowerCase(Locale.ROOT);
        int colon = lower.indexOf(':');
        if (lower.startsWith("#"))
            return colorValue(t);
        if (colon >= 0)
            return colorValue(t.substring(colon + 1).trim());
        return colorValue(lower);
    }

    /** A single colour value: {@code #RGB}, {@code #RRGGBB} or a named colour. */
    @Nullable
    static Integer colorValue(String raw) {
        String t = raw.trim().toLowerCase(Locale.ROOT);
        if (t.startsWith("#")) t = t.substring(1);
        if (t.length() == 6 && isHex(t, 0, 6)) return Integer.parseInt(t, 16);
        if (t.length() == 3 && isHex(t, 0, 3)) {
            int r = Character.digit(t.charAt(0), 16);
            int g = Character.digit(t.charAt(1), 16);
            int b = Character.digit(t.charAt(2), 16);
            return (r * 17) << 16 | (g * 17) << 8 | (b * 17);
        }
        switch (t) {
            case "grey" -> t = "gray";
            case "dark_grey" -> t = "dark_gray";
            case "pink" -> t = "light_purple";
            case "purple" -> { return 0xA34DFF; }
            case "orange" -> { return 0xFF8A1E; }
            default -> { }
        }
        ChatFormatting f = ChatFormatting.m_126657_(t);
        return f != null && f.m_126664_() && f.m_126665_() != null ? f.m_126665_() : null;
    }

    /**
     * A {@code <font:...>} argument to the resource it names. Empty or {@code default}
     * is {@code minecraft:default}, {@code uniform} is a {@code minecraft:} font, and any
     * other bare word is a {@code evsatec:} resource.
     */
    @Nullable
    private static ResourceLocation fontOf(String arg) {
        String path = arg.trim().toLowerCase(Locale.ROOT);
        if (path.isEmpty() || path.equals("default")) return new ResourceLocation("minecraft", "default");
        if (path.equals("uniform") || path.equals("")) return new ResourceLocation("minecraft", path);
        return ResourceLocation.m_135820_(path.indexOf(':') >= 0 ? path : "evsatec:" + path);
    }

    private static boolean isHex(String s, int from, int count) {
        if (from + count > s.length()) return false;
        for (int k = from; k < from + count; k++) if (Character.digit(s.charAt(k), 16) < 0) return false;
        return true;
    }

    // ==================== building ====================

    /**
     * Build the final component from baked spans. Each span's whole style is applied;
     * gradients resolve per character here.
     */
    public static MutableComponent build(Parsed result) {
        return build(result.spans, null);
    }

    /** Build from baked spans, running every translatable span through {@code translator} (a null result keeps the text). */
    public static MutableComponent build(List<Span> spans, @Nullable UnaryOperator<String> translator) {
        return build(spans, translator, null);
    }

    /**
     * Build from baked spans, resolving {@code <lang:...>} spans through {@code langs};
     * a null result leaves the span as a translatable component with its fallback.
     */
    public static MutableComponent build(List<Span> spans, @Nullable UnaryOperator<String> translator, @Nullable BiFunction<String, String, String> langs) {
        // Phase 1: translate every span and count gradient lengths, so colours
        // spread over the final text.
        List<String> texts = new ArrayList<>(spans.size());
        boolean[] resolved = new boolean[spans.size()];
        Map<Gradient, Integer> totals = new IdentityHashMap<>();
        for (int k = 0; k < spans.size(); k++) {
            Span s = spans.get(k);
            String t = s.text;
            if (s.langKey != null) {
                String r = langs == null ? null : langs.apply(s.langKey, s.text);
                if (r == null) { texts.add(""); continue; } // left to the client as a translatable
                resolved[k] = true;
                // Small caps and gradients restyle per character, so legacy codes in
                // the resolved text are stripped.
                t = (s.smallCaps || s.gradient != null) ? stripCodes(r) : r;
            } else if (translator != null && s.translate && !t.isBlank()) {
                String out = translator.apply(t);
                if (out != null) t = out;
            }
            if (s.smallCaps) t = smallCaps(t);
            texts.add(t);
            if (s.gradient != null)
                totals.merge(s.gradient, t.codePointCount(0, t.length()), Integer::sum);
        }

        // Phase 2: emit, continuing each gradient where its previous span stopped.
        Map<Gradient, Integer> done = new IdentityHashMap<>();
        MutableComponent root = Component.m_237119_();
        for (int k = 0; k < spans.size(); k++) {
            Span s = spans.get(k);
            if (s.prebuilt != null) {
                root.m_7220_(s.prebuilt); // raw passthrough: never translated/small-capsed
                continue;
            }
            if (s.langKey != null && !resolved[k]) {
                // Unresolved: a translatable component, with the fallback when there is one.
                root.m_7220_((s.text.isEmpty()
                        ? Component.m_237115_(s.langKey)
                        : Component.m_264568_(s.langKey, s.text)).m_130948_(s.style));
                continue;
            }
            String t = texts.get(k);
            if (t.isEmpty()) continue;

            if (s.gradient == null) {
                root.m_7220_(Component.m_237113_(t).m_130948_(s.style));
                continue;
            }

            int total = Math.max(1, totals.getOrDefault(s.gradient, 1));
            int at = done.getOrDefault(s.gradient, 0);
            // Merge runs of equal colour: one component per colour, not per character.
            StringBuilder run = new StringBuilder();
            int runColor = Integer.MIN_VALUE;
            int offset = 0;
            while (offset < t.length()) {
                int cp = t.codePointAt(offset);
                int color = colorAt(s.gradient, at, total);
                if (color != runColor && run.length() > 0) {
                    root.m_7220_(Component.m_237113_(run.toString()).m_130948_(s.style.m_131148_(TextColor.m_131266_(runColor))));
                    run.setLength(0);
                }
                runColor = color;
                run.appendCodePoint(cp);
                offset += Character.charCount(cp);
                at++;
            }
            if (run.length() > 0)
                root.m_7220_(Component.m_237113_(run.toString()).m_130948_(s.style.m_131148_(TextColor.m_131266_(runColor))));
            done.put(s.gradient, at);
        }
        return root;
    }

    /** Strip {@code §} codes: each {@code §} and the character after it. */
    private static String stripCodes(String text) {
        if (text.indexOf('§') < 0) return text;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') i++; // skip the code char too
            else out.append(c);
        }
        return out.toString();
    }

    /** Colour at position {@code index} of {@code total} along a gradient. */
    private static int colorAt(Gradient g, int index, int total) {
        float t = total <= 1 ? 0f : (float) index / (total - 1);
        if (g.rainbow) {
            float hue = ((float) index / Math.max(1, total) + g.phase) % 1f;
            if (hue < 0) hue += 1f;
            return Mth.m_14169_(hue, 0.75f, 1.0f) & 0x00FFFFFF;
        }
        int[] stops = g.stops;
        if (stops.length == 1) return stops[0];
        float scaled = t * (stops.length - 1);
        int seg = Math.min(stops.length - 2, (int) Math.floor(scaled));
        float local = scaled - seg;
        return lerp(stops[seg], stops[seg + 1], local);
    }

    private static int lerp(int a, int b, float t) {
        int r = (int) Mth.m_14179_(t, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int gg = (int) Mth.m_14179_(t, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int bb = (int) Mth.m_14179_(t, a & 0xFF, b & 0xFF);
        return r << 16 | gg << 8 | bb;
    }

    /** Map a–z to the small-caps glyphs; other characters pass through. */
    public static String smallCaps(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = Character.toLowerCase(text.charAt(k));
            int at = SMALL_FROM.indexOf(c);
            out.append(at >= 0 ? SMALL_TO.charAt(at) : text.charAt(k));
        }
        return out.toString();
    }
}
