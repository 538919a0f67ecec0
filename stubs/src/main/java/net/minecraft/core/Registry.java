// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Registered values by name. */
public interface Registry<T> extends Iterable<T> {
    /** key: this registry's own key */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** get(id): null when absent */
    T m_7745_(ResourceLocation id);

    /** getKey(value): null when absent */
    ResourceLocation m_7981_(T value);

    /** holders */
    Stream<Holder.Reference<T>> m_203611_();

    /** getHolder(key) */
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    /** getHolderOrThrow */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key));
    }

    /** register(registry, id, value) */
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        if (!(registry instanceof MappedRegistry<V> mapped)) throw new UnsupportedOperationException("Registry " + registry.m_123023_() + " is not writable");
        mapped.register(id, value);
        return value;
    }
}
