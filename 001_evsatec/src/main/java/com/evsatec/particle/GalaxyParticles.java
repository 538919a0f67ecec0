/*
 * Declares the mod's seventeen particle types on a single Forge DeferredRegister, PARTICLES, whose
 * fields are lazy RegistryObject handles. Each supplier builds its SimpleParticleType only when
 * the registry event fires, so get() on a field works only after registration has run. Twelve
 * entries pass true and five pass false, which splits the types between those that ignore the
 * distance limiter and those that keep it.
 */
package com.evsatec.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registro de los tipos de particula del mod. El argumento de {@link SimpleParticleType} indica si
 * la particula ignora el limitador de distancia.
 */
public final class GalaxyParticles {
    /**
     * Private so the class is never instantiated; it only holds static registry handles.
     */
    private GalaxyParticles() {
    }

    /**
     * Every entry below is registered under the "evsatec" namespace, so UI_SPARK's id is
     * evsatec:ui_spark. Renaming an entry changes its id.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "evsatec");

    /**
     * Each register call reserves the id immediately but defers the supplier, so every later get()
     * on this field returns the one registered instance.
     */
    public static final RegistryObject<SimpleParticleType> UI_SPARK =
            PARTICLES.register("ui_spark", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> UI_FLAME =
            PARTICLES.register("ui_flame", () -> new SimpleParticleType(false));

    /**
     * SHOCKWAVE, IMPACT_RING and IMPACT_STAR pass true, so the distance limiter does not cull
     * them.
     */
    public static final RegistryObject<SimpleParticleType> SHOCKWAVE =
            PARTICLES.register("shockwave", () -> new SimpleParticleType(true));

    public static final RegistryObject<SimpleParticleType> IMPACT_RING =
            PARTICLES.register("impact_ring", () -> new SimpleParticleType(true));

    public static final RegistryObject<SimpleParticleType> IMPACT_STAR =
            PARTICLES.register("impact_star", () -> new SimpleParticleType(true));

    /**
     * Back to false: HIT_SPARK, like the two UI entries, GROUND_DUST and CHARGE_SPARK, stays
     * subject to the distance limiter.
     */
    public static final RegistryObject<SimpleParticleType> HIT_SPARK =
            PARTICLES.register("hit_spark", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> AFTERIMAGE =
            PARTICLES.register("afterimage", () -> new SimpleParticleType(true));

    public static final RegistryObject<SimpleParticleType> GROUND_DUST =
            PARTICLES.register("ground_dust", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> CHARGE_SPARK =
            PARTICLES.register("charge_spark", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> CHARGE_GLOW =
            PARTICLES.register("charge_glow", () -> new SimpleParticleType(true));

    public static final RegistryObject<SimpleParticleType> CHARGE_AFTERIMAGE =
            PARTICLES.register("charge_afterimage", () -> new SimpleParticleType(true));

    public static final RegistryObject<SimpleParticleType> SPEED_LINE =
            PARTICLES.register("speed_line", () -> new SimpleParticleType(true));

    public static final RegistryObject<SimpleParticleType> GROUND_CRACK =
            PARTICLES.register("ground_crack", () -> new SimpleParticleType(true));

    public static final RegistryObject<SimpleParticleType> GROUND_CRACK_GLOW =
            PARTICLES.register("ground_crack_glow", () -> new SimpleParticleType(true));

    public static final RegistryObject<SimpleParticleType> LIGHT_PILLAR =
            PARTICLES.register("light_pillar", () -> new SimpleParticleType(true));

    public static final RegistryObject<SimpleParticleType> WIND_STREAK =
            PARTICLES.register("wind_streak", () -> new SimpleParticleType(true));

    /**
     * PARRY_GLINT is the last entry. Adding a type means another register call with a unique
     * lowercase path, which becomes its evsatec id.
     */
    public static final RegistryObject<SimpleParticleType> PARRY_GLINT =
            PARTICLES.register("parry_glint", () -> new SimpleParticleType(true));
}
