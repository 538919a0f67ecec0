/*
 * Turns a realm's JSON object into a mutable RealmDef, and turns a RealmDef back into JSON. parse
 * reads each key through the helpers at the end of the class, which fall back to a default when a
 * key is missing, has the wrong type or is not finite, and then clamp the value to a fixed range.
 * Problems go into an optional list, and parsing goes on after them. Only an empty id makes parse
 * give up. uniforms flattens a Look into named float arrays for a shader. textures lists the
 * texture names that carry no namespace, and toJson writes the fields back under the keys parse
 * reads.
 */
package com.evsatec.realms;

import com.evsatec.styles.StyleDef;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Reinos: zonas con look propio, suelo, cupula, props, emisores y sonido.
 *
 * <p>Reutiliza los parsers de {@link StyleDef} para emisores y colores. El JSON pide:
 *
 * <pre>
 * {
 *   "id": "bosque", "name": "El Bosque",
 *   "radius": 5, "feather": 2.5, "center_y": 1.5, "shape": "sphere",
 *   "colors": { "primary": "#000000", "secondary": "#000000" },
 *   "look": { ... },
 *   "ground": [ { "texture": "dbgal:bosque_suelo", "radius": 4, "spin": 30 }, ... ],
 *   "dome": { "texture": "dbgal:noche_cupula", "spin": -2, "alpha": 0.6, "tiles_u": 4 },
 *   "props": [ { "item": "minecraft:lantern", "count": 6, "radius": 4, "bob": 0.3 } ],
 *   "emitters": [ ... ],
 *   "sound": { "sound": "minecraft:block.beacon.ambient", "every": 5 }
 * }
 * </pre>
 */
public final class RealmDef {

    /** Maximos de capas de suelo, props y emisores por reino. */
    public static final int MAX_GROUND = 4;
    /**
     * parse enforces these caps by skipping array entries once a list is full; skipped ground and
     * prop entries produce no problem message.
     */
    public static final int MAX_PROPS = 6;
    public static final int MAX_EMITTERS = 12;

    /**
     * Unknown tones are replaced by "color" in look(). uniforms sends each tone as an index: color
     * 0, mono 1, duotone 2, tritone 3, invert 4.
     */
    public static final Set<String> TONES = Set.of(
            "color", "mono", "duotone", "tritone", "invert");
    /**
     * Unknown modes fall back to "multiply" in look(). uniforms sends each mode as an index:
     * multiply 0, add 1, replace 2, top 3.
     */
    public static final Set<String> OVERLAY_MODES = Set.of(
            "multiply", "add", "replace", "top");

    /**
     * parse runs the raw id through StyleDef.cleanId and returns null when the result is empty, so
     * a parsed realm never has an empty id.
     */
    public String id = "";
    /**
     * When "name" is absent, parse uses the cleaned id, cut to 48 characters.
     */
    public String name = "";

    // === ESCENARIO ===
    /** Radio de la zona. */
    public float radius = 2.5f;
    /** Altura del centro de la zona. */
    public float centerY = 1.0f;
    /** Transicion suave en el borde de la zona. */
    public float feather = 0.8f;
    /** Forma del volumen: false = esfera, true = columna (cilindro). */
    public boolean column = false;
    /** Alto de la zona. */
    public float height = 4.0f;
    /** Duracion de la animacion de entrada. */
    public float grow = 0.6f;
    /** Duracion del desvanecido al salir. */
    public float fade = 0.6f;

    // === IDENTIDAD DE COLOR ===
    /** Colores primario y secundario del reino. */
    public int primary = 0xFFFFFF;
    /**
     * Colors are packed 0xRRGGBB ints. parse overwrites them only when a "colors" object is
     * present, and toJson always writes them as hex.
     */
    public int secondary = 0x9E9E9E;

    // === LOOK ===
    @Nullable
    public Look look;

    /** Overlays de suelo apilados. */
    public final List<Ground> ground = new ArrayList<>();
    /** Cupula que rodea la zona. */
    @Nullable
    public Dome dome;
    /** Items decorativos con bob/spin. */
    public final List<Prop> props = new ArrayList<>();
    /** Emisores de particulas (formato de los estilos). */
    public final List<StyleDef.Ev> emitters = new ArrayList<>();
    /** Sonido ambiental periodico (opcional). */
    @Nullable
    public Ambient sound;

