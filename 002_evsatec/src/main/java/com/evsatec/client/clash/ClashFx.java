package com.evsatec.client.clash;

import com.evsatec.client.ClashClient;
import com.evsatec.client.combatfx.CamFeel;
import com.evsatec.client.combatfx.HitBurst;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.ClashStartS2C;
import com.evsatec.net.UiFxS2C;
import com.evsatec.particle.GalaxyParticles;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** State + everything non-volumetric: the energy core, ground fissure, strike events, sparks. */
public final class ClashFx {

    /**
     * Together with a clash id this key names one core per clash in Fx3D.
     */
    static final int K_CORE = 0xC1A50; // id → ClashFx3D.Core

    private static final Map<Integer, ClashView> VIEWS = new HashMap<>();
    @Nullable
    private static ClientLevel lastLevel;

    private ClashFx() {
    }

    // ================================================================= the knob
    //
    // Single toggle for the cinematic clash effects.

    public static boolean on() {
        ClientConfig cfg = GalaxyConfig.client();
        // With no client config loaded, the effects are off.
        return cfg != null && cfg.clashCinematic;
    }

    // ================================================================= palette

    /**
     * Light + SATURATED: keeps the hue, pushes it vivid and slightly toward white. Near-black input has no
     * hue to keep and is replaced by a pale white-blue instead.
     */
    public static int bright(int rgb) {
        rgb &= 0xFFFFFF;
        float mx = Math.max(Pal.r(rgb), Math.max(Pal.g(rgb), Pal.b(rgb)));
        // 0.1 on the brightest channel counts as near-black.
        if (mx < 0.1f) return 0xD0D8E4; // near-black → pale white-blue
        rgb = Pal.vivid(rgb);
        return Pal.light(rgb, 0.12f);
    }

    /** Euclidean rgb distance of two colors, channels in 0..1. */
    private static float dist(int a, int b) {
        float dr = Pal.r(a) - Pal.r(b), dg = Pal.g(a) - Pal.g(b), db = Pal.b(a) - Pal.b(b);
        return (float) Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /**
     * `b` is kept if it is far enough from `a`; otherwise it is swapped for a fixed pole color so the two
     * sides can always be told apart.
     */
    public static int contrast(int a, int b) {
        // Distances run from 0 to about 1.73; 0.38 or less is too close to tell apart.
        if (dist(a, b) > 0.38f) return b;
        return Pal.r(a) > Pal.b(a) ? 0x4FA8FF : 0xFF6A3C; // warm caller → blue, cool caller → red
    }

    // ================================================================= sync

    @Nullable
    public static ClashView watch(ClashStartS2C m, boolean participant) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        checkLevel(mc.f_91073_);

        // Idempotent: a resent START for a known clash keeps the colors it opened with.
        ClashView v = VIEWS.get(m.clashId);
        if (v != null && !v.fighting()) return v;

        long now = System.currentTimeMillis();
        double tick = Fx3D.now();
        boolean fresh = v == null;
        if (fresh) {
            // At most 12 views. Pruning happens before insertion so the new clash always gets a
            // slot.
            if (VIEWS.size() >= 12) prune(tick);
            v = new ClashView(m.clashId);
            VIEWS.put(m.clashId, v);
            // Mid-clash join: snap to the present instead of playing a wind-up out of order.
            v.startTick = tick - Math.max(0, m.elapsedTicks);
            // The limit is measured from startTick, so it includes the elapsed part: elapsed 30
            // with limit 100 gives 130. The floor of 40 keeps the half-time crack and debris ramp
            // from firing instantly.
            v.timeLimitTicks = Math.max(40, m.elapsedTicks + m.timeLimitTicks);
            // Start the displayed bar where the server is instead of easing up from 0.
            v.shown = v.shownPrev = m.meter;
            // The two sides must never share a hue; decided once here so every effect agrees.
            v.colorA = bright(m.colorA);
            v.colorB = contrast(v.colorA, bright(m.colorB));
        }
        v.aId = m.aId;
        v.bId = m.bId;
        // Once a view is marked participant it stays so, even if a later START says otherwise.
        v.participant |= participant;
        // A participant drives the meter locally; the server's value only syncs observers and fresh views.
        if (!participant || fresh) v.meter = m.meter;
        v.lastUpdateMs = now;

        // K_CORE under the live clash id: a resent START dedupes here.
        if (on() && Fx3D.find(K_CORE, v.clashId) == null) {
            Fx3D.add(K_CORE, new ClashFx3D.Core(tick, v));
        }
        return v;
    }

