// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server.packs.resources;

/** Something that reloads when the resource packs change. */
public interface PreparableReloadListener {
    /** Reloads from the given resources (the stand-in reloads in one step). */
    default void onReload(ResourceManager manager) {
    }

}