    /** Grade del reino. */
    public static final class Look {
        /**
         * A zero usually means the effect is off. For sky, rim and volume, look() uses nonzero
         * defaults (amount 1, width 0.12 and glow 0.5, density 0.15) only when that sub-object
         * exists, so without it these fields stay at 0.
         */
        public float ink, inkWidth = 1f, wobble, fps = 8f, grid;
        public int inkColor = 0x14141A, midColor = 0x808080, paperColor = 0xF4EFE2;
        public String tone = "color";
        public float posterize, flatten, halftone, halftoneScale = 6f, hatch, hatchScale = 7f;
        public float saturation = 1f, contrast = 1f, brightness = 1f, hueShift;
        public int tint = 0xFFFFFF;
        public float tintAmount;
        /**
         * An empty lut or overlay means none is set. uniforms then sends LutAmount as 0, and
         * OverlayAmount as 0 unless the mode is "top".
         */
        public String lut = "", overlay = "";
        public float lutAmount = 1f, overlayAmount = 1f, overlayScale = 1f;
        public String overlayMode = "multiply";
        public boolean overlayWorld = true;
        public float scrollX, scrollY;
        public int overlayColor = 0xFFFFFF;
        public float skyAmount;
        /**
         * When a sky object has no "color2", look() copies the sky color just read into skyColor2,
         * giving a single flat color.
         */
        public int skyColor = 0x101020, skyColor2 = 0x303048;
        public String skyTexture = "";
        public float skySpin;
        public float enclose;
        public int rimColor = 0xFFFFFF;
        public float rimWidth, rimGlow;
        public int volumeColor;
        public float volumeDensity;
        public float noise, chroma, vignette;
        public float shatter, shatterScale = 7f;
        public float crack, crackWidth = 1.5f;
        public int crackColor = 0xFFFFFF;
        /**
         * spritesOnTop is not among the uniforms; toJson writes it only when it is true.
         */
        public boolean spritesOnTop;
    }

    /** Capa de suelo. */
    public static final class Ground {
        /**
         * parse skips and reports any ground entry whose texture is empty, and cuts the texture to
         * 120 characters.
         */
        public String texture = "";
        /**
         * When "radius" is missing, parse uses 0.9 times the realm radius; for a realm radius of 5
         * that gives 4.5, within 0.2..48.
         */
        public float radius = 2.0f;
        /** Rotacion en grados/s. */
        public float spin;
        /** Pulso 0..1. */
        public float pulse;
        public float alpha = 1f;
        /** Color multiplicador de la textura. */
        public int color = 0xFFFFFF;
        public boolean glow;
        /** Altura del overlay sobre el piso. */
        public float y = 0.02f;
        /** Numero de frames del spritesheet. */
        public int frames = 1;
        /** Velocidad del spritesheet en frames/s. */
        public float fps = 8f;
    }

    /** Cupula del reino. */
    public static final class Dome {
        /**
         * The texture may stay empty; toJson then omits the key, and textures() skips it.
         */
        public String texture = "";
        public int color = 0xFFFFFF;
        public float alpha = 0.35f;
        /** Rotacion en grados/s. */
        public float spin;
        /** Repeticiones de la textura en U y V. */
        public float tilesU = 4f, tilesV = 2f;
        public boolean glow = true;
        public boolean half = true;
    }

    /** Item decorativo con bob/spin. cmd -1 = sin valor. */
    public static final class Prop {
        public String item = "minecraft:lantern";
        /**
         * parse reads cmd with intIn over -1..2,000,000,000, and toJson writes it only when it is
         * 0 or more.
         */
        public int cmd = -1;
        /**
         * count is read as a float clamped to 1..16 and truncated, so 2.9 becomes 2.
         */
        public int count = 1;
        /**
         * When "radius" is missing, parse uses 0.75 times the realm radius; 0 is allowed.
         */
        public float radius = 1.6f;
        public float y;
        public float scale = 0.8f;
        public float orbit, spin, bob;
        /** none | out | in */
        public String face = "out";
    }

    /** Sonido ambiental periodico. */
    public static final class Ambient {
        public String sound = "";
        /**
         * parse clamps every to 0.25..120, volume to 0..4 and pitch to 0.5..2, and keeps the
         * Ambient only when its sound string is not empty.
         */
        public float every = 4f;
        public float volume = 0.6f;
        public float pitch = 1f;
    }

    // ===== PARSE =====

