/*
 * Reads a style definition from loosely written JSON into a StyleDef. Bad fields fall back to
 * defaults or are clamped, and unusable timeline moments are dropped, with a warning added to an
 * optional problems list. Times are given in seconds and stored as ticks at 20 per second. Events
 * are cut to the style's total length and sorted by start. toJson and eventJson write the same
 * fields back in canonical form, fits and matches test form patterns, and the color helpers use
 * negative codes for dynamic colors that resolve turns into real RGB values at draw time.
 */
package com.evsatec.styles;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Definición de un estilo de transformación leída de JSON. El JSON es
 * deliberadamente laxo: campo malo → default y un aviso; momento malo →
 * se salta.
 */
public final class StyleDef {

    /**
     * parse keeps at most this many timeline moments; when one more object entry arrives it adds a
     * single warning and stops reading the timeline.
     */
    public static final int MAX_EVENTS = 96;
    /**
     * This is the upper bound used by every ticks() call on times. ticks() multiplies seconds by
     * 20, so 240 ticks is 12 seconds.
     */
    public static final int MAX_TICKS = 240; // 12 s tope de transformación

    /**
     * parseEvent drops any event whose lowercased type is not in this set and returns null.
     */
    public static final Set<String> TYPES = Set.of(
            "camera", "pose", "particles", "sprites", "fx", "aura",
            "flash", "shake", "title", "sound");
    /**
     * An unknown shape is not fatal: parseEvent warns and falls back to "ring".
     */
    public static final Set<String> SHAPES = Set.of("ring", "sphere", "spiral",
            "helix", "column", "burst", "rain", "orbit", "cone", "disc",
            "line", "wave", "point");
    /**
     * An unknown fx kind drops the whole event, unlike shapes and auras.
     */
    public static final Set<String> FX = Set.of("pillar", "charge", "barrier",
            "shockwave", "boom", "impact", "sparks", "ground", "dust_swirl",
            "puff", "zanzo", "debris", "rift");
    /**
     * An unknown aura kind is replaced by "gold" with a warning.
     */
    public static final Set<String> AURAS = Set.of("mui", "legend", "god",
            "blue", "wrath", "gold", "gogeta_blue", "silver", "rage");
    /**
     * parse replaces an unknown rarity with "rara" without adding any warning.
     */
    public static final Set<String> RARITIES = Set.of("comun", "rara",
            "epica", "legendaria", "mitica");

    /** Código especial para color dinámico del evento. */
    public static final int C_PRIMARY = -1;
    /**
     * All codes are negative. rgb, hex and resolve keep real colors within 0..0xFFFFFF, so a code
     * can never be mistaken for a parsed color. color and colorName map between these codes and
     * their names.
     */
    public static final int C_SECONDARY = -2;
    public static final int C_RAINBOW = -3;
    public static final int C_FORM = -4;

    // ---- ficha ----
    public String id = "";
    public String name = "";
    public String description = "";
    public String rarity = "rara";
    public String icon = "minecraft:nether_star";
    /**
     * parse clamps the price to 0..10,000,000, and a non-numeric price becomes 0.
     */
    public long price;
    /** Qué forma usa el estilo: un patrón por entrada (ver matches). */
    public List<String> forms = new ArrayList<>();
    /**
     * Colors are 24-bit RGB with no alpha byte.
     */
    public int primary = 0xFFD54F;
    public int secondary = 0xFFFFFF;
    public boolean formAura;
    /** Duración total de la transformación. */
    public int ticks = 80;
    /** Ventana del corte corto, en la misma línea de tiempo. */
    public int shortStart;
    /**
     * parse keeps shortStart + shortTicks within ticks.
     */
    public int shortTicks = 24;

    /**
     * After parse, every event has at < ticks and end() <= ticks, and the list is sorted by at.
     */
    public final List<Ev> events = new ArrayList<>();

