package com.evsatec.client.machines;

import com.evsatec.machines.net.MachineFxS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders {@link MachineFxS2C} packets as short, distance-capped particle
 * effects. Purely cosmetic, and scaled by the player's particle setting.
 */
final class MachineFx {
    /** Beyond this range (blocks²) a packet is dropped without doing any work. */
    private static final double MAX_DIST_SQR = 64.0 * 64.0;

    private MachineFx() {}

    static void play(MachineFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) {
            return;
        }
        // Only the first point is checked, against the squared limit, so a beam whose far end is
        // near the player is still dropped when its start is over 64 blocks away.
        if (mc.f_91074_.m_20275_(msg.x0, msg.y0, msg.z0) > MAX_DIST_SQR) {
            return;
        }
        ParticleStatus density = mc.f_91066_.m_231929_().m_231551_();
        // Any setting other than the two named ones scales counts to 0.15. Each effect's Math.max
        // keeps a floor, e.g. round(12 * 0.15) = 2 sparks.
        float scale = density == ParticleStatus.ALL ? 1.0F : density == ParticleStatus.DECREASED ? 0.5F : 0.15F;
        RandomSource rng = level.f_46441_;
        // The color is packed as 0xRRGGBB and the top byte is ignored; e.g. 0xFF8000 gives roughly
        // (1.0, 0.5, 0.0).
        Vector3f color = new Vector3f(
                ((msg.color >> 16) & 0xFF) / 255.0F,
                ((msg.color >> 8) & 0xFF) / 255.0F,
                (msg.color & 0xFF) / 255.0F);
        switch (msg.kind) {
            case 0 ->
                // A dust beam between the two points, with sparks at the far end.
                    tether(level, msg, color, scale, rng);
            case 1 ->
                // A spiralling rise of dust above the point.
                    vortex(level, msg.x0, msg.y0, msg.z0, color, scale, rng);
            case 2 -> {
                // A dust line to the second point, ending in a shatter there.
                line(level, new Vec3(msg.x0, msg.y0, msg.z0), new Vec3(msg.x1, msg.y1, msg.z1),
                        color, scale, 0.8F);
                burst(level, msg.x1, msg.y1, msg.z1, color, scale, rng, false);
            }
            case 3 -> {
                // Sparks rising around the source point, topped by a single dust puff.
                int sparks = Math.max(1, Math.round(12 * scale));
                for (int i = 0; i < sparks; i++) {
                    double px = msg.x0 + (rng.m_188500_() - 0.5) * 0.6;
                    double pz = msg.z0 + (rng.m_188500_() - 0.5) * 0.6;
                    level.m_7106_(ParticleTypes.f_175830_, px, msg.y0, pz,
                            (rng.m_188500_() - 0.5) * 0.2, 0.1 + rng.m_188500_() * 0.1, (rng.m_188500_() - 0.5) * 0.2);
                }
                level.m_7106_(new DustParticleOptions(color, 1.2F), msg.x0, msg.y0 + 0.2, msg.z0, 0.0, 0.05, 0.0);
            }
            case 4 ->
                // A shatter at the point, using the alternate puff particle.
                    burst(level, msg.x0, msg.y0, msg.z0, color, scale, rng, true);
            // Unknown kinds draw nothing.
            default -> {
            }
        }
    }

    /** Beam between two points: dust along a line plus particles at both endpoints. */
    private static void tether(
            ClientLevel level, MachineFxS2C msg, Vector3f color, float scale, RandomSource rng) {
        Vec3 from = new Vec3(msg.x0, msg.y0, msg.z0);
        Vec3 to = new Vec3(msg.x1, msg.y1, msg.z1);
        line(level, from, to, color, scale, 1.1F);
        int sparks = Math.max(1, Math.round(6 * scale));
        for (int i = 0; i < sparks; i++) {
            // Sparks at the far end of the beam — cosmetic only.
            level.m_7106_(
                    ParticleTypes.f_175830_,
                    to.f_82479_,
                    to.f_82480_,
                    to.f_82481_,
                    (rng.m_188500_() - 0.5) * 0.4,
                    rng.m_188500_() * 0.3,
                    (rng.m_188500_() - 0.5) * 0.4);
        }
        level.m_7106_(ParticleTypes.f_123747_, to.f_82479_, to.f_82480_, to.f_82481_, 0.0, 0.0, 0.0);
        level.m_7106_(ParticleTypes.f_123810_, from.f_82479_, from.f_82480_, from.f_82481_, 0.0, 0.02, 0.0);
    }

    /** A sampled dust line between two points, at most 48 segments depending on length. */
    private static void line(ClientLevel level, Vec3 from, Vec3 to, Vector3f color, float scale, float dust) {
        double len = from.m_82554_(to);
        // About three points per block, scaled by density, cut to between 2 and 48; the cast
        // truncates. A 10-block line at full density gives 30 segments, or 31 particles since both
        // ends are drawn.
        int points = (int) Math.min(48, Math.max(2, len * 3.0 * scale));
        DustParticleOptions options = new DustParticleOptions(color, dust);
        for (int i = 0; i <= points; i++) {
            // points is at least 2, so this never divides by zero, and t runs from 0 to 1
            // inclusive.
            double t = (double) i / points;
            level.m_7106_(
                    options,
                    from.f_82479_ + (to.f_82479_ - from.f_82479_) * t,
                    from.f_82480_ + (to.f_82480_ - from.f_82480_) * t,
                    from.f_82481_ + (to.f_82481_ - from.f_82481_) * t,
                    0.0,
                    0.0,
                    0.0);
        }
    }

    /** Three turns of rising dust, a particle at its middle, and a few rising flecks. */
    private static void vortex(ClientLevel level, double x, double y, double z, Vector3f color, float scale, RandomSource rng) {
        // The floor of 4 keeps a visible spiral even at the lowest density.
        int points = Math.max(4, Math.round(28 * scale));
        DustParticleOptions options = new DustParticleOptions(color, 1.0F);
        for (int i = 0; i < points; i++) {
            double t = (double) i / points;
            // t stays below 1, so the dust makes just under three full turns while rising 2.2
            // blocks.
            double angle = t * Math.PI * 6.0;
            double r = 0.6;
            level.m_7106_(options, x + Math.cos(angle) * r, y + t * 2.2, z + Math.sin(angle) * r, 0.0, 0.02, 0.0);
        }
        level.m_7106_(ParticleTypes.f_123747_, x, y + 1.0, z, 0.0, 0.0, 0.0);
        int runes = Math.max(1, Math.round(8 * scale));
        for (int i = 0; i < runes; i++) {
            level.m_7106_(
                    ParticleTypes.f_123810_,
                    x,
                    y + 0.2,
                    z,
                    (rng.m_188500_() - 0.5) * 0.2,
                    0.1 + rng.m_188500_() * 0.1,
                    (rng.m_188500_() - 0.5) * 0.2);
        }
    }

    /** A small colored shatter with puffs; {@code crafted} selects which particle the puffs use. */
    private static void burst(
            ClientLevel level, double x, double y, double z, Vector3f color, float scale, RandomSource rng, boolean crafted) {
        // At least two shards are drawn at any density.
        int shards = Math.max(2, Math.round(14 * scale));
        DustParticleOptions options = new DustParticleOptions(color, 1.0F);
        for (int i = 0; i < shards; i++) {
            double ox = (rng.m_188500_() - 0.5) * 0.8;
            // The vertical spread (±0.6) is wider than the horizontal spread (±0.4), so the
            // shatter is taller than it is wide.
            double oy = (rng.m_188500_() - 0.5) * 1.2;
            double oz = (rng.m_188500_() - 0.5) * 0.8;
            level.m_7106_(options, x + ox, y + oy, z + oz, 0.0, 0.03, 0.0);
        }
        int puffs = Math.max(1, Math.round(6 * scale));
        for (int i = 0; i < puffs; i++) {
            level.m_7106_(
                    crafted ? ParticleTypes.f_123759_ : ParticleTypes.f_123755_,
                    x,
                    y,
                    z,
                    (rng.m_188500_() - 0.5) * 0.1,
                    0.05,
                    (rng.m_188500_() - 0.5) * 0.1);
        }
    }
}
