package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Title-screen fight scene. It keeps static state only: skins, models and the script are each
 * loaded once on first use, and the result is kept even when loading fails.
 */
final class TitleFight {

    /** Un bloque del escenario: estado, celda, caras y tinte. */
    private record Block(BlockState state, int x, int y, int z, int faces, float tint) {}
    /** Momento en que arranca el reloj del menu. */
    private static final long START = System.currentTimeMillis();

    /** Altura del pivote de cada peleador. */
    private static final float PIVOT_H = 1.0f;

    /** Indices de los dos peleadores. */
    private static final int P = 0, E = 1;

    /**
     * Part indexes match the order parse reads "head".."lLeg". A pose stores part i's rotations at
     * i*3..i*3+2 and its extra value at 18+i.
     */
    private static final int HEAD = 0, BODY = 1, R_ARM = 2, L_ARM = 3, R_LEG = 4, L_LEG = 5, HANDS = 6;

    /** Curvas de movimiento del guion. */
    private static final int LIN = 0, IN = 1, OUT = 2, IO = 3, SNAP = 4, HOLD = 5;

    // Fuentes de poder del aura.
    private static final int A_SSJ = 0, A_UI = 1, A_GOD = 2, A_EVIL = 3, A_HAKAI = 4,
            A_SSJ2 = 5, A_SSJ3 = 6, A_SSG = 7, A_MUI = 8, A_BLUE = 9;
    /**
     * Must equal the length of KIND_NAMES and of every per-kind table below, which are all indexed
     * by the A_ constants.
     */
    private static final int KINDS = 10;
    /**
     * Order must match the A_ constants, because the name at index k is kind k.
     */
    private static final String[] KIND_NAMES = {
            "ssj", "ui", "god", "evil", "hakai", "ssj2", "ssj3", "ssg", "mui", "blue"};

    /** Familia de cada fuente. */
    private static final int[] FAMILY = {0, 1, 2, 3, 4, 0, 0, 2, 1, 1};

    /** Colores de exterior, interior y borde del aura por fuente. */
    private static final int[] AURA_OUT = {
            0xFFB820, 0x9FB8FF, 0x9A3CFF, 0x2A0636, 0xC860FF,
            0xFFB820, 0xFFA810, 0xFF5A36, 0xB8C8FF, 0x2F6BFF};
    /**
     * Colors here and in the tables below are 0xRRGGBB with no alpha byte.
     */
    private static final int[] AURA_IN = {
            0xFFF3B0, 0xFFFFFF, 0xFF7AE0, 0xC0103A, 0xFFFFFF,
            0xFFF6C0, 0xFFF0A0, 0xFFC4A8, 0xFFFFFF, 0xD2E6FF};
    private static final int[] AURA_RIM = {
            0xFFC83A, 0xC8D8FF, 0xB050FF, 0xD01040, 0xE0A0FF,
            0xFFD050, 0xFFC020, 0xFF6A50, 0xDCE6FF, 0x5A9CFF};

    /** Color de los ojos por fuente. */
    private static final int[] EYE_RGB = {
            0x4FFFD8, 0xC9D6E8, 0xFF3D6E, 0xFF2040, 0xE070FF,
            0x4FFFD8, 0x4FFFD8, 0xFF3A5E, 0xEEF4FF, 0xA8D0FF};
    /** Color de los rayos, por fuente. */
    private static final int[] BOLT_RGB = {
            0xBFEFFF, 0xDDE8FF, 0xE070FF, 0xD01040, 0xE0A0FF,
            0xC8F2FF, 0xD2F4FF, 0xFFB08A, 0xE4EEFF, 0xA8CCFF};
    /** Color de brasa del aura, por fuente. */
    private static final int[] EMBER_RGB = {
            0xFFF0B0, 0xE8F0FF, 0xFF8AE6, 0xC0103A, 0xFFFFFF,
            0xFFF4C0, 0xFFE8A0, 0xFFB07A, 0xF4F8FF, 0xBFDCFF};
    /** Brillo del pelo por fuente. */
    private static final float[] HAIR_GLOW = {
            0.32f, 0.08f, 0.20f, 0.0f, 0.0f,
            0.36f, 0.42f, 0.26f, 0.36f, 0.06f};