    /**
     * One flat record serves every event type. parseEvent and eventJson touch only the fields of
     * its type, and all other fields keep their defaults.
     */
    public static final class Ev {
        public String type = "";
        /**
         * at is the start tick and dur the length in ticks, both relative to the start of the
         * transformation.
         */
        public int at;
        public int dur;
        public boolean everyone;
        // camera
        public Cam from = new Cam();
        public Cam to = new Cam();
        public String ease = "in_out";
        // pose
        public String anim = "";
        public String fallback = "";
        public boolean hold = true;
        public boolean stop;
        // particles / sprites (flujo continuo)
        public String shape = "ring";
        public String particle = "dust";
        public String texture = ""; // namespace:path — sprites (y partículas opcionales)
        /**
         * This holds either a C_* code or a 24-bit RGB value, turned into a real color by resolve.
         */
        public int color = C_PRIMARY;
        public int color2 = C_SECONDARY;
        public float size = 1f;
        public int count = 16;
        public float radius = 1.2f;
        public float height = 2f;
        public float y;
        public float speed = 0.05f;
        public float spin;
        /**
         * every is clamped by parseEvent to 1..40.
         */
        public int every = 2;
        public boolean glow = true;
        public float rise, gravity; // vuelo de las partículas emitidas
        /**
         * life is a length in ticks, clamped to 2..200 when parsed.
         */
        public int life = 20;
        // fx / aura
        public String kind = "";
        public float power = 1f;
        // title
        public String text = "";
        public String sub = "";
        public String style = "impact"; // impact | elegant | glitch
        // sound
        public String sound = "";
        public float volume = 1f;
        public float pitch = 1f;

        /**
         * A negative dur counts as zero. For example, at = 30 and dur = 20 gives an end of 50.
         */
        public int end() {
            return at + Math.max(0, dur);
        }
    }

    /**
     * This is one camera keyframe. fov is a multiplier clamped to 0.3..1.8 by cam().
     */
    public static final class Cam {
        public float distance = 3.5f;
        public float height = 1.4f;
        public float angle = 25f;
        public float look = 1.3f;
        public float fov = 1f; // multiplicador
        public float roll;

        /**
         * A copy is needed because cam() writes into the Cam it receives. Building "to" on a copy
         * keeps edits to "to" from changing "from".
         */
        Cam copy() {
            Cam c = new Cam();
            c.distance = distance;
            c.height = height;
            c.angle = angle;
            c.look = look;
            c.fov = fov;
            c.roll = roll;
            return c;
        }
    }

    // ---------------- parse laxo ----------------

