// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class SingleQuadParticle extends Particle {
    protected float f_107663_ = 0.1F * (f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** A camera-facing quad of size f_107663_ at the particle's interpolated position. */
    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
        float px = (float) (f_107209_ + (f_107212_ - f_107209_) * partialTick - camera.m_90583_().f_82479_);
        float py = (float) (f_107210_ + (f_107213_ - f_107210_) * partialTick - camera.m_90583_().f_82480_);
        float pz = (float) (f_107211_ + (f_107214_ - f_107211_) * partialTick - camera.m_90583_().f_82481_);
        Quaternionf rotation = new Quaternionf(camera.m_253121_());
        float roll = f_107204_ + (f_107231_ - f_107204_) * partialTick;
        if (roll != 0.0F) {
            rotation.rotateZ(roll);
        }
        Vector3f[] corners = {new Vector3f(-1.0F, -1.0F, 0.0F), new Vector3f(-1.0F, 1.0F, 0.0F),
                new Vector3f(1.0F, 1.0F, 0.0F), new Vector3f(1.0F, -1.0F, 0.0F)};
        // The size is read from the field as it is. The game's render gets the size each frame
        // from an overridable getter given partialTick, so a particle that grows or shrinks there
        // keeps one size here.
        float size = f_107663_;
        for (Vector3f c : corners) {
            c.rotate(rotation).mul(size).add(px, py, pz);
        }
        int light = m_6355_(partialTick);
        float[][] uv = {{m_5952_(), m_5950_()}, {m_5952_(), m_5951_()}, {m_5970_(), m_5951_()}, {m_5970_(), m_5950_()}};
        for (int i = 0; i < 4; i++) {
            buffer.m_5483_(corners[i].x(), corners[i].y(), corners[i].z());
            buffer.m_7421_(uv[i][0], uv[i][1]);
            buffer.m_85950_(f_107227_, f_107228_, f_107229_, f_107230_);
            buffer.m_85969_(light);
            buffer.m_5752_();
        }
    }

    protected abstract float m_5952_();

    protected abstract float m_5970_();

    protected abstract float m_5951_();

    protected abstract float m_5950_();
}
