// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust: RGB colour (0..1) and size. */
public class DustParticleOptions implements ParticleOptions {
    protected final Vector3f color;
    protected final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }

    @Override
    public ParticleType<?> m_6012_() {
        return ParticleTypes.DUST;
    }
}
