/*
 * Turns server world-event packets into client visuals. handle reads each packet's kind and does
 * one or more of these: spawns particles at once, registers a timed 3D effect with Fx3D under the
 * key KIND_BASE + kind (often anchored to an entity id), adds a per-entity emitter to EMITTERS, or
 * sets the scouter or banner overlay windows. onClientTick walks EMITTERS at the end of each
 * client tick and emits particles until an emitter expires or its entity disappears. hud draws the
 * overlays from the stored tick windows, using the level tick plus the partial tick. onLoggedOut
 * resets the emitter list and the overlay windows. The nested Effect3D subclasses recompute their
 * geometry from the shared Ctx and Body data on every render call.
 */
package com.evsatec.client.worldevents;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.net.WeFxS2C;
import com.evsatec.particle.GalaxyParticles;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Client side of world-event effects: turns fx packets into particles, 3D effects and overlays. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class EventFx {

    /**
     * Base key for Fx3D registration. Every effect that handle adds goes under KIND_BASE + packet
     * kind, so kind-0 charges sit at 7700. Case 19 can therefore sweep 7700 through 7719 to reach
     * every key an entity's effects could use.
     */
    private static final int KIND_BASE = 7700;

    private EventFx() {
    }

    /**
     * Effect start times come from Fx3D's clock rather than the level tick, so the 3D effects
     * share one time base with Fx3D.
     */
    private static double now() {
        return Fx3D.now();
    }

    /** Route one event frame to its effect (or start an emitter / screen overlay). */
    public static void handle(WeFxS2C m) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = mc.f_91073_;
        // Packets handled while no level is loaded are dropped, because every branch below reads
        // the level.
        if (lvl == null) {
            return;
        }
        RandomSource rng = lvl.m_213780_();
        // A negative id means no entity. A non-negative id whose entity is not present on the
        // client also gives null, and branches that need that entity then skip their effect.
        Entity src = m.a >= 0 ? lvl.m_6815_(m.a) : null;
        Entity dst = m.b >= 0 ? lvl.m_6815_(m.b) : null;
        // gt is the level tick value used for emitter expiry and overlay windows. The 3D effects
        // use now() instead.
        long gt = lvl.m_46467_();

        switch (m.kind) {
            // The charge is anchored to the source entity and lasts at least 10, so a packet with
            // ticks 4 still gets 10.
            case 0 -> {
                if (src != null) {
                    Fx3D.add(KIND_BASE + m.kind, anchor(new KameCharge(
                            now(), Math.max(10, m.ticks), m.a, m.color, m.size), m.a));
                }
            }
            case 1 -> {
                // The beam replaces this entity's charge effect.
                Fx3D.cut(KIND_BASE, m.a);
                // The packet direction may be near zero length. A squared length under 1e-4 falls
                // back to +z, so the beam always gets a usable unit direction after normalizing.
                Vec3 dir = new Vec3(m.dx, m.dy, m.dz);
                if (dir.m_82556_() < 1.0e-4) {
                    dir = new Vec3(0, 0, 1);
                }
                Fx3D.add(KIND_BASE + m.kind, anchor(new KameBeam(
                        now(), Math.max(8, m.ticks), m.a,
                        new Vec3(m.x, m.y, m.z), dir.m_82541_(), m.size, m.color), m.a));
                // Calls EventCineGrade.flash with a per-event strength: 0.35 here, 0.6 for blasts,
                // 0.5 for ring-outs and 0.45 in landing.
                EventCineGrade.flash(0.35f);
            }
            case 2 -> {
                if (src != null && dst != null) {
                    // GumShot's lifetime is fixed at 9.0 whatever the packet's ticks. It needs
                    // both entities because it interpolates between their bodies.
                    Fx3D.add(KIND_BASE + m.kind,
                            new GumShot(now(), 9.0, m.a, m.b));
                }
            }
            case 3 -> {
                if (dst != null) {
                    Fx3D.add(KIND_BASE + m.kind,
                            anchor(new GumStuck(now(), Math.max(10, m.ticks), m.b), m.b));
                }
            }
            // Kind 4 appends without removing earlier entries, unlike kinds 9, 13 and 14. Repeated
            // kind-4 packets therefore stack several emitters on one entity.
            case 4 -> EMITTERS.add(new Emitter(m.kind, m.a,
                    gt + m.ticks, m.color));
            // Smoke strength is floored at 0.5, so a zero size still yields round(16 * 0.5) = 8
            // iterations.
            case 5 -> smoke(lvl, rng, m.x, m.y, m.z,
                    Math.max(0.5f, m.size));
            case 6 -> {
                if (src != null && dst != null) {
                    // The scan beam has a fixed lifetime of 26.0 and is added for every viewer.
                    // The overlay below only opens for the scanned player.
                    Fx3D.add(KIND_BASE + m.kind, new Scan(now(), 26.0, m.a, m.b));
                }
                if (dst != null && dst == mc.f_91074_) {
                    // The scanned player sees their own number on the lens.
                    scanFrom = gt;
                    // The 44-tick window matches scouter's fade-out, whose argument reaches 1 at t
                    // = 44. The packet's size field carries the number to show, truncated to int.
                    scanUntil = gt + 44;
                    scanValue = (int) m.size;
                }
            }
            case 7 -> {
                if (src != null) {
                    // The burst starts 0.1 above the source's eye position: 18 iterations of two
                    // particles each, then one IMPACT_STAR.
                    Vec3 eye = src.m_146892_();
                    for (int i = 0; i < 18; i++) {
                        lvl.m_7106_(new DustParticleOptions(
                                        new Vector3f(0.4f, 1.0f, 0.5f), 0.7f),
                                eye.f_82479_, eye.f_82480_ + 0.1, eye.f_82481_,
                                (rng.m_188500_() - 0.5) * 0.4,
                                rng.m_188500_() * 0.3, (rng.m_188500_() - 0.5) * 0.4);
                        lvl.m_7106_(ParticleTypes.f_175830_,
                                eye.f_82479_, eye.f_82480_ + 0.1, eye.f_82481_,
                                (rng.m_188500_() - 0.5) * 0.6,
                                rng.m_188500_() * 0.4, (rng.m_188500_() - 0.5) * 0.6);
                    }
                    lvl.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true,
                            eye.f_82479_, eye.f_82480_ + 0.1, eye.f_82481_, 0.7, 0, 0);
                }
            }
            // Landing strength is floored at 1.0. The packet color is passed along, but landing's
            // body never reads it.
            case 8 -> landing(lvl, rng, m.x, m.y, m.z,
                    Math.max(1.0f, m.size), m.color);
            case 9, 13, 14 -> {
                // Replaces an existing emitter of the same family+entity.
                EMITTERS.removeIf(e -> e.kind == m.kind && e.entity == m.a);
                if (m.ticks > 0) {
                    EMITTERS.add(new Emitter(m.kind, m.a, gt + m.ticks, m.color));
                }
                // Only kind 9 also gets a 3D Pulse. Its color is fixed red and ignores m.color,
                // and it lasts m.ticks.
                if (m.kind == 9 && src != null && m.ticks > 0) {
                    Fx3D.add(KIND_BASE + m.kind, anchor(new Pulse(
                            now(), m.ticks, m.a, 0xFF3020), m.a));
                }
            }
            case 10 -> {
                // A blast lasts 18, its size is floored at 0.6, and color 0 selects the default
                // orange.
                Fx3D.add(KIND_BASE + m.kind, new Blast(
                        now(), 18, new Vec3(m.x, m.y, m.z),
                        Math.max(0.6f, m.size),
                        m.color == 0 ? 0xFF9A3C : m.color));
                lvl.m_6485_(ParticleTypes.f_123812_, true, m.x, m.y, m.z, 0, 0, 0);
                lvl.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true,
                        m.x, m.y, m.z, 2.0 * m.size, 0, 0);
                // Ring force scales with the blast size: size 1.0 gives an upward force of 3.0.
                ring(lvl, GalaxyParticles.SHOCKWAVE.get(), m.x, m.y, m.z, UP(), 3.0 * m.size);
                EventCineGrade.flash(0.6f);
            }
            case 11 -> {
                lvl.m_6485_(GalaxyParticles.LIGHT_PILLAR.get(), true,
                        m.x, m.y, m.z, 0, 0, 0);
                lvl.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true,
                        m.x, m.y + 0.5, m.z, 2.4, 0, 0);
                ring(lvl, GalaxyParticles.IMPACT_RING.get(), m.x, m.y + 0.05, m.z, UP(), 4.0);
                // The ring-out banner is held for 46 ticks. Color 0 falls back to the orange-red
                // default, the same way the blast case does.
                banner(Component.m_264568_("evsatec.worldevents.torneo.ringout_banner", "RING OUT!"),
                        m.color == 0 ? 0xFF5A3C : m.color, 46);
                EventCineGrade.flash(0.5f);
            }
            // Confetti strength is floored at 1.0, so the burst never drops below 90 dust
            // particles.
            case 12 -> confetti(lvl, rng, m.x, m.y, m.z,
                    Math.max(1.0f, m.size));
            case 15 -> {
                // Six particles are scattered over a 0.6-wide square at heights from 0 to 1.8
                // above the point.
                for (int i = 0; i < 6; i++) {
                    lvl.m_7106_(ParticleTypes.f_123796_,
                            m.x + (rng.m_188500_() - 0.5) * 0.6,
                            m.y + rng.m_188500_() * 1.8,
                            m.z + (rng.m_188500_() - 0.5) * 0.6,
                            0, 0.02, 0);
                }
                lvl.m_6485_(GalaxyParticles.SHOCKWAVE.get(), true,
                        m.x, m.y + 1.0, m.z, 0, 1.3, 0);
            }
            case 16 -> {
                for (int i = 0; i < 26; i++) {
                    lvl.m_7106_(ParticleTypes.f_123753_,
                            m.x, m.y + 0.6, m.z,
                            (rng.m_188500_() - 0.5) * 0.5,
                            rng.m_188500_() * 0.4,
                            (rng.m_188500_() - 0.5) * 0.5);
                }
                for (int i = 0; i < 10; i++) {
                    lvl.m_7106_(new DustParticleOptions(
                                    new Vector3f(0.45f, 0.78f, 0.25f), 1.4f),
                            m.x, m.y + 0.5, m.z,
                            (rng.m_188500_() - 0.5) * 0.3,
                            rng.m_188500_() * 0.25,
                            (rng.m_188500_() - 0.5) * 0.3);
                }
                ring(lvl, GalaxyParticles.IMPACT_RING.get(), m.x, m.y + 0.05, m.z, UP(), 1.6);
            }
            case 17 -> {
                for (int i = 0; i < 6; i++) {
                    // Six dust particles land in a disc of radius m.size, each drifting outward
                    // along its own angle at 0.05.
                    double a = rng.m_188500_() * Math.PI * 2;
                    double rr = rng.m_188500_() * m.size;
                    lvl.m_7106_(GalaxyParticles.GROUND_DUST.get(),
                            m.x + Math.cos(a) * rr, m.y + 0.1, m.z + Math.sin(a) * rr,
                            Math.cos(a) * 0.05, 0.03, Math.sin(a) * 0.05);
                }
                lvl.m_7106_(ParticleTypes.f_123796_, m.x, m.y + 0.6, m.z,
                        0, 0.05, 0);
            }
            // A beacon lasts at least 20 and stays at a fixed position. It is not anchored to any
            // entity.
            case 18 -> Fx3D.add(KIND_BASE + m.kind, new Beacon(
                    now(), Math.max(20, m.ticks), new Vec3(m.x, m.y, m.z), m.color));
            case 19 -> {
                // Cut every effect kind of this entity and drop its emitters.
                for (int k = 0; k <= 19; k++) {
                    // k from 0 to 19 covers every key this method registers (0, 1, 2, 3, 6, 9, 10,
                    // 18), so cut is requested for each family tied to m.a.
                    Fx3D.cut(KIND_BASE + k, m.a);
                }
                EMITTERS.removeIf(e -> e.entity == m.a);
            }
            // Unknown kinds are ignored.
            default -> {
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Particle helpers

    private static <T extends Effect3D> T anchor(T e, int id) {
        // Sets the anchor id and returns the same object, so the call can wrap a constructor
        // inline inside Fx3D.add.
        e.anchor = id;
        return e;
    }

    /**
     * Returns a fresh vector on each call. ring normalizes whatever it receives.
     */
    private static final Vec3 UP() {
        return new Vec3(0, 1, 0);
    }

    private static void ring(ClientLevel lvl, ParticleOptions type,
                             double x, double y, double z, Vec3 normal, double force) {
        // Spawns a single particle at the point and passes the normalized normal times force as
        // its three speed arguments. For example, UP() with force 3.0 gives (0, 3.0, 0).
        Vec3 n = normal.m_82541_();
        lvl.m_6485_(type, true, x, y, z, n.f_82479_ * force, n.f_82480_ * force, n.f_82481_ * force);
    }

    private static void smoke(ClientLevel lvl, RandomSource rng, double x, double y, double z,
                              float k) {
        // The count scales with strength: k = 1 gives 16 iterations. Each iteration spawns two
        // particles at the same random angle and at a radius up to 0.6k.
        int n = Math.round(16 * k);
        for (int i = 0; i < n; i++) {
            double a = rng.m_188500_() * Math.PI * 2;
            double r = rng.m_188500_() * 0.6 * k;
            lvl.m_6485_(ParticleTypes.f_123777_, true,
                    x + Math.cos(a) * r, y + rng.m_188500_() * 1.8 * k,
                    z + Math.sin(a) * r,
                    Math.cos(a) * 0.03, 0.02 + rng.m_188500_() * 0.03,
                    Math.sin(a) * 0.03);
            lvl.m_7106_(ParticleTypes.f_123759_,
                    x + Math.cos(a) * r, y + rng.m_188500_() * 1.6 * k,
                    z + Math.sin(a) * r,
                    Math.cos(a) * 0.12, 0.05, Math.sin(a) * 0.12);
        }
        // The shockwave sits 0.9 above the point, with force 1.4k.
        ring(lvl, GalaxyParticles.SHOCKWAVE.get(), x, y + 0.9, z, UP(), 1.4 * k);
    }

    private static void landing(ClientLevel lvl, RandomSource rng, double x, double y, double z,
                                float k, int color) {
        // The two rings and the crack scale with k, while the dust and rising-particle counts stay
        // fixed.
        ring(lvl, GalaxyParticles.IMPACT_RING.get(), x, y + 0.05, z, UP(), 5.0 * k);
        ring(lvl, GalaxyParticles.SHOCKWAVE.get(), x, y + 0.3, z, UP(), 7.0 * k);
        lvl.m_6485_(GalaxyParticles.GROUND_CRACK.get(), true,
                x, y + 0.02, z, 0, 2.2 * k, 0);
        for (int i = 0; i < 40; i++) {
            // Angles are evenly spaced 2π/40 apart, plus up to 0.2 rad of jitter. Dust starts on a
            // circle of radius 1.5 and moves outward at 0.25 to 0.6.
            double a = Math.PI * 2 * i / 40 + rng.m_188500_() * 0.2;
            double sp = 0.25 + rng.m_188500_() * 0.35;
            lvl.m_6485_(GalaxyParticles.GROUND_DUST.get(), true,
                    x + Math.cos(a) * 1.5, y + 0.1, z + Math.sin(a) * 1.5,
                    Math.cos(a) * sp, 0.03, Math.sin(a) * sp);
        }
        for (int i = 0; i < 14; i++) {
            // Fourteen slowly rising particles are spread over a square 4k wide, 0.4 above the
            // ground.
            lvl.m_6485_(ParticleTypes.f_123755_, true,
                    x + (rng.m_188500_() - 0.5) * 4.0 * k, y + 0.4,
                    z + (rng.m_188500_() - 0.5) * 4.0 * k,
                    0, 0.04, 0);
        }
        EventCineGrade.flash(0.45f);
    }

    private static void confetti(ClientLevel lvl, RandomSource rng, double x, double y, double z,
                                 float k) {
        // Six colors, one picked uniformly per particle. Pal splits each color into the float
        // channels that DustParticleOptions takes.
        int[] cols = {0xFFD54F, 0xE53935, 0x42A5F5, 0x66BB6A, 0xFFFFFF, 0xAB47BC};
        // The loop bound is a float, so k = 1.5 gives 135 particles. Each spawns 3 to 7 above the
        // point in an 8k-wide square and falls at -0.05.
        for (int i = 0; i < 90 * k; i++) {
            int c = cols[rng.m_188503_(cols.length)];
            lvl.m_6485_(new DustParticleOptions(
                            new Vector3f(Pal.r(c), Pal.g(c), Pal.b(c)), 1.1f), true,
                    x + (rng.m_188500_() - 0.5) * 8.0 * k, y + 3.0 + rng.m_188500_() * 4.0,
                    z + (rng.m_188500_() - 0.5) * 8.0 * k,
                    (rng.m_188500_() - 0.5) * 0.1, -0.05,
                    (rng.m_188500_() - 0.5) * 0.1);
        }
        // Four extra particles land in a fixed 6-wide area, 4 to 6 up, whatever k is.
        for (int i = 0; i < 4; i++) {
            lvl.m_6485_(ParticleTypes.f_123815_, true,
                    x + (rng.m_188500_() - 0.5) * 6.0, y + 4.0 + rng.m_188500_() * 2.0,
                    z + (rng.m_188500_() - 0.5) * 6.0, 0, 0, 0);
        }
    }

    // ---------------------------------------------------------------------------
    // Tick emitters

    private record Emitter(byte kind, int entity, long until, int color) {
    }

    /**
     * Emitters are added and removed by handle and by the tick handler. Each entry holds a packet
     * kind, an entity id, an expiry tick and a color.
     */
    private static final List<Emitter> EMITTERS = new ArrayList<>();

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs. An empty list returns before any level lookup.
        if (event.phase != TickEvent.Phase.END || EMITTERS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = mc.f_91073_;
        // No particles while the game is paused.
        if (lvl == null || mc.m_91104_()) {
            return;
        }
        long gt = lvl.m_46467_();
        RandomSource rng = lvl.m_213780_();
        // An explicit iterator lets expired entries be removed during the walk.
        Iterator<Emitter> it = EMITTERS.iterator();
        while (it.hasNext()) {
            Emitter e = it.next();
            Entity ent = lvl.m_6815_(e.entity);
            // An emitter added at gt 100 with ticks 20 still emits at gt 120 and is removed at
            // 121. It also goes as soon as its entity is missing or m_6084_ returns false.
            if (gt > e.until || ent == null || !ent.m_6084_()) {
                it.remove();
                continue;
            }
            Vec3 p = ent.m_20182_();
            // Each kind throttles by gt modulo: kind 9 every 3rd tick, kind 4 dust every 2nd tick
            // plus another particle every 7th, kind 13 every 4th while moving, and kind 14 once
            // per 46 ticks.
            switch (e.kind) {
                case 9 -> {
                    // red dust at chest height
                    if (gt % 3 == 0) {
                        lvl.m_7106_(new DustParticleOptions(
                                        new Vector3f(1.0f, 0.15f, 0.1f), 1.2f), p.f_82479_,
                                p.f_82480_ + ent.m_20206_() * 0.6, p.f_82481_, 0, 0.05, 0);
                    }
                }
                case 4 -> {
                    if (gt % 2 == 0) {
                        double a = rng.m_188500_() * Math.PI * 2;
                        // Kind 4 dust lands in a ring of radius 0.5 to 1.9 around the entity and
                        // 0.3 to 2.1 above its position.
                        double r = 0.5 + rng.m_188500_() * 1.4;
                        lvl.m_7106_(new DustParticleOptions(
                                        new Vector3f(0.55f, 0.72f, 0.22f), 1.6f),
                                p.f_82479_ + Math.cos(a) * r, p.f_82480_ + 0.3 + rng.m_188500_() * 1.8,
                                p.f_82481_ + Math.sin(a) * r, 0, 0.02, 0);
                    }
                    if (gt % 7 == 0) {
                        lvl.m_7106_(ParticleTypes.f_123763_, p.f_82479_,
                                p.f_82480_ + ent.m_20206_() * 0.8, p.f_82481_, 0, 0.03, 0);
                    }
                }
                case 13 -> {
                    // Dust at the feet, only while the entity moves.
                    double moved = Math.abs(ent.m_20185_() - ent.f_19854_)
                            + Math.abs(ent.m_20189_() - ent.f_19856_);
                    // The sum of the absolute differences between the two coordinate pairs must
                    // exceed 0.02 for a tick to count as movement.
                    if (moved > 0.02 && gt % 4 == 0) {
                        lvl.m_7106_(new DustParticleOptions(
                                        new Vector3f(0.22f, 0.18f, 0.15f), 0.9f),
                                p.f_82479_ + (rng.m_188500_() - 0.5) * 0.25, p.f_82480_ + 0.05,
                                p.f_82481_ + (rng.m_188500_() - 0.5) * 0.25, 0, 0, 0);
                    }
                }
                case 14 -> {
                    // Puffs from the mouth every 46 ticks, staggered per entity.
                    if ((gt + e.entity) % 46 == 0) {
                        Vec3 look = Vec3.m_82498_(0, ent.m_6080_());
                        // The start point is 0.3 ahead of the eye along the look vector and 0.1
                        // lower. Three particles drift forward at 0.05 of that vector.
                        Vec3 from = ent.m_146892_().m_82549_(look.m_82490_(0.3))
                                .m_82520_(0, -0.1, 0);
                        for (int i = 0; i < 3; i++) {
                            lvl.m_7106_(ParticleTypes.f_123796_, from.f_82479_, from.f_82480_, from.f_82481_,
                                    look.f_82479_ * 0.05, 0.01, look.f_82481_ * 0.05);
                        }
                    }
                }
                default -> {
                }
            }
        }
    }

    /** Clears emitters and screen overlays on logout. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // scanFrom and bannerFrom are left untouched. Zeroing the two Until values is enough to
        // make hud's gt < until checks fail.
        EMITTERS.clear();
        scanUntil = 0;
        bannerUntil = 0;
    }

    // ---------------------------------------------------------------------------
    // Screen overlays: the scouter and the big center banner

    private static long scanFrom;
    /**
     * The scouter is shown while the tick is in [scanFrom, scanUntil), displaying scanValue. Only
     * case 6 of handle sets these fields.
     */
    private static long scanUntil;
    private static int scanValue;

    /**
     * Starts as an empty component. bannerUntil of 0 keeps it hidden until banner() is first
     * called.
     */
    private static Component banner = Component.m_237119_();
    private static int bannerColor;
    private static long bannerFrom;
    private static long bannerUntil;

    /** Shows the big center banner from now on for the given number of ticks. */
    public static void banner(Component text, int color, int holdTicks) {
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        // Without a level there is no tick to start the window from, so the call is ignored.
        if (lvl == null) {
            return;
        }
        banner = text;
        bannerColor = color;
        bannerFrom = lvl.m_46467_();
        // The window is [bannerFrom, bannerUntil). A later call replaces the text, color and
        // window outright.
        bannerUntil = bannerFrom + holdTicks;
    }

    static void hud(GuiGraphics g, Font font, int sw, int sh, float pt) {
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        if (lvl == null) {
            return;
        }
        // Adding the partial tick pt gives fractional time, so fades and motion stay smooth
        // between ticks. Each overlay stops once gt reaches its until value.
        double gt = lvl.m_46467_() + (double) pt;
        if (gt < scanUntil) {
            scouter(g, font, sw, sh, (float) (gt - scanFrom));
        }
        if (gt < bannerUntil) {
            // Passes the elapsed time since the start and the total hold length, so bigBanner can
            // time its fade-out from the end.
            bigBanner(g, font, sw, sh, (float) (gt - bannerFrom), bannerUntil - bannerFrom);
        }
    }

    private static void scouter(GuiGraphics g, Font font, int sw, int sh, float t) {
        // The in term's argument reaches 1 at t = 5. The out term's argument passes 0 at t = 34
        // and reaches 1 at t = 44, the end of the window case 6 sets. Below a combined alpha of
        // 0.02, nothing is drawn.
        float in = EventCine.smooth(t / 5f);
        float out = 1f - EventCine.smooth((t - 34f) / 10f);
        float a = in * out;
        if (a < 0.02f) {
            return;
        }
        // The lens box is 30% of the width and 28% of the height, with its corner at 62%, 22%. For
        // sw 480 and sh 270: w 144, h 76, x0 298, y0 59.
        int w = Math.round(sw * 0.30f);
        int h = Math.round(sh * 0.28f);
        int x0 = Math.round(sw * 0.62f);
        int y0 = Math.round(sh * 0.22f);
        // Alpha is packed into the top byte over an RGB color. At a = 1 the glass gets alpha 70
        // and the ink gets 200.
        int glass = ((int) (a * 70) << 24) | 0x3CFF6A;
        g.m_280509_(x0, y0, x0 + w, y0 + h, glass);
        int ink = ((int) (a * 200) << 24) | 0x7CFF9A;
        // Scanlines rolling down the lens.
        for (int i = 0; i < 6; i++) {
            // Six lines spaced (h - 12) / 6 apart, each shifted by t * 2 modulo one spacing so
            // they scroll and wrap. Lines past y0 + h - 2 are skipped.
            int yy = y0 + 6 + i * (h - 12) / 6 + Math.round((t * 2f) % ((h - 12) / 6f));
            if (yy < y0 + h - 2) {
                g.m_280509_(x0 + 4, yy, x0 + w - 4, yy + 1, ((int) (a * 60) << 24) | 0x7CFF9A);
            }
        }
        // Crosshair reticle.
        int cx = x0 + w / 2;
        int cy = y0 + h / 2;
        // The reticle radius oscillates between 0.23 and 0.33 of the smaller side: about 17 to 25
        // when w is 144 and h is 76. Two 6-wide corner ticks mark the top-left and bottom-right.
        int rr = Math.round(Math.min(w, h) * (0.28f + 0.05f * Mth.m_14031_(t * 0.6f)));
        g.m_280509_(cx - rr, cy, cx + rr, cy + 1, ink);
        g.m_280509_(cx, cy - rr, cx + 1, cy + rr, ink);
        g.m_280509_(cx - rr, cy - rr, cx - rr + 6, cy - rr + 1, ink);
        g.m_280509_(cx + rr - 6, cy + rr, cx + rr, cy + rr + 1, ink);
        // The number: digits rolling before it settles on the true value.
        float roll = EventCine.smooth((t - 6f) / 16f);
        // Before t = 6 it shows a random 0 to 98. After that, roll blends the real value with a
        // random fraction of it, and its argument reaches 1 at t = 22.
        int shown = t < 6f ? (int) (Math.random() * 99)
                : Math.round(scanValue * roll + (1f - roll) * (float) (Math.random() * scanValue));
        // Math.max keeps a negative blended value from showing below 0.
        Component num = Component.m_237113_(String.valueOf(Math.max(0, shown)));
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // The number is drawn at the origin after translating to the lens's lower-left and scaling
        // by 1.6. The push and pop keep that scale off the label drawn afterwards.
        pose.m_252880_(x0 + 8, y0 + h - 22, 0);
        pose.m_85841_(1.6f, 1.6f, 1);
        g.m_280614_(font, num, 0, 0, ((int) (a * 255) << 24) | 0xB6FFC6, false);
        pose.m_85849_();
        g.m_280614_(font,
                Component.m_264568_("evsatec.worldevents.cine.scouter", "POWER LEVEL"),
                x0 + 8, y0 + 6, ((int) (a * 220) << 24) | 0x7CFF9A, false);
    }

    private static void bigBanner(GuiGraphics g, Font font, int sw, int sh, float t,
                                  float total) {
        float in = EventCine.smooth(t / 4f);
        // Fade-out starts 10 ticks before the end. For the 46-tick ring-out banner that runs from
        // t = 36 to 46.
        float out = 1f - EventCine.smooth((t - (total - 10f)) / 10f);
        float a = in * out;
        if (a < 0.02f) {
            return;
        }
        // Starts large, then settles.
        float sc = 3.6f + 1.4f * (1f - in);
        int tw = font.m_92852_(banner);
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // The origin is centred horizontally, 36% down the screen and translated to z 300. Drawing
        // at -tw / 2 centres the text on it.
        pose.m_252880_(sw / 2f, sh * 0.36f, 300);
        pose.m_85841_(sc, sc, 1);
        int ink = ((int) (a * 255) << 24) | 0x101018;
        // Eight near-black copies at each neighbouring 1-unit offset form an outline. The colored
        // text is drawn last, on top.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    g.m_280614_(font, banner, -tw / 2 + dx, dy, ink, false);
                }
            }
        }
        g.m_280614_(font, banner, -tw / 2, 0,
                ((int) (a * 255) << 24) | (bannerColor & 0xFFFFFF), false);
        pose.m_85849_();
    }

    // ---------------------------------------------------------------------------
    // 3D effects

    /** A ki orb charging beside the body, with motes converging on it. */
    private static final class KameCharge extends Effect3D {
        final int id;
        final int color;
        final float size;

        KameCharge(double start, double end, int id, int color, float size) {
            super(start, end);
            this.id = id;
            // Color 0 selects the default blue, and a size of 0 or less becomes 1.
            this.color = color == 0 ? 0x4FC3F7 : color;
            this.size = size <= 0 ? 1f : size;
            fadeOut = 4.0;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(id);
            if (b == null) {
                return;
            }
            // k is life progress clamped to 0 to 1, and it drives both orb growth and flare
            // strength.
            double k = Draw3D.clamp01(age / life);
            double[] f = b.forward();
            double[] r = b.right();
            // Offset from the body along its right and forward axes, at chest height.
            double x = b.x - r[0] * 0.42 - f[0] * 0.15;
            double y = b.y + b.height * 0.52;
            double z = b.z - r[2] * 0.42 - f[2] * 0.15;
            // The radius grows from 0.08 * size at the start to 0.46 * size at the end, with a ±6%
            // wobble.
            double rad = (0.08 + 0.38 * k) * size * (1 + 0.06 * Math.sin(c.time * 1.7));
            float al = cutFade(c);
            // Growing orb, pulsing slightly with time.
            Draw3D.kiOrb(c, x, y, z, rad, color, al, 0.8f, id);
            Draw3D.flare(c, c.add, x, y, z, rad * 3.5, color, al * (float) (0.25 + 0.35 * k));
            // Converging mote trails.
            for (int i = 0; i < 5; i++) {
                // Five motes spaced 1.256 rad apart, about a fifth of a turn. d cycles from 1.4
                // down to 0.2 and jumps back. Each trail runs from the mote to the orb's centre.
                double ang = c.time * 0.3 + i * 1.256;
                double d = 1.4 - ((c.time * 0.12 + i * 0.2) % 1.0) * 1.2;
                double[][] pts = {
                        {x + Math.cos(ang) * d, y + Math.sin(ang * 1.3) * d * 0.6,
                                z + Math.sin(ang) * d},
                        {x, y, z},
                };
                Draw3D.trail(c, c.add, pts, 0.03, Pal.light(color, 0.4f), al * 0.5f);
            }
        }
    }

    /** A beam growing from a point along a direction, with an orb at its tip. */
    private static final class KameBeam extends Effect3D {
        final int id;
        final Vec3 from;
        final Vec3 dir;
        final double len;
        final int color;

        KameBeam(double start, double end, int id, Vec3 from, Vec3 dir, float len, int color) {
            super(start, end);
            this.id = id;
            this.from = from;
            this.dir = dir;
            // The packet's size becomes the beam length, floored at 4.
            this.len = Math.max(4.0, len);
            this.color = color == 0 ? 0x4FC3F7 : color;
            fadeOut = 6.0;
        }

        @Override
        public void render(Ctx c, double age) {
            // The beam reaches full length after 4 units of age. The fade combines the last 6
            // units of life with cutFade, and rendering stops below 0.01.
            double grow = Draw3D.clamp01(age / 4.0);
            double fade = Draw3D.clamp01((life - age) / 6.0) * cutFade(c);
            if (fade <= 0.01) {
                return;
            }
            double reach = len * grow;
            int n = 14;
            double[][] pts = new double[n][3];
            double[] radii = new double[n];
            int[] cols = new int[n];
            float[] alphas = new float[n];
            for (int i = 0; i < n; i++) {
                double f = i / (double) (n - 1);
                pts[i][0] = from.f_82479_ + dir.f_82479_ * reach * f;
                pts[i][1] = from.f_82480_ + dir.f_82480_ * reach * f;
                pts[i][2] = from.f_82481_ + dir.f_82481_ * reach * f;
                // A sine wobble gives 0.14 to 0.5. The taper factor is 0.55 at the origin and
                // reaches 1 for f ≥ 0.25 (point 4 of 14 onward).
                radii[i] = (0.32 + 0.18 * Math.sin(c.time * 2.3 + f * 9.0))
                        * (0.55 + 0.45 * Math.min(1.0, f * 4));
                cols[i] = color;
                alphas[i] = (float) (fade * 0.9);
            }
            Draw3D.tube(c, c.add, pts, radii, cols, alphas, c.seg(14), 4);
            // White core down the axis plus a bloom at the origin.
            double[] coreR = new double[n];
            for (int i = 0; i < n; i++) {
                coreR[i] = radii[i] * 0.45;
            }
            // The core reuses the same points at 45% of the outer radii, with one-element color
            // and alpha arrays.
            Draw3D.tube(c, c.add, pts, coreR, new int[]{0xFFFFFF},
                    new float[]{(float) fade}, c.seg(10), 2);
            Draw3D.flare(c, c.add, from.f_82479_, from.f_82480_, from.f_82481_, 1.6, color, (float) fade);
            // The sphere at the tip — the beam's head.
            double[] tip = pts[n - 1];
            // The tip orb has a fixed radius of 0.75 and follows pts[n - 1], so it moves outward
            // as the beam grows.
            Draw3D.kiOrb(c, tip[0], tip[1], tip[2], 0.75, color, (float) fade, 1f, 77);
        }
    }

    /** A gum ball arcing from one entity to another. */
    private static final class GumShot extends Effect3D {
        final int from;
        final int to;

        GumShot(double start, double end, int from, int to) {
            super(start, end);
            this.from = from;
            this.to = to;
        }

        @Override
        public void render(Ctx c, double age) {
            Body a = c.body(from);
            Body b = c.body(to);
            if (a == null || b == null) {
                return;
            }
            double k = Draw3D.clamp01(age / life);
            // Interpolates between the bodies' current positions, so it follows them.
            double x = Mth.m_14139_(k, a.x, b.x);
            double z = Mth.m_14139_(k, a.z, b.z);
            double y = Mth.m_14139_(k, a.y + a.height * 0.85, b.y + b.height * 0.5)
                    + Math.sin(k * Math.PI) * 1.2;
            Draw3D.ball(c, c.alpha, x, y, z, 0.28 + 0.05 * Math.sin(c.time * 3.0),
                    0xFF7BC8, 0.95f);
            Draw3D.ball(c, c.alpha, x + 0.08, y + 0.1, z, 0.1, 0xFFD3EC, 0.9f);
        }
    }

    /** A stuck body: gum puddle, strings and a faint shell, then a dissolve. */
    private static final class GumStuck extends Effect3D {
        final int id;

        GumStuck(double start, double end, int id) {
            super(start, end);
            this.id = id;
            fadeOut = 6.0;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(id);
            if (b == null) {
                return;
            }
            // Alpha falls over the last 8 units of life and is multiplied by cutFade.
            float al = (float) Draw3D.clamp01((life - age) / 8.0) * cutFade(c);
            // Puddle under the body and strings rising from it.
            Frame f = Frame.at(b.x, b.y + 0.03, b.z);
            Draw3D.disc(c, c.alpha, f, 0.9 + 0.05 * Math.sin(c.time * 0.8),
                    0xFF8FD0, al * 0.85f, 0xFF5FB0, al * 0.6f);
            for (int i = 0; i < 5; i++) {
                // Five strings spaced 1.256 rad apart. Each runs from radius 0.7 on the ground to
                // radius 0.3 near 0.55 up, bobbing with time.
                double ang = i * 1.256 + 0.4;
                double[][] pts = {
                        {b.x + Math.cos(ang) * 0.7, b.y + 0.03, b.z + Math.sin(ang) * 0.7},
                        {b.x + Math.cos(ang) * 0.3, b.y + 0.55 + 0.1 * Math.sin(c.time * 0.5 + i),
                                b.z + Math.sin(ang) * 0.3},
                };
                Draw3D.trail(c, c.alpha, pts, 0.05, 0xFF7BC8, al * 0.8f);
            }
            // A faint shell around the body.
            Draw3D.shell(c, c.alpha, b.x, b.y + 0.35, b.z, 0.55, 0xFF8FD0, 0.18f * al,
                    0.5f * al, 0.3f);
        }
    }

    /** A pulsing shell and flare around a body, beating faster over its life. */
    private static final class Pulse extends Effect3D {
        final int id;
        final int color;

        Pulse(double start, double end, int id, int color) {
            super(start, end);
            this.id = id;
            this.color = color;
            fadeOut = 3.0;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(id);
            if (b == null) {
                return;
            }
            // The beat speed rises from 0.3 at birth to 1.9 at the end of life. beat swings
            // between 0 and 1.
            double speed = 0.3 + 1.6 * Draw3D.clamp01(age / life);
            float beat = (float) (0.5 + 0.5 * Math.sin(age * speed));
            float al = cutFade(c);
            Draw3D.shell(c, c.add, b.x, b.y + b.height * 0.5, b.z, b.height * 0.62,
                    color, 0.12f * beat * al, 0.75f * beat * al, 0.2f);
            Draw3D.flare(c, c.add, b.x, b.y + b.height * 0.55, b.z, b.height * 1.2,
                    color, 0.45f * beat * al);
        }
    }

    /** A scan beam from one body's eyes to another body's chest. */
    private static final class Scan extends Effect3D {
        final int from;
        final int to;

        Scan(double start, double end, int from, int to) {
            super(start, end);
            this.from = from;
            this.to = to;
        }

        @Override
        public void render(Ctx c, double age) {
            Body a = c.body(from);
            Body b = c.body(to);
            if (a == null || b == null) {
                return;
            }
            double[] e = a.eye();
            double[] t = {b.x, b.y + b.height * 0.55, b.z};
            // A green beam + a traveling scan ring along it.
            float al = (float) (Draw3D.clamp01(age / 4.0) * Draw3D.clamp01((life - age) / 6.0));
            Draw3D.trail(c, c.add, new double[][]{e, t}, 0.025, 0x6CFF8A, al * 0.7f);
            // A ring travels from the eye to the target every 8 units of age, widening from
            // 0.25–0.3 to 0.5–0.55.
            double k = (age / 8.0) % 1.0;
            double[] p = {Mth.m_14139_(k, e[0], t[0]), Mth.m_14139_(k, e[1], t[1]),
                    Mth.m_14139_(k, e[2], t[2])};
            Frame f = Frame.up(p[0], p[1], p[2],
                    t[0] - e[0], t[1] - e[1], t[2] - e[2]);
            Draw3D.ring(c, c.add, f, 0.25 + 0.25 * k, 0.3 + 0.25 * k, 0x6CFF8A, al * 0.8f, 0);
            Draw3D.flare(c, c.add, e[0], e[1], e[2], 0.35, 0x6CFF8A, al);
        }
    }

    /** An impact: an expanding energy ball with a flare. */
    private static final class Blast extends Effect3D {
        final Vec3 at;
        final float size;
        final int color;

        Blast(double start, double end, Vec3 at, float size, int color) {
            super(start, end);
            this.at = at;
            this.size = size;
            this.color = color;
        }

        @Override
        public void render(Ctx c, double age) {
            double k = Draw3D.clamp01(age / life);
            // At k = 0.25, r = 1.8 * size and alpha is 0.9375. At k = 1, r = 3 * size and alpha is
            // 0.
            double r = size * (0.6 + 2.4 * Math.sqrt(k));
            float al = (float) (1 - k * k);
            Draw3D.energyBall(c, c.alpha, at.f_82479_, at.f_82480_, at.f_82481_, r, 0xFFF3C0, color, 0x7A2A10,
                    al, 1f, 913);
            Draw3D.flare(c, c.add, at.f_82479_, at.f_82480_, at.f_82481_, r * 2.4, color, al * 0.8f);
        }
    }

    /** A pillar of light with a widening ring at its base. */
    private static final class Beacon extends Effect3D {
        final Vec3 at;
        final int color;

        Beacon(double start, double end, Vec3 at, int color) {
            super(start, end);
            this.at = at;
            this.color = color == 0 ? 0xFFD27A : color;
        }

        @Override
        public double distSq(Ctx c) {
            return c.distSq(at.f_82479_, at.f_82480_, at.f_82481_);
        }

        @Override
        public void render(Ctx c, double age) {
            // Two stacked frustums 60 high: a wide colored outer one and a narrow white inner one.
            double height = 60.0;
            float in = (float) Draw3D.clamp01(age / 10.0);
            float out = (float) Draw3D.clamp01((life - age) / 12.0);
            float beat = (float) (0.6 + 0.4 * Math.sin(age * 0.25));
            float al = in * out * beat;
            Frame f = Frame.at(at.f_82479_, at.f_82480_, at.f_82481_);
            Draw3D.frustum(c, c.add, f, 0, height, 0.9, 0.25, c.seg(16), color, al * 0.35f,
                    2, false);
            Draw3D.frustum(c, c.add, f, 0, height, 0.35, 0.1, c.seg(12), 0xFFFFFF, al * 0.4f,
                    2, false);
            // phase cycles from 0 to 3 every 25 units of age, so the base ring widens from 1.2–1.5
            // to 4.2–4.5 and then restarts.
            double phase = (age * 0.12) % 3.0;
            Draw3D.ring(c, c.add, f, 1.2 + phase, 1.5 + phase, color,
                    al * 0.6f, 0);
        }
    }
}
