/*
 * Plays client-side cinematic ship sequences sent by a ShipSequenceS2C message. accept stores the
 * message and its timing, plays a sound and takes the SceneCamera under one owner key. The tick,
 * render and HUD handlers then read the shared static state. Kind 4 moves the player along an
 * eased arc to the target, counted in ticks; kinds 1 and 5 orbit the camera around the player;
 * kind 2 shows only an alarm strip; other kinds watch the target from far away. A white flash
 * timed by whiteUntil can outlast the sequence across a level load.
 */
package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.ShipSequenceS2C;
import com.evsatec.client.SceneCamera;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipSequence {
    /**
     * The same key is passed to every SceneCamera start, frame and stop call.
     */
    private static final String OWNER = "ship_sequence";

    /**
     * Kind 4 holds the player at the start for this many ticks; at this tick the breach sound,
     * burst and shake fire once.
     */
    private static final int LAUNCH = 6;

    /**
     * The active message, or null when no sequence runs; every handler checks it first.
     */
    private static ShipSequenceS2C state;
    /**
     * nanoTime stamps; end is start plus at most 240 ticks of 50 ms, so 12 seconds at most.
     */
    private static long start;
    private static long end;
    private static long lastFrame;
    /**
     * The world the sequence began in; a different current world ends it in tick and skips frames
     * in render.
     */
    private static Level level;
    /**
     * True only when SceneCamera.start returned true, so clear stops only a camera that was
     * actually taken.
     */
    private static boolean camera;

    /**
     * Kind 4 only: start position, unit flight direction and ticks elapsed.
     */
    private static Vec3 from;
    private static Vec3 dir;
    private static int age;

    /**
     * Smoothed camera pose; a null camPos makes the next frame snap straight to the wanted pose.
     */
    private static Vec3 camPos;
    private static Vec3 camLook;
    private static float camFov = 1.0f;
    private static float camRoll;

    /**
     * Wall-clock millisecond deadline for a white flash that can outlive the sequence.
     */
    private static long whiteUntil;

    /**
     * Letterbox amount from 0 to 1; barsAt is the previous HUD time in ms, or 0 before the first
     * call.
     */
    private static float bars;
    private static long barsAt;

    private ShipSequence() {
    }

    private static void sound(String id, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvent.m_262824_(EvsaTec.id(id)), pitch, volume));
    }

    /**
     * clear runs first, so a camera held by the previous sequence is released before a new start.
     */
    public static void accept(ShipSequenceS2C m) {
        clear();
        Minecraft mc = Minecraft.m_91087_();
        // Without a world, a player or at least one tick, nothing starts and a pending flash is
        // dropped too.
        if (mc.f_91073_ == null || mc.f_91074_ == null || m.ticks() < 1) {
            whiteUntil = 0;
            return;
        }
        // If any coordinate is NaN or infinite, the sum is not finite, so the message is ignored.
        if (!Double.isFinite(m.x() + m.y() + m.z())) {
            return;
        }

        state = m;
        level = mc.f_91073_;
        start = System.nanoTime();
        lastFrame = start;
        // ticks 100 gives 5 s; ticks 300 is capped to 12 s. Kind 4 ends on its tick count instead,
        // but blocking and the caption fade still use end.
        end = start + Math.min(240, m.ticks()) * 50_000_000L;
        age = 0;
        camPos = null;
        camFov = 1.0f;
        camRoll = 0.0f;

        switch (m.kind()) {
            // Boarding and landing fade from white themselves in white(), so a pending flash is
            // cancelled.
            case 1, 5 -> {
                whiteUntil = 0;
                sound(m.kind() == 1 ? "ship.boarding" : "ship.land", 1.0f, 0.85f);
            }
            case 2 -> sound("ship.alarm", 1.0f, 0.8f);
            // If the target lies within 0.01 block, the flight direction falls back to the level
            // direction of the player's yaw.
            case 4 -> {
                from = mc.f_91074_.m_20182_();
                Vec3 d = new Vec3(m.x(), m.y(), m.z()).m_82546_(from);
                dir = d.m_82556_() < 0.0001
                        ? Vec3.m_82498_(0.0f, mc.f_91074_.m_146908_())
                        : d.m_82541_();
            }
            default -> {
                sound("ship.rupture", 1.0f, 0.8f);
            }
        }
        // Kind 2 is HUD-only, so the camera stays free and render returns early for it.
        if (m.kind() != 2) {
            camera = SceneCamera.start(OWNER);
        }
    }

    /**
     * False for kinds 2 and 3. For kind 4 with more than 240 ticks, this turns false before the
     * flight ends.
     */
    public static boolean blocking() {
        return state != null && state.kind() != 2 && state.kind() != 3
                && System.nanoTime() < end;
    }

    /**
     * whiteUntil and bars are left alone, so a flash and the letterbox can fade out afterwards.
     */
    private static void clear() {
        if (camera) {
            SceneCamera.stop(OWNER);
        }
        camera = false;
        state = null;
        camPos = null;
    }

    private static Vec3 target() {
        return new Vec3(state.x(), state.y(), state.z());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || state == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Leaving the start world, a missing or dead player or active ShipControls aborts the
        // sequence.
        if (mc.f_91073_ != level || p == null || !p.m_6084_() || ShipControls.active()) {
            // A kind 4 flight cut short by a world change flashes white for 2.5 s, and loading
            // keeps that flash up while the new world arrives.
            if (state.kind() == 4 && mc.f_91073_ != level) {
                whiteUntil = System.currentTimeMillis() + 2500L;
            }
            clear();
            return;
        }

        if (state.kind() == 4) {
            age++;
            int total = state.ticks();
            if (age > total) {
                whiteUntil = System.currentTimeMillis() + 2500L;
                clear();
                return;
            }
            Vec3 to = target();
            if (age < LAUNCH) {
                p.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            } else {
                if (age == LAUNCH) {
                    sound("ship.breach", 1.0f, 1.0f);
                    ShipFx3D.burst(from.m_82520_(0.0, p.m_20206_() * 0.5, 0.0), dir);
                    SceneCamera.shake(0.35f, 6);
                }
                // k runs from 0 to 1 between LAUNCH and the last tick. With ticks 26 the span is
                // 19, so age 6 gives 0 and age 25 gives 1. max(1, …) avoids dividing by zero for
                // short flights.
                float k = Mth.m_14036_((age - LAUNCH) / (float) Math.max(1, (total - 1) - LAUNCH), 0.0f, 1.0f);
                // An ease-out curve: at k 0.5, ease = 1 - 0.25 * 0.825 ≈ 0.794, and it reaches 1
                // at k 1.
                float ease = 1.0f - (1.0f - k) * (1.0f - k) * (1.0f - 0.35f * k);
                // A straight path raised by a sine hop that peaks at 0.9 blocks mid-flight and is
                // back to 0 at the end.
                Vec3 next = from.m_82549_(to.m_82546_(from).m_82490_(ease))
                        .m_82520_(0.0, Math.sin(Math.PI * k) * 0.9, 0.0);
                p.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
                ShipFx3D.trail(next.m_82520_(0.0, p.m_20206_() * 0.5, 0.0), dir.m_82490_(-1.0));
            }
            // Velocity and three fields are zeroed each tick, so only the positions set above move
            // the player.
            p.m_20256_(Vec3.f_82478_);
            p.f_19789_ = 0.0f;
            p.f_20900_ = 0.0f;
            p.f_20902_ = 0.0f;
            // The player is turned toward the target. Yaw is atan2(-dx, dz) in degrees; pitch
            // comes from height over horizontal distance, clamped to ±80. Within about 0.03 block
            // the angle is skipped.
            Vec3 d = to.m_82546_(p.m_20182_());
            if (d.m_82556_() > 0.001) {
                float y = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
                p.m_146922_(y);
                p.m_5616_(y);
                p.m_5618_(y);
                p.m_146926_((float) Mth.m_14008_(-Math.toDegrees(Math.atan2(d.f_82480_,
                        Math.max(0.001, d.m_165924_()))), -80.0, 80.0));
            }
            return;
        }

        if (System.nanoTime() > end) {
            clear();
        }
    }

    /**
     * Smoothstep 3x² - 2x³ on x clamped to [0,1]: x 0.25 gives 0.156 and x 0.5 gives 0.5.
     */
    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0.0f, 1.0f);
        return x * x * (3.0f - 2.0f * x);
    }

    @SubscribeEvent
    public static void render(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START || state == null || !camera) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ != level) {
            return;
        }
        long now = System.nanoTime();
        // Frame time is capped at 0.1 s so a stall does not jump the camera; t is progress from 0
        // to 1 toward end.
        float dt = Mth.m_14036_((now - lastFrame) / 1_000_000_000f, 0.0f, 0.1f);
        lastFrame = now;
        float pt = e.renderTickTime;
        double t = Math.min(1.0, (now - start) / (double) (end - start));
        float secs = (now - start) / 1_000_000_000f;

        // The position is interpolated by partial tick so the camera moves smoothly between ticks.
        Vec3 body = new Vec3(Mth.m_14139_(pt, p.f_19854_, p.m_20185_()), Mth.m_14139_(pt, p.f_19855_, p.m_20186_()),
                Mth.m_14139_(pt, p.f_19856_, p.m_20189_()));
        double hgt = Math.max(1.8, p.m_20206_());
        Vec3 want;
        Vec3 look;
        float wantFov = 1.0f;
        float wantRoll = 0.0f;
        float stiff = 9.0f;

        if (state.kind() == 4) {
            Vec3 chest = body.m_82520_(0.0, hgt * 0.55, 0.0);
            // This is the horizontal perpendicular to dir, with the x axis as fallback when dir is
            // vertical.
            Vec3 side = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_);
            side = side.m_82556_() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
            float a = age + pt;
            float k = Mth.m_14036_((a - LAUNCH) / Math.max(1, (state.ticks() - 1) - LAUNCH), 0.0f, 1.0f);
            double scale = hgt / 1.8;
            // Chase view: at k 0 the camera sits 3.4 back, 1.0 aside and 0.75 up; at k 1 it sits
            // 2.3, 0.55 and 0.4. Each value is scaled by height / 1.8, while the look point moves
            // from 6 to 10 blocks ahead.
            want = chest.m_82546_(dir.m_82490_((3.4 - 1.1 * k) * scale))
                    .m_82549_(side.m_82490_((1.0 - 0.45 * k) * scale))
                    .m_82520_(0.0, (0.75 - 0.35 * k) * scale, 0.0);
            look = chest.m_82549_(dir.m_82490_(6.0 + 4.0 * k));
            wantFov = 1.0f + 0.32f * smooth(k);
            wantRoll = -5.0f * smooth(k);
            stiff = a < LAUNCH ? 7.0f : 14.0f;
        } else if (state.kind() == 1 || state.kind() == 5) {
            // Orbit: k eases over t from 0.22 to 0.82, so the camera sweeps 150 degrees from yaw +
            // 105 and rises 1.05 blocks while the look point moves 4 blocks ahead.
            double r = Math.max(2.6, hgt * 1.65);
            float k = smooth((float) ((t - 0.22) / 0.60));
            double ang = Math.toRadians(p.m_146908_() + 90.0 + 15.0 + 150.0 * k);
            Vec3 base = body.m_82520_(0.0, hgt * 0.45, 0.0);
            want = base.m_82520_(Math.cos(ang) * r, 0.05 + 1.05 * k, Math.sin(ang) * r);
            look = base.m_82549_(Vec3.m_82498_(0.0f, p.m_146908_()).m_82490_(4.0 * k))
                    .m_82520_(0.0, 0.25 * k, 0.0);
            wantFov = 1.08f - 0.08f * k;
            stiff = 10.0f;
        } else {
            // Kind 3 and unknown kinds watch the target from 105 to 120 blocks away on the
            // player's side, 20 blocks up.
            look = target();
            Vec3 away = p.m_20182_().m_82546_(look);
            away = away.m_82556_() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : away.m_82541_();
            want = look.m_82549_(away.m_82490_(105.0 + 15.0 * t)).m_82520_(0.0, 20.0, 0.0);
            stiff = 4.0f;
        }

        // Later frames close a fraction 1 - e^(-stiff·dt) of the gap, which keeps the motion the
        // same at any frame rate; stiff 9 at 60 fps gives about 0.139. The look point eases 1.4
        // times faster, capped at 1.
        if (camPos == null) {
            camPos = want;
            camLook = look;
        } else {
            float s = 1.0f - (float) Math.exp(-stiff * dt);
            camPos = camPos.m_82549_(want.m_82546_(camPos).m_82490_(s));
            camLook = camLook.m_82549_(look.m_82546_(camLook).m_82490_(Math.min(1.0f, s * 1.4f)));
        }
        float s2 = 1.0f - (float) Math.exp(-8.0f * dt);
        camFov += (wantFov - camFov) * s2;
        camRoll += (wantRoll - camRoll) * s2;
        SceneCamera.frame(OWNER, camPos, camLook, camRoll, camFov);
    }

    private static float white() {
        long now = System.currentTimeMillis();
        // Kind 4 fades in over five ticks: with ticks 40 the value is 0 at age 34 and 1 at age 39.
        if (state != null && state.kind() == 4) {
            return Mth.m_14036_((age - (state.ticks() - LAUNCH)) / 5.0f, 0.0f, 1.0f);
        }
        // Boarding and landing open at 0.95 and fade to 0 in 0.55 s.
        if (state != null && (state.kind() == 1 || state.kind() == 5)) {
            float t = (System.nanoTime() - start) / 1_000_000_000f;
            return Math.max(0.0f, 1.0f - t / 0.55f) * 0.95f;
        }
        // Otherwise a pending flash fades only during its last 400 ms.
        if (now < whiteUntil) {
            return Math.min(1.0f, (whiteUntil - now) / 400.0f);
        }
        return 0.0f;
    }

    @SubscribeEvent
    public static void loading(ScreenEvent.Render.Post e) {
        // The deadline is pushed at least 450 ms ahead, so the screen stays white through loading
        // and fades only afterwards.
        if (e.getScreen() instanceof ReceivingLevelScreen && System.currentTimeMillis() < whiteUntil) {
            GuiGraphics g = e.getGuiGraphics();
            g.m_280509_(0, 0, e.getScreen().f_96543_, e.getScreen().f_96544_, 0xFFFFFFFF);
            whiteUntil = Math.max(whiteUntil, System.currentTimeMillis() + 450);
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        // This runs every frame, even with no sequence, so the letterbox can ease out after one
        // ends.
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = e.getGuiGraphics();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        long nowMs = System.currentTimeMillis();
        // The first call uses dt 0. bars moves toward 1 for cinematic kinds and toward 0
        // otherwise.
        float dt = barsAt == 0 ? 0.0f : Mth.m_14036_((nowMs - barsAt) / 1000.0f, 0.0f, 0.10f);
        barsAt = nowMs;
        boolean cine = state != null && state.kind() != 2;
        bars += ((cine ? 1.0f : 0.0f) - bars) * (1.0f - (float) Math.exp(-9.0f * dt));

        float white = white();

        // Kind 2 draws only a 7-pixel red strip whose alpha swings between 10 and 60, plus the
        // whole seconds left.
        if (state != null && state.kind() == 2) {
            int a = (int) (35.0 + 25.0 * Math.sin(System.nanoTime() / 1.0e8));
            g.m_280509_(0, 0, w, 7, (a << 24) | 0xFF3010);
            long left = Math.max(0L, (end - System.nanoTime()) / 1_000_000_000L);
            g.m_280653_(mc.f_91062_, Component.m_237110_("evsatec.ship.seq.unstable", new Object[]{left}),
                    w / 2, 24, 0xFFFFA465);
            return;
        }

        // Bars reach 20 pixels at top and bottom, and the white overlay is painted over them.
        int bh = Math.round(20.0f * bars);
        if (bh > 0) {
            g.m_280509_(0, 0, w, bh, 0xE0000000);
            g.m_280509_(0, h - bh, w, h, 0xE0000000);
        }
        if (white > 0.004f) {
            g.m_280509_(0, 0, w, h, (Math.round(white * 255.0f) << 24) | 0xFFFFFF);
        }
        if (state == null || bars < 0.6f) {
            return;
        }
        // Kind 3 and any unknown kind use the collapse caption.
        String key = switch (state.kind()) {
            case 1 -> "evsatec.ship.seq.breach";
            case 5 -> "evsatec.ship.seq.aboard";
            case 4 -> "evsatec.ship.seq.entering";
            default -> "evsatec.ship.seq.collapse";
        };
        // The caption fades in over 0.35 s and out over the last 0.3 s before end; below alpha 9
        // it is skipped.
        float t = (System.nanoTime() - start) / 1_000_000_000f;
        int alpha = (int) (255 * Mth.m_14036_(t / 0.35f, 0.0f, 1.0f)
                * Mth.m_14036_((end - System.nanoTime()) / 300_000_000f, 0.0f, 1.0f));
        if (alpha > 8) {
            g.m_280653_(mc.f_91062_, Component.m_237115_(key), w / 2, h - 14,
                    (alpha << 24) | 0xE6EFFF);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Logging out drops the sequence, the flash and the letterbox at once.
        clear();
        whiteUntil = 0;
        bars = 0;
    }
}
