// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

/**
 * A registry that stores its values in registration order. What the mod loader's registry of the same key
 * holds (the mod's own entries) is taken in too, as the loader injects them into the game's registries.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public synchronized Holder.Reference<T> register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.m_135782_());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    /** Takes in the loader's entries for this registry that are not here yet. */
    @SuppressWarnings("unchecked")
    private void pullLoaderEntries() {
        ForgeRegistry<T> loader = (ForgeRegistry<T>) RegistryManager.get(key.m_135782_());
        if (loader == null) return;
        for (ResourceLocation id : loader.getKeys()) {
            if (!byId.containsKey(id)) {
                T value = loader.getValue(id);
                if (value != null && !byValue.containsKey(value)) register(id, value);
            }
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        if (id == null) return null;
        pullLoaderEntries();
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? null : ref.m_203334_();
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        pullLoaderEntries();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.m_205785_().m_135782_();
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> m_203611_() {
        pullLoaderEntries();
        return List.copyOf(byId.values()).stream();
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) {
        pullLoaderEntries();
        return Optional.ofNullable(byId.get(k.m_135782_()));
    }

    @Override
    public synchronized Iterator<T> iterator() {
        pullLoaderEntries();
        return byId.values().stream().map(Holder.Reference::m_203334_).toList().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
