package com.evsatec.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
 * A small markup language for styled single lines of text.
 *
 * <p>Grammar:</p>
 * <ul>
 *   <li>{@code &} or {@code §} + a vanilla formatting code: colors, k obfuscated,
 *       l bold, m strike, n underline, o italic, r reset. Applies even when tags
 *       are turned off.</li>
 *   <li>{@code &#RRGGBB} and {@code &x&R&R&G&G&B&B} hex colors.</li>
 *   <li>{@code <tag>...</tag>} tags: color names and hex, {@code <b>} {@code <i>}
 *       {@code <u>} {@code <st>} {@code <obf>}, {@code <sc>} small caps,
 *       {@code <font:name>}, {@code <gradient:A:B:...>}, {@code <rainbow:PHASE>},
 *       {@code <fx:...>} text effects, {@code <badge:...>} chips,
 *       {@code <img:...>} images, {@code <lang:key|fallback>} and
 *       {@code <reset>}.</li>
 *   <li>{@code \} before {@code <}, {@code &}, {@code §} or {@code \} makes it
 *       literal.</li>
 * </ul>
 *
 * <h3>Text effects</h3>
 * <p>{@code <fx:EFFECT:COLOR:COLOR:...:SPEED>} attaches an effect to its range.
 * One color is a solid; several make a gradient. Effects are {@code flow},
 * {@code wave}, {@code fire}, {@code pulse} and {@code shine}; {@code wave} and
 * {@code fire} fall back to a warm palette when no color is given.</p>
 *
 * <h3>Badges</h3>
 * <p>{@code <badge:TEXT|arg|arg|...>} renders one bold chip. Args may be given in
 * any order:</p>
 * <ul>
 *   <li>{@code t=} text colors, one is solid, several make a gradient</li>
 *   <li>{@code b=} border colors, defaults to {@code t}</li>
 *   <li>{@code bg=} background color</li>
 *   <li>{@code g=} the glow, defaults to the middle text stop</li>
 *   <li>{@code i=} an icon id</li>
 *   <li>{@code e=} comma-separated extras: {@code shine} {@code pulse}
 *       {@code sparkles} {@code embers} {@code flow}</li>
 *   <li>{@code s=} the animation speed</li>
 * </ul>
 */
public final class Markup {

    /**
     * One run of text under one {@link Style}.
     *
     * <p>{@link #langKey} makes the span translatable: {@code build} resolves it
     * through its {@code langs} lookup when given, and otherwise emits a
     * translatable component with {@link #text} as the fallback. Spans with no
     * key render {@link #text}.</p>
     */
    public static final class Span {
        public final String text;
        public final Style style;
        public final boolean translate;
        /** Lang key to try first, or null for a plain span. */
        @Nullable public final String langKey;
        /** Render this run small-capped; applied when the span is built. */
        final boolean smallCaps;
        /** Non-null means "spread the gradient across this span". */
        @Nullable final Gradient gradient;
        /** A finished component to splice in whole. */
        @Nullable final Component prebuilt;
        /** Effect metadata, or null for a static span. */
        @Nullable public final Fx fx;

        Span(String text, Style style, boolean translate, @Nullable String langKey,
             boolean smallCaps, @Nullable Gradient gradient) {
            this(text, style, translate, langKey, smallCaps, gradient, null, null);
        }

        Span(String text, Style style, boolean translate, @Nullable String langKey,
             boolean smallCaps, @Nullable Gradient gradient,
             @Nullable Component prebuilt) {
            this(text, style, translate, langKey, smallCaps, gradient, prebuilt, null);
        }

        Span(String text, Style style, boolean translate, @Nullable String langKey,
             boolean smallCaps, @Nullable Gradient gradient,
             @Nullable Component prebuilt, @Nullable Fx fx) {
            this.text = text;
            this.style = style;
            this.translate = translate;
            this.langKey = langKey;
            this.smallCaps = smallCaps;
            this.gradient = gradient;
            this.prebuilt = prebuilt;
            this.fx = fx;
        }

        /** True when the run should render small-capped. */
        public boolean smallCaps() {
            return smallCaps;
        }
    }

    /**
     * Effect parameters a span carries out of the markup layer: text effects,
     * badges and images.
     */
    public static final class Fx {
        /** Badge effect flags. */
        public static final int SHINE = 1, PULSE = 2, SPARKLES = 4, EMBERS = 8, FLOW = 16;

        /**
         * {@code flow wave fire pulse shine} for {@code <fx>}, {@code badge}
         * for a chip, {@code img} for an image.
         */
        public final String type;
        /** Text colors; one stop means solid. */
        public final int[] stops;
        public final int[] border;
        public final int background;
        public final int glow;
        /** Icon id to show in the chip, or "". */
        public final String icon;
        /** Label text for a badge, alt text for an image. */
        public final String label;
        public final int effects;
        public final float speed;
        /** Texture id of an image; path traversal is rejected at parse time. */
        public final String image;
        public final int frames;
        public final float fps;
        /** Rendered height in pixels. */
        public final int imgH;
        /** Rendered width in pixels. */
        public final int imgW;
        /** Vertical nudge in pixels. */
        public final int imgY;
        /** Smooth rather than nearest filtering. */
        public final boolean smooth;

        Fx(String type, int[] stops, int[] border, int background, int glow,
           String icon, String label, int effects, float speed) {
            this(type, stops, border, background, glow, icon, label, effects, speed,
                    "", 1, 0f, 0, 0, 0, false);
        }

        Fx(String type, int[] stops, int[] border, int background, int glow,
           String icon, String label, int effects, float speed,
           String image, int frames, float fps, int imgH, int imgW, int imgY, boolean smooth) {
            this.image = image;
            this.frames = frames;
            this.fps = fps;
            this.imgH = imgH;
            this.imgW = imgW;
            this.imgY = imgY;
            this.smooth = smooth;
            this.type = type;
            this.stops = stops;
            this.border = border;
            this.background = background;
            this.glow = glow;
            this.icon = icon;
            this.label = label;
            this.effects = effects;
            this.speed = speed;
        }

        public boolean badge() {
            return "badge".equals(type);
        }

        public boolean image() {
            return "img".equals(type);
        }

        public boolean has(int effect) {
            return (effects & effect) != 0;
        }
    }

    /** Gradient stops, or a rainbow with a phase. Spans share one by identity. */
    static final class Gradient {
        final int[] stops;
        final boolean rainbow;
        final float phase;

        Gradient(int[] stops, boolean rainbow, float phase) {
            this.stops = stops;
            this.rainbow = rainbow;
            this.phase = phase;
        }
    }

    public record Parsed(List<Span> spans, Style end, Cursor cursor) {}

    /**
     * Where a parse left off: open style state and any tags still waiting for
     * their close, so formatting can carry across lines.
     */
    public static final class Cursor {
        final State base;   // restored by reset
        final State state;  // live
        final Deque<Frame> frames;

        Cursor(State base, State state, Deque<Frame> frames) {
            this.base = base;
            this.state = state;
            this.frames = frames;
        }

        /** Start parsing from the front. */
        public static Cursor start(Style page) {
            State base = new State(page);
            return new Cursor(base, base.copy(), new ArrayDeque<>());
        }

        public Style style() {
            return state.style;
        }
    }

    /** A span styled by the cursor's open state, as the parser would make it. */
    public static Span span(String text, Cursor at, Style style, boolean translate, boolean gradient) {
        return new Span(text == null ? "" : text,
                at.state.verbatim > 0 ? keep(style) : style,
                translate && at.state.verbatim == 0, null, at.state.smallCaps,
                gradient ? at.state.gradient : null, null, gradient ? at.state.fx : null);
    }

    /** Snapshot of everything a tag can change. */
    private static final class State {
        Style style;
        int verbatim;
        boolean smallCaps;
        @Nullable Gradient gradient;
        @Nullable Fx fx;

        State(Style style) {
            this.style = style;
        }

        State copy() {
            State copy = new State(this.style);
            copy.verbatim = this.verbatim;
            copy.smallCaps = this.smallCaps;
            copy.gradient = this.gradient;
            copy.fx = this.fx;
            return copy;
        }
    }

    /** One open tag awaiting its close. Restoring the snapshot closes it. */
    private record Frame(String kind, State saved) {}

    private Markup() {}

    /** Parse one line starting from the empty style. */
    public static Parsed parse(String line) {
        return parse(line, Style.f_131099_, true);
    }

    /**
     * Parse one line from a base style.
     *
     * @param tags false suppresses {@code <tag>} spans and leaves the raw text
     *             literal, for when structured tags are not allowed. Legacy
     *             codes still apply.
     */
    public static Parsed parse(@Nullable String line, Style start, boolean tags) {
        return parse(line, Cursor.start(start), tags);
    }

    /**
     * Continue a parse where another line left off. {@code from} is the
     * previous line's {@link Parsed#cursor()}.
     */
    public static Parsed parse(@Nullable String line, Cursor from, boolean tags) {
        List<Span> spans = new ArrayList<>();
        State baseState = from.base;
        State state = from.state.copy();
        Deque<Frame> frames = new ArrayDeque<>(from.frames);
        if (line == null || line.isEmpty()) {
            return new Parsed(spans, state.style, new Cursor(baseState, state, frames));
        }

        StringBuilder buf = new StringBuilder();
        int n = line.length();
        for (int i = 0; i < n; ) {
            char c = line.charAt(i);

            // Escape: \ before something meaningful makes it literal.
            if (c == '\\' && i + 1 < n) {
                char next = line.charAt(i + 1);
                if (next == '<' || next == '&' || next == '§' || next == '\\') {
                    buf.append(next);
                    i += 2;
                    continue;
                }
            }

            // Legacy codes.
            if ((c == '&' || c == '§') && i + 1 < n) {
                int used = legacy(line, i, state, baseState);
                if (used > 0) {
                    flush(spans, buf, state);
                    applyLegacy(line, i, state, baseState);
                    i += used;
                    continue;
                }
            }

            if (tags && c == '<') {
                int close = line.indexOf('>', i + 1);
                if (close > i + 1 && close - i <= 256) {
                    String body = line.substring(i + 1, close);
                    State next = tag(body, spans, buf, state, baseState, frames);
                    if (next != null) {
                        state = next;
                        i = close + 1;
                        continue;
                    }
                }
                // Not markup: fall through and emit the bracket.
            }
            buf.append(c);
            i++;
        }
        flush(spans, buf, state);
        return new Parsed(spans, state.style, new Cursor(baseState, state, frames));
    }

    private static void flush(List<Span> spans, StringBuilder buf, State state) {
        if (buf.length() == 0) {
            return;
        }
        spans.add(new Span(buf.toString(),
                state.verbatim > 0 ? keep(state.style) : state.style,
                state.verbatim == 0, null, state.smallCaps, state.gradient, null, state.fx));
        buf.setLength(0);
    }

    // ---- Legacy & / § codes ----

    /** Characters this consumes (0 means not a valid code). */
    private static int legacy(String line, int i, State state, State baseState) {
        char code = Character.toLowerCase(line.charAt(i + 1));
        if (code == '#') {
            return i + 8 <= line.length() && isHex(line, i + 2, 6) ? 8 : 0;
        }
        if (code == 'x') {
            // &x&R&R&G&G&B&B form.
            if (i + 14 > line.length()) {
                return 0;
            }
            for (int k = 0; k < 6; k++) {
                char marker = line.charAt(i + 2 + k * 2);
                if (marker != '&' && marker != '§') {
                    return 0;
                }
                if (Character.digit(line.charAt(i + 3 + k * 2), 16) < 0) {
                    return 0;
                }
            }
            return 14;
        }
        return ChatFormatting.m_126645_(code) != null ? 2 : 0;
    }

    private static void applyLegacy(String line, int i, State state, State baseState) {
        char code = Character.toLowerCase(line.charAt(i + 1));
        if (code == '#' || code == 'x') {
            int rgb;
            if (code == '#') {
                rgb = Integer.parseInt(line.substring(i + 2, i + 8), 16);
            } else {
                StringBuilder hex = new StringBuilder();
                for (int k = 0; k < 6; k++) {
                    hex.append(line.charAt(i + 3 + k * 2));
                }
                rgb = Integer.parseInt(hex.toString(), 16);
            }
            // A legacy color drops decorations but keeps the font.
            state.style = Style.f_131099_.m_131150_(state.style.m_131192_())
                    .m_131148_(TextColor.m_131266_(rgb));
            state.gradient = null;
            state.fx = null;
            return;
        }
        ChatFormatting formatting = ChatFormatting.m_126645_(code);
        if (formatting == null) {
            return;
        }
        if (formatting == ChatFormatting.RESET) {
            state.style = baseState.style;
            state.gradient = null;
            state.fx = null;
            state.smallCaps = false;
        } else if (formatting.m_126664_()) {
            // A color code drops decorations but keeps the font.
            state.style = Style.f_131099_.m_131150_(state.style.m_131192_()).m_131140_(formatting);
            state.gradient = null;
            state.fx = null;
        } else {
            state.style = state.style.m_131157_(formatting);
        }
    }

    // ---- Tags ----

    /**
     * Apply one {@code <tag>}.
     *
     * @return the new state, null to emit the tag verbatim, or the same
     *         reference for tags that open nothing, like {@code <lang:>}.
     */
    @Nullable
    private static State tag(String raw, List<Span> spans, StringBuilder buf,
                             State state, State baseState, Deque<Frame> frames) {
        String body = raw.trim();
        if (body.isEmpty()) {
            return null;
        }

        if (body.charAt(0) == '/') {
            // A close pops back to the nearest open tag of its kind; a bare
            // </> pops the innermost one.
            String kind = body.length() == 1 ? "" : kindOf(body.substring(1));
            if (kind == null) {
                return null;
            }
            if (frames.isEmpty()) {
                return state;
            }
            flush(spans, buf, state);
            Frame target = null;
            if (kind.isEmpty()) {
                target = frames.pop();
            } else {
                for (Frame f : frames) {
                    if (f.kind.equals(kind)) {
                        target = f;
                        break;
                    }
                }
                if (target == null) {
                    return state; // Unmatched: ignore, keep formatting.
                }
                Frame popped;
                do {
                    popped = frames.pop();
                } while (popped != target && !frames.isEmpty());
            }
            return target.saved;
        }

        // Split name[:arg]. The arg keeps its case.
        String lower = body.toLowerCase(Locale.ROOT);
        String name = lower;
        String arg = "";
        int colon = lower.indexOf(':');
        if (colon >= 0) {
            name = lower.substring(0, colon);
            arg = body.substring(colon + 1).trim();
        }

        if (name.equals("reset")) {
            flush(spans, buf, state);
            State fresh = baseState.copy();
            fresh.verbatim = state.verbatim; // never reset mid <v> block
            return fresh;
        }

        if (name.equals("lang") || name.equals("")) {
            if (arg.isEmpty()) {
                return null;
            }
            flush(spans, buf, state);
            // lang:key|fallback splits on the first bar, so the fallback may
            // itself contain bars.
            int bar = arg.indexOf('|');
            String key = bar >= 0 ? arg.substring(0, bar).trim() : arg;
            String fallback = bar >= 0 ? arg.substring(bar + 1) : "";
            if (key.isEmpty()) {
                return null;
            }
            // Tint the fallback with the gradient's first stop.
            Style langStyle = state.style;
            if (state.gradient != null && !state.gradient.rainbow && state.gradient.stops.length > 0) {
                langStyle = state.style.m_131148_(TextColor.m_131266_(state.gradient.stops[0]));
            }
            spans.add(new Span(fallback, keep(langStyle),
                    false, key, state.smallCaps, state.gradient, null, state.fx));
            return state;
        }

        // Display-only tags; they never open a frame.
        if (name.equals("badge")) {
            Fx fx = badge(arg);
            if (fx == null) {
                return null;
            }
            flush(spans, buf, state);
            // Bold label; several text colors make it a gradient.
            Style base = keep(state.style.m_131136_(true));
            Gradient labelGradient = null;
            if (fx.stops.length > 1) {
                labelGradient = new Gradient(fx.stops, false, 0f);
            } else {
                base = base.m_131148_(TextColor.m_131266_(fx.stops[0]));
            }
            spans.add(new Span("[" + fx.label + "]", base,
                    false, null, false, labelGradient, null, fx));
            return state;
        }
        if (name.equals("img")) {
            Fx fx = image(arg);
            if (fx == null) {
                return null;
            }
            flush(spans, buf, state);
            spans.add(new Span(fx.label, keep(state.style), false, null,
                    false, null, null, fx));
            return state;
        }

        String kind = kindOf(body);
        if (kind == null) {
            return null;
        }

        State next = state.copy();
        switch (kind) {
            case "color" -> {
                Integer rgb = colorOf(body);
                if (rgb == null) {
                    return null;
                }
                next.style = next.style.m_131148_(TextColor.m_131266_(rgb));
                next.gradient = null;
                next.fx = null;
            }
            case "bold" -> next.style = next.style.m_131136_(true);
            case "italic" -> next.style = next.style.m_131155_(true);
            case "underlined" -> next.style = next.style.m_131162_(true);
            case "strikethrough" -> next.style = next.style.m_178522_(true);
            case "obfuscated" -> next.style = next.style.m_178524_(true);
            case "smallcaps" -> next.smallCaps = true;
            case "font" -> {
                ResourceLocation font = fontOf(arg);
                if (font == null) {
                    return null;
                }
                next.style = next.style.m_131150_(font);
            }
            case "v" -> next.verbatim++;
            case "gradient" -> {
                next.fx = null; // a gradient and an effect do not mix
                if (name.equals("rainbow")) {
                    float phase = 0f;
                    try {
                        if (!arg.isEmpty()) {
                            phase = Float.parseFloat(arg);
                        }
                    } catch (NumberFormatException ignored) {
                        // Bad arg, keep phase 0.
                    }
                    next.gradient = new Gradient(new int[0], true, phase);
                } else {
                    String[] parts = arg.split(":");
                    List<Integer> stops = new ArrayList<>();
                    for (String part : parts) {
                        Integer rgb = colorValue(part.trim());
                        if (rgb != null) {
                            stops.add(rgb);
                        }
                    }
                    if (stops.isEmpty()) {
                        return null;
                    }
                    if (stops.size() == 1) {
                        // A one-stop gradient is just a color.
                        next.style = next.style.m_131148_(TextColor.m_131266_(stops.get(0)));
                        next.gradient = null;
                    } else {
                        int[] arr = new int[stops.size()];
                        for (int k = 0; k < arr.length; k++) {
                            arr[k] = stops.get(k);
                        }
                        next.gradient = new Gradient(arr, false, 0f);
                    }
                }
            }
            case "fx" -> {
                Fx fx = textFx(arg);
                if (fx == null) {
                    return null;
                }
                next.fx = fx;
                if (fx.stops.length == 1) {
                    // One color: a solid color, the effect stays attached.
                    next.style = next.style.m_131148_(TextColor.m_131266_(fx.stops[0]));
                    next.gradient = null;
                } else {
                    next.gradient = new Gradient(fx.stops, false, 0f);
                }
            }
            default -> {
                return null;
            }
        }
        flush(spans, buf, state);
        frames.push(new Frame(kind, state.copy()));
        return next;
    }

    /** Canonical tag kind for a tag name, or null if unknown/display-only. */
    @Nullable
    private static String kindOf(String raw) {
        String s = raw.trim().toLowerCase(Locale.ROOT);
        int colon = s.indexOf(':');
        String name = colon >= 0 ? s.substring(0, colon) : s;
        if (name.startsWith("#") || name.equals("color") || name.equals("") || name.equals("colour")) {
            return "color";
        }
        ChatFormatting named = ChatFormatting.m_126657_(name);
        if (named != null && named.m_126664_()) {
            return "color";
        }
        // Color aliases colorValue understands.
        if (name.equals("grey") || name.equals("dark_grey") || name.equals("pink")
                || name.equals("purple") || name.equals("orange")) {
            return "color";
        }
        return switch (name) {
            case "b", "bold" -> "bold";
            case "i", "em", "italic" -> "italic";
            case "u", "underline", "underlined" -> "underlined";
            case "st", "strike", "strikethrough" -> "strikethrough";
            case "obf", "obfuscated", "magic" -> "obfuscated";
            case "sc", "smallcaps", "small_caps" -> "smallcaps";
            case "v", "value" -> "v";
            case "font" -> "font";
            case "fx" -> "fx";
            case "rainbow", "gradient" -> "gradient";
            // "lang" handled by the caller because it never opens a frame.
            default -> null;
        };
    }

    private static final Set<String> TEXT_FX = Set.of("flow", "wave", "fire", "pulse", "shine");
    private static final String SMALL_FROM = "abcdefghijklmnopqrstuvwxyz";
    private static final String SMALL_TO = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    /** {@code EFFECT:COLOR:...:SPEED}; colors and the speed may come in any order. */
    @Nullable
    private static Fx textFx(String arg) {
        String[] parts = arg.split(":");
        if (parts.length == 0) {
            return null;
        }
        String type = parts[0].trim().toLowerCase(Locale.ROOT);
        if (!TEXT_FX.contains(type)) {
            return null;
        }
        List<Integer> stops = new ArrayList<>();
        float speed = type.equals("wave") || type.equals("fire") ? 1.4f : 3f;
        for (int k = 1; k < parts.length; k++) {
            String p = parts[k].trim();
            // Only hex-shaped parts are tried as colors before numbers.
            Integer rgb = p.startsWith("#") || p.length() == 6 ? colorValue(p) : null;
            if (rgb != null) {
                stops.add(rgb);
                continue;
            }
            try {
                float v = Float.parseFloat(p);
                if (Float.isFinite(v)) {
                    speed = Math.max(0.2f, Math.min(30f, v));
                }
            } catch (NumberFormatException e) {
                Integer named = colorValue(p);
                if (named != null) {
                    stops.add(named);
                }
            }
        }
        if (stops.isEmpty()) {
            if (!type.equals("fire") && !type.equals("wave")) {
                return null;
            }
            // Warm default palette.
            stops.addAll(List.of(0xFFE27A, 0xFF8A1E, 0xFF3D3D));
        }
        return new Fx(type, ints(stops), new int[0], 0, stops.get(0), "", "", 0, speed);
    }

    /** {@code FILE|key=value|...}; null when the file is rejected. */
    @Nullable
    public static Fx image(String arg) {
        String[] parts = arg.split("\\|");
        if (parts.length == 0) {
            return null;
        }
        String file = parts[0].trim();
        if (!file.matches("[A-Za-z0-9_./:-]+") || file.contains("..")) {
            return null;
        }
        int frames = 1;
        float fps = 10f;
        int h = 8;
        int w = 0;
        int y = 0;
        boolean smooth = false;
        String alt = "";
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = parts[i].substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = parts[i].substring(eq + 1).trim();
            try {
                switch (key) {
                    case "frames", "f" -> frames = Math.max(1, Math.min(256, Integer.parseInt(value)));
                    case "fps" -> fps = Math.max(0f, Math.min(60f, Float.parseFloat(value)));
                    case "h" -> h = Math.max(1, Math.min(64, Integer.parseInt(value)));
                    case "w" -> w = Math.max(0, Math.min(256, Integer.parseInt(value)));
                    case "y" -> y = Math.max(-16, Math.min(16, Integer.parseInt(value)));
                    case "smooth" -> smooth = value.equals("1") || value.equalsIgnoreCase("true");
                    case "alt" -> alt = value.length() > 24 ? value.substring(0, 24) : value;
                    default -> {
                    }
                }
            } catch (NumberFormatException ignored) {
                // Bad number: keep the default.
            }
        }
        return new Fx("img", new int[] {0xFFFFFF}, new int[0], 0, 0xFFFFFF, "", alt, 0, 1f,
                file, frames, fps, h, w, y, smooth);
    }

    /** {@code LABEL|key=value|...}; null when the label is empty or too long. */
    @Nullable
    private static Fx badge(String arg) {
        String[] parts = arg.split("\\|");
        if (parts.length == 0) {
            return null;
        }
        String label = parts[0].trim();
        if (label.isEmpty() || label.length() > 24) {
            return null;
        }
        List<Integer> text = new ArrayList<>();
        List<Integer> border = new ArrayList<>();
        int background = 0x181820;
        Integer glow = null;
        String icon = "";
        int effects = 0;
        float speed = 2f;
        for (int k = 1; k < parts.length; k++) {
            String p = parts[k].trim();
            int eq = p.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = p.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = p.substring(eq + 1).trim();
            switch (key) {
                case "t", "text" -> colors(value, text);
                case "b", "border" -> colors(value, border);
                case "bg", "background" -> {
                    Integer rgb = colorValue(value);
                    if (rgb != null) {
                        background = rgb;
                    }
                }
                case "g", "glow" -> glow = colorValue(value);
                case "i", "icon" -> icon = value.toLowerCase(Locale.ROOT);
                case "e", "fx", "effects" -> {
                    for (String e : value.split(",")) {
                        switch (e.trim().toLowerCase(Locale.ROOT)) {
                            case "shine" -> effects |= Fx.SHINE;
                            case "pulse", "glow" -> effects |= Fx.PULSE;
                            case "sparkles", "sparkle", "stars" -> effects |= Fx.SPARKLES;
                            case "embers", "fire" -> effects |= Fx.EMBERS;
                            case "flow" -> effects |= Fx.FLOW;
                            default -> {
                            }
                        }
                    }
                }
                case "s", "speed" -> {
                    try {
                        float v = Float.parseFloat(value);
                        if (Float.isFinite(v)) {
                            speed = Math.max(0.2f, Math.min(30f, v));
                        }
                    } catch (NumberFormatException ignored) {
                        // Not a number: keep the default speed.
                    }
                }
                default -> {
                }
            }
        }
        if (text.isEmpty()) {
            text.add(0xFFD54A);
        }
        if (border.isEmpty()) {
            border.addAll(text);
        }
        return new Fx("badge", ints(text), ints(border), background,
                glow != null ? glow : text.get(text.size() / 2), icon, label, effects, speed);
    }

    private static void colors(String value, List<Integer> out) {
        for (String c : value.split(",")) {
            Integer rgb = colorValue(c.trim());
            if (rgb != null) {
                out.add(rgb);
            }
        }
    }

    private static int[] ints(List<Integer> list) {
        int[] arr = new int[list.size()];
        for (int k = 0; k < arr.length; k++) {
            arr[k] = list.get(k);
        }
        return arr;
    }

    /**
     * Color from a color tag body, forgiving about prefix and case:
     * {@code red}, {@code #f6a}, {@code color:#ff66aa} all work.
     */
    @Nullable
    private static Integer colorOf(String raw) {
        String body = raw.trim();
        String lower = body.toLowerCase(Locale.ROOT);
        int colon = lower.indexOf(':');
        if (lower.startsWith("#")) {
            return colorValue(body);
        }
        if (colon >= 0) {
            return colorValue(body.substring(colon + 1).trim());
        }
        return colorValue(lower);
    }

    /** Resolve a color name or 6- or 3-digit hex, with or without {@code #}, to RGB. */
    @Nullable
    static Integer colorValue(String raw) {
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        if (s.length() == 6 && isHex(s, 0, 6)) {
            return Integer.parseInt(s, 16);
        }
        if (s.length() == 3 && isHex(s, 0, 3)) {
            // #f0a: each digit doubles, how CSS reads short hex.
            int r = Character.digit(s.charAt(0), 16);
            int g = Character.digit(s.charAt(1), 16);
            int b = Character.digit(s.charAt(2), 16);
            return (r * 17 << 16) | (g * 17 << 8) | (b * 17);
        }
        switch (s) {
            case "grey" -> s = "gray";
            case "dark_grey" -> s = "dark_gray";
            case "pink" -> s = "light_purple";
            case "purple" -> {
                return 0xA34DFF;
            }
            case "orange" -> {
                return 0xFF8A1E;
            }
            default -> {
            }
        }
        ChatFormatting color = ChatFormatting.m_126657_(s);
        return color != null && color.m_126664_() && color.m_126665_() != null ? color.m_126665_() : null;
    }

    /** {@code <font:uniform>}, {@code <font:evsatec:logo>}, {@code <font:default>}. */
    @Nullable
    private static ResourceLocation fontOf(String arg) {
        String s = arg.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty() || s.equals("default")) {
            return new ResourceLocation("minecraft", "default");
        }
        // uniform is a minecraft font; a bare name goes under evsatec, a
        // namespaced one is taken as written.
        if (s.equals("uniform") || s.equals("")) {
            return new ResourceLocation("minecraft", s);
        }
        return ResourceLocation.m_135820_(s.indexOf(':') >= 0 ? s : "evsatec:" + s);
    }

    private static boolean isHex(String s, int from, int count) {
        if (from + count > s.length()) {
            return false;
        }
        for (int i = from; i < from + count; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    // ---- Building ----

    /** Build a component without translation or lang lookup. */
    public static MutableComponent build(Parsed parsed) {
        return build(parsed.spans(), null);
    }

    /**
     * Build a component, passing translatable text through {@code translator}
     * when it is given.
     */
    public static MutableComponent build(List<Span> spans,
            @Nullable UnaryOperator<String> translator) {
        return build(spans, translator, null);
    }

    /**
     * Build a component, resolving translatable spans through {@code langs}
     * (key, fallback to translated text or null) and translating plain text
     * through {@code translator}. Keys {@code langs} cannot resolve become
     * translatable components.
     */
    public static MutableComponent build(List<Span> spans,
            @Nullable UnaryOperator<String> translator,
            @Nullable BiFunction<String, String, String> langs) {
        // Resolve the display string per span once and reuse it for totals and
        // rendering, so the translator runs once per span.
        List<String> texts = new ArrayList<>(spans.size());
        // Marks lang spans whose key resolved.
        boolean[] resolved = new boolean[spans.size()];
        // Code points per gradient, summed over all its spans.
        Map<Gradient, Integer> totals = new IdentityHashMap<>();
        for (int i = 0; i < spans.size(); i++) {
            Span span = spans.get(i);
            String text = span.text;
            if (span.langKey != null) {
                String translated = langs == null ? null
                        : langs.apply(span.langKey, span.text);
                if (translated == null) {
                    texts.add("");
                    continue;
                }
                resolved[i] = true;
                text = span.smallCaps || span.gradient != null ? stripCodes(translated) : translated;
            } else if (translator != null && span.translate && !text.isBlank()) {
                text = translator.apply(text);
                if (text == null) {
                    text = span.text;
                }
            }
            // Small caps are applied to the text itself.
            if (span.smallCaps) {
                text = smallCaps(text);
            }
            texts.add(text);
            if (span.gradient != null) {
                totals.merge(span.gradient, text.codePointCount(0, text.length()), Integer::sum);
            }
        }
        // Consecutive code points of the same color share one child.
        Map<Gradient, Integer> done = new IdentityHashMap<>();
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < spans.size(); i++) {
            Span span = spans.get(i);
            if (span.prebuilt != null) {
                out.m_7220_(span.prebuilt);
                continue;
            }
            if (span.langKey != null && !resolved[i]) {
                // Unresolved key: leave it for the client to translate.
                MutableComponent resolved2 = span.text.isEmpty()
                        ? Component.m_237115_(span.langKey)
                        : Component.m_264568_(span.langKey, span.text);
                out.m_7220_(resolved2.m_130948_(span.style));
                continue;
            }
            String text = texts.get(i);
            if (text.isEmpty()) {
                continue;
            }
            if (span.gradient == null) {
                out.m_7220_(Component.m_237113_(text).m_130948_(span.style));
                continue;
            }
            int total = Math.max(1, totals.getOrDefault(span.gradient, 1));
            int at = done.getOrDefault(span.gradient, 0);
            StringBuilder run = new StringBuilder();
            int runColor = Integer.MIN_VALUE;
            int cp = 0;
            while (cp < text.length()) {
                int c = text.codePointAt(cp);
                int color = colorAt(span.gradient, at, total);
                if (color != runColor && run.length() > 0) {
                    out.m_7220_(Component.m_237113_(run.toString())
                            .m_130948_(span.style.m_131148_(TextColor.m_131266_(runColor))));
                    run.setLength(0);
                }
                runColor = color;
                run.appendCodePoint(c);
                cp += Character.charCount(c);
                at++;
            }
            if (run.length() > 0) {
                out.m_7220_(Component.m_237113_(run.toString())
                        .m_130948_(span.style.m_131148_(TextColor.m_131266_(runColor))));
            }
            done.put(span.gradient, at);
        }
        return out;
    }

    /** Drop §-codes: each § and the character after it. */
    public static String stripCodes(String text) {
        if (text.indexOf('§') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') {
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** One position along a gradient, endpoints included. */
    private static int colorAt(Gradient g, int index, int total) {
        float t = total <= 1 ? 0f : (float) index / (total - 1);
        if (g.rainbow) {
            float hue = ((float) index / Math.max(1, total) + g.phase) % 1f;
            if (hue < 0f) {
                hue += 1f;
            }
            // Saturation 0.75, full brightness.
            return Mth.m_14169_(hue, 0.75f, 1f) & 0xFFFFFF;
        }
        int[] s = g.stops;
        if (s.length == 1) {
            return s[0];
        }
        float scaled = t * (s.length - 1);
        int seg = Math.min(s.length - 2, (int) Math.floor(scaled));
        float local = scaled - seg;
        return lerp(s[seg], s[seg + 1], local);
    }

    private static int lerp(int a, int b, float t) {
        int r = (int) Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.m_14179_(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    /** Map letters to small-caps characters, pass the rest through. */
    public static String smallCaps(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            int at = SMALL_FROM.indexOf(c);
            out.append(at >= 0 ? SMALL_TO.charAt(at) : s.charAt(i));
        }
        return out.toString();
    }

    /** Escape text so {@link #parse} renders it literally. */
    public static String escape(@Nullable String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '<' || c == '&' || c == '§') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }

    // ---- <right> alignment ----

    /**
     * Split a line at {@code <right>}: left part then a right-aligned part.
     * The right part is null when there is no marker.
     */
    public static String[] splitRight(String line) {
        if (line == null) {
            return new String[] {"", null};
        }
        int at = line.toLowerCase(Locale.ROOT).indexOf("<right>");
        if (at < 0) {
            return new String[] {line, null};
        }
        return new String[] {line.substring(0, at), line.substring(at + "<right>".length())};
    }

    /**
     * Mark a style as verbatim by giving it an explicit non-obfuscated flag;
     * an obfuscated style is returned as is.
     */
    public static Style keep(Style style) {
        return style.m_131176_() ? style : style.m_178524_(Boolean.FALSE);
    }

    /** True for a style {@link #keep} produced. */
    public static boolean isKeep(Style style) {
        return !style.m_131176_() && !style.equals(style.m_178524_(null));
    }

    /** Wrap an already built component as a span. */
    public static Span component(Component component) {
        return new Span("", Style.f_131099_, false, null, false, null, component);
    }
}
