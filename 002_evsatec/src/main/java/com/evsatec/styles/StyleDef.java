/*
 * Defines a combo style as plain mutable data and converts it to and from Gson JSON. parse builds
 * a StyleDef from a JSON object through the lenient str, bool, flt and ticks readers, handing each
 * timeline entry to parseEvent. It clamps every number, replaces or drops invalid entries, and
 * adds a message per problem to an optional list. It then sorts the timeline by start tick and
 * enforces the actor limit. toJson and eventJson write the fields back under the same keys,
 * leaving out many values that equal parse's defaults. Times are seconds in JSON and ticks (20 per
 * second) in memory; colors are RGB or negative codes that resolve turns into RGB; fits and
 * matches pick the forms a style applies to, and speedAt reads the sorted timeline for playback
 * speed.
 */
package com.evsatec.styles;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The data model of a combo style: the forms it fits, its palette, duration and
 * timeline, with parsing from and serialization to JSON.
 */
public final class StyleDef {
    /**
     * Cap on the timeline: parse stops reading timeline entries once this many events have been
     * kept, and reports the rest as unused.
     */
    public static final int MAX_EVENTS = 600;
    /**
     * Longest style, in ticks; at the 20 ticks per second that ticks() converts with, 400 ticks is
     * 20 seconds. It also bounds each event's at and its default duration, since parseEvent reads
     * both through ticks() with this maximum.
     */
    public static final int MAX_TICKS = 400;
    /** Color codes resolved at render time (see {@link #resolve}), not literal RGB. */
    public static final int C_PRIMARY = -1;
    /**
     * The codes are negative, while rgb masks every parsed value into 0..0xFFFFFF, so a code never
     * equals a literal color; color, colorName and resolve all switch on these values.
     */
    public static final int C_SECONDARY = -2;
    public static final int C_RAINBOW = -3;
    public static final int C_FORM = -4;

    /**
     * Every event type parseEvent accepts, compared after lower-casing; each has its own branch in
     * parseEvent and in eventJson, and any other type is reported and dropped.
     */
    public static final Set<String> TYPES = Set.of(
            "camera", "pose", "particles", "sprites", "fx", "aura",
            "flash", "shake", "title", "sound", "anim",
            "mundo", "slash", "bars", "lines", "impact",
            "snow", "void",
            "shader", "extra", "prop",
            "forma", "luz", "cuerpo", "slow", "estilo", "actor");

    /**
     * At most this many distinct actor ids per style; parse keeps the first ones met in start
     * order and removes later actor events that would introduce a new id.
     */
    public static final int MAX_ACTORS = 32;
    /**
     * Per-actor cap on the clips list; parseEvent stops at this many kept clips and reports the
     * rest.
     */
    public static final int MAX_ACTOR_CLIPS = 24;

    /** Event types that may be attached to an actor through an "actor" field. */
    public static final Set<String> ACTOR_ANCHORED = Set.of("snow", "forma", "prop", "luz", "fx");

    /**
     * Accepted values of a shader event's "grade", stored in Ev.kind; an unknown one falls back to
     * warm with a message.
     */
    public static final Set<String> GRADES = Set.of("warm", "cold", "menace", "sunset", "night", "tinte");

    /**
     * Accepted estilo presets, stored in Ev.kind; estiloPreset and estiloColors have explicit rows
     * for some and give the rest, ninguno included, their last row, while anime has its own
     * channel row but the last color row.
     */
    public static final Set<String> ESTILOS = Set.of("anime", "manga", "comic", "boceto", "neon", "ninguno");
    /**
     * Word forms of the ST_LINES_KIND channel, mapped to 0, 1 and 2 when parsed and back from the
     * float when serialized; a "lines" event checks its kind against its own narrower list of
     * radial and horizontal instead.
     */
    public static final Set<String> LINES_KINDS = Set.of("radial", "horizontal", "vertical");
    // The style channels, by index:
    public static final int ST_TOON = 0;
    public static final int ST_BANDS = 1;
    public static final int ST_OUTLINE = 2;
    public static final int ST_OUTLINE_WIDTH = 3;
    public static final int ST_HALFTONE = 4;
    public static final int ST_HALFTONE_SIZE = 5;
    public static final int ST_LINES = 6;
    public static final int ST_LINES_KIND = 7;      // 0 radial, 1 horizontal, 2 vertical
    public static final int ST_LINES_X = 8;
    public static final int ST_LINES_Y = 9;
    public static final int ST_LINES_COUNT = 10;
    public static final int ST_SATURATION = 11;
    public static final int ST_CONTRAST = 12;
    public static final int ST_MONO = 13;
    public static final int ST_PAPER = 14;
    public static final int ST_GLOW = 15;
    public static final int ST_FLAT = 16;
    public static final int ST_COUNT = 17;
    /** JSON names of the style channels, in index order. */
    public static final String[] ST_NAMES = {"toon", "bands", "outline", "outline_width", "halftone",
            "halftone_size", "lines", "lines_kind", "lines_x", "lines_y", "lines_count",
            "saturation", "contrast", "mono", "paper", "glow", "flat"};
    /**
     * Inclusive [min, max] per style channel, in the same order as ST_NAMES; parseEvent clamps
     * each numeric channel into its pair. For example an estilo event with "bands": 12 is stored
     * as 8, and "lines_count": 2 as 8.
     */
    private static final float[][] ST_RANGE = {
            {0f, 1f}, {2f, 8f}, {0f, 1f}, {0.5f, 5f}, {0f, 1f}, {2f, 24f}, {0f, 1f},
            {0f, 2f}, {-0.5f, 1.5f}, {-0.5f, 1.5f}, {8f, 240f},
            {0f, 2f}, {0.5f, 2f}, {0f, 1f}, {0f, 1f}, {0f, 1f}, {0f, 1f}};
    /**
     * Indexes into an estilo event's stColor array, paired with SC_NAMES for the JSON keys; the
     * values are RGB or the negative color codes, as in the neon row of estiloColors.
     */
    public static final int SC_INK = 0;
    public static final int SC_SHADOW = 1;
    public static final int SC_LIGHT = 2;
    public static final int SC_LINES = 3;
    public static final int SC_COUNT = 4;
    public static final String[] SC_NAMES = {"ink", "shadow", "light", "lines_color"};

    /** The default channel values of a preset, indexed by the ST_ constants. */
    public static float[] estiloPreset(String preset) {
        // Each call returns a fresh array, so parseEvent can overwrite channels in place without
        // touching other events. Columns follow the ST_ order shown in the header comment; any
        // preset not listed, including ninguno and unknown names, gets the last row, whose toon,
        // outline and flat channels are zero.
        return switch (preset) {
            //            toon band  ink  w   dot  size lines k   x    y    n    sat  con  mon paper glow flat
            case "anime" -> new float[]{1,   3,   0.85f, 1.4f, 0,   6,   0,   0,   .5f, .5f, 90,  1.3f, 1.12f, 0, 0,   0, .6f};
            case "manga" -> new float[]{1,   3,   1.00f, 1.6f, 0.9f, 5,   .6f, 0,   .5f, .5f, 110, 0,   1.25f, 1, .35f, 0, .7f};
            case "comic" -> new float[]{1,   4,   1.00f, 2.2f, 0.45f, 7,  0,   0,   .5f, .5f, 90,  1.45f,1.2f,  0, .15f, 0, .5f};
            case "boceto"-> new float[]{.6f, 2,   1.00f, 1.2f, 0,   6,   0,   0,   .5f, .5f, 90,  0,   1f,    1, .8f,  0, .8f};
            case "neon"  -> new float[]{.5f, 3,   1.00f, 1.6f, 0,   6,   0,   0,   .5f, .5f, 90,  1.6f, 1.3f,  0, 0,   1, .3f};
            default      -> new float[]{0,   3,   0,     1.4f, 0,   6,   0,   0,   .5f, .5f, 90,  1f,   1f,    0, 0,   0, 0};
        };
    }

    // The default ink, shadow, light and line colors of a preset, indexed by the SC_ constants.
    public static int[] estiloColors(String preset) {
        // Returns a fresh array per call, which parseEvent then overwrites from the JSON keys;
        // anime, ninguno and any other unlisted preset share the last row. The neon row uses
        // C_PRIMARY, so its ink and line colors follow the style's primary color through resolve.
        return switch (preset) {
            case "manga" -> new int[]{0x0A0A0A, 0x141414, 0xF4F0E6, 0x0A0A0A};
            case "comic" -> new int[]{0x000000, 0x1A1030, 0xFFF8E0, 0xFFFFFF};
            case "boceto"-> new int[]{0x2A2620, 0x8A847A, 0xF2EEE4, 0x2A2620};
            case "neon"  -> new int[]{C_PRIMARY, 0x05030A, 0xFFFFFF, C_PRIMARY};
            default      -> new int[]{0x120A0A, 0x2A1A3A, 0xFFF6E8, 0xFFFFFF};
        };
    }

    /** A prop is a block or an item. */
    public static final Set<String> PROP_KINDS = Set.of("block", "item");
    /**
     * Layouts a prop event accepts for its copies; an unknown shape falls back to ring with a
     * reported problem.
     */
    public static final Set<String> PROP_SHAPES = Set.of("ring", "disc", "line", "column",
            "sphere", "spiral", "point");
    /**
     * Upper bound of a prop event's count, applied by flt before the value is truncated to an int.
     */
    public static final int MAX_PROP_COUNT = 64;

    /**
     * Shapes accepted by a forma event, which defaults to dome; this set is separate from SHAPES
     * and PROP_SHAPES.
     */
    public static final Set<String> FORM_SHAPES = Set.of("sphere", "dome", "tube", "ring", "disc");

    /** Default color of a "void" event. */
    public static final int VOID_COLOR = 0x05060C;

    /**
     * Kinds a slash event accepts; parseEvent's problem message lists the same names by hand, so
     * the two change together.
     */
    public static final Set<String> SLASH_KINDS = Set.of(
            "arc", "spin", "wave", "thrust", "burst", "cuts",
            "swords", "rain", "wall", "converge", "shards");
    /**
     * Upper bound, in ticks, of a mundo event's duration (60 seconds at 20 per second), above
     * MAX_TICKS; parse also skips trimming mundo durations to the style's length, so a realm can
     * run past the end of the style.
     */
    public static final int MAX_REALM_TICKS = 1200;

    /**
     * Shapes for particles and sprites events; an unknown shape becomes ring with a message.
     */
    public static final Set<String> SHAPES = Set.of(
            "ring", "sphere", "spiral", "helix", "column", "burst",
            "rain", "orbit", "cone", "disc", "line", "wave", "point");

    /**
     * fx events accept a kind from either this set or ELEMENTS; anything else drops the event.
     */
    public static final Set<String> FX = Set.of(
            "pillar", "charge", "barrier", "shockwave", "boom", "impact",
            "sparks", "ground", "dust_swirl", "puff", "zanzo", "debris", "rift");

    /**
     * Element kinds for fx events; parseEvent stores the kind exactly as written, lower-cased,
     * with no mapping between entries of this set.
     */
    public static final Set<String> ELEMENTS = Set.of(
            "fuego", "fire", "fuego_azul", "blue_fire", "rayo", "lightning",
            "hielo", "ice", "agua", "water", "viento", "wind", "oscuro", "dark",
            "chakra", "dragon");

    /**
     * Aura kinds; an unknown one becomes gold. Only dmz also reads a color, and stores 0 when none
     * is given.
     */
    public static final Set<String> AURAS = Set.of(
            "mui", "legend", "god", "blue", "wrath",
            "gold", "gogeta_blue", "silver", "rage", "dmz");

