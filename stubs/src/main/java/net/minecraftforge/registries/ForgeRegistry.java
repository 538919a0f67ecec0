// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.registries;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A registry kept in registration order. Values are added while registration runs; after that the
 * loader locks it and further additions fail.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> byName = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> names = new IdentityHashMap<>();
    private boolean locked;

    public ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    /** Adds a value under a name; used by registration (the loader's and the game's own). */
    public synchronized void register(ResourceLocation name, V value) {
        if (locked) {
            throw new IllegalStateException("Registry " + getRegistryName() + " is locked; cannot register " + name);
        }
        if (value == null) {
            throw new NullPointerException("Null value for " + name + " in " + getRegistryName());
        }
        if (byName.containsKey(name)) {
            throw new IllegalStateException("Duplicate registration of " + name + " in " + getRegistryName());
        }
        if (names.containsKey(value)) {
            throw new IllegalStateException("The object " + value + " is already registered as " + names.get(value));
        }
        byName.put(name, value);
        names.put(value, name);
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /** Used by the loader once registration is over. */
    public synchronized void freeze() {
        locked = true;
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation name) {
        return getValue(name) != null;
    }

    @Override
    public synchronized boolean containsValue(V value) {
        return names.containsKey(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized V getValue(ResourceLocation name) {
        V value = byName.get(name);
        return value != null ? value : gameItems().get(name);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        ResourceLocation key = names.get(value);
        // the game's own items are not registered here: their key is the name they carry, as getValue reads it
        return key == null && value instanceof net.minecraft.world.item.Item item ? item.registryName() : key;
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(all().keySet()));
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> out = new LinkedHashSet<>();
        for (Map.Entry<ResourceLocation, V> e : all().entrySet()) {
            out.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.m_135785_(key, e.getKey()), e.getValue()));
        }
        return Collections.unmodifiableSet(out);
    }

    /** The registered values by name, with the game's own items after them, as getValue reads them. */
    private Map<ResourceLocation, V> all() {
        Map<ResourceLocation, V> out = new LinkedHashMap<>(byName);
        gameItems().forEach(out::putIfAbsent);
        return out;
    }

    /** The game's own items, which are in the loader's item registry too; none in any other registry. */
    @SuppressWarnings("unchecked")
    private Map<ResourceLocation, V> gameItems() {
        return key.m_135782_().equals(net.minecraft.core.registries.Registries.f_256913_.m_135782_())
                ? (Map<ResourceLocation, V>) (Map<ResourceLocation, ?>) net.minecraft.world.item.Item.allByKey() : Map.of();
    }

    @Override
    public synchronized boolean isEmpty() {
        return byName.isEmpty();
    }

    @Override
    public synchronized Iterator<V> iterator() {
        return new ArrayList<>(byName.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + getRegistryName() + ", " + byName.size() + " entries]";
    }
}