    @Nullable
    public static RealmDef parse(JsonObject o, @Nullable List<String> problems) {
        // problems may be null, in which case messages are dropped. The realm radius must be
        // parsed before feather, ground and props, because their defaults derive from it.
        RealmDef d = new RealmDef();
        d.id = StyleDef.cleanId(str(o, "id", ""));
        // An empty id is the only fatal case; every other issue is reported, or silently replaced,
        // and parsing continues.
        if (d.id.isEmpty()) {
            if (problems != null) problems.add("sin \"id\"");
            return null;
        }
        d.name = clip(str(o, "name", d.id), 48);
        d.radius = flt(o, "radius", 2.5f, 0.5f, 48f);
        d.centerY = flt(o, "center_y", 1f, -8f, 16f);
        // The feather default derives from the already clamped radius: radius 2.5 gives min(1,
        // 0.75) = 0.75, while radius 5 gives min(1, 1.5) = 1. The result is then clamped to
        // 0.05..16.
        d.feather = flt(o, "feather", Math.min(1f, d.radius * 0.3f), 0.05f, 16f);
        String shape = str(o, "shape", "sphere").toLowerCase(Locale.ROOT);
        // Only these four spellings select a column, compared in lowercase; "sphere", any typo and
        // a missing key all give a sphere, with no problem reported.
        d.column = shape.equals("column") || shape.equals("columna")
                || shape.equals("cylinder") || shape.equals("cilindro");
        d.height = flt(o, "height", 4f, 0.5f, 64f);
        d.grow = flt(o, "grow", 0.6f, 0f, 10f);
        d.fade = flt(o, "fade", 0.6f, 0f, 10f);

        JsonObject colors = obj(o, "colors");
        if (colors != null) {
            d.primary = StyleDef.rgb(str(colors, "primary", "#FFFFFF"), 0xFFFFFF);
            d.secondary = StyleDef.rgb(str(colors, "secondary", "#9E9E9E"), 0x9E9E9E);
        }

        JsonObject lo = obj(o, "look");
        // A "look" that is not an object is ignored, leaving look null, so uniforms cannot be
        // built from it.
        if (lo != null) d.look = look(lo, problems);

        JsonArray ga = arr(o, "ground");
        if (ga != null) for (JsonElement e : ga) {
            // Non-object entries are skipped silently. The cap counts accepted layers only, so an
            // entry dropped for a missing texture does not use up a slot.
            if (!e.isJsonObject() || d.ground.size() >= MAX_GROUND) continue;
            JsonObject g = e.getAsJsonObject();
            Ground gr = new Ground();
            gr.texture = clip(str(g, "texture", ""), 120);
            if (gr.texture.isEmpty()) { if (problems != null) problems.add("ground sin \"texture\" (se salta)"); continue; }
            gr.radius = flt(g, "radius", d.radius * 0.9f, 0.2f, 48f);
            gr.spin = flt(g, "spin", 0f, -720f, 720f);
            gr.pulse = flt(g, "pulse", 0f, 0f, 1f);
            gr.alpha = flt(g, "alpha", 1f, 0f, 1f);
            gr.color = StyleDef.rgb(str(g, "color", "#FFFFFF"), 0xFFFFFF);
            gr.glow = bool(g, "glow", false);
            gr.y = flt(g, "y", 0.02f, -1f, 4f);
            // frames goes through flt and a cast, so the value stays within 1..64.
            gr.frames = (int) flt(g, "frames", 1, 1, 64f);
            gr.fps = flt(g, "fps", 8f, 0.1f, 60f);
            d.ground.add(gr);
        }

        JsonObject dm = obj(o, "dome");
        if (dm != null) {
            Dome dome = new Dome();
            // The dome is kept even with an empty texture, so color, alpha and the other settings
            // still apply without one.
            dome.texture = clip(str(dm, "texture", ""), 120);
            dome.color = StyleDef.rgb(str(dm, "color", "#FFFFFF"), 0xFFFFFF);
            dome.alpha = flt(dm, "alpha", 0.35f, 0f, 1f);
            dome.spin = flt(dm, "spin", 0f, -360f, 360f);
            dome.tilesU = flt(dm, "tiles_u", 4f, 0.25f, 64f);
            dome.tilesV = flt(dm, "tiles_v", 2f, 0.25f, 64f);
            dome.glow = bool(dm, "glow", true);
            dome.half = bool(dm, "half", true);
            d.dome = dome;
        }

        JsonArray pa = arr(o, "props");
        if (pa != null) for (JsonElement e : pa) {
            if (!e.isJsonObject() || d.props.size() >= MAX_PROPS) continue;
            JsonObject p = e.getAsJsonObject();
            Prop pr = new Prop();
            // The item is lowercased and given the "minecraft:" namespace when none is present, so
            // "Lantern" becomes "minecraft:lantern". The 80-character cut happens before the
            // prefix is added.
            pr.item = clip(str(p, "item", "minecraft:lantern"), 80).toLowerCase(Locale.ROOT);
            if (!pr.item.contains(":")) pr.item = "minecraft:" + pr.item;
            // cmd goes through intIn, not flt, because a float cannot hold every integer above
            // 2^24 exactly.
            pr.cmd = intIn(p, "cmd", -1, -1, 2_000_000_000);
            pr.count = (int) flt(p, "count", 1, 1, 16);
            pr.radius = flt(p, "radius", d.radius * 0.75f, 0f, 48f);
            pr.y = flt(p, "y", 0f, -4f, 24f);
            pr.scale = flt(p, "scale", 0.8f, 0.05f, 8f);
            pr.orbit = flt(p, "orbit", 0f, -720f, 720f);
            pr.spin = flt(p, "spin", 0f, -720f, 720f);
            pr.bob = flt(p, "bob", 0f, 0f, 4f);
            pr.face = str(p, "face", "out").toLowerCase(Locale.ROOT);
            // Any face other than out, in or none reverts to "out" without a problem message.
            if (!Set.of("out", "in", "none").contains(pr.face)) pr.face = "out";
            d.props.add(pr);
        }

        JsonArray ea = arr(o, "emitters");
        if (ea != null) {
            // StyleDef.parseEmitters parses the whole array and reports into the same list. Only
            // the first MAX_EMITTERS results are kept; the rest are dropped here without a
            // message.
            List<StyleDef.Ev> evs = StyleDef.parseEmitters(ea, problems);
            for (StyleDef.Ev ev : evs) if (d.emitters.size() < MAX_EMITTERS) d.emitters.add(ev);
        }

        JsonObject so = obj(o, "sound");
        if (so != null) {
            Ambient a = new Ambient();
            a.sound = clip(str(so, "sound", ""), 120);
            a.every = flt(so, "every", 4f, 0.25f, 120f);
            a.volume = flt(so, "volume", 0.6f, 0f, 4f);
            a.pitch = flt(so, "pitch", 1f, 0.5f, 2f);
            // A sound block with no sound id is discarded, so sound stays null.
            if (!a.sound.isEmpty()) d.sound = a;
        }

        // A realm with no content only triggers a warning; it is still returned, not null.
        if (d.look == null && d.ground.isEmpty() && d.dome == null
                && d.props.isEmpty() && d.emitters.isEmpty() && d.sound == null && problems != null)
            problems.add("no trae nada (look, ground, dome, props, emitters ni sound)");
        return d;
    }