    /**
     * Rarity names parse accepts after lower-casing; any other value, or a missing one, becomes
     * rara.
     */
    public static final Set<String> RARITIES = Set.of("comun", "rara", "epica", "legendaria", "mitica");

    // ─── Header ──────────────────────────────────────────────────
    public String id = "";
    /**
     * Defaults to the id when the JSON has no name, and is cut to 48 characters.
     */
    public String name = "";
    public String description = "";
    public String rarity = "rara";
    /**
     * Icon string as given in JSON, cut to 80 characters; unlike prop ids it gets no namespace or
     * format check.
     */
    public String icon = "minecraft:nether_star";
    /**
     * Clamped to 0..10,000,000 by parse; lng falls back to 0 when the value is missing or not a
     * number.
     */
    public long price;

    /** Form patterns: "*" fits anyone, "race:rest" restricts the race, "group.form" or
     *  "group.*" match by group, and a trailing "*" matches a form prefix. */
    public List<String> forms = new ArrayList<>();

    /** Default colors, as RGB. */
    public int primary = 0xFFD54F;
    public int secondary = 0xFFFFFF;
    public boolean formAura;

    // ─── Duration ────────────────────────────────────────────────
    public int ticks = 80;
    /** Start and length, in ticks, of the shortened version. */
    public int shortStart;
    /**
     * The default of 24 ticks matches parse's default of 1.2 shortSeconds; parse caps it to the
     * ticks left after shortStart, so shortStart + shortTicks never exceeds ticks. With ticks 80
     * and shortStart 70, a requested 1.2 s (24 ticks) becomes 10.
     */
    public int shortTicks = 24;
    /**
     * cinematic and targetCamera are written by toJson only when true, so a false value and a
     * missing key read back the same.
     */
    public boolean cinematic;
    public boolean targetCamera;
    /** -1 = not set, 0 = false, 1 = true. */
    public int pauseShaderpack = -1;

    /** The animation speed multiplier at {@code elapsedTicks}: the slowest active
     *  "slow" window, eased in and out with a smoothstep. */
    public float speedAt(float elapsedTicks) {
        // Starts at normal speed; each active slow window can only lower it, and overlapping
        // windows do not multiply: the smallest value wins.
        float sp = 1f;
        for (Ev ev : events) {
            // Because events is sorted by at, the first event starting after elapsedTicks ends the
            // scan; parse sorts the list, and a list filled any other way must be sorted as well
            // for this to hold.
            if (ev.at > elapsedTicks) break;                 // sorted
            if (!"slow".equals(ev.type)) continue;
            float end = ev.at + ev.dur;
            if (elapsedTicks >= end) continue;
            // grow and fade hold the fade-in and fade-out in seconds, times 20 for ticks; in ramps
            // 0 to 1 from the window's start and out ramps 1 to 0 toward its end, and a value of 0
            // or less skips the ramp. Example: at 10, dur 20, grow 0.1 s (2 ticks), fade 0.15 s (3
            // ticks); elapsed 11 gives in 0.5 and out 1.
            float in = ev.grow <= 0 ? 1f : Math.min(1f, Math.max(0f, (elapsedTicks - ev.at) / (ev.grow * 20f)));
            float out = ev.fade <= 0 ? 1f : Math.min(1f, Math.max(0f, (end - elapsedTicks) / (ev.fade * 20f)));
            float w = Math.min(in, out);
            // 3w² − 2w³ flattens both ends of the ramp; w 0.5 stays 0.5, while w 0.25 becomes
            // 0.15625.
            w = w * w * (3f - 2f * w);                       // smoothstep
            // Blends from full speed toward power, the window's multiplier. Continuing the example
            // with power 0.25 and w 0.5: 1 − 0.75 × 0.5 = 0.625.
            sp = Math.min(sp, 1f - (1f - ev.power) * w);
        }
        return sp;
    }

    /** The timeline, sorted by {@link Ev#at}. */
    public final List<Ev> events = new ArrayList<>();

    // ═════════════════════════════════════════════════════════════
    // EVENT
    // ═════════════════════════════════════════════════════════════

    public static final class Ev implements Cloneable {
        /** One of {@link StyleDef#TYPES}. */
        public String type = "";
        /** Start, in ticks. */
        public int at;
        /** Duration in ticks; 0 = a single instant. */
        public int dur;
        public boolean everyone;

        // ─── camera ──────────────────────────────────────────────
        public Cam from = new Cam();
        /**
         * For camera events, parseEvent builds to from a copy of from and applies the "to" object
         * on top, so keys missing from "to" keep from's values; without a "to" object, to equals
         * from.
         */
        public Cam to = new Cam();
        /** linear, in, out or in_out. */
        public String ease = "in_out";

        // ─── pose ────────────────────────────────────────────────
        /** A clip name; may be empty when {@link #stop} is set. */
        public String anim = "";
        /**
         * Kept as given, cut to 96 characters, and written back only when non-empty; parseEvent
         * does not require it.
         */
        public String fallback = "";
        /**
         * Default true in the field and for pose events; anim events read it with default false
         * instead, which is why eventJson writes hold for anim only when true.
         */
        public boolean hold = true;
        /**
         * With stop set, pose and anim events are accepted without a clip name.
         */
        public boolean stop;

        // ─── particles / sprites ─────────────────────────────────
        public String shape = "ring";
        public String particle = "dust";
        public String texture = "";
        /**
         * Holds RGB or one of the C_ color codes, with the default per event type chosen in
         * parseEvent: primary for most, white for flash, snow, lines and actor. An aura of kind
         * dmz stores 0 when no color was given.
         */
        public int color = C_PRIMARY;
        public int color2 = C_SECONDARY;
        public float size = 1f;
        /**
         * Read as a float and truncated toward zero after clamping, so 16.9 becomes 16; each event
         * type clamps it to its own range.
         */
        public int count = 16;
        public float radius = 1.2f;
        public float height = 2f;
        public float y;
        public float speed = 0.05f;
        public float spin;
        /**
         * Clamped to 1..40 for particles and sprites; slash allows 0.
         */
        public int every = 2;
        public boolean glow = true;
        public float rise;
        public float gravity;
        /** How long each particle lives, in ticks. */
        public int life = 20;
        /**
         * Read from the JSON key "forward"; slash events read their own "forward" key into the
         * separate forward field.
         */
        public float ahead;
        public float side;
        public float thrust;
        public boolean converge;
        /** "target" or empty. */
        public String aim = "";
        public boolean solid;
        /** snow: the particle identifier; extra: the extra's id. */
        public String effect = "";
        public float scale = 1f;
        /** snow: named numeric variables. */
        @Nullable
        public Map<String, Float> vars;
        /**
         * Read and written only together with aim: eventJson emits aim_y just when aim is
         * "target".
         */
        public float aimY = 1f;
        public float sizeEnd = 1f;
        public float drag = 1f;
        /** camera or ground. */
        public String face = "camera";
        public boolean align;
        /**
         * Above 1, eventJson also writes fps; at 1 both are left out and parse restores 1 and 0.
         */
        public int frames = 1;
        public float fps;
        /** "self" or "target". */
        public String anchor = "self";

        // ─── impact ──────────────────────────────────────────────
        public String tone = "mono";

        // ─── fx ──────────────────────────────────────────────────
        /** An FX entry, or an ELEMENTS entry. */
        public String kind = "";
        /**
         * Shared by several types with different ranges: fx, aura, flash, shake, lines, impact,
         * mundo, shader, estilo and luz read it from "power", bars from "size", and slow from
         * "speed" as the multiplier speedAt blends toward.
         */
        public float power = 1f;

        // ─── title ───────────────────────────────────────────────
        public String text = "";
        public String sub = "";
        public String style = "impact";

        // ─── slash ───────────────────────────────────────────────
        public float roll;
        public float sweep = 160f;
        public boolean reverse;
        /**
         * slash reads JSON "yaw" and "pitch" into yawOff and slashPitch, leaving pitch to sound
         * events.
         */
        public float yawOff;
        public float slashPitch;
        public float forward = 0.6f;
        public float spread;
        public boolean big = true;
        public float range = 12f;

        // ─── sound ───────────────────────────────────────────────
        public String sound = "";
        public float volume = 1f;
        public float pitch = 1f;

        // ─── mundo ───────────────────────────────────────────────
        public String realm = "";
        /**
         * Shared time in seconds read by mundo, shader, slow, estilo, prop and forma; shader, slow
         * and estilo read it from "fade_in", the others from "grow". mundo keeps -1 as its default
         * and lower bound, and speedAt treats any value at or below 0 as no ramp.
         */
        public float grow = -1f;
        /**
         * Counterpart of grow: shader, slow and estilo read it from "fade_out", while mundo, luz,
         * prop and forma read it from "fade"; -1 is mundo's default.
         */
        public float fade = -1f;
        /**
         * camera, snow, mundo and luz read it with default true, prop and forma with default
         * false; eventJson writes it only when it differs from that type's default, except mundo,
         * which always writes it.
         */
        public boolean follow = true;

        // ─── prop ────────────────────────────────────────────────
        public String thing = "";
        /**
         * -1 means none: parse allows -1..16,000,000 and eventJson writes cmd only when it is 0 or
         * more.
         */
        public int cmd = -1;
        public float emerge;
        public float lift;
        public float orbit;
        public float stagger;
        public float tilt;

        // ─── forma ───────────────────────────────────────────────
        public float heightEnd = 1f;
        public float top = 1f;
        public float inner = 0.6f;
        public float tileU = 1f;
        public float tileV = 1f;
        public float scrollU;
        public float scrollV;
        public float edge;
        public float alpha = 1f;
        public float fadeIn;
        public float softBottom;
        public float softTop;
        /**
         * Clamped to 8..96 and written only when not 40, the parse default.
         */
        public int segments = 40;

        // ─── shader / luz ────────────────────────────────────────
        public float bloom;
        public float rays;
        public float exposure = 1f;
        public float flicker;

        // ─── cuerpo / actor ──────────────────────────────────────
        @Nullable
        public List<PuppetMath.Key> keys;
        /**
         * Clamped to 0..4 for cuerpo and actor, and written back only when not 0.9.
         */
        public float pivot = 0.9f;
        public float turn;

        // ─── estilo ──────────────────────────────────────────────
        @Nullable
        public float[] st;
        /**
         * st holds the ST_ channels and stColor four colors indexed by SC_, as RGB or color codes;
         * parseEvent sets both only for estilo events, so they stay null for every other type.
         */
        @Nullable
        public int[] stColor;

        // ─── actor ───────────────────────────────────────────────
        public String actor = "";
        /** self, target or extra:id. */
        public String look = "self";
        @Nullable
        public List<ActorClip> clips;
        /**
         * Cut to 96 characters and trimmed; puff_scale is written only when puff is non-empty and
         * the scale is not 1.
         */
        public String puff = "";
        public float puffScale = 1f;

        /**
         * Object.clone gives a shallow copy: primitive and String fields are duplicated, but from,
         * to, vars, keys, st, stColor and clips are the same objects as in the original, so
         * changing their contents through the copy changes both.
         */
        public Ev copy() {
            // Ev implements Cloneable, so the catch only satisfies the checked exception and does
            // not run for this class.
            try { return (Ev) super.clone(); }
            catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
        }

        /** Where the event ends, in ticks. */
        public int end() { return at + Math.max(0, dur); }
    }

    /** A clip an actor plays, starting at {@link #t} seconds. */
    public static final class ActorClip {
        /**
         * Start of the clip in seconds, clamped to 0..20; parseEvent sorts an actor's clips by
         * this value.
         */
        public float t;
        public String clip = "";
        public float speed = 1f;
        public boolean hold = true;
    }

