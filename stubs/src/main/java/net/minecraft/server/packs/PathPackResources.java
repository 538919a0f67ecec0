// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server.packs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack read from a folder: <root>/assets/<namespace>/<path>, <root>/pack.mcmeta. */
public class PathPackResources implements PackResources {
    private final String name;
    private final Path root;
    private final boolean builtin;

    public PathPackResources(String name, Path root, boolean builtin) {
        this.name = name;
        this.root = root;
        this.builtin = builtin;
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... elements) {
        Path p = root;
        for (String e : elements) p = p.resolve(e);
        // The elements are resolved without the path checks the game makes on them first.
        return Files.isRegularFile(p) ? IoSupplier.m_246697_(p) : null;
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        Path p = root.resolve(type.m_10305_()).resolve(location.m_135827_()).resolve(location.m_135815_());
        return Files.isRegularFile(p) ? IoSupplier.m_246697_(p) : null;
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        Path nsRoot = root.resolve(type.m_10305_()).resolve(namespace);
        Path start = nsRoot.resolve(path);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).forEach(f -> {
                String rel = nsRoot.relativize(f).toString().replace('\\', '/');
                ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + rel);
                if (id != null) output.accept(id, IoSupplier.m_246697_(f));
            });
        } catch (IOException ignored) {
            // an unreadable folder lists nothing
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> out = new HashSet<>();
        Path dir = root.resolve(type.m_10305_());
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> list = Files.list(dir)) {
            // Every directory counts as a namespace here, where the game leaves out, with a
            // warning, a directory whose name it rejects, such as one with uppercase letters.
            list.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString()));
        } catch (IOException ignored) {
            // an unreadable folder has no namespaces
        }
        return out;
    }

    @Override
    public <T> T m_5550_(MetadataSectionSerializer<T> deserializer) throws IOException {
        Path meta = root.resolve("pack.mcmeta");
        if (!Files.isRegularFile(meta)) return null;
        // A malformed file or a section that is not a JSON object throws here, where the game logs
        // the error and gives null.
        try (Reader r = Files.newBufferedReader(meta, StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String section = deserializer.m_7991_();
            return o.has(section) ? deserializer.m_6322_(o.getAsJsonObject(section)) : null;
        }
    }

    @Override
    public String m_5542_() {
        return name;
    }

    @Override
    public boolean m_246538_() {
        return builtin;
    }

    @Override
    public void close() {
    }
}
