// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

/** A resource pack: files by location, its namespaces and its metadata. */
public interface PackResources extends AutoCloseable {
    /** Receives each listed resource with its opener. */
    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }

    /** getRootResource */
    IoSupplier<InputStream> m_8017_(String... elements);

    /** getResource: null when the pack lacks it */
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location);

    /** listResources: every file of the namespace under the path */
    void m_8031_(PackType type, String namespace, String path, ResourceOutput output);

    /** getNamespaces */
    Set<String> m_5698_(PackType type);

    /** getMetadataSection */
    <T> T m_5550_(MetadataSectionSerializer<T> deserializer) throws IOException;

    /** packId */
    String m_5542_();

    /** isBuiltin */
    default boolean m_246538_() {
        return false;
    }

    @Override
    void close();
}