    /** La skin del jugador actual. */
    @Nullable private static ResourceLocation skin;
    private static boolean slim;
    /**
     * Set before the fetch starts, so later frames never start a second fetch and a failed fetch
     * is never retried.
     */
    private static boolean requested;
    @Nullable private static PlayerModel<AbstractClientPlayer> wideModel, slimModel;
    /** La skin opcional del rival. */
    @Nullable private static ResourceLocation enemySkin;
    /**
     * Set even when loading fails, so a bad or missing file is read only once per run.
     */
    private static boolean enemyChecked;
    /** Textura blanca lisa. */
    @Nullable private static ResourceLocation white;

    /** El guion en uso, o null si esta roto/ausente. */
    @Nullable private static Script script;
    /**
     * loaded is set before any work, so a missing or broken script is not reread every frame.
     */
    private static boolean loaded, broken;
    @Nullable private static List<Block> arena;

    /**
     * Channel slots: 24 pose values plus CX..CROLL at 24..29, so CH = 30.
     */
    private static final int CH = 30;
    private static final int CX = 24;
    private static final int CY = 25;
    private static final int CZ = 26;
    private static final int CLEAN = 27;
    private static final int CSPIN = 28;
    private static final int CROLL = 29;
    /**
     * BB..BLL equal 18 plus BODY..L_LEG, the slots where parse stores each part's fourth pose
     * value.
     */
    private static final int BB = 19;
    private static final int BRA = 20;
    private static final int BLA = 21;
    private static final int BRL = 22;
    private static final int BLL = 23;
    private static final float PHYS_WIN = 0.42f;
    /**
     * 1/120 of a time unit per step.
     */
    private static final float PHYS_DT = 0.008333334f;

    private TitleFight() {}

    /** La skin del jugador, o la por defecto mientras no llega. */
    static ResourceLocation skin() {
        // The first call starts the fetch, so callers never need to start it themselves.
        request();
        // Until the fetch completes, this returns the generic default skin.
        return skin != null ? skin : DefaultPlayerSkin.m_118626_();
    }

    /** Pide la skin del jugador actual una sola vez; cae sin romper nada. */
    private static void request() {
        if (requested) return;
        requested = true;
        Minecraft mc = Minecraft.m_91087_();
        GameProfile base = mc.m_91094_().m_92548_();
        UUID id = base.getId();
        // Without a UUID there is no per-player default, so the generic skin stays until the fetch
        // answers.
        if (id != null) {
            skin = DefaultPlayerSkin.m_118627_(id);
            // Start with the arm width of this UUID's default skin, so the model matches before
            // the real skin arrives.
            slim = "slim".equals(DefaultPlayerSkin.m_118629_(id));
        }
        // Completa el perfil fuera del hilo principal y registra la skin
        // cuando llega; si algo falla, queda la skin por defecto.
        CompletableFuture.supplyAsync(() -> {
            try {
                // Fills the profile on a background worker. Any runtime failure falls back to the
                // bare profile, so the chain still continues.
                return mc.m_91108_().fillProfileProperties(base, false);
            } catch (RuntimeException e) {
                return base;
            }
        }, Util.m_183991_()).thenAcceptAsync(profile -> {
            try {
                mc.m_91109_().m_118817_(profile, (type, location, texture) -> {
                    // The callback also fires for other texture types; only the skin is used.
                    if (type != MinecraftProfileTexture.Type.SKIN) return;
                    skin = location;
                    // No "model" metadata means the wide model.
                    slim = "slim".equals(texture.getMetadata("model"));
                }, false);
            } catch (RuntimeException ignored) {
            }
        }, mc);
    }

