// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.forgespi.language;

/** What a mod says about itself in its mods.toml. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    ModVersion getVersion();
}
