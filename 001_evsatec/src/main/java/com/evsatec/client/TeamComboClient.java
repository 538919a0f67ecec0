/*
 * Plays a scripted team-combo cutscene on the client from server messages. A type 0 message opens
 * a Session, replacing any running one, and a type 1 message with the same runId closes it. The
 * client tick ages the open session, fires shakes at fixed ages and, for a session that took the
 * scene camera, picks a camera shot from that age. The overlay draws letterbox bars and the title
 * from the same age plus partial tick. Only the current session and the last shot index are kept
 * between calls, and every exit path goes through finish so the camera is released.
 */
package com.evsatec.client;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.fight.TeamComboS2C;
import com.evsatec.util.GalaxyColors;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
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

/**
 * Client side of the team combo: scripted camera shots and the title overlay.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TeamComboClient {
    /**
     * Forge overlay hook; it drops the gui argument and hands graphics, partial tick and screen
     * size to render.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, pt, w, h) -> render(g, pt, w, h);

    /**
     * Key passed to every SceneCamera call, so start, update and stop all refer to the same camera
     * claim.
     */
    private static final String CAM = "team_combo";
    private static @Nullable Session session;

    private TeamComboClient() {}

    public static void handle(TeamComboS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (msg.type == 0) {
            // A new start ends the old session first, so a camera it held is stopped before a new
            // claim is made.
            if (session != null) finish(session);
            Session s = new Session(msg);
            session = s;
            int me = mc.f_91074_.m_19879_();
            // The session takes the camera only when the local player is launcher, finisher or
            // victim, the client config allows it and SceneCamera.start succeeds; other nearby
            // players still get a session, which drives the distant shake.
            if ((me == msg.launcherId || me == msg.finisherId || me == msg.victimId)
                && GalaxyConfig.client().teamComboCamera
                && SceneCamera.start(CAM)) {
                s.mine = true;
                // Resetting to -1 makes the first shot of this run cut in at full smoothing.
                lastShot = -1;
                mc.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(
                        SoundEvents.f_12275_, 1.6F, 0.4F));
            }
        } else if (msg.type == 1) {
            // An end message for a different run is ignored, so a late end cannot close a newer
            // session.
            if (session != null && session.msg.runId == msg.runId) finish(session);
        }
    }

    private static void finish(Session s) {
        // Only a session that owns the camera stops it; the identity check leaves a newer session
        // in place.
        if (s.mine) SceneCamera.stop(CAM);
        if (session == s) session = null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Session s = session;
        if (s == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Losing the world or player mid-scene ends the session so the camera is not left claimed.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            finish(s);
            return;
        }
        // While paused age does not advance, so the scene resumes where it stopped.
        if (mc.m_91104_()) return;
        // Age is raised before use, so the first tick seen here has age 1.
        s.age++;
        // The session outlives the message's tick count by four ticks, then ends by itself.
        if (s.age > s.msg.ticks + 4) {
            finish(s);
            return;
        }
        // Shakes are tied to shot changes: age 25 is the last tick of shot 2, and age 31 starts
        // shot 4; viewers who do not own the camera get a lighter shake only inside 40 blocks, as
        // the value is compared with 40 squared.
        if (s.age == 25 && s.mine) SceneCamera.shake(1.4F, 10);
        if (s.age == 31) {
            if (s.mine) SceneCamera.shake(2.0F, 16);
            else if (mc.f_91074_.m_20238_(s.origin) < 40 * 40) ChargeClient.shakeAlways(0.9F, 10);
        }
        if (s.mine) camera(mc, s);
    }

    /**
     * Shared with the camera method across ticks; it holds the shot used last so a change can be
     * detected.
     */
    private static int lastShot = -1;

    private static void camera(Minecraft mc, Session s) {
        Entity victim = mc.f_91073_.m_6815_(s.msg.victimId);
        Entity fin = mc.f_91073_.m_6815_(s.msg.finisherId);
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 o = s.origin, d = s.d, sd = s.s;
        // Falls back to one block above the origin when the victim entity is not loaded.
        Vec3 vc = victim != null ? victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0) : o.m_82549_(up);
        double h = s.msg.height;
        Vec3 pos, look;
        double smooth;
        float roll = 0, fov = 1;
        int t = s.age;
        int shot;
        // Shots by age: 1–7 shot 0, 8–17 shot 1, 18–25 shot 2, 26–30 shot 3, 31–41 shot 4, and 42
        // onward shot 5.
        if (t < 8) {
            // close lateral shot on the origin
            shot = 0;
            pos = o.m_82549_(sd.m_82490_(5.2)).m_82546_(d.m_82490_(1.2)).m_82549_(up.m_82490_(0.6));
            look = o.m_82549_(up.m_82490_(1.2));
            smooth = 0.30;
        } else if (t < 18) {
            shot = 1;
            pos = o.m_82549_(sd.m_82490_(2.2)).m_82546_(d.m_82490_(0.7)).m_82549_(up.m_82490_(0.3));
            look = vc.m_82549_(up.m_82490_(0.5));
            smooth = 0.35; roll = -5; fov = 1.1F;
        } else if (t < 26) {
            shot = 2;
            // Shot 2 frames the midpoint of victim and finisher; without the finisher it aims two
            // blocks above the victim.
            Vec3 fc = fin != null ? fin.m_20182_().m_82520_(0, 1.0, 0) : vc.m_82549_(up.m_82490_(2.0));
            Vec3 mid = vc.m_82549_(fc).m_82490_(0.5);
            pos = mid.m_82549_(sd.m_82490_(4.6)).m_82549_(up.m_82490_(0.4));
            look = mid;
            smooth = 0.40;
        } else if (t < 31) {
            shot = 3;
            // Shot 3 rises with the message height, 5 blocks above it, so a taller launch is still
            // in frame.
            pos = o.m_82549_(up.m_82490_(h + 5.0)).m_82549_(sd.m_82490_(1.2)).m_82546_(d.m_82490_(1.0));
            look = vc;
            smooth = 0.45; fov = 1.08F;
        } else if (t < 42) {
            shot = 4;
            pos = o.m_82549_(sd.m_82490_(6.5)).m_82549_(up.m_82490_(3.4)).m_82546_(d.m_82490_(2.4));
            look = o;
            smooth = 0.30; fov = 1.1F;
        } else {
            shot = 5;
            pos = o.m_82546_(d.m_82490_(4.8)).m_82549_(sd.m_82490_(0.6)).m_82549_(up.m_82490_(0.25));
            look = o.m_82549_(up.m_82490_(1.0));
            smooth = 0.25;
        }
        // a new shot cuts instead of easing over
        if (shot != lastShot) {
            lastShot = shot;
            smooth = 1.0;
        }
        SceneCamera.update(CAM, pos, look, smooth, roll, fov);
    }

    private static void render(GuiGraphics g, float pt, int w, int h) {
        Session s = session;
        if (s == null || !s.mine) return;
        Minecraft mc = Minecraft.m_91087_();
        // Partial tick is added so fades move smoothly between ticks.
        float a = s.age + pt;
        float total = s.msg.ticks;
        // letterbox bars fade in at the start and out at the end
        float bar = Mth.m_14036_(a / 5f, 0, 1) * Mth.m_14036_((total - a) / 6f, 0, 1);
        int bh = (int) (h * 0.11F * bar);
        if (bh > 0) {
            g.m_280509_(0, 0, w, bh, 0xFF000000);
            g.m_280509_(0, h - bh, w, h, 0xFF000000);
        }
        // The title shows from tick 4 until 6 ticks before the end, with its own 5-tick fade in
        // and 6-tick fade out inside that window.
        float rt = a - 4f;
        float span = total - 10f;
        if (rt < 0 || rt > span) return;
        float alpha = Mth.m_14036_(rt / 5f, 0, 1) * Mth.m_14036_((span - rt) / 6f, 0, 1);
        Font font = mc.f_91062_;
        String title = I18n.m_118938_("evsatec.team_combo.title").toUpperCase(Locale.ROOT);
        // Scale follows screen height within 1.6 to 3.2; a 260-pixel-high screen gives 2.0.
        float sc = Mth.m_14036_(h / 130f, 1.6F, 3.2F);
        int cx = w / 2, cy = (int) (bh + h * 0.08F);
        int c1 = s.msg.color1, c2 = s.msg.color2;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_85841_(sc, sc, 1);
        int tw = font.m_92895_(title);
        // Two half-alpha copies in the two message colours, offset one pixel left and right, sit
        // behind the white centre copy.
        g.m_280056_(font, title, -tw / 2 - 1, 0, argb(alpha * 0.5F, c1), false);
        g.m_280056_(font, title, -tw / 2 + 1, 0, argb(alpha * 0.5F, c2), false);
        g.m_280056_(font, title, -tw / 2, 0, argb(alpha, 0xFFFFFF), false);
        g.m_280168_().m_85849_();
        Entity l = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(s.msg.launcherId);
        Entity f = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(s.msg.finisherId);
        // The names line is drawn only when both entities are loaded on this client.
        if (l != null && f != null) {
            Component line = Component.m_237110_("evsatec.team_combo.line", l.m_5446_(), f.m_5446_());
            int lw = font.m_92852_(line);
            g.m_280614_(font, line, cx - lw / 2, (int) (cy + 11 * sc), argb(alpha * 0.9F, GalaxyColors.lerp(c1, c2, 0.5F)), true);
        }
    }

    /**
     * Alpha is clamped to 4–255 before shifting into the top byte; an alpha of 0.5 gives 127, and
     * zero alpha still gives 4.
     */
    private static int argb(float a, int rgb) {
        return (Mth.m_14045_((int) (a * 255), 4, 255) << 24) | (rgb & 0xFFFFFF);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Disconnecting releases the camera if held and clears any session.
        if (session != null) finish(session);
        session = null;
    }

    /**
     * One combo run: the message, the fixed origin, horizontal direction vectors, age in ticks and
     * whether this client holds the camera.
     */
    private static final class Session {
        final TeamComboS2C msg;
        final Vec3 origin, d, s;
        int age;
        boolean mine;

        Session(TeamComboS2C msg) {
            this.msg = msg;
            this.origin = new Vec3(msg.x, msg.y, msg.z);
            // d is a horizontal unit vector from the message angle in degrees; s is built from d's
            // components and gives the sideways axis used to offset camera shots.
            double ang = Math.toRadians(msg.dirAngle);
            this.d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            this.s = new Vec3(-d.f_82481_, 0, d.f_82479_); // 90° to dir
        }
    }
}
