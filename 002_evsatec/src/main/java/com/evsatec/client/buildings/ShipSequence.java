/*
 * Plays client-side ship cutscenes driven by a server packet. accept stores the packet, records
 * start and end times, sets up state for each kind, and claims a scene camera for every kind
 * except 2. The client tick handler flies the player toward the packet's target for entry kinds 4
 * and 7, runs timed explosions for kind 3, and ends the sequence when time or ticks run out or the
 * level, player or controls change. The render tick handler eases a camera position, look point,
 * field of view and roll toward targets chosen per kind, then passes them to SceneCamera. The GUI
 * handlers draw letterbox bars, a flash, an iris wipe and captions, and black out the
 * level-loading screen while coverUntil is still in the future; all of this state is static,
 * shared between the handlers, and reset by clear.
 */
package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.ShipSequenceS2C;
import com.evsatec.client.SceneCamera;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Client-side cinematics for ship sequences: camera, player motion and screen overlays. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipSequence {
    /**
     * Key passed to SceneCamera start, frame and stop, so this class claims, drives and releases
     * the same camera.
     */
    private static final String OWNER = "ship_sequence";
    /**
     * Entry tick at which flight begins: ticks 1 to 5 hold the player in place, and tick LAUNCH -
     * LAUNCH / 2 = 3 fires the mid-hold beacon.
     */
    private static final int LAUNCH = 6;
    private static final Random R = new Random();

    /**
     * Active packet; null means no sequence is running, and every handler checks it first.
     */
    private static ShipSequenceS2C s;
    /**
     * start and end are System.nanoTime stamps; lastFrame feeds the render delta; level is the
     * level the sequence began in, and a change of level ends it; camera records whether
     * SceneCamera.start succeeded, so clear only stops a camera this class holds.
     */
    private static long start, end, lastFrame; private static Level level; private static boolean camera;
    /**
     * from and dir are the entry start point and unit flight direction; age counts client ticks
     * since accept during an entry.
     */
    private static Vec3 from, dir; private static int age;
    /**
     * Smoothed camera state; a null camPos makes the next frame snap to its target instead of
     * easing toward it.
     */
    private static Vec3 camPos, camLook; private static float camFov = 1, camRoll;
    /**
     * coverUntil is a wall-clock millisecond deadline for the black cover; bars is the letterbox
     * amount from 0 to 1; barsAt is the millisecond time of the last HUD frame, with 0 meaning
     * none yet.
     */
    private static long coverUntil; private static float bars; private static long barsAt;
    /**
     * orbit0 is the starting orbit angle in radians; nextBoom is the seconds mark of the next
     * small explosion; bigBoom marks that the final blast has fired; flashAt is the blast's
     * millisecond time, 0 for none; irisAmber picks the iris rim colour.
     */
    private static double orbit0; private static float nextBoom; private static boolean bigBoom; private static long flashAt; private static boolean irisAmber;

    /**
     * Plays the mod sound with this id at the given pitch and volume.
     */
    private static void sound(String id, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(EvsaTec.id(id)), pitch, volume));
    }

    private ShipSequence() {}

    /**
     * True only for kinds 4 and 7, which step per tick by age rather than by wall-clock time.
     */
    private static boolean entry() { return s != null && (s.kind() == 4 || s.kind() == 7); }

    public static void accept(ShipSequenceS2C packet) {
        // Ends any running sequence and releases its camera first, so a new packet always replaces
        // the old one.
        clear();
        Minecraft mc = Minecraft.m_91087_();
        // With no level or player, or a tick count below 1, nothing plays and any pending black
        // cover is dropped.
        if (mc.f_91073_ == null || mc.f_91074_ == null || packet.ticks() < 1) { coverUntil = 0; return; }
        // Summing the coordinates rejects the packet if any of them is NaN or infinite, because
        // one bad value makes the sum non-finite; this return keeps coverUntil.
        if (!Double.isFinite(packet.x() + packet.y() + packet.z())) return;
        s = packet; level = mc.f_91073_; start = System.nanoTime(); lastFrame = start;
        // Play time is capped at 240 ticks of 50 ms, which is 12 s, and kind 3 adds 2.2 s so the
        // final blast and its title can play out; 100 ticks of kind 3 puts end 7.2 s after start.
        end = start + (long) Math.min(240, packet.ticks()) * 50_000_000L
                + (packet.kind() == 3 ? 2_200_000_000L : 0);
        // Kind 2 keeps the rim colour from the earlier sequence; kinds 1, 3 and 7 get amber and
        // the rest get cyan.
        if (packet.kind() != 2)
            irisAmber = packet.kind() == 7
                    || packet.kind() == 1
                    || packet.kind() == 3;
        // Resets the entry and camera state so that the first render frame snaps camPos to its
        // target.
        age = 0; camPos = null; camFov = 1; camRoll = 0;
        switch (packet.kind()) {
            case 1, 5 -> {
                coverUntil = 0;
                sound(packet.kind() == 1 ? "ship.boarding" : "ship.land", 1.0F, 0.85F);
                landingDust(mc.f_91074_, packet.kind() == 1);
                SceneCamera.shake(0.32F, 7);
            }
            case 2 -> sound("ship.alarm", 1.0F, 0.8F);
            case 4, 7 -> {
                from = mc.f_91074_.m_20182_();
                Vec3 delta = new Vec3(packet.x(), packet.y(), packet.z()).m_82546_(from);
                // If the target lies within 0.01 blocks (squared length under 1e-4), the direction
                // falls back to the player's yaw with zero pitch, so a near-zero vector is never
                // normalised.
                dir = delta.m_82556_() < 1e-4 ? Vec3.m_82498_(0, mc.f_91074_.m_146908_()) : delta.m_82541_();
                ShipFx3D.beacon(target(), packet.kind() == 7, 1.0F);
            }
            // Every other kind, 3 included, starts the collapse orbit.
            default -> {
                sound("ship.rupture", 1.0F, 0.8F);
                Vec3 away = mc.f_91074_.m_20182_().m_82546_(target());
                // orbit0 is the angle of the player's offset from the target in the horizontal
                // plane, so the orbit camera starts on the player's side; the first small
                // explosion comes at 0.15 s.
                orbit0 = Math.atan2(away.f_82481_, away.f_82479_); nextBoom = 0.15F; bigBoom = false; flashAt = 0;
            }
        }
        // Kind 2 only shows the HUD alarm and never takes the camera.
        if (packet.kind() != 2) camera = SceneCamera.start(OWNER);
    }

    /**
     * True while a sequence other than kind 2 is running and end has not passed; an entry sequence
     * can stop earlier by tick count, which clears the packet.
     */
    public static boolean blocking() { return s != null && s.kind() != 2 && System.nanoTime() < end; }
    /**
     * Leaves coverUntil, bars and flashAt alone, so the fade and flash can finish after the
     * sequence ends.
     */
    private static void clear() { if (camera) SceneCamera.stop(OWNER); camera = false; s = null; camPos = null; }
    private static Vec3 target() { return new Vec3(s.x(), s.y(), s.z()); }

    /** Expanding dust ring at the player's feet plus a short upward burst, larger on breach. */
    private static void landingDust(net.minecraft.client.player.LocalPlayer p, boolean breach) {
        net.minecraft.client.multiplayer.ClientLevel l = Minecraft.m_91087_().f_91073_;
        if (l == null) return;
        // Places 22 particles evenly on a 0.4-block circle, each pushed outward at 0.18 to 0.30
        // blocks per tick.
        for (int i = 0; i < 22; i++) {
            double a = i / 22.0 * Math.PI * 2, sp = 0.18 + R.nextDouble() * 0.12;
            l.m_7106_(ParticleTypes.f_123796_, p.m_20185_() + Math.cos(a) * 0.4, p.m_20186_() + 0.1, p.m_20189_() + Math.sin(a) * 0.4,
                    Math.cos(a) * sp, 0.02, Math.sin(a) * sp);
        }
        // Adds 16 upward particles on a breach and 6 otherwise, scattered within half a block.
        for (int i = 0; i < (breach ? 16 : 6); i++) {
            l.m_7106_(ParticleTypes.f_175830_, p.m_20185_() + (R.nextDouble() - 0.5), p.m_20186_() + 0.2,
                    p.m_20189_() + (R.nextDouble() - 0.5), (R.nextDouble() - 0.5) * 0.6, 0.25 + R.nextDouble() * 0.3, (R.nextDouble() - 0.5) * 0.6);
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || s == null) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Ends the sequence if the level changed, the player is missing or fails the m_6084_
        // check, or ShipControls is active; an entry ended by a level change also starts a 2.5 s
        // black cover for the loading screen.
        if (mc.f_91073_ != level || p == null || !p.m_6084_() || ShipControls.active()) { if (entry() && mc.f_91073_ != level) coverUntil = System.currentTimeMillis() + 2500; clear(); return; }
        if (entry()) {
            age++;
            int total = s.ticks();
            // Once age passes the packet's tick count the flight is done, and a 2.5 s cover hides
            // the screen while the arrival loads.
            if (age > total) { coverUntil = System.currentTimeMillis() + 2500; clear(); return; }
            Vec3 to = target();
            if (age < LAUNCH) {
                // Hold the player at the start until launch.
                p.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
                // At age 3, halfway through the hold, the beacon pulses again at 0.8 strength.
                if (age == LAUNCH - LAUNCH / 2) ShipFx3D.beacon(to, s.kind() == 7, 0.8F);
            } else {
                // Launch effects fire once, on the exact tick the hold ends.
                if (age == LAUNCH) {
                    sound("ship.breach", 1.0F, 1.0F);
                    ShipFx3D.burst(from.m_82520_(0, p.m_20206_() * 0.5, 0), dir);
                    ShipFx3D.beacon(to, s.kind() == 7, 1.3F);
                    SceneCamera.shake(0.35F, 6);
                }
                // k runs from 0 at LAUNCH to 1 at total - 1, and Math.max keeps the divisor at
                // least 1 for short sequences; with 26 ticks, age 16 gives k = 10/19 ≈ 0.53.
                float k = Mth.m_14036_((age - LAUNCH) / (float) Math.max(1, total - 1 - LAUNCH), 0, 1);
                // ease = 1 - (1-k)²(1-0.35k) goes from 0 to 1, moving fast at first and then
                // slowing; at k = 0.5, ease = 1 - 0.25 × 0.825 ≈ 0.79.
                float ease = 1 - (1 - k) * (1 - k) * (1 - 0.35F * k);
                // Adds a vertical arc of sin(πk) × 0.9, which peaks 0.9 blocks up mid-flight and
                // is zero at both ends.
                Vec3 next = from.m_82549_(to.m_82546_(from).m_82490_(ease)).m_82520_(0, Math.sin(Math.PI * k) * 0.9, 0);
                p.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
                ShipFx3D.trail(next.m_82520_(0, p.m_20206_() * 0.5, 0), dir.m_82490_(-1));
            }
            // Freeze the player's own movement and face the target.
            p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0; p.f_20900_ = 0; p.f_20902_ = 0;
            Vec3 d = to.m_82546_(p.m_20182_());
            if (d.m_82556_() > 0.001) {
                // Yaw from atan2(-x, z) follows the game's convention that yaw 0 faces +Z, and the
                // same angle goes to all three setters.
                float y = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)); p.m_146922_(y); p.m_5616_(y); p.m_5618_(y);
                // Pitch is negative when looking up and is clamped to ±80 degrees.
                p.m_146926_((float) Mth.m_14008_(-Math.toDegrees(Math.atan2(d.f_82480_, Math.max(0.001, d.m_165924_()))), -80, 80));
            }
            // This return skips the end-time check below, so entry sequences end only by tick
            // count or by the checks above.
            return;
        }
        // Other kinds end by wall-clock time, and only kind 3 does work each tick.
        if (s.kind() == 3) collapse();
        if (System.nanoTime() > end) clear();
    }

    private static void collapse() {
        float secs = (System.nanoTime() - start) / 1_000_000_000F;
        // Fraction of the packet's tick length, capped at 240 ticks like end, which counts as at
        // least 1 s; with 100 ticks, t=0.86 falls at 4.3 s.
        float t = secs / Math.max(1F, Math.min(240, s.ticks()) * 0.05F);
        Vec3 c = target();
        // Random explosions around the target until the final blast.
        if (!bigBoom && secs >= nextBoom && t < 0.86F) {
            // Schedules the next small explosion 0.35 to 0.70 s later.
            nextBoom = secs + 0.35F + R.nextFloat() * 0.35F;
            // Offsets the explosion within a 36 × 12 × 36 box centred on the target; its size, the
            // shake and the volume grow with t.
            Vec3 at = c.m_82520_((R.nextDouble() - 0.5) * 36, (R.nextDouble() - 0.5) * 12, (R.nextDouble() - 0.5) * 36);
            ShipFx3D.explosion(at, 0.6F + R.nextFloat() * 0.6F + t, false);
            SceneCamera.shake(0.08F + 0.12F * t, 4);
            // About half of the small explosions play a sound.
            if (R.nextBoolean()) Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11913_, 0.55F + R.nextFloat() * 0.2F, 0.35F + 0.3F * t));
        }
        // One final large explosion with a screen flash.
        if (!bigBoom && t >= 0.86F) {
            // flashAt starts the HUD flash and the destroyed title's scale-in.
            bigBoom = true; flashAt = System.currentTimeMillis();
            ShipFx3D.explosion(c, 2.6F, true);
            SceneCamera.shake(0.9F, 14);
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11913_, 0.45F, 1.0F));
        }
    }
    /**
     * Smoothstep after clamping to [0,1], with zero slope at both ends: smooth(0.25) = 0.15625 and
     * smooth(0.5) = 0.5.
     */
    private static float smooth(float x) { x = Mth.m_14036_(x, 0, 1); return x * x * (3 - 2 * x); }

    /** Prevent cinematic framing from intersecting world geometry. */
    private static Vec3 avoidWalls(Vec3 focus, Vec3 want) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return want;
        Vec3 d = want.m_82546_(focus); double len = d.m_82553_();
        if (len < 1e-3) return want;
        // Casts from focus to 0.35 blocks past want against block collision shapes, ignoring
        // fluids, so a wall just behind the camera spot still counts.
        HitResult hit = mc.f_91073_.m_45547_(new ClipContext(focus, want.m_82549_(d.m_82490_(0.35 / len)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() == HitResult.Type.MISS) return want;
        // Places the camera 0.4 blocks before the hit but never nearer than 0.45 blocks to focus;
        // with want 3 blocks out and a hit at 2 blocks, the camera sits 1.6 blocks along the same
        // line.
        double safe = Math.max(0.45, hit.m_82450_().m_82554_(focus) - 0.4);
        return safe >= len ? want : focus.m_82549_(d.m_82490_(safe / len));
    }

    @SubscribeEvent public static void render(TickEvent.RenderTickEvent event) {
        // Runs at the start of each frame, and only while this class holds the camera.
        if (event.phase != TickEvent.Phase.START || s == null || !camera) return;
        Minecraft mc = Minecraft.m_91087_(); LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ != level) return;
        long now = System.nanoTime();
        // dt is the time in seconds since the previous frame, capped at 0.1 s so a stall cannot
        // make the easing jump.
        float dt = Mth.m_14036_((now - lastFrame) / 1_000_000_000F, 0, 0.1F); lastFrame = now;
        // t is the fraction of the sequence elapsed, capped at 1; end - start is at least 50 ms
        // because accept needs at least 1 tick.
        float pt = event.renderTickTime; double t = Math.min(1, (double) (now - start) / (end - start));
        float secs = (now - start) / 1_000_000_000F;
        // Blends the player's previous-tick and current coordinates by the partial tick, so the
        // camera moves smoothly between ticks.
        Vec3 body = new Vec3(Mth.m_14139_(pt, p.f_19854_, p.m_20185_()), Mth.m_14139_(pt, p.f_19855_, p.m_20186_()), Mth.m_14139_(pt, p.f_19856_, p.m_20189_()));
        double hgt = Math.max(1.8, p.m_20206_());
        Vec3 want, look; float wantFov = 1, wantRoll = 0, stiff = 9;
        if (entry()) {
            // Over-shoulder camera that follows the flight toward the target.
            Vec3 chest = body.m_82520_(0, hgt * 0.55, 0);
            // The horizontal perpendicular to the flight direction puts the camera off to one
            // side, with a fixed axis used if dir is vertical.
            Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_); side = side.m_82556_() < 1e-4 ? new Vec3(1,0,0) : side.m_82541_();
            // Same k as in tick, but using age plus the partial tick so it changes smoothly within
            // a tick.
            float a = age + pt, k = Mth.m_14036_((a - LAUNCH) / Math.max(1, s.ticks() - 1 - LAUNCH), 0, 1);
            double scale = hgt / 1.8;
            // The camera starts 3.4 blocks behind, 1.0 to the side and 0.75 above the chest, and
            // closes to 2.3, 0.55 and 0.4 on arrival, all scaled by height / 1.8.
            want = chest.m_82546_(dir.m_82490_((3.4 - 1.1 * k) * scale)).m_82549_(side.m_82490_((1.0 - 0.45 * k) * scale)).m_82520_(0, (0.75 - 0.35 * k) * scale, 0);
            // Field of view widens by up to 32% and roll tilts to -5; following is loose during
            // the hold (7) and tight in flight (14).
            look = chest.m_82549_(dir.m_82490_(6 + 4 * k)); wantFov = 1 + 0.32F * smooth(k); wantRoll = -5 * smooth(k); stiff = a < LAUNCH ? 7 : 14;
        } else if (s.kind() != 1 && s.kind() != 5) {
            // Slow orbit around the target, closing in and lowering over time.
            look = target(); double ang = orbit0 + 0.22 * secs, dist = 80 - 16 * smooth((float) t);
            want = look.m_82520_(Math.cos(ang) * dist, 18 - 7 * t, Math.sin(ang) * dist); wantFov = 1 - 0.08F * smooth((float) t); wantRoll = 3 * Mth.m_14031_(secs * 0.6F); stiff = 3.5F;
        } else {
            // Swing around the player while rising, looking along the player's heading.
            double r = Math.max(2.6, hgt * 1.65);
            // k stays 0 until t = 0.22 and reaches 1 at t = 0.82.
            float k = smooth((float) ((t - 0.22) / 0.60));
            // The camera swings from yaw + 105 degrees to yaw + 255 degrees around the player.
            double ang = Math.toRadians(p.m_146908_() + 90.0 + 15.0 + 150.0 * k);
            Vec3 base = body.m_82520_(0, hgt * 0.45, 0);
            // Pulls the camera in so it stays clear of walls between the player and the chosen
            // spot.
            want = avoidWalls(base, base.m_82520_(Math.cos(ang) * r, 0.05 + 1.05 * k, Math.sin(ang) * r));
            look = base.m_82549_(Vec3.m_82498_(0, p.m_146908_()).m_82490_(4.0 * k)).m_82520_(0, 0.25 * k, 0);
            wantFov = 1.08F - 0.08F * k; stiff = 10;
        }
        // The first frame snaps to the targets; later frames ease toward them.
        if (camPos == null) { camPos = want; camLook = look; }
        else {
            // Exponential smoothing closes a share of the gap that does not depend on frame rate;
            // with stiff 9 and dt = 1/60, s0 ≈ 0.139.
            float s0 = 1 - (float) Math.exp(-stiff * dt);
            // The look point follows 1.4 times faster than the position, capped at a full
            // catch-up.
            camPos = camPos.m_82549_(want.m_82546_(camPos).m_82490_(s0)); camLook = camLook.m_82549_(look.m_82546_(camLook).m_82490_(Math.min(1, s0 * 1.4F)));
        }
        // Field of view and roll ease at a fixed rate of 8 whatever the kind.
        float s1 = 1 - (float) Math.exp(-8 * dt); camFov += (wantFov - camFov) * s1; camRoll += (wantRoll - camRoll) * s1;
        SceneCamera.frame(OWNER, camPos, camLook, camRoll, camFov);
    }

    // ============== screen-space presentation ==============

    /** 0 = black iris, 1 = clear. */
    private static float iris() {
        long now = System.currentTimeMillis();
        // The entry iris stays open until age = ticks - 7 and is shut at ticks - 1; with 30 ticks,
        // age 26 gives 1 - smooth(0.5) = 0.5.
        if (entry()) return 1 - smooth((age - (s.ticks() - 7)) / 6F);
        if (s != null && (s.kind() == 1 || s.kind() == 5))
            return smooth(((System.nanoTime() - start) / 1_000_000_000F - 0.08F) / 0.65F);
        if (now < coverUntil) return 0;
        return 1;
    }

    /** Cover ReceivingLevelScreen in black while the arrival cover is active. */
    @SubscribeEvent public static void loading(ScreenEvent.Render.Post event) {
        if (event.getScreen() instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen && System.currentTimeMillis() < coverUntil) {
            event.getGuiGraphics().m_280509_(0, 0, event.getScreen().f_96543_, event.getScreen().f_96544_, 0xFF000000);
            // Each covered frame pushes the deadline at least 450 ms ahead, so the cover holds
            // while the loading screen shows and for a moment after it.
            coverUntil = Math.max(coverUntil, System.currentTimeMillis() + 450);
        }
    }

    @SubscribeEvent public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_(); GuiGraphics g = event.getGuiGraphics();
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_(), bar = 0;
        long nowMs = System.currentTimeMillis();
        // dt is 0 on the first HUD frame and is capped at 0.1 s afterward.
        float dt = barsAt == 0 ? 0 : Mth.m_14036_((nowMs - barsAt) / 1000F, 0, 0.1F); barsAt = nowMs;
        // Ease the letterbox bars in and out.
        bars += ((s != null && s.kind() != 2 ? 1 : 0) - bars) * (1 - (float) Math.exp(-9 * dt));
        if (s != null && s.kind() == 2) {
            // The red strip's alpha pulses between 10 and 60, one cycle about every 0.63 s.
            int a = (int) (35 + 25 * Math.sin(System.nanoTime() / 100_000_000D));
            // Whole seconds left, rounded down and floored at 0.
            g.m_280509_(0, 0, w, 7, (a << 24) | 0xFF3010); long left = Math.max(0, (end - System.nanoTime()) / 1_000_000_000L);
            // This return means kind 2 draws no bars, flash, iris or caption.
            g.m_280653_(mc.f_91062_, Component.m_237110_("evsatec.ship.seq.unstable", left), w / 2, 24, 0xFFFFA465); return;
        }
        // Bars grow to 22 pixels at the top and bottom.
        bar = Math.round(22 * bars); if (bar > 0) { g.m_280509_(0, 0, w, bar, 0xE6000000); g.m_280509_(0, h - bar, w, h, 0xE6000000); }
        // The flash fades over 900 ms as the square of f; at 450 ms, f = 0.5 and alpha =
        // round(0.25 × 235) = 59.
        if (flashAt != 0) { float f = 1 - (nowMs - flashAt) / 900F; if (f > 0) g.m_280509_(0, 0, w, h, (Math.round(f * f * 235) << 24) | 0xFFE6C8); }
        float open = iris(); if (open < 0.999F) drawIris(g, w, h, open, irisAmber);
        // Captions appear only once the bars are mostly in.
        if (s == null || bars < 0.6F) return;
        boolean destroyed = s.kind() == 3 && bigBoom;
        String key = switch (s.kind()) { case 1 -> "evsatec.ship.seq.breach"; case 4, 7 -> "evsatec.ship.seq.entering"; case 5 -> "evsatec.ship.seq.aboard"; default -> destroyed ? "evsatec.ship.seq.destroyed" : "evsatec.ship.seq.collapse"; };
        float t = (System.nanoTime() - start) / 1_000_000_000F;
        // Caption alpha fades in over 0.35 s after start and out over the last 0.3 s before end.
        int alpha = (int) (255 * Mth.m_14036_(t / 0.35F, 0, 1) * Mth.m_14036_((end - System.nanoTime()) / 300_000_000F, 0, 1));
        if (destroyed) {
            // Large title that shrinks and fades in after the final blast.
            float k = Mth.m_14036_((nowMs - flashAt) / 500F, 0, 1);
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(w / 2F, h / 2F - 30, 0);
            float sc = 2.6F - 0.6F * smooth(k); g.m_280168_().m_85841_(sc, sc, 1);
            // The text alpha scales with k but never drops below 8.
            g.m_280653_(mc.f_91062_, Component.m_237115_(key), 0, 0, (Math.max(8, Math.round(alpha * k)) << 24) | 0xFFB25A);
            g.m_280168_().m_85849_();
        } else if (alpha > 8) g.m_280653_(mc.f_91062_, Component.m_237115_(key), w / 2, h - 15, (alpha << 24) | 0xE6EFFF);
    }

    /** Iris in screen space: rings of quads around the screen centre. */
    private static void drawIris(GuiGraphics g, int w, int h, float open, boolean amber) {
        // max is half the screen diagonal plus 4, so a radius of max reaches past every corner.
        float cx = w / 2F, cy = h / 2F, max = (float) Math.sqrt(cx * cx + cy * cy) + 4;
        float r = max * open;
        g.m_280262_();
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Darkness fills from the iris edge to beyond the corners; at open = 0 it covers the whole
        // screen.
        ring(buf, m, cx, cy, r, max + 2, 0xFF000000);          // darkness ring
        if (r > 0.5F) {
            int rim = amber ? 0xFFA040 : 0x54E8F2;             // amber or cyan rim
            // Rim alpha grows as the iris closes: 110 at open 0.5, with a quarter of that on the
            // outer glow.
            int a = Math.round(220 * (1 - open));
            ring(buf, m, cx, cy, Math.max(0, r - 1.5F), r + 0.5F, (a << 24) | rim);
            ring(buf, m, cx, cy, r + 0.5F, r + 6F, (a / 4 << 24) | rim);
        }
        // Draws every ring queued above in a single upload.
        BufferUploader.m_231202_(buf.m_231175_());
        RenderSystem.enableCull();
    }

    private static void ring(BufferBuilder buf, Matrix4f m, float cx, float cy, float r0, float r1, int argb) {
        // Splits packed ARGB into its channels; the unsigned shift keeps alpha in 0 to 255.
        final int seg = 72; int r = (argb >> 16) & 255, gr = (argb >> 8) & 255, bl = argb & 255, al = argb >>> 24 & 255;
        // 72 segments of 5 degrees each, with one quad per segment spanning the inner radius to
        // the outer one.
        for (int i = 0; i < seg; i++) {
            double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0), c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            buf.m_252986_(m, cx + c0 * r0, cy + s0 * r0, 0).m_6122_(r, gr, bl, al).m_5752_();
            buf.m_252986_(m, cx + c0 * r1, cy + s0 * r1, 0).m_6122_(r, gr, bl, al).m_5752_();
            buf.m_252986_(m, cx + c1 * r1, cy + s1 * r1, 0).m_6122_(r, gr, bl, al).m_5752_();
            buf.m_252986_(m, cx + c1 * r0, cy + s1 * r0, 0).m_6122_(r, gr, bl, al).m_5752_();
        }
    }

    /**
     * Also drops the cover, bars and flash that clear keeps, so none of them carry into the next
     * connection.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); coverUntil = 0; bars = 0; flashAt = 0; }
}
