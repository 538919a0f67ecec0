// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** A pack known to the repository: its id and how to open it. */
public class Pack {
    public enum Position { TOP, BOTTOM }

    /** Opens the pack's resources by pack id. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources m_247679_(String id);
    }

    private final String id;
    private final ResourcesSupplier resources;

    private Pack(String id, ResourcesSupplier resources) {
        this.id = id;
        this.resources = resources;
    }

    /** readMetaAndCreate: null when the pack cannot be opened */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
            Position position, PackSource source) {
        try (PackResources probe = resources.m_247679_(id)) {
            if (probe == null) return null;
        } catch (RuntimeException e) {
            return null;
        }
        return new Pack(id, resources);
    }

    /** open */
    public PackResources m_10445_() {
        return resources.m_247679_(id);
    }

}