    /**
     * Move the bar now, animate it next frame.
     */
    public static void meter(int clashId, float meter) {
        ClashView v = VIEWS.get(clashId);
        if (v == null || !v.fighting()) return;
        v.meter = meter;
        v.lastUpdateMs = System.currentTimeMillis();
    }

    public static void end(int clashId, byte winner, int holdTicks) {
        ClashView v = VIEWS.get(clashId);
        if (v == null) return;
        // A negative winner kills the view at once, and no hold phase runs.
        if (winner < 0) {
            // One-sided end: nothing decided, nothing to celebrate.
            kill(v);
            return;
        }
        // Idempotent: only the first outcome counts.
        if (v.winner != -2) return;
        v.winner = winner;
        v.holdTick = Fx3D.now();
        // A negative hold is treated as none.
        v.holdTicks = Math.max(0, holdTicks);
        // Snap the bar to the verdict.
        v.meter = winner == 1 ? 100f : winner == 2 ? -100f : 0f;
        v.lastUpdateMs = System.currentTimeMillis();
    }

    static void kill(ClashView v) {
        if (v.dead) return;
        v.dead = true;
        v.deadTick = Fx3D.now();
        Fx3D.cut(K_CORE, v.clashId);
    }

    // ================================================================= beats (the gut)

    /** The view owning `entityId`'s clash. Dead views stay findable: the strike lands AFTER the verdict. */
    @Nullable
    private static ClashView byFighter(int entityId, boolean includeDead) {
        ClashView best = null;
        for (ClashView v : VIEWS.values()) {
            if (v.aId != entityId && v.bId != entityId) continue;
            // With includeDead, only decided clashes (winner 0 or above) that have not struck yet
            // match, so each clash takes one finish strike; otherwise only views still fighting
            // match.
            if (includeDead ? v.winner < 0 || v.strikeTick >= 0 : !v.fighting()) continue;
            // Several matches: the newest clash (highest id) wins.
            if (best == null || v.clashId > best.clashId) best = v;
        }
        return best;
    }

    /**
     * Server-confirmed beat. Knows who threw it and where, so hits fly in the right direction. Without a
     * clash record a plain impact is shown at the packet's position.
     */
    public static void beat(ClientLevel level, UiFxS2C m) {
        checkLevel(level);
        double now = Fx3D.now();
        boolean finish = m.strength >= 2.0F;
        ClashView v = byFighter(m.entityId, false);

        if (v == null) {
            // Not clashing: plain impact, facing the packet's yaw
            Vec3 dir = forward(m.yaw);
            if (HitBurst.meleeEnabled()) {
                HitBurst.spawn(m.x, m.y, m.z, dir.f_82479_, 0, dir.f_82481_, finish ? 2 : 1, 0xFFE9B0, 0.8f);
            }
            sparks(level, m.x, m.y, m.z, dir, 0xFFE9B0, finish ? 10 : 5);
            return;
        }
        // A beat restores the core if it is missing, e.g. when the view was opened while on() was
        // false.
        if (Fx3D.find(K_CORE, v.clashId) == null) Fx3D.add(K_CORE, new ClashFx3D.Core(now, v));

        v.beats++;
        v.lastBeatTick = now;
        v.lastUpdateMs = System.currentTimeMillis();

        place(level, v, m); // tight on the fighters RIGHT NOW — what makes the fists line up

        // Alternate sides by beat parity.
        boolean fromA = (v.beats & 1) == 1;
        int color = fromA ? v.colorA : v.colorB;
        // dx/dz point from A toward B, so A's hit flies toward B and B's flies back.
        double toX = fromA ? v.dx : -v.dx;
        double toZ = fromA ? v.dz : -v.dz;

        if (HitBurst.meleeEnabled()) {
            HitBurst.spawn(v.cx, v.cy, v.cz, toX, 0, toZ, finish ? 2 : 1, color, finish ? 1.1f : 0.72f);
        }

        // The fists.
        long seed = level.m_213780_().m_188505_();
        Fx3D.add(new ClashFx3D.Fists(now, v, v.beats, seed));

        sparks(level, v.cx, v.cy, v.cz, new Vec3(toX, 0, toZ), color, finish ? 10 : 4);

        // The ground throws back.
        if (!Double.isNaN(v.ground) && !ParticleFx.minimal()) {
            dust(level, v.cx, v.ground + 0.05, v.cz, ParticleFx.reduced() ? 4 : 8, finish ? 0.30 : 0.16);
        }

        if (v.participant) {
            CamFeel.shake(finish ? 0.35f : 0.10f + 0.07f * Math.abs(v.m(now)));
            ClashClient.onBeat(v.clashId);
        }
    }

