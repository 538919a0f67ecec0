// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server.packs.resources;

/** A reload listener that reloads in one step. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /** onResourceManagerReload */
    void m_6213_(ResourceManager manager);

    @Override
    default void onReload(ResourceManager manager) {
        m_6213_(manager);
    }
}
