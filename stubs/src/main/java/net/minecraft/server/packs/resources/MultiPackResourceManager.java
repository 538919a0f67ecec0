// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** A resource manager over a list of packs, bottom first. */
public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    /**
     * Pack metadata is never read here, so a filter section in a pack.mcmeta hides nothing in
     * lower packs, unlike the game, where it does.
     */
    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources p = packs.get(i);
            IoSupplier<InputStream> s = p.m_214146_(type, location);
            if (s != null) return Optional.of(new Resource(p, s));
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> m_213829_(ResourceLocation location) {
        List<Resource> out = new ArrayList<>();
        for (PackResources p : packs) {
            IoSupplier<InputStream> s = p.m_214146_(type, location);
            if (s != null) out.add(new Resource(p, s));
        }
        return out;
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (PackResources p : packs) {
            for (String ns : p.m_5698_(type)) {
                p.m_8031_(type, ns, path, (id, s) -> {
                    if (filter.test(id)) out.put(id, new Resource(p, s));
                });
            }
        }
        return out;
    }

    @Override
    public Stream<PackResources> m_7536_() {
        return packs.stream();
    }

    @Override
    public void close() {
        for (PackResources p : packs) p.close();
    }
}