    /**
     * The FINISH shot: burst, dome, trail and ground damage at the strike position. A draw bursts both ways
     * in both sides' colors.
     */
    public static void strike(ClientLevel level, UiFxS2C m) {
        checkLevel(level);
        Minecraft mc = Minecraft.m_91087_();
        double now = Fx3D.now();
        boolean draw = m.strength >= 3.0F;
        ClashView v = m.strength >= 2.0F ? byFighter(m.entityId, true) : null;
        Vec3 fwd = forward(m.yaw);

        // Winner's hue, loser's counter-flash. Without a view the default colors are used.
        int winC = 0xFFE9B0, losC = 0xFFFFFF;
        if (v != null) {
            // Only winner 2 takes B's colors; winner 1 and a draw both lead with A's.
            winC = v.winner == 2 ? v.colorB : v.colorA;
            losC = v.winner == 2 ? v.colorA : v.colorB;
            v.strikeTick = now;
            // The clash core ends with the strike.
            kill(v);
        }
        double x = m.x, y = m.y, z = m.z;

        if (HitBurst.meleeEnabled()) {
            if (draw) {
                HitBurst.spawn(x, y, z, fwd.f_82479_, 0, fwd.f_82481_, 2, winC, 1.0f);
                HitBurst.spawn(x, y, z, -fwd.f_82479_, 0, -fwd.f_82481_, 2, losC, 1.0f);
            } else {
                HitBurst.spawn(x, y, z, fwd.f_82479_, 0, fwd.f_82481_, 4, winC, 1.15f);
            }
        }

        // The world answers the blast.
        double gy = groundY(level, x, y - 0.2, z, 4);
        Fx3D.add(new ClashFx3D.Dome(now, x, y, z, winC, draw ? losC : Pal.light(winC, 0.5f), gy,
                level.m_213780_().m_188505_()));

        // The trail. A draw has no aggressor to trace.
        if (!draw) Fx3D.add(new ClashFx3D.Trail(now, m.entityId, winC));

        sparks(level, x, y, z, fwd, winC, ParticleFx.minimal() ? 4 : 16);

        if (!Double.isNaN(gy) && !ParticleFx.minimal()) {
            ParticleFx.ring(level, x, gy + 0.08, z, new Vec3(0, 1, 0), 6.5, Pal.light(winC, 0.4f));
            dust(level, x, gy + 0.05, z, ParticleFx.reduced() ? 10 : 22, 0.42);
            // Block chips burst up over the ring.
            ParticleFx.debrisBurst(level, x, gy + 0.1, z, ParticleFx.reduced() ? 5 : 12, 0.32);
            // The crack only forms when the strike is less than 3 blocks above the ground.
            if (y - gy < 3.0) ParticleFx.crack(level, x, gy + 0.02, z, 3.2f, winC, 160);
        }

        // Camera: proximity shake for non-participants, fading out at 18 blocks.
        if (mc.f_91074_ != null && (v == null || !v.participant)) {
            // This is a squared distance, hence the root. At 9 blocks the shake is 0.35 × 0.5 =
            // 0.175.
            double d = Math.sqrt(mc.f_91074_.m_20275_(x, y, z));
            if (d < 18.0) CamFeel.shake(0.35f * (float) (1.0 - d / 18.0));
        }

        if (v != null && v.participant) ClashClient.onStrike(v.clashId);
    }

    /** Snap the arena to the fighters, and anchor the burst on their CONTACT line. */
    private static void place(ClientLevel level, ClashView v, UiFxS2C m) {
        Entity a = level.m_6815_(v.aId), b = level.m_6815_(v.bId);
        if (a == null || b == null) {
            // Too far to track: the packet's own position is the best we have.
            Vec3 f = forward(m.yaw);
            v.cx = m.x;
            v.cy = m.y;
            v.cz = m.z;
            v.dx = f.f_82479_;
            v.dz = f.f_82481_;
            return;
        }
        double dx = b.m_20185_() - a.m_20185_(), dz = b.m_20189_() - a.m_20189_();
        double hd = Math.sqrt(dx * dx + dz * dz);
        // Fighters standing on top of each other give no direction; the previous dx/dz are kept
        // instead of dividing by a near-zero length.
        if (hd > 1e-3) {
            v.dx = dx / hd;
            v.dz = dz / hd;
        }
        // Contact line: starts halfway between the fighters and shifts with the bar.
        double ay = a.m_20186_() + a.m_20206_() * 0.72, by = b.m_20186_() + b.m_20206_() * 0.72;
        // The 0.22 factor shifts the point along A→B, e.g. a v.m value of 1 gives t = 0.72.
        double t = 0.5 + 0.22 * v.m(Fx3D.now());
        v.cx = a.m_20185_() + (b.m_20185_() - a.m_20185_()) * t;
        v.cy = ay + (by - ay) * t;
        v.cz = a.m_20189_() + (b.m_20189_() - a.m_20189_()) * t;
    }