    /**
     * One camera placement; a camera event holds a from and a to. parse enforces distance 0.6..24,
     * height -2..24, angle -1440..1440, look -1..6, fov 0.3..1.8, roll -60..60, and look_forward
     * and look_side -24..24.
     */
    public static final class Cam {
        public float distance = 3.5f;
        public float height = 1.4f;
        public float angle = 25f;
        public float look = 1.3f;
        public float fov = 1f;
        public float roll;
        public float lookF;
        public float lookS;

        /**
         * A field-by-field copy; parseEvent needs it because cam writes into the Cam it is given,
         * so to and from must not be the same object.
         */
        Cam copy() {
            Cam c = new Cam();
            c.distance = distance; c.height = height; c.angle = angle;
            c.look = look; c.fov = fov; c.roll = roll;
            c.lookF = lookF; c.lookS = lookS;
            return c;
        }
    }

    // ═════════════════════════════════════════════════════════════
    // PARSE / SERIALIZE
    // ═════════════════════════════════════════════════════════════

    /** Parses a style, clamping every value and reporting what it drops to
     *  {@code problems}. Returns null when there is no id. */
    @Nullable
    public static StyleDef parse(JsonObject o, @Nullable List<String> problems) {
        // A fresh StyleDef carries all field defaults; each value below overwrites one only after
        // being read and clamped.
        StyleDef d = new StyleDef();
        // cleanId trims, lower-cases and replaces every character outside a-z, 0-9 and _ with _,
        // so " My Style " becomes "my_style".
        d.id = cleanId(str(o, "id", ""));
        // An id that is empty after cleaning rejects the whole style, and no other field is read.
        if (d.id.isEmpty()) {
            if (problems != null) problems.add("sin \"id\"");
            return null;
        }
        d.name = clip(str(o, "name", d.id), 48);
        d.description = clip(str(o, "description", ""), 240);
        d.rarity = str(o, "rarity", "rara").toLowerCase(Locale.ROOT);
        if (!RARITIES.contains(d.rarity)) d.rarity = "rara";
        d.icon = clip(str(o, "icon", "minecraft:nether_star"), 80);
        d.price = Math.max(0L, Math.min(10_000_000L, lng(o, "price", 0L)));

        // Only a JSON array is read; each primitive entry is trimmed and lower-cased, and objects
        // or nested arrays are skipped.
        JsonArray forms = o.has("forms") && o.get("forms").isJsonArray() ? o.getAsJsonArray("forms") : null;
        if (forms != null) for (JsonElement e : forms)
            if (e.isJsonPrimitive()) d.forms.add(e.getAsString().trim().toLowerCase(Locale.ROOT));
        d.forms.removeIf(String::isEmpty);
        // An empty or missing forms list is widened to "*", so a parsed style always has at least
        // one pattern.
        if (d.forms.isEmpty()) d.forms.add("*");

        // A missing or non-object colors entry becomes an empty object, so the reads below fall
        // back to their defaults.
        JsonObject colors = o.has("colors") && o.get("colors").isJsonObject() ? o.getAsJsonObject("colors") : new JsonObject();
        // rgb returns the fallback for anything that is not six hex digits, so names such as
        // primary are not accepted for these two colors.
        d.primary = rgb(str(colors, "primary", "#FFD54F"), 0xFFD54F);
        d.secondary = rgb(str(colors, "secondary", "#FFFFFF"), 0xFFFFFF);
        d.formAura = bool(colors, "formAura", false);

        // Seconds are clamped to 0..20, converted to ticks and held to 10..400; for example 0.2 s
        // gives 4 ticks and is raised to 10, while the default 4 s gives 80.
        d.ticks = ticks(o, "seconds", 4f, 10, MAX_TICKS);
        // Capped at ticks − 1 so the short version starts inside the style.
        d.shortStart = Math.min(d.ticks - 1, ticks(o, "shortStart", 0f, 0, MAX_TICKS));
        // Capped by the ticks left after shortStart; its own bound in ticks() is 100 ticks, so at
        // most 5 seconds are read.
        d.shortTicks = Math.min(d.ticks - d.shortStart, ticks(o, "shortSeconds", 1.2f, 0, 100));
        d.cinematic = bool(o, "cinematic", false);
        d.targetCamera = bool(o, "target_camera", false);
        // Tri-state: a missing key leaves -1 and a present key gives 1 or 0; a key whose value is
        // not a primitive counts as true, the default passed to bool.
        d.pauseShaderpack = o.has("pause_shaderpack") ? (bool(o, "pause_shaderpack", true) ? 1 : 0) : -1;

        JsonArray tl = o.has("timeline") && o.get("timeline").isJsonArray() ? o.getAsJsonArray("timeline") : new JsonArray();
        // i counts every array element, objects or not, so messages name an entry by its 1-based
        // position in the timeline array.
        int i = 0;
        for (JsonElement e : tl) {
            i++;
            if (!e.isJsonObject()) continue;
            // The cap counts kept events, so entries dropped by parseEvent or by the end check
            // below do not use up the 600.
            if (d.events.size() >= MAX_EVENTS) {
                if (problems != null) problems.add("mas de 600 momentos: el resto no se usa");
                break;
            }
            Ev ev = parseEvent(e.getAsJsonObject(), problems, "momento " + i);
            if (ev == null) continue;
            // An event starting at or after the last tick can never play and is dropped; d.ticks
            // is already final at this point.
            if (ev.at >= d.ticks) {
                if (problems != null) problems.add("momento " + i + " (" + ev.type + ") empieza despues del final (seconds): no se usa");
                continue;
            }
            // a realm may outlast the style
            if (!"mundo".equals(ev.type)) ev.dur = Math.min(ev.dur, d.ticks - ev.at);
            d.events.add(ev);
        }
        // List.sort is stable, so events with the same start keep their timeline order; speedAt
        // and the actor pass below rely on this order.
        d.events.sort((a, b) -> Integer.compare(a.at, b.at));

        // Counts distinct actor ids in start order. An actor event with a new id beyond the 32nd
        // is removed through the iterator, while later events for an id already counted are kept.
        Set<String> actors = new HashSet<>();
        Iterator<Ev> it = d.events.iterator();
        while (it.hasNext()) {
            Ev ev = it.next();
            if ("actor".equals(ev.type) && !actors.contains(ev.actor)) {
                if (actors.size() >= MAX_ACTORS) {
                    if (problems != null) problems.add("mas de 32 actores: \"" + ev.actor + "\" no se usa");
                    it.remove();
                    continue;
                }
                actors.add(ev.actor);
            }
        }
        // Events that name a missing actor fall back to their anchor.
        for (Ev ev : d.events) {
            // Runs after the removals above, so an event pointing at an actor dropped for the cap
            // is also cleared. Only non-actor events can carry a reference here, and parseEvent
            // sets it only for ACTOR_ANCHORED types.
            if (!"actor".equals(ev.type) && !ev.actor.isEmpty() && !actors.contains(ev.actor)) {
                // The time in the message is at / 20, so an event at tick 30 reads 1.5 s.
                if (problems != null) problems.add(ev.type + " (" + ev.at / 20f + " s): no hay un actor \"" + ev.actor + "\": va sobre su ancla");
                ev.actor = "";
            }
        }
        return d;
    }

    /** Parses up to 12 standalone emitters (particles, sprites or snow), each
     *  starting at tick 0 and running indefinitely. */
    public static List<Ev> parseEmitters(@Nullable JsonArray arr, @Nullable List<String> problems) {
        // The result belongs to no StyleDef: at and dur are overwritten below, so the JSON "at"
        // and "seconds" of an emitter have no effect.
        List<Ev> out = new ArrayList<>();
        if (arr == null) return out;
        for (JsonElement e : arr) {
            // Non-objects and entries after the twelfth kept emitter are skipped, but the loop
            // still walks the whole array.
            if (!e.isJsonObject() || out.size() >= 12) continue;
            JsonObject o = e.getAsJsonObject();
            // Without a type, an entry is sprites if it has a texture, particles otherwise.
            if (!o.has("type")) o.addProperty("type", o.has("texture") ? "sprites" : "particles");
            Ev ev = parseEvent(o, problems, "emisor");
            // parseEvent accepts every TYPES entry, so emitters of other types are parsed and then
            // discarded here without a problem message.
            if (ev == null || (!"particles".equals(ev.type) && !"sprites".equals(ev.type)
                    && !"snow".equals(ev.type))) continue;
            // eventJson leaves "seconds" out for these, since it omits any dur at or above
            // Integer.MAX_VALUE / 8; Integer.MAX_VALUE / 4 also keeps at + dur in end() inside int
            // range.
            ev.at = 0;
            ev.dur = Integer.MAX_VALUE / 4;      // effectively endless
            out.add(ev);
        }
        return out;
    }

