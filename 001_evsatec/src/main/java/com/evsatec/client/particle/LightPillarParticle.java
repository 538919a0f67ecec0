/*
 * Draws a vertical shaft as one quad that rises from the spawn height and stays in place for its
 * lifetime. Tick only ages it. Render works from t, the life fraction including partial ticks.
 * Width opens over the first 12% of life and then narrows to 15%. Alpha holds and then falls on a
 * power curve, and the top climbs from 60% to full height during the first fifth. The quad turns
 * about the vertical axis toward the camera and is emitted in both windings.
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

/** Vertical full-bright shaft whose quad turns to face the camera horizontally. */
public class LightPillarParticle extends GlowParticle {

    private final float height;
    private final float maxWidth;

    protected LightPillarParticle(ClientLevel level, double x, double y, double z, float height, float width,
                                  int lifetime, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        // Height is clamped to 1–64 and width to 0.2–8.
        this.height = Mth.m_14036_(height, 1.0f, 64.0f);
        this.maxWidth = Mth.m_14036_(width, 0.20f, 8.0f);
        // Lifetime is never shorter than 6 ticks.
        this.f_107225_ = Math.max(6, lifetime);
        this.f_107215_ = 0.0;
        this.f_107216_ = 0.0;
        this.f_107217_ = 0.0;
        m_107250_(this.maxWidth, this.height);
    }

    @Override
    public void m_5989_() {
        // As with the ground decal, the base tick is skipped, so the pillar never moves; it only
        // ages and is removed at its lifetime.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) m_107274_();
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        Vec3 cam = camera.m_90583_();
        float px = (float) (this.f_107212_ - cam.m_7096_());
        float py = (float) (this.f_107213_ - cam.m_7098_());
        float pz = (float) (this.f_107214_ - cam.m_7094_());
        float t = Mth.m_14036_((this.f_107224_ + partialTicks) / this.f_107225_, 0.0f, 1.0f);
        // At t = 0.06 the width is half of max; at t = 0.56 it is 1 - 0.5*0.85 = 0.575 of max; at
        // t = 1 it is 0.15 of max.
        float w = this.maxWidth * (t < 0.12f ? t / 0.12f : 1.0f - (t - 0.12f) / 0.88f * 0.85f);
        // After the opening phase, alpha is (1 - progress)^1.4: at t = 0.56 that is 0.5^1.4 ≈
        // 0.38.
        float a = t < 0.12f ? 1.0f : (float) Math.pow(1.0f - (t - 0.12f) / 0.88f, 1.4);
        if (a <= 0.01f || w <= 0.01f) return;

        // The camera sits at the origin of these relative coordinates, so the negated offset
        // points from the pillar toward it, with height ignored.
        Vector3f toCam = new Vector3f(-px, 0.0f, -pz);
        // When the camera is almost straight above or below, the vector is nearly zero, so a fixed
        // +Z direction is used to keep normalize from producing NaN.
        if (toCam.lengthSquared() < 1.0e-4f) toCam.set(0.0f, 0.0f, 1.0f);
        toCam.normalize();
        // Turning the camera direction 90° in XZ gives the quad's horizontal edge, scaled to half
        // the width, so the quad faces the camera.
        Vector3f side = new Vector3f(toCam.z(), 0.0f, -toCam.x()).mul(w * 0.5f);
        // The top starts at 60% of the height and reaches full height at t = 0.2.
        float top = py + this.height * (0.60f + 0.40f * Math.min(1.0f, t * 5.0f));
        float u0 = m_5970_(), u1 = m_5952_(), v0 = m_5951_(), v1 = m_5950_();
        // The first four vertices run bottom-left, top-left, top-right, bottom-right; the next
        // four repeat them in reverse so the shaft shows from behind as well.
        vertex(buffer, px - side.x(), py, pz - side.z(), u0, v1, a);
        vertex(buffer, px - side.x(), top, pz - side.z(), u0, v0, a);
        vertex(buffer, px + side.x(), top, pz + side.z(), u1, v0, a);
        vertex(buffer, px + side.x(), py, pz + side.z(), u1, v1, a);
        vertex(buffer, px + side.x(), py, pz + side.z(), u1, v1, a);
        vertex(buffer, px + side.x(), top, pz + side.z(), u1, v0, a);
        vertex(buffer, px - side.x(), top, pz - side.z(), u0, v0, a);
        vertex(buffer, px - side.x(), py, pz - side.z(), u0, v1, a);
    }

    /**
     * Light is always the full-bright constant rather than coming from the light getter.
     */
    private void vertex(VertexConsumer buffer, float x, float y, float z, float u, float v, float a) {
        buffer.m_5483_(x, y, z).m_7421_(u, v)
                .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, a)
                .m_85969_(FULL_BRIGHT).m_5752_();
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            // xd sets the height and yd the width, the lifetime is fixed at 24 ticks, and zd is
            // not read.
            return new LightPillarParticle(level, x, y, z, (float) xd, (float) yd, 24, this.sprites);
        }
    }
}
