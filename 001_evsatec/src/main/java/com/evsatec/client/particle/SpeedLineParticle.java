/*
 * Draws a thin streak along a fixed world axis and turns it about that axis so its broad side
 * faces the camera. The constructor normalizes the incoming vector into the axis and clamps its
 * length to the streak length. It also gives the streak a small backward drift and a short random
 * lifetime, and still() can replace both right after construction to make a stationary segment.
 * Each tick rescales alpha with the inherited fade, and each frame rebuilds the quad from the
 * camera-relative center.
 */
package com.evsatec.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A bright elongated motion-blur streak. It builds a camera-facing quad around a world-space
 * centerline, so the line can point in any direction (horizontal, diagonal, or vertical).
 *
 * <p>It can travel briefly as a speed accent, or spawn still when used as one segment of a
 * stylized lightning bolt.</p>
 */
public class SpeedLineParticle extends GlowParticle {
    private final Vector3f axis;
    private final float length;
    private final float width;

    protected SpeedLineParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                                SpriteSet sprites) {
        super(level, x, y, z, sprites);
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        this.axis = len < 0.0001 ? new Vector3f(1.0f, 0.0f, 0.0f)
                : new Vector3f((float) (dx / len), (float) (dy / len), (float) (dz / len));
        // Clamped to 0.2..6 blocks, so a zero-length input still yields a visible 0.2-block streak
        // along +X.
        this.length = (float) Mth.m_14008_(len, 0.20, 6.0);
        // Half-width between 0.025 and 0.055; the quad spans twice this across the line.
        this.width = 0.025f + this.f_107223_.m_188501_() * 0.03f;
        // Drifts opposite to its own axis at 0.03 blocks per tick, slowed by the 0.90 friction.
        this.f_107215_ = -this.axis.x() * 0.03;
        this.f_107216_ = -this.axis.y() * 0.03;
        this.f_107217_ = -this.axis.z() * 0.03;
        this.f_172258_ = 0.90f;
        this.f_107225_ = 5 + this.f_107223_.m_188503_(4);
        this.f_107230_ = 0.75f;
        m_107250_(this.length, this.length);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.f_107230_ = 0.75f * fadeOut(0.3f);
    }

    /**
     * Chained onto a fresh instance: zeroes the drift and replaces the random lifetime, clamped to
     * at least one tick.
     */
    SpeedLineParticle still(int lifetime) {
        this.f_107215_ = 0.0;
        this.f_107216_ = 0.0;
        this.f_107217_ = 0.0;
        this.f_107225_ = Math.max(1, lifetime);
        return this;
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        Vec3 cam = camera.m_90583_();
        float px = (float) (Mth.m_14139_(partialTicks, f_107209_, f_107212_) - cam.m_7096_());
        float py = (float) (Mth.m_14139_(partialTicks, f_107210_, f_107213_) - cam.m_7098_());
        float pz = (float) (Mth.m_14139_(partialTicks, f_107211_, f_107214_) - cam.m_7094_());
        Vector3f center = new Vector3f(px, py, pz);

        // Crossing the axis with the camera-to-center vector gives a direction perpendicular to
        // both, so the quad widens sideways as seen from the camera; when the line points straight
        // at the camera this vanishes and world up is used instead.
        Vector3f side = new Vector3f(this.axis).cross(center);
        if (side.lengthSquared() < 1.0E-6f) {
            side.set(0.0f, 1.0f, 0.0f);
        }
        side.normalize().mul(this.width);
        Vector3f half = new Vector3f(this.axis).mul(this.length * 0.5f);

        // Tail and head sit half the length on either side of the center, and texture U runs from
        // tail to head.
        Vector3f tail = new Vector3f(center).sub(half);
        Vector3f head = new Vector3f(center).add(half);

        float u0 = m_5970_();
        float u1 = m_5952_();
        float v0 = m_5951_();
        float v1 = m_5950_();

        Vector3f c1 = new Vector3f(tail).sub(side);
        Vector3f c2 = new Vector3f(tail).add(side);
        Vector3f c3 = new Vector3f(head).add(side);
        Vector3f c4 = new Vector3f(head).sub(side);

        vertex(buffer, c1, u0, v1);
        vertex(buffer, c2, u0, v0);
        vertex(buffer, c3, u1, v0);
        vertex(buffer, c4, u1, v1);

        // Reversed winding draws the back face too, so the streak shows from either side.
        vertex(buffer, c4, u1, v1);
        vertex(buffer, c3, u1, v0);
        vertex(buffer, c2, u0, v0);
        vertex(buffer, c1, u0, v1);
    }

    private void vertex(VertexConsumer buffer, Vector3f p, float u, float v) {
        buffer.m_5483_(p.x(), p.y(), p.z())
                .m_7421_(u, v)
                .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_)
                .m_85969_(15728880)
                .m_5752_();
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double xd, double yd, double zd) {
            return new SpeedLineParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