    @Nullable
    public static StyleDef parse(JsonObject o, @Nullable List<String> problems) {
        // parse returns null only when the id is empty after cleaning. Every other bad field falls
        // back to a default or is clamped.
        StyleDef d = new StyleDef();
        // cleanId turns, for example, " Gold Rush!" into "gold_rush_".
        d.id = cleanId(str(o, "id", ""));
        if (d.id.isEmpty()) {
            if (problems != null) problems.add("sin \"id\"");
            return null;
        }
        // The display name falls back to the id and is cut to 48 characters.
        d.name = clip(str(o, "name", d.id), 48);
        d.description = clip(str(o, "description", ""), 240);
        d.rarity = str(o, "rarity", "rara").toLowerCase(Locale.ROOT);
        if (!RARITIES.contains(d.rarity)) d.rarity = "rara";
        d.icon = clip(str(o, "icon", "minecraft:nether_star"), 80);
        d.price = Math.max(0L, Math.min(10_000_000L, lng(o, "price", 0L)));
        JsonArray forms = o.has("forms") && o.get("forms").isJsonArray()
                ? o.getAsJsonArray("forms") : null;
        if (forms != null) for (JsonElement e : forms) {
            // Non-primitive entries are skipped. Patterns are trimmed and lowercased, while
            // matches compares them to race, group and form case-sensitively.
            if (e.isJsonPrimitive()) d.forms.add(e.getAsString().trim().toLowerCase(Locale.ROOT));
        }
        d.forms.removeIf(String::isEmpty);
        // With no usable pattern left the style falls back to "*", which matches every form, so
        // forms is never empty.
        if (d.forms.isEmpty()) d.forms.add("*");

        // A missing or non-object "colors" becomes an empty object, so each color falls back to
        // its default.
        JsonObject colors = o.has("colors") && o.get("colors").isJsonObject()
                ? o.getAsJsonObject("colors") : new JsonObject();
        d.primary = rgb(str(colors, "primary", "#FFD54F"), 0xFFD54F);
        d.secondary = rgb(str(colors, "secondary", "#FFFFFF"), 0xFFFFFF);
        d.formAura = bool(colors, "formAura", false);

        // Tiempos en segundos, grano al tick.
        d.ticks = ticks(o, "seconds", 4f, 10, MAX_TICKS);
        // This is clamped after the total is known. For example, with ticks = 80 and shortStart =
        // 5 s (100 ticks) the result is 79.
        d.shortStart = Math.min(d.ticks - 1, ticks(o, "shortStart", 0f, 0, MAX_TICKS));
        // shortSeconds is first capped at 100 ticks (5 s) and then at the time left after
        // shortStart. The default of 1.2 s gives 24 ticks, but with ticks = 80 and shortStart = 79
        // only 1 tick remains.
        d.shortTicks = Math.min(d.ticks - d.shortStart, ticks(o, "shortSeconds", 1.2f, 0, 100));

        JsonArray tl = o.has("timeline") && o.get("timeline").isJsonArray()
                ? o.getAsJsonArray("timeline") : new JsonArray();
        // i counts every array entry, including skipped non-objects, so warnings name each moment
        // by its 1-based position in the JSON.
        int i = 0;
        for (JsonElement e : tl) {
            i++;
            if (!e.isJsonObject()) continue;
            // The cap is checked before parsing. Once MAX_EVENTS events are kept, the next object
            // entry stops the loop even if it would have been dropped.
            if (d.events.size() >= MAX_EVENTS) {
                if (problems != null) problems.add("mas de " + MAX_EVENTS + " momentos: el resto no se usa");
                break;
            }
            Ev ev = parseEvent(e.getAsJsonObject(), problems, "momento " + i);
            if (ev == null) continue;
            // Momento que empieza después del final: no aparecería jamás.
            if (ev.at >= d.ticks) {
                if (problems != null) problems.add("momento " + i + " (" + ev.type
                        + ") empieza despues del final (seconds): no se usa");
                continue;
            }
            // The duration is cut so the event ends by the total length. For example, with ticks =
            // 80, at = 70 and dur = 30, dur becomes 10.
            ev.dur = Math.min(ev.dur, d.ticks - ev.at);
            d.events.add(ev);
        }
        // List.sort is stable, so events with the same start keep their JSON order.
        d.events.sort((a, b) -> Integer.compare(a.at, b.at));
        return d;
    }

    /** Emisores continuos de partículas/sprites (hasta 8): empiezan en 0 y no terminan. */
    public static List<Ev> parseEmitters(@Nullable JsonArray arr, @Nullable List<String> problems) {
        // Never returns null: a null array gives an empty list.
        List<Ev> out = new ArrayList<>();
        if (arr == null) return out;
        for (JsonElement e : arr) {
            // Entries after the eighth kept emitter are skipped silently, as are non-object
            // entries.
            if (!e.isJsonObject() || out.size() >= 8) continue;
            JsonObject o = e.getAsJsonObject();
            // This adds "type" to the caller's JSON object itself. A texture implies sprites, and
            // anything else is treated as particles.
            if (!o.has("type")) o.addProperty("type", o.has("texture") ? "sprites" : "particles");
            Ev ev = parseEvent(o, problems, "emisor");
            // Events of any other valid type are dropped here without a warning of their own.
            if (ev == null || (!"particles".equals(ev.type) && !"sprites".equals(ev.type))) continue;
            ev.at = 0;
            // This dur makes the emitter effectively endless. at + dur cannot overflow in end(),
            // and it is above the Integer.MAX_VALUE / 8 threshold, so eventJson omits "seconds"
            // for emitters.
            ev.dur = Integer.MAX_VALUE / 4;
            out.add(ev);
        }
        return out;
    }

