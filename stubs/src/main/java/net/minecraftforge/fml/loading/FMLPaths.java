// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The game's folders. GAMEDIR is the working folder named by the system property fml.gameDir
 * (default ./run); the others lie inside it and are created on first use.
 */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private final String sub;

    FMLPaths(String sub) {
        this.sub = sub;
    }

    public Path get() {
        Path root = Paths.get(System.getProperty("fml.gameDir", "run")).toAbsolutePath().normalize();
        Path p = sub.isEmpty() ? root : root.resolve(sub);
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }
}
