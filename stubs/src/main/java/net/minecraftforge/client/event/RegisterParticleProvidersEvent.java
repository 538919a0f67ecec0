// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Ties particle types to the providers that create their particles. */
public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    private final Map<ParticleType<?>, SpriteParticleRegistration<?>> spriteSets = new LinkedHashMap<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> specials = new LinkedHashMap<>();

    /** Builds a particle provider from the sprite set of its particle type. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    public RegisterParticleProvidersEvent() {
    }

    /** A provider built from the sprite set named by the particle's json. */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
                                                             SpriteParticleRegistration<T> registration) {
        spriteSets.put(type, registration);
    }

    /** A provider that uses no sprites from json. */
    public <T extends ParticleOptions> void registerSpecial(ParticleType<T> type, ParticleProvider<T> provider) {
        specials.put(type, provider);
    }

    public Map<ParticleType<?>, SpriteParticleRegistration<?>> getSpriteSets() {
        return spriteSets;
    }

    public Map<ParticleType<?>, ParticleProvider<?>> getSpecials() {
        return specials;
    }
}
