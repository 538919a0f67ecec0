// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.core.particles;

/** What a particle is spawned with: its type and the type's parameters. */
public interface ParticleOptions {
    /** getType */
    ParticleType<?> m_6012_();
}
