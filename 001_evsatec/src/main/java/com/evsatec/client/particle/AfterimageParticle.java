/*
 * Draws a camera-facing vertical ribbon whose alpha drops linearly to zero over a 14-tick lifetime
 * while it widens and lengthens by up to 8%. The constructor takes its size factor from the spawn
 * arguments. Tick updates only alpha. Render rebuilds the quad each frame from the interpolated
 * position, so the growth stays smooth between ticks. The two providers differ only in whether
 * they apply a fixed tint.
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
 * A thin vertical smear that stays where it spawns, grows slightly and
 * fades out over its short life.
 */
public class AfterimageParticle extends GlowParticle {
    private final float scale;

    protected AfterimageParticle(ClientLevel level, double x, double y, double z, double scale, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        // A zero or negative scale falls back to 1.0, so the ribbon never collapses to nothing or
        // flips.
        this.scale = (float) (scale > 0 ? scale : 1.0);
        this.f_107225_ = 14;
        this.f_107230_ = 0.80F;
        this.f_107216_ = 0.01;
        this.f_172258_ = 1f;
        m_107250_(0.8F * this.scale, 2.0F * this.scale);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Life runs from 0 to 1 over the lifetime. Alpha falls from 0.8 linearly: at age 7 of 14
        // it is 0.40, and it reaches 0 at the last tick.
        float life = ((float) this.f_107224_) / this.f_107225_;
        this.f_107230_ = 0.80F * (1.0F - life);
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        Vec3 cam = camera.m_90583_();
        float px = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cam.m_7096_());
        float py = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cam.m_7098_());
        float pz = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cam.m_7094_());

        Vector3f toCam = new Vector3f(-px, 0.0F, -pz);
        // With the camera straight above or below, the horizontal direction is near zero, and
        // normalizing it would yield NaN. Any fixed axis works here.
        if (toCam.lengthSquared() < 0.0001F) toCam.set(0.0F, 0.0F, 1.0F);
        toCam.normalize();
        // Perpendicular around the vertical axis: a vertical ribbon that
        // faces the camera.
        Vector3f side = new Vector3f(toCam.z, 0.0F, -toCam.x).mul(0.5F * scale);

        float height = 2.0F * scale;
        // Growth uses age plus partialTicks, so the size changes every frame and not only once per
        // tick. With scale 1 at age 7 and partial 0, grow is 1.04: the ribbon is 1.04 wide and
        // 2.08 tall.
        float grow = 1.0F + 0.08F * ((this.f_107224_ + partialTicks) / this.f_107225_);
        side.mul(grow);

        float u0 = m_5970_();
        float u1 = m_5952_();
        float v0 = m_5951_();
        float v1 = m_5950_();
        // The bottom sits slightly below the spawn point and stays fixed, so growth extends the
        // ribbon only upward.
        float bottom = py - 0.1F * scale;
        float top = bottom + height * grow;

        vertex(buffer, px - side.x, bottom, pz - side.z, u1, v1);
        vertex(buffer, px - side.x, top, pz - side.z, u1, v0);
        vertex(buffer, px + side.x, top, pz + side.z, u0, v0);
        vertex(buffer, px + side.x, bottom, pz + side.z, u0, v1);

        // The same quad again with reversed winding, so it still shows from behind when back faces
        // are culled.
        vertex(buffer, px + side.x, bottom, pz + side.z, u0, v1);
        vertex(buffer, px + side.x, top, pz + side.z, u0, v0);
        vertex(buffer, px - side.x, top, pz - side.z, u1, v0);
        vertex(buffer, px - side.x, bottom, pz - side.z, u1, v1);
    }

    private void vertex(VertexConsumer buffer, float x, float y, float z, float u, float v) {
        buffer.m_5483_(x, y, z)
                .m_7421_(u, v)
                .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_)
                .m_85969_(15728880)
                .m_5752_();
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public net.minecraft.client.particle.Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            // The x velocity argument carries the scale; the other two velocity values are
            // ignored.
            return new AfterimageParticle(level, x, y, z, xd, this.sprites);
        }
    }

    /**
     * The same afterimage smear, tinted with a fixed colour.
     */
    public record TintedProvider(SpriteSet sprites, float r, float g, float b) implements ParticleProvider<SimpleParticleType> {
        @Override
        public net.minecraft.client.particle.Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            AfterimageParticle particle = new AfterimageParticle(level, x, y, z, xd, this.sprites);
            particle.m_107253_(this.r, this.g, this.b);
            return particle;
        }
    }
}