    @Nullable
    private static Ev parseEvent(JsonObject o, @Nullable List<String> problems, String where) {
        Ev ev = new Ev();
        ev.type = str(o, "type", "").toLowerCase(Locale.ROOT);
        if (!TYPES.contains(ev.type)) {
            if (problems != null) problems.add(where + ": tipo desconocido \"" + ev.type + "\"");
            return null;
        }
        ev.at = ticks(o, "at", 0f, 0, MAX_TICKS);
        // The default length depends on the type through defaultSeconds; pose and sound default to
        // 0 ticks.
        ev.dur = ticks(o, "seconds", defaultSeconds(ev.type), 0, MAX_TICKS);
        ev.everyone = bool(o, "everyone", false);

        switch (ev.type) {
            case "camera" -> {
                // "from" starts from a fresh Cam, so missing fields take the Cam defaults. "to"
                // starts from a copy of "from", so it inherits every field it omits, and with no
                // "to" the camera stays still.
                ev.from = cam(o.has("from") && o.get("from").isJsonObject()
                        ? o.getAsJsonObject("from") : new JsonObject(), new Cam());
                ev.to = o.has("to") && o.get("to").isJsonObject()
                        ? cam(o.getAsJsonObject("to"), ev.from.copy()) : ev.from.copy();
                ev.ease = str(o, "ease", "in_out").toLowerCase(Locale.ROOT);
                // Any unknown easing is silently replaced by "in_out".
                if (!Set.of("linear", "in", "out", "in_out").contains(ev.ease)) ev.ease = "in_out";
                // Camera moves last at least one tick.
                ev.dur = Math.max(1, ev.dur);
            }
            case "pose" -> {
                ev.anim = clip(str(o, "anim", ""), 96);
                ev.fallback = clip(str(o, "fallback", ""), 96);
                ev.hold = bool(o, "hold", true);
                ev.stop = bool(o, "stop", false);
                // A pose with no anim is accepted only as a stop.
                if (ev.anim.isEmpty() && !ev.stop) {
                    if (problems != null) problems.add(where + ": pose sin \"anim\"");
                    return null;
                }
            }
            case "particles", "sprites" -> {
                ev.shape = str(o, "shape", "ring").toLowerCase(Locale.ROOT);
                if (!SHAPES.contains(ev.shape)) {
                    if (problems != null) problems.add(where + ": forma desconocida \"" + ev.shape + "\" (se usa ring)");
                    ev.shape = "ring";
                }
                ev.particle = clip(str(o, "particle", "dust").toLowerCase(Locale.ROOT), 80);
                ev.texture = clip(str(o, "texture", ""), 120);
                // Sprites need a texture, while for particles the texture is optional.
                if ("sprites".equals(ev.type) && ev.texture.isEmpty()) {
                    if (problems != null) problems.add(where + ": sprites sin \"texture\"");
                    return null;
                }
                ev.color = color(str(o, "color", "primary"));
                ev.color2 = color(str(o, "color2", "secondary"));
                // The default size is smaller for sprites (0.35) than for particles (1).
                ev.size = flt(o, "size", "sprites".equals(ev.type) ? 0.35f : 1f, 0.05f, 8f);
                // The value is read as a float and then truncated, so a count of 3.7 becomes 3.
                ev.count = (int) flt(o, "count", 16, 1, 200);
                ev.radius = flt(o, "radius", 1.2f, 0f, 24f);
                ev.height = flt(o, "height", 2f, 0f, 48f);
                ev.y = flt(o, "y", 0f, -4f, 24f);
                ev.speed = flt(o, "speed", 0.05f, 0f, 4f);
                ev.spin = flt(o, "spin", 0f, -2000f, 2000f);
                ev.every = (int) flt(o, "every", 2, 1, 40);
                ev.glow = bool(o, "glow", true);
                ev.rise = flt(o, "rise", 0f, -4f, 4f);
                ev.gravity = flt(o, "gravity", 0f, -1f, 1f);
                // life is given in seconds. The default of 1 s gives 20 ticks, and ticks() caps
                // the input at 10 s (200 ticks).
                ev.life = ticks(o, "life", 1f, 2, 200);
            }
            case "fx" -> {
                ev.kind = str(o, "kind", "").toLowerCase(Locale.ROOT);
                if (!FX.contains(ev.kind)) {
                    if (problems != null) problems.add(where + ": efecto desconocido \"" + ev.kind + "\"");
                    return null;
                }
                ev.color = color(str(o, "color", "primary"));
                ev.power = flt(o, "power", 1f, 0.1f, 24f);
                ev.y = flt(o, "y", 0f, -4f, 24f);
                ev.count = (int) flt(o, "count", 20, 1, 120);
                // fx, aura, flash and shake events all last at least one tick.
                ev.dur = Math.max(1, ev.dur);
            }
            case "aura" -> {
                ev.kind = str(o, "kind", "gold").toLowerCase(Locale.ROOT);
                if (!AURAS.contains(ev.kind)) {
                    if (problems != null) problems.add(where + ": aura desconocida \"" + ev.kind + "\" (se usa gold)");
                    ev.kind = "gold";
                }
                ev.power = flt(o, "power", 1f, 0.2f, 3f);
                ev.dur = Math.max(1, ev.dur);
            }
            case "flash" -> {
                ev.color = color(str(o, "color", "#FFFFFF"));
                ev.power = flt(o, "power", 0.8f, 0f, 1f);
                ev.dur = Math.max(1, ev.dur);
            }
            case "shake" -> {
                ev.power = flt(o, "power", 1f, 0f, 4f);
                ev.dur = Math.max(1, ev.dur);
            }
            case "title" -> {
                ev.text = clip(str(o, "text", "{form}"), 48);
                ev.sub = clip(str(o, "sub", ""), 64);
                ev.color = color(str(o, "color", "primary"));
                ev.style = str(o, "style", "impact").toLowerCase(Locale.ROOT);
                if (!Set.of("impact", "elegant", "glitch").contains(ev.style)) ev.style = "impact";
                // Titles last at least 10 ticks (half a second) even when "seconds" is 0.
                ev.dur = Math.max(10, ev.dur);
            }
            case "sound" -> {
                ev.sound = clip(str(o, "sound", ""), 120);
                ev.volume = flt(o, "volume", 1f, 0f, 4f);
                ev.pitch = flt(o, "pitch", 1f, 0.5f, 2f);
                // The volume and pitch are read first, but the event is still dropped if it has no
                // sound id.
                if (ev.sound.isEmpty()) {
                    if (problems != null) problems.add(where + ": sound sin \"sound\"");
                    return null;
                }
            }
        }
        return ev;
    }