    /**
     * Missing keys keep the Look field defaults. Only tone and overlay_mode are checked against a
     * fixed set, and both are lowercased first so values like "Mono" pass.
     */
    private static Look look(JsonObject o, @Nullable List<String> problems) {
        Look l = new Look();
        l.ink = flt(o, "ink", 0f, 0f, 1f);
        l.inkWidth = flt(o, "ink_width", 1f, 0.5f, 4f);
        l.wobble = flt(o, "wobble", 0f, 0f, 2f);
        l.grid = flt(o, "grid", 0f, 0f, 1f);
        l.fps = flt(o, "fps", 8f, 0f, 60f);
        l.inkColor = color(o, "ink_color", 0x14141A);
        l.midColor = color(o, "mid_color", 0x808080);
        l.paperColor = color(o, "paper_color", 0xF4EFE2);
        l.tone = str(o, "tone", "color").toLowerCase(Locale.ROOT);
        if (!TONES.contains(l.tone)) {
            if (problems != null) problems.add("look.tone \"" + l.tone + "\" no existe "
                    + "(color, mono, duotone, tritone, invert): se usa color");
            l.tone = "color";
        }
        l.posterize = flt(o, "posterize", 0f, 0f, 32f);
        l.flatten = flt(o, "flatten", 0f, 0f, 1f);
        l.halftone = flt(o, "halftone", 0f, 0f, 1f);
        l.halftoneScale = flt(o, "halftone_scale", 6f, 2f, 64f);
        l.hatch = flt(o, "hatch", 0f, 0f, 1f);
        l.hatchScale = flt(o, "hatch_scale", 7f, 2f, 64f);
        l.saturation = flt(o, "saturation", 1f, 0f, 3f);
        l.contrast = flt(o, "contrast", 1f, 0f, 3f);
        l.brightness = flt(o, "brightness", 1f, 0f, 3f);
        l.hueShift = flt(o, "hue_shift", 0f, -360f, 360f);
        l.tint = color(o, "tint", 0xFFFFFF);
        l.tintAmount = flt(o, "tint_amount", 0f, 0f, 1f);
        l.lut = clip(str(o, "lut", ""), 120);
        l.lutAmount = flt(o, "lut_amount", 1f, 0f, 1f);
        l.overlay = clip(str(o, "overlay", ""), 120);
        l.overlayAmount = flt(o, "overlay_amount", 1f, 0f, 1f);
        l.overlayScale = flt(o, "overlay_scale", 1f, 0.01f, 64f);
        l.overlayMode = str(o, "overlay_mode", "multiply").toLowerCase(Locale.ROOT);
        if (!OVERLAY_MODES.contains(l.overlayMode)) {
            if (problems != null) problems.add("look.overlay_mode \"" + l.overlayMode + "\" no existe "
                    + "(multiply, add, replace, top): se usa multiply");
            l.overlayMode = "multiply";
        }
        l.overlayWorld = bool(o, "overlay_world", true);
        JsonArray sc = arr(o, "overlay_scroll");
        // overlay_scroll needs an array of at least two entries; extra entries are ignored.
        // Through num, each axis falls back to 0 when not numeric and is clamped to -16..16.
        if (sc != null && sc.size() >= 2) {
            l.scrollX = num(sc.get(0), 0f, -16f, 16f);
            l.scrollY = num(sc.get(1), 0f, -16f, 16f);
        }
        l.overlayColor = color(o, "overlay_color", 0xFFFFFF);
        JsonObject sky = obj(o, "sky");
        if (sky != null) {
            l.skyAmount = flt(sky, "amount", 1f, 0f, 1f);
            l.skyColor = color(sky, "color", 0x101020);
            // color2 falls back to the sky color read on the line above, so that order has to
            // stay.
            l.skyColor2 = color(sky, "color2", l.skyColor);
            l.skyTexture = clip(str(sky, "texture", ""), 120);
            l.skySpin = flt(sky, "spin", 0f, -1f, 1f);
        }
        l.enclose = flt(o, "enclose", 0f, 0f, 1f);
        JsonObject rim = obj(o, "rim");
        if (rim != null) {
            l.rimColor = color(rim, "color", 0xFFFFFF);
            l.rimWidth = flt(rim, "width", 0.12f, 0f, 4f);
            l.rimGlow = flt(rim, "glow", 0.5f, 0f, 4f);
        }
        JsonObject vol = obj(o, "volume");
        if (vol != null) {
            l.volumeColor = color(vol, "color", 0x000000);
            l.volumeDensity = flt(vol, "density", 0.15f, 0f, 4f);
        }
        l.noise = flt(o, "noise", 0f, 0f, 1f);
        l.chroma = flt(o, "chroma", 0f, 0f, 4f);
        l.vignette = flt(o, "vignette", 0f, 0f, 1f);
        // Inside the "shatter" object, "amount" feeds shatter and "pieces" feeds shatterScale, so
        // the JSON keys differ from the field names.
        JsonObject sh = obj(o, "shatter");
        if (sh != null) {
            l.shatter = flt(sh, "amount", 0f, 0f, 1f);
            l.shatterScale = flt(sh, "pieces", 7f, 1f, 40f);
            l.crack = flt(sh, "crack", 0f, 0f, 1f);
            l.crackWidth = flt(sh, "crack_width", 1.5f, 0.5f, 8f);
            l.crackColor = color(sh, "crack_color", 0xFFFFFF);
        }
        l.spritesOnTop = bool(o, "sprites_on_top", false);
        return l;
    }

