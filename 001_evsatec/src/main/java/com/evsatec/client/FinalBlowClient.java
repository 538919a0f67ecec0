package com.evsatec.client;

import com.evsatec.client.fight.ImpactFrameFx;
import com.evsatec.client.fight.RevealGradeFx;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fight.FinalBlowS2C;
import com.evsatec.util.GalaxyColors;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Client conductor for the finale. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class FinalBlowClient {

    public static final IGuiOverlay OVERLAY = (gui, g, pt, w, h) -> render(g, pt, w, h);

    private static final String CAM = "final_blow";

    private static final class Session {
        final FinalBlowS2C msg;
        final Vec3 hit, dir, side;
        int age;
        int launchAge = -1;     // age the shot left (-1 = still charging)
        int landAge = -1;       // age of impact (-1 = still in flight)
        Vec3 land = Vec3.f_82478_;
        boolean mine;           // we're an involved player → owns the camera + bars
        /** Starting orbit angle of the charge camera, a quarter turn off the shot direction. */
        double orbit0;

        Session(FinalBlowS2C msg) {
            this.msg = msg;
            hit = new Vec3(msg.x, msg.y, msg.z);
            double a = Math.toRadians(msg.dirAngle);
            dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            // side is dir turned a quarter turn in the horizontal plane. For dirAngle 0, dir is
            // (1,0,0) and side is (0,0,1).
            side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        }
    }

    @Nullable private static Session session;
    private static int lastShot = -1;

    private FinalBlowClient() {}

    /* ---- wire ------------------------------------------------------ */

    public static void handle(FinalBlowS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        Session s = session;

        switch (msg.type) {
            case 0 -> {
                // Finishing first releases the camera the old run may still hold before the new
                // session replaces it.
                if (s != null) finish(s); // clear any previous run
                s = new Session(msg);
                session = s;

                int me = mc.f_91074_.m_19879_();
                boolean mine = me == msg.attackerId || me == msg.victimId;
                s.orbit0 = Math.toRadians(msg.dirAngle) + Math.PI / 2.0;

                if (mine) {
                    // Impact frame on the fight point, then take the camera if allowed.
                    ImpactFrameFx.play((byte) 4, (byte) 2, 1f,
                            msg.color, msg.x, msg.y, msg.z);
                    ui(SoundEvents.f_215762_, 0.6f, 1.0f);
                    ui(SoundEvents.f_11738_, 0.5f, 0.80f);
                    if (GalaxyConfig.client().finalBlowCamera
                            && SceneCamera.start(CAM)) {
                        s.mine = true;
                        // Resetting lastShot makes the first camera() call of this run a hard cut.
                        lastShot = -1;
                    }
                }
            }
            case 1 -> {
                // Messages whose runId differs from the current session come from an earlier or
                // overlapping run and are dropped.
                if (s == null || s.msg.runId != msg.runId) return;
                s.launchAge = s.age;
                if (s.mine) {
                    SceneCamera.shake(1.6f, 14);
                    ui(SoundEvents.f_11913_, 0.7f, 0.8f);
                }
            }
            case 2 -> {
                if (s == null || s.msg.runId != msg.runId) return;
                s.landAge = s.age;
                s.land = new Vec3(msg.x, msg.y, msg.z);

                ClientLevel level = mc.f_91073_;
                if (!ParticleFx.minimal()) {
                    ParticleFx.ring(level, msg.x, msg.y + 0.1, msg.z,
                            new Vec3(0, 1, 0), 6.0, 0xFFFFFF);
                    UiFxClient.dustRing(level, msg.x, msg.y + 0.05, msg.z,
                            ParticleFx.reduced() ? 10 : 26, 0.5);
                }
                // Involved players who did not get the camera (disabled or refused) have mine
                // false and fall through to the bystander shake.
                if (s.mine) {
                    SceneCamera.shake(2.0f, 18);
                } else if (mc.f_91074_.m_20275_(msg.x, msg.y, msg.z) < 1600) {
                    // Bystanders within 40 blocks get a lighter, shorter shake.
                    ChargeClient.shakeAlways(1.0f, 10);
                }
            }
            case 3 -> {
                if (s != null && s.msg.runId == msg.runId) finish(s);
            }
            default -> {}
        }
    }

    private static void finish(Session s) {
        // Releases the camera if we own it; the overlay stops once session is null.
        if (s.mine) SceneCamera.stop(CAM);
        if (session == s) session = null;
    }

    /* ---- client tick: grade + owned camera -------------------------- */

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Session s = session;
        if (s == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // The world or player is gone, so the run is ended and the camera released.
        if (mc.f_91073_ == null || mc.f_91074_ == null) { finish(s); return; }
        if (mc.m_91104_()) return; // no ageing while paused

        s.age++;
        // If the end message never arrives, the session ends 200 ticks past the planned charge
        // length.
        if (s.age > s.msg.ticks + 200) { finish(s); return; } // safety: run never ended

        // While charging, grade the view toward the orb for anyone near the hit point.
        if (s.launchAge < 0
                && mc.f_91074_.m_20238_(s.hit) < 1600) {
            // The grade ramps in over 4 ticks, so age 2 gives 0.5. Bystanders are capped at 0.6.
            float k = Mth.m_14036_(s.age / 4.0f, 0f, 1f) * (s.mine ? 1.0f : 0.6f);
            RevealGradeFx.target(k, s.msg.color, s.hit.f_82479_, s.hit.f_82480_, s.hit.f_82481_);
        }

        // Control returns to the player 22 ticks after impact.
        if (s.mine && s.landAge >= 0
                && s.age - s.landAge > 22) {
            // s.mine is cleared here, so render() also stops drawing the bars and title from this
            // tick on.
            SceneCamera.stop(CAM);
            s.mine = false;
        }
        if (s.mine) camera(mc, s);
    }

    /* ---- the takeover camera, staged to the beats ------------------ */

    private static void camera(Minecraft mc, Session s) {
        Entity victim = mc.f_91073_.m_6815_(s.msg.victimId);
        Entity attacker = mc.f_91073_.m_6815_(s.msg.attackerId);
        Vec3 eye;
        Vec3 look;
        int shot;
        double smooth = 0.35;
        float roll = 0;
        float fovM = 1f;

        Vec3 up = new Vec3(0, 1, 0);
        if (s.launchAge < 0) {
            // === CHARGE: slow orbit around the gathering orb, pulling in and sinking,
            // with a gentle roll swell.
            shot = 0;
            // Math.max keeps a zero tick count from dividing by zero. At t = 0.5 the radius is
            // 3.0, the height is 0.2 and the roll peaks at 9.
            double t = s.age / (double) Math.max(1, s.msg.ticks);
            double ang = s.orbit0 + t * 0.9;
            double r = Mth.m_14139_(t, 3.3, 2.7);
            eye = s.hit.m_82520_(Math.cos(ang) * r, 0.35 - 0.3 * t, Math.sin(ang) * r);
            look = s.hit;
            roll = (float) (9.0 * Math.sin(t * Math.PI));
            fovM = 0.80f;
        } else if (s.landAge < 0) {
            // === LAUNCH: off to the side of the victim, looking along the shot. ===
            shot = 1;
            Vec3 vh = victim == null ? s.hit
                    : victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0);
            // The camera sits 4.3 blocks to the side, 1 block up and 1.4 blocks behind the
            // victim's mid-height along the shot.
            eye = vh.m_82549_(s.side.m_82490_(4.3)).m_82549_(up.m_82490_(1.0)).m_82546_(s.dir.m_82490_(1.4));
            look = vh.m_82549_(s.dir.m_82490_(0.8));
            smooth = 0.4;
            fovM = 1.12f;
        } else {
            // === IMPACT: raised view of the landing spot, leaning toward the attacker. ===
            shot = 2;
            Vec3 crater = s.land;
            eye = crater.m_82549_(s.side.m_82490_(5.5)).m_82549_(up.m_82490_(4.2))
                    .m_82546_(s.dir.m_82490_(3.5));
            look = attacker == null ? crater
                    : crater.m_82549_(attacker.m_20182_().m_82546_(crater).m_82490_(0.15));
            smooth = 0.25;
            fovM = 1.05f;
        }
        if (shot != lastShot) { lastShot = shot; smooth = 1.0; } // hard cut on a new angle

        SceneCamera.update(CAM, eye, look, smooth, roll, fovM);
    }

    /* ---- the frame: bars and the title ----------------------------- */

    private static void render(GuiGraphics g, float pt, int sw, int sh) {
        Session s = session;
        // Only a player who owns the camera sees the bars and title.
        if (s == null || !s.mine) return;
        // With F1 the overlay stays hidden unless the scene camera is running.
        if (Minecraft.m_91087_().f_91066_.f_92062_
                && !SceneCamera.active(CAM)) return;

        float age = s.age + pt;
        // This matches the release in onClientTick, which happens once age - landAge exceeds 22.
        // Before impact, MAX_VALUE keeps the fade-out factor at 1.
        float out = s.landAge >= 0 ? s.landAge + 22f : Float.MAX_VALUE;
        // Fades in over the first 6 ticks and out over the 6 ticks before the camera is released.
        float in = Mth.m_14036_(age / 6f, 0f, 1f) * Mth.m_14036_((out - age) / 6f, 0f, 1f);

        // 1) Cinematic bars — taller while charging, thinner once launched.
        int bar = (int) (sh * (s.launchAge < 0 ? 0.16f : 0.11f) * in);
        if (bar > 0) {
            g.m_280509_(0, 0, sw, bar, 0xFF000000);
            g.m_280509_(0, sh - bar, sw, sh, 0xFF000000);
        }

        // 2) The title — white over a glow in the run's colour. Fades out after the shot.
        float ta = age - 2f;
        float life = s.msg.ticks + 14f;
        // Returning here also skips the fight line, so the names share the title's lifetime.
        if (ta < 0 || ta > life) return;
        float a = Mth.m_14036_(ta / 4f, 0f, 1f)
                * Mth.m_14036_((life - ta) / 6f, 0f, 1f);
        Font font = Minecraft.m_91087_().f_91062_;
        String title = I18n.m_118938_("evsatec.final_blow.title")
                .toUpperCase(Locale.ROOT);
        // For example, a 330-pixel-tall screen gives scale 3. The scale is kept between 2 and 4.
        float base = Mth.m_14036_(sh / 110f, 2f, 4f);
        // Starts 25% larger and settles to base over 5 ticks.
        float font1 = base * (1f + 0.25f * (1f - Mth.m_14036_(ta / 5f, 0f, 1f))); // clap in
        int cx = sw / 2;
        // The title sits just above the bottom bar, so it moves as the bar height changes.
        int cy = (int) (sh - bar - sh * 0.12f);

        int glow = argb(a * 0.45f, s.msg.color);
        // Push and pop must stay paired, or the translate and scale leak into later overlays.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_85841_(font1, font1, 1f);
        int w = font.m_92895_(title);
        // Four offset copies form the glow outline, then the white title on top.
        g.m_280056_(font, title, -w / 2 - 1, -4, glow, false);
        g.m_280056_(font, title, -w / 2 + 1, -4, glow, false);
        g.m_280056_(font, title, -w / 2, -5, glow, false);
        g.m_280056_(font, title, -w / 2, -3, glow, false);
        g.m_280056_(font, title, -w / 2, -4, argb(a, 0xFFFFFF), false);
        g.m_280168_().m_85849_();

        // 3) The fight line: attacker and victim names under the title.
        Minecraft mc = Minecraft.m_91087_();
        Entity attacker = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(s.msg.attackerId);
        Entity victim = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(s.msg.victimId);
        if (attacker != null && victim != null) {
            Component line = Component.m_237110_("evsatec.final_blow.line",
                    attacker.m_5446_(), victim.m_5446_());
            int lw = font.m_92852_(line);
            g.m_280614_(font, line, cx - lw / 2, (int) (cy + 6f * font1),
                    argb(a * 0.9f, GalaxyColors.lerp(s.msg.color, 0xFFFFFF, 0.6f)), true);
        }
    }

    private static int argb(float a, int rgb) {
        // Alpha is floored at 4 because Minecraft's font renderer draws text with alpha below 4 as
        // fully opaque, which would flash the title at full strength.
        return (Mth.m_14045_((int) (a * 255f), 4, 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static void ui(SoundEvent sound, float pitch, float vol) {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, vol));
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // finish() releases the camera on its way out.
        if (session != null) finish(session);
        session = null;
    }
}