    // ================================================================= tick

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            clear();
            return;
        }
        checkLevel(level);
        if (VIEWS.isEmpty() || mc.m_91104_()) return;

        long now = System.currentTimeMillis();
        double tick = Fx3D.now();
        Iterator<ClashView> it = VIEWS.values().iterator();
        while (it.hasNext()) {
            ClashView v = it.next();
            // The previous value is kept so a frame between ticks can blend from shownPrev to
            // shown.
            v.shownPrev = v.shown;
            // Ease toward the meter — faster once a winner is decided, so the resolution doesn't drag
            // behind the verdict.
            v.shown += (v.meter - v.shown) * (v.winner != -2 ? 0.55f : 0.30f);

            if (v.dead) {
                // Dead views linger 60 ticks so a late strike can still find them. The tick <
                // deadTick test also drops them if Fx3D.now() ever runs behind the stored tick,
                // which would otherwise keep them forever.
                if (tick - v.deadTick > 60 || tick < v.deadTick) it.remove();
                continue;
            }
            // Dead-man's switch on BOTH ends: a clash that stops updating or whose winner flash has
            // outlived its hold is a stuck render.
            if (v.winner == -2 && now - v.lastUpdateMs > 2600L) {
                kill(v);
                continue;
            }
            // Same backward-clock guard as above. With holdTicks 20 the view is killed once more
            // than 60 ticks have passed since the verdict.
            if (v.winner != -2 && (tick - v.holdTick > v.holdTicks + 40 || tick < v.holdTick)) {
                kill(v); // +40 ticks of grace for the strike shot to land
                continue;
            }

            if (on()) ground(level, v, tick);
        }
    }

    /** Scar + the torn surface. Two probes a second — the floor doesn't move under a clash. */
    private static void ground(ClientLevel level, ClashView v, double tick) {
        Entity a = level.m_6815_(v.aId), b = level.m_6815_(v.bId);
        if (a == null || b == null) return;

        // This is a countdown: a probe runs when it drops below zero, then waits 10 more ticks.
        if (--v.groundCheck < 0) {
            v.groundCheck = 10;
            // Probe from the lower fighter's feet and reject ground that isn't close below that plane.
            double feet = Math.min(a.m_20186_(), b.m_20186_());
            double mx = (a.m_20185_() + b.m_20185_()) * 0.5, mz = (a.m_20189_() + b.m_20189_()) * 0.5;
            double g = groundY(level, mx, feet + 0.3, mz, 3);
            // Ground more than 1.6 below the lower fighter's feet counts as none, so airborne
            // clashes get no crack or debris.
            v.ground = !Double.isNaN(g) && feet - g < 1.6 ? g : Double.NaN;
            v.groundFeet = feet;
        }
        if (Double.isNaN(v.ground) || ParticleFx.minimal() || !v.fighting()) return;

        double age = tick - v.startTick;
        int col = Pal.mix(v.colorA, v.colorB, 0.5f);
        double cx = v.cx, cz = v.cz; // contact point of the clash

        // Fracture: a small crack early on, a larger one at half time tinted toward the leading side.
        if (!v.cracked1 && age >= 2) {
            v.cracked1 = true;
            // The first crack lives at least 60 ticks and long enough to cover the whole limit
            // plus 40.
            ParticleFx.crack(level, cx, v.ground + 0.02, cz, 1.6f, col, Math.max(60, v.timeLimitTicks + 40));
        }
        if (!v.cracked2 && age >= v.timeLimitTicks * 0.5) {
            v.cracked2 = true;
            ParticleFx.crack(level, cx, v.ground + 0.02, cz, 2.6f,
                    Math.abs(v.m(tick)) > 0.2f ? (v.m(tick) > 0 ? v.colorA : v.colorB) : col,
                    Math.max(60, v.timeLimitTicks));
        }

        // Floating debris lifted from the ground around the clash.
        int period = ParticleFx.reduced() ? 9 : 5;
        if (++v.debrisTick < period) return;
        v.debrisTick = 0;
        RandomSource rnd = level.m_213780_();
        // After 40% of the limit, each burst lifts two chips unless effects are reduced.
        int n = age > v.timeLimitTicks * 0.4 && !ParticleFx.reduced() ? 2 : 1;
        for (int i = 0; i < n; i++) {
            double ang = rnd.m_188500_() * Math.PI * 2;
            // The radius falls in 0.9 to 3.1 blocks.
            double r = 0.9 + rnd.m_188500_() * 2.2; // around the clash, not dead-center
            double x = cx + Math.cos(ang) * r, z = cz + Math.sin(ang) * r;
            BlockPos bp = ParticleFx.groundBelow(level, x, v.ground + 0.6, z);
            if (bp == null) continue;
            double y = ParticleFx.surfaceY(level, bp);
            ParticleFx.debris(level, bp, x, y + 0.05, z, (rnd.m_188500_() - 0.5) * 0.02, 0.05,
                    (rnd.m_188500_() - 0.5) * 0.02, DebrisParticle.Mode.FLOAT);
        }
    }

    // ================================================================= pieces

    /** Spark burst. Sideways spread across `dir`, slight forward jitter, +Y lift; alternating white and
     *  the given hue. */
    private static void sparks(ClientLevel level, double x, double y, double z, Vec3 dir, int hue, int n) {
        if (ParticleFx.minimal()) {
            n = Math.min(n, 2);
        } else if (ParticleFx.reduced()) {
            // Reduced halves the count but keeps at least one, e.g. 5 → 2. Minimal caps it at 2,
            // and 0 stays 0.
            n = Math.max(1, n / 2);
        }
        RandomSource rnd = level.m_213780_();
        // This is dir turned 90° in the horizontal plane, so `side` spreads sparks across the hit
        // line.
        double lx = -dir.f_82481_, lz = dir.f_82479_;
        for (int i = 0; i < n; i++) {
            double side = rnd.m_188583_() * 0.35;
            double lift = rnd.m_188583_() * 0.3;
            double fwd = dir.f_82479_ * 0.12 * rnd.m_188583_();
            double vx = lx * side + fwd;
            double vy = lift + 0.05;
            double vz = lz * side + dir.f_82481_ * 0.12 * rnd.m_188583_();
            ParticleFx.spark(level, x, y, z, vx, vy, vz, (i & 1) == 0 ? 0xFFFFFF : hue);
        }
    }

    /** Ground ring puff: dust particles pushed outward in an even circle. */
    private static void dust(ClientLevel level, double x, double y, double z, int n, double speed) {
        RandomSource rnd = level.m_213780_();
        for (int i = 0; i < n; i++) {
            // The angles are evenly spaced, each with up to 0.4 rad of jitter.
            double a = Math.PI * 2 * i / n + rnd.m_188500_() * 0.4;
            level.m_7106_(GalaxyParticles.GROUND_DUST.get(), x, y, z,
                    Math.cos(a) * speed, 0.02, Math.sin(a) * speed);
        }
    }

    /** Horizontal facing direction for a Minecraft yaw. */
    static Vec3 forward(float yaw) {
        double rad = Math.toRadians(yaw);
        // Yaw 0 faces +Z and yaw 90 faces -X.
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    /** Surface Y below (x,y,z), or NaN. A drop above 4 allows a second probe 4 blocks lower. */
    static double groundY(ClientLevel level, double x, double y, double z, int maxDrop) {
        BlockPos bp = ParticleFx.groundBelow(level, x, y, z);
        if (bp == null) {
            // A limit of 4 or less never takes the second, deeper probe.
            if (maxDrop <= 4) return Double.NaN;
            bp = ParticleFx.groundBelow(level, x, y - 4, z);
            if (bp == null) return Double.NaN;
        }
        return ParticleFx.surfaceY(level, bp);
    }

    private static void checkLevel(ClientLevel level) {
        // Clash and entity ids from another level mean nothing here, so all views are dropped.
        if (level != lastLevel) {
            VIEWS.clear();
            lastLevel = level;
        }
    }

    private static void prune(double tick) {
        // Dead views go first, then ones running over 200 ticks past their limit.
        VIEWS.values().removeIf(v -> {
            if (!v.dead && tick - v.startTick > v.timeLimitTicks + 200) kill(v);
            return v.dead;
        });
        // Still full — evict the OLDEST by id, so the new clash can still render.
        if (VIEWS.size() >= 12) {
            ClashView oldest = null;
            for (ClashView v : VIEWS.values())
                if (oldest == null || v.clashId < oldest.clashId) oldest = v;
            if (oldest != null) {
                kill(oldest);
                VIEWS.remove(oldest.clashId);
            }
        }
    }

    public static void clear() {
        // Killing each view first cuts its core from Fx3D before the map forgets it.
        for (ClashView v : VIEWS.values()) kill(v);
        VIEWS.clear();
        lastLevel = null;
    }
}
