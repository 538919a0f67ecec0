// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

/** A mod file: a classes folder or a jar, whose entries are read through a Path. */
public class ModFile implements IModFile, IModFileInfo {
    private final Path filePath;
    private Path root;

    public ModFile(Path filePath) {
        this.filePath = filePath;
    }

    @Override
    public IModFile getFile() {
        return this;
    }

    private synchronized Path root() {
        if (root == null) {
            if (Files.isDirectory(filePath)) {
                root = filePath;
            } else {
                try {
                    FileSystem fs = FileSystems.newFileSystem(filePath, (ClassLoader) null);
                    root = fs.getPath("/");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return root;
    }

    @Override
    public Path findResource(String... pathName) {
        Path p = root();
        for (String part : pathName) {
            p = p.resolve(part);
        }
        return p;
    }
}