    /**
     * Reads the fields shared by all types, then one switch branch per type, and returns null
     * after reporting when the type is unknown or a required field is missing. Every number passes
     * through flt or ticks, so it ends up finite and inside the branch's range. Durations default
     * per type through defaultSeconds, and many branches then raise them to a minimum.
     */
    @Nullable
    private static Ev parseEvent(JsonObject o, @Nullable List<String> problems, String where) {
        Ev ev = new Ev();
        // Lower-casing before the TYPES check makes "Camera" and "camera" the same type.
        ev.type = str(o, "type", "").toLowerCase(Locale.ROOT);
        if (!TYPES.contains(ev.type)) {
            if (problems != null) problems.add(where + ": tipo desconocido \"" + ev.type + "\"");
            return null;
        }
        // Both at and seconds are given in seconds and held to 0..400 ticks; mundo rereads its
        // duration below with its own limit.
        ev.at = ticks(o, "at", 0f, 0, MAX_TICKS);
        ev.dur = ticks(o, "seconds", defaultSeconds(ev.type), 0, MAX_TICKS);
        ev.everyone = bool(o, "everyone", false);
        ev.anchor = str(o, "anchor", "self").toLowerCase(Locale.ROOT);
        // Only self and target are anchors; other values are replaced by self with a message.
        if (!Set.of("self", "target").contains(ev.anchor)) {
            if (problems != null) problems.add(where + ": anchor \"" + ev.anchor + "\" no existe (self, target): se usa self");
            ev.anchor = "self";
        }

        switch (ev.type) {
            case "camera" -> {
                // from starts from a new Cam with the class defaults; a missing or non-object
                // "from" just keeps them.
                ev.from = cam(o.has("from") && o.get("from").isJsonObject() ? o.getAsJsonObject("from") : new JsonObject(), new Cam());
                ev.to = o.has("to") && o.get("to").isJsonObject() ? cam(o.getAsJsonObject("to"), ev.from.copy()) : ev.from.copy();
                ev.ease = str(o, "ease", "in_out").toLowerCase(Locale.ROOT);
                if (!Set.of("linear", "in", "out", "in_out").contains(ev.ease)) ev.ease = "in_out";
                // A camera move lasts at least one tick even when seconds is 0; the other Math.max
                // calls on dur below set each type's minimum in the same way.
                ev.dur = Math.max(1, ev.dur);
                ev.follow = bool(o, "follow", true);
            }
            case "pose" -> {
                ev.anim = clip(str(o, "anim", ""), 96);
                ev.fallback = clip(str(o, "fallback", ""), 96);
                ev.hold = bool(o, "hold", true);
                ev.stop = bool(o, "stop", false);
                // A pose needs a clip name unless it only stops; the check runs after all reads,
                // and the rejected event is discarded whole.
                if (ev.anim.isEmpty() && !ev.stop) { if (problems != null) problems.add(where + ": pose sin \"anim\""); return null; }
            }
            case "particles", "sprites" -> {
                ev.shape = str(o, "shape", "ring").toLowerCase(Locale.ROOT);
                if (!SHAPES.contains(ev.shape)) {
                    if (problems != null) problems.add(where + ": forma desconocida \"" + ev.shape + "\" (se usa ring)");
                    ev.shape = "ring";
                }
                ev.particle = clip(str(o, "particle", "dust").toLowerCase(Locale.ROOT), 80);
                ev.texture = clip(str(o, "texture", ""), 120);
                // Sprites need a texture, while particles may leave it empty.
                if ("sprites".equals(ev.type) && ev.texture.isEmpty()) {
                    if (problems != null) problems.add(where + ": sprites sin \"texture\"");
                    return null;
                }
                ev.color = color(str(o, "color", "primary"));
                ev.color2 = color(str(o, "color2", "secondary"));
                // The default size depends on the type: 0.35 for sprites, 1 for particles.
                ev.size = flt(o, "size", "sprites".equals(ev.type) ? 0.35f : 1f, 0.05f, 8f);
                ev.count = (int) flt(o, "count", 16, 1, 200);
                ev.radius = flt(o, "radius", 1.2f, 0, 24f);
                ev.height = flt(o, "height", 2f, 0, 48f);
                ev.y = flt(o, "y", 0f, -4, 24f);
                ev.speed = flt(o, "speed", 0.05f, 0, 4f);
                ev.spin = flt(o, "spin", 0f, -2000, 2000f);
                ev.every = (int) flt(o, "every", 2, 1, 40);
                ev.glow = bool(o, "glow", true);
                ev.rise = flt(o, "rise", 0f, -4f, 4f);
                ev.gravity = flt(o, "gravity", 0f, -1f, 1f);
                // With the 2..200 tick bound, "life": 0.04 gives round(0.8) = 1 tick and is raised
                // to 2; the default 1 s gives 20.
                ev.life = ticks(o, "life", 1f, 2, 200);   // given in seconds, stored in ticks
                ev.ahead = flt(o, "forward", 0, -32, 32);
                ev.side = flt(o, "side", 0, -32, 32);
                ev.thrust = flt(o, "thrust", 0, -4, 4);
                ev.converge = bool(o, "converge", false);
                ev.aim = str(o, "aim", "").toLowerCase(Locale.ROOT);
                if (!ev.aim.isEmpty() && !"target".equals(ev.aim)) {
                    if (problems != null) problems.add(where + ": aim \"" + ev.aim + "\" no existe (target): no se usa");
                    ev.aim = "";
                }
                ev.aimY = flt(o, "aim_y", 1f, -4, 32);
                ev.solid = bool(o, "solid", false);
                ev.sizeEnd = flt(o, "size_end", 1f, 0, 16);
                // 1 is both the default and the upper end; values below 0.5 are raised to 0.5.
                ev.drag = flt(o, "drag", 1f, 0.5f, 1f);
                ev.face = str(o, "face", "camera").toLowerCase(Locale.ROOT);
                if (!Set.of("camera", "ground").contains(ev.face)) {
                    if (problems != null) problems.add(where + ": face \"" + ev.face + "\" no existe (camera, ground): se usa camera");
                    ev.face = "camera";
                }
                String al = str(o, "align", "").toLowerCase(Locale.ROOT);
                // Only velocity, velocidad or true turn alignment on; any other value, including a
                // JSON false, which str reads as "false", leaves it off.
                ev.align = al.equals("velocity") || al.equals("velocidad") || al.equals("true");
                ev.frames = (int) flt(o, "frames", 1, 1, 64);
                ev.fps = flt(o, "fps", 0, 0, 60f);
            }
            case "fx" -> {
                ev.kind = str(o, "kind", "").toLowerCase(Locale.ROOT);
                // An fx kind must be in FX or ELEMENTS; unlike most fields, an unknown one drops
                // the event instead of falling back.
                if (!FX.contains(ev.kind) && !ELEMENTS.contains(ev.kind)) {
                    if (problems != null) problems.add(where + ": efecto desconocido \"" + ev.kind + "\"");
                    return null;
                }
                ev.color = color(str(o, "color", "primary"));
                ev.power = flt(o, "power", 1f, 0.1f, 24);
                ev.y = flt(o, "y", 0f, -4, 24);
                ev.count = (int) flt(o, "count", 20, 1, 120);
                ev.dur = Math.max(1, ev.dur);
            }
            case "aura" -> {
                ev.kind = str(o, "kind", "gold").toLowerCase(Locale.ROOT);
                if (!AURAS.contains(ev.kind)) {
                    if (problems != null) problems.add(where + ": aura desconocida \"" + ev.kind + "\" (se usa gold)");
                    ev.kind = "gold";
                }
                ev.power = flt(o, "power", 1f, 0.2f, 3);
                // Only the dmz aura reads a color: without a "color" key it stores 0, which
                // eventJson treats as none and leaves out; other auras keep the C_PRIMARY field
                // default.
                if ("dmz".equals(ev.kind)) ev.color = o.has("color") ? color(str(o, "color", "#FFFFFF")) : 0;
                ev.dur = Math.max(1, ev.dur);
            }
            case "flash" -> {
                ev.color = color(str(o, "color", "#FFFFFF"));
                ev.power = flt(o, "power", 0.8f, 0, 1);
                ev.dur = Math.max(1, ev.dur);
            }
            case "shake" -> {
                ev.power = flt(o, "power", 1f, 0, 4);
                ev.dur = Math.max(1, ev.dur);
            }
            case "bars" -> {
                // bars stores its size in power, with 0.11 as default and 0.3 as top.
                ev.power = flt(o, "size", 0.11f, 0, 0.3f);
                ev.dur = Math.max(1, ev.dur);
            }
            case "snow" -> {
                // effect falls back to the "efecto" key; an id longer than 80 characters rejects
                // the event instead of being cut.
                ev.effect = str(o, "effect", str(o, "efecto", "")).toLowerCase(Locale.ROOT).trim();
                if (ev.effect.isEmpty() || ev.effect.length() > 80) {
                    if (problems != null) problems.add(where + ": snow sin \"effect\" (el identifier de la particula, por ejemplo \"gojo:destello\")");
                    return null;
                }
                ev.y = flt(o, "y", 0, -4, 24);
                ev.ahead = flt(o, "forward", 0, -32, 32);
                ev.side = flt(o, "side", 0, -32, 32);
                ev.scale = flt(o, "scale", 1f, 0.05f, 16);
                ev.follow = bool(o, "follow", true);
                ev.color = color(str(o, "color", "#FFFFFF"));
                // Only "target", in any letter case, turns aim on; anything else is dropped
                // without a message, unlike particles.
                ev.aim = "target".equalsIgnoreCase(str(o, "aim", "")) ? "target" : "";
                ev.aimY = flt(o, "aim_y", 1f, -4, 32);
                // Up to 12 named numeric variables; non-numeric entries are ignored.
                if (o.has("vars") && o.get("vars").isJsonObject()) {
                    // A LinkedHashMap keeps the JSON order, so eventJson writes vars back in the
                    // order they were read. Keys are lower-cased, so two keys differing only in
                    // case end up as one entry, the later value winning.
                    ev.vars = new LinkedHashMap<>();
                    for (var v : o.getAsJsonObject("vars").entrySet()) {
                        if (ev.vars.size() < 12 && v.getValue().isJsonPrimitive()
                                && v.getValue().getAsJsonPrimitive().isNumber())
                            ev.vars.put(v.getKey().toLowerCase(Locale.ROOT), v.getValue().getAsFloat());
                    }
                    // An object with no numeric entries leaves vars null, which eventJson reads as
                    // no vars.
                    if (ev.vars.isEmpty()) ev.vars = null;
                }
            }
            case "lines" -> {
                ev.kind = str(o, "kind", "radial").toLowerCase(Locale.ROOT);
                // A lines event takes only radial or horizontal, a narrower set than LINES_KINDS
                // used by estilo.
                if (!Set.of("radial", "horizontal").contains(ev.kind)) {
                    if (problems != null) problems.add(where + ": lines.kind \"" + ev.kind + "\" no existe (radial, horizontal): se usa radial");
                    ev.kind = "radial";
                }
                ev.color = color(str(o, "color", "#FFFFFF"));
                ev.count = (int) flt(o, "count", 28, 4, 96);
                ev.power = flt(o, "power", 0.7f, 0, 1);
                ev.dur = Math.max(1, ev.dur);
            }
            case "impact" -> {
                ev.tone = str(o, "tone", "mono").toLowerCase(Locale.ROOT);
                if (!Set.of("mono", "mono_inv", "purple", "purple_inv", "tint").contains(ev.tone)) {
                    if (problems != null) problems.add(where + ": impact.tone \"" + ev.tone + "\" no existe (mono, mono_inv, purple, purple_inv, tint): se usa mono");
                    ev.tone = "mono";
                }
                ev.kind = str(o, "kind", "heavy").toLowerCase(Locale.ROOT);
                // An unknown impact kind becomes heavy with no problem message.
                if (!Set.of("hit", "heavy", "finale").contains(ev.kind)) ev.kind = "heavy";
                ev.color = color(str(o, "color", "primary"));
                ev.power = flt(o, "power", 1f, 0, 1);
                ev.dur = Math.max(1, Math.min(40, ev.dur));   // at most 40 ticks
            }
            case "title" -> {
                // The default text is the literal "{form}", cut like any text to 48 characters.
                ev.text = clip(str(o, "text", "{form}"), 48);
                ev.sub = clip(str(o, "sub", ""), 64);
                ev.color = color(str(o, "color", "primary"));
                ev.style = str(o, "style", "impact").toLowerCase(Locale.ROOT);
                if (!Set.of("impact", "elegant", "glitch").contains(ev.style)) ev.style = "impact";
                // Titles last at least 10 ticks, half a second at 20 per second.
                ev.dur = Math.max(10, ev.dur);
            }
            case "sound" -> {
                ev.sound = clip(str(o, "sound", ""), 120);
                ev.volume = flt(o, "volume", 1f, 0, 4);
                ev.pitch = flt(o, "pitch", 1f, 0.5f, 2);
                // A sound event needs a sound id; volume and pitch are still read before the
                // check.
                if (ev.sound.isEmpty()) { if (problems != null) problems.add(where + ": sound sin \"sound\""); return null; }
            }
            case "anim" -> {
                // The clip name comes from "anim" or, failing that, "clip".
                ev.anim = clip(str(o, "anim", str(o, "clip", "")), 96);
                ev.speed = flt(o, "speed", 1f, 0.05f, 8);
                ev.hold = bool(o, "hold", false);
                ev.stop = bool(o, "stop", false);
                if (ev.anim.isEmpty() && !ev.stop) { if (problems != null) problems.add(where + ": anim sin \"anim\" (el nombre del clip)"); return null; }
            }
            case "slash" -> {
                ev.kind = str(o, "kind", "arc").toLowerCase(Locale.ROOT);
                if (!SLASH_KINDS.contains(ev.kind)) {
                    if (problems != null) problems.add(where + ": slash.kind \"" + ev.kind + "\" no existe (arc, spin, wave, thrust, burst, cuts, swords, rain, wall, converge, shards): se usa arc");
                    ev.kind = "arc";
                }
                ev.roll = flt(o, "roll", 0, -360, 360);
                ev.sweep = flt(o, "sweep", 160, 30, 360);
                ev.reverse = bool(o, "reverse", false);
                ev.yawOff = flt(o, "yaw", 0, -360, 360);
                ev.slashPitch = flt(o, "pitch", 0, -90, 90);
                ev.radius = flt(o, "radius", 2.2f, 0.4f, 12);
                ev.forward = flt(o, "forward", 0.6f, -6, 12);
                ev.y = flt(o, "y", 1.1f, -4, 24);
                ev.count = (int) flt(o, "count", 1, 1, 160);
                // slash allows every to be 0, which particles and sprites do not.
                ev.every = (int) flt(o, "every", 2, 0, 40);
                ev.spread = flt(o, "spread", 0, 0, 180);
                ev.big = bool(o, "big", true);
                ev.speed = flt(o, "speed", 1.2f, 0.1f, 6);
                ev.range = flt(o, "range", 12, 1, 48);
                ev.color = color(str(o, "color", "primary"));
            }
            case "mundo" -> {
                // The realm id comes from "realm" or "mundo" and is cleaned like a style id.
                ev.realm = cleanId(str(o, "realm", str(o, "mundo", "")));
                if (ev.realm.isEmpty()) { if (problems != null) problems.add(where + ": mundo sin \"realm\" (el id del mundo)"); return null; }
                // Rereads seconds with the 1..1200 tick range, replacing the dur set above; the
                // default 8 s gives 160 ticks, and the seconds bound is 60.
                ev.dur = ticks(o, "seconds", 8f, 1, MAX_REALM_TICKS);
                ev.radius = flt(o, "radius", 0, 0, 48);
                ev.grow = flt(o, "grow", -1, -1, 10);
                ev.fade = flt(o, "fade", -1, -1, 10);
                ev.power = flt(o, "power", 1f, 0, 1);
                ev.follow = bool(o, "follow", true);
            }
            case "void" -> {
                // Uses rgb directly, not color, so a void's color is always literal RGB and names
                // such as primary fall back to VOID_COLOR.
                ev.color = rgb(str(o, "color", ""), VOID_COLOR);
                // The JSON "near" lands in radius and "bright" in glow.
                ev.radius = flt(o, "near", 15f, 4f, 64f);
                ev.glow = bool(o, "bright", true);
                ev.dur = Math.max(1, ev.dur);
            }
            case "shader" -> {
                // The grade is stored in kind; fade_in and fade_out go to grow and fade.
                ev.kind = str(o, "grade", "warm").toLowerCase(Locale.ROOT);
                if (!GRADES.contains(ev.kind)) {
                    if (problems != null) problems.add(where + ": shader.grade \"" + ev.kind + "\" no existe (warm, cold, menace, sunset, night, tinte): se usa warm");
                    ev.kind = "warm";
                }
                ev.color = color(str(o, "color", "primary"));
                ev.power = flt(o, "power", 0.85f, 0, 1);
                ev.grow = flt(o, "fade_in", 0.3f, 0, 5);
                ev.fade = flt(o, "fade_out", 0.4f, 0, 5);
                ev.bloom = flt(o, "bloom", 0, 0, 3);
                ev.rays = flt(o, "rays", 0, 0, 3);
                ev.exposure = flt(o, "exposure", 1f, 0.3f, 3);
                ev.dur = Math.max(1, ev.dur);
            }
            case "estilo" -> {
                ev.kind = str(o, "preset", "anime").toLowerCase(Locale.ROOT);
                if (!ESTILOS.contains(ev.kind)) {
                    if (problems != null) problems.add(where + ": estilo.preset \"" + ev.kind + "\" no existe (anime, manga, comic, boceto, neon, ninguno): se usa anime");
                    ev.kind = "anime";
                }
                // Starts from the preset's values, so each channel missing from the JSON keeps the
                // preset's value, clamped to that channel's range.
                ev.st = estiloPreset(ev.kind);
                for (int i = 0; i < ST_COUNT; i++)
                    if (i != ST_LINES_KIND)        // the line kind is the one non-numeric channel
                        ev.st[i] = flt(o, ST_NAMES[i], ev.st[i], ST_RANGE[i][0], ST_RANGE[i][1]);
                // The line kind is read and written as a word.
                String lk = str(o, "lines_kind", ev.st[ST_LINES_KIND] < .5f ? "radial" : ev.st[ST_LINES_KIND] < 1.5f ? "horizontal" : "vertical").toLowerCase(Locale.ROOT);
                // The default word comes from the preset's float: below 0.5 radial, below 1.5
                // horizontal, else vertical; every preset row has 0 there, so the default is
                // radial.
                if (!LINES_KINDS.contains(lk)) {
                    if (problems != null) problems.add(where + ": estilo.lines_kind \"" + lk + "\" no existe (radial, horizontal, vertical): se usa radial");
                    lk = "radial";
                }
                // Stores the word back as 0, 1 or 2, overwriting the channel's preset value.
                ev.st[ST_LINES_KIND] = switch (lk) { case "horizontal" -> 1f; case "vertical" -> 2f; default -> 0f; };
                // Colors start from the preset; a key present in the JSON replaces its slot, and
                // color turns an unrecognized non-empty value into white.
                ev.stColor = estiloColors(ev.kind);
                for (int i = 0; i < SC_COUNT; i++)
                    if (o.has(SC_NAMES[i])) ev.stColor[i] = color(str(o, SC_NAMES[i], "#FFFFFF"));
                ev.power = flt(o, "power", 1f, 0, 1);
                ev.grow = flt(o, "fade_in", 0.08f, 0, 5);
                ev.fade = flt(o, "fade_out", 0.12f, 0, 5);
                ev.dur = Math.max(1, ev.dur);
            }
            case "slow" -> {
                // power holds the speed multiplier of the window
                ev.power = flt(o, "speed", 0.25f, 0.05f, 1);
                // Fade times in seconds; speedAt multiplies them by 20 to ramp the slowdown in and
                // out.
                ev.grow = flt(o, "fade_in", 0.1f, 0, 5);
                ev.fade = flt(o, "fade_out", 0.15f, 0, 5);
                ev.dur = Math.max(1, ev.dur);
            }
            case "luz" -> {
                ev.y = flt(o, "y", 1f, -16, 64);
                ev.ahead = flt(o, "forward", 0, -48, 48);
                ev.side = flt(o, "side", 0, -48, 48);
                ev.color = color(str(o, "color", "primary"));
                ev.power = flt(o, "power", 1f, 0, 4);
                ev.radius = flt(o, "radius", 6f, 0.5f, 64);
                ev.rays = flt(o, "rays", 0.6f, 0, 3);
                ev.flicker = flt(o, "flicker", 0.1f, 0, 1);
                // luz has its own fadeIn field, read from "fade_in", while its fade-out uses the
                // shared fade.
                ev.fadeIn = flt(o, "fade_in", 0.2f, 0, 30);
                ev.fade = flt(o, "fade", 0.3f, 0, 30);
                ev.follow = bool(o, "follow", true);
                ev.dur = Math.max(1, ev.dur);
            }
            case "extra" -> {
                // The extra's id comes from "extra" or "id", cleaned with cleanId, and is kept in
                // the shared effect field.
                ev.effect = cleanId(str(o, "extra", str(o, "id", "")));
                if (ev.effect.isEmpty()) {
                    if (problems != null) problems.add(where + ": extra sin \"extra\" (el id de un personaje de combo_extras)");
                    return null;
                }
                ev.color = color(str(o, "color", "primary"));
                // Extras last at least 12 ticks.
                ev.dur = Math.max(12, ev.dur);
            }
            case "prop" -> {
                // kind defaults to item when an "item" key exists, block otherwise.
                ev.kind = str(o, "kind", o.has("item") ? "item" : "block").toLowerCase(Locale.ROOT);
                if (!PROP_KINDS.contains(ev.kind)) {
                    if (problems != null) problems.add(where + ": prop.kind \"" + ev.kind + "\" no existe (block, item): se usa block");
                    ev.kind = "block";
                }
                // The id is read from the key named by kind, falling back to "thing", then
                // trimmed, lower-cased and cut to 80 characters.
                ev.thing = clip(str(o, "item".equals(ev.kind) ? "item" : "block",
                        str(o, "thing", "")).trim().toLowerCase(Locale.ROOT), 80);
                // Bare ids default to the minecraft namespace.
                if (!ev.thing.isEmpty() && ev.thing.indexOf(':') < 0)
                    ev.thing = "minecraft:" + ev.thing;
                // Requires namespace:path with lower-case letters, digits, _, . and -, plus / in
                // the path; an empty or malformed id rejects the prop. "minecraft:magma_block"
                // passes, while "minecraft:" fails.
                if (!ev.thing.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                    if (problems != null) problems.add(where + ": prop sin \""
                            + ("item".equals(ev.kind) ? "item" : "block")
                            + "\" (un id como minecraft:magma_block)");
                    return null;
                }
                // -1 = none
                ev.cmd = (int) flt(o, "cmd", -1f, -1f, 16_000_000f);
                ev.shape = str(o, "shape", "ring").toLowerCase(Locale.ROOT);
                if (!PROP_SHAPES.contains(ev.shape)) {
                    if (problems != null) problems.add(where + ": prop.shape \"" + ev.shape + "\" no existe (ring, disc, line, column, sphere, spiral, point): se usa ring");
                    ev.shape = "ring";
                }
                ev.count = (int) flt(o, "count", 8, 1, MAX_PROP_COUNT);
                ev.radius = flt(o, "radius", 2.5f, 0, 24);
                ev.height = flt(o, "height", 2f, 0, 24);
                ev.y = flt(o, "y", 0f, -8, 24);
                ev.ahead = flt(o, "forward", 0, -32, 32);
                ev.side = flt(o, "side", 0, -32, 32);
                // Items default to size 0.8, blocks to 1.
                ev.size = flt(o, "size", "item".equals(ev.kind) ? 0.8f : 1f, 0.05f, 8);
                ev.sizeEnd = flt(o, "size_end", 1f, 0, 8);
                ev.speed = flt(o, "speed", 0f, -16, 16);
                ev.spin = flt(o, "spin", 0f, -2000, 2000);
                ev.orbit = flt(o, "orbit", 0f, -720, 720);
                ev.emerge = flt(o, "emerge", 0f, -16, 16);
                ev.lift = flt(o, "lift", 0f, -16, 16);
                ev.stagger = flt(o, "stagger", 0f, 0, 2);
                ev.tilt = flt(o, "tilt", 0f, -180, 180);
                // prop accepts out, in or none for face, unlike particles, which use camera or
                // ground.
                ev.face = str(o, "face", "out").toLowerCase(Locale.ROOT);
                if (!Set.of("out", "in", "none").contains(ev.face)) {
                    if (problems != null) problems.add(where + ": prop.face \"" + ev.face + "\" no existe (out, in, none): se usa out");
                    ev.face = "out";
                }
                ev.glow = bool(o, "glow", false);
                ev.grow = flt(o, "grow", 0.25f, 0, 10);
                ev.fade = flt(o, "fade", 0.25f, 0, 10);
                ev.follow = bool(o, "follow", false);
                ev.aim = "target".equalsIgnoreCase(str(o, "aim", "")) ? "target" : "";
                ev.aimY = flt(o, "aim_y", 1f, -4, 32);
                // Props last at least 2 ticks.
                ev.dur = Math.max(2, ev.dur);
            }
            case "forma" -> {
                ev.shape = str(o, "shape", "dome").toLowerCase(Locale.ROOT);
                if (!FORM_SHAPES.contains(ev.shape)) {
                    if (problems != null) problems.add(where + ": forma.shape \"" + ev.shape + "\" no existe (sphere, dome, tube, ring, disc): se usa dome");
                    ev.shape = "dome";
                }
                // The texture is cut to 96 characters before trimming, and an empty one rejects
                // the forma.
                ev.texture = clip(str(o, "texture", ""), 96).trim();
                if (ev.texture.isEmpty()) {
                    if (problems != null) problems.add(where + ": forma sin \"texture\" (un PNG de mundos/texturas)");
                    return null;
                }
                ev.radius = flt(o, "radius", 2f, 0, 48);
                // radius_end is stored in the shared sizeEnd field.
                ev.sizeEnd = flt(o, "radius_end", 1f, 0, 48);
                // Only the tube shape has a non-zero default height, 3.
                ev.height = flt(o, "height", "tube".equals(ev.shape) ? 3f : 0f, 0, 96);
                ev.heightEnd = flt(o, "height_end", 1f, 0, 48);
                ev.top = flt(o, "top", 1f, 0, 8f);
                ev.inner = flt(o, "inner", 0.6f, 0, 0.98f);
                ev.y = flt(o, "y", 0f, -16, 64);
                ev.ahead = flt(o, "forward", 0, -48, 48);
                ev.side = flt(o, "side", 0, -48, 48);
                ev.tileU = flt(o, "tile_u", 1f, 0.05f, 64);
                ev.tileV = flt(o, "tile_v", 1f, 0.05f, 64);
                ev.scrollU = flt(o, "scroll_u", 0, -16, 16);
                ev.scrollV = flt(o, "scroll_v", 0, -16, 16);
                ev.spin = flt(o, "spin", 0, -2000, 2000);
                ev.color = color(str(o, "color", "primary"));
                // color2 falls back to the "color" value, then to primary, so one color key tints
                // both.
                ev.color2 = color(str(o, "color2", str(o, "color", "primary")));
                ev.edge = flt(o, "edge", 0, 0, 1);
                ev.alpha = flt(o, "alpha", 1f, 0, 1);
                ev.glow = bool(o, "glow", true);
                ev.grow = flt(o, "grow", 0f, 0, 30);
                ev.fadeIn = flt(o, "fade_in", 0.1f, 0, 30);
                ev.fade = flt(o, "fade", 0.4f, 0, 30);
                ev.softBottom = flt(o, "soft_bottom", 0f, 0, 1);
                ev.softTop = flt(o, "soft_top", 0f, 0, 1);
                ev.segments = (int) flt(o, "segments", 40f, 8f, 96f);
                ev.follow = bool(o, "follow", false);
                ev.aim = "target".equalsIgnoreCase(str(o, "aim", "")) ? "target" : "";
                ev.aimY = flt(o, "aim_y", 1f, -4, 32);
                ev.tilt = flt(o, "tilt", 0, -180, 180);
                ev.turn = flt(o, "turn", 0, -360, 360);
                ev.dur = Math.max(2, ev.dur);
            }
            case "cuerpo" -> {
                ev.pivot = flt(o, "pivot", 0.9f, 0, 4);
                // keys returns an empty list when "keys" is missing or holds no objects, which
                // rejects a cuerpo.
                List<PuppetMath.Key> keys = keys(o, problems, where, "cuerpo");
                if (keys.isEmpty()) { if (problems != null) problems.add(where + ": cuerpo sin \"keys\" (las claves: t, forward, side, y, pitch, roll, yaw)"); return null; }
                ev.keys = keys;
                ev.dur = Math.max(1, ev.dur);
            }
            case "actor" -> {
                // The id comes from "id" or "actor" and is normalized by actorId, which deletes
                // invalid characters instead of replacing them.
                ev.actor = actorId(str(o, "id", str(o, "actor", "")));
                if (ev.actor.isEmpty()) {
                    if (problems != null) problems.add(where + ": actor sin \"id\" (su nombre: letras, numeros y _)");
                    return null;
                }
                ev.look = str(o, "look", "self").trim().toLowerCase(Locale.ROOT);
                // extra:<id> cleans the part after the prefix with cleanId; if that leaves
                // nothing, look becomes self without a message.
                if (ev.look.startsWith("extra:")) {
                    String x = cleanId(ev.look.substring(6));
                    ev.look = x.isEmpty() ? "self" : "extra:" + x;
                } else if (!Set.of("self", "target").contains(ev.look)) {
                    if (problems != null) problems.add(where + ": actor.look \"" + ev.look + "\" no existe (self, target, extra:id): se usa self");
                    ev.look = "self";
                }
                ev.scale = flt(o, "scale", 1f, 0.1f, 8);
                ev.pivot = flt(o, "pivot", 0.9f, 0, 4);
                List<PuppetMath.Key> keys = keys(o, problems, where, "actor");
                if (keys.isEmpty()) keys.add(new PuppetMath.Key());   // an actor without keys still stands at its origin
                ev.keys = keys;
                List<ActorClip> cl = new ArrayList<>();
                JsonArray ca = o.has("clips") && o.get("clips").isJsonArray() ? o.getAsJsonArray("clips") : null;
                // A "clips" array takes precedence; the single "clip" form is used only when there
                // is no array.
                if (ca == null && o.has("clip")) {
                    // A single "clip" (with optional speed and hold) stands for a one-entry list.
                    ca = new JsonArray();
                    JsonObject one = new JsonObject();
                    one.add("clip", o.get("clip"));
                    if (o.has("speed")) one.add("speed", o.get("speed"));
                    if (o.has("hold"))  one.add("hold",  o.get("hold"));
                    ca.add(one);
                }
                if (ca != null) for (JsonElement ce : ca) {
                    if (!ce.isJsonObject()) continue;
                    // The cap counts kept clips, so entries skipped for being non-objects or
                    // nameless do not use it up.
                    if (cl.size() >= MAX_ACTOR_CLIPS) {
                        if (problems != null) problems.add(where + ": actor con mas de " + MAX_ACTOR_CLIPS + " clips: el resto no se usa");
                        break;
                    }
                    JsonObject co = ce.getAsJsonObject();
                    ActorClip c = new ActorClip();
                    c.t = flt(co, "t", 0, 0, 20);
                    // A clip's name comes from "clip" or "anim"; a nameless clip is reported and
                    // skipped without ending the loop.
                    c.clip = clip(str(co, "clip", str(co, "anim", "")), 96);
                    c.speed = flt(co, "speed", 1f, 0.05f, 8);
                    c.hold = bool(co, "hold", true);
                    if (c.clip.isEmpty()) { if (problems != null) problems.add(where + ": un clip del actor sin \"clip\" (el nombre)"); continue; }
                    cl.add(c);
                }
                // Clips are sorted by start time, stably, so equal times keep their written order.
                cl.sort((a, b) -> Float.compare(a.t, b.t));
                ev.clips = cl;
                ev.puff = clip(str(o, "puff", ""), 96).trim();
                ev.puffScale = flt(o, "puff_scale", 1f, 0.05f, 8);
                // Actors default to white, and eventJson writes color only when it is not white.
                ev.color = color(str(o, "color", "#FFFFFF"));
                ev.dur = Math.max(1, ev.dur);
            }
            default -> { }
        }
        // For snow, forma, prop, luz and fx, an "actor" key attaches the event to an actor; the id
        // is normalized like actor ids, and parse later clears it if no actor event uses that id.
        if (ACTOR_ANCHORED.contains(ev.type) && o.has("actor")) ev.actor = actorId(str(o, "actor", ""));
        return ev;
    }

