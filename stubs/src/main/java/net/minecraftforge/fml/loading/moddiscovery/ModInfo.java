// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.language.ModVersion;

/** One mod's entry of a mods.toml. */
public class ModInfo implements IModInfo {
    private final String modId;
    private final String displayName;
    private final ModVersion version;

    public ModInfo(String modId, String displayName, String version) {
        this.modId = modId;
        this.displayName = displayName;
        this.version = new ModVersion(version);
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ModVersion getVersion() {
        return version;
    }
}
