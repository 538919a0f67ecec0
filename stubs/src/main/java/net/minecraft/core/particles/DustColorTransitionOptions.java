// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Dust that fades from one colour to another. */
public class DustColorTransitionOptions extends DustParticleOptions {
    private final Vector3f toColor;

    public DustColorTransitionOptions(Vector3f fromColor, Vector3f toColor, float scale) {
        super(fromColor, scale);
        this.toColor = new Vector3f(toColor);
    }

    @Override
    public ParticleType<?> m_6012_() {
        return ParticleTypes.DUST_COLOR_TRANSITION;
    }
}