    /** Parses up to 160 puppet keys, sorted by time. */
    private static List<PuppetMath.Key> keys(JsonObject o, @Nullable List<String> problems, String where, String what) {
        // t is in seconds, clamped to 0..20 like clip times, and the list is sorted stably by it
        // at the end, so keys sharing a t keep their order.
        List<PuppetMath.Key> keys = new ArrayList<>();
        JsonArray ks = o.has("keys") && o.get("keys").isJsonArray() ? o.getAsJsonArray("keys") : new JsonArray();
        for (JsonElement ke : ks) {
            if (!ke.isJsonObject()) continue;
            // Reads at most 160 keys, counting only objects that were added.
            if (keys.size() >= 160) {
                if (problems != null) problems.add(where + ": " + what + " con mas de 160 claves: el resto no se usa");
                break;
            }
            JsonObject ko = ke.getAsJsonObject();
            PuppetMath.Key k = new PuppetMath.Key();
            k.t = flt(ko, "t", 0, 0, 20);
            k.forward = flt(ko, "forward", 0, -48, 48);
            k.side = flt(ko, "side", 0, -48, 48);
            k.y = flt(ko, "y", 0, -16, 64);
            k.pitch = flt(ko, "pitch", 0, -1440, 1440);
            k.roll = flt(ko, "roll", 0, -1440, 1440);
            k.yaw = flt(ko, "yaw", 0, -1440, 1440);
            String on = str(ko, "on", "self").toLowerCase(Locale.ROOT);
            // An unknown "on" is reported but not stored, since only "other" sets k.other; every
            // other value means self.
            if (!Set.of("self", "other").contains(on))
                if (problems != null) problems.add(where + ": on \"" + on + "\" no existe (self, other): se usa self");
            k.other = "other".equals(on);
            // The ease must be one of PuppetMath.EASES; io is both the default and the fallback.
            k.ease = str(ko, "ease", "io").toLowerCase(Locale.ROOT);
            if (!PuppetMath.EASES.contains(k.ease)) {
                if (problems != null) problems.add(where + ": ease \"" + k.ease + "\" no existe (linear, in, out, io, step, smooth): se usa io");
                k.ease = "io";
            }
            keys.add(k);
        }
        keys.sort((a, b) -> Float.compare(a.t, b.t));
        return keys;
    }

