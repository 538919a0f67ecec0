// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

/** The description of a mod file. */
public interface IModFileInfo {
    IModFile getFile();
}