    /** La skin del rival, o null si no hay una valida. */
    @Nullable
    static ResourceLocation enemySkin() {
        if (enemyChecked) return enemySkin;
        enemyChecked = true;
        ClientConfig.TitleMenu cfg = GalaxyConfig.client().titleMenu;
        // A missing config or blank name means no rival skin.
        String name = cfg != null && cfg.fightEnemySkin != null ? cfg.fightEnemySkin.trim() : "";
        if (name.isEmpty()) return null;
        try {
            Path root = GalaxyConfig.root().toAbsolutePath().normalize();
            Path file = root.resolve(name).normalize();
            // Both paths are normalized, so a name that is absolute or uses ".." to leave the
            // config root fails startsWith and is rejected.
            if (!file.startsWith(root) || !Files.isRegularFile(file)) return null;
            try (InputStream in = Files.newInputStream(file)) {
                NativeImage img = NativeImage.m_85058_(in);
                // Width must be 64; height may be 64 or 32.
                if (img.m_84982_() != 64 || (img.m_85084_() != 64 && img.m_85084_() != 32)) {
                    // The rejected image is never handed to a texture, so it is closed here.
                    img.close();
                    EvsaTec.LOGGER.warn("[Menu] {} no es una skin de jugador (64x64)", name);
                    return null;
                }
                enemySkin = Minecraft.m_91087_().m_91097_()
                        .m_118490_("evsatec_menu_rival", new DynamicTexture(img));
            }
        } catch (Exception e) {
            // On any failure enemySkin stays null, and it is not retried because enemyChecked is
            // already set.
            EvsaTec.LOGGER.warn("[Menu] no se pudo leer {}: {}", name, e.toString());
        }
        return enemySkin;
    }

    /** Textura blanca de 16x16, creada una sola vez. */
    private static ResourceLocation white() {
        if (white == null) {
            NativeImage img = new NativeImage(16, 16, false);
            // Opaque white ARGB over the whole 16x16 image.
            img.m_84997_(0, 0, 16, 16, 0xFFFFFFFF);
            white = Minecraft.m_91087_().m_91097_()
                    .m_118490_("evsatec_fight_white", new DynamicTexture(img));
        }
        return white;
    }