    /** Normalizes an actor name: lower case letters, digits and _, at most 24 characters. */
    public static String actorId(String s) {
        // Deletes, rather than replaces, characters outside a-z, 0-9 and _: "Big Guy!" becomes
        // "bigguy", where cleanId would give "big_guy_". The result is at most 24 characters, and
        // null gives an empty id.
        String c = s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        return c.length() <= 24 ? c : c.substring(0, 24);
    }

    /**
     * Default duration in seconds per type when "seconds" is missing; pose, sound, anim, slash and
     * snow get 0, a single instant. ticks() converts the value, so flash's 0.35 s becomes 7 ticks.
     */
    private static float defaultSeconds(String type) {
        return switch (type) {
            case "mundo" -> 8f;
            case "void", "shader", "luz" -> 4f;
            case "extra" -> 2f;
            case "prop" -> 3f;
            case "forma" -> 2f;
            case "cuerpo", "slow", "estilo" -> 1f;
            case "actor" -> 2f;
            case "camera" -> 2f;
            case "particles", "sprites" -> 1f;
            case "fx", "aura" -> 1.5f;
            case "flash" -> 0.35f;
            case "shake" -> 0.5f;
            case "bars" -> 3f;
            case "lines" -> 0.5f;
            case "impact" -> 0.2f;
            case "title" -> 2.5f;
            default -> 0f;
        };
    }

    /**
     * Applies the keys present in o onto base and returns that same object, so the caller must
     * pass a Cam it owns; absent keys keep base's values, which is how "to" inherits from "from".
     */
    private static Cam cam(JsonObject o, Cam base) {
        Cam c = base;
        c.distance = flt(o, "distance", c.distance, 0.6f, 24);
        c.height = flt(o, "height", c.height, -2, 24);
        c.angle = flt(o, "angle", c.angle, -1440, 1440);
        c.look = flt(o, "look", c.look, -1, 6);
        c.fov = flt(o, "fov", c.fov, 0.3f, 1.8f);
        c.roll = flt(o, "roll", c.roll, -60, 60);
        c.lookF = flt(o, "look_forward", c.lookF, -24, 24);
        c.lookS = flt(o, "look_side", c.lookS, -24, 24);
        return c;
    }

    // ─── Serialize ───────────────────────────────────────────────

