/*
 * Draws a flat ring that lies across a chosen normal and grows from a tiny radius to its maximum
 * while it fades, instead of facing the camera. The constructor splits the incoming vector into a
 * unit normal and a clamped maximum radius, and sets the lifetime from that radius. Each render
 * call works out the current radius and alpha from age and partial tick, then builds two in-plane
 * axes from the normal. The provider passes the spawn velocity through as that vector, so its
 * direction sets the ring's plane and its length sets the radius.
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
 * A double-sided ring quad lying in the plane perpendicular to a normal, expanding and fading
 * over its lifetime, for a directional shockwave instead of a camera-facing puff.
 */
public class ShockwaveParticle extends GlowParticle {
    private final Vector3f normal;
    private final float maxRadius;

    protected ShockwaveParticle(ClientLevel level, double x, double y, double z,
                                double nx, double ny, double nz,
                                SpriteSet sprites, float r, float g, float b) {
        super(level, x, y, z, sprites);
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        this.normal = length < 0.0001
                ? new Vector3f(0.0f, 1.0f, 0.0f)
                : new Vector3f((float) (nx / length), (float) (ny / length), (float) (nz / length));
        // A zero vector falls back to radius 2; otherwise the length is clamped to 0.30..24, so a
        // length of 30 yields 24.
        this.maxRadius = (float) Mth.m_14008_(length < 0.0001 ? 2.0 : length, 0.30, 24.0);
        this.f_107215_ = 0.0;
        this.f_107216_ = 0.0;
        this.f_107217_ = 0.0;
        // Bigger rings live longer: radius 5 gives 10 + 6 = 16 ticks.
        this.f_107225_ = 10 + (int) (this.maxRadius * 1.2f);
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
        m_107250_(this.maxRadius * 2.0f, this.maxRadius * 2.0f);
        // Resizing leaves the box resting on the spawn Y, so it is shifted down by the radius to
        // center it vertically on the ring's full extent.
        m_107259_(m_107277_().m_82386_(0.0, -this.maxRadius, 0.0));
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        Vec3 cam = camera.m_90583_();
        float px = (float) (Mth.m_14139_(partialTicks, f_107209_, f_107212_) - cam.m_7096_());
        float py = (float) (Mth.m_14139_(partialTicks, f_107210_, f_107213_) - cam.m_7098_());
        float pz = (float) (Mth.m_14139_(partialTicks, f_107211_, f_107214_) - cam.m_7094_());

        float t = Mth.m_14036_((this.f_107224_ + partialTicks) / this.f_107225_, 0.0f, 1.0f);
        // Cubic ease-out makes the ring grow fast at first: at t = 0.5 eased is 0.875, so a
        // 5-block ring already has radius 0.15 + 4.85 * 0.875 ≈ 4.39.
        float eased = 1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t);
        float radius = 0.15f + (this.maxRadius - 0.15f) * eased;
        float a = this.f_107230_ * (float) Math.pow(1.0f - t, 1.3);
        // Alpha falls as (1 - t)^1.3, and once it drops to 0.01 or below the frame draws nothing.
        if (a <= 0.01f) {
            return;
        }

        Vector3f n = this.normal;
        // The helper axis must not be near-parallel to the normal, or the cross product would
        // collapse to zero; world X is used when the normal is mostly vertical.
        Vector3f helper = Math.abs(n.y()) < 0.9f ? new Vector3f(0.0f, 1.0f, 0.0f) : new Vector3f(1.0f, 0.0f, 0.0f);
        Vector3f u = new Vector3f(n).cross(helper).normalize().mul(radius);
        Vector3f v = new Vector3f(n).cross(u).normalize().mul(radius);

        float u0 = m_5970_();
        float u1 = m_5952_();
        float v0 = m_5951_();
        float v1 = m_5950_();

        Vector3f c1 = new Vector3f(px, py, pz).sub(u).sub(v);
        Vector3f c2 = new Vector3f(px, py, pz).sub(u).add(v);
        Vector3f c3 = new Vector3f(px, py, pz).add(u).add(v);
        Vector3f c4 = new Vector3f(px, py, pz).add(u).sub(v);

        vertex(buffer, c1, u1, v1, a);
        vertex(buffer, c2, u1, v0, a);
        vertex(buffer, c3, u0, v0, a);
        vertex(buffer, c4, u0, v1, a);

        // The same corners in reverse order add a back face, so the ring stays visible from either
        // side of its plane.
        vertex(buffer, c4, u0, v1, a);
        vertex(buffer, c3, u0, v0, a);
        vertex(buffer, c2, u1, v0, a);
        vertex(buffer, c1, u1, v1, a);
    }

    private void vertex(VertexConsumer buffer, Vector3f p, float u, float v, float a) {
        buffer.m_5483_(p.x(), p.y(), p.z())
                .m_7421_(u, v)
                .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, a)
                .m_85969_(15728880)
                .m_5752_();
    }

    public record Provider(SpriteSet sprites, float r, float g, float b)
            implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double xd, double yd, double zd) {
            return new ShockwaveParticle(level, x, y, z, xd, yd, zd, this.sprites, this.r, this.g, this.b);
        }
    }
}
