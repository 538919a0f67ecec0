/*
 * Runs the client side of a combo cinematic that arrives as ComboCinemaS2C messages: handle opens
 * or closes a Session per run id, and onClientTick ages every session, fires each hit accent as
 * its moment is crossed and drops sessions that run out or lose their victim. When the local
 * player is attacker or victim, that session becomes mine and may drive a Marker entity used as
 * the view, which tickCamera moves through a per-script table of shots while the viewport events
 * add roll, shake and field of view. The GUI overlay draws letterbox bars, speed lines and the
 * title card for mine. All state is static and shared, so there is at most one camera and one own
 * session at a time, and stopCamera has to run whenever that session ends so the view goes back to
 * the player.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.fight.ImpactFrameFx;
import com.evsatec.client.fight.RevealGradeFx;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.client.masters.fx3d.fx.AuraFx;
import com.evsatec.client.masters.fx3d.fx.CinemaFx;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fight.ComboCinemaS2C;
import com.evsatec.masters.CinemaScript;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * CINEMATICA DEL COMBO — cliente.
 *
 * Mientras dura la escena, una camara propia en tercera persona sigue a
 * atacante y victima con un guion de planos por momento del golpe; cada
 * golpe suma temblor, lineas de velocidad y efectos 3D. La barra de
 * titulo entra y sale con fundido; al terminar se restaura la perspectiva
 * anterior del jugador.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ComboCinemaClient {

    /**
     * Forwards straight to render; onOverlayPre lets the overlay with OVERLAY_ID keep drawing
     * while the cinematic camera cancels the other overlays.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            render(graphics, partialTick, width, height);

    /**
     * Checked in onOverlayPre together with the three ids below; an overlay with any of these four
     * ids is never cancelled while the camera runs.
     */
    private static final ResourceLocation OVERLAY_ID = EvsaTec.id("combo_cinema");
    /* Overlays que siguen visibles con la camara activa; el resto se
     * cancela mientras la camara vuela. */
    private static final ResourceLocation IMPACT_ID = EvsaTec.id("impact_frame");
    private static final ResourceLocation UI_FX_ID = EvsaTec.id("ui_fx");
    private static final ResourceLocation FLARE_ID = EvsaTec.id("form_flare");
    /**
     * Texture that render rotates by linesAngle and draws oversized around the screen centre,
     * sampled as a 512 by 512 image.
     */
    private static final ResourceLocation SPEED_LINES =
            EvsaTec.id("textures/gui/speed_lines.png");

    /** Id de la categoria 3D reservada a esta cinematica. */
    private static final int K_FX = 1510;
    /** Distancia de la camara en tercera persona. */
    private static final double THIRD_PERSON_DISTANCE = 4.0D;
    /** Italica sutil del titulo. */
    private static final Matrix4f ITALIC = new Matrix4f().m10(-0.20F);

    /* ---------------- tipos de plano ---------------- */

    private enum Shot {
        OVER,       // hombro del atacante
        OVER_FAR,   // hombro del atacante, mas lejos y alto
        TRACK_V,    // lateral que sigue a la victima
        TRACK_MID,  // lateral sobre el punto medio
        LOW_UP,     // contrapicado fijo junto al origen
        TOP,        // picado desde encima del atacante
        FALL_SIDE,  // lateral alto de la victima
        CRATER,     // plano fijo sobre el punto de impacto
        HERO_LOW,   // bajo, junto a los pies del atacante
        PROFILE,    // perfil del choque
        DOLLY,      // acercamiento lateral
        FACE_A,     // primer plano del atacante
        FACE_V,     // primer plano de la victima
        ORBIT_V,    // orbita alrededor de la victima
        ORBIT_FAST, // orbita rapida alrededor de la victima
        STILL,      // posicion fija observando
        FRONT_V,    // frente a la victima, mirando al atacante
        UNDER,      // contrapicado fijo bajo la victima
        WHIP,       // hombro cercano del atacante
        WIDE,       // plano general
        PINBALL_L,  // lateral alto, lado izquierdo
        PINBALL_R,  // lateral alto, lado derecho
        EXTREME,    // muy cercano e inclinado
        DRAGON_HERO,// orbita baja alrededor del atacante
        SLOW_ORBIT  // orbita amplia y lenta
    }

    /** Una cinematica en curso. */
    private static final class Session {
        final ComboCinemaS2C msg;
        final CinemaScript script;
        final CinemaScript.Theme theme;
        /**
         * Impact origin from the message and two horizontal unit vectors: d is (cos, 0, sin) of
         * dirAngle and s is d turned a quarter turn in the horizontal plane; shots that must not
         * follow the fighters use these as fixed axes.
         */
        final Vec3 origin, d, s;
        final int color;
        /**
         * Ticks this session has lived; onClientTick increments it before anything else, so the
         * first tick already sees age 1.
         */
        int age;
        /**
         * Script time reached on the previous tick; it starts at -1 so an accent at pt 0 would
         * still be crossed on the first tick.
         */
        double lastPt = -1D;
        @Nullable Component title;

        Session(ComboCinemaS2C msg) {
            this.msg = msg;
            CinemaScript sc = CinemaScript.byNet(msg.script);
            // An unknown script number falls back to PUSH_WAVE, so accents and shotFor, whose
            // switches need a script, always get one.
            this.script = sc == null ? CinemaScript.PUSH_WAVE : sc;
            this.theme = CinemaScript.Theme.byNet(msg.theme);
            this.origin = new Vec3(msg.x, msg.y, msg.z);
            double r = Math.toRadians(msg.dirAngle);
            this.d = new Vec3(Math.cos(r), 0D, Math.sin(r));
            this.s = new Vec3(-d.f_82481_, 0D, d.f_82479_); // perpendicular
            // Only the low 24 bits are kept; argb adds the alpha byte separately at draw time.
            this.color = msg.color & 0xFFFFFF;
        }

        /**
         * Length in ticks, never below 20: a message asking for 10 ticks still plays over 20, so
         * pt cannot race through the script faster than that.
         */
        int length() {
            return Math.max(20, msg.ticks);
        }

        /**
         * Maps elapsed ticks onto a fixed 0 to 60 script scale that accents and shotFor use
         * whatever the real length is: with length 120, age 30 and partial 0 give pt 15; with
         * length 20, age 10 already gives pt 30.
         */
        double pt(float partial) {
            return (age + partial) * 60D / length();
        }

        Component title() {
            // Built once and cached: a translation key wins when it is non-empty and known to
            // I18n, otherwise the plain name from the message, upper-cased with the root locale so
            // the result does not depend on the player's language rules.
            if (title == null) {
                String text = !msg.nameKey.isEmpty() && I18n.m_118936_(msg.nameKey)
                        ? I18n.m_118938_(msg.nameKey) : msg.name;
                title = Component.m_237113_(text.toUpperCase(Locale.ROOT));
            }
            return title;
        }

        /**
         * Same key-or-name choice as title but not cached; renderTitle upper-cases the result on
         * every frame.
         */
        String master() {
            return !msg.masterKey.isEmpty() && I18n.m_118936_(msg.masterKey)
                    ? I18n.m_118938_(msg.masterKey) : msg.masterName;
        }
    }

    /**
     * Active sessions keyed by the server's run id; a repeated run id replaces the old session
     * only after end has run on it.
     */
    private static final Map<Integer, Session> SESSIONS = new HashMap<>();
    /** Mi sesion: la camara y la barra la siguen. */
    private static @Nullable Session mine;

    /* ---------------- camara ---------------- */

    private static @Nullable Marker camera;
    /**
     * Perspective the player had before the camera started; stopCamera puts it back only if the
     * view is still third-person back.
     */
    private static @Nullable CameraType previousType;
    /**
     * Where the viewpoint should be, eased toward the shot target each tick; place puts the marker
     * in front of it.
     */
    private static Vec3 camPos = Vec3.f_82478_;
    /** Orientacion AUTORADA (grados): nadie mas la mueve en vuelo. */
    private static double camYaw, camPitch;
    /**
     * Per-shot roll in degrees, reset to 0 by every target call and read by onCameraAngles.
     */
    private static float roll;
    private static @Nullable Shot shot;
    /**
     * Session age when the current shot began, so target receives ticks since the cut.
     */
    private static int shotStart;
    /**
     * Anchor frozen by beginShot for the fixed shots LOW_UP, CRATER, STILL and UNDER.
     */
    private static Vec3 fixed = Vec3.f_82478_;
    /** Angulo base de las orbitas (se fija al entrar al plano). */
    private static double orbitBase;
    /** FOV — la FOCAL del plano: cerca en los primeros planos, abierto en los generales. */
    private static double fov = 1D, prevFov = 1D;
    /** Temblor de cada impacto: amplitud en rotacion, que se apaga sola. */
    private static float shake;
    /**
     * Remaining and total shake ticks; their ratio fades the shake linearly to zero in
     * onCameraAngles.
     */
    private static int shakeTicks;
    private static int shakeTotal;
    /** Lineas de velocidad en golpes y cambios de plano. */
    private static int linesTicks;
    private static float linesAngle;

    private ComboCinemaClient() {
    }

    /** Si la camara de la cinematica esta activa. */
    public static boolean cameraActive() {
        return camera != null;
    }

    /* ---------------- recepcion ---------------- */

    public static void handle(ComboCinemaS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Messages that arrive without a loaded level and player are dropped, end messages
        // included.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        // Type 1 ends the run: its session is removed and end cuts its effects and, if it was
        // mine, releases the camera.
        if (msg.type == 1) {
            Session old = SESSIONS.remove(msg.runId);
            if (old != null) {
                end(old);
            }
            return;
        }
        // Any other type starts a run; an existing session with the same id is ended first so its
        // effects and camera do not carry over into the new one.
        Session prev = SESSIONS.remove(msg.runId);
        if (prev != null) {
            end(prev);
        }
        Session s = new Session(msg);
        SESSIONS.put(msg.runId, s);
        int self = mc.f_91074_.m_19879_();
        boolean attacker = msg.attackerId == self;
        boolean victim = msg.victimId == self;
        // Effects are spawned for every session, including ones where the local player is only a
        // bystander.
        spawnSessionFx(mc.f_91073_, s);
        // Only the first own session while none is active becomes mine; a second combo involving
        // the player meanwhile shows its effects but gets no camera, title or sound.
        if ((attacker || victim) && mine == null) {
            /* El atacante usa la camara si esta activada; la victima
             * necesita ademas su propia opcion. */
            boolean want = attacker
                    ? GalaxyConfig.client().comboCinemaCamera
                    : GalaxyConfig.client().comboCinemaCamera
                            && GalaxyConfig.client().comboCinemaVictimCamera;
            // mine is set even when the camera is not wanted or is blocked, so the title card
            // still shows, just without the letterbox.
            mine = s;
            // The camera only starts when none of the other camera systems in the client is
            // active.
            if (want && !CinematicCamera.active() && !FormRevealClient.cameraActive()
                    && !EpicRevealClient.cameraActive() && !SceneCamera.any()) {
                startCamera(mc);
            }
            // Start sound for the own session, played whether or not the camera started.
            ui(SoundEvents.f_12317_, 0.6F, 0.8F);
        }
    }

    /**
     * Cuts the 3D effects of this cinematic's category anchored to attacker and victim, then
     * releases the camera if this was the player's own session.
     */
    private static void end(Session s) {
        Fx3D.cut(K_FX, s.msg.attackerId);
        Fx3D.cut(K_FX, s.msg.victimId);
        if (s == mine) {
            mine = null;
            stopCamera();
        }
    }

    /* ---------------- 3D de la cinematica ---------------- */

    private static boolean fx3d() {
        return GalaxyConfig.client().combo3dFx;
    }

    /**
     * Anchors the effect to an entity id and files it under K_FX, so end can cut it by category
     * and anchor.
     */
    private static void add(int anchor, Effect3D e) {
        e.anchor = anchor;
        Fx3D.add(K_FX, e);
    }

    /** Base: aura del atacante, streaks en la victima, una capa por tema. */
    private static void spawnSessionFx(ClientLevel level, Session s) {
        // Skipped entirely when 3D combo effects are turned off in the client config.
        if (!fx3d()) return;
        double now = Fx3D.now();
        int len = s.length();
        long seed = s.msg.seed;
        try {
            int auraColor = s.color;
            // Style 0 by default; the themes below switch to style 1, and some replace the session
            // colour with a fixed one.
            int auraStyle = 0;
            switch (s.theme) {
                case KAIOKEN: auraColor = 0xFF2A2A; break;
                case ANGEL:
                case STAFF: auraColor = 0xDCE6FF; auraStyle = 1; break;
                case HAKAI:
                case DESTROYER: auraColor = 0x9A40FF; break;
                case PARALYSIS:
                case KAI_PUSH:
                case FIFTEEN:
                case ELDER: auraStyle = 1; break;
                default: break;
            }
            /* Si el atacante ya muestra su propia aura, no se monta otra encima. */
            if (!AuraPlusClient.showing(s.msg.attackerId)) {
                AuraFx aura = new AuraFx(now, s.msg.attackerId, auraColor,
                        Pal.light(auraColor, 0.5F), auraStyle, seed);
                // Lives six ticks beyond the session length so the aura outlasts the final accent.
                aura.life = len + 6D;
                aura.power = s.theme == CinemaScript.Theme.KAIOKEN ? 1.4F : 1.1F;
                add(s.msg.attackerId, aura);
            }
            // The seed is xored with a constant so the streaks do not share the aura's random
            // sequence.
            add(s.msg.victimId, new CinemaFx.Streaks(now, s.msg.victimId, s.color, len, seed ^ 0x51L));
            if (s.script == CinemaScript.TIME_FREEZE
                    || s.theme == CinemaScript.Theme.TIME_SKIP
                    || s.theme == CinemaScript.Theme.PARALYSIS) {
                // Clock stop time in ticks: for TIME_FREEZE it is pt 44 turned into real ticks,
                // the moment of its last accent, otherwise 60% of the length. With length 90,
                // TIME_FREEZE stops at 66, so the clock gets max(6, 26.4) and 70 as its two
                // durations.
                double stop = s.script == CinemaScript.TIME_FREEZE ? 44D * len / 60D : len * 0.6D;
                add(s.msg.victimId, new CinemaFx.Clock(now, s.msg.victimId, s.color,
                        Math.max(6D, stop * 0.4D), stop + 4D));
            }
            if (s.theme == CinemaScript.Theme.GRAVITY) {
                add(s.msg.victimId, new CinemaFx.GravityRings(now, s.msg.victimId,
                        s.origin.f_82480_, s.color, len * 0.55D));
            }
            if (s.theme == CinemaScript.Theme.ANGEL || s.theme == CinemaScript.Theme.STAFF) {
                add(s.msg.victimId, new CinemaFx.Halo(now, s.msg.victimId, s.color, len * 0.8D));
            }
            if (s.script == CinemaScript.GRAB_BIND) {
                Entity a = level.m_6815_(s.msg.attackerId);
                // Skin colour comes from the attacker when it is a living entity; safeSkin falls
                // back to the same green when the lookup throws.
                int skin = a instanceof LivingEntity le ? safeSkin(le) : 0x5DAE3F;
                add(s.msg.attackerId, new CinemaFx.Arms(now, s.msg.attackerId, s.msg.victimId,
                        s.color, skin, 44D * len / 60D));
            }
            if (s.script == CinemaScript.DRAIN) {
                // Tendrils start four ticks late and last 38 script units converted to ticks.
                add(s.msg.victimId, new CinemaFx.Tendrils(now + 4D, s.msg.victimId,
                        s.msg.attackerId, s.color, 38D * len / 60D, seed));
            }
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.debug("[DB Galaxy] Sin efectos de la cinematica del combo: {}", e.toString());
        }
    }

    /**
     * Returns Fx3D.skin for the entity, or a fixed green if that function throws.
     */
    private static int safeSkin(LivingEntity le) {
        try {
            return Fx3D.skin.applyAsInt(le);
        } catch (RuntimeException e) {
            return 0x5DAE3F;
        }
    }

    /** Momentos (pt) de cada golpe del guion. */
    private static int[] accents(CinemaScript s) {
        // Moments on the 0 to 60 pt scale when each hit lands; the switch covers every script, and
        // the last entry counts as the finishing hit. Entries rise, so onClientTick's crossing
        // test fires them in order.
        return switch (s) {
            case PUSH_WAVE -> new int[]{2, 15, 38};
            case METEOR_FALL -> new int[]{3, 22, 30};
            case SKY_CHASE -> new int[]{3, 14, 25, 39};
            case DRAGON_ASCENT -> new int[]{7, 33};
            case POINT_BLANK -> new int[]{10, 35};
            case TIME_FREEZE -> new int[]{1, 44};
            case MIRAGE -> new int[]{5, 12, 17, 23, 29, 36, 47};
            case DRAIN -> new int[]{6, 42};
            case GUT_BREAKER -> new int[]{2, 15, 24};
            case GRAB_BIND -> new int[]{12, 42};
        };
    }

    /** Efectos de cada golpe del guion — mas fuertes en el remate. */
    private static void accent(ClientLevel level, Session s, int index, boolean last) {
        // Runs once per accent crossed; nothing happens without a loaded victim, while a missing
        // attacker only drops the attacker-based effects.
        Entity a = level.m_6815_(s.msg.attackerId);
        Entity v = level.m_6815_(s.msg.victimId);
        if (v == null) {
            return;
        }
        // Effects aim at 55% of the victim's height, the same point center returns.
        Vec3 chest = v.m_20182_().m_82520_(0D, v.m_20206_() * 0.55D, 0D);

        /* Impacto SENTIDO desde adentro: temblor corto y lineas de
         * velocidad en cada hit, mas fuertes y largos en el remate. */
        boolean self = mine == s;
        // Shake and speed lines only apply to the session that drives the local camera; bystander
        // sessions get just particles and 3D effects.
        if (self && camera != null) {
            shake(last ? 1.5F : 0.7F, last ? 14 : 6);
            linesTicks = last ? 8 : 4;
            // Random rotation so that consecutive hits do not show the same line pattern.
            linesAngle = level.m_213780_().m_188501_() * 360F;
        }

        /* Anillo de particulas en cada golpe, aun sin efectos 3D; brillo
         * extra en el remate. */
        if (!ParticleFx.minimal()) {
            // Particles are drawn unless the particle setting is minimal, even when 3D effects are
            // off.
            ParticleFx.ring(level, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                    s.d, last ? 3.5D : 2.0D, s.color);
            if (last) {
                ParticleFx.glow(level, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                        2.2F, s.color);
            }
        }
        if (!fx3d()) return;
        double now = Fx3D.now();
        // Each hit gets its own seed, 977 apart, so repeated effects within one session vary.
        long seed = s.msg.seed + index * 977L;
        // Horizontal heading of the session direction in degrees, handed to the wave effects.
        double dirDeg = Math.toDegrees(Math.atan2(s.d.f_82481_, s.d.f_82479_));
        try {
            switch (s.theme) {
                case KAIOKEN -> add(s.msg.victimId, new CinemaFx.Wave(now, chest.f_82479_,
                        chest.f_82480_, chest.f_82481_, dirDeg, last ? 2.0D : 1.1D,
                        0xFF3030, false, seed));
                case ANGEL, STAFF -> add(s.msg.victimId, new CinemaFx.Wave(now, chest.f_82479_,
                        chest.f_82480_, chest.f_82481_, dirDeg, last ? 1.8D : 1.0D,
                        0xDCE6FF, false, seed));
                case HAKAI, BIG_BANG -> {
                    // With HAKAI or BIG_BANG, the first POINT_BLANK hit charges an orb on the
                    // attacker lasting 25 script units; every other case here shows shards only on
                    // the finishing hit.
                    if (index == 0 && s.script == CinemaScript.POINT_BLANK && a != null) {
                        add(s.msg.attackerId, new CinemaFx.Orb(now, s.msg.attackerId,
                                s.theme == CinemaScript.Theme.HAKAI ? 0x9A40FF : s.color,
                                s.theme == CinemaScript.Theme.HAKAI,
                                25D * s.length() / 60D, seed));
                    } else if (last) {
                        add(s.msg.victimId, new CinemaFx.Shards(now, chest.f_82479_,
                                chest.f_82480_, chest.f_82481_,
                                s.theme == CinemaScript.Theme.HAKAI ? 0x9A40FF : s.color, seed));
                    }
                }
                // Claw angle moves 30 degrees per hit: -30, 0 and 30 for hits 0, 1 and 2.
                case DESTROYER -> add(s.msg.victimId, new CinemaFx.Claws(now, s.msg.victimId,
                        0x9A40FF, index * 30D - 30D));
                case PARALYSIS, FIFTEEN, ELDER, GRAVITY, NAMEK_CLAW, DRAGON -> {
                    if (last) add(s.msg.victimId, new CinemaFx.Wave(now, chest.f_82479_,
                            chest.f_82480_, chest.f_82481_, dirDeg, 1.6D, s.color, false, seed));
                }
                // These waves start 0.6 blocks back along the session direction and pass true
                // rather than false as their flag.
                case KAI_PUSH, TURTLE -> add(s.msg.victimId, new CinemaFx.Wave(now,
                        chest.f_82479_ - s.d.f_82479_ * 0.6D, chest.f_82480_,
                        chest.f_82481_ - s.d.f_82481_ * 0.6D, dirDeg, last ? 2.2D : 1.3D,
                        s.color, true, seed));
                case ROCK, DEMON -> {
                    // Rock bursts sit on the ground found under the victim rather than at chest
                    // height.
                    if (last) add(s.msg.victimId, new CinemaFx.RockBurst(now, v.m_20185_(),
                            groundUnder(level, v), v.m_20189_(), seed));
                    if (s.theme == CinemaScript.Theme.DEMON) {
                        add(s.msg.victimId, new CinemaFx.Claws(now, s.msg.victimId, s.color,
                                index * 35D - 20D));
                    }
                }
                case JANKEN -> {
                    // The giant fist appears only on the first and the last hit, and only with the
                    // attacker loaded.
                    if (a != null && (last || index == 0)) {
                        add(s.msg.attackerId, new CinemaFx.GiantFist(now, s.msg.attackerId,
                                s.msg.victimId, s.color));
                    }
                }
                case PRIDE, HIT_FLASH, TIME_SKIP -> add(s.msg.victimId, new CinemaFx.Shards(now,
                        chest.f_82479_, chest.f_82480_, chest.f_82481_, s.color, seed));
                default -> {
                    if (last) add(s.msg.victimId, new CinemaFx.Wave(now, chest.f_82479_,
                            chest.f_82480_, chest.f_82481_, dirDeg, 1.6D, s.color, false, seed));
                }
            }
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.debug("[DB Galaxy] Sin acento de la cinematica del combo: {}", e.toString());
        }
    }

    private static double groundUnder(ClientLevel level, Entity e) {
        // Traces 12 blocks straight down from 0.3 above the entity against block colliders,
        // ignoring fluids; on a miss the entity's own m_20186_ value is returned instead.
        Vec3 from = e.m_20182_().m_82520_(0D, 0.3D, 0D);
        BlockHitResult hit = level.m_45547_(new ClipContext(from,
                from.m_82492_(0D, 12D, 0D), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, e));
        return hit.m_6662_() == HitResult.Type.MISS ? e.m_20186_() : hit.m_82450_().f_82480_;
    }

    /* ---------------- tick ---------------- */

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level, all sessions are dropped and any camera is released.
        if (level == null) {
            SESSIONS.clear();
            mine = null;
            if (camera != null) stopCamera();
            return;
        }
        // While the game is paused nothing ages, so timings resume exactly where they stopped.
        if (mc.m_91104_()) {
            return;
        }
        // Shake and speed-line counters are global rather than per session and tick down here.
        if (shakeTicks > 0) shakeTicks--;
        if (linesTicks > 0) linesTicks--;

        Iterator<Map.Entry<Integer, Session>> it = SESSIONS.entrySet().iterator();
        Session ended = null;
        while (it.hasNext()) {
            Session s = it.next().getValue();
            // age advances before pt is read, so pt is the script time reached at the end of this
            // tick.
            s.age++;
            double pt = s.pt(0F);
            // Sessions are dropped two ticks after their length, or once the victim is missing
            // with age over 5; the five-tick margin keeps a victim not yet loaded from ending the
            // session at once.
            if (s.age > s.length() + 2 || (level.m_6815_(s.msg.victimId) == null && s.age > 5)) {
                it.remove();
                if (s == mine) ended = s;
                continue;
            }
            int[] acc = accents(s.script);
            for (int i = 0; i < acc.length; i++) {
                // An accent fires when its moment falls in (lastPt, pt], so each fires once even
                // if one tick spans several: with length 120, age 4 gives pt 2.0 against lastPt
                // 1.5, so PUSH_WAVE's accent at 2 fires then and never again.
                if (acc[i] > s.lastPt && acc[i] <= pt) {
                    accent(level, s, i, i == acc.length - 1);
                }
            }
            /* Durante el congelamiento la escena se tiñe alrededor de la
             * victima: fuerte en la propia sesion, menor con la distancia. */
            if (s.script == CinemaScript.TIME_FREEZE && pt > 1 && pt < 44 && mc.f_91074_ != null) {
                Entity v = level.m_6815_(s.msg.victimId);
                if (v != null) {
                    double dist = Math.sqrt(mc.f_91074_.m_20280_(v));
                    // Tint strength is 0.9 for the own session, otherwise 1 - (dist - 6) / 30
                    // clamped to 0..0.8: 0.8 up to 12 blocks, about 0.53 at 20, and nothing beyond
                    // about 35.4 because of the 0.02 floor.
                    float k = s == mine ? 0.9F
                            : (float) Mth.m_14008_(1D - (dist - 6D) / 30D, 0D, 0.8D);
                    if (k > 0.02F) {
                        RevealGradeFx.target(k, s.color, v.m_20185_(),
                                v.m_20186_() + v.m_20206_() * 0.55D, v.m_20189_());
                    }
                }
            }
            // Stored after the accents so the next tick tests the following interval.
            s.lastPt = pt;
        }
        // The own session was removed this tick: clear mine and hand the view back to the player.
        if (ended != null) {
            mine = null;
            stopCamera();
        }
        // Runs after the sessions so it sees this tick's age.
        if (camera != null) tickCamera(mc);
    }

    /* ---------------- camara ---------------- */

    private static void startCamera(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        // Returns early if a camera already exists, so a second one is never started.
        if (player == null || mc.f_91073_ == null || camera != null) {
            return;
        }
        // The cinematic starts from the current view's position and angles, so the first shot
        // eases in from where the player was looking.
        Camera main = mc.f_91063_.m_109153_();
        camPos = main.m_90583_();
        camYaw = main.m_90590_();
        camPitch = main.m_90589_();
        // Remembered before forcing third-person back, for stopCamera.
        previousType = mc.f_91066_.m_92176_();
        roll = 0F;
        fov = 1D;
        prevFov = 1D;
        shot = null;
        // A client-side Marker in the current level serves as the view entity.
        camera = new Marker(EntityType.f_147036_, mc.f_91073_);
        // Placed at once with snap set, before the view is switched to it.
        place(true);
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // The camera entity is not taken while ship controls are active; tickCamera lets the
        // scene run on without it.
        if (!ShipControls.active()) {
            mc.m_91118_(camera);
        }
        snapEyeHeight(mc, camera);
        stopInput(player);
    }

    private static void stopCamera() {
        Minecraft mc = Minecraft.m_91087_();
        // The view is handed back only if the marker is still the view entity; if another system
        // took it, that choice is left alone.
        boolean restore = camera != null && mc.m_91288_() == camera && mc.f_91074_ != null;
        if (restore) {
            mc.m_91118_(mc.f_91074_);
        }
        // Perspective is restored only while it is still third-person back, so a perspective the
        // player changed during the scene is kept.
        if (camera != null && previousType != null
                && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(previousType);
        }
        // The eye-height snap runs after the perspective restore, so it reads the restored
        // perspective type.
        if (restore) {
            snapEyeHeight(mc, mc.f_91074_);
        }
        // Once camera is null the viewport handlers stop adding roll, shake and FOV, and the next
        // startCamera begins from clean values.
        camera = null;
        previousType = null;
        roll = 0F;
        shot = null;
        fov = 1D;
        prevFov = 1D;
        shakeTicks = 0;
    }

    /** Guion de planos por momento del golpe. */
    private static Shot shotFor(CinemaScript script, double pt) {
        // Each row is {start pt, shot}; rows are listed in rising order of start.
        Object[][] table = switch (script) {
            case PUSH_WAVE -> new Object[][]{
                    {0, Shot.OVER},
                    {6, Shot.TRACK_V},
                    {12, Shot.PINBALL_L},
                    {26, Shot.PROFILE},
                    {36, Shot.WHIP},
                    {50, Shot.WIDE}};
            case METEOR_FALL -> new Object[][]{
                    {0, Shot.LOW_UP},
                    {15, Shot.TOP},
                    {22, Shot.FALL_SIDE},
                    {30, Shot.CRATER},
                    {40, Shot.HERO_LOW}};
            case SKY_CHASE -> new Object[][]{
                    {0, Shot.UNDER},
                    {11, Shot.PINBALL_L},
                    {23, Shot.PINBALL_R},
                    {35, Shot.OVER},
                    {39, Shot.SLOW_ORBIT}};
            case DRAGON_ASCENT -> new Object[][]{
                    {0, Shot.DRAGON_HERO},
                    {6, Shot.UNDER},
                    {20, Shot.TRACK_MID},
                    {30, Shot.TOP},
                    {37, Shot.SLOW_ORBIT}};
            case POINT_BLANK -> new Object[][]{
                    {0, Shot.PROFILE},
                    {9, Shot.DOLLY},
                    {22, Shot.FACE_A},
                    {30, Shot.OVER},
                    {34, Shot.WHIP}};
            case TIME_FREEZE -> new Object[][]{
                    {0, Shot.STILL},
                    {7, Shot.ORBIT_V},
                    {36, Shot.FRONT_V},
                    {44, Shot.WIDE}};
            case MIRAGE -> new Object[][]{
                    {0, Shot.ORBIT_FAST},
                    {40, Shot.FRONT_V},
                    {47, Shot.WIDE}};
            case DRAIN -> new Object[][]{
                    {0, Shot.PROFILE},
                    {12, Shot.FACE_V},
                    {26, Shot.OVER_FAR},
                    {42, Shot.WIDE}};
            case GUT_BREAKER -> new Object[][]{
                    {0, Shot.EXTREME},
                    {12, Shot.LOW_UP},
                    {21, Shot.TOP},
                    {29, Shot.CRATER},
                    {33, Shot.HERO_LOW}};
            case GRAB_BIND -> new Object[][]{
                    {0, Shot.OVER_FAR},
                    {12, Shot.TRACK_V},
                    {22, Shot.SLOW_ORBIT},
                    {42, Shot.FALL_SIDE},
                    {47, Shot.CRATER}};
        };
        // The last row whose start is at or below pt wins: for PUSH_WAVE, pt 13 picks PINBALL_L
        // and pt 55 picks WIDE. The first row is also the fallback for pt below every start.
        Shot out = (Shot) table[0][1];
        for (Object[] row : table) {
            if (pt >= (Integer) row[0]) out = (Shot) row[1];
        }
        return out;
    }

    private static void tickCamera(Minecraft mc) {
        Session s = mine;
        // Gives up the camera when the marker's level is no longer the client level, the player is
        // gone or there is no own session.
        if (mc.f_91073_ == null || mc.f_91074_ == null || camera == null
                || camera.m_9236_() != mc.f_91073_ || s == null) {
            stopCamera();
            return;
        }
        // While ship controls are active a mismatch is tolerated, since startCamera may not have
        // made the marker the view.
        if (mc.m_91288_() != camera && !ShipControls.active()) {
            /* Otra camara tomo el control: la cinematica cede sin
             * reclamarla. */
            stopCamera();
            return;
        }
        stopInput(mc.f_91074_);

        Entity a = mc.f_91073_.m_6815_(s.msg.attackerId);
        Entity v = mc.f_91073_.m_6815_(s.msg.victimId);
        if (a == null || v == null) {
            return; // congelada hasta que vuelvan a entrar al rango
        }
        double pt = s.pt(0F);
        Shot want = shotFor(s.script, pt);
        boolean cut = false;
        // A shot change sets shotStart and runs beginShot; it only counts as a cut when an earlier
        // shot existed, so the very first shot eases in from the player's old view.
        if (want != shot) {
            cut = shot != null;
            shot = want;
            shotStart = s.age;
            beginShot(s, a, v);
            if (cut) linesTicks = Math.max(linesTicks, 3); // salida de plano
        }
        Vec3[] t = target(s, a, v, s.age - shotStart);
        Vec3 pos = clear(mc, t[0], t[1]);
        // k is the shot's smoothing fraction; a value of 1 or more, which the fixed shots use, or
        // a cut moves the camera straight to the target.
        double k = !cut && (shot == null || !(t[2].f_82479_ >= 1D)) ? t[2].f_82479_ : 1D;
        if (cut) k = 1D; // al cambiar de plano la camara salta seca
        // Exponential easing: each tick covers fraction k of the remaining gap, so with k 0.45
        // about 70% of a jump is done after two ticks.
        camPos = camPos.m_82549_(pos.m_82546_(camPos).m_82490_(k));

        /* Mirada AUTORADA con suavizado acumulado. */
        Vec3 look = t[1].m_82546_(camPos);
        // Yaw and pitch come from the vector from the eased camera position to the look point; h
        // is floored at 0.001 so a view straight up or down still gets a pitch, which is then
        // clamped to 89 degrees either way.
        double h = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        double wantYaw = Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        double wantPitch = Mth.m_14008_(-Math.toDegrees(Math.atan2(look.f_82480_,
                Math.max(0.001D, h))), -89D, 89D);
        // Turning runs faster than moving: smoothing 0.45 gives a turn fraction of 0.7, and a hard
        // move snaps the angles as well.
        double turn = k >= 1D ? 1D : Math.min(1D, k + 0.25D);
        camYaw += Mth.m_14175_(wantYaw - camYaw) * turn;
        camPitch += (wantPitch - camPitch) * turn;
        // place snaps only when the move was hard.
        place(k >= 1D);

        /* FOCAL del plano, interpolada. */
        prevFov = fov;
        // Each tick the FOV closes 30% of the gap to the shot's factor: going from 1.0 to 0.80
        // gives 0.94, then about 0.898; prevFov keeps the old value for per-frame interpolation.
        fov += (wantedFov() - fov) * 0.30D;
    }

    /** Particularidades al entrar al plano (posicion fija, base de orbita). */
    private static void beginShot(Session s, Entity a, Entity v) {
        // Runs once per shot change, after shot is updated, so the switch reads the new shot and
        // freezes what it must keep.
        Vec3 vc = center(v);
        Vec3 up = new Vec3(0D, 1D, 0D);
        switch (shot) {
            // LOW_UP and UNDER anchor beside the session origin along s and a little behind along
            // d, so later movement of the fighters does not move them.
            case LOW_UP -> fixed = s.origin.m_82549_(s.s.m_82490_(2.6D))
                    .m_82546_(s.d.m_82490_(1D)).m_82549_(up.m_82490_(0.25D));
            // CRATER remembers the victim's position at the moment of the cut.
            case CRATER -> fixed = new Vec3(v.m_20185_(), v.m_20186_(), v.m_20189_());
            case STILL -> fixed = vc.m_82549_(s.s.m_82490_(4.6D)).m_82549_(up.m_82490_(1.1D))
                    .m_82549_(s.d.m_82490_(1.4D));
            case UNDER -> fixed = s.origin.m_82549_(s.s.m_82490_(2.0D))
                    .m_82546_(s.d.m_82490_(0.8D)).m_82549_(up.m_82490_(0.3D));
            // Orbits begin at the camera's current bearing around the victim.
            case ORBIT_V, ORBIT_FAST, SLOW_ORBIT -> orbitBase =
                    Math.atan2(camPos.f_82481_ - vc.f_82481_, camPos.f_82479_ - vc.f_82479_);
            // DRAGON_HERO starts 135 degrees round from the session direction.
            case DRAGON_HERO -> orbitBase =
                    Math.atan2(s.d.f_82481_, s.d.f_82479_) + Math.PI * 0.75D;
            default -> {
            }
        }
    }

    private static Vec3 center(Entity e) {
        return e.m_20182_().m_82520_(0D, e.m_20206_() * 0.55D, 0D);
    }

    /** {pos, look, smooth.x=<alpha>}. */
    private static Vec3[] target(Session s, Entity a, Entity v, double t) {
        // A, V and M are the attacker's centre, the victim's centre and their midpoint.
        Vec3 A = center(a);
        Vec3 V = center(v);
        Vec3 M = A.m_82549_(V).m_82490_(0.5D);
        Vec3 d = s.d, sd = s.s;
        Vec3 up = new Vec3(0D, 1D, 0D);
        // ad is the horizontal attacker-to-victim direction and as is it turned a quarter turn;
        // shots built on them follow the fighters, while d and sd stay fixed.
        Vec3 ad = new Vec3(V.f_82479_ - A.f_82479_, 0D, V.f_82481_ - A.f_82481_);
        // When the two centres are within about 0.01 blocks horizontally the direction is
        // undefined, so the session direction d is used.
        ad = ad.m_82556_() < 1e-4D ? d : ad.m_82541_();
        Vec3 as = new Vec3(-ad.f_82481_, 0D, ad.f_82479_);
        // roll and smooth start from defaults on every call; a shot that sets neither gets no roll
        // and smoothing 0.45.
        roll = 0F;
        double smooth = 0.45D;
        Vec3 pos, look;
        switch (shot) {
            case LOW_UP -> {
                pos = fixed; look = V; smooth = 1D; roll = -4F;
            }
            case CRATER -> {
                pos = fixed.m_82549_(sd.m_82490_(6.4D)).m_82549_(up.m_82490_(3.4D))
                        .m_82546_(d.m_82490_(2.2D));
                look = fixed.m_82549_(up.m_82490_(0.2D));
                smooth = 1D;
            }
            case STILL -> {
                pos = fixed; look = V; smooth = 1D;
            }
            case UNDER -> {
                pos = fixed; look = V.m_82549_(up.m_82490_(1D)); smooth = 1D; roll = 5F;
            }
            case ORBIT_V -> {
                // t counts ticks since the shot began, not pt, so orbit speed is per real tick:
                // 0.09 rad per tick is a full circle in about 70 ticks, against about 21 for
                // ORBIT_FAST and 140 for SLOW_ORBIT.
                double ang = orbitBase + t * 0.09D;
                pos = V.m_82520_(Math.cos(ang) * 3.8D, 1D, Math.sin(ang) * 3.8D);
                look = V;
                smooth = 0.5D;
            }
            case ORBIT_FAST -> {
                double ang = orbitBase + t * 0.30D;
                pos = V.m_82520_(Math.cos(ang) * 4.4D, 1.1D, Math.sin(ang) * 4.4D);
                look = V;
                smooth = 0.55D;
            }
            case SLOW_ORBIT -> {
                double ang = orbitBase + t * 0.045D;
                pos = V.m_82520_(Math.cos(ang) * 4.6D, 0.6D, Math.sin(ang) * 4.6D);
                look = V;
                smooth = 0.4D;
            }
            case DRAGON_HERO -> {
                double ang = orbitBase + t * 0.05D;
                pos = A.m_82520_(Math.cos(ang) * 2.9D, -0.9D, Math.sin(ang) * 2.9D);
                look = A.m_82549_(up.m_82490_(0.5D));
                smooth = 0.38D;
            }
            case OVER -> {
                pos = A.m_82546_(ad.m_82490_(2.4D)).m_82549_(as.m_82490_(0.95D)).m_82549_(up.m_82490_(0.55D));
                look = V;
            }
            case OVER_FAR -> {
                pos = A.m_82546_(ad.m_82490_(3.2D)).m_82546_(as.m_82490_(0.8D)).m_82549_(up.m_82490_(0.9D));
                look = V;
            }
            case TRACK_V -> {
                pos = V.m_82549_(sd.m_82490_(4.6D)).m_82549_(up.m_82490_(0.8D))
                        .m_82546_(d.m_82490_(1D));
                look = V;
                smooth = 0.35D;
            }
            case TRACK_MID -> {
                pos = M.m_82549_(sd.m_82490_(4.8D)).m_82549_(up.m_82490_(0.4D));
                look = M;
                smooth = 0.38D;
            }
            case TOP -> {
                pos = A.m_82549_(up.m_82490_(3.3D)).m_82546_(ad.m_82490_(1.4D))
                        .m_82549_(as.m_82490_(0.7D));
                look = V.m_82549_(up.m_82490_(-1D));
            }
            case FALL_SIDE -> {
                pos = V.m_82549_(sd.m_82490_(5.2D)).m_82549_(up.m_82490_(1.3D));
                look = V;
                smooth = 0.6D;
            }
            case HERO_LOW -> {
                Vec3 feet = a.m_20182_();
                pos = feet.m_82549_(as.m_82490_(2.5D)).m_82549_(ad.m_82490_(1D))
                        .m_82549_(up.m_82490_(0.25D));
                look = A.m_82549_(up.m_82490_(0.45D));
                smooth = 0.30D;
            }
            case PROFILE -> {
                pos = M.m_82549_(as.m_82490_(1.55D)).m_82549_(up.m_82490_(0.35D));
                look = M.m_82549_(up.m_82490_(0.15D));
                roll = 4F;
            }
            case DOLLY -> {
                // The dolly closes in over its first 11 ticks: side offset 3.2 at t 0, down to
                // 1.55 from t 11 on.
                double k = Math.min(t, 11D);
                pos = M.m_82549_(as.m_82490_(3.2D - 0.15D * k)).m_82546_(ad.m_82490_(0.5D))
                        .m_82549_(up.m_82490_(0.30D));
                look = A.m_82549_(M.m_82546_(A).m_82490_(0.6D));
                smooth = 0.40D;
            }
            case FACE_A -> {
                Vec3 eye = a.m_20182_().m_82520_(0D, a.m_20192_(), 0D);
                // k falls from 1 to 0 over ten ticks, pulling the camera from 1.7 to 1.1 blocks in
                // front of the attacker's eyes.
                double k = 1D - Math.min(t, 10D) / 10D;
                pos = eye.m_82549_(ad.m_82490_(1.1D + 0.6D * k)).m_82549_(as.m_82490_(0.5D))
                        .m_82549_(up.m_82490_(-0.35D));
                look = eye;
                smooth = 0.55D;
            }
            case FACE_V -> {
                Vec3 eye = v.m_20182_().m_82520_(0D, v.m_20192_(), 0D);
                pos = eye.m_82546_(ad.m_82490_(1.2D)).m_82549_(as.m_82490_(0.45D))
                        .m_82549_(up.m_82490_(-0.25D));
                look = eye;
                roll = -5F;
            }
            case FRONT_V -> {
                pos = V.m_82549_(ad.m_82490_(2.4D)).m_82549_(as.m_82490_(0.6D))
                        .m_82549_(up.m_82490_(0.2D));
                look = A;
            }
            case WHIP -> {
                pos = A.m_82546_(ad.m_82490_(1.8D)).m_82549_(as.m_82490_(0.9D))
                        .m_82549_(up.m_82490_(0.5D));
                look = V;
                smooth = 0.5D;
            }
            case WIDE -> {
                pos = M.m_82546_(sd.m_82490_(5.8D)).m_82549_(up.m_82490_(1.6D))
                        .m_82546_(d.m_82490_(0.8D));
                look = M;
                smooth = 0.35D;
            }
            case PINBALL_L, PINBALL_R -> {
                // PINBALL_L puts the camera 6.6 blocks along s, PINBALL_R the same distance on the
                // opposite side.
                int side = shot == Shot.PINBALL_L ? 1 : -1;
                pos = V.m_82549_(sd.m_82490_(6.6D * side)).m_82549_(up.m_82490_(2.2D))
                        .m_82546_(d.m_82490_(1.2D));
                look = V;
                smooth = 0.24D;
            }
            case EXTREME -> {
                pos = M.m_82549_(as.m_82490_(1.35D)).m_82549_(up.m_82490_(-0.25D));
                look = M;
                roll = 6F;
            }
            default -> {
                pos = A.m_82546_(ad.m_82490_(2.4D)).m_82549_(up.m_82490_(0.6D));
                look = V;
            }
        }
        // The smoothing fraction travels in the first slot of the third vector.
        return new Vec3[]{pos, look, new Vec3(smooth, 0, 0)};
    }

    /** La FOCAL de cada plano. */
    private static double wantedFov() {
        // Without a shot the FOV factor stays neutral.
        if (shot == null) {
            return 1D;
        }
        // Factors multiply the configured FOV in onComputeFov: above 1 widens the view, below 1
        // narrows it, so 0.80 makes face shots tighter.
        return switch (shot) {
            case LOW_UP, UNDER -> 1.08D;   // angular — potencia
            case CRATER, WIDE, PINBALL_L, PINBALL_R -> 1.12D; // el mundo respira
            case ORBIT_FAST -> 1.05D;
            case PROFILE, EXTREME -> 0.92D; // telefoto
            case FACE_A, FACE_V -> 0.80D;
            default -> 1D;
        };
    }

    /** Evita que la camara atraviese bloques entre ella y el punto mirado. */
    private static Vec3 clear(Minecraft mc, Vec3 want, Vec3 lookAt) {
        // Without a level or a marker there is nothing to trace against.
        if (mc.f_91073_ == null || camera == null) {
            return want;
        }
        // Traces from the look point toward the wanted camera spot, so a wall between them is
        // found from the subject's side.
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(lookAt, want,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return want;
        }
        Vec3 back = lookAt.m_82546_(hit.m_82450_());
        // On a hit the camera sits 0.35 blocks from the hit point back toward the look point; if
        // the hit is almost on the look point, the hit point is used as is.
        return back.m_82556_() < 1e-4D ? hit.m_82450_() : hit.m_82450_().m_82549_(back.m_82541_().m_82490_(0.35D));
    }

    /** Coloca la camara y la orienta segun la mirada AUTORADA y la distancia. */
    private static void place(boolean snap) {
        if (camera == null) {
            return;
        }
        double yr = Math.toRadians(camYaw);
        double pr = Math.toRadians(camPitch);
        // forward is the unit view vector from yaw and pitch; positive pitch points down, as the
        // negative middle term shows.
        Vec3 forward = new Vec3(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr),
                Math.cos(yr) * Math.cos(pr));
        // Third-person back pulls the view behind its entity, so the marker goes
        // THIRD_PERSON_DISTANCE ahead of camPos along forward to keep the rendered eye near
        // camPos.
        Vec3 m = camPos.m_82549_(forward.m_82490_(THIRD_PERSON_DISTANCE));
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(camPos, m,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
            // If blocks lie between camPos and that point, the marker stops 0.25 short of the hit,
            // measured along forward.
            if (hit.m_6662_() != HitResult.Type.MISS) {
                m = hit.m_82450_().m_82546_(forward.m_82490_(0.25D));
            }
        }
        // For smooth moves m_146867_ is called before the position and angles change, for snaps
        // after them; this ordering is the only difference between the two modes.
        if (!snap) camera.m_146867_();
        camera.m_6034_(m.f_82479_, m.f_82480_, m.f_82481_);
        camera.m_146922_((float) camYaw);
        camera.m_146926_((float) camPitch);
        if (snap) camera.m_146867_();
    }

    /**
     * Sets the main camera up for the entity with the current perspective, then runs m_90565_
     * twelve times in a row; used right after the view switches to or from the marker.
     */
    private static void snapEyeHeight(Minecraft mc, Entity entity) {
        if (mc.f_91073_ == null) return;
        Camera main = mc.f_91063_.m_109153_();
        CameraType type = mc.f_91066_.m_92176_();
        main.m_90575_(mc.f_91073_, entity, !type.m_90612_(), type.m_90613_(), 1F);
        for (int i = 0; i < 12; i++) main.m_90565_();
    }

    /**
     * tickCamera calls this on every camera tick as well as at start, so these values are cleared
     * again each tick while the scene runs.
     */
    private static void stopInput(LocalPlayer player) {
        player.f_20900_ = 0F;
        player.f_20902_ = 0F;
        player.m_6862_(false);
    }

    /** Temblor puntual de cada impacto; no se apila — gana el golpe mas fuerte. */
    private static void shake(float strength, int ticks) {
        // A weaker hit does not replace a stronger shake that is still running; an equal or
        // stronger one restarts it with its own length, so a 0.7 hit during a 1.5 finishing shake
        // is ignored.
        if (shakeTicks > 0 && shake > strength) {
            return;
        }
        shake = strength;
        shakeTotal = ticks;
        shakeTicks = ticks;
    }

    private static void ui(SoundEvent sound, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    /* ---------------- la escena manda: angulos y ojos ---------------- */

    /** Roll del plano y temblor de impacto. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        /* Con los controles de la nave activos no se toca la camara. */
        if (ShipControls.active()) return;
        // Nothing to add without the marker.
        if (camera == null) {
            return;
        }
        float r = roll;
        if (shakeTicks > 0) {
            // Shake uses wall-clock time, so it keeps moving between ticks; three different
            // frequencies keep roll, pitch and yaw out of step.
            double t = (double) System.nanoTime() / 1e9;
            // Amplitude fades linearly with the remaining ticks; at the start of a finishing hit k
            // is 1.5, giving up to 3.3 degrees of roll and 1.8 of pitch and yaw.
            float k = shake * ((float) shakeTicks / Math.max(1, shakeTotal));
            r += (float) Math.sin(t * 61D) * 2.2F * k;
            event.setPitch(event.getPitch() + (float) Math.sin(t * 47D + 1.1D) * 1.2F * k);
            event.setYaw(event.getYaw() + (float) Math.sin(t * 53D + 2.3D) * 1.2F * k);
        }
        // Shot roll and shake roll are added to whatever roll the event already carries.
        if (r != 0F) {
            event.setRoll(event.getRoll() + r);
        }
    }

    /** La FOCAL del plano, interpolada entre ticks. */
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (ShipControls.active()) return;
        if (camera == null || !event.usedConfiguredFov()) {
            return;
        }
        // Factor interpolated between last tick's and this tick's FOV with the clamped partial
        // tick, then multiplied in, only when the event used the configured FOV.
        double f = Mth.m_14139_(Mth.m_14036_((float) event.getPartialTick(), 0F, 1F),
                prevFov, fov);
        event.setFOV(event.getFOV() * f);
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // Hides the local player's name tag while the marker is the camera.
        if (camera != null && event.getEntity() == Minecraft.m_91087_().f_91074_) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Attack, use and pick actions are cancelled, without swinging the hand, while the camera
        // runs.
        if (camera != null) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /* ---------------- overlays — la barra y poco mas ---------------- */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        if (camera == null) {
            return;
        }
        // While the camera runs every overlay is cancelled except the four exempt ids; HIGH
        // priority makes this check run ahead of normal-priority listeners.
        ResourceLocation id = event.getOverlay().id();
        if (id.equals(OVERLAY_ID) || id.equals(IMPACT_ID)
                || id.equals(UI_FX_ID) || id.equals(FLARE_ID)) {
            return;
        }
        event.setCanceled(true);
    }

    private static void render(GuiGraphics g, float partialTick, int width, int height) {
        // Draws only for the own session; the letterbox and speed lines also need the camera, the
        // title does not.
        Session s = mine;
        if (s == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        float age = s.age + partialTick;
        int len = s.length();
        int bar = 0;
        if (camera != null) {
            /* LETTER-BOX animado: barras de cine con entrada y salida SUAVE. */
            float bars = age < 5F ? age / 5F
                    : age > len - 6 ? Math.max(0F, (len - age) / 6F) : 1F;
            // bars ramps from 0 to 1 over the first 5 ticks and back to 0 over the last 6; with
            // length 60 and age 57 it is 0.5, which smoothstep keeps at 0.5, so a 240-pixel screen
            // gets 13-pixel bars.
            bars = bars * bars * (3F - 2F * bars); // smoothstep
            // At full strength each bar covers 11% of the screen height.
            bar = (int) (height * 0.11F * bars);
            if (bar > 0) {
                g.m_280509_(0, 0, width, bar, 0xFF000000);
                g.m_280509_(0, height - bar, width, height, 0xFF000000);
            }

            /* LINEAS DE VELOCIDAD: textura rotada que se apaga en pocos ticks. */
            if (linesTicks > 0) {
                // Opacity tops out at 0.55: 8 or 5 remaining ticks both give 0.55, 4 gives 0.5 and
                // 2 gives 0.25.
                float la = Math.min(0.55F, linesTicks / 8F);
                // Drawn at 1.5 times the larger screen side so the rotated square still covers the
                // corners.
                int size = (int) (Math.max(width, height) * 1.5F);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                g.m_280246_(1F, 1F, 1F, la);
                g.m_280168_().m_85836_();
                // Rotation is about the screen centre; the tint is set back to opaque white
                // afterwards so later drawing is not faded.
                g.m_280168_().m_252880_(width / 2F, height / 2F, 0F);
                g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(linesAngle));
                g.m_280411_(SPEED_LINES, -size / 2, -size / 2, size, size,
                        0F, 0F, 512, 512, 512, 512);
                g.m_280168_().m_85849_();
                g.m_280246_(1F, 1F, 1F, 1F);
            }
        }
        // The title is placed relative to the bottom bar, so it rises and falls with the
        // letterbox.
        renderTitle(g, mc.f_91062_, s, age, width, height, bar);
    }

    /** Titulo del combo y nombre del maestro sobre la barra. */
    private static void renderTitle(GuiGraphics g, Font font, Session s,
                                    float age, int w, int h, int bar) {
        int len = s.length();
        // Fade-in runs from age 2 to 8 and fade-out over the six ticks ending two before the
        // length, ages 52 to 58 for length 60.
        float in = Mth.m_14036_((age - 2F) / 6F, 0F, 1F);
        float out = Mth.m_14036_((age - (len - 8F)) / 6F, 0F, 1F);
        // Below 0.02 the card would be invisible, so nothing is drawn.
        float alpha = in * (1F - out);
        if (alpha <= 0.02F) {
            return;
        }
        Component name = s.title();
        String master = s.master().toUpperCase(Locale.ROOT);
        int rgb = s.color;
        // Escala segun la altura de la pantalla.
        float scale = Mth.m_14036_(h / 150F, 1.6F, 3F);
        int nameW = font.m_92852_(name);
        // Deslizada lateral — llega rapido y FRENA (curva por potencia).
        float slide = (1F - (float) Math.pow(in, 0.4D)) * -80F;
        int x = (int) (w * 0.06F + slide);
        // The baseline sits 14 pixels plus nine scaled font rows above the bottom bar.
        int y = (int) (h - bar - 14 - 9F * scale);
        // The stripe spans the scaled name width plus 30 and starts 10 pixels left of the text.
        int stripeW = (int) (nameW * scale + 30);
        int top = y - 4;
        int bottom = (int) (y + 8F * scale + 4);
        g.m_280024_(x - 10, top, x - 10 + stripeW, bottom,
                argb(alpha * 0.55F, 0x000000), argb(alpha * 0.15F, 0x000000));
        g.m_280509_(x - 10, bottom, x - 10 + stripeW, bottom + 2, argb(alpha, rgb));
        g.m_280509_(x - 14, top, x - 11, bottom + 2, argb(alpha, rgb)); // acento vertical
        g.m_280614_(font, Component.m_237113_(master), x, top - 11,
                argb(alpha * 0.9F, lighten(rgb, 0.5F)), true);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        // ITALIC shears x by -0.20 of y before scaling, so lower rows shift left and the text
        // leans.
        g.m_280168_().m_252931_(ITALIC);
        g.m_280168_().m_85841_(scale, scale, 1F);
        // A darkened copy one pixel down and right is drawn first as a shadow, then the white text
        // over it.
        g.m_280614_(font, name, 1, 1, argb(alpha * 0.9F, darken(rgb, 0.35F)), false);
        g.m_280614_(font, name, 0, 0, argb(alpha, 0xFFFFFF), false);
        g.m_280168_().m_85849_();

        /* Destello de entrada: un guion blanco cruza la barra al llegar. */
        float flash = 1F - Mth.m_14036_((age - 2F) / 5F, 0F, 1F);
        if (flash > 0.02F) {
            int fx = (int) (x - 10 + stripeW * (1F - flash));
            g.m_280509_(fx, top, Math.min(x - 10 + stripeW, fx + 18), bottom, argb(flash * alpha, 0xFFFFFF));
        }
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to 4..255 and placed in the top byte over the 24-bit colour; alpha 0.5
        // gives 127.
        return Mth.m_14045_((int) (alpha * 255F), 4, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Moves each channel toward 255 by t: with t 0.5, 0x000000 becomes 0x7F7F7F.
     */
    private static int lighten(int rgb, float t) {
        int r = rgb >> 16 & 255, gch = rgb >> 8 & 255, b = rgb & 255;
        return (int) (r + (255 - r) * t) << 16
                | (int) (gch + (255 - gch) * t) << 8
                | (int) (b + (255 - b) * t);
    }

    /**
     * Scales each channel by t: with t 0.35 a channel of 255 becomes 89.
     */
    private static int darken(int rgb, float t) {
        int r = rgb >> 16 & 255, gch = rgb >> 8 & 255, b = rgb & 255;
        return (int) (r * t) << 16 | (int) (gch * t) << 8 | (int) (b * t);
    }

    /* ---------------- limpieza ---------------- */

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // On logout all sessions and the camera are released.
        SESSIONS.clear();
        mine = null;
        stopCamera();
    }

    /**
     * Plays ImpactFrameFx at the victim's centre in the session colour; heavy picks the larger
     * byte values and 0.9 instead of 0.5.
     */
    private static void frame(Session s, Entity v, boolean heavy) {
        Vec3 c = center(v);
        ImpactFrameFx.play(heavy ? (byte) 4 : (byte) 0,
                heavy ? (byte) 1 : (byte) 0,
                heavy ? 0.9F : 0.5F, s.color, c.f_82479_, c.f_82480_, c.f_82481_);
    }
}
