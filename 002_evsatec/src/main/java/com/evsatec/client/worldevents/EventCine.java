package com.evsatec.client.worldevents;

import com.evsatec.client.SceneCamera;
import com.evsatec.client.title.TitleText;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.WeCineS2C;
import com.evsatec.net.WeCineSkipC2S;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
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
 * Client side of the world-event cinematic: takes the camera via {@link SceneCamera}, plays the
 * scene's shots, draws cinematic bars and a title card (text via {@link TitleText}), and releases
 * camera + bars when the scene ends.
 *
 * <p>The active shot and its 0→1 progress are resolved from the accumulated tick, and each shot's
 * position, look-at point, roll and field of view are evaluated from that same progress.
 *
 * <p>A 12-tick hold of the skip keybind requests the server-side skip.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class EventCine {

    /** Camera-owner id. */
    public static final String OWNER = "world_event";

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) -> render(graphics, width,
            height, partialTick);

    private static final int BARS_IN = 8;
    private static final int BARS_OUT = 10;
    /** Ticks to hold the skip keybind before the server-side skip triggers. */
    private static final int SKIP_HOLD = 12;

    @Nullable private static WeCineS2C scene;
    private static boolean camera;
    private static float ticks;
    private static int shotIndex = -1;
    private static int skipHeld;
    /**
     * -1 means idle; 0 and above counts ticks of the bar fade-out.
     */
    private static float tail = -1f;

    private EventCine() {}

    public static boolean active() { return scene != null; }

    /** Fractional client ticks elapsed in the current scene. */
    static float age(float partial) { return ticks + partial; }

    @Nullable
    static WeCineS2C scene() { return scene; }

    public static void handle(WeCineS2C msg) {
        // op 1 only ends the current scene.
        if (msg.op == 1) {
            end();
            return;
        }
        end();
        scene = msg;
        ticks = 0;
        shotIndex = -1;
        skipHeld = 0;
        // end() just started a fade for the previous scene; cancel it so the new scene's bars ease
        // in cleanly.
        tail = -1;
        camera = GalaxyConfig.client().worldEventCinematics
                && !msg.shots.isEmpty()
                && SceneCamera.start(OWNER);
        // camera declined or disabled -> no film to skip: ask the server to drop it immediately
        // rather than waiting the scene out
        if (!camera && !msg.shots.isEmpty()) {
            GalaxyNetwork.CHANNEL.sendToServer(new WeCineSkipC2S());
        }
    }

    private static void end() {
        if (camera) SceneCamera.stop(OWNER);
        camera = false;
        // Only a scene that was playing starts the fade; calling end() while idle leaves tail
        // alone.
        if (scene != null) tail = 0;           // bars ease out instead of cutting black
        scene = null;
        shotIndex = -1;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // While paused, neither the scene clock nor the fade advances.
        if (mc.m_91104_()) return;
        // tail advances before the scene check, so the fade keeps running after the scene is gone.
        if (tail >= 0) {
            tail++;
            // Bars reach zero at tail 10; tail goes idle two ticks later, at 12.
            if (tail > BARS_OUT + 2) tail = -1;
        }
        WeCineS2C s = scene;
        if (s == null) return;
        ticks++;
        // The scene lasts until the title card finishes, even past the shots. For example, 100
        // ticks of shots with titleAt 90 and titleFor 40 run 130 ticks.
        int len = Math.max(s.length(), s.titleAt + s.titleFor);
        // preempted (another owner took the camera): drop the bars instead of timing out
        // over nothing, and tell the server
        if (camera && !SceneCamera.active(OWNER)) {
            camera = false;
            GalaxyNetwork.CHANNEL.sendToServer(new WeCineSkipC2S());
        }
        // skip: hold the keybind
        if (camera && mc.f_91066_.f_92090_.m_90857_()) {
            skipHeld++;
            if (skipHeld >= SKIP_HOLD) {
                GalaxyNetwork.CHANNEL.sendToServer(new WeCineSkipC2S());
                // The scene ends locally at once, without waiting for the server; the return skips
                // the length check.
                end();
                return;
            }
        } else {
            // The hold count resets whenever the key is released or the camera is not held, so a
            // hold must be 12 consecutive ticks.
            skipHeld = 0;
        }
        if (ticks >= len) end();
    }

    @SubscribeEvent
    public static void onRender(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || scene == null || !camera) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        WeCineS2C s = scene;
        float t = ticks + event.renderTickTime;

        // resolve the active shot + its 0..1 progress
        int acc = 0;
        int idx = -1;
        WeCineS2C.Shot shot = null;
        for (int i = 0; i < s.shots.size(); i++) {
            WeCineS2C.Shot sh = s.shots.get(i);
            // The last shot takes any time past the summed shot lengths, so the camera holds on it
            // until the scene ends. acc is then that shot's start, and f is clamped to 1.
            if (t < acc + sh.ticks || i == s.shots.size() - 1) {
                shot = sh;
                idx = i;
                break;
            }
            acc += sh.ticks;
        }
        if (shot == null) return;

        // cut: push one impact buzz when a shot begins
        if (idx != shotIndex) {
            shotIndex = idx;
            if (shot.shake > 0) SceneCamera.shake(shot.shake, 12);
        }

        // The divisor is at least 1, so a zero-tick shot does not divide by zero. For example, a
        // 40-tick shot starting at acc 30, sampled at t 50, gives f 0.5.
        float f = Mth.m_14036_((t - acc) / Math.max(1f, shot.ticks), 0f, 1f);
        float k = ease(shot.ease, f);

        Vec3[] pl = frame(mc, shot, k, f, event.renderTickTime);
        if (pl == null) return;
        // hand-held camera: a quiet procedural sway so the camera doesn't sit frozen on the
        // keyframes. Wall-clock noise, independent of the tick rate.
        double tt = System.nanoTime() / 1.0e9;
        // The sway is only a few centimetres on each axis.
        Vec3 hand = new Vec3(Math.sin(tt * 1.3) * 0.03, Math.sin(tt * 1.7 + 1.0) * 0.025,
                Math.cos(tt * 1.1) * 0.03);
        // roll and field of view ride the shot's eased progress
        SceneCamera.frame(OWNER, pl[0].m_82549_(hand), pl[1],
                shot.roll * (0.6f + 0.4f * k),
                shot.fov == 0f ? 1f : Mth.m_14179_(k, 1f, shot.fov));
    }

    /** Applies the shot's easing curve to its linear progress. */
    private static float ease(byte e, float f) {
        return switch (e) {
            case 1 -> 1 - (1 - f) * (1 - f) * (1 - f);          // ease_out: fast cut, soft settle
            case 2 -> f;                                         // linear
            case 3 -> f * f * f;                                 // ease_in: build into the cut
            // Smootherstep 6f⁵ − 15f⁴ + 10f³: flat at both ends, and 0.5 maps to 0.5.
            default -> f * f * f * (f * (f * 6 - 15) + 10);      // smooth
        };
    }

    /** Shot -> {camera position, look-at point}. */
    @Nullable
    private static Vec3[] frame(Minecraft mc, WeCineS2C.Shot s, float k, float raw, float pt) {
        Entity target = s.target >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(s.target) : null;
        Entity other = s.other >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(s.other) : null;
        // the target's position and body facing anchor the shot; world coords when there is none
        Vec3 base = target != null ? target.m_20318_(pt) : new Vec3(s.ax, s.ay, s.az);
        float yaw = target instanceof LivingEntity le
                ? Mth.m_14189_(pt, le.f_20884_, le.f_20883_)
                : (target != null ? target.m_5675_(pt) : 0f);
        double yr = Math.toRadians(yaw);
        // At yaw 0, fwd is (0,0,1) and right is (-1,0,0). These are the same axes that field 6 of
        // the orbit pins.
        Vec3 fwd = new Vec3(-Math.sin(yr), 0, Math.cos(yr));
        Vec3 right = new Vec3(-Math.cos(yr), 0, -Math.sin(yr));
        Vec3 up = new Vec3(0, 1, 0);
        float h = target != null ? target.m_20206_() : 1.8f;
        float[] p = s.p;

        switch (s.type) {
            case 0: { // orbit around the subject; field 6 pins the axes to world space
                if (p[6] > 0.5f) { fwd = new Vec3(0, 0, 1); right = new Vec3(-1, 0, 0); }
                double a = Math.toRadians(Mth.m_14179_(k, p[2], p[3]));
                // field 5 > 0 sets an end radius (a dolly); field 7 an end height unless NaN
                double r = Mth.m_14179_(k, p[0], p[5] > 0 ? p[5] : p[0]);
                double hh = Mth.m_14179_(k, p[1], Float.isNaN(p[7]) ? p[1] : p[7]);
                Vec3 pos = base.m_82549_(fwd.m_82490_(Math.cos(a) * r))
                        .m_82549_(right.m_82490_(Math.sin(a) * r))
                        .m_82520_(0, hh, 0);
                return new Vec3[]{ pos, base.m_82520_(0, p[4], 0) };
            }
            case 1: // track: slide between two subject-relative points, looking at the subject
                // The camera moves from the right/up/fwd offset p[0..2] to p[3..5] and looks at
                // the subject raised by p[6].
                return new Vec3[]{
                        base.m_82549_(right.m_82490_(p[0])).m_82549_(up.m_82490_(p[1])).m_82549_(fwd.m_82490_(p[2]))
                                .m_165921_(base.m_82549_(right.m_82490_(p[3])).m_82549_(up.m_82490_(p[4])).m_82549_(fwd.m_82490_(p[5])), k),
                        base.m_82520_(0, p[6], 0) };
            case 2: { // push: dolly along the facing toward/away from the subject's eyes
                // The eye is at 90% of the height, for example 1.62 at the default 1.8.
                Vec3 eye = base.m_82520_(0, h * 0.9, 0);
                double d = Mth.m_14179_(k, p[0], p[1]);
                Vec3 pos = eye.m_82549_(fwd.m_82490_(d)).m_82549_(right.m_82490_(p[3])).m_82520_(0, p[2], 0);
                return new Vec3[]{ pos, eye.m_82520_(0, -0.05, 0) };
            }
            case 3:   // static at world coords (exempt from subject-turn)
                // The position ignores the subject's facing, but the look-at point still follows
                // base.
                return new Vec3[]{ new Vec3(s.ax + p[0], s.ay + p[1], s.az + p[2]),
                        base.m_82520_(0, p[3], 0) };
            case 4: { // two_shot: framed from the side of the line between both subjects
                // With no second entity, the partner point sits 3 blocks ahead of the subject.
                Vec3 b = other != null ? other.m_20318_(pt) : base.m_82549_(fwd.m_82490_(3));
                Vec3 mid = base.m_82549_(b).m_82490_(0.5);
                Vec3 axis = new Vec3(b.f_82479_ - base.f_82479_, 0, b.f_82481_ - base.f_82481_);
                // When the two positions nearly coincide, fall back to fwd so a zero vector is
                // never normalized.
                if (axis.m_82556_() < 1.0e-4) axis = fwd;
                axis = axis.m_82541_();
                // Only the sign of p[2] is used; it picks which side of the line the camera sits
                // on.
                Vec3 perp = new Vec3(-axis.f_82481_, 0, axis.f_82479_).m_82490_(p[2] >= 0 ? 1 : -1);
                // p[3] sweeps the viewing angle across the shot
                double drift = Math.toRadians(p[3] * (k - 0.5f));
                Vec3 dir = new Vec3(perp.f_82479_ * Math.cos(drift) - perp.f_82481_ * Math.sin(drift), 0,
                        perp.f_82479_ * Math.sin(drift) + perp.f_82481_ * Math.cos(drift));
                // distance scales with the spread so both stay in frame
                double dist = Math.max(p[0], base.m_82554_(b) * 0.75 + 2.0);
                return new Vec3[]{ mid.m_82549_(dir.m_82490_(dist)).m_82520_(0, p[1], 0), mid.m_82520_(0, h * 0.55, 0) };
            }
            case 5: { // pov_cut: from beside the other entity, looking at the subject
                // With no other entity, fall back to a view 4 blocks ahead and 1.6 up.
                if (other == null) return new Vec3[]{ base.m_82549_(fwd.m_82490_(4)).m_82520_(0, 1.6, 0), base.m_82520_(0, p[3], 0) };
                Vec3 from = other.m_20318_(pt);
                Vec3 d = new Vec3(from.f_82479_ - base.f_82479_, 0, from.f_82481_ - base.f_82481_);
                if (d.m_82556_() < 1.0e-4) d = fwd;
                d = d.m_82541_();
                Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_);
                Vec3 pos = from.m_82549_(d.m_82490_(p[0])).m_82549_(side.m_82490_(p[1]))
                        .m_82520_(0, other.m_20206_() * 0.8 + p[2], 0);
                return new Vec3[]{ pos, base.m_82520_(0, p[3], 0) };
            }
            default:
                return null;
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        end();
        // The bars are cleared outright on logout so no fade carries into the next session.
        tail = -1;
    }

    // -- HUD -----------------------------------------------------------------

    /** Bars amount 0..1 for this frame. */
    static float bars(float partial) {
        if (scene != null) {
            // Without the camera, the scene shows no bars at all.
            if (!scene.bars || !camera) return 0f;     // frame-less / camera-less: no bars
            // Bars ease in over BARS_IN, 8 ticks.
            return smooth((ticks + partial) / BARS_IN);
        }
        // Bars ease out over BARS_OUT, 10 ticks, after the scene ends.
        if (tail >= 0) return 1f - smooth((tail + partial) / BARS_OUT);
        return 0f;
    }

    /** Drawn from the HUD overlay. */
    private static void render(GuiGraphics g, int width, int height, float partial) {
        float bars = bars(partial);
        if (bars > 0.001f) {
            // Each bar is up to 11.5% of the screen height, for example 124 px at 1080.
            int bh = Math.round(height * 0.115f * bars);
            g.m_280509_(0, 0, width, bh, 0xFF000000);
            g.m_280509_(0, height - bh, width, height, 0xFF000000);
            // a hairline of the theme color on the seams so the bars feel deliberate
            if (scene != null) {
                // The seam lines show only while a scene is live, not during the fade-out.
                int acc = 0x60000000 | (scene.color & 0xffffff);
                g.m_280509_(0, bh, width, bh + 1, acc);
                g.m_280509_(0, height - bh - 1, width, height - bh, acc);
            }
        }
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        EventFx.hud(g, font, width, height, partial);

        if (scene == null) return;

        float t = ticks + partial;
        // The title card needs both a positive duration and non-empty text.
        if (scene.titleFor > 0 && !scene.title.getString().isEmpty()) titleCard(g, font, width, height, scene, t - scene.titleAt);

        // The hint appears after 20 ticks, fades in over 10, and brightens while the key is held.
        if (camera && t > 20) {
            Component hint = Component
                    .m_264642_("evsatec.worldevents.cine.skip", "Hold %s to skip",
                            mc.f_91066_.f_92090_.m_90863_())
                    .m_130940_(ChatFormatting.GRAY);
            int hw = font.m_92852_(hint);
            int bh = Math.round(height * 0.115f * bars);
            float a = Mth.m_14036_((t - 20) / 10f, 0f, 1f)
                    * (skipHeld > 0 ? 1f : 0.55f);
            // The hint stays at least 12 px from the bottom edge.
            g.m_280614_(font, hint, width - hw - 10, height - Math.max(12, bh / 2 + 4),
                    ((int) (a * 255) << 24) | 0xCCCCCC, false);
            if (skipHeld > 0) {
                // The fill tracks the hold, for example half the hint width after 6 of 12 ticks.
                int bar = Math.round(hw * skipHeld / (float) SKIP_HOLD);
                g.m_280509_(width - hw - 10, height - Math.max(12, bh / 2 + 4) + 10,
                        width - hw - 10 + bar, height - Math.max(12, bh / 2 + 4) + 11,
                        0xFF000000 | (scene.color & 0xffffff));
            }
        }
    }

    private static void titleCard(GuiGraphics g, Font font, int width, int height,
                                  WeCineS2C s, float t) {
        if (t < 0 || t > s.titleFor) return;
        float in = smooth(t / 10f);
        // The card fades over its last 12 ticks, for example from tick 48 when titleFor is 60.
        float out = 1f - smooth((t - (s.titleFor - 12)) / 12f);
        float a = in * out;
        if (a < 0.01f) return;

        // A themed banner near the lower third.
        int acc = s.color & 0xffffff;
        int baseY = Math.round(height * 0.64f);
        int x = Math.round(width * 0.08f);

        // accent band — sweeps in left-to-right, with a softer top/bottom halo
        float sweep = smooth(t / 14f);
        int bandW = Math.round(width * 0.62f * sweep);
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(0, 0, 200);
        for (int i = 0; i < 28; i++) {
            int y = baseY - 6 + i;
            // Integer division gives a skew from 14 px on the top row to 0 on the bottom.
            int off = (28 - i) / 2;                           // slight diagonal skew
            // Rows 0–2 and 25–27 are drawn lighter as a halo.
            int alpha = Math.round(a * (i < 3 || i > 24 ? 140 : 205));
            g.m_280509_(x - 14 + off, y, x - 14 + off + bandW, y + 1, (alpha << 24) | acc);
        }
        // bright underline beneath the band
        g.m_280509_(x - 14, baseY + 23, x - 14 + Math.round(bandW * 0.9f), baseY + 24,
                ((int) (a * 255) << 24) | 0xFFFFFF);

        // eyebrow tag over the plate
        Component tag = Component.m_264568_("evsatec.worldevents.cine.tag", "WORLD EVENT")
                .m_130940_(ChatFormatting.BOLD);
        float slide = (1f - in) * -30f;                       // slides in from the left
        g.m_280614_(font, tag, Math.round(x + slide), baseY - 18, ((int) (a * 255) << 24) | lighten(acc), true);

        // the title — big and bold with a dark outline, on the accent plate
        pose.m_85836_();
        float sc = 2.3f;
        pose.m_252880_(x + slide * 0.6f, baseY - 1, 0);
        pose.m_85841_(sc, sc, 1f);
        Component title = Component.m_237113_(TitleText.text(s.title.getString()))
                .m_130940_(ChatFormatting.BOLD);
        int ink = ((int) (a * 255) << 24) | 0x101018;
        // Eight offset dark copies are drawn before the fill to form the outline.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                if (dx != 0 || dy != 0) g.m_280614_(font, title, dx, dy, ink, false);
        g.m_280614_(font, title, 0, 0, ((int) (a * 255) << 24) | 0xFFF6D8, false);
        pose.m_85849_();

        if (!s.subtitle.getString().isEmpty()) {
            // The subtitle starts 6 ticks after the title and fades in over 10.
            float sa = a * smooth((t - 6) / 10f);
            g.m_280056_(font, TitleText.text(s.subtitle.getString()), x + 2, baseY + 28, ((int) (sa * 255) << 24) | 0xE8E8EE, true);
        }
        pose.m_85849_();
    }

    /** Lifts a color toward white for legible tinted text. */
    private static int lighten(int rgb) {
        // Each channel gains 70, capped at 255, for example 0x2050C0 becomes 0x6696FF.
        int r = Math.min(255, ((rgb >> 16) & 0xff) + 70);
        int gg = Math.min(255, ((rgb >> 8) & 0xff) + 70);
        int b = Math.min(255, (rgb & 0xff) + 70);
        return (r << 16) | (gg << 8) | b;
    }

    /** Smoothstep. */
    static float smooth(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        // 3x² − 2x³ on the clamped input; 0.5 maps to 0.5.
        return x * x * (3 - 2 * x);
    }
}