    public JsonObject toJson() {
        // Writes the header, forms, colors, durations and timeline; ticks are divided by 20, so 80
        // ticks write as 4.0 seconds.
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
        // primary and secondary are always literal RGB and go out as #RRGGBB through hex.
        c.addProperty("primary", hex(primary));
        c.addProperty("secondary", hex(secondary));
        c.addProperty("formAura", formAura);
        o.add("colors", c);

        o.addProperty("seconds", ticks / 20f);
        o.addProperty("shortStart", shortStart / 20f);
        o.addProperty("shortSeconds", shortTicks / 20f);
        // Flags are written only when true, and pause_shaderpack only when it was set, which keeps
        // the -1 state when the output is parsed again.
        if (cinematic) o.addProperty("cinematic", true);
        if (targetCamera) o.addProperty("target_camera", true);
        if (pauseShaderpack >= 0) o.addProperty("pause_shaderpack", pauseShaderpack == 1);

        JsonArray tl = new JsonArray();
        // Events are written in list order, which after parse is sorted by start.
        for (Ev ev : events) tl.add(eventJson(ev));
        o.add("timeline", tl);
        return o;
    }

    /**
     * Writes the fields common to every event and then the ones its type's branch in parseEvent
     * reads, under the same JSON keys. Many fields are written only when they differ from
     * parseEvent's default for that type, so parsing the output restores them from the defaults.
     */
    public static JsonObject eventJson(Ev ev) {
        JsonObject o = new JsonObject();
        o.addProperty("type", ev.type);
        o.addProperty("at", ev.at / 20f);
        // Endless emitter durations, Integer.MAX_VALUE / 4 from parseEmitters, are left out; the
        // durations parse produces, at most 1200 ticks, are far below this limit.
        if (ev.dur < Integer.MAX_VALUE / 8) o.addProperty("seconds", ev.dur / 20f);
        if (ev.everyone) o.addProperty("everyone", true);
        // anchor is written only when it is not the default self.
        if (!"self".equals(ev.anchor)) o.addProperty("anchor", ev.anchor);

        switch (ev.type) {
            case "camera" -> {
                o.add("from", camJson(ev.from));
                // Both ends are written whole, even when to equals from.
                o.add("to", camJson(ev.to));
                o.addProperty("ease", ev.ease);
                if (!ev.follow) o.addProperty("follow", false);
            }
            case "pose" -> {
                o.addProperty("anim", ev.anim);
                if (!ev.fallback.isEmpty()) o.addProperty("fallback", ev.fallback);
                // hold is written for pose whatever its value.
                o.addProperty("hold", ev.hold);
                if (ev.stop) o.addProperty("stop", true);
            }
            case "particles", "sprites" -> {
                o.addProperty("shape", ev.shape);
                o.addProperty("particle", ev.particle);
                if (!ev.texture.isEmpty()) o.addProperty("texture", ev.texture);
                // colorName turns color codes back into their names and RGB into #RRGGBB, both of
                // which color parses again.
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
                // life goes back to seconds: 20 ticks become 1.0.
                o.addProperty("life", ev.life / 20f);
                if (ev.ahead != 0) o.addProperty("forward", ev.ahead);
                if (ev.side != 0) o.addProperty("side", ev.side);
                if (ev.thrust != 0) o.addProperty("thrust", ev.thrust);
                if (ev.converge) o.addProperty("converge", true);
                if (ev.solid) o.addProperty("solid", true);
                if (!ev.aim.isEmpty()) { o.addProperty("aim", ev.aim); o.addProperty("aim_y", ev.aimY); }
                if (ev.sizeEnd != 1f) o.addProperty("size_end", ev.sizeEnd);
                if (ev.drag != 1f) o.addProperty("drag", ev.drag);
                if (!"camera".equals(ev.face)) o.addProperty("face", ev.face);
                if (ev.align) o.addProperty("align", "velocity");
                if (ev.frames > 1) { o.addProperty("frames", ev.frames); o.addProperty("fps", ev.fps); }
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
                // A dmz color of 0 means none was given and is left out.
                if ("dmz".equals(ev.kind) && ev.color != 0) o.addProperty("color", colorName(ev.color));
            }
            case "flash" -> {
                o.addProperty("color", colorName(ev.color));
                o.addProperty("power", ev.power);
            }
            case "shake" -> o.addProperty("power", ev.power);
            // bars keeps its size in power and writes it under "size".
            case "bars" -> o.addProperty("size", ev.power);
            case "snow" -> {
                o.addProperty("effect", ev.effect);
                o.addProperty("y", ev.y);
                if (ev.ahead != 0) o.addProperty("forward", ev.ahead);
                if (ev.side != 0) o.addProperty("side", ev.side);
                if (ev.scale != 1f) o.addProperty("scale", ev.scale);
                if (!ev.follow) o.addProperty("follow", false);
                o.addProperty("color", colorName(ev.color));
                if (!ev.aim.isEmpty()) { o.addProperty("aim", ev.aim); o.addProperty("aim_y", ev.aimY); }
                if (ev.vars != null) {
                    JsonObject vo = new JsonObject();
                    for (var v : ev.vars.entrySet()) vo.addProperty(v.getKey(), v.getValue());
                    o.add("vars", vo);
                }
            }
            case "lines" -> {
                o.addProperty("kind", ev.kind);
                o.addProperty("color", colorName(ev.color));
                o.addProperty("count", ev.count);
                o.addProperty("power", ev.power);
            }
            case "impact" -> {
                o.addProperty("tone", ev.tone);
                o.addProperty("kind", ev.kind);
                o.addProperty("color", colorName(ev.color));
                o.addProperty("power", ev.power);
            }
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
            case "anim" -> {
                o.addProperty("anim", ev.anim);
                o.addProperty("speed", ev.speed);
                // anim reads hold with default false, so it is written only when true.
                if (ev.hold) o.addProperty("hold", true);
                if (ev.stop) o.addProperty("stop", true);
            }
            case "slash" -> {
                o.addProperty("kind", ev.kind);
                o.addProperty("roll", ev.roll);
                o.addProperty("sweep", ev.sweep);
                if (ev.reverse) o.addProperty("reverse", true);
                o.addProperty("yaw", ev.yawOff);
                o.addProperty("pitch", ev.slashPitch);
                o.addProperty("radius", ev.radius);
                o.addProperty("forward", ev.forward);
                o.addProperty("y", ev.y);
                o.addProperty("count", ev.count);
                o.addProperty("every", ev.every);
                o.addProperty("spread", ev.spread);
                o.addProperty("big", ev.big);
                o.addProperty("speed", ev.speed);
                o.addProperty("range", ev.range);
                o.addProperty("color", colorName(ev.color));
            }
            case "mundo" -> {
                o.addProperty("realm", ev.realm);
                o.addProperty("radius", ev.radius);
                // grow and fade go out even at -1, which parse reads back as -1.
                o.addProperty("grow", ev.grow);
                o.addProperty("fade", ev.fade);
                o.addProperty("power", ev.power);
                o.addProperty("follow", ev.follow);
            }
            case "void" -> {
                // hex, not colorName, pairs with parse's use of rgb for void colors.
                o.addProperty("color", hex(ev.color));
                o.addProperty("near", ev.radius);
                if (!ev.glow) o.addProperty("bright", false);
            }
            case "shader" -> {
                o.addProperty("grade", ev.kind);
                o.addProperty("color", colorName(ev.color));
                o.addProperty("power", ev.power);
                o.addProperty("fade_in", ev.grow);
                o.addProperty("fade_out", ev.fade);
                if (ev.bloom > 0) o.addProperty("bloom", ev.bloom);
                if (ev.rays > 0) o.addProperty("rays", ev.rays);
                if (ev.exposure != 1f) o.addProperty("exposure", ev.exposure);
            }
            case "slow" -> {
                // slow's multiplier lives in power and is written under "speed".
                o.addProperty("speed", ev.power);
                o.addProperty("fade_in", ev.grow);
                o.addProperty("fade_out", ev.fade);
            }
            case "estilo" -> {
                o.addProperty("preset", ev.kind);
                o.addProperty("power", ev.power);
                o.addProperty("fade_in", ev.grow);
                o.addProperty("fade_out", ev.fade);
                // Every channel is written, numeric ones under ST_NAMES and the line kind as a
                // word, using the same thresholds parse uses for its default word.
                if (ev.st != null) for (int i = 0; i < ST_COUNT; i++)
                    if (i == ST_LINES_KIND)
                        o.addProperty("lines_kind", ev.st[i] < .5f ? "radial" : ev.st[i] < 1.5f ? "horizontal" : "vertical");
                    else o.addProperty(ST_NAMES[i], ev.st[i]);
                if (ev.stColor != null) for (int i = 0; i < SC_COUNT; i++)
                    o.addProperty(SC_NAMES[i], colorName(ev.stColor[i]));
            }
            case "luz" -> {
                o.addProperty("y", ev.y);
                if (ev.ahead != 0) o.addProperty("forward", ev.ahead);
                if (ev.side != 0) o.addProperty("side", ev.side);
                o.addProperty("color", colorName(ev.color));
                o.addProperty("power", ev.power);
                o.addProperty("radius", ev.radius);
                o.addProperty("rays", ev.rays);
                o.addProperty("flicker", ev.flicker);
                o.addProperty("fade_in", ev.fadeIn);
                o.addProperty("fade", ev.fade);
                if (!ev.follow) o.addProperty("follow", false);
            }
            case "extra" -> {
                o.addProperty("extra", ev.effect);
                o.addProperty("color", colorName(ev.color));
            }
            case "prop" -> {
                o.addProperty("kind", ev.kind);
                // The id is written under "item" or "block" according to kind, the key parse reads
                // it from first.
                o.addProperty("item".equals(ev.kind) ? "item" : "block", ev.thing);
                if (ev.cmd >= 0) o.addProperty("cmd", ev.cmd);
                o.addProperty("shape", ev.shape);
                o.addProperty("count", ev.count);
                o.addProperty("radius", ev.radius);
                o.addProperty("height", ev.height);
                o.addProperty("y", ev.y);
                if (ev.ahead != 0) o.addProperty("forward", ev.ahead);
                if (ev.side != 0) o.addProperty("side", ev.side);
                o.addProperty("size", ev.size);
                if (ev.sizeEnd != 1f) o.addProperty("size_end", ev.sizeEnd);
                if (ev.speed != 0) o.addProperty("speed", ev.speed);
                if (ev.spin != 0) o.addProperty("spin", ev.spin);
                if (ev.orbit != 0) o.addProperty("orbit", ev.orbit);
                if (ev.emerge != 0) o.addProperty("emerge", ev.emerge);
                if (ev.lift != 0) o.addProperty("lift", ev.lift);
                if (ev.stagger != 0) o.addProperty("stagger", ev.stagger);
                if (ev.tilt != 0) o.addProperty("tilt", ev.tilt);
                o.addProperty("face", ev.face);
                if (ev.glow) o.addProperty("glow", true);
                o.addProperty("grow", ev.grow);
                o.addProperty("fade", ev.fade);
                if (ev.follow) o.addProperty("follow", true);
                if (!ev.aim.isEmpty()) { o.addProperty("aim", ev.aim); o.addProperty("aim_y", ev.aimY); }
            }
            case "forma" -> {
                o.addProperty("shape", ev.shape);
                o.addProperty("texture", ev.texture);
                o.addProperty("radius", ev.radius);
                if (ev.sizeEnd != 1f) o.addProperty("radius_end", ev.sizeEnd);
                o.addProperty("height", ev.height);
                if (ev.heightEnd != 1f) o.addProperty("height_end", ev.heightEnd);
                if (ev.top != 1f) o.addProperty("top", ev.top);
                // inner is written only for ring shapes.
                if ("ring".equals(ev.shape)) o.addProperty("inner", ev.inner);
                if (ev.y != 0) o.addProperty("y", ev.y);
                if (ev.ahead != 0) o.addProperty("forward", ev.ahead);
                if (ev.side != 0) o.addProperty("side", ev.side);
                if (ev.tileU != 1f) o.addProperty("tile_u", ev.tileU);
                if (ev.tileV != 1f) o.addProperty("tile_v", ev.tileV);
                if (ev.scrollU != 0) o.addProperty("scroll_u", ev.scrollU);
                if (ev.scrollV != 0) o.addProperty("scroll_v", ev.scrollV);
                if (ev.spin != 0) o.addProperty("spin", ev.spin);
                o.addProperty("color", colorName(ev.color));
                o.addProperty("color2", colorName(ev.color2));
                if (ev.edge != 0) o.addProperty("edge", ev.edge);
                if (ev.alpha != 1f) o.addProperty("alpha", ev.alpha);
                if (!ev.glow) o.addProperty("glow", false);
                if (ev.grow != 0) o.addProperty("grow", ev.grow);
                o.addProperty("fade_in", ev.fadeIn);
                o.addProperty("fade", ev.fade);
                if (ev.softBottom != 0) o.addProperty("soft_bottom", ev.softBottom);
                if (ev.softTop != 0) o.addProperty("soft_top", ev.softTop);
                if (ev.segments != 40) o.addProperty("segments", ev.segments);
                if (ev.follow) o.addProperty("follow", true);
                if (!ev.aim.isEmpty()) { o.addProperty("aim", ev.aim); o.addProperty("aim_y", ev.aimY); }
                if (ev.tilt != 0) o.addProperty("tilt", ev.tilt);
                if (ev.turn != 0) o.addProperty("turn", ev.turn);
            }
            case "cuerpo" -> {
                if (ev.pivot != 0.9f) o.addProperty("pivot", ev.pivot);
                // keysJson writes an empty array when keys is null.
                o.add("keys", keysJson(ev.keys));
            }
            case "actor" -> {
                o.addProperty("id", ev.actor);
                if (!"self".equals(ev.look)) o.addProperty("look", ev.look);
                if (ev.scale != 1f) o.addProperty("scale", ev.scale);
                if (ev.pivot != 0.9f) o.addProperty("pivot", ev.pivot);
                o.add("keys", keysJson(ev.keys));
                JsonArray ca = new JsonArray();
                if (ev.clips != null) for (ActorClip c : ev.clips) {
                    JsonObject co = new JsonObject();
                    co.addProperty("t", c.t);
                    co.addProperty("clip", c.clip);
                    if (c.speed != 1f) co.addProperty("speed", c.speed);
                    if (!c.hold) co.addProperty("hold", false);
                    ca.add(co);
                }
                // clips is always written, as an empty array when there are none.
                o.add("clips", ca);
                if (!ev.puff.isEmpty()) {
                    o.addProperty("puff", ev.puff);
                    if (ev.puffScale != 1f) o.addProperty("puff_scale", ev.puffScale);
                }
                if (ev.color != 0xFFFFFF) o.addProperty("color", colorName(ev.color));
            }
            default -> { }
        }
        // Non-actor events attached to an actor get the "actor" key; actor events carry their own
        // id under "id" instead.
        if (!"actor".equals(ev.type) && !ev.actor.isEmpty())
            o.addProperty("actor", ev.actor);
        return o;
    }