    /** Uniforms del grade para el shader, por nombre. */
    public static Map<String, float[]> uniforms(Look l) {
        // A LinkedHashMap keeps the insertion order below when iterated. Each scalar is a
        // one-element array, each color a three-element array and OverlayScroll a two-element
        // array.
        Map<String, float[]> u = new LinkedHashMap<>();
        u.put("Ink", f(l.ink));
        u.put("InkWidth", f(l.inkWidth));
        u.put("Wobble", f(l.wobble));
        u.put("Grid", f(l.grid));
        u.put("Fps", f(l.fps));
        u.put("InkColor", rgb(l.inkColor));
        u.put("MidColor", rgb(l.midColor));
        u.put("PaperColor", rgb(l.paperColor));
        // "color", and any value that skipped validation, maps to 0.
        u.put("ToneMode", f(switch (l.tone) {
            case "mono" -> 1f;
            case "duotone" -> 2f;
            case "tritone" -> 3f;
            case "invert" -> 4f;
            default -> 0f;
        }));
        u.put("Posterize", f(l.posterize));
        u.put("Flatten", f(l.flatten));
        u.put("Halftone", f(l.halftone));
        u.put("HalftoneScale", f(l.halftoneScale));
        u.put("Hatch", f(l.hatch));
        u.put("HatchScale", f(l.hatchScale));
        u.put("Saturation", f(l.saturation));
        u.put("Contrast", f(l.contrast));
        u.put("Brightness", f(l.brightness));
        u.put("HueShift", f(l.hueShift));
        u.put("TintColor", rgb(l.tint));
        u.put("TintAmount", f(l.tintAmount));
        // With no lut set, LutAmount is sent as 0, whatever lut_amount holds.
        u.put("LutAmount", f(l.lut.isEmpty() ? 0f : l.lutAmount));
        // Overlay strength is zeroed only when there is no overlay texture and the mode is not
        // "top"; "top" passes overlayAmount through even without a texture.
        u.put("OverlayAmount", f((l.overlay.isEmpty() && !"top".equals(l.overlayMode)) ? 0f : l.overlayAmount));
        u.put("OverlayScale", f(l.overlayScale));
        u.put("OverlayMode", f(switch (l.overlayMode) {
            case "add" -> 1f;
            case "replace" -> 2f;
            case "top" -> 3f;
            default -> 0f;
        }));
        u.put("OverlayWorld", f(l.overlayWorld ? 1f : 0f));
        u.put("OverlayScroll", new float[]{l.scrollX, l.scrollY});
        u.put("OverlayColor", rgb(l.overlayColor));
        u.put("SkyAmount", f(l.skyAmount));
        u.put("SkyColor", rgb(l.skyColor));
        u.put("SkyColor2", rgb(l.skyColor2));
        // SkyTex is a 0/1 flag telling whether a sky texture name is set; the name itself is not a
        // uniform.
        u.put("SkyTex", f(l.skyTexture.isEmpty() ? 0f : 1f));
        u.put("SkySpin", f(l.skySpin));
        u.put("Enclose", f(l.enclose));
        u.put("RimColor", rgb(l.rimColor));
        u.put("RimWidth", f(l.rimWidth));
        u.put("RimGlow", f(l.rimGlow));
        u.put("VolumeColor", rgb(l.volumeColor));
        u.put("VolumeDensity", f(l.volumeDensity));
        u.put("Noise", f(l.noise));
        u.put("Chroma", f(l.chroma));
        u.put("Vignette", f(l.vignette));
        u.put("Shatter", f(l.shatter));
        u.put("ShatterScale", f(l.shatterScale));
        u.put("Crack", f(l.crack));
        u.put("CrackWidth", f(l.crackWidth));
        u.put("CrackColor", rgb(l.crackColor));
        return u;
    }

