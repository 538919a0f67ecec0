// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

/** The resources of the active packs (later packs win). */
public interface ResourceManager extends ResourceProvider {

    /** getResourceStack: the resource from every pack that has it, bottom pack first */
    List<Resource> m_213829_(ResourceLocation location);

    /** listResources: the top resource of each file under the path that passes the filter */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    /** listPacks */
    Stream<PackResources> m_7536_();
}