    /**
     * The default case gives 0 seconds and covers pose and sound.
     */
    private static float defaultSeconds(String type) {
        return switch (type) {
            case "camera" -> 2f;
            case "particles", "sprites" -> 1f;
            case "fx", "aura" -> 1.5f;
            case "flash" -> 0.35f;
            case "shake" -> 0.5f;
            case "title" -> 2.5f;
            default -> 0f;
        };
    }

    /**
     * cam writes into base and returns it. Each missing field keeps base's value, and each given
     * field is clamped to its range.
     */
    private static Cam cam(JsonObject o, Cam base) {
        Cam c = base;
        c.distance = flt(o, "distance", c.distance, 0.6f, 24f);
        c.height = flt(o, "height", c.height, -2f, 24f);
        c.angle = flt(o, "angle", c.angle, -1440f, 1440f);
        c.look = flt(o, "look", c.look, -1f, 6f);
        c.fov = flt(o, "fov", c.fov, 0.3f, 1.8f);
        c.roll = flt(o, "roll", c.roll, -60f, 60f);
        return c;
    }

    // ---------------- json canónico ----------------

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("description", description);
        o.addProperty("rarity", rarity);
        o.addProperty("icon", icon);
        o.addProperty("price", price);
        JsonArray f = new JsonArray();
        for (String s : forms) f.add(s);
        o.add("forms", f);
        JsonObject c = new JsonObject();
        c.addProperty("primary", hex(primary));
        c.addProperty("secondary", hex(secondary));
        c.addProperty("formAura", formAura);
        o.add("colors", c);
        o.addProperty("seconds", ticks / 20f);
        o.addProperty("shortStart", shortStart / 20f);
        o.addProperty("shortSeconds", shortTicks / 20f);
        JsonArray tl = new JsonArray();
        for (Ev ev : events) tl.add(eventJson(ev));
        o.add("timeline", tl);
        return o;
    }

    /**
     * This writes only the fields that parseEvent reads for ev.type, with colors in named or
     * "#RRGGBB" form through colorName.
     */
    public static JsonObject eventJson(Ev ev) {
        JsonObject o = new JsonObject();
        o.addProperty("type", ev.type);
        o.addProperty("at", ev.at / 20f);
        // The threshold is below the Integer.MAX_VALUE / 4 used for emitters, so endless emitters
        // are written without "seconds".
        if (ev.dur < Integer.MAX_VALUE / 8) o.addProperty("seconds", ev.dur / 20f);
        if (ev.everyone) o.addProperty("everyone", true);
        switch (ev.type) {
            case "camera" -> {
                o.add("from", camJson(ev.from));
                o.add("to", camJson(ev.to));
                o.addProperty("ease", ev.ease);
            }
            case "pose" -> {
                o.addProperty("anim", ev.anim);
                if (!ev.fallback.isEmpty()) o.addProperty("fallback", ev.fallback);
                o.addProperty("hold", ev.hold);
                if (ev.stop) o.addProperty("stop", true);
            }
            case "particles", "sprites" -> {
                o.addProperty("shape", ev.shape);
                o.addProperty("particle", ev.particle);
                if (!ev.texture.isEmpty()) o.addProperty("texture", ev.texture);
                o.addProperty("color", colorName(ev.color));
                o.addProperty("color2", colorName(ev.color2));
                o.addProperty("size", ev.size);
                o.addProperty("count", ev.count);
                o.addProperty("radius", ev.radius);
                o.addProperty("height", ev.height);
                o.addProperty("y", ev.y);
                o.addProperty("speed", ev.speed);
                o.addProperty("spin", ev.spin);
                o.addProperty("every", ev.every);
                o.addProperty("glow", ev.glow);
                o.addProperty("rise", ev.rise);
                o.addProperty("gravity", ev.gravity);
                // life is written in seconds, matching how it is parsed.
                o.addProperty("life", ev.life / 20f);
            }
            case "fx" -> {
                o.addProperty("kind", ev.kind);
                o.addProperty("color", colorName(ev.color));
                o.addProperty("power", ev.power);
                o.addProperty("y", ev.y);
                o.addProperty("count", ev.count);
            }
            case "aura" -> {
                o.addProperty("kind", ev.kind);
                o.addProperty("power", ev.power);
            }
            case "flash" -> {
                o.addProperty("color", colorName(ev.color));
                o.addProperty("power", ev.power);
            }
            case "shake" -> o.addProperty("power", ev.power);
            case "title" -> {
                o.addProperty("text", ev.text);
                o.addProperty("sub", ev.sub);
                o.addProperty("color", colorName(ev.color));
                o.addProperty("style", ev.style);
            }
            case "sound" -> {
                o.addProperty("sound", ev.sound);
                o.addProperty("volume", ev.volume);
                o.addProperty("pitch", ev.pitch);
            }
            // An event of any other type gets only the common fields.
            default -> { }
        }
        return o;
    }

    private static JsonObject camJson(Cam c) {
        JsonObject o = new JsonObject();
        o.addProperty("distance", c.distance);
        o.addProperty("height", c.height);
        o.addProperty("angle", c.angle);
        o.addProperty("look", c.look);
        o.addProperty("fov", c.fov);
        o.addProperty("roll", c.roll);
        return o;
    }

    // ---------------- coincidencia ----------------

    /** ¿Este estilo entra en la forma dada? (ver matches) */
    public boolean fits(String race, String group, String form) {
        // Returns true if any pattern in forms matches. An empty forms list gives false, but parse
        // always leaves at least "*".
        for (String f : forms) if (matches(f, race, group, form)) return true;
        return false;
    }

    /**
     * Patrón de forma: "*", "raza:", "raza:*", "raza:grupo.*", "raza:grupo.forma",
     * "grupo.forma", un prefijo con "*" final, o la forma pelada.
     */
    public static boolean matches(String pattern, String race, String group, String form) {
        // Here is how each form is handled. "saiyan:" and "saiyan:*" accept any form of race
        // saiyan. "saiyan:ssj.blue" needs race saiyan, group ssj and form blue. "ssj.*" checks
        // only the group, whatever the race.
        String p = pattern;
        if ("*".equals(p)) return true;
        int colon = p.indexOf(':');
        if (colon >= 0) {
            if (!p.substring(0, colon).equals(race)) return false;
            p = p.substring(colon + 1);
            if (p.isEmpty() || "*".equals(p)) return true;
        }
        // After the race prefix is removed, a dot splits the rest into group and form. The form
        // part may be "*" but not a prefix pattern.
        int dot = p.indexOf('.');
        if (dot >= 0) {
            String g = p.substring(0, dot);
            String f = p.substring(dot + 1);
            return g.equals(group) && ("*".equals(f) || f.equals(form));
        }
        // Comodín de prefijo: "legendary_*" cubre todas las formas que
        // empiezan por "legendary_" (legendary_grow, legendary_shrink, ...).
        if (p.endsWith("*")) return form.startsWith(p.substring(0, p.length() - 1));
        // A bare form name must match exactly, for any race and group.
        return p.equals(form);
    }

    // ---------------- colores ----------------

    /** Id seguro: [a-z0-9_], hasta 32 caracteres. */
    public static String cleanId(String s) {
        // A null input gives "". Each character outside a-z, 0-9 and _ becomes "_", so "Épica-1"
        // becomes "_pica_1".
        String id = s == null ? "" : s.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]", "_");
        return id.length() > 32 ? id.substring(0, 32) : id;
    }

    /**
     * An empty string means primary. English and Spanish names map to the C_* codes, and anything
     * else is parsed as hex with white as the fallback.
     */
    public static int color(String s) {
        String c = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        return switch (c) {
            case "primary", "principal", "" -> C_PRIMARY;
            case "secondary", "secundario" -> C_SECONDARY;
            case "rainbow", "arcoiris" -> C_RAINBOW;
            case "form", "forma" -> C_FORM;
            default -> rgb(c, 0xFFFFFF);
        };
    }

    /**
     * This is the inverse of color: codes become names and real colors become "#RRGGBB".
     */
    public static String colorName(int c) {
        return switch (c) {
            case C_PRIMARY -> "primary";
            case C_SECONDARY -> "secondary";
            case C_RAINBOW -> "rainbow";
            case C_FORM -> "form";
            default -> hex(c);
        };
    }

    /**
     * An optional "#" and then an optional "0x" are stripped, and exactly six hex digits must
     * remain. "#FFF" and "red" return the fallback.
     */
    public static int rgb(String s, int fallback) {
        if (s == null) return fallback;
        String t = s.trim();
        if (t.startsWith("#")) t = t.substring(1);
        if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
        if (t.length() != 6) return fallback;
        try { return Integer.parseInt(t, 16) & 0xFFFFFF; } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * The value is masked to 24 bits and zero padded, so 0x00FF00 becomes "#00FF00".
     */
    public static String hex(int rgb) {
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /** Resuelve C_* a un color concreto según los colores del estilo/forma. */
    public static int resolve(int c, int primary, int secondary, int form, float t) {
        return switch (c) {
            case C_PRIMARY -> primary;
            case C_SECONDARY -> secondary;
            case C_FORM -> form;
            case C_RAINBOW -> Color.HSBtoRGB((t / 40f) % 1f, 0.75f, 1f) & 0xFFFFFF;
            default -> c & 0xFFFFFF;
        };
    }

    // ---------------- helpers json laxos ----------------

    private static String clip(String s, int max) {
        // Cuts s to at most max characters, and s must not be null.
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * A missing key, a non-primitive value or a failed conversion gives def. A number or boolean
     * is returned as its text.
     */
    private static String str(JsonObject o, String k, String def) {
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * A value that cannot be read as a long, such as a non-numeric string, gives def.
     */
    private static long lng(JsonObject o, String k, long def) {
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * A missing or unreadable value, NaN or an infinity becomes def, and the result is then
     * clamped to min..max.
     */
    private static float flt(JsonObject o, String k, float def, float min, float max) {
        float v = def;
        try {
            if (o.has(k) && o.get(k).isJsonPrimitive()) v = o.get(k).getAsFloat();
        } catch (RuntimeException ignored) {
        }
        if (!Float.isFinite(v)) v = def;
        return Math.max(min, Math.min(max, v));
    }

    /** Segundos del JSON → ticks (grano al tick, tope max). */
    private static int ticks(JsonObject o, String k, float defSec, int min, int max) {
        float s = flt(o, k, defSec, 0f, max / 20f);
        return Math.max(min, Math.min(max, Math.round(s * 20f)));
    }
}
