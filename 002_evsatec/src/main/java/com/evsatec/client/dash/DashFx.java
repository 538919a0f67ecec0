/*
 * Client-side driver for the super dash effect, keyed by the dashing entity's id in the shared
 * static TRACKS map. start() opens a Track, registers its trail effect under K_DASH, fires a
 * departure burst with sparks and dust, and starts the pose and, for the local player, the camera
 * effects. Each client tick, onClientTick derives direction and speed from position deltas, feeds
 * trail samples, and emits rings, ghosts and particles while the dash runs. impact() or end() then
 * freeze the trail through finish(). The trail keeps sampling for TAIL_TICKS more ticks before the
 * track is cut; clear() and logout empty the map.
 */
package com.evsatec.client.dash;

import com.evsatec.client.combatfx.CamFeel;
import com.evsatec.client.combatfx.HitBurst;
import com.evsatec.client.combatfx.ScreenFx;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.SuperDashS2C;
import com.evsatec.particle.GalaxyParticles;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 超神瞬移表演。
 *
 * <p>拖尾、冲锋环与残影走 {@link DashFx3D}，出发/冲撞的爆发走 {@link DashBurst3D}，
 * 另外驱动姿势（{@link DashPose}）、镜头（{@link CamFeel}、{@link DashCam}）、屏幕效果与粒子。</p>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class DashFx {

    /**
     * Key under which each trail is registered in Fx3D; the tick loop looks it up again to
     * re-attach a trail that has gone missing.
     */
    private static final int K_DASH = 1561;
    /**
     * Colour used only for the blocked outcome (result 1), replacing the dash's own energy colour.
     */
    private static final int GUARD_RGB = 0x8FD8FF;
    /** 锁帧后拖尾再保留的 tick 数。 */
    private static final int TAIL_TICKS = 10;

    private DashFx() {}

    /**
     * Read fresh on every call, so switching it off mid-dash takes effect on the next tick, which
     * cuts every trail softly.
     */
    public static boolean on() {
        return GalaxyConfig.client().superDashFx;
    }

    // ============ 客户端生命周期 ============

    private static final class Track {
        /**
         * id is the dashing entity and targetId is the one it aims at; the target is used for
         * direction whenever the dasher barely moves.
         */
        final int id, targetId, glow;
        final float speed;
        final boolean self;
        final ClientLevel level;
        final DashFx3D fx;

        // 运动数据由客户端自行维护：速度与方向都取自逐 tick 位移差。
        Vec3 dir;                 // 平滑后的速度方向（拖尾截面朝向/冲锋环发射方向）
        /**
         * Blended toward sp/speed (clamped to 0..1) at rate 0.6. For example, at full speed it
         * goes 0 → 0.6 → 0.84, so the first ring (which needs above 0.7) can appear on the second
         * moving tick.
         */
        float speedK;             // 平滑后的「正在冲锋」的权重
        double px, py, pz;        // 上一 tick 位置
        boolean hasPrev;
        /**
         * Starting at -100 means the first ring and ghost are never held back by their spacing
         * checks.
         */
        int age, ringAt = -100, ghostAt = -100;
        /**
         * Only ticks under 8 blocks are summed. impact() counts a dash as heavy once this reaches
         * 28.
         */
        double traveled;          // 累积位移，用于判定重击
        int endAge = -1;          // 锁帧时的 age，-1 表示仍在冲刺

        Track(int id, int targetId, int glow, float speed, boolean self, ClientLevel level, DashFx3D fx, Vec3 dir) {
            this.id = id;
            this.targetId = targetId;
            this.glow = glow;
            this.speed = speed;
            this.self = self;
            this.level = level;
            this.fx = fx;
            this.dir = dir;
        }
    }

    private static final Map<Integer, Track> TRACKS = new HashMap<>();

    /**
     * 能量色：原色与其鲜艳版按 0.6 混合；近黑色退回固定默认色。
     */
    static int energy(int rgb) {
        // The bits above 24 are dropped, so an alpha byte in the packet cannot affect the colour
        // maths.
        rgb &= 0xFFFFFF;
        float max = Math.max(Pal.r(rgb), Math.max(Pal.g(rgb), Pal.b(rgb)));
        // 近黑色：混色无意义，改用固定默认色。
        if (max < 0.12f) return 0x9A7BFF;
        return Pal.mix(rgb, Pal.vivid(rgb), 0.6f);
    }

    /**
     * Position raised by k times the entity's height; for example, k = 0.5 on a 1.8-tall entity
     * lifts it by 0.9.
     */
    private static Vec3 chest(Entity e, double k) {
        return e.m_20182_().m_82520_(0, e.m_20206_() * k, 0);
    }

    private static Vec3 norm(Vec3 v, Vec3 fallback) {
        double l = v.m_82553_();
        // Vectors shorter than 1e-5 return the fallback instead of dividing by a near-zero length.
        return l < 1.0e-5 ? fallback : v.m_82490_(1.0 / l);
    }

    /** 脚下地面高度；无地面或地面低于脚下超过 {@code maxUp} 时为 NaN。 */
    private static double groundBelow(ClientLevel level, double x, double feet, double z, double maxUp) {
        // Callers treat NaN as "no usable ground" and skip dust when they see it.
        BlockPos pos = ParticleFx.groundBelow(level, x, feet, z);
        if (pos == null) return Double.NaN;
        double top = ParticleFx.surfaceY(level, pos);
        if (feet - top > maxUp) return Double.NaN;
        return top;
    }

    private static float yawOf(Vec3 d) {
        // The angle is atan2(z, x) in degrees minus 90. For example, direction (0, 0, 1) gives 90
        // − 90 = 0.
        return (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * 57.2957763671875) - 90.0f;
    }

    /** 残影前倾角：由俯仰角映射，平飞 70°，上仰减到 0°，俯冲增到 180°。 */
    private static float ghostLean(Vec3 d) {
        // The clamp keeps asin from returning NaN when the direction's y drifts just past ±1.
        // Worked cases: level flight e = 0 gives 70, e = −45 gives 70 + 55 = 125, and e = −90
        // gives 180.
        float e = (float) (Math.asin(Mth.m_14008_(d.f_82480_, -1.0, 1.0)) * 57.2957763671875);
        return e >= 0 ? 70.0f - e * (70.0f / 90.0f) : 70.0f + (-e) * (110.0f / 90.0f);
    }

    // ============ 入口：开冲 ============

    public static void start(SuperDashS2C msg, boolean self) {
        if (!on()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        Entity e = level.m_6815_(msg.entityId);
        if (e == null) return;
        long now = level.m_46467_();

        // A re-dash replaces the entity's track, and its old trail is cut in place so two trails
        // never follow one entity.
        Track old = TRACKS.remove(msg.entityId);
        if (old != null) old.fx.cut(now);   // 重冲：旧冲刺拖尾就地收掉

        // An rgb of 0 is read as "no colour sent" and replaced with the fallback before energy()
        // runs.
        int glow = energy(msg.rgb != 0 ? msg.rgb : 0x7FD4FF);

        Entity tgt = level.m_6815_(msg.targetId);
        // The dash aims from chest to target chest; with no target it uses the look vector, and if
        // that is degenerate it uses +z.
        Vec3 dir = norm(tgt != null ? chest(tgt, 0.5).m_82546_(chest(e, 0.5)) : e.m_20154_(),
                new Vec3(0, 0, 1));

        double h = e.m_20206_();
        long seed = level.m_213780_().m_188505_();
        DashFx3D fx = new DashFx3D(Fx3D.now(), msg.entityId, glow, h, seed);
        Fx3D.add(K_DASH, fx);
        // Speed is floored at 0.3, the same floor the tick loop uses as the divisor for speedK.
        TRACKS.put(msg.entityId, new Track(msg.entityId, msg.targetId, glow,
                Math.max(0.3f, msg.speed), self, level, fx, dir));

        // 出发：胸口爆发 + 火花 + 地面落尘
        Vec3 c = chest(e, 0.55);
        // Ground counts only if it lies at most 1.6 below the feet; otherwise the burst gets NaN
        // and no dust is spawned.
        double ground = groundBelow(level, e.m_20185_(), e.m_20186_(), e.m_20189_(), 1.6);
        // Mode 0 is the departure burst. Its size scales with height/1.8, so a 1.8-tall entity
        // gets 1.
        Fx3D.add(new DashBurst3D(Fx3D.now(), 0, c.f_82479_, c.f_82480_, c.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_,
                glow, h / 1.8, ground, seed + 1));

        RandomSource r = level.m_213780_();
        if (!ParticleFx.minimal()) {
            int sparks = ParticleFx.reduced() ? 4 : 8;
            int hot = Pal.light(glow, 0.5f);
            for (int i = 0; i < sparks; i++) {
                // Sparks are thrown backwards (−dir × 0.4) with Gaussian jitter; the y component
                // carries only jitter.
                ParticleFx.spark(level, c.f_82479_, c.f_82480_, c.f_82481_,
                        -dir.f_82479_ * 0.4 + r.m_188583_() * 0.15,
                        r.m_188583_() * 0.15,
                        -dir.f_82481_ * 0.4 + r.m_188583_() * 0.15, hot);
            }
            if (!Double.isNaN(ground)) {
                int dust = ParticleFx.reduced() ? 6 : 12;
                for (int i = 0; i < dust; i++) {
                    // Dust spreads in an evenly spaced ring with up to 0.3 rad of jitter; 12
                    // particles give 30° steps.
                    double a = 2.0 * Math.PI * i / dust + r.m_188500_() * 0.3;
                    level.m_7106_(GalaxyParticles.GROUND_DUST.get(),
                            e.m_20185_(), ground + 0.05, e.m_20189_(), Math.cos(a) * 0.35, 0.02, Math.sin(a) * 0.35);
                }
            }
        }

        DashPose.start(msg.entityId, dir);

        // 自己：速度线 + FOV 外扩 + 轻抖 + 冲刺镜头。
        if (self) {
            ScreenFx.speedLines(0.85f, 380, Pal.light(glow, 0.7f));
            CamFeel.fov(0.05f);
            CamFeel.shake(0.12f);
            DashCam.begin(glow);
        }
    }

    // ============ 入口：冲撞 ============

    public static void impact(SuperDashS2C msg, boolean self, boolean targetSelf) {
        // t may be null here, when the effect was off at start or the track already expired; later
        // lines fall back to the straight line and the default colour.
        Track t = TRACKS.get(msg.entityId);
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        long now = level.m_46467_();

        // 拖尾锁帧
        if (t != null) finish(t, now);
        // The pose is ended before the on() gate, so a stance started while effects were on can't
        // stay stuck.
        DashPose.end(msg.entityId);   // 姿势在特效关闭时也要收回

        if (!on()) return;
        Entity a = level.m_6815_(msg.entityId);
        Entity b = level.m_6815_(msg.targetId);
        if (a == null || b == null) return;
        // The contact point is the midpoint of both entities' feet, raised by 0.65 of the shorter
        // height.
        Vec3 contact = a.m_20182_().m_82549_(b.m_20182_()).m_82490_(0.5).m_82520_(0, Math.min(a.m_20206_(), b.m_20206_()) * 0.65, 0);
        Vec3 straight = norm(chest(b, 0.5).m_82546_(chest(a, 0.5)), a.m_20154_());
        // 打击方向：冲锋方向与直线方向按 0.6/0.4 混合
        Vec3 dir = t != null && t.dir != null
                ? norm(t.dir.m_82490_(0.6).m_82549_(straight.m_82490_(0.4)), straight)
                : straight;
        // The fallback colour matches the one start() uses when rgb is 0.
        int glow = t != null ? t.glow : energy(0x7FD4FF);
        double size = Math.min(a.m_20206_(), b.m_20206_()) / 1.8;
        long seed = level.m_213780_().m_188505_();
        Vec3 from = chest(a, 0.55);

        // Result 0 is a hit, 1 a block, and any other value goes to the final branch.
        if (msg.result == 0) {
            // 命中：高速或长距离冲刺算重击
            boolean big = t != null && (t.speed >= 1.6f || t.traveled >= 28.0);
            HitBurst.spawn(contact, dir, big ? 4 : 2, glow, 1.0f);
            // 冲撞处的 3D 爆发（mode 1）
            Fx3D.add(new DashBurst3D(Fx3D.now(), 1, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                    dir.f_82479_, dir.f_82480_, dir.f_82481_, glow, size, Double.NaN, seed));
            DashPose.flinch(msg.targetId, dir);
            // 目标着地时：地面裂纹与碎屑
            if (b.m_20096_()) {
                ParticleFx.crack(level, b.m_20185_(), b.m_20186_() + 0.02, b.m_20189_(), big ? 1.8f : 1.4f, glow, 36);
                if (!ParticleFx.reduced() && !ParticleFx.minimal()) {
                    ParticleFx.debrisBurst(level, b.m_20185_(), b.m_20186_() + 0.1, b.m_20189_(), 8, 0.32);
                }
            }
            // self and targetSelf are separate, so the attacker and the victim each get their own
            // camera response.
            if (self) {
                CamFeel.shake(big ? 0.62f : 0.48f);
                CamFeel.fov(-0.07f);
                ScreenFx.focusLines(0.85f, 320);
                ScreenFx.flash(0xFFFFFF, 0.20f, 110);
            }
            if (targetSelf) {
                CamFeel.recoil(from, 0.9f);
                CamFeel.fov(-0.05f);
                ScreenFx.focusLines(0.7f, 300);
                ScreenFx.vignette(glow, 0.3f, 320);
            }
        } else if (msg.result == 1) {
            // 格挡：青色火花与暗角
            HitBurst.spawn(contact, dir, 3, GUARD_RGB, 1.0f);
            if (self) {
                CamFeel.kick(2.6f, 0, 0);
                CamFeel.shake(0.3f);
                CamFeel.fov(-0.03f);
                ScreenFx.vignette(GUARD_RGB, 0.26f, 260);
            }
            if (targetSelf) {
                CamFeel.shake(0.18f);
                ScreenFx.vignette(GUARD_RGB, 0.18f, 200);
            }
        } else {
            // 其他结果：在攻击者前方放爆发（mode 2）
            Vec3 at = from.m_82549_(dir.m_82490_(1.1 * a.m_20206_() / 1.8));
            Fx3D.add(new DashBurst3D(Fx3D.now(), 2, at.f_82479_, at.f_82480_, at.f_82481_,
                    dir.f_82479_, dir.f_82480_, dir.f_82481_, glow, size, Double.NaN, seed));
            if (self) {
                CamFeel.kick(0, 2.0f, 1.5f);
                CamFeel.shake(0.1f);
            }
        }
    }

    // ============ 入口：终段 ============

    public static void end(SuperDashS2C msg) {
        // As in impact(), the pose ends even when no track exists.
        DashPose.end(msg.entityId);
        Track t = TRACKS.get(msg.entityId);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (t == null || level == null) return;
        finish(t, level.m_46467_());
    }

    private static void finish(Track t, long now) {
        // Once frozen, further impact or end calls do nothing, so the TAIL_TICKS countdown is
        // never restarted.
        if (t.endAge >= 0) return;   // 已锁帧
        t.endAge = t.age;            // 记录锁帧时的 age
        t.fx.finish(now);
    }

    // ============ 逐 tick ============

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, and an empty map skips all level and config work.
        if (event.phase != TickEvent.Phase.END || TRACKS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            // 世界已没：直接杀掉全部拖尾。
            clear(true);
            return;
        }
        if (!on()) {
            clear(false);
            return;
        }
        // 暂停时不推进
        if (mc.m_91104_()) return;

        long now = level.m_46467_();
        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();
        Iterator<Track> it = TRACKS.values().iterator();
        while (it.hasNext()) {
            Track t = it.next();
            // A track from a previous level is killed, not cut, because its effect belongs to a
            // world no longer shown.
            if (t.level != level) {
                t.fx.kill();
                DashPose.end(t.id);
                it.remove();
                continue;
            }
            Entity e = level.m_6815_(t.id);
            // 实体消失、锁帧后尾巴已留满 TAIL_TICKS 或超时：收掉。
            if (e == null || !e.m_6084_()
                    || (t.endAge >= 0 && t.age - t.endAge >= TAIL_TICKS)
                    || t.age > 400) {
                t.fx.cut(now);
                DashPose.end(t.id);
                it.remove();
                continue;
            }
            // Age rises only after the removal checks, so a track is removed once age passes 400
            // before it reaches 401.
            t.age++;
            // A trail missing from Fx3D, and not yet cut, is registered again under K_DASH.
            if (!t.fx.isCut() && Fx3D.find(K_DASH, t.id) != t.fx) Fx3D.add(K_DASH, t.fx);   // 拖尾不在场时重新挂回

            double h = e.m_20206_();
            double s = h / 1.8;
            // The sample point is the body centre, half the height above the feet.
            double cx = e.m_20185_(), cy = e.m_20186_() + h * 0.5, cz = e.m_20189_();

            // 运动方向/速度：逐 tick 位移差。
            double sp = 0.0;
            Vec3 v = Vec3.f_82478_;
            if (t.hasPrev) {
                v = new Vec3(cx - t.px, cy - t.py, cz - t.pz);
                sp = v.m_82553_();
                // Jumps of 8 blocks or more in one tick are treated as teleports and left out of
                // traveled.
                if (sp < 8.0) t.traveled += sp;   // 单 tick 超过 8 格视为瞬移，不计入
            }
            boolean running = t.endAge < 0;
            if (running) {
                // 方向：有位移时跟位移，几乎停住时指向目标。
                Entity tgt = level.m_6815_(t.targetId);
                // Below 0.12 blocks per tick the motion is too small to trust, so the direction
                // aims at the target, or keeps the old one.
                Vec3 want = sp > 0.12 ? v.m_82490_(1.0 / sp)
                        : (tgt != null ? norm(chest(tgt, 0.5).m_82492_(cx, cy, cz), t.dir) : t.dir);
                // Each tick keeps 45% of the old direction and takes 55% of the new, which damps
                // jitter in the trail cross-section.
                t.dir = norm(t.dir.m_82490_(0.45).m_82549_(want.m_82490_(0.55)), want);
                float sk = (float) Mth.m_14008_(sp / Math.max(0.3, t.speed), 0, 1);
                t.speedK += (sk - t.speedK) * 0.6f;
            } else {
                // 锁帧后：冲锋权重衰减。
                t.speedK *= 0.5f;
            }

            // 拖尾采样（锁帧后仍继续）
            double ground = groundBelow(level, cx, e.m_20186_(), cz, 2.2);
            // Sampling continues after the freeze so the tail fills its TAIL_TICKS window.
            t.fx.sample(cx, cy, cz, ground, now);
            t.fx.dir(t.dir.f_82479_, t.dir.f_82480_, t.dir.f_82481_, t.speedK, now);
            // The previous position is stored only after sampling, so the next tick's delta covers
            // exactly one tick.
            t.px = cx; t.py = cy; t.pz = cz; t.hasPrev = true;

            if (!running) continue;   // 锁帧后不再更新姿势，也不再出冲锋环/残影
            DashPose.update(t.id, t.dir);
            Vec3 d = t.dir;

            // 冲锋环：高速时按间隔发出（精简模式 7 tick，否则 5 tick）。
            if (t.speedK > 0.7f && t.age - t.ringAt >= (minimal ? 7 : 5)) {
                t.ringAt = t.age;
                // The ring is placed 0.9 scaled blocks ahead of the body centre along the dash
                // direction.
                t.fx.ring(cx + d.f_82479_ * 0.9 * s, cy + d.f_82480_ * 0.9 * s, cz + d.f_82481_ * 0.9 * s,
                        d.f_82479_, d.f_82480_, d.f_82481_, now);
            }
            // 残影：第 3 tick 起，每 4 tick 一张（精简模式 6 tick）。
            if (t.speedK > 0.6f && t.age >= 3 && t.age - t.ghostAt >= (minimal ? 6 : 4)) {
                t.ghostAt = t.age;
                t.fx.ghost(e.m_20185_(), e.m_20186_(), e.m_20189_(), yawOf(d), ghostLean(d), now);
            }

            // ---- 粒子 ----
            if (minimal) continue;
            RandomSource r = level.m_213780_();
            // 火花：向身后飘散。
            if (!reduced && (t.age & 1) == 0) {
                ParticleFx.spark(level, cx + r.m_188583_() * 0.3 * s, cy + r.m_188583_() * 0.35 * s,
                        cz + r.m_188583_() * 0.3 * s,
                        -d.f_82479_ * 0.25, -d.f_82480_ * 0.25, -d.f_82481_ * 0.25, Pal.light(t.glow, 0.5f));
            }
            // 落尘：贴地高速飞行时的地面落尘。
            if (!Double.isNaN(ground) && e.m_20186_() - ground < 1.4 && sp > 0.3 && (t.age & 1) == 0) {
                int n = reduced ? 1 : 2;
                for (int i = 0; i < n; i++) {
                    // A random side sign pushes the dust sideways from the path, with a small
                    // backward drift of 0.05.
                    double side = r.m_188499_() ? 1 : -1;
                    level.m_7106_(GalaxyParticles.GROUND_DUST.get(),
                            cx - d.f_82479_ * 0.6, ground + 0.05, cz - d.f_82481_ * 0.6,
                            -d.f_82481_ * side * 0.12 - d.f_82479_ * 0.05,
                            0.03,
                            d.f_82479_ * side * 0.12 - d.f_82481_ * 0.05);
                }
            }
        }
    }

    /** 清掉全部冲刺 FX。{@code hard} 或没有世界时立即杀掉，否则就地收尾。 */
    public static void clear(boolean hard) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // now is only used by cut(); with no level every trail is killed, so the 0 is never passed
        // on.
        long now = level == null ? 0 : level.m_46467_();
        for (Track t : TRACKS.values()) {
            if (hard || level == null) t.fx.kill(); else t.fx.cut(now);
        }
        // The map and all poses are emptied whether trails were killed or cut.
        TRACKS.clear();
        DashPose.clear();
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // 退游：清掉全部冲刺 FX，并复位冲刺镜头。
        clear(true);
        // The dash camera is reset only on logout; clear() alone leaves it as it is.
        DashCam.reset();
    }
}
