// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

/** A mod's file (jar or folder) on disk. */
public interface IModFile {
    /** The path of an entry inside the file (it may not exist). */
    Path findResource(String... pathName);
}