    /**
     * Wraps one scalar in a one-element array, the shape uniforms uses for every single value.
     */
    private static float[] f(float v) { return new float[]{v}; }

    /**
     * Splits 0xRRGGBB into three 0..1 channels and ignores any bits above the low 24; for example,
     * 0x808080 gives 128/255 ≈ 0.502 for each channel.
     */
    private static float[] rgb(int c) {
        return new float[]{((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    /** Texturas del reino (grade + suelo + cupula + particulas) sin namespace. */
    public List<String> textures() {
        // Collects the lut, overlay, sky, ground, dome and emitter textures, in that order. Empty
        // names are skipped, and duplicates are kept.
        List<String> out = new ArrayList<>();
        if (look != null) {
            if (!look.lut.isEmpty()) out.add(look.lut);
            if (!look.overlay.isEmpty()) out.add(look.overlay);
            if (!look.skyTexture.isEmpty()) out.add(look.skyTexture);
        }
        // parse never stores a ground layer with an empty texture, so no emptiness check is made
        // here.
        for (Ground g : ground) out.add(g.texture);
        if (dome != null && !dome.texture.isEmpty()) out.add(dome.texture);
        for (StyleDef.Ev ev : emitters) if (!ev.texture.isEmpty()) out.add(ev.texture);
        // Any name with a colon is dropped, so "dbgal:bosque_suelo" is removed while
        // "bosque_suelo" stays.
        out.removeIf(s -> s.contains(":"));
        return out;
    }

    /** Serializa a JSON con las mismas claves que lee parse. */
    public JsonObject toJson() {
        // Every scalar is written even when it equals its default. Unset optional strings and cmd
        // are left out, and the sections for look, ground, dome, props, emitters and sound appear
        // only when present or non-empty.
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("radius", radius);
        o.addProperty("center_y", centerY);
        o.addProperty("feather", feather);
        // The shape is always written in its English form, one of the spellings parse accepts.
        o.addProperty("shape", column ? "column" : "sphere");
        o.addProperty("height", height);
        o.addProperty("grow", grow);
        o.addProperty("fade", fade);
        JsonObject c = new JsonObject();
        c.addProperty("primary", StyleDef.hex(primary));
        c.addProperty("secondary", StyleDef.hex(secondary));
        o.add("colors", c);
        if (look != null) {
            Look l = look;
            JsonObject lo = new JsonObject();
            lo.addProperty("ink", l.ink);
            lo.addProperty("ink_width", l.inkWidth);
            lo.addProperty("wobble", l.wobble);
            lo.addProperty("grid", l.grid);
            lo.addProperty("fps", l.fps);
            lo.addProperty("ink_color", StyleDef.hex(l.inkColor));
            lo.addProperty("mid_color", StyleDef.hex(l.midColor));
            lo.addProperty("paper_color", StyleDef.hex(l.paperColor));
            lo.addProperty("tone", l.tone);
            lo.addProperty("posterize", l.posterize);
            lo.addProperty("flatten", l.flatten);
            lo.addProperty("halftone", l.halftone);
            lo.addProperty("halftone_scale", l.halftoneScale);
            lo.addProperty("hatch", l.hatch);
            lo.addProperty("hatch_scale", l.hatchScale);
            lo.addProperty("saturation", l.saturation);
            lo.addProperty("contrast", l.contrast);
            lo.addProperty("brightness", l.brightness);
            lo.addProperty("hue_shift", l.hueShift);
            lo.addProperty("tint", StyleDef.hex(l.tint));
            lo.addProperty("tint_amount", l.tintAmount);
            if (!l.lut.isEmpty()) lo.addProperty("lut", l.lut);
            lo.addProperty("lut_amount", l.lutAmount);
            if (!l.overlay.isEmpty()) lo.addProperty("overlay", l.overlay);
            lo.addProperty("overlay_amount", l.overlayAmount);
            lo.addProperty("overlay_scale", l.overlayScale);
            lo.addProperty("overlay_mode", l.overlayMode);
            lo.addProperty("overlay_world", l.overlayWorld);
            JsonArray sc = new JsonArray();
            sc.add(l.scrollX);
            sc.add(l.scrollY);
            lo.add("overlay_scroll", sc);
            lo.addProperty("overlay_color", StyleDef.hex(l.overlayColor));
            // The sky, rim and volume objects are always written when look exists, each carrying
            // its current field values.
            JsonObject sky = new JsonObject();
            sky.addProperty("amount", l.skyAmount);
            sky.addProperty("color", StyleDef.hex(l.skyColor));
            sky.addProperty("color2", StyleDef.hex(l.skyColor2));
            if (!l.skyTexture.isEmpty()) sky.addProperty("texture", l.skyTexture);
            sky.addProperty("spin", l.skySpin);
            lo.add("sky", sky);
            lo.addProperty("enclose", l.enclose);
            JsonObject rim = new JsonObject();
            rim.addProperty("color", StyleDef.hex(l.rimColor));
            rim.addProperty("width", l.rimWidth);
            rim.addProperty("glow", l.rimGlow);
            lo.add("rim", rim);
            JsonObject vol = new JsonObject();
            vol.addProperty("color", StyleDef.hex(l.volumeColor));
            vol.addProperty("density", l.volumeDensity);
            lo.add("volume", vol);
            lo.addProperty("noise", l.noise);
            lo.addProperty("chroma", l.chroma);
            lo.addProperty("vignette", l.vignette);
            if (l.spritesOnTop) lo.addProperty("sprites_on_top", true);
            // The shatter block is written only when shatter or crack is above 0; otherwise
            // pieces, crack width and crack color are not written.
            if (l.shatter > 0 || l.crack > 0) {
                JsonObject sh = new JsonObject();
                sh.addProperty("amount", l.shatter);
                sh.addProperty("pieces", l.shatterScale);
                sh.addProperty("crack", l.crack);
                sh.addProperty("crack_width", l.crackWidth);
                sh.addProperty("crack_color", StyleDef.hex(l.crackColor));
                lo.add("shatter", sh);
            }
            o.add("look", lo);
        }
        if (!ground.isEmpty()) {
            JsonArray ga = new JsonArray();
            for (Ground g : ground) {
                JsonObject go = new JsonObject();
                go.addProperty("texture", g.texture);
                go.addProperty("radius", g.radius);
                go.addProperty("spin", g.spin);
                go.addProperty("pulse", g.pulse);
                go.addProperty("alpha", g.alpha);
                go.addProperty("color", StyleDef.hex(g.color));
                go.addProperty("glow", g.glow);
                go.addProperty("y", g.y);
                go.addProperty("frames", g.frames);
                go.addProperty("fps", g.fps);
                ga.add(go);
            }
            o.add("ground", ga);
        }
        if (dome != null) {
            JsonObject dm = new JsonObject();
            if (!dome.texture.isEmpty()) dm.addProperty("texture", dome.texture);
            dm.addProperty("color", StyleDef.hex(dome.color));
            dm.addProperty("alpha", dome.alpha);
            dm.addProperty("spin", dome.spin);
            dm.addProperty("tiles_u", dome.tilesU);
            dm.addProperty("tiles_v", dome.tilesV);
            dm.addProperty("glow", dome.glow);
            dm.addProperty("half", dome.half);
            o.add("dome", dm);
        }
        if (!props.isEmpty()) {
            JsonArray pa = new JsonArray();
            for (Prop p : props) {
                JsonObject po = new JsonObject();
                po.addProperty("item", p.item);
                // The -1 sentinel for cmd is never written.
                if (p.cmd >= 0) po.addProperty("cmd", p.cmd);
                po.addProperty("count", p.count);
                po.addProperty("radius", p.radius);
                po.addProperty("y", p.y);
                po.addProperty("scale", p.scale);
                po.addProperty("orbit", p.orbit);
                po.addProperty("spin", p.spin);
                po.addProperty("bob", p.bob);
                po.addProperty("face", p.face);
                pa.add(po);
            }
            o.add("props", pa);
        }
        if (!emitters.isEmpty()) {
            JsonArray ea = new JsonArray();
            // Each emitter is serialized by StyleDef.eventJson, in the same format parseEmitters
            // reads.
            for (StyleDef.Ev ev : emitters) ea.add(StyleDef.eventJson(ev));
            o.add("emitters", ea);
        }
        if (sound != null) {
            JsonObject so = new JsonObject();
            so.addProperty("sound", sound.sound);
            so.addProperty("every", sound.every);
            so.addProperty("volume", sound.volume);
            so.addProperty("pitch", sound.pitch);
            o.add("sound", so);
        }
        return o;
    }

    // ===== HELPERS =====

    @Nullable static JsonObject obj(JsonObject o, String k) {
        // Returns null when the key is missing or holds a non-object, so callers treat a wrong
        // type as an absent section.
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    @Nullable static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : null;
    }

    static String clip(String s, int max) {
        // Keeps the first max chars, counted as Java chars; shorter strings are returned
        // unchanged.
        return s.length() > max ? s.substring(0, max) : s;
    }

    static String str(JsonObject o, String k, String def) {
        // Numbers and booleans come back as their text, since any primitive is accepted. Arrays,
        // objects and JSON null give def.
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def; }
        catch (RuntimeException ignored) { return def; }
    }

    static boolean bool(JsonObject o, String k, boolean def) {
        // Gson parses a non-boolean primitive with Boolean.parseBoolean, so "yes" or 1 reads as
        // false rather than def.
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : def; }
        catch (RuntimeException ignored) { return def; }
    }

    /** Lee un float, cae al default si falta o no es finito, y lo limita a [min, max]. */
    static float flt(JsonObject o, String k, float def, float min, float max) {
        // The default is clamped as well, so a computed default outside the range is forced in.
        // For example, "radius": "abc" throws inside getAsFloat and stays 2.5, while "radius": 100
        // becomes 48.
        float v = def;
        try { if (o.has(k) && o.get(k).isJsonPrimitive()) v = o.get(k).getAsFloat(); } catch (RuntimeException ignored) {}
        if (!Float.isFinite(v)) v = def;
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Same fallback and clamping as flt, for a bare element such as an array entry; a null element
     * gives def.
     */
    static float num(JsonElement e, float def, float min, float max) {
        float v = def;
        try { if (e != null && e.isJsonPrimitive()) v = e.getAsFloat(); } catch (RuntimeException ignored) {}
        if (!Float.isFinite(v)) v = def;
        return Math.max(min, Math.min(max, v));
    }

    /** Like flt, but read as a double so large integers keep every digit. Truncates toward zero. */
    private static int intIn(JsonObject o, String k, int def, int min, int max) {
        // For example, 123456789 survives exactly, whereas a float would round it; -0.5 stays
        // above the minimum of -1 and then truncates to 0.
        double v = def;
        try { if (o.has(k) && o.get(k).isJsonPrimitive()) v = o.get(k).getAsDouble(); } catch (RuntimeException ignored) {}
        if (!Double.isFinite(v)) v = def;
        return (int) Math.max(min, Math.min(max, v));
    }

    static int color(JsonObject o, String k, int def) {
        // Reads the key as a string and hands it, with def as the fallback, to StyleDef.rgb.
        return StyleDef.rgb(str(o, k, ""), def);
    }
}
