/*
 * Turns a terrain-impact message into client particles and a distance-based screen shake. Types 0
 * and 1 are impacts, 1 being a pierce, and share one path of debris, dust ring, ring and, when
 * blocks broke, a debris burst; type 2 is a small glint with three sparks. The sign of the radius
 * carries whether blocks broke, and its magnitude scales counts, speeds and ranges. Nothing is
 * spawned without a level, with crater effects off in the config, or in minimal particle mode.
 */
package com.evsatec.client;

import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.TerrainFxS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class TerrainFx {
    private TerrainFx() {}

    public static void handle(TerrainFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || !GalaxyConfig.client().craterFx || ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        Vec3 n = new Vec3(msg.nx, msg.ny, msg.nz);
        // A near-zero normal would not normalise, so it falls back to straight up.
        if (n.m_82556_() < 1e-4) n = new Vec3(0, 1, 0);
        n = n.m_82541_();
        // a positive radius means blocks were broken
        boolean broke = msg.radius > 0;
        float rad = Math.abs(msg.radius);
        switch (msg.type) {
            case 0, 1 -> {
                boolean pierce = msg.type == 1;
                // Breaking impacts scale count with radius squared: radius 2 gives 6 + 12 = 18,
                // radius 4 gives 54, capped at 40, or 14 in reduced mode; otherwise 6 tries.
                int debris = broke ? Math.min(ParticleFx.reduced() ? 14 : 40, 6 + (int)(rad * rad * 3)) : 6;
                // Each try samples a point in a cube of half-size radius; a skipped sample spawns
                // nothing, so fewer pieces than the count may appear.
                for (int i = 0; i < debris; i++) {
                    double ox = (r.m_188500_() * 2 - 1) * rad;
                    double oy = (r.m_188500_() * 2 - 1) * rad;
                    double oz = (r.m_188500_() * 2 - 1) * rad;
                    BlockPos p = BlockPos.m_274561_(msg.x + ox, msg.y + oy, msg.z + oz);
                    BlockState st = level.m_8055_(p);
                    if (st.m_60795_()) continue;
                    double speed = 0.25 + r.m_188500_() * 0.35 * Math.min(2.0, rad / 2.0);
                    // Direction mixes the outward offset with the normal; pierces lean more along
                    // the normal and get less upward lift.
                    Vec3 out = new Vec3(ox, oy, oz).m_82541_().m_82490_(0.35).m_82549_(n.m_82490_(pierce ? 0.9 : 0.75));
                    Vec3 v = out.m_82541_().m_82490_(speed).m_82520_(r.m_188583_() * 0.08, pierce ? 0.05 : 0.12, r.m_188583_() * 0.08);
                    // Spawns at 60% of the offset, nearer the centre than the sampled block.
                    ParticleFx.debris(level, p, msg.x + ox * 0.6, msg.y + oy * 0.6, msg.z + oz * 0.6, v.f_82479_, v.f_82480_, v.f_82481_, DebrisParticle.Mode.BURST);
                }
                UiFxClient.dustRing(level, msg.x, msg.y + 0.1, msg.z, ParticleFx.reduced() ? 8 : 18, 0.25 + rad * 0.08);
                ParticleFx.ring(level, msg.x, msg.y + 0.1, msg.z, n, rad * 1.8, 0xFFE2C2);
                // Cracks are skipped for pierces and placed on the surface found below the impact.
                if (!pierce) ParticleFx.crack(level, msg.x, surface(level, msg.x, msg.y, msg.z), msg.z, rad * 1.35F, 0xFF9A40, 80);
                if (broke) ParticleFx.debrisBurst(level, msg.x, msg.y, msg.z, ParticleFx.reduced() ? 4 : 10, 0.35 + rad * 0.05);
                if (mc.f_91074_ != null) {
                    double d = mc.f_91074_.m_20182_().m_82554_(new Vec3(msg.x, msg.y, msg.z));
                    // Shake reaches 12 + 3×radius blocks and fades linearly; radius 2 at 9 blocks
                    // gives 0.7 × 0.5 + 0.1 = 0.45.
                    if (d < 12 + rad * 3) ChargeClient.shake((float) Math.min(1.4, 0.3 + rad * 0.2) * (float)(1 - d / (12 + rad * 3)) + 0.1F, 10);
                }
            }
            case 2 -> {
                ParticleFx.glint(level, msg.x, msg.y, msg.z, 0.5F, 0xBFE7FF);
                for (int i = 0; i < 3; i++) ParticleFx.spark(level, msg.x + r.m_188583_() * 0.3, msg.y + r.m_188583_() * 0.3, msg.z + r.m_188583_() * 0.3, 0, 0.04, 0, 0xBFE7FF);
            }
            default -> {}
        }
    }

    private static double surface(ClientLevel level, double x, double y, double z) {
        // Searches from 1.5 blocks above the impact; with no ground found it uses just above the
        // impact height.
        BlockPos b = ParticleFx.groundBelow(level, x, y + 1.5, z);
        return b == null ? y + 0.05 : ParticleFx.surfaceY(level, b) + 0.02;
    }
}