    /** El modelo fino o ancho, creado una sola vez; null si falla. */
    @Nullable
    private static PlayerModel<AbstractClientPlayer> model(boolean thin) {
        // On failure the field stays null, so the next call tries again.
        try {
            if (thin) {
                if (slimModel == null) {
                    slimModel = new PlayerModel<>(Minecraft.m_91087_().m_167973_()
                            .m_171103_(ModelLayers.f_171166_), true);
                }
                return slimModel;
            }
            if (wideModel == null) {
                wideModel = new PlayerModel<>(Minecraft.m_91087_().m_167973_()
                        .m_171103_(ModelLayers.f_171162_), false);
            }
            return wideModel;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- guion --------------------------------------------------------

    /** Un keyframe del peleador. */
    private static final class Key {
        float t, x, y, z, lean, spin, roll;
        /** Giros xyz de cabeza, cuerpo, brazos y piernas, mas un valor extra por parte. */
        float[] pose;
        /**
         * One of LIN..HOLD.
         */
        int ease;
    }

    /** Un punto de camara: foco, angulo, distancia, altura, fov y curva. */
    private static final class CamKey {
        /**
         * dof stays -1 when the camera row has no eleventh value.
         */
        float t, tx, ty, tz, ang, dist, h, ldy, fov, shift, roll, dof = -1;
        /**
         * target: 0 player, 1 enemy, 2 any unknown name, 3 fixed point in tx..tz, 4 phead, 5
         * ehead, 6 clash.
         */
        int target, ease;
    }

    /** Un golpe: segundo, victima, parte, fuerza, color y punto opcional. */
    private record Hit(float t, int who, int limb, float power, int color, @Nullable float[] at) {}

    /** Un rayo de energia: carga, disparo, viaje y fin. */
    private record Beam(int who, int core, int border, int outline, float[][] charge, float fire, float travel, float end, float[][] width, float[][] head) {}

    /** Una explosion: centro, tamano, duracion y dos colores. */
    private record Blast(float t, float x, float y, float z, float size, float dur, int c1, int c2) {}

    /** Una marca en el suelo. */
    private record Ground(float t, float x, float z, float radius, int color) {}

    /** Un orbe de energia atado a una parte del peleador. */
    private record Orb(float t0, float t1, int who, int limb, int color, float[][] size) {}

    /** Un texto en pantalla entre t0 y t1. */
    private record Label(float t0, float t1, String key) {}

    /** Un destello de pantalla. */
    private record Flash(float t, float dur, int color, float a) {}

    /** Un desvanecimiento de un peleador. */
    private record Vanish(float t, int who) {}

    /** Polvo alrededor de un peleador; mode: 0 "out", 1 "in", 2 "kick". */
    private record Dust(float t0, float t1, int who, int color, int mode) {}

    /** Un esquive. */
    private record Dodge(float t, int who, float dur) {}

    /** Una esfera de energia con recorrido, tamano y transparencia. */
    private record Sphere(float t0, float t1, int core, int border, int outline, float[][] path, float[][] size,
            float[][] alpha, float g0, float g1) {}

    /** El guion de la pelea. */
    private static final class Script {
        float loop = 20;
        /**
         * Indexed by P and E.
         */
        final Key[][] f = new Key[2][];
        CamKey[] cam = new CamKey[0];
        /** Aura por peleador y fuente: filas [t valor]. */
        final float[][][][] aura = new float[2][KINDS][][];
        /** Transparencia por peleador. */
        final float[][][] alpha = new float[2][][];
        String music = "";
        float musicOffset;
        Hit[] hits = new Hit[0];
        Ground[] ground = new Ground[0];
        Orb[] orbs = new Orb[0];
        Label[] labels = new Label[0];
        Flash[] flashes = new Flash[0];
        Vanish[] vanish = new Vanish[0];
        Dodge[] dodges = new Dodge[0];
        Sphere[] spheres = new Sphere[0];
        Dust[] dust = new Dust[0];
        /** Velocidad de la animacion. */
        float[][] speed = new float[0][];
        float[][] focus = new float[0][];
        /** Temblor del plano. */
        float[][] shake = new float[0][];
        float[][] debris = new float[0][];
        Beam[] beams = new Beam[0];
        Blast[] blasts = new Blast[0];
        float[][] clash = new float[0][];
        float[][] bars = new float[0][];
        float[][] aperture = new float[0][];
        /** Exposicion del plano. */
        float[][] exposure = new float[0][];
        /** Brillo de ojos. */
        float[][] eyes = new float[0][];
        float[][] lightning = new float[0][];
        /** Tinte de color. */
        float[][] tint = new float[0][];
        /** Temperatura calida. */
        float[][] warmth = new float[0][];
        /** Saturacion del color. */
        float[][] saturation = new float[0][];
        /** Fundidos. */
        float[][] fade = new float[0][];

    }

    /** Hay pelea si el guion cargo y no se rompio. */
    static boolean available() {
        // Calling this triggers the one-time script load.
        return !broken && script() != null;
    }

    /** El guion: el del usuario si existe, el del mod si no, null si
     *  falta algo. */
    @Nullable
    private static Script script() {
        if (loaded) return script;
        loaded = true;
        JsonObject o = null;
        try {
            // El archivo del usuario, si existe; si esta mal, avisa y usa el del mod.
            Path own = GalaxyConfig.root().resolve("menu_pelea.json");
            // Any failure here, including a top level that is not an object, falls back to the
            // bundled script.
            if (Files.isRegularFile(own)) {
                try (Reader r = Files.newBufferedReader(own, StandardCharsets.UTF_8)) {
                    o = JsonParser.parseReader(r).getAsJsonObject();
                }
            }
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[Menu] config/evsatec/menu_pelea.json tiene un error ({}): uso la pelea del mod", e.toString());
            o = null;
        }
        if (o == null) {
            try {
                Optional<Resource> res = Minecraft.m_91087_().m_91098_()
                        .m_213713_(EvsaTec.id("title/pelea.json"));
                if (res.isPresent()) {
                    try (Reader r = res.get().m_215508_()) {
                        o = JsonParser.parseReader(r).getAsJsonObject();
                    }
                }
            } catch (Exception e) {
                EvsaTec.LOGGER.warn("[Menu] no se pudo leer la pelea del menu: {}", e.toString());
            }
        }
        // Neither the user file nor the bundled resource gave an object.
        if (o == null) return null;
        try {
            // parse throws on any missing required key or wrong type. The script is then null and
            // stays null.
            script = parse(o);
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.warn("[Menu] la pelea del menu tiene un error: {}", e.toString());
            script = null;
        }
        return script;
    }

    /** Arma el guion; una clave faltante tira una excepcion. */
    private static Script parse(JsonObject o) {
        Script s = new Script();
        // A loop of zero or less becomes 1.
        if (o.has("loop")) s.loop = Math.max(1, o.get("loop").getAsFloat());
        if (o.has("music")) s.music = o.get("music").getAsString();
        if (o.has("musicOffset")) s.musicOffset = o.get("musicOffset").getAsFloat();

        Map<String, float[]> poses = new HashMap<>();
        String[] parts = {"head", "body", "rArm", "lArm", "rLeg", "lLeg"};
        // "poses" is required: a missing object makes getAsJsonObject return null, and entrySet
        // then throws.
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("poses").entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            float[] v = new float[24];
            for (int i = 0; i < 6; i++) {
                JsonArray a = p.has(parts[i]) ? p.getAsJsonArray(parts[i]) : null;
                // Missing parts or values stay 0. Example: "rArm":[10,0,-5,0.5] sets v[6..8] to
                // 10,0,-5 and v[20] to 0.5.
                for (int j = 0; j < 3 && a != null && j < a.size(); j++) v[i * 3 + j] = a.get(j).getAsFloat();
                if (a != null && a.size() > 3) v[18 + i] = a.get(3).getAsFloat();
            }
            poses.put(e.getKey(), v);
        }
        s.f[P] = keys(o.getAsJsonArray("player"), poses);
        s.f[E] = keys(o.getAsJsonArray("enemy"), poses);
        // Each fighter needs at least one keyframe.
        if (s.f[P].length == 0 || s.f[E].length == 0) throw new IllegalStateException("faltan claves de player o enemy");

        List<CamKey> cams = new ArrayList<>();
        // Row: [t, target, ang, dist, h, ldy, fov, ease, shift?, roll?, dof?].
        for (JsonElement el : arr(o, "camera")) {
            JsonArray a = el.getAsJsonArray();
            CamKey c = new CamKey();
            c.t = a.get(0).getAsFloat();
            JsonElement tg = a.get(1);
            if (tg.isJsonArray()) {
                // Punto fijo.
                c.target = 3;
                c.tx = tg.getAsJsonArray().get(0).getAsFloat();
                c.ty = tg.getAsJsonArray().get(1).getAsFloat();
                c.tz = tg.getAsJsonArray().get(2).getAsFloat();
            } else c.target = switch (tg.getAsString()) {
                case "player" -> 0;           // jugador
                case "enemy" -> 1;            // enemigo
                case "clash" -> 6;            // el choque
                case "phead" -> 4;            // cara del jugador
                case "ehead" -> 5;            // cara del enemigo
                default -> 2;
            };
            c.ang = a.get(2).getAsFloat();
            c.dist = a.get(3).getAsFloat();
            c.h = a.get(4).getAsFloat();
            c.ldy = a.get(5).getAsFloat();
            // fov is clamped to 10..110.
            c.fov = Mth.m_14036_(a.get(6).getAsFloat(), 10f, 110f);
            c.ease = ease(a.get(7).getAsString());
            c.shift = a.size() > 8 ? a.get(8).getAsFloat() : 0f;
            c.roll = a.size() > 9 ? a.get(9).getAsFloat() : 0f;
            c.dof = a.size() > 10 ? a.get(10).getAsFloat() : -1f;
            cams.add(c);
        }
        // Camera keys and hits are sorted by time, so their rows may be written in any order. The
        // other lists keep file order.
        cams.sort((x, y) -> Float.compare(x.t, y.t));
        s.cam = cams.toArray(new CamKey[0]);
        if (s.cam.length == 0) throw new IllegalStateException("falta la camara");

        JsonObject au = o.has("aura") ? o.getAsJsonObject("aura") : new JsonObject();
        JsonObject al = o.has("alpha") ? o.getAsJsonObject("alpha") : new JsonObject();
        for (int who = 0; who < 2; who++) {
            String n = who == P ? "player" : "enemy";
            // Raw generic array, one list per kind.
            List<float[]>[] per = new List[KINDS];
            for (int k = 0; k < KINDS; k++) per[k] = new ArrayList<>();
            for (JsonElement el : arr(au, n)) {
                JsonArray a = el.getAsJsonArray();
                int kind = kind(a.get(1).getAsString());
                // Unknown aura kinds are skipped instead of failing the whole script.
                if (kind < 0) continue;
                // Row [t, kind, value] is stored as [t, value] under its kind.
                per[kind].add(new float[]{a.get(0).getAsFloat(), a.get(2).getAsFloat()});
            }
            for (int k = 0; k < KINDS; k++) s.aura[who][k] = per[k].toArray(new float[0][]);
            s.alpha[who] = rows(arr(al, n));
        }

        List<Hit> hits = new ArrayList<>();
        for (JsonElement el : arr(o, "hits")) {
            JsonArray a = el.getAsJsonArray();
            // Punto opcional del golpe.
            float[] at = a.size() > 7
                    ? new float[]{a.get(5).getAsFloat(), a.get(6).getAsFloat(), a.get(7).getAsFloat()}
                    : null;
            hits.add(new Hit(a.get(0).getAsFloat(), who(a.get(1).getAsString()), limb(a.get(2).getAsString()),
                    a.get(3).getAsFloat(), color(a, 4, 0xFFFFFF), at));
        }
        hits.sort((x, y) -> Float.compare(x.t(), y.t()));
        s.hits = hits.toArray(new Hit[0]);

        List<Ground> gr = new ArrayList<>();
        for (JsonElement el : arr(o, "ground")) {
            JsonArray a = el.getAsJsonArray();
            gr.add(new Ground(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(),
                    a.get(3).getAsFloat(), color(a, 4, 0xC8B8A0)));
        }
        s.ground = gr.toArray(new Ground[0]);

        List<Orb> orbs = new ArrayList<>();
        for (JsonElement el : arr(o, "orbs")) {
            JsonObject b = el.getAsJsonObject();
            orbs.add(new Orb(b.get("t0").getAsFloat(), b.get("t1").getAsFloat(),
                    who(b.get("who").getAsString()), limb(b.get("limb").getAsString()),
                    hex(b.get("color").getAsString(), 0xFFFFFF), rows(b.getAsJsonArray("size"))));
        }
        s.orbs = orbs.toArray(new Orb[0]);

        List<Label> labels = new ArrayList<>();
        for (JsonElement el : arr(o, "labels")) {
            JsonArray a = el.getAsJsonArray();
            labels.add(new Label(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsString()));
        }
        s.labels = labels.toArray(new Label[0]);

        List<Flash> fl = new ArrayList<>();
        for (JsonElement el : arr(o, "flash")) {
            JsonArray a = el.getAsJsonArray();
            // Duration floor of 0.05.
            fl.add(new Flash(a.get(0).getAsFloat(), Math.max(0.05f, a.get(1).getAsFloat()),
                    color(a, 2, 0xFFFFFF), a.get(3).getAsFloat()));
        }
        s.flashes = fl.toArray(new Flash[0]);

        List<Vanish> va = new ArrayList<>();
        for (JsonElement el : arr(o, "vanish")) {
            JsonArray a = el.getAsJsonArray();
            va.add(new Vanish(a.get(0).getAsFloat(), who(a.get(1).getAsString())));
        }
        s.vanish = va.toArray(new Vanish[0]);

        List<Dodge> dg = new ArrayList<>();
        for (JsonElement el : arr(o, "dodges")) {
            JsonArray a = el.getAsJsonArray();
            dg.add(new Dodge(a.get(0).getAsFloat(), who(a.get(1).getAsString()),
                    a.size() > 2 ? Math.max(0.1f, a.get(2).getAsFloat()) : 0.45f));
        }
        s.dodges = dg.toArray(new Dodge[0]);

        List<Sphere> sp = new ArrayList<>();
        for (JsonElement el : arr(o, "spheres")) {
            JsonObject b = el.getAsJsonObject();
            JsonArray ga = arr(b, "gather");
            sp.add(new Sphere(b.get("t0").getAsFloat(), b.get("t1").getAsFloat(),
                    hex(b.get("core").getAsString(), 0xFFFFFF),
                    hex(b.get("border").getAsString(), 0x8FE0FF),
                    hex(b.get("outline").getAsString(), 0x2A8CFF),
                    rows(arr(b, "path")), rows(arr(b, "size")), rows(arr(b, "alpha")),
                    ga.size() > 1 ? ga.get(0).getAsFloat() : -1f,
                    ga.size() > 1 ? ga.get(1).getAsFloat() : -1f));
        }
        s.spheres = sp.toArray(new Sphere[0]);

        List<Dust> du = new ArrayList<>();
        for (JsonElement el : arr(o, "dust")) {
            JsonArray a = el.getAsJsonArray();
            // Any mode other than "in" or "kick" counts as "out" (0).
            String mode = a.size() > 4 ? a.get(4).getAsString() : "out";
            du.add(new Dust(a.get(0).getAsFloat(), a.get(1).getAsFloat(), who(a.get(2).getAsString()),
                    color(a, 3, 0xFFFFFF), "in".equals(mode) ? 1 : "kick".equals(mode) ? 2 : 0));
        }
        s.dust = du.toArray(new Dust[0]);

        s.speed = rows(arr(o, "speed"));
        s.focus = rows(arr(o, "focus"));
        s.shake = rows(arr(o, "shake"));
        s.debris = rows(arr(o, "debris"));

        List<Beam> beams = new ArrayList<>();
        for (JsonElement el : arr(o, "beams")) {
            JsonObject b = el.getAsJsonObject();
            beams.add(new Beam(who(b.get("who").getAsString()),
                    hex(b.get("core").getAsString(), 0xEDF4FF),
                    hex(b.get("border").getAsString(), 0x29D8FF),
                    hex(b.get("outline").getAsString(), 0x0077FF),
                    rows(arr(b, "charge")), b.get("fire").getAsFloat(),
                    b.has("travel") ? Math.max(0.01f, b.get("travel").getAsFloat()) : 0.30f,
                    b.get("end").getAsFloat(),
                    rows(arr(b, "width")), rows(arr(b, "head"))));
        }
        s.beams = beams.toArray(new Beam[0]);

        List<Blast> blasts = new ArrayList<>();
        for (JsonElement el : arr(o, "blasts")) {
            JsonArray a = el.getAsJsonArray();
            blasts.add(new Blast(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(),
                    a.get(3).getAsFloat(), a.get(4).getAsFloat(), Math.max(0.05f, a.get(5).getAsFloat()),
                    color(a, 6, 0xFFFFFF), color(a, 7, 0x29D8FF)));
        }
        s.blasts = blasts.toArray(new Blast[0]);

        s.clash = rows(arr(o, "clash"));
        s.bars = rows(arr(o, "bars"));
        s.aperture = rows(arr(o, "aperture"));
        s.exposure = rows(arr(o, "exposure"));
        s.eyes = rows(arr(o, "eyes"));
        s.lightning = rows(arr(o, "lightning"));
        s.tint = rows(arr(o, "tint"));
        s.warmth = rows(arr(o, "warmth"));
        s.saturation = rows(arr(o, "saturation"));
        s.fade = rows(arr(o, "fade"));
        return s;
    }
}
