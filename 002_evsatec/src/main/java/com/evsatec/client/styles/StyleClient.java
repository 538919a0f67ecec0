/*
 * Plays back on the client the styles the server starts on an entity. Each play message becomes a
 * Playback stored in PLAYING under its owner id. The client tick runs the events of every timeline
 * tick once, except particle and sprite events, which emit on every tick until their end.
 * Render-time queries read the same map to report shader strength, lights, body keyframe offsets
 * and camera framing. Hold orders freeze an ultimate at a tick, and orders that arrive before
 * their playback wait in PENDING_HOLD. Title, bar and line events add screen layers that OVERLAY
 * draws. Logging out resets the playback, hold, cull and overlay state.
 */
package com.evsatec.client.styles;

import com.evsatec.EvsaTec;
import com.evsatec.client.BuuRaidClient;
import com.evsatec.client.SceneCamera;
import com.evsatec.client.ZenkaiClient;
import com.evsatec.client.armor3d.A3Forced;
import com.evsatec.client.assetsync.ClientAssets;
import com.evsatec.client.assetsync.ServerSound;
import com.evsatec.client.combos.ComboPuppets;
import com.evsatec.client.fight.DmzAuraForce;
import com.evsatec.client.fight.ImpactFrameFx;
import com.evsatec.client.fx.ElementFx;
import com.evsatec.client.kiweapon.SlashFx;
import com.evsatec.client.kiweapon.SlashRenderer;
import com.evsatec.client.realms.RealmClient;
import com.evsatec.client.snow.SnowFx;
import com.evsatec.client.translate.ServerText;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fight.ImpactFrameS2C;
import com.evsatec.net.BuuRaidFxS2C;
import com.evsatec.styles.PuppetMath;
import com.evsatec.styles.StyleDef;
import com.evsatec.styles.StylePlayS2C;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.math.Axis;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Reproduce en el cliente los estilos que manda el servidor: partículas, cámara,
 * títulos, barras, sonidos, luces y el cuerpo movido por keyframes.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class StyleClient {
    private StyleClient() {}

    /**
     * Key this class passes to every SceneCamera start, frame, shake, active check and stop, so
     * those calls refer to the scene camera opened for styles.
     */
    static final String CAM = "evsatec.style";

    /** Un estilo en curso sobre una entidad. */
    private static final class Playback {
        final int entityId;
        final StyleDef def;
        final String formName;
        final Emitters.Colors cols;
        final RandomSource rnd;
        /**
         * Short version, taken from flag bit 1 of the play message; it uses shortStart/shortTicks
         * and never pauses the shaderpack, moves bodies or opens the camera.
         */
        final boolean brief;
        /**
         * True when the owner is the local player; camera, bars, shake and titles depend on it or
         * on asTarget.
         */
        final boolean self;
        /**
         * Scene orientation fixed when playback starts. Lights, camera offsets and body keyframes
         * are rotated by it, so the scene does not turn with the owner afterwards.
         */
        final float yaw;
        /**
         * Clock value at creation; time() and the client tick measure elapsed ticks from here.
         */
        final float start;
        /**
         * Last timeline tick already run; starting at -1 makes the first client tick run tick 0.
         */
        int lastT = -1;
        /**
         * Last target entity that was found, kept so anchors still resolve when the target is no
         * longer loaded.
         */
        @Nullable Entity targetRef;
        /**
         * Set when the player presses a release key or the camera fails to open; from then on
         * camera and bars events are refused for this playback and the bars are dropped.
         */
        boolean cameraOff;
        /**
         * From flag bit 4; only ultimates accept hold orders.
         */
        boolean ultimate;
        /**
         * Tick at which time() stops advancing; -1 lets it run.
         */
        int limit = -1;
        /**
         * Ticks accumulated past the limit. They are subtracted from elapsed time, so the timeline
         * stays frozen while the clock keeps running.
         */
        float held;
        /**
         * holding marks an active freeze and holdSince marks when it began, used to enforce
         * MAX_HOLD.
         */
        boolean holding;
        float holdSince;
        // -2 = aún sin buscar el blanco en frente
        int target = -2;
        /**
         * True when the local player is the target and the style asks for the target's camera; the
         * local camera, bars, shake and titles then run as if self.
         */
        boolean asTarget;
        final boolean pausePack;
        /**
         * First world position of each light event, keyed by event identity, so a light that does
         * not follow stays where it first appeared.
         */
        final IdentityHashMap<StyleDef.Ev, double[]> lightAt = new IdentityHashMap<>();
        final boolean hasPuppet;
        final boolean hasCamera;

        /**
         * Derives the three capability flags from the event list once, so render queries do not
         * rescan for them.
         */
        Playback(int entityId, StyleDef def, String formName, Emitters.Colors cols, long seed, boolean brief,
                 boolean self, float yaw) {
            this.entityId = entityId;
            this.def = def;
            this.formName = formName;
            this.cols = cols;
            rnd = RandomSource.m_216335_(seed);
            this.brief = brief;
            this.self = self;
            this.yaw = yaw;
            start = SpriteFx.now();
            boolean screen = false;
            for (StyleDef.Ev ev : def.events) {
                if ("void".equals(ev.type) || "shader".equals(ev.type)) { screen = true; break; }
            }
            // 1 = siempre, <0 = sólo si el estilo toca la pantalla
            pausePack = !brief && (def.pauseShaderpack == 1 || def.pauseShaderpack < 0 && screen);
            boolean puppet = false;
            for (StyleDef.Ev ev : def.events) {
                if ("cuerpo".equals(ev.type)) { puppet = true; break; }
            }
            // Brief playbacks never move bodies, so puppet() and cullGuard() skip them.
            hasPuppet = !brief && puppet;
            boolean camera = false;
            for (StyleDef.Ev ev : def.events) {
                if ("camera".equals(ev.type)) { camera = true; break; }
            }
            hasCamera = !brief && camera;
        }

        /**
         * Matches the owner, or the resolved target once target() has run. While target is still
         * -2 only the owner matches.
         */
        boolean involves(int id) {
            return entityId == id || target == id;
        }

        /**
         * Last tick before the client tick discards the playback; the short version uses
         * shortTicks instead of ticks.
         */
        int end() {
            return brief ? def.shortTicks : def.ticks;
        }

        /**
         * Maps a playback tick onto the definition's timeline. Example: shortStart 40 and t 5 give
         * event time 45.
         */
        int timeline(int t) {
            return brief ? t + def.shortStart : t;
        }

        /**
         * Elapsed ticks plus the partial tick, minus held, capped at limit when a limit is set.
         * Example: start 100, now 130, held 10 gives 20; with limit 15 the result is 15.
         */
        float time(float partial) {
            float raw = SpriteFx.now() + partial - start - held;
            return limit >= 0 && raw > limit ? limit : raw;
        }
    }

    /**
     * Immutable map replaced as a whole by rebuild(); it stays empty until something calls hook().
     */
    private static Map<String, StyleDef> defs = Map.of();
    private static boolean hooked;
    /**
     * One playback per owner id; a new play for the same owner replaces the running one.
     */
    private static final Map<Integer, Playback> PLAYING = new HashMap<>();

    @Nullable
    public static String ultimateOf(int entityId) {
        for (Playback pb : PLAYING.values()) {
            if (pb.ultimate && (pb.entityId == entityId || pb.target == entityId)) return pb.def.id;
        }
        return null;
    }

    @Nullable
    public static StyleDef.Ev sceneVoid(int entityId) {
        if (PLAYING.isEmpty()) return null;
        for (Playback pb : PLAYING.values()) {
            if (pb.brief || !pb.involves(entityId)) continue;
            float t = pb.time(0f);
            for (StyleDef.Ev ev : pb.def.events) {
                if (ev.at > t) break;
                if ("void".equals(ev.type) && t < ev.at + ev.dur) return ev;
            }
        }
        return null;
    }

    /**
     * Returns the strongest active shader strength, with kind code in out[0] and RGB in out[1]. A
     * shader applies to the entity when it is involved or when ev.everyone is set. out is written
     * only when a stronger candidate is found, so with no shader the result is 0 and out is
     * untouched.
     */
    public static float sceneShader(int entityId, float partial, int[] out) {
        if (PLAYING.isEmpty()) return 0f;
        float best = 0f;
        for (Playback pb : PLAYING.values()) {
            if (pb.brief) continue;
            boolean mine = pb.involves(entityId);
            float t = pb.time(partial);
            for (StyleDef.Ev ev : pb.def.events) {
                if (ev.at > t) break;
                if (!"shader".equals(ev.type) || !(mine || ev.everyone)) continue;
                float end = ev.at + ev.dur;
                if (t >= end) continue;
                // grow and fade are in seconds and are multiplied by 20 to give ticks. Example:
                // grow 0.5 ramps over 10 ticks, so at 5 ticks in, in is 0.5; with power 2 and no
                // fade the strength is 1.0.
                float in = ev.grow <= 0f ? 1f : Mth.m_14036_((t - ev.at) / (ev.grow * 20f), 0f, 1f);
                float fade = ev.fade <= 0f ? 1f : Mth.m_14036_((end - t) / (ev.fade * 20f), 0f, 1f);
                float s = ev.power * Math.min(in, fade);
                if (s <= best) continue;
                best = s;
                // Unknown kind names map to code 0.
                out[0] = switch (ev.kind) {
                    case "cold" -> 1;
                    case "menace" -> 2;
                    case "sunset" -> 3;
                    case "night" -> 4;
                    case "tinte" -> 5;
                    default -> 0;
                };
                out[1] = color(ev.color, pb, t) & 0xffffff;
            }
        }
        return best;
    }

    /**
     * Uses the same ranking as sceneShader for "estilo" events, ignoring events without parameters
     * or colours. The winner's parameters are copied up to the shorter array, and four colours are
     * unpacked into rgb as 0..1 triples.
     */
    public static float sceneStyle(int entityId, float partial, float[] st, float[] rgb) {
        if (PLAYING.isEmpty()) return 0f;
        float best = 0f;
        for (Playback pb : PLAYING.values()) {
            if (pb.brief) continue;
            boolean mine = pb.involves(entityId);
            float t = pb.time(partial);
            for (StyleDef.Ev ev : pb.def.events) {
                if (ev.at > t) break;
                if (!"estilo".equals(ev.type) || ev.st == null || ev.stColor == null || !(mine || ev.everyone)) continue;
                float end = ev.at + ev.dur;
                if (t >= end) continue;
                float in = ev.grow <= 0f ? 1f : Mth.m_14036_((t - ev.at) / (ev.grow * 20f), 0f, 1f);
                float fade = ev.fade <= 0f ? 1f : Mth.m_14036_((end - t) / (ev.fade * 20f), 0f, 1f);
                float s = ev.power * Math.min(in, fade);
                if (s <= best) continue;
                best = s;
                System.arraycopy(ev.st, 0, st, 0, Math.min(st.length, ev.st.length));
                // Stops early if rgb holds fewer than 12 floats. Example: colour 0xFF8000 becomes
                // 1.0, about 0.502, and 0.
                for (int i = 0; i < 4 && i * 3 + 2 < rgb.length; i++) {
                    int c = color(ev.stColor[i], pb, t) & 0xffffff;
                    rgb[i * 3] = (c >> 16 & 0xff) / 255f;
                    rgb[i * 3 + 1] = (c >> 8 & 0xff) / 255f;
                    rgb[i * 3 + 2] = (c & 0xff) / 255f;
                }
            }
        }
        return best;
    }

    /**
     * Looks up only the owner's playback; NaN means none. A brief playback adds shortStart so the
     * caller gets the definition timeline.
     */
    public static float sceneTime(int ownerId, float partial) {
        Playback pb = PLAYING.isEmpty() ? null : PLAYING.get(ownerId);
        if (pb == null) return Float.NaN;
        float t = pb.time(partial);
        return pb.brief ? t + pb.def.shortStart : t;
    }

    /**
     * Speed factor 1 when the owner has no playback; otherwise the definition's speed at the
     * current time.
     */
    public static float sceneSpeed(int ownerId, float partial) {
        Playback pb = PLAYING.isEmpty() ? null : PLAYING.get(ownerId);
        return pb == null ? 1f : pb.def.speedAt(pb.time(partial));
    }

    /**
     * Scratch buffer reused by sceneLight for body offsets, so no array is allocated per light.
     */
    private static final double[] PUP = new double[8];

    /**
     * Bloom de los shaders en {@code out[0..2]} (devuelve si hay) y la luz más fuerte
     * en {@code pos} y {@code out[3..8]}.
     */
    public static boolean sceneLight(int entityId, float partial, double[] pos, float[] out) {
        // Bloom comes from shader events; the light comes from the strongest "luz" event. Both
        // consider only full playbacks that involve the entity.
        if (PLAYING.isEmpty()) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        boolean wants = false;
        float bestLight = 0f;
        // Light strength starts at 0, so the caller can tell that no light was chosen even when
        // the method returns true for bloom.
        out[3] = 0f;
        for (Playback pb : PLAYING.values()) {
            if (pb.brief) continue;
            if (!pb.involves(entityId)) continue;
            float t = pb.time(partial);
            for (StyleDef.Ev ev : pb.def.events) {
                if (ev.at > t) break;
                float end = ev.at + ev.dur;
                if (t >= end) continue;
                if ("shader".equals(ev.type) && ev.bloom > 0f) {
                    // The first bloom shader is taken as it is. Each later one blends into the
                    // current values by its grow ramp, smoothed by k*k*(3-2k). With grow <= 0 it
                    // replaces them outright.
                    float k = wants && !(ev.grow <= 0f) ? Mth.m_14036_((t - ev.at) / (ev.grow * 20f), 0f, 1f) : 1f;
                    k = k * k * (3f - 2f * k);
                    out[0] = wants ? Mth.m_14179_(k, out[0], ev.bloom) : ev.bloom;
                    out[1] = wants ? Mth.m_14179_(k, out[1], ev.rays) : ev.rays;
                    out[2] = wants ? Mth.m_14179_(k, out[2], ev.exposure) : ev.exposure;
                    wants = true;
                    continue;
                }
                if (!"luz".equals(ev.type)) continue;
                float in = ev.fadeIn <= 0f ? 1f : Mth.m_14036_((t - ev.at) / (ev.fadeIn * 20f), 0f, 1f);
                float fade = ev.fade <= 0f ? 1f : Mth.m_14036_((end - t) / (ev.fade * 20f), 0f, 1f);
                // Flicker is a weighted sum of three oscillating terms (weights 0.5, 0.3, 0.2) at
                // different rates, scaled by ev.flicker. With flicker 0 the light is steady.
                float f = ev.flicker * (0.5f * Mth.m_14031_(t * 0.9f) + 0.3f * Mth.m_14031_(t * 2.3f + 1f)
                        + 0.2f * Mth.m_14031_(t * 5.1f + 2f));
                // Strength is power times the smoothed fade-in times the fade-out times (1 +
                // flicker); a light replaces the current one only if it is brighter.
                float k = ev.power * in * in * (3f - 2f * in) * fade * (1f + f);
                if (k <= bestLight) continue;
                Entity e = mc.f_91073_.m_6815_(pb.entityId);
                if (e == null) continue;
                Entity a = "target".equals(ev.anchor) ? target(mc.f_91073_, pb, e) : e;
                // La luz que no sigue queda donde nació
                double[] fixed = pb.lightAt.get(ev);
                double[] onActor = new double[3];
                double x, y, z;
                // Position precedence is: a stored position for a non-following light, then the
                // named actor's position, then the anchor's interpolated position plus any body
                // offset. The first position found is stored.
                if (fixed != null && !ev.follow) {
                    x = fixed[0]; y = fixed[1]; z = fixed[2];
                } else if (!ev.actor.isEmpty() && SceneActors.where(pb.entityId, ev.actor, partial, onActor)) {
                    x = onActor[0]; y = onActor[1]; z = onActor[2];
                    if (fixed == null) pb.lightAt.put(ev, new double[]{x, y, z});
                } else {
                    x = Mth.m_14139_(partial, a.f_19854_, a.m_20185_());
                    y = Mth.m_14139_(partial, a.f_19855_, a.m_20186_());
                    z = Mth.m_14139_(partial, a.f_19856_, a.m_20189_());
                    if (puppet(a, partial, PUP)) { x += PUP[0]; y += PUP[1]; z += PUP[2]; }
                    if (fixed == null) pb.lightAt.put(ev, new double[]{x, y, z});
                }
                double look = Math.toRadians(pb.yaw);
                // ahead and side are rotated by the scene yaw. Example: with yaw 0 the light sits
                // at x - side and z + ahead.
                pos[0] = x - Math.sin(look) * ev.ahead - Math.cos(look) * ev.side;
                pos[1] = y + ev.y;
                pos[2] = z + Math.cos(look) * ev.ahead - Math.sin(look) * ev.side;
                int c = color(ev.color, pb, t) & 0xffffff;
                out[3] = k;
                out[4] = (c >> 16 & 0xff) / 255f;
                out[5] = (c >> 8 & 0xff) / 255f;
                out[6] = (c & 0xff) / 255f;
                out[7] = ev.radius;
                out[8] = ev.rays;
                bestLight = k;
            }
        }
        return wants;
    }

    /**
     * Desplazamiento (0..2), giro como cuaternión (3..6) y pivote (7) del cuerpo que
     * un evento "cuerpo" mueve ahora mismo.
     */
    public static boolean puppet(Entity who, float partial, double[] out) {
        if (PLAYING.isEmpty()) return false;
        int id = who.m_19879_();
        StyleDef.Ev best = null;
        Playback bestPb = null;
        float bestT = 0f;
        for (Playback pb : PLAYING.values()) {
            if (!pb.hasPuppet) continue;
            boolean owner = pb.entityId == id;
            // Rival only when not the owner, so an entity that is its own target is treated as the
            // owner.
            boolean rival = !owner && pb.target == id;
            if (!owner && !rival) continue;
            float t = pb.time(partial);
            for (StyleDef.Ev ev : pb.def.events) {
                if (ev.at > t) break;
                if ("cuerpo".equals(ev.type) && ev.keys != null && !(t >= ev.at + ev.dur)
                        && "target".equals(ev.anchor) == rival && (best == null || ev.at >= best.at)) {
                    best = ev;
                    bestPb = pb;
                    bestT = t;
                }
            }
        }
        if (best == null) return false;
        // delta stays null when there is no level, no other body, or the other body is this
        // entity; sampling then runs without a partner position.
        float[] delta = null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            Entity owner = mc.f_91073_.m_6815_(bestPb.entityId);
            // If this entity is the owner, the other body is the target; if it is the rival, the
            // other body is the owner.
            Entity other = owner == null ? null
                    : who.m_19879_() == bestPb.entityId ? target(mc.f_91073_, bestPb, owner) : owner;
            if (other != null && other != who) {
                // El otro cuerpo visto desde este, en el marco del escenario
                delta = new float[3];
                PuppetMath.local(bestPb.yaw,
                        Mth.m_14139_(partial, other.f_19854_, other.m_20185_())
                                - Mth.m_14139_(partial, who.f_19854_, who.m_20185_()),
                        Mth.m_14139_(partial, other.f_19855_, other.m_20186_())
                                - Mth.m_14139_(partial, who.f_19855_, who.m_20186_()),
                        Mth.m_14139_(partial, other.f_19856_, other.m_20189_())
                                - Mth.m_14139_(partial, who.f_19856_, who.m_20189_()), delta);
            }
        }
        float[] k = new float[6];
        // Keyframes are sampled in seconds: ticks since the event start divided by 20. The sampled
        // local offset and angles are then rotated into the world by the scene yaw.
        PuppetMath.sample(best.keys, (bestT - best.at) / 20f, k, delta);
        double[] w = new double[3];
        PuppetMath.world(bestPb.yaw, k[0], k[1], k[2], w);
        double[] q = PuppetMath.rotation(bestPb.yaw, k[3], k[4], k[5]);
        out[0] = w[0];
        out[1] = w[1];
        out[2] = w[2];
        out[3] = q[0];
        out[4] = q[1];
        out[5] = q[2];
        out[6] = q[3];
        out[7] = best.pivot;
        return true;
    }

    /**
     * Kept apart from PUP and CAM_PUP so seenAt does not overwrite a buffer another caller is
     * reading.
     */
    private static final double[] POS_PUP = new double[8];

    /** Dónde se ve la entidad, con el desplazamiento del cuerpo incluido. */
    public static double[] seenAt(Entity e, float pt, double[] out) {
        // Interpolated position by pt, plus the body offset when a cuerpo event moves e; out is
        // filled and returned.
        out[0] = Mth.m_14139_(pt, e.f_19854_, e.m_20185_());
        out[1] = Mth.m_14139_(pt, e.f_19855_, e.m_20186_());
        out[2] = Mth.m_14139_(pt, e.f_19856_, e.m_20189_());
        if (puppet(e, pt, POS_PUP)) {
            out[0] += POS_PUP[0];
            out[1] += POS_PUP[1];
            out[2] += POS_PUP[2];
        }
        return out;
    }

    /**
     * A brief playback can qualify only through ultimate, since its puppet, pause and camera flags
     * are always false.
     */
    public static boolean inCinematic(int entityId) {
        if (PLAYING.isEmpty()) return false;
        for (Playback pb : PLAYING.values()) {
            if (pb.involves(entityId) && (pb.ultimate || pb.hasPuppet || pb.pausePack || pb.hasCamera)) return true;
        }
        return false;
    }

    public static boolean wantsShaderpackOff(int entityId) {
        if (PLAYING.isEmpty()) return false;
        for (Playback pb : PLAYING.values()) {
            if (pb.pausePack && pb.involves(entityId)) return true;
        }
        return false;
    }

    /**
     * Registers the asset listener only once, then builds the definitions immediately so the first
     * lookup is not empty.
     */
    private static void hook() {
        if (hooked) return;
        hooked = true;
        ClientAssets.addListener(StyleClient::rebuild);
        rebuild();
    }

    /**
     * Reads styles.defs from the synced asset index. Non-object entries, entries whose parse fails
     * or returns null are skipped; failures are logged with the key. Definitions are keyed by
     * their own id, so two entries with one id keep whichever comes later in iteration.
     */
    private static void rebuild() {
        Map<String, StyleDef> m = new HashMap<>();
        JsonObject styles = ClientAssets.index().getAsJsonObject("styles");
        JsonObject list = styles == null ? null : styles.getAsJsonObject("defs");
        if (list != null) {
            for (Map.Entry<String, JsonElement> e : list.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                try {
                    StyleDef d = StyleDef.parse(e.getValue().getAsJsonObject(), null);
                    if (d != null) m.put(d.id, d);
                } catch (RuntimeException ex) {
                    EvsaTec.LOGGER.warn("[Estilos] {} vino mal escrito: {}", e.getKey(), ex.toString());
                }
            }
        }
        // Published as an immutable copy, and animations are marked dirty because the definitions
        // they depend on changed.
        defs = Map.copyOf(m);
        StyleAnimations.markDirty();
    }

    @Nullable
    public static StyleDef def(String id) {
        hook();
        return defs.get(id);
    }

    /**
     * Handles start and stop messages. Flag bit 1 means brief and bit 4 means ultimate; an empty
     * style name means stop.
     */
    public static void onPlay(StylePlayS2C msg) {
        hook();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        if (msg.style.isEmpty()) {
            // Stopping also drops any parked hold and ends the forced animation, realm and slash
            // effects of that entity, even when nothing was playing.
            PENDING_HOLD.remove(msg.entityId);
            Playback old = PLAYING.remove(msg.entityId);
            if (old != null && (old.self || old.asTarget)) SceneCamera.stop(CAM);
            A3Forced.stop(msg.entityId);
            RealmClient.stopSource(msg.entityId);
            SlashRenderer.stopSource(msg.entityId);
            return;
        }
        StyleDef def = defs.get(msg.style);
        Entity e = level.m_6815_(msg.entityId);
        if (def == null || e == null) return;
        boolean self = e == mc.f_91074_;
        // Lo de los demás depende del interruptor, salvo el supremo y lo cinemático.
        if (!self && !GalaxyConfig.client().styleFxOthers
                && ((msg.flags & 4) == 0)
                && !def.cinematic) {
            return;
        }
        // Con rival, el escenario se orienta hacia él.
        float yaw = e instanceof LivingEntity le ? le.f_20883_ : e.m_146908_();
        if (msg.targetId >= 0 && msg.targetId != msg.entityId) {
            Entity rival = level.m_6815_(msg.targetId);
            if (rival != null) {
                double rdx = rival.m_20185_() - e.m_20185_(), rdz = rival.m_20189_() - e.m_20189_();
                // The scene turns toward the rival only if the two are more than 0.3 blocks apart
                // horizontally (0.3 squared is 0.09). The angle is converted to degrees and
                // shifted by 90.
                if (rdx * rdx + rdz * rdz > 9.0e-2) {
                    yaw = (float) (Mth.m_14136_(rdz, rdx) * (180 / Math.PI)) - 90.0f;
                }
            }
        }
        Playback old = PLAYING.put(msg.entityId, new Playback(msg.entityId, def, msg.formName,
                new Emitters.Colors(msg.primary & 0xffffff, msg.secondary & 0xffffff,
                        msg.formColor & 0xffffff), msg.seed, (msg.flags & 1) != 0, self, yaw));
        Playback now = PLAYING.get(msg.entityId);
        if (now != null) now.ultimate = (msg.flags & 4) != 0;
        if (now != null && msg.targetId >= 0) now.target = msg.targetId;
        // Si el blanco es este jugador y el estilo lo pide, la cámara corre también aquí.
        if (now != null && !self && def.targetCamera && mc.f_91074_ != null
                && msg.targetId == mc.f_91074_.m_19879_()) now.asTarget = true;
        // Stops the camera owned by the replaced playback; the new one opens its own camera on the
        // next render tick if a camera event allows it.
        if (old != null && (old.self || old.asTarget)) SceneCamera.stop(CAM);
        // La orden de pausa pudo llegar antes que este paquete; se aplica si es reciente.
        float[] pending = PENDING_HOLD.remove(msg.entityId);
        if (now != null && now.ultimate && pending != null
                && SpriteFx.now() - pending[1] < 40) {
            now.limit = (int) pending[0];
        }
    }

    /**
     * Congela el supremo en el tick {@code limit} (<0 = que siga). Si el escenario
     * aún no está vivo, la orden queda pendiente para cuando llegue.
     */
    public static void hold(int entityId, int limit) {
        // Without a live ultimate, a limit >= 0 is parked with the current clock and a negative
        // limit clears any parked order.
        Playback pb = PLAYING.get(entityId);
        if (pb == null || !pb.ultimate) {
            if (limit >= 0) PENDING_HOLD.put(entityId, new float[]{limit, SpriteFx.now()});
            else PENDING_HOLD.remove(entityId);
            return;
        }
        pb.limit = limit;
        // Releases only when the freeze is lifted or moved past the last run tick. Example:
        // holding at lastT 50, limit 60 releases while limit 40 stays frozen.
        if (pb.holding && (limit < 0 || limit > pb.lastT)) release(pb);
    }

    /** Suelta el seguro: la animación forzada retoma desde el tick actual. */
    private static void release(Playback pb) {
        // Resumes the forced animation at the entity's current tick count, so it continues from
        // where the freeze left it.
        pb.holding = false;
        Minecraft mc = Minecraft.m_91087_();
        Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(pb.entityId);
        if (e != null) A3Forced.resume(pb.entityId, e.f_19797_);
    }

    /** La duración del seguro es una red: si el soltado nunca llega, se acabó. */
    private static final float MAX_HOLD = 600.0f;

    /** Orden de pausa sin escenario vivo: valor {límite, momento}. */
    private static final Map<Integer, float[]> PENDING_HOLD = new HashMap<>();

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase, after the animation tick.
        if (event.phase != TickEvent.Phase.END) return;
        StyleAnimations.tick();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level the cull map is cleared without restoring values, because its entities can
        // no longer be looked up.
        if (level == null) { NO_CULL.clear(); return; }
        // With nothing playing, cullGuard still runs while entries remain, so culled entities get
        // their old value back.
        if (PLAYING.isEmpty()) { if (!NO_CULL.isEmpty()) cullGuard(level); return; }
        Iterator<Playback> it = PLAYING.values().iterator();
        while (it.hasNext()) {
            Playback pb = it.next();
            Entity e = level.m_6815_(pb.entityId);
            float raw = SpriteFx.now() - pb.start - pb.held;
            float pauseAt = -1;
            if (pb.limit >= 0 && raw > pb.limit) {
                // El tiempo pasado el límite se acumula como retenido; las barras
                // se alargan lo mismo.
                float extra = raw - pb.limit;
                // Example: limit 50 and raw 53 add 3 to held and keep raw at 50; bars owned by
                // this playback last 3 ticks longer.
                pb.held += extra;
                if (barsPb == pb) barsEnd += extra;
                raw = pb.limit;
                if (!pb.holding) {
                    pb.holding = true;
                    pb.holdSince = SpriteFx.now();
                    // The pause point goes back by the extra ticks, so the forced animation stops
                    // at the entity tick when the limit was reached.
                    if (e != null) pauseAt = e.f_19797_ - extra;
                } else if (SpriteFx.now() - pb.holdSince > MAX_HOLD) {
                    pb.limit = -1;
                    release(pb);
                }
            } else if (pb.holding) release(pb);
            int t = (int) raw;
            // A playback ends when its entity is gone, fails m_6084_, or passes end(); its camera
            // is stopped if this client owned it.
            if (e == null || !e.m_6084_() || t > pb.end()) {
                if (pb.self || pb.asTarget) {
                    if (SceneCamera.active(CAM)) SceneCamera.stop(CAM);
                }
                it.remove();
                continue;
            }
            // Runs every tick missed since the last call. Example: lastT 10 and t 13 run 11, 12
            // and 13, so a clock jump does not skip events.
            for (int step = pb.lastT + 1; step <= t; step++) run(level, mc, pb, e, step);
            pb.lastT = t;
            // The pause is applied after this tick's events, so an animation event fired at the
            // limit tick is paused too.
            if (pauseAt >= 0 && pb.holding) {
                A3Forced.pause(pb.entityId, pauseAt);
            }
        }
        cullGuard(level);
    }

    /**
     * Mientras un escenario mueve cuerpos, el dueño y su rival no se recortan; al
     * terminar se les devuelve el valor que tenían.
     */
    private static final Map<Integer, Boolean> NO_CULL = new HashMap<>();

    /**
     * Wanted ids are the owners and targets of puppet playbacks. Entries no longer wanted get
     * their saved value back and are removed. New ids save their current value once and are then
     * forced to true, so the saved value is the one before any scene.
     */
    private static void cullGuard(ClientLevel level) {
        Set<Integer> want = new HashSet<>();
        for (Playback pb : PLAYING.values()) {
            if (!pb.hasPuppet) continue;
            want.add(pb.entityId);
            if (pb.target >= 0) want.add(pb.target);
        }
        Iterator<Map.Entry<Integer, Boolean>> it = NO_CULL.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Boolean> en = it.next();
            if (want.contains(en.getKey())) continue;
            Entity e = level.m_6815_(en.getKey());
            if (e != null) e.f_19811_ = en.getValue();
            it.remove();
        }
        for (int id : want) {
            if (NO_CULL.containsKey(id)) continue;
            Entity e = level.m_6815_(id);
            if (e == null) continue;
            NO_CULL.put(id, e.f_19811_);
            e.f_19811_ = true;
        }
    }

    /** Si este evento corre en este cliente. */
    private static boolean allowed(Playback pb, StyleDef.Ev ev) {
        // A brief playback runs only events starting within shortStart to shortStart + shortTicks,
        // inclusive.
        if (pb.brief && (ev.at < pb.def.shortStart
                || ev.at > pb.def.shortStart + pb.def.shortTicks)) return false;
        switch (ev.type) {
            // Pose events never run from here.
            case "pose": return false;
            case "camera":
                if (!(pb.self || pb.asTarget) || pb.brief || pb.cameraOff) return false;
                // Camera and bars need the local owner or target, a full playback and no camera
                // refusal; then the ultimate switch applies to ultimate or cinematic styles and
                // the style switch to the rest.
                return pb.ultimate || pb.def.cinematic ? GalaxyConfig.client().ultimateCamera : GalaxyConfig.client().styleCamera;
            case "bars":
                if (!(pb.self || pb.asTarget) || pb.brief || pb.cameraOff) return false;
                return pb.ultimate || pb.def.cinematic ? GalaxyConfig.client().ultimateCamera : GalaxyConfig.client().styleCamera;
            case "shake":
                // Shake also runs in brief playbacks, but only for the owner or target.
                return pb.self || pb.asTarget;
            case "title":
            case "flash":
            case "impact":
            case "lines":
                // Screen overlays need a full playback, and reach bystanders only when the event
                // is marked for everyone.
                return !pb.brief && (pb.self || pb.asTarget || ev.everyone);
            default: return true;
        }
    }

    private static void run(ClientLevel level, Minecraft mc, Playback pb, Entity e, int step) {
        // Emission density for this entity is computed once per tick for all particle events.
        float density = Emitters.density(e, pb.self);
        // El corto mide desde su propio inicio.
        int t = pb.timeline(step);
        for (StyleDef.Ev ev : pb.def.events) {
            if (ev.at > t) break;
            if (!allowed(pb, ev)) continue;
            Entity at = "target".equals(ev.anchor) ? target(level, pb, e) : e;
            if (!"particles".equals(ev.type) && !"sprites".equals(ev.type)) {
                // Los demás eventos corren una sola vez, en su tick.
                if (ev.at != t) continue;
                // Anclados a un actor, salen de él y no del cuerpo.
                if (!ev.actor.isEmpty() && !"actor".equals(ev.type) && !"luz".equals(ev.type)
                        && onActor(level, pb, e, at, ev, t)) continue;
                switch (ev.type) {
                    case "forma": {
                        Entity aimAt = ev.aim.isEmpty() ? null : target(level, pb, e);
                        SceneShapes.spawn(at, ev, pb.yaw, aimAt == at ? null : aimAt,
                                color(ev.color, pb, t), color(ev.color2, pb, t), pb.entityId);
                        break; }
                    case "prop": {
                        Entity aimAt = ev.aim.isEmpty() ? null : target(level, pb, e);
                        SceneProps.spawn(at, ev, pb.yaw, aimAt == at ? null : aimAt);
                        break; }
                    case "slash": SlashFx.play(ev.kind, e.m_20182_(), e.m_146908_(), ev.yawOff,
                            ev.slashPitch, ev.roll, ev.radius, ev.sweep, ev.reverse, ev.big, color(ev.color, pb, t) & 0xffffff, ev.forward, ev.y, ev.count, ev.every, ev.spread, ev.speed, ev.range,
                            e.m_19879_() * 31L + t, e.m_19879_()); break;
                    case "mundo": RealmClient.spawn(at, ev.realm, ev.radius, ev.dur, ev.grow, ev.fade, ev.power, ev.follow, pb.self); break;
                    case "anim":
                        if (ev.stop) {
                            A3Forced.stop(at.m_19879_());
                        } else {
                            A3Forced.play(at.m_19879_(), ev.anim, at.f_19797_, ev.speed, ev.dur, ev.hold);
                        }
                        break;
                    case "actor": {
                        // Mira al dueño, o al rival si `look` lo dice.
                        Entity rival = target(level, pb, e);
                        Entity other = at == e ? rival : e;
                        Entity look = "target".equals(ev.look) ? rival : e;
                        SceneActors.spawn(pb.entityId, ev, at, other == at ? null : other,
                                look, pb.yaw, color(ev.color, pb, t));
                        break; }
                    case "extra": ComboPuppets.spawn(at, ev.effect, ev.dur,
                            color(ev.color, pb, t) & 0xffffff); break;
                    case "snow": {
                        Entity aim = ev.aim.isEmpty() ? null : target(level, pb, e);
                        SnowFx.play(at, ev.effect, ev.ahead, ev.side, ev.y, ev.follow, ev.scale,
                                color(ev.color, pb, t) & 0xffffff, ev.dur, pb.rnd.m_188505_(),
                                aim == e ? null : aim, ev.aimY, ev.vars,
                                pb.def.cinematic ? pb.yaw : Float.NaN, pb.entityId);
                        break; }
                    case "sound": sound(level, mc, e, ev); break;
                    case "fx": fx(at, ev, pb, t); break;
                    case "impact":
                        ImpactFrameFx.handle(new ImpactFrameS2C(impactTone(ev.tone), ev.power,
                                (byte) Math.max(1, Math.min(40, ev.dur)), impactStyle(ev.kind),
                                e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), color(ev.color, pb, t) & 0xffffff));
                        break;
                    case "bars":
                        // A single bars slot: a later bars event replaces the running bars.
                        barsPb = pb;
                        barsStart = SpriteFx.now();
                        barsEnd = barsStart + ev.dur;
                        barsSize = ev.power;
                        break;
                    case "lines":
                        LINES.add(new Lines(ev.kind, color(ev.color, pb, t) & 0xffffff, ev.count,
                                ev.power, SpriteFx.now(), ev.dur, pb.rnd.m_188502_()));
                        break;
                    case "shake":
                        if (SceneCamera.active(CAM)) SceneCamera.shake(ev.power, ev.dur);
                        else ZenkaiClient.shake(ev.power, ev.dur);
                        break;
                    case "flash": BuuRaidClient.handleFx(BuuRaidFxS2C.on((byte) 33, -1, -1, ev.dur, color(ev.color, pb, t), ev.power)); break;
                    // For dmz, colour 0 means no tint: both the colour and its duration are passed
                    // as 0.
                    case "aura": if ("dmz".equals(ev.kind)) {
                            int rgb = ev.color == 0 ? 0 : color(ev.color, pb, t) & 0xffffff;
                            DmzAuraForce.force(at.m_19879_(), ev.dur, rgb, rgb == 0 ? 0 : ev.dur);
                        } else BuuRaidClient.handleFx(BuuRaidFxS2C.on(
                            (byte) 45, at.m_19879_(), -1, ev.dur, auraKind(ev.kind), ev.power));
                        break;
                    case "title": TITLES.add(new Title(fill(ev.text, pb, e), fill(ev.sub, pb, e),
                            color(ev.color, pb, t), ev.style, SpriteFx.now(), ev.dur)); break;
                    default: break;
                }
                continue;
            }
            // Las partículas emiten cada tick hasta su fin.
            if (t > ev.end()) continue;
            float progress = ev.dur <= 0 ? 1f
                    : Mth.m_14036_((float) (t - ev.at) / ev.dur, 0f, 1f);
            Vec3 aim = null;
            if (!ev.aim.isEmpty()) {
                Entity to = target(level, pb, e);
                // Aim is used only when a target other than the owner was found, raised by aimY.
                if (to != e) aim = new Vec3(to.m_20185_(), to.m_20186_() + ev.aimY, to.m_20189_());
            }
            Emitters.emit(level, ev, at, pb.yaw, t - ev.at, progress,
                    pb.cols, pb.rnd, density, false, aim);
        }
    }

    /** El blanco del escenario; si no hay, el propio dueño. */
    private static Entity target(ClientLevel level, Playback pb, Entity e) {
        // The target is searched once, lazily, the first time an event needs it; -2 marks "not
        // searched yet".
        if (pb.target == -2) pb.target = ElementFx.targetInFront(e);
        Entity found = pb.target >= 0 ? level.m_6815_(pb.target) : null;
        // Se conserva el último visto aunque deje de estar cargado.
        if (found != null) pb.targetRef = found;
        return pb.targetRef != null ? pb.targetRef : e;
    }

    /**
     * Lanza el evento desde la posición del actor. Devuelve false si el actor no
     * existe o el tipo no se ancla a actores.
     */
    private static boolean onActor(ClientLevel level, Playback pb, Entity e, Entity at, StyleDef.Ev ev, int t) {
        // Actor position is taken at partial 1. Only snow, forma, prop and fx are placed at the
        // actor; other types return false.
        double[] p = new double[3];
        if (!SceneActors.where(pb.entityId, ev.actor, 1f, p)) return false;
        double[] w = new double[3];
        switch (ev.type) {
            case "snow":
                PuppetMath.world(pb.yaw, ev.ahead, ev.side, ev.y, w);
                SnowFx.playAt(p[0] + w[0], p[1] + w[1], p[2] + w[2], at.m_20186_(),
                        ev.effect, ev.scale, color(ev.color, pb, t) & 0xffffff, ev.dur,
                        pb.rnd.m_188505_(), pb.yaw, pb.entityId, ev.vars);
                return true;
            case "forma": case "prop": {
                // Se pasa la posición del actor a desplazamiento local respecto al ancla.
                double[] base = seenAt(at, 0, new double[3]);
                float[] d = new float[3];
                PuppetMath.local(pb.yaw, p[0] - base[0], p[1] - base[1], p[2] - base[2], d);
                StyleDef.Ev c = ev.copy();
                c.ahead += d[0]; c.side += d[1]; c.y += d[2];
                c.follow = false;
                Entity aim = c.aim.isEmpty() ? null : target(level, pb, e);
                if ("forma".equals(c.type)) SceneShapes.spawn(at, c, pb.yaw,
                        aim == at ? null : aim, color(c.color, pb, t), color(c.color2, pb, t), pb.entityId);
                else SceneProps.spawn(at, c, pb.yaw, aim == at ? null : aim);
                return true;
            }
            case "fx":
                fxAt(at, ev, color(ev.color, pb, t), p[0], p[1], p[2]);
                return true;
            default: return false;
        }
    }

    private static byte impactTone(String s) {
        // Unknown tone names give 0.
        return switch (s) {
            case "mono_inv" -> 1;
            case "purple" -> 2;
            case "purple_inv" -> 3;
            case "tint" -> 4;
            default -> 0;
        };
    }

    private static byte impactStyle(String s) {
        // Unknown style names give 1, the same as neither hit nor finale.
        return switch (s) {
            case "hit" -> 0;
            case "finale" -> 2;
            default -> 1;
        };
    }

    /**
     * Resolves special colour codes against the playback's primary, secondary and form colours at
     * time t.
     */
    private static int color(int c, Playback pb, float t) {
        return StyleDef.resolve(c, pb.cols.primary(), pb.cols.secondary(), pb.cols.form(), t);
    }

    private static int auraKind(String k) {
        // Unknown kinds give 6; no name maps to 0.
        return switch (k) {
            case "mui" -> 1; case "legend" -> 2; case "god" -> 3; case "blue" -> 4;
            case "wrath" -> 5; case "gogeta_blue" -> 7;
            case "silver" -> 8;
            case "rage" -> 9; default -> 6; };
    }

    private static void fx(Entity e, StyleDef.Ev ev, Playback pb, int t) {
        fxAt(e, ev, color(ev.color, pb, t), e.m_20185_(), e.m_20186_(), e.m_20189_());
    }

    /** Los elementos van a ElementFx; el resto se traduce a un efecto del raid. */
    public static void fxAt(Entity e, StyleDef.Ev ev, int rgb, double x, double y0, double z) {
        double y = y0 + ev.y;
        float p = ev.power;
        if (StyleDef.ELEMENTS.contains(ev.kind) && ElementFx.canon(ev.kind) != null) {
            ElementFx.hit(ev.kind, e, rgb, p);
            return;
        }
        BuuRaidFxS2C m = switch (ev.kind) {
            case "pillar" -> BuuRaidFxS2C.on((byte) 41, e.m_19879_(), -1, ev.dur, rgb, p * 1.5f);
            case "charge" -> BuuRaidFxS2C.on((byte) 36, e.m_19879_(), -1, ev.dur, rgb, p * 1.4f);
            case "barrier" -> BuuRaidFxS2C.on((byte) 38, e.m_19879_(), -1, ev.dur, rgb, Math.max(1f, p * 1.5f));
            case "shockwave" -> BuuRaidFxS2C.at((byte) 16, x, y + 0.1, z, ev.dur, rgb, 6f * p);
            case "boom" -> BuuRaidFxS2C.at((byte) 13, x, y + 1.0, z, ev.dur, rgb, 2.5f * p);
            case "impact" -> BuuRaidFxS2C.at((byte) 20, x, y + 1.0, z, ev.dur, rgb, 2f * p);
            case "sparks" -> BuuRaidFxS2C.at((byte) 24, x, y + 1.0, z, ev.dur, rgb, p);
            case "ground" -> BuuRaidFxS2C.at((byte) 25, x, y + 0.05, z, ev.dur, rgb, 3f * p);
            case "dust_swirl" -> BuuRaidFxS2C.at((byte) 26, x, y + 0.1, z, ev.dur, rgb, 3f * p);
            case "puff" -> BuuRaidFxS2C.at((byte) 21, x, y + 0.5, z, ev.dur, rgb, 1.5f * p);
            case "zanzo" -> BuuRaidFxS2C.at((byte) 23, x, y, z, ev.dur, rgb, p);
            // Debris passes the event count where the other kinds pass duration, with colour 0.
            case "debris" -> BuuRaidFxS2C.at((byte) 40, x, y, z, ev.count, 0, p);
            case "rift" -> BuuRaidFxS2C.at((byte) 46, x, y + 8.0, z, ev.dur, rgb, p);
            default -> null;
        };
        if (m != null) BuuRaidClient.handleFx(m);
    }

    /** Sonido, sacudida y efecto de un golpe de arma sobre {@code e}. */
    public static void weaponFx(Entity e, @Nullable String sound, float volume, float pitch,
                                float shake, @Nullable String kind, int rgb, float power) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        if (sound != null && !sound.isEmpty()) {
            StyleDef.Ev sv = new StyleDef.Ev();
            sv.type = "sound"; sv.sound = sound; sv.volume = volume; sv.pitch = pitch;
            sound(level, mc, e, sv);
        }
        // Only the local player's own hit shakes the screen, for 6 ticks.
        if (shake > 0 && e == mc.f_91074_) ZenkaiClient.shake(shake, 6);
        if (kind != null && ElementFx.canon(kind) != null) {
            ElementFx.hit(kind, e, rgb, power);
        } else if (kind != null && StyleDef.FX.contains(kind)) {
            // El efecto nace 1.4 bloques delante del cuerpo.
            StyleDef.Ev fv = new StyleDef.Ev();
            fv.type = "fx"; fv.kind = kind; fv.color = rgb & 0xffffff;
            fv.power = power; fv.dur = 12; fv.count = 16;
            float yaw = e instanceof LivingEntity le ? le.f_20883_ : e.m_146908_();
            double rad = Math.toRadians(yaw);
            // Example: yaw 0 puts the effect 1.4 blocks toward +z; yaw 90 puts it toward -x.
            double fx = -Math.sin(rad) * 1.4, fz = Math.cos(rad) * 1.4;
            fxAt(e, fv, rgb & 0xffffff, e.m_20185_() + fx, e.m_20186_(), e.m_20189_() + fz);
        }
    }

    private static void sound(ClientLevel level, Minecraft mc, Entity e, StyleDef.Ev ev) {
        // A "file:" sound names a downloaded clip: the lowercase name after the prefix is looked
        // up in styles.sounds, and the resulting key is resolved to a local file.
        if (ev.sound.startsWith("file:")) {
            // Sonido descargado del servidor: el nombre se resuelve en el índice.
            JsonObject styles = ClientAssets.index().getAsJsonObject("styles");
            JsonObject sounds = styles == null ? null : styles.getAsJsonObject("sounds");
            String name = ev.sound.substring(5).toLowerCase(Locale.ROOT);
            String key = sounds != null && sounds.has(name) ? sounds.get(name).getAsString() : null;
            Path file = key == null ? null : ClientAssets.file(key);
            if (file == null || mc.f_91074_ == null) return;
            // Se apaga con la distancia hasta 32 bloques.
            double dist = mc.f_91074_.m_20270_(e);
            // Volume falls linearly to 0 at 32 blocks. Example: volume 1 at 16 blocks gives 0.5;
            // anything at or below 0.02 is not played.
            float vol = (float) (ev.volume * Math.max(0, 1 - dist / 32.0));
            if (vol > 0.02f) mc.m_91106_().m_120367_(
                new ServerSound(file, vol, ev.pitch, SoundSource.PLAYERS));
            return;
        }
        // Names without a namespace are read as minecraft; if parsing yields null, nothing plays.
        ResourceLocation id = ResourceLocation.m_135820_(
                ev.sound.contains(":") ? ev.sound : "minecraft:" + ev.sound);
        if (id == null) return;
        level.m_7785_(e.m_20185_(), e.m_20186_() + 1, e.m_20189_(),
                SoundEvent.m_262824_(id), SoundSource.PLAYERS,
                ev.volume, ev.pitch, false);
    }

    /**
     * Fills {player}, {form} and {style}. The form name uses pretty() as the fallback text, and
     * without a form the style name is used. Text without '{' is treated whole as a translation
     * key.
     */
    private static String fill(String text, Playback pb, Entity e) {
        if (text.isEmpty()) return text;
        String style = ServerText.str(pb.def.name);
        String form = pb.formName.isEmpty() ? style
                : Component.m_264568_(pb.formName, pretty(pb.formName)).getString();
        // Sin marcadores, el texto entero es una llave traducible.
        if (text.indexOf('{') < 0) text = ServerText.str(text);
        return text.replace("{player}", e.m_7755_().getString())
                   .replace("{form}", form)
                   .replace("{style}", style);
    }

    /** Último tramo de la llave, con mayúscula inicial. */
    private static String pretty(String key) {
        // Example: "forms.ssj" gives "Ssj"; a key ending in '.' is returned unchanged.
        String last = key.substring(key.lastIndexOf('.') + 1);
        return last.isEmpty() ? key : Character.toUpperCase(last.charAt(0)) + last.substring(1);
    }

    //! ─── capas persistentes ──────────────────────────────────────────────────

    private record Title(String text, String sub, int color, String style,
                         float start, int dur) {}
    /**
     * Titles stack down the screen, 46 pixels per visible entry, until their duration ends.
     */
    private static final List<Title> TITLES = new ArrayList<>();
    @Nullable private static Playback barsPb;
    /**
     * barsEnd is pushed later by holds, so the bars outlast the freeze.
     */
    private static float barsStart, barsEnd, barsSize;
    private record Lines(String kind, int color, int count, float power,
                         float start, int dur, int seed) {}
    private static final List<Lines> LINES = new ArrayList<>();

    /**
     * Draws bars and lines, then titles. Expired titles are removed first, and titles are skipped
     * while that options flag is set.
     */
    private static void render(GuiGraphics g, int width, int height, float pt) {
        bars(g, width, height, pt);
        lines(g, width, height, pt);
        if (TITLES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;
        Font font = mc.f_91062_;
        float now = SpriteFx.now() + pt;
        TITLES.removeIf(tt1 -> now - tt1.start() > tt1.dur());
        int i = 0;
        for (Title tt : TITLES) {
            float age = now - tt.start();
            float k = Mth.m_14036_(age / tt.dur(), 0f, 1f);
            float in = Mth.m_14036_(age / 5f, 0f, 1f);
            float out = Mth.m_14036_((tt.dur() - age) / 8f, 0f, 1f);
            // Fades in over 5 ticks and out over the last 8; entries at or below 0.02 alpha are
            // skipped and do not take a row.
            float alpha = Math.min(in, out);
            if (alpha <= 0.02f) continue;
            int a = ((int) (alpha * 255f)) << 24;
            // elegant grows from 2.2 to 2.35 over its duration, glitch stays at 2.6, and the
            // default starts at 4.2 and settles to 2.6 as the fade-in completes.
            float scale = switch (tt.style()) {
                case "elegant" -> 2.2f + 0.15f * k;
                case "glitch" -> 2.6f;
                default -> 2.6f + 1.6f * (1 - in) * (1 - in); // slam
            };
            int cy = height / 3 + i * 46;
            // Glitch titles jump up to 3 pixels sideways on ticks where the age times 3 is a
            // multiple of 7.
            float jx = "glitch".equals(tt.style()) && (int) (age * 3f) % 7 == 0
                    ? (float) (Math.random() * 6 - 3) : 0f;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(width / 2f + jx, cy, 0);
            g.m_280168_().m_85841_(scale, scale, 1f);
            String text = "elegant".equals(tt.style()) ? spaced(tt.text()) : tt.text().toUpperCase(Locale.ROOT);
            int w = font.m_92895_(text);
            g.m_280056_(font, text, -w / 2, -4, a | (tt.color() & 0xffffff), true);
            g.m_280168_().m_85849_();
            // Sello de línea bajo el título.
            int lw = (int) (Math.min(width * 0.45f, font.m_92895_(text) * scale * 0.6f) * in);
            g.m_280509_(width / 2 - lw, cy + (int) (9 * scale / 2) + 2,
                    width / 2 + lw, cy + (int) (9 * scale / 2) + 3,
                    ((int) (alpha * 200f)) << 24 | (tt.color() & 0xffffff));
            if (!tt.sub().isEmpty()) {
                int sw = font.m_92895_(tt.sub());
                g.m_280056_(font, tt.sub(), width / 2 - sw / 2,
                        cy + (int) (9 * scale / 2) + 7, a | 0xffffff, true);
            }
            i++;
        }
    }

    /**
     * Barras de cine, sólo mientras la cámara del estilo está activa. Se descartan al
     * acabar su tiempo, al perder la cámara o al cerrarse el escenario.
     */
    private static void bars(GuiGraphics g, int width, int height, float pt) {
        // Bars are dropped once time runs out, the camera is refused, the player is missing or
        // their playback was replaced; while the camera is simply inactive they are kept but not
        // drawn.
        Playback pb = barsPb;
        if (pb == null) return;
        float now = SpriteFx.now() + pt;
        Minecraft mc = Minecraft.m_91087_();
        if (now > barsEnd || pb.cameraOff || mc.f_91074_ == null
                || PLAYING.get(pb.entityId) != pb) { barsPb = null; return; }
        if (!SceneCamera.active(CAM)) return;
        // Entran y salen en 8 ticks con curva suave.
        float k = Mth.m_14036_(Math.min(now - barsStart, barsEnd - now) / 8f, 0f, 1f);
        // Example: height 480, size 0.1 and full ramp draw 48-pixel bars at top and bottom.
        k = k * k * (3f - 2f * k);
        int h = Math.round(height * barsSize * k);
        if (h <= 0) return;
        g.m_280509_(0, 0, width, h, 0xFF000000);
        g.m_280509_(0, height - h, width, height, 0xFF000000);
    }

    private static void lines(GuiGraphics g, int width, int height, float pt) {
        if (LINES.isEmpty()) return;
        float now = SpriteFx.now() + pt;
        LINES.removeIf(l1 -> now - l1.start() > l1.dur());
        // Reach is half the screen diagonal. Each set fades in over 2 ticks and out over 4, scaled
        // by power, and is skipped at alpha 4 or below.
        float reach = (float) Math.hypot(width, height) * 0.5f;
        for (Lines l : LINES) {
            float age = now - l.start();
            float k = Mth.m_14036_(Math.min(age / 2f, (l.dur() - age) / 4f), 0f, 1f);
            int alpha = (int) (k * l.power() * 255f);
            if (alpha <= 4) continue;
            int argb = (alpha << 24) | l.color();
            // La semilla cambia cada 2 ticks: las líneas saltan, no parpadean por cuadro.
            Random r = new Random(l.seed() * 31L + (long) (age / 2f));
            for (int i = 0; i < l.count(); i++) {
                if ("horizontal".equals(l.kind())) {
                    int len = (int) (width * (0.25f + r.nextFloat() * 0.5f));
                    int x = r.nextInt(Math.max(1, width)) - len / 2;
                    int y = r.nextInt(Math.max(1, height));
                    // Horizontal streaks are 25%..75% of the screen width, centred on a random x,
                    // 1 or 2 pixels tall.
                    g.m_280509_(x, y, x + len, y + 1 + r.nextInt(2), argb);
                } else {
                    // Radial streaks run from 45%..75% of reach out to 110%, rotated randomly
                    // about the screen centre.
                    float inner = reach * (0.45f + r.nextFloat() * 0.3f);
                    int thick = 1 + r.nextInt(2);
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(width / 2f, height / 2f, 0);
                    g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(r.nextFloat() * 360f));
                    g.m_280509_((int) inner, -thick, (int) (reach * 1.1f), thick, argb);
                    g.m_280168_().m_85849_();
                }
            }
        }
    }

    /**
     * Example: "ABC" gives "A B C".
     */
    private static String spaced(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) { if (i > 0) sb.append(' '); sb.append(s.charAt(i)); }
        return sb.toString();
    }

    //! ─── cámara cinemática ───────────────────────────────────────────────────

    private static final double[] CAM_PUP = new double[8];

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Frames the scene camera once per frame, at the start of the render tick.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // The local player's own playback wins; otherwise the first playback where the player is
        // the target.
        Playback pb = PLAYING.get(mc.f_91074_.m_19879_());
        if (pb == null && !PLAYING.isEmpty()) {
            for (Playback p : PLAYING.values()) {
                if (p.asTarget) { pb = p; break; }
            }
        }
        Entity camEntity = pb == null ? null : pb.self ? mc.f_91074_ : mc.f_91073_.m_6815_(pb.entityId);
        if (camEntity == null) pb = null;
        StyleDef.Ev cam = null;
        float t = 0;
        if (pb != null) {
            t = pb.time(event.renderTickTime);
            // The last camera event in the list that covers t and is allowed wins.
            for (StyleDef.Ev ev : pb.def.events)
                if ("camera".equals(ev.type) && ev.at <= t && t < ev.at + ev.dur && allowed(pb, ev)) cam = ev;
        }
        if (cam == null) {
            if (SceneCamera.active(CAM)) SceneCamera.stop(CAM);
            return;
        }
        // Con estas teclas pulsadas el escenario renuncia a la cámara.
        if (mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_()) {
            pb.cameraOff = true;
            if (SceneCamera.active(CAM)) SceneCamera.stop(CAM);
            return;
        }
        if (!SceneCamera.active(CAM)) {
            boolean opened = pb.def.cinematic ? SceneCamera.startFixed(CAM) : SceneCamera.start(CAM);
            if (!opened) {
                // No se insiste cada cuadro: el escenario sigue sin cámara.
                pb.cameraOff = true;
                return;
            }
        }
        float k = Mth.m_14036_((t - cam.at) / Math.max(1f, cam.dur), 0f, 1f);
        k = switch (cam.ease) {
            case "linear" -> k;
            case "in" -> k * k;
            // Example: with k 0.25, in gives 0.0625, out gives 0.4375, and smooth gives 0.15625.
            case "out" -> 1 - (1 - k) * (1 - k);
            default -> k * k * (3 - 2 * k); // smooth
        };
        StyleDef.Cam a = cam.from, b = cam.to;
        float dist = Mth.m_14179_(k, a.distance, b.distance);
        float height = Mth.m_14179_(k, a.height, b.height);
        float angle = Mth.m_14179_(k, a.angle, b.angle);
        float look = Mth.m_14179_(k, a.look, b.look);
        float fov = Mth.m_14179_(k, a.fov, b.fov);
        float roll = Mth.m_14179_(k, a.roll, b.roll);
        float lx = Mth.m_14179_(k, a.lookF, b.lookF);
        float ls = Mth.m_14179_(k, a.lookS, b.lookS);
        Entity camE = "target".equals(cam.anchor) && mc.f_91073_ != null
                ? target(mc.f_91073_, pb, camEntity) : camEntity;
        // The anchor's position is interpolated by the partial tick unless m_213877_ holds, in
        // which case its current position is used.
        float lerp = camE.m_213877_() ? 1 : event.renderTickTime;
        double px = Mth.m_14139_(lerp, camE.f_19854_, camE.m_20185_());
        double py = Mth.m_14139_(lerp, camE.f_19855_, camE.m_20186_());
        double pz = Mth.m_14139_(lerp, camE.f_19856_, camE.m_20189_());
        if (cam.follow && puppet(camE, event.renderTickTime, CAM_PUP)) {
            px += CAM_PUP[0]; py += CAM_PUP[1]; pz += CAM_PUP[2];
        }
        double yawRad = Math.toRadians(pb.yaw + angle);
        double fx = -Math.sin(yawRad), fz = Math.cos(yawRad);
        // The camera sits dist blocks along the scene yaw plus angle, raised by height. Example:
        // yaw 0, angle 0, dist 4 place it 4 blocks toward +z.
        Vec3 cpos = new Vec3(px + fx * dist, py + height, pz + fz * dist);
        // El punto mirado se corre hacia delante y al costado según el giro del escenario.
        double sy = Math.toRadians(pb.yaw);
        Vec3 lookAt = new Vec3(px - Math.sin(sy) * lx - Math.cos(sy) * ls,
                py + look,
                pz + Math.cos(sy) * lx - Math.sin(sy) * ls);
        SceneCamera.frame(CAM, cpos, lookAt, roll, fov);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Definitions are kept, because they come from the asset index, not from the session.
        PLAYING.clear();
        NO_CULL.clear();
        PENDING_HOLD.clear();
        TITLES.clear();
        LINES.clear();
        barsPb = null;
        if (SceneCamera.active(CAM)) SceneCamera.stop(CAM);
        StyleAnimations.clear();
    }

    /**
     * Overlay entry that draws the bars, lines and titles with the frame's partial tick.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) ->
            render(g, width, height, partialTick);

}