    /** Serializes puppet keys, leaving out zero values and the default ease. */
    private static JsonArray keysJson(@Nullable List<PuppetMath.Key> keys) {
        // t is always written; every other field is left out when it is zero or the default,
        // matching what keys() reads back. A null list gives an empty array.
        JsonArray ks = new JsonArray();
        if (keys == null) return ks;
        for (PuppetMath.Key k : keys) {
            JsonObject ko = new JsonObject();
            ko.addProperty("t", k.t);
            if (k.forward != 0) ko.addProperty("forward", k.forward);
            if (k.side != 0) ko.addProperty("side", k.side);
            if (k.y != 0) ko.addProperty("y", k.y);
            if (k.pitch != 0) ko.addProperty("pitch", k.pitch);
            if (k.roll != 0) ko.addProperty("roll", k.roll);
            if (k.yaw != 0) ko.addProperty("yaw", k.yaw);
            if (!"io".equals(k.ease)) ko.addProperty("ease", k.ease);
            if (k.other) ko.addProperty("on", "other");
            ks.add(ko);
        }
        return ks;
    }

    /**
     * The six main camera values are always written, and the look offsets only when non-zero.
     */
    private static JsonObject camJson(Cam c) {
        JsonObject o = new JsonObject();
        o.addProperty("distance", c.distance);
        o.addProperty("height", c.height);
        o.addProperty("angle", c.angle);
        o.addProperty("look", c.look);
        o.addProperty("fov", c.fov);
        o.addProperty("roll", c.roll);
        if (c.lookF != 0) o.addProperty("look_forward", c.lookF);
        if (c.lookS != 0) o.addProperty("look_side", c.lookS);
        return o;
    }

    // ═════════════════════════════════════════════════════════════
    // MATCHING
    // ═════════════════════════════════════════════════════════════

    /** Whether any of {@link #forms} matches the given race, group and form. */
    public boolean fits(String race, String group, String form) {
        // Stops at the first matching pattern; parse guarantees at least one pattern, so a parsed
        // style with "*" fits every form.
        for (String f : forms) if (matches(f, race, group, form)) return true;
        return false;
    }

    /**
     * Patterns are read in this order: "*" alone; an optional "race:" prefix that must equal race
     * exactly; then "group.form" or "group.*"; then a trailing "*" as a prefix match on form;
     * otherwise an exact form match. Comparisons are case-sensitive, while parse lower-cases
     * patterns.
     */
    public static boolean matches(String pattern, String race, String group, String form) {
        String p = pattern;
        if ("*".equals(p)) return true;
        int colon = p.indexOf(':');                 // "race:rest"
        if (colon >= 0) {
            if (!p.substring(0, colon).equals(race)) return false;
            p = p.substring(colon + 1);
            // After a matching race, an empty rest or "*" accepts any group and form: "elf:" and
            // "elf:*" both match every form of race elf.
            if (p.isEmpty() || "*".equals(p)) return true;
        }
        int dot = p.indexOf('.');

        if (dot >= 0) {
            // The split is at the first dot, so "g.a.b" needs group "g" and form "a.b".
            String g = p.substring(0, dot), f = p.substring(dot + 1);
            return g.equals(group) && ("*".equals(f) || f.equals(form));
        }

        // Example: "fire*" matches the forms "fire" and "fire_2" but not "wildfire"; a pattern
        // with a dot never reaches here.
        if (p.endsWith("*")) return form.startsWith(p.substring(0, p.length() - 1));

        return p.equals(form);
    }

    // ═════════════════════════════════════════════════════════════
    // HELPERS
    // ═════════════════════════════════════════════════════════════

    public static String cleanId(String s) {
        // Replaces, rather than deletes, each character outside a-z, 0-9 and _ with _, then cuts
        // to 32 characters; null gives an empty string, which callers treat as missing.
        String id = s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        return id.length() > 32 ? id.substring(0, 32) : id;
    }

    /** "#RRGGBB", or one of the color names. */
    public static int color(String s) {
        String c = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        return switch (c) {
            // An empty or missing value means primary; two names are accepted for each code.
            case "primary", "principal", "" -> C_PRIMARY;
            case "secondary", "secundario" -> C_SECONDARY;
            case "rainbow", "arcoiris" -> C_RAINBOW;
            case "form", "forma" -> C_FORM;
            // Anything else goes through rgb with white as fallback: "#FF0000" gives 0xFF0000,
            // while "red" gives white.
            default -> rgb(c, 0xFFFFFF);
        };
    }

    /** The inverse of {@link #color}. */
    public static String colorName(int c) {
        // Codes map to the first name color accepts and RGB to #RRGGBB, so color(colorName(c))
        // returns c for every value color can produce.
        return switch (c) {
            case C_PRIMARY -> "primary";
            case C_SECONDARY -> "secondary";
            case C_RAINBOW -> "rainbow";
            case C_FORM -> "form";
            default -> hex(c);
        };
    }

    /**
     * Accepts six hex digits with an optional # and an optional 0x prefix, in either letter case;
     * any other length, or a non-hex digit, returns the fallback. "#ffd54f" and "0xFFD54F" both
     * give 0xFFD54F, while "#FFF" gives the fallback.
     */
    public static int rgb(String s, int fallback) {
        if (s == null) return fallback;
        String t = s.trim();
        if (t.startsWith("#")) t = t.substring(1);
        if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
        if (t.length() != 6) return fallback;
        // The mask keeps results in 0..0xFFFFFF, so they never collide with the negative color
        // codes.
        try { return Integer.parseInt(t, 16) & 0xFFFFFF; } catch (NumberFormatException e) { return fallback; }
    }

    public static String hex(int rgb) {
        // Masks to the low 24 bits first, so a color code passed here would print as an RGB value;
        // colorName checks the codes before calling it.
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /** The RGB a color code resolves to at tick {@code t}; only the rainbow depends on time. */
    public static int resolve(int c, int primary, int secondary, int form, float t) {
        // primary, secondary and form arrive already as RGB; literal colors are returned masked.
        return switch (c) {
            case C_PRIMARY -> primary;
            case C_SECONDARY -> secondary;
            case C_FORM -> form;
            // The hue cycles once every 40 ticks at 0.75 saturation and full brightness; t 10
            // gives a quarter of the wheel, and t 50 the same. HSBtoRGB sets the alpha byte, which
            // the mask clears.
            case C_RAINBOW -> Color.HSBtoRGB((t / 40f) % 1f, 0.75f, 1f) & 0xFFFFFF;
            default -> c & 0xFFFFFF;
        };
    }

    /**
     * Truncates to max characters; shorter strings are returned unchanged.
     */
    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Any JSON primitive is read as its string form, so 5 reads as "5"; null, objects, arrays and
     * missing keys give def, and the catch turns any Gson failure into def as well.
     */
    private static String str(JsonObject o, String k, String def) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def; }
        catch (RuntimeException e) { return def; }
    }

    /**
     * Returns def when the key is missing or not a primitive, or when reading it throws.
     */
    private static boolean bool(JsonObject o, String k, boolean def) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : def; }
        catch (RuntimeException e) { return def; }
    }

    /**
     * A non-numeric string throws inside getAsLong and gives def.
     */
    private static long lng(JsonObject o, String k, long def) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : def; }
        catch (RuntimeException e) { return def; }
    }

    /**
     * Missing, non-primitive, unreadable and non-finite values all fall back to def, and the
     * result, def included, is clamped to [min, max]: "size": "big" gives the default, and "size":
     * 100 with max 8 gives 8.
     */
    private static float flt(JsonObject o, String k, float def, float min, float max) {
        float v = def;
        try { if (o.has(k) && o.get(k).isJsonPrimitive()) v = o.get(k).getAsFloat(); } catch (RuntimeException ignored) { }
        if (!Float.isFinite(v)) v = def;
        return Math.max(min, Math.min(max, v));
    }

    /** Reads a value in seconds and returns it in ticks, clamped to [min, max]. */
    private static int ticks(JsonObject o, String k, float defSec, int min, int max) {
        // The seconds are first held to 0..max/20, then rounded to the nearest tick and held to
        // [min, max]: with min 10, 0.2 s becomes 4 ticks and then 10, and 2.52 s becomes 50, the
        // rounding of 50.4.
        float s = flt(o, k, defSec, 0, max / 20f);
        return Math.max(min, Math.min(max, Math.round(s * 20f)));
    }
}
