/*
 * Renders an animated two-fighter battle behind the title menu, driven by a JSON script that is
 * loaded once: the user's file under the config root first, the mod's bundled resource otherwise.
 * renderBackground takes the script time from the menu song position or the wall clock, and draw
 * tries a 3D pass through TitleCine, falling back to a flat screen-space pass built from projected
 * points and GuiGraphics batches. Each fighter's state at a time comes from keyframe
 * interpolation, a spring simulation over a fixed window, procedural layers and foot planting, and
 * is memoized per exact time. All state is static: lazy caches hold skins, models, script, arena
 * and faces, and flags switch a feature off for good once it throws (broken, cineOk, dmzAuraOk,
 * dmzBeamOk, dmzHairOk, dmzBurstOk).
 */
package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.evsatec.config.ClientConfig;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.config.GalaxyConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.hair.HairEntityState;
import com.dragonminez.client.render.hair.HairMeshBuilder;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.AuraMeshFactory;
import com.dragonminez.client.render.util.KiMeshFactory;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairPresets;
import com.dragonminez.common.hair.HairStyleSlot;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Title-screen fight scene. It keeps static state only: skins, models and the script are each
 * loaded once on first use, and the result is kept even when loading fails.
 *
 * Fighter pose, lights and glow for the title-screen fight. Every per-aura table has ten entries,
 * indexed the same way as the aura strengths.
 *
 * Holds the constants and drawing helpers for the title-screen fight: sky backdrop, auras, eye
 * glow, limb trails and the impact burst.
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
     * Limb indices. Hits and orbs store these values, limb() parses them and tip() places them.
     * Index 6 is not a model part; tip() treats it as the midpoint between both hands.
     */
    private static final int HEAD = 0, BODY = 1, R_ARM = 2, L_ARM = 3, R_LEG = 4, L_LEG = 5, HANDS = 6;

    /** Curvas de movimiento del guion. */
    private static final int LIN = 0, IN = 1, OUT = 2, IO = 3, SNAP = 4, HOLD = 5;

    // Fuentes de poder del aura.
    private static final int A_SSJ = 0, A_UI = 1, A_GOD = 2, A_EVIL = 3, A_HAKAI = 4,
            A_SSJ2 = 5, A_SSJ3 = 6, A_SSG = 7, A_MUI = 8, A_BLUE = 9;
    /**
     * The number of aura kinds. Many loops and arrays elsewhere use the literal 10, so those
     * places and every per-kind table must change together with this count.
     */
    private static final int KINDS = 10;
    /**
     * Script aura rows name their kind by one of these strings. kind() returns the array position,
     * so the order here fixes every per-kind table index; a name not in this list gives -1 and
     * parse drops that row.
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
     * The inner aura colour. Every fourth flame in auraLayer uses it. trails() also uses it, but
     * switches to the rim colour when this value is pure white, so that a white core still leaves
     * a coloured trail.
     */
    private static final int[] AURA_IN = {
            0xFFF3B0, 0xFFFFFF, 0xFF7AE0, 0xC0103A, 0xFFFFFF,
            0xFFF6C0, 0xFFF0A0, 0xFFC4A8, 0xFFFFFF, 0xD2E6FF};
    /**
     * The rim colour. It tints the motion ghosts and dodge afterimages, and it is the colour of
     * the enlarged white-model glow that fighter() draws when the DragonMineZ aura shader is off.
     */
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
    /**
     * Whether the player's skin uses the thin-arm model. It starts from the UUID default and is
     * replaced when the fetched skin's "model" metadata arrives. When the rival is a clone, it
     * also picks the rival's model.
     */
    private static boolean slim;
    /**
     * Set on the first skin() call so the profile fetch starts only once per game session, even
     * when it fails.
     */
    private static boolean requested;
    /**
     * Built lazily by model() and shared by both fighters and every ghost copy, so apply() must
     * re-pose a model before each draw.
     */
    @Nullable private static PlayerModel<AbstractClientPlayer> wideModel, slimModel;
    /** La skin opcional del rival. */
    @Nullable private static ResourceLocation enemySkin;
    /**
     * Set on the first lookup. A missing or invalid file is therefore not retried, and the null
     * result stays cached.
     */
    private static boolean enemyChecked;
    /** Textura blanca lisa. */
    @Nullable private static ResourceLocation white;

    /** El guion en uso, o null si esta roto/ausente. */
    @Nullable private static Script script;
    /**
     * loaded makes script() parse once, even when parsing fails. broken is set by renderBackground
     * after any throwable and turns the scene off. Neither flag is cleared anywhere in this class.
     */
    private static boolean loaded, broken;
    /**
     * Cache for arena(), built on first use from hashed noise, so every run builds the same
     * terrain.
     */
    @Nullable private static List<Block> arena;

    /**
     * Width of the packed spring state: 24 pose values, then x, y and z at 24..26, then lean, spin
     * and roll at 27..29, as written by pack().
     */
    private static final int CH = 30;
    private static final int CX = 24;
    private static final int CY = 25;
    private static final int CZ = 26;
    private static final int CLEAN = 27;
    private static final int CSPIN = 28;
    private static final int CROLL = 29;
    /**
     * Channels 19..23 are the fourth value of the body, right arm, left arm, right leg and left
     * leg. parse stores a part's optional fourth number at 18 plus the part index.
     */
    private static final int BB = 19;
    private static final int BRA = 20;
    private static final int BLA = 21;
    private static final int BRL = 22;
    private static final int BLL = 23;
    /**
     * Length in seconds of the re-simulated window, matching the literal 0.42 used in simulate().
     */
    private static final float PHYS_WIN = 0.42f;
    /**
     * One 120th of a second. simulate() derives its step count as round(0.42 × 120) = round(50.4)
     * = 50, which gives an actual step of 0.0084 s.
     */
    private static final float PHYS_DT = 0.008333334f;

    /**
     * Holds only static state and helpers; no instances are created.
     */
    private TitleFight() {}

    /** La skin del jugador, o la por defecto mientras no llega. */
    static ResourceLocation skin() {
        // Starts the asynchronous profile lookup on the first call. Until a fetched skin is
        // registered, the result is the UUID-based default or, with no UUID, the generic default.
        request();
        return skin != null ? skin : DefaultPlayerSkin.m_118626_();
    }

    /** Pide la skin del jugador actual una sola vez; cae sin romper nada. */
    private static void request() {
        // Both the guard and the flag are set before any work, so a failure further down does not
        // cause another attempt.
        if (requested) return;
        requested = true;
        // The session's own profile. When it has no UUID, skin stays null and slim stays false
        // until the fetch callback sets them.
        Minecraft mc = Minecraft.m_91087_();
        GameProfile base = mc.m_91094_().m_92548_();
        UUID id = base.getId();
        if (id != null) {
            skin = DefaultPlayerSkin.m_118627_(id);
            // The default skin and its arm model are picked from the UUID, so the scene shows a
            // stable body before the real skin arrives.
            slim = "slim".equals(DefaultPlayerSkin.m_118629_(id));
        }
        // Completa el perfil fuera del hilo principal y registra la skin
        // cuando llega; si algo falla, queda la skin por defecto.
        CompletableFuture.supplyAsync(() -> {
            try {
                // A RuntimeException while filling the profile falls back to the bare profile, so
                // the chain still runs the registration step and keeps the defaults.
                return mc.m_91108_().fillProfileProperties(base, false);
            } catch (RuntimeException e) {
                return base;
            }
        }, Util.m_183991_()).thenAcceptAsync(profile -> {
            try {
                // Only the SKIN texture type updates the fields. Other texture types reported by
                // the same callback leave them untouched.
                mc.m_91109_().m_118817_(profile, (type, location, texture) -> {
                    if (type != MinecraftProfileTexture.Type.SKIN) return;
                    skin = location;
                    slim = "slim".equals(texture.getMetadata("model"));
                }, false);
            } catch (RuntimeException ignored) {
            }
        }, mc);
    }

    /** La skin del rival, o null si no hay una valida. */
    @Nullable
    static ResourceLocation enemySkin() {
        // The rival skin comes from a PNG named in the client config, resolved under the config
        // root. The answer, including null, is computed once.
        if (enemyChecked) return enemySkin;
        enemyChecked = true;
        ClientConfig.TitleMenu cfg = GalaxyConfig.client().titleMenu;
        // A missing config section or a missing or blank value becomes the empty name, which means
        // "no rival skin": the rival is then drawn as a tinted clone of the player.
        String name = cfg != null && cfg.fightEnemySkin != null ? cfg.fightEnemySkin.trim() : "";
        if (name.isEmpty()) return null;
        try {
            // Both paths are normalized before the startsWith test. A name such as "../x.png"
            // resolves outside the root and is refused, and so is a directory.
            Path root = GalaxyConfig.root().toAbsolutePath().normalize();
            Path file = root.resolve(name).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) return null;
            try (InputStream in = Files.newInputStream(file)) {
                NativeImage img = NativeImage.m_85058_(in);
                // Accepts width 64 with height 64 or 32. Any other size closes the image and logs
                // a warning, and the rival falls back to the clone.
                if (img.m_84982_() != 64 || (img.m_85084_() != 64 && img.m_85084_() != 32)) {
                    img.close();
                    EvsaTec.LOGGER.warn("[Menu] {} no es una skin de jugador (64x64)", name);
                    return null;
                }
                // The decoded image is handed to a DynamicTexture under a fixed name. It is closed
                // here only on the rejection path.
                enemySkin = Minecraft.m_91087_().m_91097_()
                        .m_118490_("evsatec_menu_rival", new DynamicTexture(img));
            }
        } catch (Exception e) {
            // Any read or decode failure, including an I/O error, is logged; enemySkin stays null,
            // which callers treat as the clone case.
            EvsaTec.LOGGER.warn("[Menu] no se pudo leer {}: {}", name, e.toString());
        }
        return enemySkin;
    }

    /** Textura blanca de 16x16, creada una sola vez. */
    private static ResourceLocation white() {
        // A 16x16 opaque white texture created on first use. Silhouettes and glow shells draw with
        // it so that vertex colour alone decides their colour.
        if (white == null) {
            NativeImage img = new NativeImage(16, 16, false);
            img.m_84997_(0, 0, 16, 16, 0xFFFFFFFF);
            white = Minecraft.m_91087_().m_91097_()
                    .m_118490_("evsatec_fight_white", new DynamicTexture(img));
        }
        return white;
    }

    /** El modelo fino o ancho, creado una sola vez; null si falla. */
    @Nullable
    private static PlayerModel<AbstractClientPlayer> model(boolean thin) {
        // The choice of layer and the slim flag go together: the thin request builds the slim-arm
        // model. Each variant is built once and reused.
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
            // A RuntimeException from the model set leaves both fields as they were and returns
            // null. Callers skip drawing that fighter for the frame.
            return null;
        }
    }

    // ---- guion --------------------------------------------------------

    /** Un keyframe del peleador. */
    private static final class Key {
        /**
         * One fighter keyframe. t is in script seconds, x, y, z in blocks, and lean, spin and roll
         * in degrees; the angles are interpolated like the position.
         */
        float t, x, y, z, lean, spin, roll;
        /** Giros xyz de cabeza, cuerpo, brazos y piernas, mas un valor extra por parte. */
        float[] pose;
        /**
         * The curve used when moving from the previous key into this one. raw() reads the later
         * key's ease.
         */
        int ease;
    }

    /** Un punto de camara: foco, angulo, distancia, altura, fov y curva. */
    private static final class CamKey {
        /**
         * dof stays -1 unless a camera row gives an eleventh value. camera() treats any negative
         * dof as "no depth of field".
         */
        float t, tx, ty, tz, ang, dist, h, ldy, fov, shift, roll, dof = -1;
        /**
         * target uses 0 player, 1 enemy, 2 midpoint, 3 fixed point, 4 player head, 5 enemy head
         * and 6 clash point, as set by parse and read by target().
         */
        int target, ease;
    }

    /** Un golpe: segundo, victima, parte, fuerza, color y punto opcional. */
    private record Hit(float t, int who, int limb, float power, int color, @Nullable float[] at) {
        @Nullable public float[] at() { return at; }   // explosions carry their burst point; melees don't
    }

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
        /**
         * Loop length in seconds. parse keeps it at least 1, so the modulo in fightTime never
         * divides by zero.
         */
        float loop = 20;
        /**
         * Keyframe tracks for player and enemy. parse rejects an empty track because raw() reads
         * the first key without a length check.
         */
        final Key[][] f = new Key[2][];
        CamKey[] cam = new CamKey[0];
        /** Aura por peleador y fuente: filas [t valor]. */
        final float[][][][] aura = new float[2][KINDS][][];
        /** Transparencia por peleador. */
        final float[][][] alpha = new float[2][][];
        /**
         * An empty music name makes fightTime use the wall clock instead of the song position.
         */
        String music = "";
        /**
         * Seconds added to the song position before wrapping to the loop length. Negative values
         * shift the fight earlier.
         */
        float musicOffset;
        /**
         * Sorted by time in parse. firstHitAfter() binary-searches this array and simulate() walks
         * it forward, and both need that order.
         */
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
        /**
         * Rows [t, strength] for the radial focus lines that lines() draws around the player.
         */
        float[][] focus = new float[0][];
        /** Temblor del plano. */
        float[][] shake = new float[0][];
        /**
         * Rows [t, strength, who]. debrisFaces reads column 1 as a smooth curve and column 2 as a
         * step value that chooses the centre.
         */
        float[][] debris = new float[0][];
        Beam[] beams = new Beam[0];
        Blast[] blasts = new Blast[0];
        /**
         * Rows [t, strength] for the beam clash. Above a small threshold it adds the clash glow,
         * the clash spheres and the sparks, and hides the lone beam-head spheres.
         */
        float[][] clash = new float[0][];
        /**
         * Letterbox bar size for the post-grade. grade() clamps it to 0..0.2 and uses 0.07 when
         * the track is empty.
         */
        float[][] bars = new float[0][];
        /**
         * Fallback aperture for the post-grade, used only while the camera key gives no dof.
         */
        float[][] aperture = new float[0][];
        /** Exposicion del plano. */
        float[][] exposure = new float[0][];
        /** Brillo de ojos. */
        float[][] eyes = new float[0][];
        /**
         * Strength of the bolts that lightning() draws around the player; it also sets how many
         * bolts are tried.
         */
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
        // Calling this also triggers the one-time script load. A scene that has once thrown during
        // drawing stays unavailable.
        return !broken && script() != null;
    }

    /** El guion: el del usuario si existe, el del mod si no, null si
     *  falta algo. */
    @Nullable
    private static Script script() {
        // The loaded flag is set before any reading, so a missing or broken script is tried only
        // once and null is cached.
        if (loaded) return script;
        loaded = true;
        JsonObject o = null;
        try {
            // El archivo del usuario, si existe; si esta mal, avisa y usa el del mod.
            Path own = GalaxyConfig.root().resolve("menu_pelea.json");
            if (Files.isRegularFile(own)) {
                try (Reader r = Files.newBufferedReader(own, StandardCharsets.UTF_8)) {
                    o = JsonParser.parseReader(r).getAsJsonObject();
                }
            }
        } catch (Exception e) {
            // The message names the user file so the author can see why the bundled fight is shown
            // instead.
            EvsaTec.LOGGER.warn("[Menu] config/evsatec/menu_pelea.json tiene un error ({}): uso la pelea del mod", e.toString());
            o = null;
        }
        if (o == null) {
            try {
                // The bundled script is looked up as a resource, so a resource pack can replace
                // it.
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
        // No source parsed into an object, so there is no fight. script stays null and available()
        // reports false.
        if (o == null) return null;
        try {
            // parse throws on missing required keys or wrong types. The catch turns that into a
            // logged warning and a null script.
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
        // Clamped to at least one second, so fightTime's modulo is always defined. For example, a
        // loop of 0.2 becomes 1.
        if (o.has("loop")) s.loop = Math.max(1, o.get("loop").getAsFloat());
        if (o.has("music")) s.music = o.get("music").getAsString();
        if (o.has("musicOffset")) s.musicOffset = o.get("musicOffset").getAsFloat();

        // Named poses. Each holds 24 floats: x, y and z angles for six parts in head, body, rArm,
        // lArm, rLeg, lLeg order at index part×3, then each part's optional fourth value at 18
        // plus the part index.
        Map<String, float[]> poses = new HashMap<>();
        String[] parts = {"head", "body", "rArm", "lArm", "rLeg", "lLeg"};
        // "poses" is required: when it is missing, getAsJsonObject yields null and the loop
        // throws, which script() reports as a script error.
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("poses").entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            float[] v = new float[24];
            for (int i = 0; i < 6; i++) {
                JsonArray a = p.has(parts[i]) ? p.getAsJsonArray(parts[i]) : null;
                // Reads at most three angles. A shorter array leaves the remaining angles at zero.
                // For example "rArm": [-90, 0, 10, 30] sets index 6 to -90, 8 to 10 and 20 to 30.
                for (int j = 0; j < 3 && a != null && j < a.size(); j++) v[i * 3 + j] = a.get(j).getAsFloat();
                if (a != null && a.size() > 3) v[18 + i] = a.get(3).getAsFloat();
            }
            poses.put(e.getKey(), v);
        }
        // Keyframes refer to poses by name. A name missing from the map gives an all-zero pose,
        // not an error.
        s.f[P] = keys(o.getAsJsonArray("player"), poses);
        s.f[E] = keys(o.getAsJsonArray("enemy"), poses);
        // Both fighters need at least one key, because raw() reads tr[0] without a length check.
        if (s.f[P].length == 0 || s.f[E].length == 0) throw new IllegalStateException("faltan claves de player o enemy");

        // Camera rows are [t, target, angle, distance, height, look offset y, fov, ease] plus
        // optional shift, roll and dof.
        List<CamKey> cams = new ArrayList<>();
        for (JsonElement el : arr(o, "camera")) {
            JsonArray a = el.getAsJsonArray();
            CamKey c = new CamKey();
            c.t = a.get(0).getAsFloat();
            JsonElement tg = a.get(1);
            // An array target is a fixed world point [x, y, z], stored with code 3.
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
                // Any name not listed, such as "both", aims at the midpoint between the fighters.
                default -> 2;
            };
            c.ang = a.get(2).getAsFloat();
            c.dist = a.get(3).getAsFloat();
            c.h = a.get(4).getAsFloat();
            c.ldy = a.get(5).getAsFloat();
            // The field of view is clamped to 10..110 degrees before it reaches the projection.
            c.fov = Mth.m_14036_(a.get(6).getAsFloat(), 10f, 110f);
            c.ease = ease(a.get(7).getAsString());
            c.shift = a.size() > 8 ? a.get(8).getAsFloat() : 0f;
            c.roll = a.size() > 9 ? a.get(9).getAsFloat() : 0f;
            c.dof = a.size() > 10 ? a.get(10).getAsFloat() : -1f;
            cams.add(c);
        }
        // Sorted because camera() scans forward for the first key after t and assumes ascending
        // times.
        cams.sort((x, y) -> Float.compare(x.t, y.t));
        s.cam = cams.toArray(new CamKey[0]);
        // At least one camera key is required; camera() indexes the first one directly.
        if (s.cam.length == 0) throw new IllegalStateException("falta la camara");

        // Aura and alpha sections are optional objects keyed "player" and "enemy". When they are
        // missing, every fighter track is empty and reads as the default.
        JsonObject au = o.has("aura") ? o.getAsJsonObject("aura") : new JsonObject();
        JsonObject al = o.has("alpha") ? o.getAsJsonObject("alpha") : new JsonObject();
        for (int who = 0; who < 2; who++) {
            String n = who == P ? "player" : "enemy";
            List<float[]>[] per = new List[KINDS];
            for (int k = 0; k < KINDS; k++) per[k] = new ArrayList<>();
            // Rows are [t, kindName, value]. A row with an unknown kind name is skipped, and the
            // rows of each kind keep their file order.
            for (JsonElement el : arr(au, n)) {
                JsonArray a = el.getAsJsonArray();
                int kind = kind(a.get(1).getAsString());
                if (kind < 0) continue;
                per[kind].add(new float[]{a.get(0).getAsFloat(), a.get(2).getAsFloat()});
            }
            for (int k = 0; k < KINDS; k++) s.aura[who][k] = per[k].toArray(new float[0][]);
            // The opacity track per fighter. It goes through rows(), so it is sorted by time.
            s.alpha[who] = rows(arr(al, n));
        }

        // Hit rows are [t, who, limb, power, color] with an optional world point [x, y, z] at
        // positions 5..7.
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
        // Sorted by time so that the binary search in firstHitAfter() is valid.
        hits.sort((x, y) -> Float.compare(x.t(), y.t()));
        s.hits = hits.toArray(new Hit[0]);

        // Ground rows are [t, x, z, radius, color]. Each shock ring lasts 0.7 s from t.
        List<Ground> gr = new ArrayList<>();
        for (JsonElement el : arr(o, "ground")) {
            JsonArray a = el.getAsJsonArray();
            gr.add(new Ground(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(),
                    a.get(3).getAsFloat(), color(a, 4, 0xC8B8A0)));
        }
        s.ground = gr.toArray(new Ground[0]);

        // Orbs are objects; "size" is a [t, radius] track in blocks, read through track().
        List<Orb> orbs = new ArrayList<>();
        for (JsonElement el : arr(o, "orbs")) {
            JsonObject b = el.getAsJsonObject();
            orbs.add(new Orb(b.get("t0").getAsFloat(), b.get("t1").getAsFloat(),
                    who(b.get("who").getAsString()), limb(b.get("limb").getAsString()),
                    hex(b.get("color").getAsString(), 0xFFFFFF), rows(b.getAsJsonArray("size"))));
        }
        s.orbs = orbs.toArray(new Orb[0]);

        // Rows are [t0, t1, key]. labels() builds two translation keys from the key and also uses
        // it to choose the colour.
        List<Label> labels = new ArrayList<>();
        for (JsonElement el : arr(o, "labels")) {
            JsonArray a = el.getAsJsonArray();
            labels.add(new Label(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsString()));
        }
        s.labels = labels.toArray(new Label[0]);

        // Rows are [t, duration, color, alpha]. The duration is at least 0.05 s so that the fade
        // in flashes() never divides by zero.
        List<Flash> fl = new ArrayList<>();
        for (JsonElement el : arr(o, "flash")) {
            JsonArray a = el.getAsJsonArray();
            fl.add(new Flash(a.get(0).getAsFloat(), Math.max(0.05f, a.get(1).getAsFloat()),
                    color(a, 2, 0xFFFFFF), a.get(3).getAsFloat()));
        }
        s.flashes = fl.toArray(new Flash[0]);

        // Rows are [t, who]. vanish() draws streaks at the fighter's places 0.01 s before and 0.01
        // s after t.
        List<Vanish> va = new ArrayList<>();
        for (JsonElement el : arr(o, "vanish")) {
            JsonArray a = el.getAsJsonArray();
            va.add(new Vanish(a.get(0).getAsFloat(), who(a.get(1).getAsString())));
        }
        s.vanish = va.toArray(new Vanish[0]);

        // Rows are [t, who, duration]. The duration defaults to 0.45 s and is at least 0.1 s,
        // since afterimages() divides by it.
        List<Dodge> dg = new ArrayList<>();
        for (JsonElement el : arr(o, "dodges")) {
            JsonArray a = el.getAsJsonArray();
            dg.add(new Dodge(a.get(0).getAsFloat(), who(a.get(1).getAsString()),
                    a.size() > 2 ? Math.max(0.1f, a.get(2).getAsFloat()) : 0.45f));
        }
        s.dodges = dg.toArray(new Dodge[0]);

        // Spheres are objects. "gather" needs two numbers [g0, g1]; otherwise both become -1,
        // which turns off the converging streaks in sphereGather().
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

        // Rows are [t0, t1, who, color, mode]. The mode "in" becomes 1, "kick" becomes 2, and
        // anything else, including a missing mode, becomes 0.
        List<Dust> du = new ArrayList<>();
        for (JsonElement el : arr(o, "dust")) {
            JsonArray a = el.getAsJsonArray();
            String mode = a.size() > 4 ? a.get(4).getAsString() : "out";
            du.add(new Dust(a.get(0).getAsFloat(), a.get(1).getAsFloat(), who(a.get(2).getAsString()),
                    color(a, 3, 0xFFFFFF), "in".equals(mode) ? 1 : "kick".equals(mode) ? 2 : 0));
        }
        s.dust = du.toArray(new Dust[0]);

        // Optional [t, value] curves. Each missing one is an empty array, which track() reads as
        // its default.
        s.speed = rows(arr(o, "speed"));
        s.focus = rows(arr(o, "focus"));
        s.shake = rows(arr(o, "shake"));
        s.debris = rows(arr(o, "debris"));

        // The beam travel time defaults to 0.30 s and is at least 0.01 s, since beamHead() divides
        // by it while the head flies out.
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

        // Rows are [t, x, y, z, size, duration, c1, c2]. The duration is at least 0.05 s, since
        // the blast fade divides by it.
        List<Blast> blasts = new ArrayList<>();
        for (JsonElement el : arr(o, "blasts")) {
            JsonArray a = el.getAsJsonArray();
            blasts.add(new Blast(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(),
                    a.get(3).getAsFloat(), a.get(4).getAsFloat(), Math.max(0.05f, a.get(5).getAsFloat()),
                    color(a, 6, 0xFFFFFF), color(a, 7, 0x29D8FF)));
        }
        s.blasts = blasts.toArray(new Blast[0]);

        // Post-grade and effect curves. tint rows are [t, amount, r, g, b], read by column in
        // grade().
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

    /** La cara de un bloque proyectada a pantalla, lista para dibujar como cuadrilátero. */
    private static final class Face {
        /**
         * Corners in the winding that corners() writes. faceQuad and drawFaces map corner 0 to the
         * texture's start in both axes.
         */
        final float[] c = new float[12];     // 4 corners x,y,z
        float nx, ny, nz;                    // face normal
        float cx, cy, cz;                    // centroid
        float shade;                         // shading factor
        float tint = 1f;                     // tint factor
        TextureAtlasSprite sprite;
        /**
         * Written during the frame by visibleFaces() on the cached arena faces themselves, so it
         * holds the latest frame's view depth.
         */
        float depth;                         // sort key
    }

    /* ------------------------------------------------------------------ parsing */

    private static Key[] keys(JsonArray a, Map<String, float[]> poses) {
        // Key rows are [t, x, y, z, poseName, lean, ease, spin, roll], with spin and roll optional
        // and 0 when missing.
        List<Key> out = new ArrayList<>();
        for (JsonElement el : a) {
            JsonArray r = el.getAsJsonArray();
            Key k = new Key();
            k.t = r.get(0).getAsFloat(); k.x = r.get(1).getAsFloat(); k.y = r.get(2).getAsFloat(); k.z = r.get(3).getAsFloat();
            // A pose name not in the map gets a fresh all-zero pose instead of failing.
            k.pose = poses.getOrDefault(r.get(4).getAsString(), new float[24]);
            k.lean = r.get(5).getAsFloat(); k.ease = ease(r.get(6).getAsString());
            k.spin = r.size() > 7 ? r.get(7).getAsFloat() : 0f;
            k.roll = r.size() > 8 ? r.get(8).getAsFloat() : 0f;
            out.add(k);
        }
        // Sorted ascending so that raw()'s binary search and its clamping at the ends hold.
        out.sort((p, q) -> Float.compare(p.t, q.t));
        return out.toArray(new Key[0]);
    }

    /**
     * A key that is absent or not an array gives an empty array, so optional sections need no null
     * checks.
     */
    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    /** A json array of numeric rows, sorted by t. */
    private static float[][] rows(JsonArray a) {
        // Rows may have different lengths. A cell that is not a number becomes 0, and the rows are
        // sorted by their first cell, the time.
        List<float[]> out = new ArrayList<>();
        for (JsonElement el : a) {
            JsonArray r = el.getAsJsonArray();
            float[] v = new float[r.size()];
            for (int i = 0; i < r.size(); i++) v[i] = r.get(i).isJsonPrimitive() && r.get(i).getAsJsonPrimitive().isNumber() ? r.get(i).getAsFloat() : 0f;
            out.add(v);
        }
        out.sort((p, q) -> Float.compare(p[0], q[0]));
        return out.toArray(new float[0][]);
    }

    /**
     * An unknown or misspelled ease name falls back to linear.
     */
    private static int ease(String n) {
        return switch (n) {
            case "in" -> 1;
            case "out" -> 2;
            case "io" -> 3;
            case "snap" -> 4;
            case "hold" -> 5;
            default -> 0;
        };
    }

    /**
     * Returns -1 for an unknown name, and parse skips such aura rows.
     */
    private static int kind(String n) { for (int i = 0; i < KIND_NAMES.length; i++) if (KIND_NAMES[i].equals(n)) return i; return -1; }
    /**
     * Any value other than "enemy", including typos, refers to the player.
     */
    private static int who(String n) { return "enemy".equals(n) ? 1 : 0; }

    /** Parse a limb token from an event; unknown tokens map to the body (1). */
    private static int limb(String n) {
        return switch (n) {
            case "head" -> 0;            case "rArm" -> 2;
            case "lArm" -> 3;            case "rLeg" -> 4;
            case "lLeg" -> 5;            case "hands" -> 6;
            default -> 1;                          // body
        };
    }

    /**
     * Returns the default when the row is too short to hold a colour at index i.
     */
    private static int color(JsonArray a, int i, int dflt) { return a.size() > i ? hex(a.get(i).getAsString(), dflt) : dflt; }

    /**
     * Accepts an optional leading '#' and keeps only the low 24 bits. "#FF8800" gives 0xFF8800,
     * "12345678" keeps 0x345678, and "FFFFFFFF" overflows parseInt, so the default is returned.
     */
    private static int hex(String s, int dflt) {
        try { return Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16) & 0xFFFFFF; } catch (RuntimeException e) { return dflt; }
    }

    /* ------------------------------------------------------------------ pose easing */

    private static float applyEase(int e, float u) {
        // u is clamped to 0..1. At u = 0.5, code 1 gives 0.125, code 2 gives 0.875, code 3 gives
        // 0.5 and code 4 gives 1 − 2^−5 = 0.96875.
        u = Mth.m_14036_(u, 0f, 1f);
        return switch (e) {
            case 1 -> u * u * u;
            case 2 -> 1f - (1f - u) * (1f - u) * (1f - u);
            case 3 -> u < 0.5f ? 4f * u * u * u : 1f - (float) Math.pow(-2f * u + 2f, 3) / 2f;
            // Reaches exactly 1 only at u = 1, which avoids the small residue that the exponential
            // would otherwise leave.
            case 4 -> u >= 1f ? 1f : 1f - (float) Math.pow(2, -10f * u);
            case 5 -> u < 1f ? 0f : 1f; // hold previous until the instant the next key lands
            default -> u;
        };
    }

    /* ------------------------------------------------------------------ the canonical state */

    /** Full animation state for one fighter at one instant. */
    private static final class St {
        /**
         * The full per-fighter state: simulate() fills it, procedural() and plant() adjust it, and
         * tip(), world(), apply() and the drawing code read it.
         */
        float x, y, z;          // position (x,z horizontal blocks; y>0 airborne)
        float lean;             // forward tilt, degrees
        float yaw;              // facing yaw, degrees — toward the opponent plus spin
        float spin;             // facing delta, degrees
        float roll;             // side tilt, degrees
        float vx, vy, vz;       // body velocity, units/second (from the spring integrator)
        final float[] pose = new float[24];   // limb animation params, degrees from rest

        /**
         * Copies every field, velocity included. state() hands out copies so callers can change
         * them without corrupting the memo.
         */
        St copy() { St c = new St(); c.x = x; c.y = y; c.z = z; c.lean = lean; c.yaw = yaw;
            c.spin = spin; c.roll = roll; c.vx = vx; c.vy = vy; c.vz = vz; System.arraycopy(pose, 0, c.pose, 0, 24); return c; }
    }

    /** Interpolate at time t, writing the state into {@code out}. Allocation-free — hot path. */
    private static void raw(Key[] tr, float t, St out) {
        // Before the first key or after the last, the end key is used unchanged; between keys the
        // pair around t is interpolated.
        int n = tr.length;
        if (t <= tr[0].t) { copy(tr[0], tr[0], 0f, out); return; }
        if (t >= tr[n - 1].t) { copy(tr[n - 1], tr[n - 1], 0f, out); return; }
        int lo = 0, hi = n - 1;
        // Binary search that leaves tr[lo].t ≤ t < tr[hi].t. For keys at 0, 1, 2 and 3 and t =
        // 1.5, it ends with lo = 1 and hi = 2.
        while (hi - lo > 1) { int mid = (lo + hi) >>> 1; if (tr[mid].t <= t) lo = mid; else hi = mid; }
        Key a = tr[lo], b = tr[hi];
        // The later key's ease shapes the whole segment. The 1e-4 floor keeps keys with equal
        // times from dividing by zero. Keys at 1.0 and 2.0 with ease "out" at t = 1.5 give factor
        // 0.875.
        copy(a, b, applyEase(b.ease, (t - a.t) / Math.max(1e-4f, b.t - a.t)), out);
    }

    /** out = a→b at easing factor e (no allocation). */
    private static void copy(Key a, Key b, float e, St out) {
        // Linear blend by the already eased factor. Yaw and velocity are not touched here; state()
        // and simulate() set them.
        out.x = Mth.m_14179_(e, a.x, b.x);
        out.y = Mth.m_14179_(e, a.y, b.y);
        out.z = Mth.m_14179_(e, a.z, b.z);
        out.lean = Mth.m_14179_(e, a.lean, b.lean);
        out.spin = Mth.m_14179_(e, a.spin, b.spin);
        out.roll = Mth.m_14179_(e, a.roll, b.roll);
        for (int i = 0; i < 24; i++) out.pose[i] = Mth.m_14179_(e, a.pose[i], b.pose[i]);
    }

    /* ----------------------------------------------------------------------
     * Physically simulated body motion — semi-implicit Euler spring-damping on the canonical
     * state with per-channel frequencies, re-simulated over a fixed window behind the playhead
     * so the state depends only on time. Channels 0..23 are the pose, 24..26 position,
     * 27..29 lean, spin and roll.
     * ---------------------------------------------------------------------- */

    private static final float[] OMEGA = new float[30];
    /**
     * Damping ratio per channel. Values below 1, all of those set in the static block, let a
     * channel overshoot its target slightly before settling.
     */
    private static final float[] ZETA = new float[30];
    /**
     * Any velocity estimate taken from the track is clamped to this bound before it drives the
     * spring.
     */
    private static final float[] VMAX = new float[30];   // hard speed clamp per channel
    /**
     * Lays out the state in channel order so that simulate() can run one loop over all 30
     * channels.
     */
    private static void pack(St st, float[] out) {
        System.arraycopy(st.pose, 0, out, 0, 24);
        out[24] = st.x; out[25] = st.y; out[26] = st.z;
        out[27] = st.lean; out[28] = st.spin; out[29] = st.roll;
    }

    /** Ideal (untransformed) state packed for the fighter at time t. */
    private static void target(Key[] tr, float t, St tmp, float[] out) {
        // The undamped target for the spring at time t: the keyframe interpolation, packed.
        raw(tr, t, tmp);
        pack(tmp, out);
    }

    /**
     * Times of the cached states, eight per fighter, compared for exact float equality.
     */
    private static final float[][] memoT = new float[2][8];
    private static final St[][] memoSt = new St[2][8];
    /**
     * The next ring slot to overwrite for each fighter, advancing round-robin.
     */
    private static final int[] memoNext = new int[2];
    /**
     * The script the memo belongs to. When a different script is passed in, every cached state is
     * dropped.
     */
    @Nullable
    private static Script memoScript;
    /**
     * Rock spires as {x, z, top y (exclusive), width, bottom y}. Below the top two layers a spire
     * has the full width; those two layers are a single column.
     */
    private static final int[][] SPIRES;
    /**
     * Cleared when drawCine throws; draw() then uses the flat path for the rest of the session.
     */
    private static boolean cineOk;
    /**
     * True between begin3D and restore3D, so restore3D can be called again safely after a failure.
     */
    private static boolean in3D;
    @Nullable
    private static Matrix4f savedProj;
    @Nullable
    private static VertexSorting savedSort;
    private static float savedFogStart;
    /**
     * World-space key and fill light directions. They are rotated into view space before being
     * passed to the shaders and TitleCine lights.
     */
    private static final Vector3f KEY_DIR;
    private static final Vector3f FILL_DIR;
    /**
     * Point-light colour per aura kind, indexed by auraGlow's dominant kind.
     */
    private static final float[][] LIGHT_RGB;
    /**
     * Cleared after the first failure of the DragonMineZ ki shader; drawCine then draws beams and
     * spheres with the flat helpers.
     */
    private static boolean dmzBeamOk;
    private static final ResourceLocation HAIR_TEXTURE;
    /**
     * The preset number used for hairstyles; hairOf passes the same value as a literal.
     */
    private static final int HAIR_PRESET = 1;
    private static boolean dmzHairOk;
    /**
     * The player's state from the latest frame. silhouette() compares references with it to tell
     * whether it is drawing the player or the rival.
     */
    @Nullable
    private static St lastPlayerState;
    /**
     * Aura strengths from the latest frame, per fighter. The silhouette paths pass them to hairFor
     * to keep the same hairstyle.
     */
    private static final float[][] lastAuras;
    @Nullable
    private static HairMeshBuilder hairBuilder;
    /**
     * One hair state per fighter, reused between frames. Poses are rebuilt only when hairFor's
     * inputs change.
     */
    private static final HairEntityState[] hairStates;
    /**
     * Hair look indices. hairFor weighs seven looks, and LOOK_RGB and slot() are indexed by these
     * values.
     */
    private static final int LOOK_BASE = 0;
    private static final int LOOK_SSJ = 1;
    private static final int LOOK_UI = 2;
    private static final int LOOK_GOD = 3;
    private static final int LOOK_SSJ2 = 4;
    private static final int LOOK_SSJ3 = 5;
    private static final int LOOK_MUI = 6;
    private static final int LOOKS = 7;
    /**
     * Hair colour per look, used unless a colour is forced or the fighter is a clone.
     */
    private static final int[] LOOK_RGB;
    /**
     * The look each aura kind pushes toward; -1 means the kind does not change the hair.
     */
    private static final int[] KIND_LOOK;
    /**
     * The texture type per kind for the aura layer. drawDmzLayer builds the path "<type>_aura.png"
     * from it.
     */
    private static final String[] DMZ_TYPE;
    private static final int[] DMZ_COLOR;
    /**
     * The type and colour for the second, fainter aura layer, drawn at 55% of the main layer's
     * opacity.
     */
    private static final String[] DMZ_EXTRA_TYPE;
    private static final int[] DMZ_EXTRA_COLOR;
    /**
     * Cleared after the first DragonMineZ aura failure. The flat flame auras and the rim-glow
     * shells then take over.
     */
    private static boolean dmzAuraOk;
    private static boolean smoothed;
    @Nullable
    private static List<Face> arenaFaces;
    /**
     * A fixed-seed source that sprite() re-seeds before every query, so the chosen quad never
     * changes between calls.
     */
    private static final RandomSource RANDOM;
    /**
     * The screen-space models and auras place depth at z = 500 − view depth × 10, so nearer
     * fighters get a larger z.
     */
    private static final float ZBASE = 500.0f;
    private static final float ZK = 10.0f;
    private static float flatFogStart;
    private static boolean dmzBurstOk;

    static {
        // per-channel spring frequencies (Hz → rad/s) and damping ratios
        float[] hz = {5.2f, 6.5f, 7.6f, 7.6f, 7.0f, 7.0f};
        // Damping per pose part in head, body, right arm, left arm, right leg, left leg order;
        // each value is shared by that part's three angles.
        float[] z = {0.34f, 0.5f, 0.4f, 0.4f, 0.48f, 0.48f};
        // Each part's frequency is converted from Hz to rad/s. For example, the head's 5.2 Hz
        // becomes about 32.7 rad/s.
        for (int i = 0; i < 18; i++) { OMEGA[i] = 6.2831855f * hz[i / 3]; ZETA[i] = z[i / 3]; }
        // Frequencies for the six extra per-part values, channels 18 to 23.
        float[] bhz = {6.0f, 6.0f, 8.2f, 8.2f, 7.6f, 7.6f};
        float[] bz = {0.45f, 0.45f, 0.38f, 0.38f, 0.42f, 0.42f};
        for (int i = 0; i < 6; i++) { OMEGA[18 + i] = 6.2831855f * bhz[i]; ZETA[18 + i] = bz[i]; }
        // Position uses 62.83 rad/s (10 Hz) with damping 0.78, so the body follows the track
        // closely and overshoots only a little.
        for (int i = 24; i <= 26; i++) { OMEGA[i] = 62.831856f; ZETA[i] = 0.78f; }   // position
        // The body angles settle at about 5.6 Hz for lean, 6.5 Hz for spin and 5.8 Hz for roll.
        OMEGA[27] = 35.185837f; ZETA[27] = 0.42f;    // lean
        OMEGA[28] = 40.840706f; ZETA[28] = 0.62f;    // spin
        OMEGA[29] = 36.44248f;  ZETA[29] = 0.45f;    // roll
        // Angle channels accept up to 2400 degrees per second of target velocity; position accepts
        // up to 40 blocks per second.
        Arrays.fill(VMAX, 2400f);
        for (int i = 24; i <= 26; i++) VMAX[i] = 40f;
        SPIRES = new int[][]{{-12, -6, 7, 2, -5}, {-6, 12, 10, 2, -6}, {8, 11, 5, 1, -3}, {13, 2, 8, 2, -5},
                {10, -10, 6, 2, -4}, {-13, 6, 4, 1, -3}, {2, -14, 9, 2, -6}};
        cineOk = true;
        // Both directions are normalized once here, and begin3D and lightsFor rotate copies of
        // them into view space.
        KEY_DIR = new Vector3f(-0.45f, 0.78f, 0.45f).normalize();
        FILL_DIR = new Vector3f(0.6f, 0.15f, -0.75f).normalize();
        LIGHT_RGB = new float[][]{{1.0f, 0.78f, 0.3f}, {0.72f, 0.84f, 1.0f}, {0.72f, 0.3f, 1.0f}, {0.75f, 0.08f, 0.32f},
                {0.86f, 0.5f, 1.0f}, {1.0f, 0.8f, 0.34f}, {1.0f, 0.74f, 0.24f}, {1.0f, 0.36f, 0.24f},
                {0.84f, 0.9f, 1.0f}, {0.38f, 0.6f, 1.0f}};
        dmzBeamOk = true;
        // The DragonMineZ hair texture, used when drawing hair in the 3D and the flat paths.
        HAIR_TEXTURE = new ResourceLocation("dragonminez", "textures/entity/races/hair.png");
        dmzHairOk = true;
        lastAuras = new float[2][10];
        hairStates = new HairEntityState[2];
        LOOK_RGB = new int[]{1513245, 16771230, 1777191, 14032709, 16771230, 16771230, 15002098};
        KIND_LOOK = new int[]{1, 2, 3, -1, -1, 4, 5, 3, 6, -1};
        DMZ_TYPE = new String[]{"kakarot", "god", "god", "kakarot", "god", "kakarot", "kakarot", "kakarot", "god", "god"};
        DMZ_COLOR = new int[]{16766720, 14477055, 9382911, 5903500, 14721279, 16766720, 16763930, 16734774, 15922943,
                3111167};
        DMZ_EXTRA_TYPE = new String[]{"kakarot", "kakarot", "kakarot", "kakarot", "god", "kakarot", "kakarot", "god",
                "god", "kakarot"};
        DMZ_EXTRA_COLOR = new int[]{16777215, 8366335, 4000363, 13635642, 16777215, 16777215, 16774336, 16756848,
                9410303, 11064575};
        dmzAuraOk = true;
        // Seed 42 is restored in sprite() before every model query.
        RANDOM = RandomSource.m_216335_(42L);
        dmzBurstOk = true;
    }

    /** The memoized canonical state for one fighter at t, kept in a small per-fighter ring
     *  keyed by the exact time. */
    private static St state(Script s, int who, float t) {
        // When the script object changes, every cached state is cleared so that states from
        // another script are never returned.
        if (memoScript != s) { memoScript = s; for (St[] row : memoSt) java.util.Arrays.fill(row, null); }
        St[] ms = memoSt[who];
        // A cache hit needs exactly the same float time. Callers that ask again for t, t − 0.03 or
        // a hit time in the same frame reuse the result.
        for (int i = 0; i < ms.length; i++) if (ms[i] != null && memoT[who][i] == t) return ms[i].copy();
        St st = simulate(s, who, t);
        St o = new St();
        raw(s.f[1 - who], t, o);
        float dx = o.x - st.x, dz = o.z - st.z;
        // Faces the opponent's keyframe position. An opponent straight ahead along +z gives 0°,
        // one at +x gives −90°; when both stand on the same spot, −90° is used.
        float face = Math.abs(dx) + Math.abs(dz) > 1e-4f ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : -90f;
        // Captured before procedural() adds the airborne bob, so plant() decides grounding from
        // the spring height alone.
        float groundY = st.y;   // plant test reads the SPRING height — before the procedural bob
        procedural(st, who, t, face);
        st.yaw = face + st.spin;
        plant(st, groundY);
        // Stores the freshly built state in the next ring slot, overwriting the oldest of the
        // eight.
        int slot = memoNext[who];
        memoNext[who] = (slot + 1) % ms.length;
        memoT[who][slot] = t;
        ms[slot] = st;
        // Returns a copy so that the cached state stays unchanged.
        return st.copy();
    }

    /** The spring integration itself, from scratch over a fixed window before t at a fixed
     *  sub-step, so the same t always yields the same state. */
    private static St simulate(Script s, int who, float t) {
        // Re-runs the springs from scratch over the 0.42 s before t, so the result depends only on
        // t and the script, not on frame rate or seeking. This costs 50 steps × 30 channels per
        // call, which is why state() memoizes.
        Key[] tr = s.f[who];
        int n = Math.max(1, Math.round(50.399994f));
        float dt = 0.42f / n;
        float t0 = t - 0.42f;
        St tmp = new St();
        float[] x = new float[30], v = new float[30], tg = new float[30], last = new float[30];
        target(tr, t0 - dt, tmp, last);
        target(tr, t0, tmp, x);
        // The starting velocity is the track's slope over one sub-step, so springs start in motion
        // instead of at rest.
        for (int c = 0; c < 30; c++) v[c] = Mth.m_14036_((x[c] - last[c]) / dt, -VMAX[c], VMAX[c]);
        // only a teleport (a jump beyond normal travel) zeroes velocity
        if (teleport(last, x)) java.util.Arrays.fill(v, 0f);
        // last holds the previous sub-step's target for the next velocity and teleport tests.
        System.arraycopy(x, 0, last, 0, 30);
        Hit[] hits = s.hits;
        // Only hits after the window start and up to t are applied. A strike stops affecting the
        // pose once it is more than 0.42 s in the past.
        int hi = firstHitAfter(hits, t0);
        for (int step = 1; step <= n; step++) {
            float tc = t0 + step * dt;
            target(tr, tc, tmp, tg);
            boolean jump = teleport(last, tg);
            // A teleport between sub-steps snaps every channel to its target and zeroes velocity,
            // so the spring does not swing across the jump.
            if (jump) { System.arraycopy(tg, 0, x, 0, 30); java.util.Arrays.fill(v, 0f); }
            // scripted hits land as velocity impulses
            while (hi < hits.length && hits[hi].t() <= tc) impulse(s, hits[hi++], who, x, v);
            for (int c = 0; c < 30; c++) {
                float w = OMEGA[c];
                // target velocity from the keyframe track
                float vt = jump ? 0f : Mth.m_14036_((tg[c] - last[c]) / dt, -VMAX[c], VMAX[c]);
                // A damped spring toward the target, with damping relative to the target's own
                // velocity. For lean at rest with a target of 10°: a = 35.19² × 10 ≈ 12383, so
                // after one 0.0084 s step v ≈ 104 and x ≈ 0.87.
                float a = w * w * (tg[c] - x[c]) + 2f * ZETA[c] * w * (vt - v[c]);
                v[c] += a * dt;
                // Velocity is updated before position (semi-implicit Euler), which keeps these
                // stiff springs stable at this step size.
                x[c] += v[c] * dt;
            }
            System.arraycopy(tg, 0, last, 0, 30);
        }
        St st = new St();
        System.arraycopy(x, 0, st.pose, 0, 24);
        // Height is floored just below zero so a recoil cannot push the body through the ground.
        st.x = x[24]; st.y = Math.max(-0.05f, x[25]); st.z = x[26];   // the ground is the ground
        st.lean = x[27]; st.spin = x[28]; st.roll = x[29];
        st.vx = v[24]; st.vy = v[25]; st.vz = v[26];
        return st;
    }

    /** A forced translation (step / warp), distinct from approach motion or an easing switch. */
    private static boolean teleport(float[] a, float[] b) {
        float dx = b[24] - a[24], dy = b[25] - a[25], dz = b[26] - a[26];
        // More than 0.3 blocks between sub-steps counts as a teleport. That is about 36 blocks per
        // second, faster than the 40-block position clamp usually allows for scripted travel.
        return dx * dx + dy * dy + dz * dz > 0.09f;
    }

    private static int firstHitAfter(Hit[] hits, float t) {
        // Returns the index of the first hit strictly after t, or the array length when none is.
        // This needs hits sorted by time.
        int lo = 0, hi = hits.length;
        while (lo < hi) { int mid = (lo + hi) >>> 1; if (hits[mid].t() <= t) lo = mid + 1; else hi = mid; }
        return lo;
    }

    /** One strike into a fighter's spring state as a velocity change. Melee lands as a
     *  striking-side rebound plus a struck-side recoil; a blast is a radial shove. The recoil
     *  side is a pseudo-random sign derived from the hit time. */
    private static void impulse(Script s, Hit h, int who, float[] x, float[] v) {
        // The power is clamped to 0..2.4. The recoil side comes from h01 of the hit time, so the
        // same hit always twists the same way.
        float p = Mth.m_14036_(h.power(), 0f, 2.4f);
        float sign = h01((int) (h.t() * 977f)) > 0.5f ? 1f : -1f;
        if (h.at() != null) {                                   // blast with a burst point
            float dx = h.at()[0] - x[24], dz = h.at()[2] - x[26];
            // A blast with a point only affects a fighter within 14 blocks horizontally. The hit's
            // own fighter gets 60% of the shove.
            if (dx * dx + dz * dz > 14f * 14f) return;          // felt only near the burst
            float k = who == h.who() ? 0.6f : 1f;
            v[27] -= 70f * p * k;  v[0] -= 160f * p * k;        // recoil away from the blast
            v[29] += 60f * p * k * sign;
            v[22] += 160f * p * k; v[23] += 140f * p * k;       // arms fling out, away
            return;
        }
        // A body hit is self-contained: only the fighter named in the hit reacts, and the other
        // fighter is not checked for distance.
        if (h.limb() == 1) {                                    // body hit — only the hit's own fighter reacts
            if (who != h.who()) return;
            v[27] -= 110f * p;  v[0] -= 260f * p;              // rocked back on the heels
            v[6] += 160f * p;  v[9] += 160f * p;
            v[19] -= 260f * p;
            v[22] += 220f * p; v[23] += 220f * p;
            return;
        }
        St other = new St();
        // Reach is measured against the opponent's raw keyframe position at the hit time, not
        // against its simulated position.
        raw(s.f[1 - who], h.t(), other);
        float dx = x[24] - other.x, dz = x[26] - other.z;
        float d = (float) Math.sqrt(dx * dx + dz * dz);
        // Beyond 3.2 blocks the strike has no effect on either fighter.
        if (d > 3.2f) return;                                   // out of reach — the strike doesn't connect
        if (who == h.who()) {                                   // the striker
            v[27] += 90f * p;                                   // leans into the hit
            v[4] += 140f * p * sign;
            v[19] += 120f * p;
            return;
        }
        float nx = d > 0.001f ? dx / d : 1f, nz = d > 0.001f ? dz / d : 0f;  // away from the other fighter
        // The struck fighter is pushed along the line away from the striker. With power 1.5 and
        // the striker at −x, it gains +10.5 blocks per second along x and 2.4 upward.
        v[24] += nx * 7f * p;
        v[26] += nz * 7f * p;
        v[25] += 1.6f * p;
        v[27] -= 330f * p;  v[0] -= 520f * p;               // snapped back
        v[1] += 260f * p * sign;  v[29] += 170f * p * sign; //  with an impact-side twist
        v[6] -= 300f * p;  v[9] -= 260f * p;
        v[8] += 220f * p;  v[11] -= 220f * p;
        v[19] += 300f * p;
        v[22] += 380f * p; v[23] += 300f * p;
        v[20] += 260f * p * sign;  v[21] -= 220f * p * sign;
    }

    /** Continuous procedural motion, layered onto the simulated state. Every term reads the
     *  spring's velocity (or a smooth function of speed), and the idle terms fade out with speed.
     *
     *    - balance: lean into travel, roll into a turn, eased off near large tilts.
     *    - breathe: a slow sway scaled by stillness.
     *    - air: float bob and limb spread while airborne.
     *    - rush: arms trail out with horizontal speed. */
    private static void procedural(St st, int who, float t, float face) {
        // Converts the facing to radians; the facing vector (−sin, cos) matches forward().
        float yr = face * 0.017453292f;
        float fx = -Mth.m_14031_(yr), fz = Mth.m_14089_(yr);   // facing unit vector
        // planar velocity resolved onto the facing frame: fwd = travel along facing, side = ⟂ to it.
        float fwd = st.vx * fx + st.vz * fz;
        float side = st.vx * fz - st.vz * fx;
        float hv = (float) Math.sqrt(st.vx * st.vx + st.vz * st.vz);

        // 1) balance
        float room = 1f - Mth.m_14036_(Math.abs(st.lean) / 80f, 0f, 1f);
        // For example, moving forward at 4 blocks per second adds 12° of lean when upright, and at
        // most 16°.
        st.lean += Mth.m_14036_(fwd * 3.0f, -16f, 16f) * room;   // forward/back with velocity
        st.roll += Mth.m_14036_(-side * 3.4f, -15f, 15f) * room; // turning rolls into the turn

        st.pose[0] -= Mth.m_14036_(fwd * 1.6f, -10f, 10f);

        // 2) breathe — scaled by stillness
        float calm = 1f - Mth.m_14036_(hv / 2.5f, 0f, 1f);          // still → 1, moving → 0
        // A breathing cycle of 0.42 Hz. Each fighter has its own phase offset so the two do not
        // breathe in step.
        float br = Mth.m_14031_(t * 6.2831855f * 0.42f + who * 1.7f);
        st.pose[3] += br * 1.3f * calm;
        st.pose[0] -= br * 0.9f * calm;
        st.pose[8] += (0.6f + br) * 1.6f * calm;
        st.pose[11] -= (0.6f + br) * 1.6f * calm;

        // 3) air
        float air = Mth.m_14036_((st.y - 0.2f) / 0.6f, 0f, 1f);
        if (air > 0f) {
            float bob = Mth.m_14031_(t * 6.2831855f * 0.55f + who * 2.1f);
            st.y += bob * 0.05f * air * calm;
            st.pose[12] += (4f + bob * 4f) * air;
            st.pose[15] += (9f - bob * 4f) * air;
            st.pose[14] += 3f * air; st.pose[17] -= 3f * air;
            st.pose[22] += (18f + bob * 6f) * air;
            st.pose[23] += (26f - bob * 6f) * air;
            st.pose[20] += 8f * air; st.pose[21] += 8f * air;
        }

        // 4) rush — arms trail out with horizontal speed
        float rush = Mth.m_14036_(hv / 8f, 0f, 1f);
        st.pose[22] += 30f * rush;
        st.pose[23] += 45f * rush;
        st.pose[19] += br * 1.5f * calm;

        // limits (degrees)
        st.pose[20] = Mth.m_14036_(st.pose[20], -6f, 150f);
        st.pose[21] = Mth.m_14036_(st.pose[21], -6f, 150f);
        st.pose[22] = Mth.m_14036_(st.pose[22], -6f, 150f);
        st.pose[23] = Mth.m_14036_(st.pose[23], -6f, 150f);
        st.pose[19] = Mth.m_14036_(st.pose[19], -45f, 70f);
    }

    /** Keeps the feet on the ground. A grounded, near-upright body shifts its height so the
     *  lower foot meets y=0; airborne or strongly tilted bodies are left untouched. Blended by
     *  grounding and posture. */
    private static void plant(St st, float groundY) {
        // Grounding uses the spring height captured before the bob; above 0.15 the body is treated
        // as airborne and left alone.
        if (groundY > 0.15f) return;                                // clear airborne — untouched posture
        // Grounded weight: full at height 0, half at 0.075, none at 0.15.
        float k = Mth.m_14036_(1f - groundY / 0.15f, 0f, 1f);       // grounded weight (solid at y≤0)
        float lean = Mth.m_14177_(st.lean), roll = Mth.m_14177_(st.roll);
        // footing applies only when the body is upright (lean AND roll both small), eased on smoothly.
        float upright = Mth.m_14036_((60f - Math.abs(lean)) / 20f, 0f, 1f)
                      * Mth.m_14036_((45f - Math.abs(roll)) / 15f, 0f, 1f);
        if (upright <= 0f) return;
        // Uses the lower of the two feet, so a raised kicking leg does not lift the body.
        float foot = Math.min(tip(st, 4).y, tip(st, 5).y);          // lower foot vs ground
        // Moves the body so the lower foot sits 0.02 above the ground. The correction is limited
        // to −0.3..0.6: a foot at −0.1 on an upright, fully grounded body lifts it by 0.12.
        float shift = Mth.m_14036_(-foot + 0.02f, -0.3f, 0.6f) * k * upright;   // gentle planting only
        st.y += shift;
    }

    /** Interpola una curva {t, ...} en el tiempo t (clamp en los extremos). */
    private static float track(float[][] rows, float t, float dflt) {
        // Rows are read as [t, value], which needs ascending t. With rows {0, 0} and {1, 10}, t =
        // 0.25 gives 2.5; t = 5 gives 10.
        if (rows == null || rows.length == 0) return dflt;
        if (t <= rows[0][0]) return rows[0][1];
        for (int i = 1; i < rows.length; i++) {
            if (t < rows[i][0]) {
                float[] a = rows[i - 1], b = rows[i];
                return Mth.m_14179_((t - a[0]) / Math.max(1e-4f, b[0] - a[0]), a[1], b[1]);
            }
        }
        return rows[rows.length - 1][1];
    }

    private static float track(float[][] rows, float t, int col, float dflt) {
        // The column check looks only at the first row, so every row needs at least col + 1
        // values.
        if (rows == null || rows.length == 0 || rows[0].length <= col) return dflt;
        if (t <= rows[0][0]) return rows[0][col];
        for (int i = 1; i < rows.length; i++) {
            if (t < rows[i][0]) {
                float[] a = rows[i - 1], b = rows[i];
                return Mth.m_14179_((t - a[0]) / Math.max(1e-4f, b[0] - a[0]), a[col], b[col]);
            }
        }
        return rows[rows.length - 1][col];
    }

    /**
     * Punta de la parte en espacio mundo: la mano o el pie de verdad, siguiendo
     * el brazo/pierna doblado y el tronco.
     */
    private static Vector3f tip(St st, int limb) {
        // The "hands" limb is the midpoint of both hand tips, which beams use as their origin.
        if (limb == 6) {
            // "Manos juntas": entre las palmas.
            Vector3f a = tip(st, 2);
            Vector3f b = tip(st, 3);
            return a.add(b).mul(0.5f);
        }
        // Starts from the same body transform as the drawn model, so tips line up with what is
        // rendered.
        Matrix4f m = world(st, 1f);
        // The body's yaw swings the shoulder pivots around the torso, as apply() does for the
        // drawn arms.
        float by = st.pose[4] * 0.017453292F;
        float px = 0f, py = 0f, pz = 0f, lx = 0f, ly = 6f, lz = 0f;
        switch (limb) {
            case 0 -> ly = -4f;
            // Arm pivots sit five pixels out at shoulder height, and the tip lies ten pixels down
            // the arm, with coordinates in model pixels divided by 16.
            case 2 -> { px = -Mth.m_14089_(by) * 5f; py = 2f; pz = Mth.m_14031_(by) * 5f; lx = -1f; ly = 10f; }
            case 3 -> { px = Mth.m_14089_(by) * 5f; py = 2f; pz = -Mth.m_14031_(by) * 5f; lx = 1f; ly = 10f; }
            case 4 -> { px = -1.9f; py = 12f; ly = 12f; }
            case 5 -> { px = 1.9f; py = 12f; ly = 12f; }
            default -> { }
        }
        // A limb maps to its three angle channels; the body (1) reads channels 3..5.
        int part = Math.min(limb, 5) * 3;
        // The head and both arms hang from the bent torso, so they follow the same torso transform
        // as the renderer.
        if (limb == 0 || limb == 2 || limb == 3) m.mul(BendyBody.torso(st.pose));
        m.translate(px / 16f, py / 16f, pz / 16f)
         .rotateZYX(st.pose[part + 2] * 0.017453292F, st.pose[part + 1] * 0.017453292F,
                 st.pose[part] * 0.017453292F)
         .mul(BendyBody.lower(limb, st.pose));
        Vector4f v = m.transform(new Vector4f(lx / 16f, ly / 16f, lz / 16f, 1f));
        return new Vector3f(v.x, v.y, v.z);
    }

    /**
     * Mirrors entityPose() step by step. If one changes, the other must change too, or tips, eyes
     * and beam origins will drift off the drawn body.
     */
    private static Matrix4f world(St st, float scale) {
        return new Matrix4f()
                .translate(st.x, st.y, st.z)
                .rotateY((180f - st.yaw) * 0.017453292F)
                .translate(0f, 1f, 0f)
                .rotateX(-st.lean * 0.017453292F)
                .rotateZ(st.roll * 0.017453292F)
                .scale(scale)
                .translate(0f, -1f, 0f)
                .scale(-1f, -1f, 1f)
                .translate(0f, -1.501f, 0f);
    }

    /**
     * Yaw 0 faces +z, matching the facing angle computed in state().
     */
    private static Vector3f forward(St st) {
        float y = st.yaw * 0.017453292F;
        return new Vector3f(-Mth.m_14031_(y), 0f, Mth.m_14089_(y));
    }

    /* =========================== cámara y proyección =========================== */

    private static final class View {
        /**
         * The projection includes the camera's sideways shift applied after perspective, so the
         * whole image moves sideways without changing perspective.
         */
        final Matrix4f proj = new Matrix4f();    // con corrimiento lateral
        final Matrix4f view = new Matrix4f();
        final Matrix4f pv = new Matrix4f();      // proj * view: para cubos (clip con near)
        /**
         * Rotation only, with no translation, so the sky, stars and planet stay infinitely far
         * away.
         */
        final Matrix4f sky = new Matrix4f();     // SIN traslación: para las texturas de cielo
        final Quaternionf rot = new Quaternionf();
        float ex, ey, ez, fov, w, h, lx, ly, lz;
        float dof = -1f; // profundidad enfocada (-1 = sin profundidad de campo)

        /**
         * Fills out[] with screen x, y and the clip-space w, which is the view depth; it returns
         * false for points behind or almost at the eye.
         */
        boolean project(float x, float y, float z, float[] out) {
            return projectWith(pv, x, y, z, out);
        }

        boolean project(Vector3f p, float[] out) {
            return projectWith(pv, p.x, p.y, p.z, out);
        }

        /**
         * Para posiciones lejanas: usa la rotación de la cámara SIN mover el origen.
         */
        boolean projectSky(float x, float y, float z, float[] out) {
            return projectWith(sky, x, y, z, out);
        }

        private boolean projectWith(Matrix4f m, float x, float y, float z, float[] out) {
            Vector4f v = m.transform(new Vector4f(x, y, z, 1f));
            // Rejects points with w ≤ 0.05, close to the 0.05 near plane, so points behind the
            // camera are never mirrored onto the screen.
            if (v.w <= 0.05f) return false;
            out[0] = (v.x / v.w + 1f) * 0.5f * w;
            // Screen y grows downward, so the NDC y is flipped.
            out[1] = (1f - (v.y / v.w + 1f) * 0.5f) * h;
            out[2] = v.w;
            return true;
        }

        /** Píxeles por unidad de mundo a la distancia dada. */
        float px(float dist) {
            // Pixels per world unit at a given depth. For h = 480, fov 60° and distance 5: 480 /
            // (2 × 0.577 × 5) ≈ 83 pixels.
            return h / (2f * (float) Math.tan(fov * 0.017453292F / 2f) * Math.max(0.05f, dist));
        }
    }

    /**
     * Resolves a camera target code to a world point for the current states; codes 3 and anything
     * unlisted use the fixed point from the key.
     */
    private static Vector3f target(int target, float tx, float ty, float tz, St p, St e, Script s, float t) {
        return switch (target) {
            case 1 -> new Vector3f(e.x, e.y, e.z);
            case 2 -> new Vector3f((p.x + e.x) / 2f, (p.y + e.y) / 2f, (p.z + e.z) / 2f);
            case 4 -> tip(p, 0);
            case 5 -> tip(e, 0);
            case 6 -> clashPoint(s, t, p, e);
            case 0 -> new Vector3f(p.x, p.y, p.z);
            default -> new Vector3f(tx, ty, tz);
        };
    }

    /**
     * Cámara con ÓRBITA en vez de paneo: el ángulo alrededor del objetivo interpola
     * en arco (el ojo se MUEVE de salida a llegada), altura, distancia y FOV también.
     */
    private static View camera(Script s, float t, St p, St e, float w, float h, float shake) {
        CamKey[] c = s.cam;
        CamKey a, b;
        float k;
        // Before the first or after the last camera key, that key is held and k = 0.
        if (t <= c[0].t) { a = b = c[0]; k = 0f; }
        else if (t >= c[c.length - 1].t) { a = b = c[c.length - 1]; k = 0f; }
        else {
            int i = 1;
            while (i < c.length - 1 && c[i].t <= t) i++;
            a = c[i - 1];
            b = c[i];
            k = applyEase(b.ease, (t - a.t) / Math.max(1e-4f, b.t - a.t));
        }
        Vector3f ta = target(a.target, a.tx, a.ty, a.tz, p, e, s, t);
        Vector3f tb = target(b.target, b.tx, b.ty, b.tz, p, e, s, t);
        // The target point itself is interpolated, so a cut between targets pans smoothly across
        // the eased segment.
        Vector3f tg = ta.lerp(tb, k); // mira al punto de atención, no a un gimbal fijo
        float ang = Mth.m_14179_(k, a.ang, b.ang) * 0.017453292F;
        float dist = Mth.m_14179_(k, a.dist, b.dist);
        float hh = Mth.m_14179_(k, a.h, b.h);
        float ldy = Mth.m_14179_(k, a.ldy, b.ldy);
        View v = new View();
        v.fov = Mth.m_14179_(k, a.fov, b.fov);
        v.w = w;
        v.h = h;
        float shift = Mth.m_14179_(k, a.shift, b.shift);
        float roll = Mth.m_14179_(k, a.roll, b.roll) * 0.017453292F;
        // The eye orbits the target at the interpolated angle and distance; angle 90° and distance
        // 4 place it 4 blocks along +x. Shake adds a small high-frequency wobble.
        v.ex = tg.x + Mth.m_14031_(ang) * dist + Mth.m_14031_(t * 91f) * 0.03f * shake;
        v.ey = tg.y + hh + Mth.m_14089_(t * 77f) * 0.025f * shake;
        v.ez = tg.z + Mth.m_14089_(ang) * dist;
        float lx = tg.x, ly = tg.y + ldy, lz = tg.z;
        v.lx = lx;
        v.ly = ly;
        v.lz = lz;
        // When either key has no depth of field, the value switches at the midpoint of the segment
        // instead of blending toward −1.
        v.dof = a.dof < 0f || b.dof < 0f ? (k < 0.5f ? a.dof : b.dof) : Mth.m_14179_(k, a.dof, b.dof);
        // lookAt a mano con el "arriba" posiblemente inclinado (dutch).
        Vector3f f = new Vector3f(lx - v.ex, ly - v.ey, lz - v.ez).normalize();
        Vector3f side = new Vector3f(f).cross(0f, 1f, 0f);
        // When looking straight up or down, the cross product vanishes; +x is used as the side
        // vector so lookAt stays defined.
        if (side.lengthSquared() < 1e-6f) side.set(1f, 0f, 0f);
        side.normalize();
        Vector3f up = new Vector3f(side).cross(f).normalize();
        // Rotates the up vector around the view direction by the roll angle, tilting the horizon.
        if (roll != 0f) up = new Vector3f(up).mul(Mth.m_14089_(roll)).sub(new Vector3f(side).mul(Mth.m_14031_(roll)));
        v.view.setLookAt(v.ex, v.ey, v.ez, lx, ly, lz, up.x, up.y, up.z);
        v.view.getNormalizedRotation(v.rot);
        Matrix4f persp = new Matrix4f()
                .setPerspective(v.fov * 0.017453292F, w / Math.max(1f, h), 0.05f, 400f);
        // The shift is added in normalized device coordinates. A shift of 0.2 in an 800-pixel-wide
        // frame moves the image 80 pixels.
        v.proj.translation(shift, 0f, 0f).mul(persp);
        v.pv.set(v.proj).mul(v.view);
        v.sky.set(v.proj).mul(new Matrix4f().rotation(v.rot));
        return v;
    }

    private static float h01(int i) {
        // An integer hash mapped to 0..1 from its low 16 bits. The same input gives the same value
        // every frame, which keeps noise-driven placement stable.
        int x = i * 0x27d4eb2d;
        x ^= x >>> 15;
        x *= 0x165667b1;
        x ^= x >>> 13;
        return (x & 0xffff) / 65535f;
    }

    private static int key(int x, int z, int salt) {
        // Combines a cell and a salt so that each salt gives the same cell an unrelated random
        // value.
        return x * 7919 + z * 104729 + salt * 31337;
    }

    /**
     * Picks a surface block by a uniform value: below 0.42 the first type, then bands of 20%, 12%,
     * 10%, 10% and the remaining 6%.
     */
    private static BlockState topType(float v) {
        return (v < 0.42f ? Blocks.f_50069_ : v < 0.62f ? Blocks.f_50334_
                : v < 0.74f ? Blocks.f_49994_ : v < 0.84f ? Blocks.f_50546_
                : v < 0.94f ? Blocks.f_50652_ : Blocks.f_152496_).m_49966_();
    }

    private static BlockState rockType(float v) {
        return (v < 0.4f ? Blocks.f_152550_ : v < 0.7f ? Blocks.f_152496_ : Blocks.f_50069_).m_49966_();
    }

    private static List<Block> arena() {
        if (arena != null) return arena;
        Map<Long, BlockState> b = new HashMap<>();
        // Cells from −13 to 12 on x and z. Only those inside a jittered radius become ground.
        for (int x = -13; x < 13; x++) {
            for (int z = -13; z < 13; z++) {
                double d = Math.hypot(x + 0.5, z + 0.5);
                // The edge radius varies between 9.7 and 11.3 blocks per cell, giving a ragged
                // rim.
                double rr = 10.5 + (h01(key(x, z, 1)) - 0.5) * 1.6;
                if (d >= rr) continue;
                b.put(pos(x, -1, z), topType(h01(key(x, z, 2))));
                // Scattered boulders: only more than 5.5 blocks from the centre, outside the strip
                // 2.5 blocks either side of z = −0.5, and on about 14% of those cells.
                if (d > 5.5 && Math.abs(z + 0.5) > 2.5 && h01(key(x, z, 3)) > 0.86f) {
                    b.put(pos(x, 0, z), (h01(key(x, z, 5)) < 0.5f
                            ? Blocks.f_50652_ : Blocks.f_50069_).m_49966_());
                }
                // Within 1.8 blocks of the rim, rock hangs one to three layers below the ground,
                // making an uneven cliff edge.
                if (d > rr - 1.8) {
                    b.put(pos(x, -2, z), rockType(h01(key(x, z, 6))));
                    float v = h01(key(x, z, 4));
                    if (v > 0.35f) b.put(pos(x, -3, z), rockType(h01(key(x, z, 7))));
                    if (v > 0.7f) b.put(pos(x, -4, z), Blocks.f_152550_.m_49966_());
                }
            }
        }
        for (int i = 0; i < SPIRES.length; i++) {
            int[] sp = SPIRES[i];
            for (int y = sp[4]; y < sp[2]; y++) {
                // The top two layers of a spire narrow to a single column.
                int ww = y < sp[2] - 2 ? sp[3] : 1;
                for (int dx = 0; dx < ww; dx++) for (int dz = 0; dz < ww; dz++) {
                    b.put(pos(sp[0] + dx, y, sp[1] + dz), rockType(h01(key(sp[0] + dx, y * 13 + dz, 9 + i))));
                }
            }
        }
        List<Block> out = new ArrayList<>();
        Direction[] dirs = Direction.values();
        for (Map.Entry<Long, BlockState> e : b.entrySet()) {
            long p = e.getKey();
            // Unpacks the key from pos(): shifting left and then arithmetically right sign-extends
            // each 20-bit field, so a stored y of −1 decodes to −1.
            int x = (int) (p >> 40), y = (int) (p << 24 >> 44), z = (int) (p << 44 >> 44);
            int faces = 0;
            for (Direction d : dirs) {
                // A face is kept only where the neighbouring cell is empty; Direction's ordinal
                // picks the bit.
                if (!b.containsKey(pos(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_())))
                    faces |= 1 << d.ordinal();
            }
            // Blocks buried on all six sides are dropped; the rest get a per-block tint between
            // 0.86 and 1.0.
            if (faces != 0) {
                out.add(new Block(e.getValue(), x, y, z, faces, 0.86f + 0.14f * h01(x * 31 + y * 17 + z * 7)));
            }
        }
        arena = out;
        return out;
    }

    private static long pos(int x, int y, int z) {
        // x takes the high bits and y and z take 20 bits each in two's complement, so y and z must
        // stay within ±524287.
        return ((long) x << 40) | ((y & 0xFFFFFL) << 20) | (z & 0xFFFFFL);
    }

    /* ============================== la escena =============================== */

    // Limpia el stencil antes de dibujar la pelea y restaura el estado al terminar.
    static void renderBackground(GuiGraphics g, Font font, float w, float h, float a, float time) {
        // The script call triggers the one-time load; a missing script or an earlier failure draws
        // nothing.
        Script s = script();
        if (s == null || broken) return;
        float t = fightTime(s);
        // Recorded so the finally block can restore exactly the depth-test state it found.
        boolean depthWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        try {
            RenderSystem.stencilMask(0xff);
            RenderSystem.clearStencil(0);
            RenderSystem.clear(GL11.GL_STENCIL_BUFFER_BIT, Minecraft.f_91002_);
            draw(g, font, s, t, w, h, time);
        } catch (Throwable e) {
            // Cualquier fallo visual cede sin romper el menú ni abrir un crash.
            broken = true;
            EvsaTec.LOGGER.warn("[Menu] la pelea del fondo fallo y se apaga (vuelve la galaxia): {}", e.toString());
            try {
                Lighting.m_84931_();
            } catch (Throwable ignored) { }
        } finally {
            // Runs after a failure too, so the menu drawn afterwards starts with a clean colour,
            // blend and depth state.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.defaultBlendFunc();
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            if (depthWas) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        }
        if (a < 0.999f) {
            // Darkens the scene by 1 − a. For example a = 0.6 lays 40% black over it.
            int ink = TitleArt.alpha(0x000000, 1f - a);
            TitleArt.rect(g, 0f, 0f, w, h, ink);
        }
    }

    /** El tiempo del guion: la posición de la canción del menú mapeada a la pelea. */
    private static float fightTime(Script s) {
        // The song position, shifted by the offset and wrapped into the loop. For example position
        // 25.3, offset −2 and loop 20 give 3.3; position 1 with offset −3 wraps to 18.
        if (!s.music.isEmpty()) {
            double pos = MenuMusic.menuPosition(s.music);
            if (pos >= 0) {
                double m = (pos + s.musicOffset) % s.loop;
                return (float) (m < 0 ? m + s.loop : m);
            }
        }
        // Without music, or before the position is known, the time since class load is wrapped
        // into the loop.
        return (System.currentTimeMillis() - START) / 1000f % s.loop;
    }

    /** Dibuja la escena completa de la pelea en capas, sin el cine. */
    private static void drawFlat(GuiGraphics g, Font font, Script s, float t, float w, float h, float time) {
        // Flat path. Everything is projected with the View and drawn as screen-space batches,
        // sorted by hand instead of by a depth buffer.
        St p = state(s, 0, t);
        St e = state(s, 1, t);
        float shake = shakeAt(s, t);
        View v = camera(s, t, p, e, w, h, shake);
        // Opacidad de cada peleador.
        float ea = Mth.m_14036_(track(s.alpha[1], t, 1f), 0f, 1f);
        float pa = Mth.m_14036_(track(s.alpha[0], t, 1f), 0f, 1f);
        float[] aP = auras(s, 0, t);
        float[] aE = auras(s, 1, t);
        lastPlayerState = p;
        lastAuras[0] = aP;
        lastAuras[1] = aE;
        ResourceLocation me = skin();
        ResourceLocation foe = enemySkin();
        // With no valid rival skin, the rival is drawn as a tinted copy of the player with the
        // same arm model.
        boolean clone = foe == null;
        smoothTextures();
        RenderSystem.disableDepthTest();
        int imp = impactFrame(s, t);
        if (imp >= 0) { // impactFrame: fondo plano + siluetas + rayos
            float k = GalaxyConfig.client().impactFrameStrength;
            // The impact-frame background strength grows with the configured strength. k = 0.5
            // gives 85% opacity.
            fill(g, w, h, imp == 0 ? 0xf4f4f4 : 0x000000, Math.min(1f, 0.7f + 0.3f * k));
            beginModels();
            try {
                silhouette(g, v, p, me, slim, imp, pa);
                silhouette(g, v, e, clone ? me : foe, clone && slim, imp, ea);
            } finally {
                endModels(g);
            }
            hitRays(g, s, v, t, imp == 0 ? 0x000000 : 0xffffff);
            return;
        }
        sky(g, v, w, h, time);
        List<Face> faces = visibleFaces(v, s, t, p, e);
        float dP = depthOf(v, p);
        float dE = depthOf(v, e);
        boolean enemyFar = dE >= dP;
        // The far and near fighters are chosen by their view depth, so blocks are layered
        // correctly between them.
        int far = enemyFar ? 1 : 0, near = enemyFar ? 0 : 1;
        float dFar = Math.max(dP, dE), dNear = Math.min(dP, dE);
        // Draws faces from the far end until just in front of the far fighter. The returned index
        // continues the same far-to-near order in the next call.
        int i = drawFaces(g, v, faces, 0, dFar - 0.6f); // bloques atrás
        // Drawn after the distant blocks and before the depth clear, so the rings sit over the
        // floor behind the fighters.
        groundRings(g, s, v, t); // sobre el piso, ENTRE el del fondo y el de adelante
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_); // limpia la profundidad
        fighterLayer(g, s, v, t, time, far, far == 0 ? p : e, far == 0 ? aP : aE,
                far == 0 ? pa : ea, me, foe, clone);
        i = drawFaces(g, v, faces, i, dNear - 0.6f); // bloques adelante
        fighterLayer(g, s, v, t, time, near, near == 0 ? p : e, near == 0 ? aP : aE,
                near == 0 ? pa : ea, me, foe, clone);
        // A minimum depth of −1e9 drains the remaining, nearest faces, which cover the near
        // fighter.
        drawFaces(g, v, faces, i, -1e9f);       // el resto (y lo más cercano, encima)

        // 2D por ENCIMA de todo: rayos, esferas y proyectiles.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        RenderSystem.disableDepthTest();
        beams2D(g, s, v, t, p, e);
        spheres2D(g, s, v, t);
        beamCrackle(g, s, v, t, p, e, time);
        clashSparks(g, s, v, t, p, e, time);
        // Only the clone rival gets the flat red eye glow.
        if (clone && ea > 0.05f) eyes(g, v, e, ea);
        if (!dmzAuraOk) { // Si los shaders no cargan, el 2D queda de respaldo.
            auraFront(g, v, e, aE, ea, time, 100);
            auraFront(g, v, p, aP, pa, time, 0);
        }
        trails(g, s, v, t, p, 0, aP);
        trails(g, s, v, t, e, 1, aE);
        orbs(g, s, v, t, p, e);
        hits(g, s, v, t);
        dust(g, s, v, t);
        vanish(g, s, v, t);
        lines(g, s, v, t, p, w, h);
        flashes(g, s, t, w, h);
        bokeh(g, w, h, time);
        vignette(g, w, h);
        blackout(g, s, t, w, h);
        labels(g, font, s, t, w, h);
    }

    /**
     * Capas de UN peleador en orden de profundidad correcto (el aura de ESTE y su
     * sombra quedan detrás de los bloques si está más lejos). Sin limpiar el depth.
     */
    private static void fighterLayer(GuiGraphics g, Script s, View v, float t, float time, int who,
            St st, float[] aur, float alpha, ResourceLocation me, @Nullable ResourceLocation foe, boolean clone) {
        // Nearly invisible fighters are skipped entirely, including their auras.
        if (alpha <= 0.02f) return;
        RenderSystem.disableDepthTest();
        if (who == 1) cloneHalo(g, v, st, aur, alpha);
        // The flat aura back layer is the fallback, used only while the DragonMineZ aura shader is
        // off.
        if (!dmzAuraOk) auraBack(g, v, st, aur, alpha, time, who == 1 ? 100 : 0);
        beginModels();
        try {
            if (who == 1) {
                fighter(g, s, v, t, st, 1, clone ? me : foe, clone && slim, clone, aur, alpha);
            } else {
                fighter(g, s, v, t, st, 0, me, slim, false, aur, alpha);
            }
        } finally {
            endModels(g);
        }
        if (dmzAuraOk) { // las auras de energía, ANCLADAS a cada parte del cuerpo
            // Kind 3 is skipped here; its only visual is cloneHalo, drawn above.
            for (int k = 0; k < 10; k++) {
                float a = aur[k] * alpha;
                if (a > 0.02f && k != 3) dmzAura(g, v, st, k, Math.min(1f, a), time);
            }
            RenderSystem.disableDepthTest();
        }
    }

    /** ¿La configuración pide el cine de la pelea? Sin configuración, sí. */
    private static boolean cineWanted() {
        // With no title-menu section in the config, the cinematic path is wanted.
        ClientConfig.TitleMenu cfg = GalaxyConfig.client().titleMenu;
        return cfg == null || cfg.fightCinematic;
    }

    private static void draw(GuiGraphics g, Font font, Script s,
                             float t, float w, float h, float time) {
        // The 3D path needs the flag, the config and TitleCine's lit pipeline ready; otherwise the
        // flat path draws this frame.
        if (cineOk && cineWanted() && TitleCine.litReady()) {
            try {
                drawCine(g, font, s, t, w, h, time);
                return;
            } catch (Throwable ex) {
                // One throw ends the 3D path for the session. The pass is closed and TitleCine is
                // aborted and disabled before the flat path repaints the same frame.
                cineOk = false;
                restore3D();               // por si el fallo cayo con el pase 3D abierto
                TitleCine.abort();
                TitleCine.disable("al dibujar la pelea en 3D", ex);
                EvsaTec.LOGGER.warn("[Menu] la pelea de cine fallo; sigue la version de antes", ex);
                RenderSystem.disableDepthTest();
            }
        }
        drawFlat(g, font, s, t, w, h, time);
    }

    /**
     * La pelea con camara de cine: escena 3D, efectos 2D encima y, si el backend esta listo,
     * el post-grade. Con un frame de impacto solo se pintan las siluetas.
     */
    private static void drawCine(GuiGraphics g, Font font, Script s,
                                 float t, float w, float h, float time) {
        // 3D path. States and the camera are computed as in drawFlat, then models, arena, auras
        // and ki meshes are drawn with real depth inside begin3D and end3D.
        St p = state(s, 0, t);
        St e = state(s, 1, t);
        float shake = shakeAt(s, t);
        View v = camera(s, t, p, e, w, h, shake);
        float ea = Mth.m_14036_(track(s.alpha[1], t, 1f), 0f, 1f);       // alpha del rival
        float pa = Mth.m_14036_(track(s.alpha[0], t, 1f), 0f, 1f);       // alpha del jugador
        float[] aP = auras(s, 0, t);
        float[] aE = auras(s, 1, t);
        lastPlayerState = p;
        lastAuras[0] = aP;
        lastAuras[1] = aE;
        ResourceLocation me = skin(), foe = enemySkin();
        boolean clone = foe == null;
        // The clone rival reuses the player's texture and arm model.
        ResourceLocation eTex = clone ? me : foe;
        boolean eThin = clone && slim;
        smoothTextures();
        g.m_280262_();
        RenderSystem.disableDepthTest();

        // Fuentes de luz del mundo: auras, rayos, choque, explosiones, orbes y esferas.
        List<Glow> glows = glows(s, t, p, e, aP, aE, pa, ea, time);
        // Whether TitleCine opened its post-processing target. When it did, grade() and present()
        // are needed, and bokeh is skipped because the grade adds its own bloom.
        boolean post = TitleCine.begin();
        TitleCine.Grade gr = new TitleCine.Grade();
        int imp = impactFrame(s, t);
        try {
            // During an impact frame only flat silhouettes and rays are drawn, and the grade is
            // marked raw.
            if (imp >= 0) {
                // Frame de impacto: fondo plano y solo las siluetas con los rayos del golpe.
                float k = GalaxyConfig.client().impactFrameStrength;
                fill(g, w, h, imp == 0 ? 0xF4F4F4 : 0x000000, Math.min(1f, 0.7f + 0.3f * k));
                g.m_280262_();
                begin3D(v);
                try {
                    PoseStack ps = viewStack(v);
                    silhouette3D(g, ps, p, me, slim, imp, pa, 0);
                    silhouette3D(g, ps, e, eTex, eThin, imp, ea, 1);
                } finally { end3D(); }
                hitRays(g, s, v, t, imp == 0 ? 0 : 0xFFFFFF);
                gr.raw = true;
            } else {
                sky(g, v, w, h, time);
                cloneHalo(g, v, e, aE, ea);
                g.m_280262_();
                begin3D(v);
                try {
                    PoseStack ps = viewStack(v);
                    arena3D(g, v, ps, s, t, p, e, glows);
                    groundRings3D(ps, s, t);
                    fighter3D(g, s, v, ps, t, 0, p, aP, pa, me, slim, false, glows);
                    fighter3D(g, s, v, ps, t, 1, e, aE, ea, eTex, eThin, clone, glows);
                    if (dmzAuraOk) {
                        // Primero el aura del peleador mas lejano, despues la del mas cercano.
                        boolean enemyFar = dist2(v, e) >= dist2(v, p);
                        auras3D(v, enemyFar ? e : p, enemyFar ? aE : aP, enemyFar ? ea : pa, time);
                        auras3D(v, enemyFar ? p : e, enemyFar ? aP : aE, enemyFar ? pa : ea, time);
                    }
                    beams3D(s, v, t, p, e, time);
                    bursts3D(s, v, t);
                } finally { end3D(); }
                if (!dmzAuraOk) {
                    auraFront(g, v, e, aE, ea, time, 100);
                    auraFront(g, v, p, aP, pa, time, 0);
                }
                // The flat beams and spheres replace the ki meshes once the DragonMineZ ki shader
                // has failed.
                if (!dmzBeamOk) {
                    beams2D(g, s, v, t, p, e);
                    spheres2D(g, s, v, t);
                }
                orbs(g, s, v, t, p, e);
                sphereGather(g, s, v, t, time);
                // The flat hit bursts are used once the DragonMineZ burst shader has failed,
                // including in the frame where it first failed.
                if (!dmzBurstOk) {
                    hits(g, s, v, t);
                }
                dust(g, s, v, t);
                flashes(g, s, t, w, h);
                if (!post) bokeh(g, w, h, time);
                g.m_280262_();
            }
        } finally {
            // Runs even when drawing throws, so an opened post pass is always graded and closed.
            if (post) {
                grade(gr, s, v, t, w, h, time, glows, shake);
                post = TitleCine.grade(gr);
            }
        }
        // These effects are drawn after grading and before present(), so bolts, sparks and trails
        // keep their hard edges.
        if (imp < 0) {
            // Efectos que van encima del post-grade.
            auraExtras(g, v, p, aP, pa, time, 0);
            auraExtras(g, v, e, aE, ea, time, 100);
            beamCrackle(g, s, v, t, p, e, time);
            clashSparks(g, s, v, t, p, e, time);
            eyeGlow(g, s, v, t, p, e, aP, ea, clone);
            lightning(g, s, v, t, p, aP, time);
            trails(g, s, v, t, p, 0, aP);
            trails(g, s, v, t, e, 1, aE);
            dodgeFlares(g, s, v, t);
            vanish(g, s, v, t);
            lines(g, s, v, t, p, w, h);
            g.m_280262_();
        }
        if (post) {
            TitleCine.present(gr);
        }
        RenderSystem.disableDepthTest();
        // With the post pipeline, the darker centre band replaces the full vignette, since the
        // grade already darkens the frame.
        if (post) menuBand(g, w, h); else vignette(g, w, h);
        blackout(g, s, t, w, h);
        labels(g, font, s, t, w, h);
    }

    /** El fade a negro del guion. */
    private static void blackout(GuiGraphics g, Script s, float t, float w, float h) {
        // Rows [t, alpha]. Below 0.003 nothing is drawn.
        float a = Mth.m_14036_(track(s.fade, t, 0f), 0f, 1f);
        if (a > 0.003f) {
            fill(g, w, h, 0, a);
        }
    }

    /** Los parametros del post-grade salen del guion, de la camara y de la luz mas fuerte en pantalla. */
    private static void grade(TitleCine.Grade gr, Script s, View v, float t, float w, float h,
                              float time, List<Glow> glows, float shake) {
        gr.time = time;
        float fx = v.lx - v.ex, fy = v.ly - v.ey, fz = v.lz - v.ez;
        // The focus distance is the eye-to-look-point distance, at least 0.3. The range grows with
        // it: focus 5 gives 0.7.
        gr.focus = Math.max(0.3f, (float) Math.sqrt(fx * fx + fy * fy + fz * fz));
        gr.range = 0.3f + 0.08f * gr.focus;
        // A camera key's dof wins; without one the aperture track is used, defaulting to 0.9.
        gr.aperture = Math.max(0f, v.dof >= 0f ? v.dof : track(s.aperture, t, 0.9f));
        gr.bars = Mth.m_14036_(track(s.bars, t, 0.07f), 0f, 0.2f);
        gr.exposure = Mth.m_14036_(track(s.exposure, t, 1f) * 1.06f, 0.2f, 3f);
        // Chromatic aberration rises from 0.01 at rest to 0.04 at full shake.
        gr.ca = 0.01f + 0.03f * Mth.m_14036_(shake, 0f, 1f);   // el temblor sube la aberracion
        // La luz mas fuerte que cae cerca de la pantalla es el origen de los rayos de luz.
        float best = 0f;
        float[] o = new float[3];
        for (Glow gl : glows) {
            // The light-ray source may lie up to a quarter of the frame beyond the edges. Of those
            // glows, the most powerful one wins.
            if (!v.project(gl.x, gl.y, gl.z, o) || o[0] < -0.25f * w || o[0] > 1.25f * w || o[1] < -0.25f * h
                    || o[1] > 1.25f * h || !(gl.power > best)) {
                continue;
            }
            best = gl.power;
            gr.lightX = Mth.m_14036_(o[0] / w, -0.2f, 1.2f);
            gr.lightY = Mth.m_14036_(1f - o[1] / h, -0.2f, 1.2f);
        }
        // Ray and bloom strength follow the winning glow's power. A power of 2 gives rays 0.52 and
        // bloom 0.76.
        gr.rays = Mth.m_14036_(best * 0.26f, 0f, 0.8f);
        gr.bloom = 0.6f + Mth.m_14036_(best * 0.08f, 0f, 0.25f);
        // Tint rows are [t, amount, r, g, b]. The amount is clamped to 0..1 and the channels
        // default to 1.
        gr.tint = Mth.m_14036_(track(s.tint, t, 1, 0f), 0f, 1f);
        gr.tintR = track(s.tint, t, 2, 1f);
        gr.tintG = track(s.tint, t, 3, 1f);
        gr.tintB = track(s.tint, t, 4, 1f);
        gr.warmth = Mth.m_14036_(track(s.warmth, t, 1f), 0f, 2.5f);
        gr.saturation = Mth.m_14036_(track(s.saturation, t, 1.15f), 0f, 2f);
    }

    /** Una banda central oscura que se desvanece hacia los costados. */
    private static void menuBand(GuiGraphics g, float w, float h) {
        // Two mirrored horizontal gradients darken a centre column and fade out toward a quarter
        // of the width from each side.
        TitleArt.hgrad(g, w * 0.25f, 0, w * 0.5f, h, 0x06081A, 0f, 0x06081A, 0.34f, false);
        TitleArt.hgrad(g, w * 0.5f, 0, w * 0.75f, h, 0x06081A, 0.34f, 0x06081A, 0f, false);
    }

    /** Abre el pase 3D: guarda proyeccion, ordenamiento y niebla, y pone la camara de la vista. */
    private static void begin3D(View v) {
        // Saves the GUI projection and vertex sorting so that restore3D can put them back.
        savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        savedSort = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        // Pushes and resets the model-view stack, so the view matrix in each PoseStack is the only
        // camera transform.
        mv.m_166856_();
        RenderSystem.applyModelViewMatrix();
        in3D = true;
        // Sorting is set to the mode this game uses for distance sorting, matching the camera's
        // perspective projection.
        RenderSystem.setProjectionMatrix(new Matrix4f(v.proj), VertexSorting.f_276450_);
        savedFogStart = RenderSystem.getShaderFogStart();
        // Pushes the fog start to infinity so the lit models are never fogged by the menu's fog
        // settings.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.depthMask(true);
        RenderSystem.clear(256, Minecraft.f_91002_);   // borra solo la profundidad
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);                     // LEQUAL
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Lights are passed in view space, because the model-view matrix here holds only the
        // camera transform.
        RenderSystem.setShaderLights(v.rot.transform(new Vector3f(KEY_DIR)), v.rot.transform(new Vector3f(FILL_DIR)));
    }

    private static void end3D() {
        // Closes the pass and leaves depth testing off for the screen-space drawing that follows.
        restore3D();
        RenderSystem.disableDepthTest();
    }

    /** Deshace {@link #begin3D}; no hace nada si el pase 3D no esta abierto. */
    private static void restore3D() {
        // The in3D flag makes a second call harmless, as when draw() cleans up after a failure.
        if (!in3D) {
            return;
        }
        in3D = false;
        try {
            RenderSystem.getModelViewStack().m_85849_();
            RenderSystem.applyModelViewMatrix();
            if (savedProj != null) {
                // If no sorting was saved, a default sorting is used instead.
                RenderSystem.setProjectionMatrix(savedProj, savedSort != null ? savedSort : VertexSorting.f_276633_);
            }
            RenderSystem.setShaderFogStart(savedFogStart);
            Lighting.m_84931_();
        } finally {
            // Always restores depth writes, culling, blending and colour, even if restoring the
            // matrices throws.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    private static PoseStack viewStack(View v) {
        // The camera rotation followed by moving the eye to the origin, the same transform as the
        // View's look-at matrix.
        PoseStack ps = new PoseStack();
        ps.m_252781_(new Quaternionf(v.rot));
        ps.m_252880_(-v.ex, -v.ey, -v.ez);
        return ps;
    }

    /** Distancia al cuadrado del ojo de la camara al centro del cuerpo. */
    private static float dist2(View v, St st) {
        // Measured to the body centre one block above the feet, so a crouched or airborne fighter
        // sorts by its middle.
        float dx = st.x - v.ex;
        float dy = st.y + 1f - v.ey;
        float dz = st.z - v.ez;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Una luz puntual de la escena; owner es el peleador que la emite, o -1. */
    private record Glow(float x, float y, float z, float r, float g, float b, float radius, float power, int owner) {}

    /**
     * Unpacks a 0xRRGGBB colour into 0..1 channels.
     */
    private static Glow glowOf(Vector3f at, int rgb, float power, float radius, int owner) {
        return new Glow(at.x, at.y, at.z, (rgb >> 16 & 0xff) / 255f, (rgb >> 8 & 0xff) / 255f,
                (rgb & 0xff) / 255f, radius, power, owner);
    }

    private static List<Glow> glows(Script s, float t, St p, St e, float[] aP, float[] aE, float pa, float ea,
            float time) {
        // Every light this frame. owner marks the fighter a glow belongs to, and lightsFor uses it
        // to separate rim light from light cast by others.
        List<Glow> out = new ArrayList<>();
        auraGlow(out, p, aP, pa, 0);
        auraGlow(out, e, aE, ea, 1);
        for (Beam b : s.beams) {
            St st = b.who == 0 ? p : e;
            Vector3f hands = beamOrigin(st);
            float cr = track(b.charge, t, 0f);
            // The charge glow stays 0.15 s past firing. A charge of 0.2 gives power 1.2 and radius
            // 5.
            if (t < b.fire + 0.15f && cr > 0.01f) {
                out.add(glowOf(hands, b.border, Math.min(2.2f, cr * 6f), 3f + cr * 10f, b.who));
            }
            if (t >= b.fire && t <= b.end) {
                float wd = track(b.width, t, 0f);
                if (wd > 0.01f) {
                    Vector3f head = beamHead(s, b, t, st, p, e);
                    out.add(glowOf(hands, b.border, Math.min(2.4f, wd * 4f), 4f + wd * 6f, b.who));
                    Vector3f mid = new Vector3f(hands).lerp(head, 0.5f);
                    // A second glow halfway along the beam, with a radius that grows with beam
                    // length, lights the ground beneath it.
                    out.add(glowOf(mid, b.border, Math.min(2f, wd * 3f), 3f + hands.distance(head) * 0.55f, b.who));
                }
            }
        }
        float cp = track(s.clash, t, 0f);
        if (cp > 0.01f) {
            Vector3f c = clashPoint(s, t, p, e);
            // The clash glow flickers by ±15% at a fast rate.
            float fl = 1f + 0.15f * Mth.m_14031_(time * 37f);
            out.add(new Glow(c.x, c.y, c.z, 0.85f, 0.8f, 1f, 9f + cp * 3f, 2.6f * cp * fl, -1));
        }
        for (Blast bl : s.blasts) {
            float age = t - bl.t;
            if (!(age < 0f) && !(age > bl.dur)) {
                // Blast glows fade linearly over the blast duration, with a radius four times the
                // blast size.
                out.add(glowOf(new Vector3f(bl.x, bl.y, bl.z), bl.c2, 3f * (1f - age / bl.dur), bl.size * 4f, -1));
            }
        }
        for (Orb orb : s.orbs) {
            if (!(t < orb.t0) && !(t > orb.t1)) {
                float r = track(orb.size, t, 0f);
                if (!(r <= 0.01f)) {
                    // Orbs float a quarter block above the limb tip, the same point orbs() draws
                    // at.
                    Vector3f at = tip(orb.who == 0 ? p : e, orb.limb).add(0f, 0.25f, 0f);
                    out.add(glowOf(at, orb.color, Math.min(2f, r * 8f), 4.5f, orb.who));
                }
            }
        }
        for (Sphere sp : s.spheres) {
            if (!(t < sp.t0()) && !(t > sp.t1())) {
                float r = track(sp.size(), t, 0f);
                if (!(r <= 0.01f)) {
                    float a = Mth.m_14036_(track(sp.alpha(), t, 1f), 0f, 1f);
                    // Sphere power grows with radius, is capped at 3, and halves at zero opacity.
                    out.add(glowOf(sphereAt(sp, t), sp.border(), Math.min(3f, 0.6f + r * 1.2f) * (0.5f + 0.5f * a),
                            4f + r * 4f, -1));
                }
            }
        }
        return out;
    }

    /** Las esferas como brillos planos cuando no hay version 3D de los rayos. */
    private static void spheres2D(GuiGraphics g, Script s, View v, float t) {
        float[] o = new float[3];
        for (Sphere sp : s.spheres) {
            if (!(t < sp.t0()) && !(t > sp.t1())) {
                float r = track(sp.size(), t, 0f);
                float a = Mth.m_14036_(track(sp.alpha(), t, 1f), 0f, 1f);
                if (!(r <= 0.01f) && !(a <= 0.01f) && v.project(sphereAt(sp, t), o)) {
                    // Screen radius is the world radius times pixels per unit at the sphere's
                    // depth; three glows at 2.6×, 1.7× and 1× give the outline, border and core.
                    float px = v.px(o[2]) * r;
                    TitleArt.glow(g, o[0], o[1], px * 2.6f, sp.outline(), 0.5f * a);
                    TitleArt.glow(g, o[0], o[1], px * 1.7f, sp.border(), 0.8f * a);
                    TitleArt.glow(g, o[0], o[1], px * 1f, 0xFFFFFF, 0.9f * a);
                }
            }
        }
    }

    private static Vector3f sphereAt(Sphere sp, float t) {
        // Path rows are [t, x, y, z] with each coordinate defaulting to 0.
        return new Vector3f(track(sp.path(), t, 1, 0f), track(sp.path(), t, 2, 0f), track(sp.path(), t, 3, 0f));
    }

    /** Estelas de energia que convergen hacia la esfera mientras se carga. */
    private static void sphereGather(GuiGraphics g, Script s, View v, float t, float time) {
        for (Sphere sp : s.spheres) {
            // Gathering runs only when the sphere has a gather window and t lies inside it.
            if (!(sp.g0() < 0f) && !(t < sp.g0()) && !(t > sp.g1())) {
                float r = track(sp.size(), t, 0f);
                Vector3f c = sphereAt(sp, t);
                // Fades in over 0.4 s from g0 and out over the last 0.3 s before g1.
                float fade = Mth.m_14036_((t - sp.g0()) / 0.4f, 0f, 1f)
                        * Mth.m_14036_((sp.g1() - t) / 0.3f, 0f, 1f);
                Matrix4f m = g.m_280168_().m_85850_().m_252922_();
                BufferBuilder b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
                float[] o = new float[3];
                float[] o2 = new float[3];
                for (int i = 0; i < 60; i++) {
                    // Each streak loops inward at its own speed and phase, taken from hashes of
                    // its index.
                    float ph = (time * (0.45f + 0.35f * h01(i * 7)) + h01(i * 13)) % 1f;
                    float yaw = h01(i * 3) * 6.2831855f;
                    // Pitch spans about −0.35 to 1.05 radians, so most streaks come from above the
                    // sphere.
                    float pitch = (h01(i * 5) - 0.25f) * 1.4f;
                    float dx = Mth.m_14089_(yaw) * Mth.m_14089_(pitch);
                    float dy = Mth.m_14031_(pitch);
                    float dz = Mth.m_14031_(yaw) * Mth.m_14089_(pitch);
                    // Streaks start nine blocks outside the surface and reach it as the phase
                    // completes; each is up to 1.4 blocks long.
                    float d0 = r + 9f * (1f - ph);
                    float d1 = d0 + 0.6f + 0.8f * (1f - ph);
                    if (v.project(c.x + dx * d0, c.y + dy * d0, c.z + dz * d0, o)
                            && v.project(c.x + dx * d1, c.y + dy * d1, c.z + dz * d1, o2)) {
                        float w = Math.max(0.6f, v.px(o[2]) * 0.03f);
                        float al = fade * Mth.m_14031_(ph * 3.1415927f) * 0.9f;
                        int col = i % 3 == 0 ? 0xFFFFFF : sp.border();
                        streak(b, m, o2[0], o2[1], o[0], o[1], 0f, w, col, 0f, al);
                    }
                }
                TitleArt.end(b);
            }
        }
    }

    /** La luz del aura dominante de un peleador, a la altura del pecho. */
    private static void auraGlow(List<Glow> out, St st, float[] aur, float alpha, int who) {
        int dk = -1;
        float sum = 0f;
        for (int k = 0; k < 10; k++) {
            sum += aur[k];
            // The dominant kind is the strongest above 0.02; kind 3 can win here, unlike in
            // dominant().
            if (aur[k] > 0.02f && (dk < 0 || aur[k] > aur[dk])) {
                dk = k;
            }
        }
        if (dk < 0) {
            return;
        }
        // Power grows with total aura strength, capped at 1.3, then scales by opacity: 1.2× for
        // most kinds and 0.7× for kind 3. A sum of 0.8 at full opacity gives 0.96.
        float pw = Math.min(1.3f, sum) * alpha * (dk == 3 ? 0.7f : 1.2f);
        if (pw <= 0.02f) {
            return;
        }
        float[] c = LIGHT_RGB[dk];
        // The light sits at chest height, one block above the feet.
        out.add(new Glow(st.x, st.y + 1f, st.z, c[0], c[1], c[2], 5.5f, pw, who));
    }

    /**
     * Las luces para un peleador (o para la escena si st es null): key, fill y ambiente fijos,
     * las tres luces ajenas mas fuertes como puntos y las propias como contraluz.
     */
    private static TitleCine.Lights lightsFor(View v, @Nullable St st, int who, List<Glow> glows) {
        // With a fighter, it is lit by others' glows plus its own as rim light; with null, the
        // scene is lit from the camera's look point.
        TitleCine.Lights l = new TitleCine.Lights();
        l.keyDir.set(KEY_DIR);
        v.rot.transform(l.keyDir);
        l.keyColor.set(0.8f, 0.74f, 0.64f);
        l.fillDir.set(FILL_DIR);
        v.rot.transform(l.fillDir);
        l.fillColor.set(0.2f, 0.26f, 0.46f);
        l.ambient.set(0.33f, 0.32f, 0.43f);
        l.clearPoints();
        float sx = st != null ? st.x : v.lx;
        float sy = st != null ? st.y + 1f : v.ly;
        float sz = st != null ? st.z : v.lz;
        Glow[] best = new Glow[3];
        float[] score = new float[3];
        for (Glow gl : glows) {
            // A fighter is not lit as a point by its own glows; those feed the rim colour below.
            if (st != null && gl.owner == who) {
                continue;
            }
            float dx = gl.x - sx;
            float dy = gl.y - sy;
            float dz = gl.z - sz;
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Scene scoring favours big, powerful lights and falls off slowly with distance.
            // Fighter scoring is zero beyond the glow radius: power 2, radius 5 at 2.5 blocks
            // scores 1.
            float sc = st == null ? gl.power * gl.radius / (1f + d * 0.1f)
                    : gl.power * Math.max(0f, 1f - d / gl.radius);
            if (sc <= 0.001f) {
                continue;
            }
            // Inserta en la lista ordenada de las tres mejores.
            int i = 0;
            // Insertion into a top three ordered by score. A new score pushes lower entries down
            // one place, and the weakest drops off.
            while (i < 3) {
                if (best[i] != null && !(sc > score[i])) {
                    i++;
                    continue;
                }
                for (int j = 2; j > i; j--) {
                    best[j] = best[j - 1];
                    score[j] = score[j - 1];
                }
                best[i] = gl;
                score[i] = sc;
                break;
            }
        }
        for (int i = 0; i < 3; i++) {
            Glow gl = best[i];
            if (gl != null) {
                Vector3f vp = v.view.transformPosition(new Vector3f(gl.x, gl.y, gl.z));
                // Point lights are placed in view space to match the lighting pass; colour is the
                // glow colour times its power.
                l.point(i, vp, gl.radius, gl.r * gl.power, gl.g * gl.power, gl.b * gl.power);
            }
        }
        if (st != null) {
            // The base rim colour, raised by each of the fighter's own glows within their radius
            // at half weight, capped at 1.6 per channel.
            float rr = 0.16f;
            float rg = 0.21f;
            float rb = 0.36f;
            for (Glow gl : glows) {
                if (gl.owner != who) {
                    continue;
                }
                float dx = gl.x - sx;
                float dy = gl.y - sy;
                float dz = gl.z - sz;
                float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                float k = gl.power * Math.max(0f, 1f - d / gl.radius) * 0.5f;
                rr += gl.r * k;
                rg += gl.g * k;
                rb += gl.b * k;
            }
            l.rim.set(Math.min(rr, 1.6f), Math.min(rg, 1.6f), Math.min(rb, 1.6f));
        }
        return l;
    }

  /**
   * The DragonMineZ hair for a combatant: a shared {@link HairEntityState} posed between a from
   * and a to hairstyle, plus the colour of each end.
   */
  private static final class Hair {
        /**
         * Reused per fighter by hairFor. rgbFrom and rgbTo colour the two hairstyles being
         * blended.
         */
        HairEntityState state;
        int rgbFrom;
        int rgbTo;
    }

    /**
     * Sums each aura's clamped strength times its hair-glow weight, capped at 0.5. Kinds 0 and 5
     * at full strength give 0.68, which is capped to 0.5.
     */
    private static float hairGlow(float[] aur) {
        float g = 0f;
        for (int k = 0; k < 10; k++) g += Mth.m_14036_(aur[k], 0f, 1f) * HAIR_GLOW[k];
        return Mth.m_14036_(g, 0f, 0.5f);
    }

    /** La transformación dominante (sin contar el índice 3) — es la que dicta el tinte. */
    private static int dominant(float[] aur) {
        // Ties keep the lower index; −1 means no aura above 0.02, and callers then use fixed
        // default colours.
        int best = -1;
        for (int k = 0; k < 10; k++) {
            if (k == 3) continue;
            if (aur[k] > 0.02f && (best < 0 || aur[k] > aur[best])) best = k;
        }
        return best;
    }

    /** Paisaje 3D: las caras del escenario y los escombros. */
    private static void arena3D(GuiGraphics g, View v, PoseStack ps, Script s, float t, St p, St e,
                                List<Glow> glows) {
        // All arena and debris faces go into one lit, batched buffer with the scene lights.
        MultiBufferSource.BufferSource buf = g.m_280091_();
        TitleCine.Lights lights = lightsFor(v, null, -1, glows);
        // Overrides the scene ambient with a slightly darker tone for the terrain.
        lights.ambient.set(0.30f, 0.29f, 0.40f);
        TitleCine.apply(lights);
        VertexConsumer vc = buf.m_6299_(TitleCine.lit(InventoryMenu.f_39692_, false));
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f nm = ps.m_85850_().m_252943_();
        for (Face f : arenaFaces()) {
            // descarta las caras que no miran hacia la cámara
            if (f.nx * (v.ex - f.cx) + f.ny * (v.ey - f.cy) + f.nz * (v.ez - f.cz) <= 0) continue;
            faceQuad(vc, m, nm, f);
        }
        // Debris chunks are not culled here; both sides of every chunk face are drawn.
        for (Face f : debrisFaces(s, t, p, e)) faceQuad(vc, m, nm, f);
        buf.m_109911_();
    }

    /**
     * Maps the sprite's full texture range onto the four corners in corners() order.
     */
    private static void faceQuad(VertexConsumer vc, Matrix4f m, Matrix3f nm, Face f) {
        TextureAtlasSprite sp = f.sprite;
        float u0 = sp.m_118409_(), u1 = sp.m_118410_(), v0 = sp.m_118411_(), v1 = sp.m_118412_();
        vtx(vc, m, nm, f, 0, u0, v0);
        vtx(vc, m, nm, f, 1, u0, v1);
        vtx(vc, m, nm, f, 2, u1, v1);
        vtx(vc, m, nm, f, 3, u1, v0);
    }

    /**
     * One vertex: the face tint as colour, the face's own normal transformed by the normal matrix,
     * and a constant light value.
     */
    private static void vtx(VertexConsumer vc, Matrix4f m, Matrix3f nm, Face f, int k, float u, float v) {
        vc.m_252986_(m, f.c[k * 3], f.c[k * 3 + 1], f.c[k * 3 + 2])
          .m_85950_(f.tint, f.tint, f.tint, 1f).m_7421_(u, v)
          .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
          .m_252939_(nm, f.nx, f.ny, f.nz).m_5752_();
    }

    /** Ondas de choque en el suelo: anillo horizontal expansivo. */
    private static void groundRings3D(PoseStack ps, Script s, float t) {
        // Skips the shader and state changes when no ring is active this frame.
        boolean any = false;
        for (Ground gr : s.ground) {
            float age = t - gr.t;
            if (age >= 0 && age < 0.7f) any = true;
        }
        if (!any) return;
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        // Additive blending with no depth writes lets rings glow over the ground and each other
        // without occluding anything.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Matrix4f m = ps.m_85850_().m_252922_();
        for (Ground gr : s.ground) {
            float age = t - gr.t;
            if (age < 0 || age >= 0.7f) continue;
            float k = age / 0.7f;
            // The radius grows from 20% to 100% with a cubic ease-out; halfway through, it reaches
            // 0.9 of the full radius.
            float rad = gr.radius * (0.2f + 0.8f * (1f - (1f - k) * (1f - k) * (1f - k)));
            float wd = Math.max(0.08f, 0.45f * (1f - k));
            float a = 0.8f * (1f - k);
            // 72 segments, each with an inner band fading in toward the ring edge and an outer
            // band fading out beyond it.
            for (int j = 0; j < 72; j++) {
                float a0 = j / 72f * 6.2831855f, a1 = (j + 1) / 72f * 6.2831855f;
                ringQuad(b, m, gr.x, gr.z, Math.max(0, rad - wd), rad, a0, a1, gr.color, 0f, a);
                ringQuad(b, m, gr.x, gr.z, rad, rad + wd * 0.5f, a0, a1, gr.color, a, 0f);
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    private static void ringQuad(BufferBuilder b, Matrix4f m, float cx, float cz, float r0, float r1,
                                 float a0, float a1, int rgb, float al0, float al1) {
        int red = rgb >> 16 & 0xFF, green = rgb >> 8 & 0xFF, blue = rgb & 0xFF;
        int i0 = Mth.m_14045_((int) (al0 * 255), 0, 255), i1 = Mth.m_14045_((int) (al1 * 255), 0, 255);
        // 0.04 above y = 0, the top of the ground layer, so the ring never z-fights with the floor
        // faces.
        float y = 0.04f;
        b.m_252986_(m, cx + Mth.m_14089_(a0) * r0, y, cz + Mth.m_14031_(a0) * r0).m_6122_(red, green, blue, i0).m_5752_();
        b.m_252986_(m, cx + Mth.m_14089_(a0) * r1, y, cz + Mth.m_14031_(a0) * r1).m_6122_(red, green, blue, i1).m_5752_();
        b.m_252986_(m, cx + Mth.m_14089_(a1) * r1, y, cz + Mth.m_14031_(a1) * r1).m_6122_(red, green, blue, i1).m_5752_();
        b.m_252986_(m, cx + Mth.m_14089_(a1) * r0, y, cz + Mth.m_14031_(a1) * r0).m_6122_(red, green, blue, i0).m_5752_();
    }

    /** Coloca la pose del luchador en el mundo (posición, giro, inclinación y escala). */
    private static void entityPose(PoseStack ps, St st, float scale) {
        // Must stay in step with world(), which tip(), headPoint() and the beam origins use for
        // the same body.
        ps.m_252880_(st.x, st.y, st.z);
        ps.m_252781_(Axis.f_252436_.m_252977_(180f - st.yaw));
        // The pivot at mid-body makes lean and roll turn the body about its middle, not its feet.
        ps.m_252880_(0f, 1f, 0f);                      // pivote a mitad del cuerpo para la inclinación
        ps.m_252781_(Axis.f_252529_.m_252977_(-st.lean));
        if (st.roll != 0) ps.m_252781_(Axis.f_252403_.m_252977_(st.roll));
        if (scale != 1f) ps.m_85841_(scale, scale, scale);
        ps.m_252880_(0f, -1f, 0f);
        ps.m_85841_(-1f, -1f, 1f);
        ps.m_252880_(0f, -1.501f, 0f);
    }

    /** Dibuja un cuerpo y, si lo hay, el pelo con la misma pose. */
    private static void body3D(MultiBufferSource buf, PoseStack ps, PlayerModel<AbstractClientPlayer> m,
                               St st, RenderType type, float r, float g, float b, float a,
                               int overlay, @Nullable Hair hair, @Nullable RenderType hairType) {
        // Poses the shared model first, so each call draws this state even when the other fighter
        // used the same model just before.
        apply(m, st.pose);
        ps.m_85836_();
        try {
            entityPose(ps, st, 1f);
            BendyBody.render(ps, buf.m_6299_(type), m, m == slimModel,
                    st.pose, 0x00F000F0, overlay, r, g, b, Mth.m_14036_(a, 0f, 1f));
            // The hair is drawn inside the same pushed pose, so it follows the body.
            if (hair != null && hairType != null) hairAt(buf, ps, m, st.pose, hair, hairType, overlay, a);
        } finally {
            ps.m_85849_();
        }
    }

    /** El pelo de DragonMineZ pegado a la cabeza animada; se desactiva si falla. */
    private static void hairAt(MultiBufferSource buf, PoseStack ps, PlayerModel<AbstractClientPlayer> m,
                               float[] pose, Hair hair, RenderType type, int overlay, float a) {
        // Once hair drawing has failed, it is skipped for the session.
        if (!dmzHairOk) return;
        ps.m_85836_();
        try {
            BendyBody.headFrame(ps, m, pose);
            ps.m_85841_(-1f, -1f, 1f);
            // The mesh builder is created lazily on the first hair draw.
            if (hairBuilder == null) hairBuilder = new HairMeshBuilder();
            hairBuilder.emit(buf.m_6299_(type), ps.m_85850_().m_252922_(),
                    ps.m_85850_().m_252943_(), hair.state, false,
                    hair.rgbFrom, hair.rgbTo, true, true,
                    0x00F000F0, overlay, Mth.m_14036_(a, 0f, 1f), false, null, null, null);
        } catch (Throwable ex) {
            // Any failure in the hair library turns the hair off instead of breaking the scene.
            dmzHairOk = false;
            EvsaTec.LOGGER.warn("[Menu] no se pudo dibujar el pelo de DragonMineZ en la pelea del fondo ({})", ex.toString());
        } finally {
            ps.m_85849_();
        }
    }

    /** Intensidad (0..1) del destello por golpe recibido. */
    private static float hitFlash(Script s, float t, int who) {
        // Returns the strongest recent flash. Each hit flashes for 0.12 s, fading linearly from
        // power/1.5, capped at 1: power 0.75 at age 0.06 gives 0.25.
        float fw = 0;
        for (Hit hit : s.hits) {
            if (hit.at != null) continue; // los golpes con posición fija no hacen destellar el cuerpo
            // A body hit names the fighter who takes it; any other limb names the striker, so the
            // target is the opponent.
            int target = hit.limb == 1 ? hit.who : 1 - hit.who;
            float age = t - hit.t;
            if (target == who && age >= 0 && age < 0.12f)
                fw = Math.max(fw, Math.min(1f, hit.power / 1.5f) * (1f - age / 0.12f));
        }
        return fw;
    }

    private static void fighter3D(GuiGraphics g, Script s, View v, PoseStack ps, float t, int who, St st,
                                  float[] aur, float alpha, @Nullable ResourceLocation tex, boolean thin,
                                  boolean clone, List<Glow> glows) {
        if (tex == null || alpha <= 0.02f) return;
        PlayerModel<AbstractClientPlayer> m = model(thin);
        if (m == null) return;
        MultiBufferSource.BufferSource buf = g.m_280091_();
        // Speed comes from the displacement over the last 0.03 s, using the memoized state.
        St past = state(s, who, t - 0.03f);
        float speed = (float) Math.sqrt((st.x - past.x) * (st.x - past.x) + (st.y - past.y) * (st.y - past.y)
                + (st.z - past.z) * (st.z - past.z)) / 0.03f;
        // Above 6 blocks per second, three ghosts 0.035 s apart trail the body, with the oldest
        // darkest: brightness 0.1, 0.2, 0.3.
        if (speed > 6f) { // estela de movimiento rápido
            int tint = who == 0 ? 0x9FC0FF : 0x8A2AAA;
            float most = 0;
            // The ghost tint follows the strongest aura's rim colour, and falls back to a
            // per-fighter colour when no aura is active.
            for (int k = 0; k < 10; k++) if (aur[k] > most) { most = aur[k]; tint = AURA_RIM[k]; }
            float r = (tint >> 16 & 0xFF) / 255f, gC = (tint >> 8 & 0xFF) / 255f, bC = (tint & 0xFF) / 255f;
            for (int i = 3; i >= 1; i--) {
                St gs = state(s, who, t - 0.035f * i);
                float k = (0.40f - 0.10f * i) * alpha;
                body3D(buf, ps, m, gs, RenderType.m_110488_(tex), r * k, gC * k, bC * k, 1f, OverlayTexture.f_118083_, null, null);
            }
            buf.m_109911_();
        }
        afterimages(buf, ps, m, s, t, who, aur, alpha, tex);
        // The hit flash is passed as overlay, reaching 85% at full flash.
        int overlay = OverlayTexture.m_118093_(OverlayTexture.m_118088_(hitFlash(s, t, who) * 0.85f), OverlayTexture.m_118096_(false));
        TitleCine.Lights lights = lightsFor(v, st, who, glows);
        TitleCine.apply(lights);
        // The clone rival is darkened toward purple; the player is drawn untinted.
        float r = clone ? 0.42f : 1f, gC = clone ? 0.30f : 1f, bC = clone ? 0.52f : 1f;
        body3D(buf, ps, m, st, TitleCine.lit(tex, true), r, gC, bC, alpha, overlay, null, null);
        buf.m_109911_();
        // el pelo: su brillo sigue a las auras
        Hair hair = hairFor(who, aur, clone, -1);
        if (hair != null) {
            // Hair emissive glow follows the auras, and the clone's hair never glows.
            lights.glow = clone ? 0f : hairGlow(aur);
            TitleCine.apply(lights);
            ps.m_85836_();
            try {
                entityPose(ps, st, 1f);
                hairAt(buf, ps, m, st.pose, hair, TitleCine.lit(HAIR_TEXTURE, true), overlay, alpha);
            } finally {
                ps.m_85849_();
            }
            buf.m_109911_();
        }
    }

    /** Estelas de esquiva: dos copias en el tiempo con el color dominante. */
    private static void afterimages(MultiBufferSource.BufferSource buf, PoseStack ps,
                                    PlayerModel<AbstractClientPlayer> m, Script s,
                                    float t, int who, float[] aur, float alpha, ResourceLocation tex) {
        // A dodge shows from 0.04 s before its time until its duration ends.
        boolean any = false;
        for (Dodge d : s.dodges) {
            if (d.who() != who) continue;
            float age = t - d.t();
            if (age < -0.04f || age > d.dur()) continue;
            float fade = 1f - Math.max(0f, age) / d.dur();
            // Fades quadratically: halfway through the dodge the ghosts are at 25% strength.
            fade *= fade;
            int dk = dominant(aur);
            int tint = dk < 0 ? 0xDCE6FF : AURA_RIM[dk];
            float r = (tint >> 16 & 0xFF) / 255f, gC = (tint >> 8 & 0xFF) / 255f, bC = (tint & 0xFF) / 255f;
            for (int i = 0; i < 2; i++) {
                // Ghosts come from the poses 0.14 s and 0.09 s before the dodge, showing where the
                // fighter was.
                St gs = state(s, who, d.t() - 0.14f + i * 0.05f);
                float k = (i == 0 ? 0.55f : 0.32f) * fade * alpha;
                body3D(buf, ps, m, gs, RenderType.m_110488_(tex), r * k, gC * k, bC * k, 1f, OverlayTexture.f_118083_, null, null);
            }
            any = true;
        }
        if (any) buf.m_109911_();
    }

    /** Destellos en la mano del luchador al empezar la esquiva. */
    private static void dodgeFlares(GuiGraphics g, Script s, View v, float t) {
        // A 0.22 s flare at the head of the pre-dodge pose grows as it fades.
        float[] o = new float[3];
        for (Dodge d : s.dodges) {
            float age = t - d.t();
            if (age < 0 || age > 0.22f) continue;
            St gs = state(s, d.who(), d.t() - 0.14f);
            if (v.project(tip(gs, 0), o)) {
                float r = v.px(o[2]);
                float a = 1f - age / 0.22f;
                TitleArt.flare(g, o[0], o[1], r * (0.6f + 0.5f * age / 0.22f), age * 3f, 0xE8F0FF, 0.75f * a);
                TitleArt.glow(g, o[0], o[1], r * 0.8f, 0xC8D8FF, 0.25f * a);
            }
        }
    }

    /** Silueta plana del luchador: negra si imp es 0, blanca si no. */
    private static void silhouette3D(GuiGraphics g, PoseStack ps, St st,
                                     @Nullable ResourceLocation tex, boolean thin, int imp, float alpha, int who) {
        // Hair colour is forced to match the silhouette, so the head outline stays solid.
        if (alpha <= 0.1f || tex == null) return;
        PlayerModel<AbstractClientPlayer> m = model(thin);
        if (m == null) return;
        Hair hair = hairFor(who, lastAuras[who], who == 1, imp == 0 ? 0x000000 : 0xFFFFFF);
        // The dark silhouette and the white silhouette use different render types from the same
        // white texture, with colour from c.
        RenderType type = imp == 0 ? RenderType.m_110473_(white()) : RenderType.m_110488_(white());
        float c = imp == 0 ? 0f : 1f;
        body3D(g.m_280091_(), ps, m, st, type, c, c, c, 1f, OverlayTexture.f_118083_, hair, type);
        g.m_280091_().m_109911_();
    }

    /** Dibuja las auras activas de un luchador (se salta el índice 3). */
    private static void auras3D(View v, St st, float[] aur, float alpha, float time) {
        // Kind 3 never gets a DragonMineZ aura; its visual is only cloneHalo.
        if (alpha <= 0.02f) return;
        for (int k = 0; k < 10; k++) {
            if (k == 3) continue;
            float a = aur[k] * alpha;
            if (a <= 0.02f) continue;
            dmzAura3D(v, st, k, Math.min(1f, a), time);
        }
    }

    /** Aura de DragonMineZ con su shader: capa principal y capa extra. */
    private static void dmzAura3D(View v, St st, int kind, float alpha, float time) {
        try {
            ShaderInstance sh = DMZShaders.auraShader;
            if (sh == null) return;
            // orientada hacia la cámara
            float yawTo = (float) Math.atan2(v.ex - st.x, v.ez - st.z);
            Matrix4f proj = new Matrix4f(v.proj).mul(v.view)
                    .translate(st.x, st.y, st.z).rotateY(yawTo).translate(0f, 0f, -0.45f);
            drawDmzLayer(sh, proj, DMZ_TYPE[kind], DMZ_COLOR[kind], 1, alpha, time);
            drawDmzLayer(sh, proj, DMZ_EXTRA_TYPE[kind], DMZ_EXTRA_COLOR[kind], 2, alpha * 0.55f, time);
            // Unbinds the shared quad and clears the shader after both layers.
            VertexBuffer.m_85931_();
            sh.m_173362_();
        } catch (Throwable ex) {
            dmzAuraOk = false;
            EvsaTec.LOGGER.warn("[Menu] no se pudo dibujar el aura de DragonMineZ en la pelea del fondo ({}): se usa la del menu", ex.toString());
        }
    }

    /** Posición mundo de un golpe: la fija si la tiene, o la del miembro del atacante. */
    private static Vector3f hitPos(Script s, Hit hit) {
        // A hit with a world point uses it; otherwise it uses the striking limb's tip at the hit
        // time.
        if (hit.at != null) return new Vector3f(hit.at[0], hit.at[1], hit.at[2]);
        return tip(state(s, hit.who, hit.t), hit.limb);
    }

    /** Explosiones de los golpes; se corta si dmzBurst3D falla. */
    private static void bursts3D(Script s, View v, float t) {
        if (!dmzBurstOk) return;
        float[] o = new float[3], to = new float[3];
        for (Hit hit : s.hits) {
            float age = t - hit.t;
            // Heavy hits (power ≥ 1) burst for 0.45 s; lighter ones for 0.18 s.
            float dur = hit.power >= 1f ? 0.45f : 0.18f;
            if (age < 0f || age >= dur) continue;
            Vector3f at = hitPos(s, hit);
            float dir = 0f;
            // Only limb strikes are aimed on screen toward the opponent's body centre; blasts and
            // body hits burst evenly.
            if (hit.at == null && hit.limb != 1 && v.project(at, o)) {
                St other = state(s, 1 - hit.who, hit.t);           // dirección hacia el rival
                if (v.project(other.x, other.y + 1f, other.z, to))
                    dir = (float) Math.atan2(-(to[1] - o[1]), to[0] - o[0]);
            }
            // A white hit gets a light blue second tone; any other colour gets white.
            int c2 = hit.color == 0xFFFFFF ? 0xA8D8FF : 0xFFFFFF;
            // Size grows with power: 0.5 gives 0.575, 2 gives 1.6.
            float size = hit.power < 1f ? 0.45f + 0.25f * hit.power : 0.70f + 0.45f * hit.power;
            // Stops on the first failure; drawCine then sees dmzBurstOk cleared and draws the flat
            // bursts the same frame.
            if (!dmzBurst3D(v, at, size, age / dur, hit.t * 13f, dir, hit.color, c2)) return;
        }
    }

    // Camera-facing impact burst drawn with DragonMineZ's shader; false means the caller draws its own.
    private static boolean dmzBurst3D(View v, Vector3f at, float size, float progress, float seed,
                                      float dirAngle, int c1, int c2) {
        try {
            ShaderInstance sh = DMZShaders.impactBurstShader;
            // A missing shader also turns the burst off for the session.
            if (sh == null) { dmzBurstOk = false; return false; }
            // Undoes the camera rotation after moving to the point, so the quad always faces the
            // camera.
            Matrix4f proj = new Matrix4f(v.proj).mul(v.view).translate(at.x, at.y, at.z)
                    .rotate(new Quaternionf(v.rot).conjugate());
            Matrix4f model = new Matrix4f().scaling(size);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.enableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> sh);
            sh.m_173356_("ProjMat").m_5679_(proj);
            sh.m_173356_("modelMatrix").m_5679_(model);
            sh.m_173356_("progress").m_5985_(Mth.m_14036_(progress, 0f, 1f));
            sh.m_173356_("seed").m_5985_(seed);
            sh.m_173356_("dirAngle").m_5985_(dirAngle);
            sh.m_173356_("dirStrength").m_5985_(0.6f);
            sh.m_173356_("twoTone").m_5985_(1f);
            sh.m_173356_("color1").m_5889_((c1 >> 16 & 0xFF) / 255f, (c1 >> 8 & 0xFF) / 255f, (c1 & 0xFF) / 255f);
            sh.m_173356_("color2").m_5889_((c2 >> 16 & 0xFF) / 255f, (c2 >> 8 & 0xFF) / 255f, (c2 & 0xFF) / 255f);
            VertexBuffer vb = AuraMeshFactory.getBillboardQuad();
            vb.m_85921_();
            vb.m_253207_(model, proj, sh);
            VertexBuffer.m_85931_();
            return true;
        } catch (Throwable ex) {
            dmzBurstOk = false;
            EvsaTec.LOGGER.warn("[Menu] no se pudo usar el estallido de golpe de DragonMineZ ({}): "
                    + "se usa el del menu", ex.toString());
            return false;
        } finally {
            // Restores depth, culling and blending whether the draw succeeded or threw.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * The beam starts between the palms, 0.12 blocks in front of the body.
     */
    private static Vector3f beamOrigin(St st) { return tip(st, 6).add(forward(st).mul(0.12f)); }

    private static Vector3f headAt(Beam b, float t) {
        // Head rows are [t, x, y, z], with y defaulting to 1 when a row is short.
        return new Vector3f(track(b.head, t, 1, 0f), track(b.head, t, 2, 1f),
                track(b.head, t, 3, 0f));
    }

    private static Vector3f beamHead(Script s, Beam b, float t, St st, St p, St e) {
        // With no head track, the beam points at the opponent's body centre.
        if (b.head.length == 0) {
            St o = b.who == 0 ? e : p;
            return new Vector3f(o.x, o.y + 1f, o.z);
        }
        float arrive = b.fire + b.travel;
        if (t < arrive) {
            Vector3f hands = beamOrigin(st);
            // Before arrival, the head flies out from the hands with ease-out toward where the
            // track says it lands. With a 0.3 s travel, 0.15 s after firing it is 87.5% of the
            // way.
            float u = applyEase(2, (t - b.fire) / b.travel);
            return hands.lerp(headAt(b, arrive), Mth.m_14036_(u, 0f, 1f));
        }
        return headAt(b, t);
    }

    /**
     * The first player beam's head, regardless of its timing; then the first beam of any owner;
     * then the point one block above the fighters' midpoint.
     */
    private static Vector3f clashPoint(Script s, float t, St p, St e) {
        for (Beam b : s.beams) {
            if (b.who == 0) return beamHead(s, b, t, p, p, e);
        }
        if (s.beams.length > 0) {
            Beam b = s.beams[0];
            return beamHead(s, b, t, b.who == 0 ? p : e, p, e);
        }
        return new Vector3f((p.x + e.x) / 2f, (p.y + e.y) / 2f + 1f, (p.z + e.z) / 2f);
    }

    private static void beams3D(Script s, View v, float t, St p, St e, float time) {
        // Nothing is drawn unless the script has a beam, blast or sphere.
        if (dmzBeamOk && (s.beams.length > 0 || s.blasts.length > 0 || s.spheres.length > 0)) {
            try {
                ShaderInstance sh = com.dragonminez.client.render.shader.DMZShaders.ki3dShader;
                if (sh == null) { dmzBeamOk = false; return; }
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enableDepthTest();
                // Colour pass without depth writes, so the translucent layers blend.
                drawBeams(sh, s, v, t, p, e, time, false);
                // Second pass writes only depth for the opaque parts.
                RenderSystem.colorMask(false, false, false, false);
                RenderSystem.depthMask(true);
                try { drawBeams(sh, s, v, t, p, e, time, true); }
                finally { RenderSystem.colorMask(true, true, true, true); }
                com.mojang.blaze3d.vertex.VertexBuffer.m_85931_();
                sh.m_173362_();
            } catch (Throwable ex) {
                dmzBeamOk = false;
                EvsaTec.LOGGER.warn("[Menu] no se pudieron dibujar los rayos de DragonMineZ ({}): "
                        + "se dibujan los del menu", ex.toString());
                return;
            } finally {
                RenderSystem.depthMask(true);
                RenderSystem.enableCull();
                RenderSystem.defaultBlendFunc();
            }
        }
    }

    private static void drawBeams(ShaderInstance sh, Script s, View v, float t, St p, St e,
                                  float time, boolean depthPass) {
        for (Sphere sp : s.spheres) {
            if (t < sp.t0 || t > sp.t1) continue;
            float r = track(sp.size, t, 0f);
            float a = Mth.m_14036_(track(sp.alpha, t, 1f), 0f, 1f);
            if (r <= 0.01f || a <= 0.01f) continue;
            // In the depth pass, spheres below 0.9 opacity are skipped, so faint spheres never
            // occlude.
            if (depthPass && a < 0.9f) continue;
            Vector3f c = sphereAt(sp, t);
            float pulse = 1f + 0.035f * Mth.m_14031_(time * 9f) + 0.020f * Mth.m_14031_(time * 23f);
            // An outer flaming sphere and a smaller white core at 72% of the radius, whose opacity
            // drops faster as the sphere fades (a² × 0.7).
            kiSphere(sh, v, c, r * pulse, sp.core, sp.border, sp.outline, a, time, true, true, true, 1.4f);
            kiSphere(sh, v, c, r * 0.72f * pulse, 0xFFFFFF, 0xFFFFFF, sp.border, a * a * 0.7f, time,
                    false, false, true, 1.8f);
        }

        float cp = track(s.clash, t, 0f);

        for (Beam b : s.beams) {
            St st = b.who == 0 ? p : e;
            Vector3f hands = beamOrigin(st);
            float cr = track(b.charge, t, 0f);
            // The charge ball shows until 0.12 s after firing, pulsing by ±7%.
            if (t < b.fire + 0.12f && cr > 0.01f) {
                float pulse = 1f + 0.07f * Mth.m_14031_(time * 31f + b.who * 2f);
                kiSphere(sh, v, hands, cr * pulse, b.core, b.border, b.outline, 1f, time,
                        true, true, true, 1.0f);
            }
            if (t < b.fire || t > b.end) continue;
            float wd = track(b.width, t, 0f);
            if (wd <= 0.01f) continue;
            Vector3f head = beamHead(s, b, t, st, p, e);
            float len = hands.distance(head);
            // The muzzle sphere is 1.35× the beam width and covers the start of the cylinder.
            float muzzle = wd * 1.35f;
            if (len > 0.05f) kiBeam(sh, v, hands, head, wd, len, muzzle, b, time);
            kiSphere(sh, v, hands, muzzle * (1f + 0.06f * Mth.m_14031_(time * 40f)), b.core, b.border,
                    b.outline, 1f, time, true, true, false, 1.2f);
            // The lone head sphere is hidden during a clash, where the clash spheres replace it.
            if (cp < 0.05f) kiSphere(sh, v, head, wd * 1.5f, b.core, b.border, b.outline, 1f, time,
                    true, true, false, 1.3f);
        }

        if (cp > 0.01f) {
            Beam a = null, bb = null;
            for (Beam b : s.beams) {
                if (t < b.fire || t > b.end) continue;
                // The first active player beam and the first active enemy beam supply the colours
                // of the two clash halves.
                if (b.who == 0 && a == null) a = b;
                else if (b.who == 1 && bb == null) bb = b;
            }
            Vector3f c = clashPoint(s, t, p, e);
            Vector3f dir = new Vector3f(e.x - p.x, e.y - p.y, e.z - p.z);
            if (dir.lengthSquared() < 1e-4f) dir.set(1f, 0f, 0f);
            dir.normalize();
            float base = 0.5f + 0.5f * cp;
            float j = 1f + 0.12f * Mth.m_14031_(time * 23f) + 0.07f * Mth.m_14031_(time * 57f);
            // The two halves sit either side of the clash point along the player-to-enemy line and
            // swell in opposite phase, since one uses j and the other 2 − j.
            if (a != null) kiSphere(sh, v, new Vector3f(dir).mul(-0.20f * base).add(c), base * j,
                    a.core, a.border, a.outline, 1f, time, true, true, false, 1.7f);
            if (bb != null) kiSphere(sh, v, new Vector3f(dir).mul(0.20f * base).add(c), base * (2f - j),
                    bb.core, bb.border, bb.outline, 1f, time, true, true, false, 1.7f);
            kiSphere(sh, v, c, base * 0.55f, 0xFFFFFF, 0xF4EEFF, 0xC8B4FF, 1f, time,
                    true, false, false, 2.0f);
        }

        for (Blast bl : s.blasts) {
            float age = t - bl.t;
            if (age < 0f || age > bl.dur) continue;
            float u = age / bl.dur;
            // Radius eases out from 25% to 100% of the blast size, and opacity falls as 1 − u².
            float r = bl.size * (0.25f + 0.75f * (1f - (1f - u) * (1f - u)));
            float al = 1f - u * u;
            kiSphere(sh, v, new Vector3f(bl.x, bl.y, bl.z), r, 0xFFFFFF, bl.c2, bl.c1, al, time,
                    true, true, false, 1.8f);
            if (u < 0.5f) kiSphere(sh, v, new Vector3f(bl.x, bl.y, bl.z), r * 0.60f, 0xFFFFFF,
                    0xFFFFFF, bl.c2, 1f - u * 2f, time, true, false, false, 2.2f);
        }
    }

    private static void kiSphere(ShaderInstance sh, View v, Vector3f c, float radius, int core,
                                 int border, int outline, float alpha, float time,
                                 boolean flame, boolean blotch, boolean orb, float gain) {
        // Tiny or invisible spheres are skipped before any uniforms are set.
        if (radius <= 0.005f || alpha <= 0.005f) return;
        Matrix4f mv = new Matrix4f(v.view).translate(c.x, c.y, c.z).scale(radius);
        kiUniforms(sh, core, border, outline, alpha, time, flame, blotch, orb, gain, -1f, 2f);
        com.mojang.blaze3d.vertex.VertexBuffer vb = KiMeshFactory.getSphereMesh();
        vb.m_85921_();
        vb.m_253207_(mv, v.proj, sh);
    }

    private static void kiBeam(ShaderInstance sh, View v, Vector3f from, Vector3f to, float width,
                               float len, float muzzle, Beam b, float time) {
        Vector3f d = new Vector3f(to).sub(from).normalize();
        // A beam pointing almost straight up or down uses +x as its up hint, so rotateTowards
        // stays defined.
        Vector3f up = Math.abs(d.y) > 0.98f ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f);
        Matrix4f mv = new Matrix4f(v.view).translate(from.x, from.y, from.z)
                .rotateTowards(d, up).scale(width * 1.2f, width * 1.2f, len);
        // zCut trims the cylinder's start inside the muzzle sphere, capped below half the length.
        // Width 0.4 and length 6 give 0.0855.
        kiUniforms(sh, b.core, b.border, b.outline, 1f, time, false, false, false, 1f,
                Math.min(muzzle * 0.95f / len, 0.49f), 2f);
        com.mojang.blaze3d.vertex.VertexBuffer vb = KiMeshFactory.getCylinderMesh();
        vb.m_85921_();
        vb.m_253207_(mv, v.proj, sh);
    }

    private static void kiUniforms(ShaderInstance sh, int core, int border, int outline, float alpha,
                                   float time, boolean flame, boolean blotch, boolean orb, float gain,
                                   float zCut, float zCutFar) {
        // Every uniform is written on every draw, because the same shader serves spheres, beams
        // and clash pieces with different modes.
        sh.m_173356_("colorCore").m_5889_((core >> 16 & 0xFF) / 255f, (core >> 8 & 0xFF) / 255f, (core & 0xFF) / 255f);
        sh.m_173356_("colorBorder").m_5889_((border >> 16 & 0xFF) / 255f, (border >> 8 & 0xFF) / 255f, (border & 0xFF) / 255f);
        sh.m_173356_("colorOutline").m_5889_((outline >> 16 & 0xFF) / 255f, (outline >> 8 & 0xFF) / 255f, (outline & 0xFF) / 255f);
        sh.m_173356_("alphaMult").m_5985_(Mth.m_14036_(alpha, 0f, 1f));
        sh.m_173356_("globalAlpha").m_5985_(1f);
        sh.m_173356_("time").m_5985_(time);
        sh.m_173356_("texBlend").m_5985_(0f);
        sh.m_173356_("bloomMode").m_5985_(0f);
        sh.m_173356_("shapeMode").m_5985_(0f);
        sh.m_173356_("localPosMode").m_5985_(0f);
        sh.m_173356_("zCut").m_5985_(zCut);
        sh.m_173356_("zCutFar").m_5985_(zCutFar);
        sh.m_173356_("flameMode").m_5985_(flame ? 1f : 0f);
        sh.m_173356_("blotchMode").m_5985_(blotch ? 1f : 0f);
        sh.m_173356_("orbMode").m_5985_(orb ? 1f : 0f);
        sh.m_173356_("splatMode").m_5985_(0f);
        sh.m_173356_("novaMode").m_5985_(0f);
        sh.m_173356_("flameGain").m_5985_(gain);
    }

    private static void beams2D(GuiGraphics g, Script s, View v, float t, St p, St e) {
        // Flat fallback beams: three stacked streaks whose width at each end follows that end's
        // depth, so the beam tapers in perspective.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] a = new float[3];
        float[] headScr = new float[3];
        for (Beam b : s.beams) {
            St st = b.who == 0 ? p : e;
            Vector3f hands = beamOrigin(st);

            float cr = track(b.charge, t, 0f);
            if (t < b.fire + 0.12f && cr > 0.01f && v.project(hands, a)) {
                float r = v.px(a[2]) * cr;
                TitleArt.glow(g, a[0], a[1], r * 6f, b.border, 0.8f);
                TitleArt.glow(g, a[0], a[1], r * 2.2f, 0xFFFFFF, 0.95f);
            }

            if (t < b.fire || t > b.end) continue;
            float wd = track(b.width, t, 0f);
            if (wd <= 0.01f) continue;
            Vector3f head = beamHead(s, b, t, st, p, e);

            // A beam whose start or head is behind the camera is skipped entirely.
            if (!v.project(hands, a) || !v.project(head, headScr)) continue;
            float w0 = v.px(a[2]) * wd, w1 = v.px(headScr[2]) * wd;
            BufferBuilder bb = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            streak(bb, m, a[0], a[1], headScr[0], headScr[1], w0 * 1.90f, w1 * 1.90f, b.outline, 0.45f, 0.45f);
            streak(bb, m, a[0], a[1], headScr[0], headScr[1], w0 * 1.15f, w1 * 1.15f, b.border, 0.85f, 0.85f);
            streak(bb, m, a[0], a[1], headScr[0], headScr[1], w0 * 0.55f, w1 * 0.55f, b.core, 1f, 1f);
            TitleArt.end(bb);
            TitleArt.glow(g, headScr[0], headScr[1], w1 * 5f, b.border, 0.8f);
            TitleArt.glow(g, a[0], a[1], w0 * 4f, b.border, 0.7f);
        }
    }

    private static void clashSparks(GuiGraphics g, Script s, View v, float t, St p, St e, float time) {
        // Below a clash strength of 0.02, nothing is drawn.
        float cp = track(s.clash, t, 0f);
        if (cp <= 0.02f) return;
        float[] o = new float[3];
        if (!v.project(clashPoint(s, t, p, e), o)) return;
        float sc = v.px(o[2]);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();

        BufferBuilder b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
        // Spark angles reshuffle 24 times per second, while each spark's travel phase runs
        // smoothly.
        int slot = (int) (time * 24f);
        for (int i = 0; i < 30; i++) {
            float ang = h01(slot * 13 + i * 7) * 6.2831855f;
            float ph = (time * (2.2f + h01(i)) + h01(i * 3)) % 1f;
            float r0 = sc * (0.35f + ph * 1.7f) * (0.6f + 0.6f * cp);
            float r1 = r0 + sc * (0.25f + 0.55f * h01(i * 5)) * (1f - ph);
            int col = (i % 3 == 0) ? 0x7FE8FF : (i % 3 == 1) ? 0xD08CFF : 0xFFFFFF;
            streak(b, m, o[0] + Mth.m_14089_(ang) * r0, o[1] + Mth.m_14031_(ang) * r0,
                    o[0] + Mth.m_14089_(ang) * r1, o[1] + Mth.m_14031_(ang) * r1,
                    sc * 0.035f * (1f - ph), 0f, col, 0.9f * (1f - ph) * cp, 0f);
        }
        TitleArt.end(b);

        for (int i = 0; i < 2; i++) {
            // Two expanding rings half a cycle apart, so one is always visible.
            float ph = (time * 2.6f + i * 0.5f) % 1f;
            float rr = sc * (0.7f + ph * 3f) * cp;
            TitleArt.ring(g, o[0], o[1], rr * 0.88f, rr, 0xE0D8FF, 0f, 0xE0D8FF, 0.5f * (1f - ph) * cp, true);
        }
        TitleArt.glow(g, o[0], o[1], sc * 3.4f * cp, 0xB8A8FF, 0.3f * cp);
        TitleArt.flare(g, o[0], o[1], sc * (2.6f + 0.6f * Mth.m_14031_(time * 30f)) * cp,
                time * 90f, 0xFFFFFF, 0.55f * cp);
    }

    private static void beamCrackle(GuiGraphics g, Script s, View v, float t, St p, St e, float time) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        float[] prev = new float[3];
        for (Beam b : s.beams) {
            // Crackle starts only once the head has arrived, and only for beams wider than 0.05.
            if (t < b.fire + b.travel || t > b.end) continue;
            float wd = track(b.width, t, 0f);
            if (wd <= 0.05f) continue;
            St st = b.who == 0 ? p : e;
            Vector3f a = beamOrigin(st);
            Vector3f c = beamHead(s, b, t, st, p, e);

            BufferBuilder bb = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            // Arcs reshuffle 16 times per second, with an offset per owner so two beams never
            // crackle in sync.
            int slot = (int) (time * 16f) + b.who * 977;
            for (int k = 0; k < 3; k++) {
                // Each of three arcs is skipped about 30% of the time, so the crackle flickers.
                if (h01(slot * 5 + k * 11) < 0.3f) continue;
                float u0 = 0.15f + 0.7f * h01(slot * 7 + k * 3);
                boolean have = false;
                for (int q = 0; q < 7; q++) {
                    float u = Mth.m_14036_(u0 + (q - 3) * 0.035f, 0f, 1f);
                    Vector3f pt = new Vector3f(a).lerp(c, u);
                    pt.add((h01(slot * 17 + q * 5 + k * 31) - 0.5f) * wd * 2.6f,
                            (h01(slot * 19 + q * 7 + k * 37) - 0.5f) * wd * 2.6f,
                            (h01(slot * 23 + q * 3 + k * 41) - 0.5f) * wd * 2.6f);
                    // A point behind the camera breaks the polyline, and the next visible point
                    // starts a new one.
                    if (!v.project(pt, o)) {
                        have = false;
                        continue;
                    }
                    float wdt = Math.max(0.6f, v.px(o[2]) * 0.016f);
                    if (have) {
                        streak(bb, m, prev[0], prev[1], o[0], o[1], wdt * 2.6f, wdt * 2.6f, b.border, 0.3f, 0.3f);
                        streak(bb, m, prev[0], prev[1], o[0], o[1], wdt, wdt, 0xFFFFFF, 0.9f, 0.9f);
                    }
                    System.arraycopy(o, 0, prev, 0, 3);
                    have = true;
                }
            }
            TitleArt.end(bb);
        }
    }

    private static Vector3f headPoint(St st, float lx, float ly, float lz) {
        // Converts a head-local point in model pixels to world space, through the bent torso and
        // the head's own angles.
        Matrix4f m = world(st, 1f).mul(BendyBody.torso(st.pose))
                .rotateZYX(st.pose[2] * 0.017453292f, st.pose[1] * 0.017453292f,
                        st.pose[0] * 0.017453292f);
        Vector4f r = m.transform(new Vector4f(lx / 16f, ly / 16f, lz / 16f, 1f));
        return new Vector3f(r.x, r.y, r.z);
    }

    private static void eyeGlow(GuiGraphics g, Script s, View v, float t, St p, St e,
                                 float[] aP, float ea, boolean clone) {
        // Player eyes glow only while the eyes track is above 0.02, in the dominant aura's eye
        // colour.
        float amt = track(s.eyes, t, 0f);
        if (amt > 0.02f) {
            int dk = dominant(aP);
            int c = dk < 0 ? 0x4FFFD8 : EYE_RGB[dk];
            eyePair(g, v, p, c, Math.min(1f, amt));
        }
        if (clone && ea > 0.05f) eyePair(g, v, e, 0xFF2040, ea * 0.95f);
    }

  /**
   * Eyes: two glints on the face plane, brightest as the eyes line up with the camera, with a star
   * flare over them.
   */
  private static void eyePair(GuiGraphics g, View v, St st, int color, float a) {
    // The head's forward axis runs from its centre toward the face plane at four pixels.
    Vector3f c0 = headPoint(st, 0, -4, 0);
    Vector3f c1 = headPoint(st, 0, -4, -4);
    Vector3f fwd = new Vector3f(c1).sub(c0);
    if (fwd.lengthSquared() < 1.0E-6F) {
      return;
    }
    fwd.normalize();
    Vector3f toCam = new Vector3f(v.ex - c1.x, v.ey - c1.y, v.ez - c1.z).normalize();
    // Fully visible once the view direction is within about 70° of the face; a dot product of 0.2
    // gives 60%, and side or back views hide the glints.
    float vis = Mth.m_14036_(fwd.dot(toCam) * 3.0F, 0.0F, 1.0F);
    if (vis <= 0.01F) {
      return;
    }
    float[] o = new float[3];
    for (int side = -1; side <= 1; side += 2) {
      if (v.project(headPoint(st, side * 2.0F, -3.5F, -4.3F), o)) {
        float r = v.px(o[2]);
        TitleArt.glow(g, o[0], o[1], r * 0.34F, color, 0.85F * a * vis);
        TitleArt.glow(g, o[0], o[1], r * 0.10F, 0xFFFFFF, a * vis);
        TitleArt.flare(g, o[0], o[1], r * 0.50F, 0.0F, color, 0.35F * a * vis);
      }
    }
  }

  private static void lightning(GuiGraphics g, Script s, View v, float t, St p, float[] aP,
      float time) {
    // Below 0.02 of lightning strength, no bolts are drawn.
    float amt = track(s.lightning, t, 0.0F);
    if (amt <= 0.02F) {
      return;
    }
    int dk = dominant(aP);
    int color = dk < 0 ? 0xBFEFFF : BOLT_RGB[dk];
    Matrix4f m = g.m_280168_().m_85850_().m_252922_();
    BufferBuilder b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
    int slot = (int) (time * 14.0F);
    float[] o = new float[3];
    float[] prev = new float[3];
    // Between 2 and 7 bolts are tried, growing with strength; each is skipped about 30% of the
    // time.
    int n = 2 + (int) (Math.min(1.0F, amt) * 5.0F);
    for (int j = 0; j < n; j++) {
      if (h01(slot * 7 + j * 13) < 0.3F) {
        continue;
      }
      float ang = h01(slot * 3 + j * 5) * 6.2831855F;
      float rad = 0.25F + 0.5F * h01(slot * 11 + j);
      float bx = p.x + Mth.m_14089_(ang) * rad;
      float bz = p.z + Mth.m_14031_(ang) * rad;
      float by = p.y + 0.3F + 1.6F * h01(slot * 5 + j * 3);
      // Each bolt steps up or down from its start, in seven jagged points 0.12 blocks apart.
      float dirY = h01(j * 7 + slot) > 0.5F ? 1.0F : -1.0F;
      boolean have = false;
      for (int q = 0; q < 7; q++) {
        float jx = bx + (h01(slot * 17 + q * 3 + j * 31) - 0.5F) * 0.32F;
        float jy = by - q * 0.12F * dirY;
        float jz = bz + (h01(slot * 19 + q * 5 + j * 29) - 0.5F) * 0.32F;
        if (!v.project(jx, jy, jz, o)) {
          have = false;
          continue;
        }
        float wdt = Math.max(0.6F, v.px(o[2]) * 0.014F);
        if (have) {
          streak(b, m, prev[0], prev[1], o[0], o[1], wdt * 3.0F, wdt * 3.0F, color,
              0.28F * amt, 0.28F * amt);
          streak(b, m, prev[0], prev[1], o[0], o[1], wdt, wdt, 0xFFFFFF,
              0.95F * Math.min(1.0F, amt), 0.95F * Math.min(1.0F, amt));
        }
        System.arraycopy(o, 0, prev, 0, 3);
        have = true;
      }
    }
    TitleArt.end(b);
  }

  /**
   * Picks the two strongest looks from the aura opacities and blends their hairstyles with a
   * 1/40-quantised weight; clones skip the auras and use the base look. Returns null when the
   * DragonMineZ hair is unavailable.
   */
  @Nullable
  private static Hair hairFor(int who, float[] aur, boolean clone, int forceRgb) {
    // Returns null once hair has failed, and callers then draw no hair.
    if (!dmzHairOk) {
      return null;
    }
    try {
      float[] w = new float[7];
      float sum = 0.0F;
      // Clones skip the aura weights, so all their weight goes to the base look.
      if (!clone) {
        for (int k = 0; k < 10; k++) {
          int lk = KIND_LOOK[k];
          if (lk >= 0) {
            float add = Mth.m_14036_(aur[k], 0.0F, 1.0F);
            // Several kinds that map to one look share it at their maximum, not their sum.
            w[lk] = Math.max(w[lk], add);
          }
        }
        for (int i = 1; i < 7; i++) {
          sum += w[i];
        }
      }
      // The base look takes whatever weight the other looks leave. A single aura at 0.6 leaves 0.4
      // for the base.
      w[0] = Math.max(0.0F, 1.0F - sum);
      int top = 0;
      int second = -1;
      for (int i = 1; i < 7; i++) {
        if (w[i] > w[top]) {
          top = i;
        }
      }
      for (int i = 0; i < 7; i++) {
        if (i != top && (second < 0 || w[i] > w[second])) {
          second = i;
        }
      }
      // The blend is the top look's share of the two strongest, rounded to steps of 1/40. Top 0.6
      // and second 0.4 give 0.6, so small aura changes do not force a new pose every frame.
      float blend = w[second] <= 0.001F ? 1.0F : w[top] / (w[top] + w[second]);
      blend = Math.round(blend * 40.0F) / 40.0F;
      // A blend of 1 means the top look only, so both ends use it.
      int from = blend >= 1.0F ? top : second;
      HairStyleSlot sFrom = slot(from);
      HairStyleSlot sTo = slot(top);
      CustomHair hFrom = hairOf(sFrom);
      CustomHair hTo = hairOf(sTo);
      // With no preset for either slot, no hair is drawn.
      if (hFrom == null || hTo == null) {
        return null;
      }
      int idx = who;
      if (hairStates[idx] == null) {
        hairStates[idx] = new HairEntityState();
      }
      HairEntityState state = hairStates[idx];
      // k is 0 when only one look is shown; otherwise it is the rounded blend.
      float k = blend >= 1.0F ? 0.0F : blend;
      // Poses are rebuilt only when an input changes, which keeps per-frame cost low.
      if (!state.matchesInputs(hFrom, hTo, k, sFrom, sTo)) {
        state.updatePoses(hFrom, hTo, k, sFrom, sTo);
      }
      Hair h = new Hair();
      h.state = state;
      // A forced colour wins, then the clone's fixed colour, then the look's own hair colour.
      h.rgbFrom = forceRgb >= 0 ? forceRgb : clone ? 0x120E18 : LOOK_RGB[from];
      h.rgbTo = forceRgb >= 0 ? forceRgb : clone ? 0x120E18 : LOOK_RGB[top];
      return h;
    } catch (Throwable ex) {
      dmzHairOk = false;
      EvsaTec.LOGGER.warn(
          "[Menu] no se pudo usar el pelo de DragonMineZ en la pelea del fondo ({})",
          ex.toString());
      return null;
    }
  }

  /** The hairstyle slot a look uses. */
  private static HairStyleSlot slot(int look) {
    // Only the first, fourth and fifth looks have their own slot; every other look uses the base
    // hairstyle.
    return switch (look) {
      case 1 -> HairStyleSlot.SSJ;
      case 4 -> HairStyleSlot.SSJ2;
      case 5 -> HairStyleSlot.SSJ3;
      default -> HairStyleSlot.BASE;
    };
  }

  /**
   * The preset hairstyle for the slot; SSJ3 falls back to the default SSJ3 preset and SSJ2 to the
   * SSJ one.
   */
  @Nullable
  private static CustomHair hairOf(HairStyleSlot slot) {
    // Missing presets fall back where possible; any other missing slot returns null, and hairFor
    // then draws no hair.
    CustomHair h = HairPresets.get(1, slot);
    if (h != null) {
      return h;
    }
    if (slot == HairStyleSlot.SSJ3) {
      return HairPresets.getDefaultSsj3();
    }
    return slot == HairStyleSlot.SSJ2 ? HairPresets.get(1, HairStyleSlot.SSJ) : null;
  }

  private static void emitHair(GuiGraphics g, PoseStack ps, Hair hair, RenderType type,
      int overlay, float alpha) {
    // Flat-path hair is emitted into the GUI buffer source, sharing the hair on/off flag with the
    // 3D path.
    if (!dmzHairOk) {
      return;
    }
    try {
      if (hairBuilder == null) {
        hairBuilder = new HairMeshBuilder();
      }
      VertexConsumer vc = g.m_280091_().m_6299_(type);
      hairBuilder.emit(vc, ps.m_85850_().m_252922_(), ps.m_85850_().m_252943_(), hair.state,
          false, hair.rgbFrom, hair.rgbTo, true, true, 0xF000F0,
          overlay, Mth.m_14036_(alpha, 0.0F, 1.0F), false, null, null, null);
    } catch (Throwable ex) {
      dmzHairOk = false;
      EvsaTec.LOGGER.warn(
          "[Menu] no se pudo dibujar el pelo de DragonMineZ en la pelea del fondo ({})",
          ex.toString());
    }
  }

  /**
   * Flat-path DragonMineZ aura: a screen-space billboard anchored at the projected feet.
   */
  private static void dmzAura(GuiGraphics g, View v, St st, int kind, float alpha, float time) {
    try {
      ShaderInstance sh = DMZShaders.auraShader;
      if (sh == null) {
        return;
      }
      float[] o = new float[3];
      float[] hd = new float[3];
      if (!v.project(st.x, st.y, st.z, o)) {
        return;
      }
      // The billboard is scaled by pixels per unit at the feet' depth, so auras shrink with
      // distance.
      float k = v.px(o[2]);
      float tilt = 0.0F;
      Vector3f head = tip(st, 0);
      if (v.project(head, hd)) {
        // Tilts the billboard to follow the projected line from feet to head; a head straight
        // above gives 0.
        tilt = (float) Math.atan2(hd[0] - o[0], -(hd[1] - o[1]));
      }
      // Projection × modelview × the GUI pose, then the billboard anchor, scale and tilt.
      Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix())
          .mul(RenderSystem.getModelViewMatrix())
          .mul(g.m_280168_().m_85850_().m_252922_())
          .translate(o[0], o[1], 500.0F - o[2] * 10.0F)
          .mul(new Matrix4f().scaling(k, -k, 10.0F))
          .rotateZ(-tilt);
      // A base layer plus a fainter extra layer on top.
      drawDmzLayer(sh, proj, DMZ_TYPE[kind], DMZ_COLOR[kind], 1, alpha, time);
      drawDmzLayer(sh, proj, DMZ_EXTRA_TYPE[kind], DMZ_EXTRA_COLOR[kind], 2, alpha * 0.55F, time);
      VertexBuffer.m_85931_();
      sh.m_173362_();
    } catch (Throwable ex) {
      dmzAuraOk = false;
      EvsaTec.LOGGER.warn(
          "[Menu] no se pudo dibujar el aura de DragonMineZ en la pelea del fondo ({}): se usa la"
          + " del menu", ex.toString());
    }
  }

  /**
   * One DragonMineZ aura layer: the {@code <type>_aura.png} texture on the mod's billboard quad,
   * then the {@code sparking_effects} texture on a smaller, gently pulsing copy of it.
   */
  private static void drawDmzLayer(ShaderInstance sh, Matrix4f proj, String type, int rgb,
      int layerId, float alpha, float time) {
    // The texture path is built from the kind's type string, and the sparking texture is shared by
    // every kind.
    ResourceLocation tex =
        new ResourceLocation("dragonminez", "textures/entity/races/aura/" + type + "_aura.png");
    ResourceLocation spark = new ResourceLocation("dragonminez",
        "textures/entity/races/aura/sparking_effects.png");

    // Layer 1 scales by 2.31 × 1.15 ≈ 2.66 and layer 2 by 2.31 × 1.3 ≈ 3.00, so the extra layer
    // surrounds the main one.
    float layer = 1.0F + layerId * 0.15F;
    float scale = 2.31F * layer;
    // Each layer gets its own speed offset so the two animate out of step.
    float speed = time * 10.0F + layerId * 1.7F;
    float[] color = {((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F,
        (rgb & 0xFF) / 255.0F};

    VertexBuffer vb = AuraMeshFactory.getBillboardQuad();

    sh.m_173356_("speed").m_5985_(speed);
    sh.m_173356_("ProjMat").m_5679_(proj);
    sh.m_173356_("bloomMode").m_5985_(0.0F);
    AuraRenderer.applyAuraColors(sh, color);

    PoseStack ps = new PoseStack();
    ps.m_252880_(0.0F, 0.05F, 0.0F);
    ps.m_85841_(scale, scale, scale);
    ps.m_252880_(0.0F, 0.7F, 0.0F);
    sh.m_173356_("alp1").m_5985_(alpha);
    sh.m_173356_("modelMatrix").m_5679_(ps.m_85850_().m_252922_());
    RenderType rt = AuraRenderer.auraType(tex);
    AuraRenderer.customSetup(rt, tex, sh);
    // Depth writes are turned off before each layer, so overlapping auras blend instead of hiding
    // each other.
    RenderSystem.depthMask(false);
    vb.m_85921_();
    vb.m_253207_(ps.m_85850_().m_252922_(), proj, sh);
    AuraRenderer.customClear(rt);

    // The sparking layer: a squashed, pulsing copy of the quad.
    float pulse = 1.0F + Mth.m_14031_(time * 4.0F) * 0.05F;
    ps.m_85841_(0.8F * pulse, 0.65F * pulse, 0.8F * pulse);
    ps.m_252880_(0.0F, -0.25F, 0.0F);
    RenderType rt2 = AuraRenderer.auraType(spark);
    AuraRenderer.customSetup(rt2, spark, sh);
    RenderSystem.depthMask(false);
    sh.m_173356_("alp1").m_5985_(alpha * 0.8F);
    sh.m_173356_("modelMatrix").m_5679_(ps.m_85850_().m_252922_());
    vb.m_85921_();
    vb.m_253207_(ps.m_85850_().m_252922_(), proj, sh);
    AuraRenderer.customClear(rt2);
  }

  /**
   * Covers the whole frame with one colour at the given opacity.
   */
  private static void fill(GuiGraphics g, float w, float h, int rgb, float a) {
    BufferBuilder b = TitleArt.begin(g, VertexFormat.Mode.QUADS, false);
    Matrix4f m = g.m_280168_().m_85850_().m_252922_();
    TitleArt.v(b, m, 0, 0, rgb, a);
    TitleArt.v(b, m, 0, h, rgb, a);
    TitleArt.v(b, m, w, h, rgb, a);
    TitleArt.v(b, m, w, 0, rgb, a);
    TitleArt.end(b);
  }

  /** Switches the title textures to bilinear filtering, once. */
  private static void smoothTextures() {
    // The flag is set before trying, so a failure is never retried.
    if (smoothed) {
      return;
    }
    smoothed = true;
    try {
      for (ResourceLocation r : new ResourceLocation[] {TitleArt.GLOW, TitleArt.NEBULA,
          TitleArt.GALAXY, TitleArt.FLARE}) {
        Minecraft.m_91087_().m_91097_().m_118506_(r).m_117960_(true, false);
      }
    } catch (RuntimeException ignored) {
      // purely cosmetic filtering; a failure just leaves the textures as they were
    }
  }

  /**
   * View depth of the point one block above the fighter's position, or 0 when it doesn't project.
   */
  private static float depthOf(View v, St st) {
    // Returns 0 when the point does not project; drawFlat then treats that fighter as nearest.
    float[] o = new float[3];
    return v.project(st.x, st.y + 1.0F, st.z, o) ? o[2] : 0.0F;
  }

  /** The ten per-kind aura opacities of a combatant at script time {@code t}, clamped at zero. */
  private static float[] auras(Script s, int who, float t) {
    // Negative track values are clamped to 0, so every aura strength read elsewhere is
    // non-negative.
    float[] out = new float[10];
    for (int k = 0; k < 10; k++) {
      out[k] = Math.max(0.0F, track(s.aura[who][k], t, 0.0F));
    }
    return out;
  }

  /**
   * The camera shake at script time {@code t}: the shake track, raised by every hit of power 0.8
   * or more landed within the last 0.35 s (stronger hits shake harder).
   */
  private static float shakeAt(Script s, float t) {
    float v = track(s.shake, t, 0.0F);
    for (Hit hit : s.hits) {
      float age = t - hit.t;
      if (age >= 0 && age < 0.35F && hit.power >= 0.8F) {
        // A hit shakes at power/2, capped at 1, fading over 0.35 s. Power 1.2 at 0.1 s gives about
        // 0.43.
        v = Math.max(v, Math.min(1.0F, hit.power / 2.0f) * (1 - age / 0.35F));
      }
    }
    return v;
  }

  /**
   * Impact-frame phase at script time {@code t}: 0 or 1, alternating every 0.04 s during the first
   * 0.12 s after a hit of power 2.0 or more, otherwise -1. Off when the configured strength is
   * below 0.35.
   */
  private static int impactFrame(Script s, float t) {
    // A configured strength below 0.35 turns impact frames off completely.
    if (GalaxyConfig.client().impactFrameStrength < 0.35F) {
      return -1;
    }
    for (Hit hit : s.hits) {
      float age = t - hit.t;
      if (hit.power >= 2.0F && age >= 0.0F && age < 0.12F) {
        // For 0.12 s after a hit of power 2 or more, the phase flips every 0.04 s: age 0.05 gives
        // 1. The first such hit in time order wins.
        return (int) (age / 0.04F) % 2;
      }
    }
    return -1;
  }

  /**
   * The atlas sprite a block face shows: the first baked quad on that side, or the model's particle
   * sprite when there is none.
   */
  private static TextureAtlasSprite sprite(BlockState st, Direction d) {
    BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(st);
    // Re-seeded before each query, so models with several quads always pick the same one.
    RANDOM.m_188584_(42L);
    List<BakedQuad> q = model.m_213637_(st, d, RANDOM);
    // Falls back to the particle sprite when the model has no quad on that side.
    return q.isEmpty() ? model.m_6160_() : q.get(0).m_173410_();
  }

  /**
   * Built once from the arena blocks. A sprite lookup is cached per block state and side.
   */
  private static List<Face> arenaFaces() {
    if (arenaFaces != null) {
      return arenaFaces;
    }
    List<Face> out = new ArrayList<>();
    Map<BlockState, TextureAtlasSprite[]> cache = new HashMap<>();
    for (Block b : arena()) {
      TextureAtlasSprite[] sprites = cache.computeIfAbsent(b.state(),
          st -> new TextureAtlasSprite[6]);
      for (Direction d : Direction.values()) {
        if ((b.faces() & (1 << d.ordinal())) == 0) {
          continue;
        }
        if (sprites[d.ordinal()] == null) {
          sprites[d.ordinal()] = sprite(b.state(), d);
        }
        TextureAtlasSprite sp = sprites[d.ordinal()];
        Face f = new Face();
        corners(f.c, b.x(), b.y(), b.z(), d);
        f.nx = d.m_122429_();
        f.ny = d.m_122430_();
        f.nz = d.m_122431_();
        // The face centre is the block centre moved half a block along the normal.
        f.cx = b.x() + 0.5F + f.nx * 0.5F;
        f.cy = b.y() + 0.5F + f.ny * 0.5F;
        f.cz = b.z() + 0.5F + f.nz * 0.5F;
        f.sprite = sp;
        // Directional shading multiplied by the block's tint. The flat path's drawFaces uses
        // shade, while the 3D path uses tint alone and lets the lights shade.
        f.shade = shade(d) * b.tint();
        f.tint = b.tint();
        out.add(f);
      }
    }
    arenaFaces = out;
    return out;
  }

  /**
   * Top faces are brightest and bottom faces darkest; the north and south sides are lighter than
   * east and west.
   */
  private static float shade(Direction d) {
    return switch (d) {
      case UP -> 1.0F;
      case DOWN -> 0.5F;
      case NORTH, SOUTH -> 0.8F;
      default -> 0.62F;
    };
  }

  /**
   * Corner order for each side sets the winding and texture orientation that faceQuad and
   * drawFaces rely on.
   */
  private static void corners(float[] c, float x, float y, float z, Direction d) {
    float[] v =
        switch (d) {
          case UP ->
            new float[] {x, y + 1, z, x, y + 1, z + 1, x + 1, y + 1, z + 1, x + 1, y + 1, z};
          case DOWN ->
            new float[] {x, y, z + 1, x, y, z, x + 1, y, z, x + 1, y, z + 1};
          case NORTH ->
            new float[] {x + 1, y + 1, z, x + 1, y, z, x, y, z, x, y + 1, z};
          case SOUTH ->
            new float[] {x, y + 1, z + 1, x, y, z + 1, x + 1, y, z + 1, x + 1, y + 1, z + 1};
          case WEST ->
            new float[] {x, y + 1, z, x, y, z, x, y, z + 1, x, y + 1, z + 1};
          default -> // EAST
            new float[] {x + 1, y + 1, z + 1, x + 1, y, z + 1, x + 1, y, z, x + 1, y + 1, z};
        };
    System.arraycopy(v, 0, c, 0, 12);
  }

  /**
   * The frame's camera-facing arena faces + debris, projected and depth-sorted far→near.
   */
  private static List<Face> visibleFaces(View v, Script s, float t, St p, St e) {
    // Faces are kept when they face the camera and either their centre or any corner projects, so
    // faces cut by the edge of the view are not lost.
    List<Face> out = new ArrayList<>();
    float[] o = new float[3];
    for (Face f : arenaFaces()) {
      if (f.nx * (v.ex - f.cx) + f.ny * (v.ey - f.cy) + f.nz * (v.ez - f.cz) <= 0.0F) {
        continue;
      }
      if (!v.project(f.cx, f.cy, f.cz, o)) {
        boolean any = false;
        for (int k = 0; k < 4 && !any; k++) {
          any = v.project(f.c[k * 3], f.c[k * 3 + 1], f.c[k * 3 + 2], o);
        }
        if (!any) {
          continue;
        }
      }
      // The depth is written onto the shared cached face, replacing last frame's value.
      f.depth = o[2];
      out.add(f);
    }
    for (Face f : debrisFaces(s, t, p, e)) {
      if (f.nx * (v.ex - f.cx) + f.ny * (v.ey - f.cy) + f.nz * (v.ez - f.cz) > 0.0F
          && v.project(f.cx, f.cy, f.cz, o)) {
        f.depth = o[2];
        out.add(f);
      }
    }
    // Sorted far to near, so drawFaces can paint in order and stop at a fighter's depth.
    out.sort((a, b) -> Float.compare(b.depth, a.depth)); // far → near (painter's order)
    return out;
  }

    /**
     * Up to sixteen spinning chunks rise from a centre. No debris is drawn while the strength is
     * 0.01 or less.
     */
    private static List<Face> debrisFaces(Script s, float t, St p, St e) {
        List<Face> out = new ArrayList<>();
        float dv = track(s.debris, t, 0.0F);
        if (dv <= 0.01F) return out;
        // Column 2 is read as a step value: ≥1.5 uses the clash point, ≥0.5 the enemy, and below
        // −0.5 the enemy from 12 s on; otherwise the player.
        float who = stepTrack(s.debris, t, 2, -1.0F);
        float cx;
        float cz;
        if (who >= 1.5F) {
            Vector3f c = clashPoint(s, t, p, e);
            cx = c.x; cz = c.z;
        } else {
            St c = (who >= 0.5F || (who < -0.5F && t >= 12.0F)) ? e : p;
            cx = c.x; cz = c.z;
        }
        // Chunks reach full size at a strength of 0.2.
        float grow = Math.min(1.0F, dv * 5.0F);
        for (int i = 0; i < 16; i++) {
            float ang = h01(i * 5 + 1) * 6.2831855F;
            float rad = 1.6F + 3.2F * h01(i * 7 + 2);
            float bx = cx + Mth.m_14089_(ang) * rad;
            float bz = cz + Mth.m_14031_(ang) * rad;
            // Height grows with strength, from 0.8 to 3.8 blocks times strength, with a gentle bob
            // per chunk.
            float by = dv * (0.8F + 3.0F * h01(i * 11)) + 0.15F * Mth.m_14031_(t * 2.0F + i);
            float sz = (0.25F + 0.30F * h01(i * 13)) * grow;
            BlockState st = (i % 3 == 0 ? Blocks.f_50652_ : i % 3 == 1 ? Blocks.f_50069_ : Blocks.f_50334_).m_49966_();

            Matrix4f m = new Matrix4f()
                .translate(bx, by + sz / 2.0F, bz)
                .rotateY((t * 40.0F + i * 30.0F) * 0.017453292F)
                .rotateX((t * 27.0F + i * 50.0F) * 0.017453292F)
                .scale(sz)
                .translate(-0.5F, -0.5F, -0.5F);

            // Each side of a unit cube is moved by the chunk's transform, with the normal rotated
            // to match for culling and shading.
            for (Direction d : Direction.values()) {
                Face f = new Face();
                corners(f.c, 0, 0, 0, d);
                Vector4f q = new Vector4f();
                for (int k = 0; k < 4; k++) {
                    m.transform(q.set(f.c[k * 3], f.c[k * 3 + 1], f.c[k * 3 + 2], 1.0F));
                    f.c[k * 3] = q.x;
                    f.c[k * 3 + 1] = q.y;
                    f.c[k * 3 + 2] = q.z;
                }
                f.cx = (f.c[0] + f.c[6]) / 2.0F;
                f.cy = (f.c[1] + f.c[7]) / 2.0F;
                f.cz = (f.c[2] + f.c[8]) / 2.0F;
                Vector3f n = m.transformDirection(new Vector3f(d.m_122429_(), d.m_122430_(), d.m_122431_())).normalize();
                f.nx = n.x; f.ny = n.y; f.nz = n.z;
                f.sprite = sprite(st, d);
                // Shading brightens faces that point up and darkens those facing sideways or down.
                f.shade = 0.55F + 0.45F * Math.max(0.0F, n.y);
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Returns the value of the last row at or before t, without interpolation; before the first
     * row it returns the first row's value.
     */
    private static float stepTrack(float[][] rows, float t, int col, float dflt) {
        if (rows == null || rows.length == 0 || rows[0].length <= col) return dflt;
        float v = rows[0][col];
        for (float[] r : rows) {
            if (r[0] > t) break;
            if (r.length > col) v = r[col];
        }
        return v;
    }

    private static int drawFaces(GuiGraphics g, View v, List<Face> faces, int from, float minDepth) {
        // Draws from index from while faces are at least minDepth away and returns where it
        // stopped, so drawFlat can interleave fighters.
        if (from >= faces.size() || faces.get(from).depth < minDepth) return from;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = beginTex(g, InventoryMenu.f_39692_, false);
        float[] o = new float[3];
        float[][] grid = new float[25][3];
        boolean[] ok = new boolean[25];
        int i = from;
        for (; i < faces.size(); i++) {
            Face f = faces.get(i);
            if (f.depth < minDepth) break;
            // Fog starts at 16 blocks and reaches its 0.85 cap near 54 blocks; at 38.5 blocks half
            // of the colour is the fog colour.
            float fog = Mth.m_14036_((f.depth - 16.0F) / 45.0F, 0.0F, 0.85F);
            float r = f.shade * (1 - fog) + fog * 0.10F;
            float green = f.shade * (1 - fog) + fog * 0.08F;
            float bl = f.shade * (1 - fog) + fog * 0.20F;
            int rgb = ((int) (Mth.m_14036_(r, 0, 1) * 255) << 16)
                | ((int) (Mth.m_14036_(green, 0, 1) * 255) << 8)
                | (int) (Mth.m_14036_(bl, 0, 1) * 255);
            // nearer faces are subdivided more finely
            int steps = f.depth < 3 ? 4 : f.depth < 6 ? 3 : f.depth < 11 ? 2 : 1;
            for (int a = 0; a <= steps; a++) {
                for (int c = 0; c <= steps; c++) {
                    float u = (float) a / steps;
                    float w = (float) c / steps;
                    float x = lerp4(f.c, 0, u, w);
                    float y = lerp4(f.c, 1, u, w);
                    float z = lerp4(f.c, 2, u, w);
                    int idx = a * (steps + 1) + c;
                    ok[idx] = v.project(x, y, z, o);
                    grid[idx][0] = o[0];
                    grid[idx][1] = o[1];
                }
            }
            TextureAtlasSprite sp = f.sprite;
            for (int a = 0; a < steps; a++) {
                for (int c = 0; c < steps; c++) {
                    int i00 = a * (steps + 1) + c;
                    int i01 = i00 + 1;
                    int i10 = i00 + steps + 1;
                    int i11 = i10 + 1;
                    // A cell with any corner behind the camera is dropped, so no vertex is drawn
                    // mirrored.
                    if (!ok[i00] || !ok[i01] || !ok[i10] || !ok[i11]) continue;
                    float u0 = sp.m_118367_(16.0 * a / steps);
                    float u1 = sp.m_118367_(16.0 * (a + 1) / steps);
                    float v0 = sp.m_118393_(16.0 * c / steps);
                    float v1 = sp.m_118393_(16.0 * (c + 1) / steps);
                    vt(b, m, grid[i00], u0, v0, rgb);
                    vt(b, m, grid[i01], u0, v1, rgb);
                    vt(b, m, grid[i11], u1, v1, rgb);
                    vt(b, m, grid[i10], u1, v0, rgb);
                }
            }
        }
        endTex(b);
        return i;
    }

    /**
     * Bilinear corner blend: w moves along edges 0→1 and 3→2, then u moves between those edges.
     */
    private static float lerp4(float[] c, int k, float u, float w) {
        float l = c[k] + (c[3 + k] - c[k]) * w;
        float rr = c[9 + k] + (c[6 + k] - c[9 + k]) * w;
        return l + (rr - l) * u;
    }

    /**
     * A screen-space vertex at z 0, with the face's fogged colour at full opacity.
     */
    private static void vt(BufferBuilder b, Matrix4f m, float[] p, float u, float v, int rgb) {
        b.m_252986_(m, p[0], p[1], 0).m_7421_(u, v)
            .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255).m_5752_();
    }

    /**
     * The fog start is saved and pushed to infinity so projected models are never fogged;
     * endModels restores it.
     */
    private static void beginModels() {
        Lighting.m_166384_();
        flatFogStart = RenderSystem.getShaderFogStart();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderLights(
            new Vector3f(-0.35F, 0.85F, 0.55F).normalize(),
            new Vector3f(0.55F, 0.25F, 0.60F).normalize());
    }

    /**
     * Ends the batch before restoring fog and lighting, so the models are drawn with the settings
     * they were recorded with.
     */
    private static void endModels(GuiGraphics g) {
        g.m_280091_().m_109911_();
        RenderSystem.setShaderFogStart(flatFogStart);
        Lighting.m_84931_();
        RenderSystem.disableDepthTest();
    }

    /**
     * Poses the shared model from a 24-value pose, six parts at three degrees each, converted to
     * radians.
     */
    private static void apply(PlayerModel<AbstractClientPlayer> m, float[] pose) {
        m.f_102610_ = false;
        m.f_102817_ = false;
        m.f_102609_ = false;
        m.f_102608_ = 0.0F;
        ModelPart[] parts = {m.f_102808_, m.f_102810_, m.f_102811_, m.f_102812_, m.f_102813_, m.f_102814_};
        for (int i = 0; i < 6; i++) {
            ModelPart p = parts[i];
            // Each part is reset first, so no offset from the other fighter's pose remains.
            p.m_233569_();
            p.f_104203_ = pose[i * 3] * 0.017453292F;
            p.f_104204_ = pose[i * 3 + 1] * 0.017453292F;
            p.f_104205_ = pose[i * 3 + 2] * 0.017453292F;
        }
        // The second part's yaw swings the arm pivots around the torso with the same ±5-pixel rule
        // tip() uses.
        float by = m.f_102810_.f_104204_;
        m.f_102811_.f_104200_ = -Mth.m_14089_(by) * 5.0F;
        m.f_102811_.f_104202_ = Mth.m_14031_(by) * 5.0F;
        m.f_102812_.f_104200_ = Mth.m_14089_(by) * 5.0F;
        m.f_102812_.f_104202_ = -Mth.m_14031_(by) * 5.0F;
        m.f_102809_.m_104315_(m.f_102808_);
        m.f_103378_.m_104315_(m.f_102810_);
        m.f_103374_.m_104315_(m.f_102812_);
        m.f_103375_.m_104315_(m.f_102811_);
        m.f_103376_.m_104315_(m.f_102814_);
        m.f_103377_.m_104315_(m.f_102813_);
    }

    private static void model(GuiGraphics g, View v, St st, ResourceLocation tex, boolean thin,
                              RenderType type, float r, float green, float b, float a, int overlay, float scale) {
        model(g, v, st, tex, thin, type, r, green, b, a, overlay, scale, null, null);
    }

    private static void model(GuiGraphics g, View v, St st, ResourceLocation tex, boolean thin,
                              RenderType type, float r, float green, float b, float a, int overlay,
                              float scale, @Nullable Hair hair, @Nullable RenderType hairType) {
        // Flat-path model draw. The body is placed through the GUI pose stack at the fighter's
        // projected centre, so it sits in screen space.
        PlayerModel<AbstractClientPlayer> m = model(thin);
        if (m == null || tex == null) return;
        float ax = st.x;
        float ay = st.y + 1.0F;
        float az = st.z;
        float[] o = new float[3];
        // When the body centre does not project, the whole body is skipped.
        if (!v.project(ax, ay, az, o)) return;
        float k = v.px(o[2]);
        apply(m, st.pose);

        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        try {
            // z = 500 − depth × 10 orders overlapping models by view depth in the GUI depth
            // buffer.
            ps.m_252880_(o[0], o[1], 500.0F - o[2] * 10.0F);
            // The scale turns world units into pixels at the body's depth, with y flipped for
            // screen coordinates.
            ps.m_252931_(new Matrix4f().scaling(k, -k, 10.0F));
            // Applies the camera rotation so the model shows the right side to the camera.
            ps.m_252781_(v.rot);
            ps.m_252880_(st.x - ax, st.y - ay, st.z - az);
            ps.m_252781_(Axis.f_252436_.m_252977_(180.0F - st.yaw));
            ps.m_252880_(0.0F, 1.0F, 0.0F);
            ps.m_252781_(Axis.f_252529_.m_252977_(-st.lean));
            if (scale != 1.0F) ps.m_85841_(scale, scale, scale);
            ps.m_252880_(0.0F, -1.0F, 0.0F);
            ps.m_85841_(-1.0F, -1.0F, 1.0F);
            ps.m_252880_(0.0F, -1.501F, 0.0F);

            BendyBody.render(ps, g.m_280091_().m_6299_(type), m, thin, st.pose,
                15728880, overlay, r, green, b, Mth.m_14036_(a, 0, 1));
            if (hair != null && hairType != null) {
                ps.m_85836_();
                BendyBody.headFrame(ps, m, st.pose);
                ps.m_85841_(-1.0F, -1.0F, 1.0F);
                emitHair(g, ps, hair, hairType, overlay, a);
                ps.m_85849_();
            }
        } finally {
            ps.m_85849_();
        }
    }

    private static void fighter(GuiGraphics g, Script s, View v, float t, St st, int who,
                                @Nullable ResourceLocation tex, boolean thin, boolean clone,
                                float[] aur, float alpha) {
        // Flat-path fighter: optional rim shells, speed ghosts, then the body and hair.
        if (tex == null) return;
        MultiBufferSource.BufferSource buf = g.m_280091_();

        // While the DragonMineZ aura is off, each active kind draws a white model 4% larger in its
        // rim colour behind the body.
        if (!dmzAuraOk) {
            for (int k = 0; k < 10; k++) {
                float a = aur[k] * alpha;
                if (a <= 0.02F) continue;
                int c = AURA_RIM[k];
                float r = ((c >> 16) & 255) / 255.0F;
                float green = ((c >> 8) & 255) / 255.0F;
                float b = (c & 255) / 255.0F;
                float glow = Math.min(1.0F, 0.6F * a);
                model(g, v, st, white(), thin, RenderType.m_110488_(white()),
                    r * glow, green * glow, b * glow, 1.0F, OverlayTexture.f_118083_, 1.04F);
            }
            buf.m_109911_();
        }

        St past = state(s, who, t - 0.03F);
        float speed = (float) Math.sqrt((st.x - past.x) * (st.x - past.x)
            + (st.y - past.y) * (st.y - past.y) + (st.z - past.z) * (st.z - past.z)) / 0.03F;
        // Speed ghosts, as in fighter3D: above 6 blocks per second, three past poses with rising
        // brightness.
        if (speed > 6.0F) {
            int tint = who == 0 ? 10469631 : 9054890;
            float best = 0.0F;
            for (int k = 0; k < 10; k++) {
                if (aur[k] > best) {
                    best = aur[k];
                    tint = AURA_RIM[k];
                }
            }
            float r = ((tint >> 16) & 255) / 255.0F;
            float green = ((tint >> 8) & 255) / 255.0F;
            float b = (tint & 255) / 255.0F;
            for (int i = 3; i >= 1; i--) {
                St gs = state(s, who, t - 0.035F * i);
                float k = (0.40F - 0.10F * i) * alpha;
                model(g, v, gs, tex, thin, RenderType.m_110488_(tex),
                    r * k, green * k, b * k, 1.0F, OverlayTexture.f_118083_, 1.0F);
            }
            buf.m_109911_();
        }

        float fw = hitFlash(s, t, who);
        int overlay = OverlayTexture.m_118093_(OverlayTexture.m_118088_(fw * 0.85F),
            OverlayTexture.m_118096_(false));

        Hair hair = hairFor(who, aur, clone, -1);
        // Hair uses one render type when the fighter is fading and another when fully opaque.
        RenderType hairType = hair == null ? null
            : (alpha < 0.999F ? RenderType.m_110473_(HAIR_TEXTURE) : RenderType.m_110458_(HAIR_TEXTURE));
        if (clone) {
            model(g, v, st, tex, thin, RenderType.m_110473_(tex),
                0.42F, 0.30F, 0.52F, alpha, overlay, 1.0F, hair, hairType);
        } else {
            model(g, v, st, tex, thin, RenderType.m_110473_(tex),
                1.0F, 1.0F, 1.0F, alpha, overlay, 1.0F, hair, hairType);
        }
        buf.m_109911_();
    }

    private static void silhouette(GuiGraphics g, View v, St st, @Nullable ResourceLocation tex,
                                   boolean thin, int imp, float alpha) {
        // Faint fighters get no silhouette.
        if (alpha <= 0.1F) return;
        // clear the depth buffer so the silhouette draws on top
        RenderSystem.clear(256, Minecraft.f_91002_);
        // Compares references with the stored player state to decide whose auras shape the hair.
        int who = (st == lastPlayerState) ? 0 : 1;
        Hair hair = hairFor(who, lastAuras[who], who == 1, imp == 0 ? 0 : 0xFFFFFF);
        if (imp == 0) {
            model(g, v, st, white(), thin, RenderType.m_110473_(white()),
                0, 0, 0, 1.0F, OverlayTexture.f_118083_, 1.0F, hair, RenderType.m_110473_(white()));
        } else {
            model(g, v, st, white(), thin, RenderType.m_110488_(white()),
                1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.f_118083_, 1.0F, hair, RenderType.m_110488_(white()));
        }
        g.m_280091_().m_109911_();
    }

    private static BufferBuilder beginTex(GuiGraphics g, ResourceLocation tex, boolean additive) {
        // Flushes pending GUI drawing, then sets a textured, coloured quad batch that vt() and
        // spr() fill.
        g.m_280262_();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.enableBlend();
        if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        return b;
    }

    /**
     * Draws the batch, then restores culling and the default blend.
     */
    private static void endTex(BufferBuilder b) {
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
    }

    private static void spr(BufferBuilder b, Matrix4f m, float cx, float cy,
                            float w, float h, float rot, int rgb, float a) {
        // Skips invisible or empty quads. Otherwise draws a quad rotated by rot degrees, with the
        // full texture.
        if (a <= 0.003F || w <= 0 || h <= 0) return;
        float cosA = Mth.m_14089_(rot * 0.017453292F);
        float sinA = Mth.m_14031_(rot * 0.017453292F);
        float hw = w / 2.0F;
        float hh = h / 2.0F;
        int r = (rgb >> 16) & 255;
        int green = (rgb >> 8) & 255;
        int bl = rgb & 255;
        int al = Mth.m_14045_((int) (a * 255.0F), 0, 255);
        float[][] corners = {{-hw, -hh, 0, 0}, {-hw, hh, 0, 1}, {hw, hh, 1, 1}, {hw, -hh, 1, 0}};
        for (float[] q : corners) {
            b.m_252986_(m, cx + q[0] * cosA - q[1] * sinA, cy + q[0] * sinA + q[1] * cosA, 0)
                .m_7421_(q[2], q[3]).m_6122_(r, green, bl, al).m_5752_();
        }
    }

    private static void streak(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                               float w0, float w1, int rgb, float a0, float a1) {
        // A quad along a segment, with separate half-widths and opacities at each end; segments
        // shorter than 0.001 pixels are skipped.
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001F) return;
        float nx = -dy / len;
        float ny = dx / len;
        TitleArt.v(b, m, x0 + nx * w0, y0 + ny * w0, rgb, a0);
        TitleArt.v(b, m, x1 + nx * w1, y1 + ny * w1, rgb, a1);
        TitleArt.v(b, m, x1 - nx * w1, y1 - ny * w1, rgb, a1);
        TitleArt.v(b, m, x0 - nx * w0, y0 - ny * w0, rgb, a0);
    }

    // ===== Sky & stars =====
    private static void sky(GuiGraphics gg, View vw, float W, float H, float t) {
        // Everything here projects with the rotation-only sky matrix, so it stays fixed in
        // direction as the camera moves.
        Matrix4f m = gg.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        // Sky gradient: the band follows the horizon projected along the camera's level heading
        // (yaw only), clamped so it stays near the screen.
        float hy = H * 0.55f;
        Vector3f fwd = new Vector3f(0, 0, -1).rotate(new Quaternionf(vw.rot).conjugate());
        fwd.y = 0;
        if (fwd.lengthSquared() > 1.0e-4f) {
            fwd.normalize();
            // The horizon is the projected level forward direction, clamped to between one frame
            // height above and two below the screen.
            if (vw.projectSky(fwd.x, 0.0f, fwd.z, o)) hy = Mth.m_14036_(o[1], -H, 2.0f * H);
        }
        BufferBuilder b = TitleArt.begin(gg, VertexFormat.Mode.QUADS, false);
        // Three gradient bands above, around and below the horizon. Each band skips itself when
        // its bounds collapse.
        vgrad(b, m, 0, Math.min(0, hy - H), W, hy - H * 0.25f, 0x05040F, 0x0C0A22);
        vgrad(b, m, 0, hy - H * 0.25f, W, hy, 0x0C0A22, 0x2A1446);
        vgrad(b, m, 0, hy, W, Math.max(H, hy + H), 0x1A0E30, 0x04030A);
        TitleArt.end(b);

        // Stars on the sky sphere; twinkle is keyed off a per-star seed.
        b = TitleArt.begin(gg, VertexFormat.Mode.QUADS, true);
        // star size scales with the screen height
        float px = Math.max(0.6f, H / 360f);
        for (int i = 0; i < 700; i++) {
            float u = h01(i * 3 + 11), v = h01(i * 7 + 5);
            // acos(2v − 1) spreads stars evenly over the sphere instead of bunching them at the
            // poles.
            float th = u * 6.2831855f, ph = (float) Math.acos(2 * v - 1);
            float dx = Mth.m_14031_(ph) * Mth.m_14089_(th), dy = Mth.m_14089_(ph), dz = Mth.m_14031_(ph) * Mth.m_14031_(th);
            if (!vw.projectSky(dx, dy, dz, o)) continue;
            // Stars off screen are skipped before building their quads.
            if (o[0] < 0 || o[1] < 0 || o[0] > W || o[1] > H) continue;
            // Brightness mixes a fixed per-star level with a twinkle at a per-star rate.
            float br = (0.35f + 0.6f * h01(i * 13)) * (0.75f + 0.25f * Mth.m_14031_(t * (1.5f + h01(i) * 3f) + i));
            float sz = px * (h01(i * 17) > 0.93f ? 1.4f : 0.7f);
            int c = h01(i * 19) > 0.8f ? 0xBFD4FF : (h01(i * 23) > 0.85f ? 0xFFE2C0 : 0xFFFFFF);
            TitleArt.v(b, m, o[0] - sz, o[1] - sz, c, br);
            TitleArt.v(b, m, o[0] - sz, o[1] + sz, c, br);
            TitleArt.v(b, m, o[0] + sz, o[1] + sz, c, br);
            TitleArt.v(b, m, o[0] + sz, o[1] - sz, c, br);
        }
        TitleArt.end(b);

        // Nebula clouds at fixed sky directions, drawn additive.
        // Authored as {dirX,dirY,dirZ, sizeMul, color, alpha}.
        float focal = H / (2f * (float) Math.tan(vw.fov * 0.017453292f / 2f));
        b = beginTex(gg, TitleArt.NEBULA, true);
        float[][] neb = {
            { -0.55f, 0.35f, -0.76f, 1.6f, 0x8A4CFF, 0.55f },  // big purple cloud
            {  0.70f, 0.20f, 0.68f, 1.2f, 0x2A6AFF, 0.45f },   // blue cloud
            {  0.20f, 0.55f, 0.80f, 1.3f, 0xFF6AA0, 0.30f },   // pink cloud
        };
        for (float[] n : neb) {
            Vector3f d = new Vector3f(n[0], n[1], n[2]).normalize();
            if (!vw.projectSky(d.x, d.y, d.z, o)) continue;
            spr(b, m, o[0], o[1], focal * n[3], focal * n[3] * 0.62f, 0f, (int) n[4], n[5]);
        }
        endTex(b);

        // The galaxy sprite at a fixed sky direction, slowly rotating.
        Vector3f gd = new Vector3f(-0.45f, 0.42f, -0.79f).normalize();
        if (vw.projectSky(gd.x, gd.y, gd.z, o)) {
            b = beginTex(gg, TitleArt.GALAXY, true);
            // The galaxy turns 0.6° per second from a starting angle of −24°.
            spr(b, m, o[0], o[1], focal * 0.9f, focal * 0.9f, -24f + t * 0.6f, 0xFFFFFF, 0.85f);
            endTex(b);
        }

        // A planet: atmosphere glow, shaded disc and a thin rim ring.
        Vector3f pd = new Vector3f(0.85f, -0.05f, -0.52f).normalize();
        if (vw.projectSky(pd.x, pd.y, pd.z, o)) {
            // The planet's radius is 22% of the focal length, with a glow, a shaded disc offset
            // toward the upper left and a thin rim.
            float r = focal * 0.22f;
            TitleArt.glow(gg, o[0], o[1], r * 3.2f, 0x4A8AFF, 0.45f); // blue atmosphere
            TitleArt.ring(gg, o[0] - r * 0.25f, o[1] - r * 0.25f, 0, r * 1.0f, 0x5C8AD8, 1f, 0x1C2E58, 1f, false);
            TitleArt.ring(gg, o[0], o[1], r * 0.98f, r * 1.04f, 0x9FC8FF, 0.7f, 0x9FC8FF, 0f, true);
        }
    }
    private static void vgrad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, int c0, int c1) {
        // A vertical gradient quad; nothing is drawn when the band has no height.
        if (y1 <= y0) return;
        TitleArt.v(b, m, x0, y0, c0, 1f); TitleArt.v(b, m, x0, y1, c1, 1f);
        TitleArt.v(b, m, x1, y1, c1, 1f); TitleArt.v(b, m, x1, y0, c0, 1f);
    }

    /**
     * The back layer adds a halo, dense flames and the bolts and embers; the front layer adds only
     * a few flames.
     */
    private static void auraBack(GuiGraphics gg, View vw, St st, float[] aur, float alpha, float t, int seed) { auraLayer(gg, vw, st, aur, alpha, t, seed, false); }
    private static void auraFront(GuiGraphics gg, View vw, St st, float[] aur, float alpha, float t, int seed) { auraLayer(gg, vw, st, aur, alpha, t, seed, true); }

    private static void auraLayer(GuiGraphics gg, View vw, St st, float[] aur, float alpha, float t, int seed, boolean front) {
        // Flat-path aura flames around a leaning body axis, per active kind.
        if (alpha <= 0.02f) return;
        Matrix4f m = gg.m_280168_().m_85850_().m_252922_();
        Vector3f fwd = forward(st);
        float lean = st.lean * 0.017453292f;
        // The up axis tilts forward with the body's lean, so flames follow a leaning fighter.
        Vector3f up = new Vector3f(fwd).mul(Mth.m_14031_(lean)).add(0, Mth.m_14089_(lean), 0);
        Vector3f side = new Vector3f(fwd).cross(0, 1, 0);
        float[] o = new float[3];
        for (int k = 0; k < 10; k++) {
            float a = aur[k] * alpha;
            if (a <= 0.02f) continue;
            if (k == 3) continue; // the dark aura gets no flames here
            int outer = AURA_OUT[k], inner = AURA_IN[k];
            boolean dark = false;
            // Kinds whose chest point is behind the camera are skipped.
            if (!vw.project(st.x + up.x, st.y + up.y, st.z + up.z, o)) continue;
            float sc = vw.px(o[2]);

            BufferBuilder b = beginTex(gg, TitleArt.GLOW, !dark);
            // soft wide halo (back layer only)
            if (!front) spr(b, m, o[0], o[1] - sc * 0.3f, sc * 2.4f, sc * 4.0f, 0f,
                    dark ? 0x12041A : outer, (dark ? 0.55f : 0.32f) * Math.min(a, 1.3f));

            int n = front ? 10 : 34;                       // front layer = sparse flames
            // Kinds in family 1 rise at 0.8 cycles per second instead of 1.5.
            float spd = (FAMILY[k] == 1 ? 0.8f : 1.5f);     // line family rises slower
            for (int i = 0; i < n; i++) {
                float hh = h01(i * 17 + (front ? 5 : 0) + seed);
                float ph = (t * spd * (0.75f + 0.5f * h01(i * 31 + seed)) + hh) % 1f;
                // Flames are spread along two blocks of the body axis, across the shoulders and a
                // little in depth.
                float along = 0.05f + 1.95f * h01(i * 13 + 7 + seed);
                float sd = (h01(i * 5 + 1 + seed) - 0.5f) * (front ? 0.6f : 0.95f);
                float dep = (h01(i * 29 + seed) - 0.5f) * 0.5f;                 // depth-within-model scatter
                float qx = st.x + up.x * along + side.x * sd + fwd.x * dep;
                float qy = st.y + up.y * along + ph * 0.9f;
                float qz = st.z + up.z * along + side.z * sd + fwd.z * dep;
                if (!vw.project(qx, qy, qz, o)) continue;
                float s2 = vw.px(o[2]);
                // tapered flame that shrinks as it rises
                float r = s2 * (0.20f + 0.12f * h01(i * 23 + 3 + seed)) * (1f - ph * 0.55f) * (0.7f + 0.3f * Math.min(a, 1.3f));
                float al = a * Mth.m_14031_(ph * 3.1415927f) * (front ? 0.22f : (dark ? 0.60f : 0.50f)); // fades in and out over its rise
                int col = dark ? ((i % 3 == 0) ? 0x2A0A36 : 0x0E0414) : ((i % 4 == 0) ? inner : outer);
                spr(b, m, o[0], o[1] - r * 0.15f, r * 1.15f, r * 2.5f,
                        Mth.m_14031_(t * 3f + i) * 8f, col, Math.min(1f, al));
            }
            endTex(b);
            // Only the back layer adds the bolts and embers.
            if (!front) auraExtra(gg, vw, st, k, a, t, seed, side, fwd, sc);
        }
    }

    /** Draws only the per-aura extras (bolts and ember motes), sized from the fighter's chest. */
    private static void auraExtras(GuiGraphics gg, View vw, St st, float[] aur, float alpha, float t, int seed) {
        // The bolts and embers alone, sized from the chest's projection; the cine path uses them
        // after grading.
        if (alpha <= 0.02f) return;
        Vector3f fwd = forward(st);
        Vector3f side = new Vector3f(fwd).cross(0, 1, 0);
        float[] o = new float[3];
        if (!vw.project(st.x, st.y + 1.0f, st.z, o)) return;
        float sc = vw.px(o[2]);
        for (int k = 0; k < 10; k++) {
            float a = aur[k] * alpha;
            if (a <= 0.02f || k == 3) continue; // dark aura has no extras
            auraExtra(gg, vw, st, k, a, t, seed, side, fwd, sc);
        }
    }

    /** One aura's additive bolts and ember motes, batched in a single draw. */
    private static void auraExtra(GuiGraphics gg, View vw, St st, int k, float a, float t, int seed,
                                   Vector3f side, Vector3f fwd, float sc) {
        // Bolts and embers for one kind, all in one additive batch.
        Matrix4f m = gg.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        int inner = AURA_IN[k]; boolean dark = k == 3;
        // ONE additive quad batch for every extra — bolts and sparks are many tiny streaks/quads
        BufferBuilder c = TitleArt.begin(gg, VertexFormat.Mode.QUADS, true);
        // jagged lightning bolts for the fire family and aura 4
        if (FAMILY[k] == 0 || k == 4) {
            // Bolts reshuffle nine times per second. Kind 6 gets four, kind 5 three, and others
            // two; each is skipped 45% of the time.
            int slot = (int) (t * 9f);
            int bolts = (k == 6) ? 4 : (k == 5) ? 3 : 2;                 // more bolts for auras 5 and 6
            for (int j = 0; j < bolts; j++) {
                if (h01(slot * 7 + j * 13 + seed) < 0.45f) continue; // frequency: arcs flicker on/off, fast
                float bx = st.x + side.x * (h01(slot * 3 + j) - 0.5f) * 1.0f, by = st.y + 0.30f + 1.6f * h01(slot * 5 + j), bz = st.z + side.z * (h01(slot * 3 + j) - 0.5f) * 1.0f;
                float lx = 0, ly = 0; boolean have = false;
                for (int q = 0; q < 6; q++) {                            // short jagged bolts
                    float jx = bx + (h01(slot * 11 + q * 3 + j) - 0.5f) * 0.5f;
                    float jy = by - q * 0.12f;
                    float jz = bz + (h01(slot * 17 + q * 5 + j) - 0.5f) * 0.5f;
                    // A point behind the camera breaks the bolt, and the next visible point starts
                    // a fresh segment.
                    if (!vw.project(jx, jy, jz, o)) { have = false; continue; }
                    if (have) streak(c, m, lx, ly, o[0], o[1], Math.max(0.5f, sc * 0.02f), Math.max(0.5f, sc * 0.02f), 0xCFEFFF, 0.9f * a, 0.9f * a);  // thin streaks
                    lx = o[0]; ly = o[1]; have = true;
                }
            }
        }
        // ember motes drifting upward (larger for the line family)
        if (FAMILY[k] == 1 || FAMILY[k] == 2 || FAMILY[k] == 0) {
            for (int j = 0; j < 12; j++) {
                // Embers rise 2.6 blocks per cycle at their own speed and fade in and out along
                // the way.
                float ph = (t * (0.35f + 0.4f * h01(j * 3 + seed)) + h01(j * 7 + seed)) % 1f;
                float qx = st.x + side.x * (h01(j * 11 + seed) - 0.5f) * 1.6f + fwd.x * (h01(j * 13) - 0.5f) * 0.8f;
                float qy = st.y + 0.1f + ph * 2.6f;
                float qz = st.z + side.z * (h01(j * 11 + seed) - 0.5f) * 1.6f + fwd.z * (h01(j * 13) - 0.5f) * 0.8f;
                if (!vw.project(qx, qy, qz, o)) continue;
                float r = vw.px(o[2]) * (FAMILY[k] == 1 ? 0.035f : 0.025f);
                float al = a * Mth.m_14031_(ph * 3.1415927f);
                int col = EMBER_RGB[k];
                TitleArt.v(c, m, o[0] - r, o[1] - r * 2, col, al); TitleArt.v(c, m, o[0] - r, o[1] + r * 2, col, al);
                TitleArt.v(c, m, o[0] + r, o[1] + r * 2, col, al); TitleArt.v(c, m, o[0] + r, o[1] - r * 2, col, al);
            }
        }
        TitleArt.end(c); // single additive batch for all bolts + sparks above
    }

    /** Faint glow around the upper body, driven by aur[3]. */
    private static void cloneHalo(GuiGraphics gg, View vw, St st, float[] aur, float alpha) {
        // Glow from kind 3, capped at 1.6 before opacity. Two layered glows centre on the chest.
        float a = Math.min(1.6f, aur[3]) * alpha;
        if (a <= 0.02f) return;
        float[] o = new float[3];
        if (!vw.project(st.x, st.y + 1.0f, st.z, o)) return;
        float r = vw.px(o[2]);
        TitleArt.glow(gg, o[0], o[1], r * 1.6f, 0x5A1890, 0.30f * a); // dark-purple glow
        TitleArt.glow(gg, o[0], o[1] + r * 0.15f, r * 1.0f, 0x9A1C4C, 0.16f * a);
    }

    /** Red eye glow just in front of the head. */
    private static void eyes(GuiGraphics gg, View vw, St e, float alpha) {
        // The flat rival eyes sit at the head tip, pushed 0.26 blocks forward along the facing.
        Vector3f head = tip(e, 0).add(forward(e).mul(0.26f));
        float[] o = new float[3];
        if (!vw.project(head, o)) return;
        float r = vw.px(o[2]);
        BufferBuilder b = beginTex(gg, TitleArt.GLOW, true);
        Matrix4f m = gg.m_280168_().m_85850_().m_252922_();
        spr(b, m, o[0], o[1], r * 0.42f, r * 0.42f, 0, 0xFF2040, 0.95f * alpha); // red eyes
        spr(b, m, o[0], o[1], r * 0.14f, r * 0.14f, 0, 0xFFD0D0, alpha);
        endTex(b);
    }

    // ===== Ki trails (swing arcs) — additive streaks behind fast-moving limbs =====
    private static void trails(GuiGraphics gg, Script s, View vw, float t, St st, int who, float[] aur) {
        // Trail colour starts per fighter and switches to the strongest aura's inner colour other
        // than kind 3.
        Matrix4f m = gg.m_280168_().m_85850_().m_252922_();
        int col = (who == 0) ? 0xFFFFFF : 0xFF5A8A;
        // trail colour follows the strongest aura other than aur[3]; a white inner colour
        // falls back to that aura's rim colour
        { float best = 0;
          for (int k = 0; k < 10; k++) if (aur[k] > best && k != 3) {
              best = aur[k];
              col = (AURA_IN[k] != 0xFFFFFF) ? AURA_IN[k] : AURA_RIM[k];
          } }
        BufferBuilder b = TitleArt.begin(gg, VertexFormat.Mode.QUADS, true);
        float[][] pts = new float[6][3]; boolean[] ok = new boolean[6];
        // Limbs 2 to 5 each sample six past tips 0.014 s apart.
        for (int limb = 2; limb <= 5; limb++) { // hands + feet
            float len = 0; Vector3f prev = null;
            for (int i = 0; i < 6; i++) {
                St ps = (i == 0) ? st : state(s, who, t - i * 0.014f);
                Vector3f tp = tip(ps, limb);
                if (prev != null) len += prev.distance(tp);
                prev = tp;
                ok[i] = vw.project(tp, pts[i]);
            }
            // A trail shows only when the tip covered at least 0.55 blocks over those 0.07 s,
            // about 7.9 blocks per second; strength reaches 1 at 1.15 blocks.
            if (len < 0.55f) continue; // only if fast enough
            float k = Math.min(1f, (len - 0.55f) / 0.6f);
            for (int i = 0; i < 5; i++) {
                if (!ok[i] || !ok[i + 1]) continue;
                // Width and opacity taper toward the oldest sample.
                float w0 = vw.px(pts[i][2]) * 0.07f * (1f - i / 5f), w1 = vw.px(pts[i + 1][2]) * 0.07f * (1f - (i + 1) / 5f);
                streak(b, m, pts[i][0], pts[i][1], pts[i + 1][0], pts[i + 1][1], w0, w1, col, 0.6f * k * (1f - i / 5f), 0.6f * k * (1f - (i + 1) / 5f));
            }
        }
        TitleArt.end(b);
    }

    private static boolean dmzBurst(GuiGraphics gg, View vw, float[] o, float size, float p,
                                    float seed, float dirAngle, int c1, int c2) {
        // Flat-path DragonMineZ burst at a projected point; false tells the caller to draw its
        // own.
        if (!dmzBurstOk) return false;
        try {
            ShaderInstance sh = DMZShaders.impactBurstShader;
            if (sh == null) return false;
            float k = vw.px(o[2]);
            // Screen-space transform: GUI pose, moved to the point, scaled by the view's pixel size
            // with y flipped.
            Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix())
                    .mul(RenderSystem.getModelViewMatrix())
                    .mul(gg.m_280168_().m_85850_().m_252922_())
                    .translate(o[0], o[1], 0f)
                    .mul(new Matrix4f().scaling(k, -k, 1f));
            // The burst size is in the shader's own units, applied before the screen-space
            // transform.
            Matrix4f model = new Matrix4f().scaling(size); // local burst-quad scale (shader units)

            gg.m_280262_();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.enableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> sh);

            sh.m_173356_("ProjMat").m_5679_(proj);
            sh.m_173356_("modelMatrix").m_5679_(model);
            sh.m_173356_("progress").m_5985_(Mth.m_14036_(p, 0f, 1f));
            sh.m_173356_("seed").m_5985_(seed);
            sh.m_173356_("dirAngle").m_5985_(dirAngle);
            sh.m_173356_("dirStrength").m_5985_(0.6f);
            sh.m_173356_("twoTone").m_5985_(1.0f);
            sh.m_173356_("color1").m_5889_(((c1 >> 16) & 255) / 255f, ((c1 >> 8) & 255) / 255f, (c1 & 255) / 255f);
            sh.m_173356_("color2").m_5889_(((c2 >> 16) & 255) / 255f, ((c2 >> 8) & 255) / 255f, (c2 & 255) / 255f);

            VertexBuffer vb = AuraMeshFactory.getBillboardQuad();
            vb.m_85921_();
            vb.m_253207_(model, proj, sh);
            VertexBuffer.m_85931_();

            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            return true;
        } catch (Throwable t) {
            dmzBurstOk = false;
            EvsaTec.LOGGER.warn("[Menu] no se pudo usar el estallido de golpe de DragonMineZ ({}): se usa el del menu", t.toString());
            return false;
        }
    }

    /** Bursts at the point a strike lands, pointing at the foe for limb strikes. */
    private static void hits(GuiGraphics g, Script s, View v, float t) {
        // Flat hit bursts. DragonMineZ's shader is used when possible; otherwise glows, streaks,
        // sparks and a ring are drawn.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        float[] to = new float[3];
        for (Hit hit : s.hits) {
            float age = t - hit.t;
            float dur = hit.power >= 1f ? 0.45f : 0.18f;
            if (age < 0 || age >= dur) {
                continue;
            }
            if (!v.project(hitPos(s, hit), o)) {
                continue;
            }
            // The opponent's pose at the hit time gives the burst direction.
            St other = state(s, 1 - hit.who, hit.t);
            // aim the burst toward the other fighter
            float dir = 0f;
            if (hit.at == null && hit.limb != 1 && v.project(other.x, other.y + 1f, other.z, to)) {
                dir = (float) Math.atan2(-(to[1] - o[1]), to[0] - o[0]);
            }
            int c2 = hit.color == 0xFFFFFF ? 0xA8D8FF : 0xFFFFFF;
            float size = hit.power < 1f ? 0.45f + 0.25f * hit.power : 0.7f + 0.45f * hit.power;
            if (dmzBurst(g, v, o, size, age / dur, hit.t * 13f, dir, hit.color, c2)) {
                continue;
            }
            float x = o[0];
            float y = o[1];
            float k = age / dur;
            float sz = v.px(o[2]) * 0.30f * (0.5f + 0.5f * hit.power);
            // A bright flash for the first 0.15 s, growing as it fades.
            if (age < 0.15f) { // bright flash right after contact
                float f = 1f - age / 0.15f;
                TitleArt.glow(g, x, y, sz * (3f + 4f * age / 0.15f), hit.color, 0.9f * f);
                TitleArt.glow(g, x, y, sz * 1.2f, 0xFFFFFF, f);
                TitleArt.flare(g, x, y, sz * 4.5f * (0.6f + 0.4f * f), hit.t * 97f, 0xFFFFFF, 0.9f * f);
            }
            var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            // Light hits get five rays; heavy ones get 8 plus four per power, so power 2 gives 16.
            int n = hit.power < 1f ? 5 : 8 + (int) (hit.power * 4);
            for (int i = 0; i < n; i++) {
                float ang = TitleFight.h01(i * 7 + (int) (hit.t * 100)) * 6.2831855f;
                float r0 = sz * (0.3f + k * 1.2f);
                float r1 = r0 + sz * (1f + hit.power) * (1f - k);
                streak(b, m, x + Mth.m_14089_(ang) * r0, y + Mth.m_14031_(ang) * r0,
                        x + Mth.m_14089_(ang) * r1, y + Mth.m_14031_(ang) * r1, sz * 0.06f, 0, 0xFFFFFF,
                        0.9f * (1f - k), 0f);
            }
            // Heavy hits also throw ten sparks that fall as they spread.
            if (hit.power >= 1f) { // heavy hits: flying sparks
                for (int i = 0; i < 10; i++) {
                    float ang = TitleFight.h01(i * 13 + (int) (hit.t * 77)) * 6.2831855f;
                    float dist = sz * (0.5f + 3.5f * k * (0.5f + TitleFight.h01(i * 3)));
                    float sx = x + Mth.m_14089_(ang) * dist;
                    float sy = y + Mth.m_14031_(ang) * dist + k * k * sz * 1.5f;
                    float r = sz * 0.05f * (1f - k);
                    TitleArt.v(b, m, sx - r, sy - r, hit.color, 1f - k);
                    TitleArt.v(b, m, sx - r, sy + r, hit.color, 1f - k);
                    TitleArt.v(b, m, sx + r, sy + r, hit.color, 1f - k);
                    TitleArt.v(b, m, sx + r, sy - r, hit.color, 1f - k);
                }
            }
            TitleArt.end(b);
            if (hit.power >= 1f) {
                float rr = sz * (0.6f + k * 3f);
                TitleArt.ring(g, x, y, rr * 0.86f, rr, hit.color, 0f, hit.color, 0.8f * (1f - k), true);
            }
        }
    }

    /** Rays radiating from the hit point for a moment after very heavy hits. */
    private static void hitRays(GuiGraphics g, Script s, View v, float t, int color) {
        // Rays only for hits of power 2 or more, during the 0.12 s impact window.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, false);
        for (Hit hit : s.hits) {
            float age = t - hit.t;
            if (hit.power < 2f || age < 0 || age >= 0.12f || !v.project(hitPos(s, hit), o)) {
                continue;
            }
            float sz = v.px(o[2]);
            for (int i = 0; i < 22; i++) {
                float ang = TitleFight.h01(i * 7 + (int) (hit.t * 100)) * 6.2831855f;
                float r0 = sz * (0.3f + 0.4f * TitleFight.h01(i * 3));
                float r1 = sz * (2.5f + 4f * TitleFight.h01(i * 5));
                streak(b, m, o[0] + Mth.m_14089_(ang) * r0, o[1] + Mth.m_14031_(ang) * r0,
                        o[0] + Mth.m_14089_(ang) * r1, o[1] + Mth.m_14031_(ang) * r1, sz * 0.05f, 0, color,
                        1f, 1f);
            }
        }
        TitleArt.end(b);
    }

    /** The cloud and its ring. */
    private static void groundRings(GuiGraphics g, Script s, View v, float t) {
        // Flat shock rings: a broken projected outline plus a dust cloud rising around it.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        float[] prev = new float[3];
        for (Ground gr : s.ground) {
            float age = t - gr.t;
            if (age < 0 || age >= 0.7f) {
                continue;
            }
            float k = age / 0.7f;
            // The same expansion curve as groundRings3D, so both paths grow the ring alike.
            float rad = gr.radius * (0.2f + 0.8f * (1f - (1f - k) * (1f - k) * (1f - k)));
            var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            boolean have = false;
            // A point behind the camera breaks the outline, so no segment crosses the screen.
            for (int j = 0; j <= 48; j++) { // a broken outline in projected ribbons
                float ang = j / 48f * 6.2831855f;
                if (!v.project(gr.x + Mth.m_14089_(ang) * rad, 0.03f, gr.z + Mth.m_14031_(ang) * rad, o)) {
                    have = false;
                    continue;
                }
                if (have) {
                    float wd = Math.max(0.6f, v.px(o[2]) * 0.06f * (1f - k));
                    streak(b, m, prev[0], prev[1], o[0], o[1], wd, wd, gr.color,
                            0.75f * (1f - k), 0.75f * (1f - k));
                }
                System.arraycopy(o, 0, prev, 0, 3);
                have = true;
            }
            TitleArt.end(b);
            var bt = TitleFight.beginTex(g, TitleArt.GLOW, false);
            // Sixteen dust puffs at 90% of the radius rise as the ring ages, in a fixed ground
            // colour.
            for (int j = 0; j < 16; j++) {
                float ang = TitleFight.h01(j * 7 + (int) (gr.t * 10f)) * 6.2831855f;
                if (v.project(gr.x + Mth.m_14089_(ang) * rad * 0.9f, 0.2f + 0.6f * k * TitleFight.h01(j),
                        gr.z + Mth.m_14031_(ang) * rad * 0.9f, o)) {
                    float r = v.px(o[2]) * 0.9f * (0.5f + k);
                    TitleFight.spr(bt, g.m_280168_().m_85850_().m_252922_(), o[0], o[1], r, r * 0.8f, 0f, 0x8A7E70,
                            0.4f * (1f - k));
                }
            }
            TitleFight.endTex(bt);
        }
    }

    /** Glowing ki balls held at a limb, sized by their track. */
    private static void orbs(GuiGraphics g, Script s, View v, float t, St p, St e) {
        // Flat orbs drawn as three layered glows and a turning flare, a quarter block above the
        // limb tip.
        float[] o = new float[3];
        for (Orb orb : s.orbs) {
            if (t < orb.t0 || t > orb.t1) {
                continue;
            }
            St src = orb.who == 0 ? p : e;
            Vector3f at = TitleFight.tip(src, orb.limb).add(0f, 0.25f, 0f);
            if (!v.project(at, o)) {
                continue;
            }
            float r = TitleFight.track(orb.size, t, 0f) * v.px(o[2]) * (1f + 0.08f * Mth.m_14031_(t * 30f));
            // Orbs under 0.2 pixels are skipped.
            if (r <= 0.2f) {
                continue;
            }
            TitleArt.glow(g, o[0], o[1], r * 7f, orb.color, 0.85f);
            TitleArt.glow(g, o[0], o[1], r * 2.6f, 0xFFFFFF, 0.95f);
            TitleArt.flare(g, o[0], o[1], r * 6f, t * 140f, orb.color, 0.7f);
        }
    }

    /** Particles thrown up from a fighter, gathered back in (mode 1), or a low cloud at the feet (mode 2). */
    private static void dust(GuiGraphics g, Script s, View v, float t) {
        // Particles are fired from or gathered into a fighter's pose at one fixed moment.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        for (Dust du : s.dust) {
            if (t < du.t0 || t > du.t1) {
                continue;
            }
            // Normalized time through the dust window, guarded against zero length.
            float u = (t - du.t0) / Math.max(0.01f, du.t1 - du.t0);
            // Gathering uses the pose at the end of the window, where particles land; the other
            // modes use the start.
            St st = TitleFight.state(s, du.who, du.mode == 1 ? du.t1 : du.t0);
            var b = du.mode == 2 ? TitleFight.beginTex(g, TitleArt.GLOW, false)
                    : TitleArt.begin(g, VertexFormat.Mode.QUADS, du.mode != 1);
            int n = du.mode == 2 ? 18 : 60;
            for (int i = 0; i < n; i++) {
                float bx = st.x + (TitleFight.h01(i * 3) - 0.5f) * 0.7f;
                float by = st.y + TitleFight.h01(i * 5) * 1.9f;
                float bz = st.z + (TitleFight.h01(i * 9) - 0.5f) * 0.5f;
                float dl = TitleFight.h01(i * 7) * 0.4f;
                // Each particle starts up to 0.4 of the window late and runs for 0.6 of it.
                float uu = Mth.m_14036_((u - dl) / 0.6f, 0f, 1f);
                if (du.mode == 1) {
                    // Gathering runs the same motion backward, so particles end at their home
                    // positions.
                    uu = 1f - uu; // gather: start flung outward, end gathered at home
                }
                if (uu <= 0f || uu >= 1f) {
                    continue;
                }
                float rise = du.mode == 2 ? 0.5f : 1.6f;
                float qx = bx + (TitleFight.h01(i * 11) - 0.5f) * 1.2f * uu;
                float qy = by * (du.mode == 2 ? 0.3f : 1f) + rise * uu * (0.5f + TitleFight.h01(i * 13));
                float qz = bz + (TitleFight.h01(i * 17) - 0.5f) * 1.2f * uu;
                if (!v.project(qx, qy, qz, o)) {
                    continue;
                }
                // Thrown particles fade as they fly; gathered ones brighten as they arrive.
                float al = du.mode == 1 ? uu : 1f - uu;
                if (du.mode == 2) { // a cloud at the feet that grows as it stands there
                    float r = v.px(o[2]) * (0.4f + 0.6f * uu);
                    spr(b, m, o[0], o[1], r, r * 0.8f, 0f, du.color, 0.45f * al);
                } else {
                    float r = v.px(o[2]) * 0.035f;
                    TitleArt.v(b, m, o[0] - r, o[1] - r, du.color, al);
                    TitleArt.v(b, m, o[0] - r, o[1] + r, du.color, al);
                    TitleArt.v(b, m, o[0] + r, o[1] + r, du.color, al);
                    TitleArt.v(b, m, o[0] + r, o[1] - r, du.color, al);
                }
            }
            if (du.mode == 2) {
                TitleFight.endTex(b);
            } else {
                TitleArt.end(b);
            }
        }
    }

    /** Horizontal streaks where a fighter was just before and just after vanishing. */
    private static void vanish(GuiGraphics g, Script s, View v, float t) {
        // Streaks across the body where the fighter stood 0.01 s before and after the vanish,
        // fading over 0.2 s.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        for (Vanish va : s.vanish) {
            float age = t - va.t;
            if (age < 0 || age >= 0.2f) {
                continue;
            }
            var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            for (float when : new float[]{va.t - 0.01f, va.t + 0.01f}) {
                St st = TitleFight.state(s, va.who, when);
                if (!v.project(st.x, st.y + 1f, st.z, o)) {
                    continue;
                }
                float sc = v.px(o[2]);
                for (int i = 0; i < 7; i++) {
                    // Streak heights spread over about two body heights around the centre, with a
                    // hash seeded by the sample time.
                    float yy = o[1] + (TitleFight.h01(i * 3 + (int) (when * 100)) - 0.5f) * sc * 1.8f;
                    float ln = sc * (0.6f + TitleFight.h01(i)) * (1f - age / 0.2f);
                    streak(b, m, o[0] - ln, yy, o[0] + ln, yy, 0.8f, 0.8f, 0xFFFFFF,
                            0.85f * (1f - age / 0.2f), 0f);
                }
            }
            TitleArt.end(b);
        }
    }

    /** Speed lines across the screen, and focus lines closing in on the player. */
    private static void lines(GuiGraphics g, Script s, View v, float t, St p, float w, float h) {
        // Screen-wide speed lines, then focus lines around the player.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float sp = TitleFight.track(s.speed, t, 0f);
        if (Math.abs(sp) > 0.02f) {
            var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            // The sign of the speed track sets the direction the lines sweep.
            float dir = sp > 0f ? 1f : -1f;
            for (int i = 0; i < 30; i++) {
                float y = h * TitleFight.h01(i * 7);
                // The double modulo keeps the phase in 0..1 when the direction is negative.
                float ph = (((t * (3f + 2f * TitleFight.h01(i)) * dir + TitleFight.h01(i * 3)) % 1f) + 1f) % 1f;
                // Lines start 15% off the left edge and end 15% past the right, so they enter and
                // leave off screen.
                float x = ph * w * 1.3f - w * 0.15f;
                float ln = w * (0.08f + 0.15f * TitleFight.h01(i * 5));
                streak(b, m, x, y, x - ln * dir, y, 0.9f, 0.2f, 0xFFFFFF,
                        0.25f * Math.abs(sp), 0f);
            }
            TitleArt.end(b);
        }
        float fo = TitleFight.track(s.focus, t, 0f);
        float[] o = new float[3];
        if (fo > 0.02f && v.project(p.x, p.y + 1f, p.z, o)) {
            var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            // Focus lines reshuffle 20 times per second.
            int kk = (int) (t * 20f); // re-rolled at low rate, not teleporting every frame
            for (int i = 0; i < 46; i++) {
                float ang = TitleFight.h01(i * 13 + kk * 101) * 6.2831855f;
                float r0 = h * (0.22f + 0.12f * TitleFight.h01(i * 7 + kk));
                float r1 = h * 1.3f;
                streak(b, m, o[0] + Mth.m_14089_(ang) * r1, o[1] + Mth.m_14031_(ang) * r1,
                        o[0] + Mth.m_14089_(ang) * r0, o[1] + Mth.m_14031_(ang) * r0, h * 0.005f, 0, 0xFFFFFF,
                        0.3f * fo, 0f);
            }
            TitleArt.end(b);
        }
    }

    /**
     * Full-frame color flashes that fade out.
     */
    private static void flashes(GuiGraphics g, Script s, float t, float w, float h) {
        for (Flash f : s.flashes) {
            float age = t - f.t;
            if (age < 0 || age >= f.dur) {
                continue;
            }
            // A flash fades linearly from its alpha, drawn at 35% of that alpha.
            float a = f.a * (1f - age / f.dur);
            TitleFight.fill(g, w, h, f.color, a * 0.35f);
        }
    }

    /**
     * Soft background glows drifting slowly across the frame.
     */
    private static void bokeh(GuiGraphics g, float w, float h, float time) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        var b = TitleFight.beginTex(g, TitleArt.GLOW, true);
        for (int i = 0; i < 8; i++) {
            // Each glow drifts at its own speed and wraps around the frame edges.
            float x = ((TitleFight.h01(i * 3) * w + time * 12f * (TitleFight.h01(i) - 0.5f) * 3f) % w + w) % w;
            float y = (((TitleFight.h01(i * 5) * h - time * 8f * TitleFight.h01(i * 2)) % h) + h) % h;
            float r = h * (0.06f + 0.1f * TitleFight.h01(i * 7));
            TitleFight.spr(b, m, x, y, r, r, 0f, i % 3 == 0 ? 0x9FC8FF : 0xFFE0B0, 0.09f);
        }
        TitleFight.endTex(b);
    }

    /** Darkens the sides, the top and the bottom, plus a soft darker lane in the middle. */
    private static void vignette(GuiGraphics g, float w, float h) {
        // The left and right 20% of the frame darken toward the edges.
        TitleArt.hgrad(g, 0, 0, w * 0.2f, h, 0, 0.65f, 0, 0f, false);
        TitleArt.hgrad(g, w * 0.8f, 0, w, h, 0, 0f, 0, 0.65f, false);
        var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, false);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // dark fades at the top and bottom
        TitleArt.v(b, m, 0, 0, 0, 0.55f);
        TitleArt.v(b, m, 0, h * 0.22f, 0, 0f);
        TitleArt.v(b, m, w, h * 0.22f, 0, 0f);
        TitleArt.v(b, m, w, 0, 0, 0.55f);
        TitleArt.v(b, m, 0, h * 0.72f, 0, 0f);
        TitleArt.v(b, m, 0, h, 0, 0.7f);
        TitleArt.v(b, m, w, h, 0, 0.7f);
        TitleArt.v(b, m, w, h * 0.72f, 0, 0f);
        TitleArt.end(b);
        // a soft darker lane in the middle of the frame
        TitleArt.hgrad(g, w * 0.25f, 0f, w * 0.5f, h, 0x06081A, 0f, 0x06081A, 0.38f, false);
        TitleArt.hgrad(g, w * 0.5f, 0f, w * 0.75f, h, 0x06081A, 0.38f, 0x06081A, 0f, false);
    }

    /**
     * Chapter title cards appearing and fading per active timeline window.
     */
    private static void labels(GuiGraphics g, Font font, Script s, float t,
                               float w, float h) {
        for (Label lb : s.labels) {
            if (t < lb.t0 || t > lb.t1) {
                continue;
            }
            // Fades in over 0.4 s and out over the last 0.5 s.
            float la = Math.min(1f, Math.min((t - lb.t0) / 0.4f, (lb.t1 - t) / 0.5f));
            if (la <= 0.01f) {
                continue;
            }
            // Label colour follows the label's key; any key not listed uses a single default.
            int color = switch (lb.key) {
                case "ssj", "ssj2", "ssj3" -> 0xFFD34D;
                case "ssg" -> 0xFF5C5C;
                case "ui" -> 0xD4DEF0;
                case "mui" -> 0xF2F6FF;
                default -> 0xD27CFF;
            };
            // Text size scales with frame height, so the card looks the same at any GUI scale.
            float scale = h * 0.0042f; // title size scaled to the frame height
            Component name = GalaxyUi.bold(TitleText.raw("evsatec.title.fight." + lb.key));
            Component sub = GalaxyUi.medium(
                    TitleText.raw("evsatec.title.fight." + lb.key + "_sub"));
            // half the width of the wider of the two lines
            float half = Math.max(font.m_92852_(name) * scale,
                    font.m_92852_(sub) * h * 0.0022f) / 2f;
            // Centred at 82% of the width, moved left when the wider line would pass the right
            // margin.
            float cx = Math.min(w * 0.82f, w - half - h * 0.03f);
            float ly = h * 0.60f;
            // slides up while fading in, with a glow behind it
            float rise = (1f - la) * h * 0.02f;
            TitleArt.glow(g, cx, ly + h * 0.025f, h * 0.5f, color, 0.16f * la);
            TitleArt.textCentered(g, font, name, cx, ly + rise, scale,
                    TitleArt.alpha(color, la), true);
            TitleArt.textCentered(g, font, sub, cx, ly + h * 0.048f + rise, h * 0.0022f,
                    TitleArt.alpha(0xC9D2EA, la), false);
        }
    }
}
