// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The host's particle types. */
public final class MainParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "dragonminez");

    public static final RegistryObject<SimpleParticleType> AURA = PARTICLE_TYPES.register("aura", () -> new SimpleParticleType(false));

    private MainParticles() {
    }
}
