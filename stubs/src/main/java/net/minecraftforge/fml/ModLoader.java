// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryManager;

/**
 * The loader's part of starting the game: finds the classes carrying @Mod on the class path,
 * constructs each with its own mod bus, registers the @Mod.EventBusSubscriber classes of its file
 * for this side, and posts the loading events on the mod buses.
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final ModLoader INSTANCE = new ModLoader();
    private static final byte[] MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SUBSCRIBER_DESC =
            "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);

    private final List<Candidate> mods = new ArrayList<>();
    private int errors;

    private record Candidate(ModContainer container, Class<?> modClass, List<String> subscribers, int modsInFile) {
    }

    private ModLoader() {
    }

    public static ModLoader get() {
        return INSTANCE;
    }

    /** The folders and jars of the class path; any of them may hold mods. */
    public static List<Path> classPathRoots() {
        List<Path> out = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
            if (entry.isEmpty()) {
                continue;
            }
            Path p = Paths.get(entry).toAbsolutePath().normalize();
            if (Files.isDirectory(p) || (Files.isRegularFile(p) && p.toString().endsWith(".jar"))) {
                out.add(p);
            }
        }
        return out;
    }

    /** Finds the @Mod classes (and the subscriber classes beside them) in the given roots. */
    public void findMods(List<Path> roots, ClassLoader loader) {
        for (Path root : roots) {
            ModFile file = new ModFile(root);
            List<String> modClasses = new ArrayList<>();
            List<String> subscribers = new ArrayList<>();
            Path base = file.findResource();
            try (Stream<Path> walk = Files.walk(base)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    String rel = base.relativize(p).toString().replace('\\', '/');
                    if (!rel.endsWith(".class") || rel.equals("module-info.class")) {
                        continue;
                    }
                    byte[] bytes = Files.readAllBytes(p);
                    String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                    if (contains(bytes, MOD_DESC)) {
                        modClasses.add(name);
                    }
                    if (contains(bytes, SUBSCRIBER_DESC)) {
                        subscribers.add(name);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot scan " + root, e);
            }
            // The order of a folder's listing is not fixed; sorted names give the same order each run.
            java.util.Collections.sort(modClasses);
            java.util.Collections.sort(subscribers);
            List<Candidate> found = new ArrayList<>();
            for (String name : modClasses) {
                Class<?> c;
                try {
                    c = Class.forName(name, false, loader);
                } catch (ClassNotFoundException | LinkageError e) {
                    continue;
                }
                Mod mod = c.getAnnotation(Mod.class);
                if (mod == null) {
                    continue;
                }
                ModInfo info = readInfo(file, mod.value());
                ModContainer container = new ModContainer(info, file, new EventBus(mod.value(), IModBusEvent.class));
                ModList.get().add(container);
                found.add(new Candidate(container, c, subscribers, 0));
                LOGGER.info("Found mod {} ({} {}) in {}", mod.value(), info.getDisplayName(), info.getVersion(), root);
            }
            for (Candidate m : found) {
                mods.add(new Candidate(m.container(), m.modClass(), m.subscribers(), found.size()));
            }
        }
    }

    private static boolean contains(byte[] bytes, byte[] what) {
        outer:
        for (int i = 0; i + what.length <= bytes.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (bytes[i + j] != what[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /** The mod's display name and version from its mods.toml, the version from the manifest when it says so. */
    private static ModInfo readInfo(ModFile file, String modId) {
        String displayName = modId;
        String version = null;
        Path toml = file.findResource("META-INF", "mods.toml");
        if (Files.exists(toml)) {
            try {
                String text = Files.readString(toml);
                for (String section : text.split("\\[\\[")) {
                    if (!section.startsWith("mods]]") || !modId.equals(value(section, "modId"))) {
                        continue;
                    }
                    if (value(section, "displayName") != null) {
                        displayName = value(section, "displayName");
                    }
                    version = value(section, "version");
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (version == null || version.equals("${file.jarVersion}")) {
            version = manifestVersion(file);
        }
        return new ModInfo(modId, displayName, version == null ? "0.0NONE" : version);
    }

    private static String value(String section, String key) {
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(section);
        return m.find() ? m.group(1) : null;
    }

    private static String manifestVersion(ModFile file) {
        Path mf = file.findResource("META-INF", "MANIFEST.MF");
        if (!Files.exists(mf)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(mf)) {
            return new Manifest(in).getMainAttributes().getValue("Implementation-Version");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Constructs each mod with its bus active, then registers its subscriber classes for this side.
     * A mod whose constructor fails is logged and gets no subscribers; a subscriber class that fails
     * to load or register is logged and left out. Both count as loading errors.
     */
    public void constructMods(ClassLoader loader) {
        for (Candidate m : mods) {
            ModContainer c = m.container();
            FMLJavaModLoadingContext.setActive(c);
            try {
                LOGGER.info("Constructing mod {} ({})", c.getModId(), m.modClass().getName());
                c.setMod(m.modClass().getDeclaredConstructor().newInstance());
                injectSubscribers(m, loader);
            } catch (InvocationTargetException e) {
                error("Mod " + c.getModId() + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                error("Mod " + c.getModId() + " cannot be constructed", e);
            } finally {
                FMLJavaModLoadingContext.setActive(null);
            }
        }
    }

    private void injectSubscribers(Candidate m, ClassLoader loader) {
        ModContainer c = m.container();
        int forge = 0;
        int mod = 0;
        for (String name : m.subscribers()) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null) {
                    continue;
                }
                // A subscriber without modid belongs to the mod of its file when the file holds one mod.
                String modId = sub.modid().isEmpty() && m.modsInFile() == 1 ? c.getModId() : sub.modid();
                if (!modId.equals(c.getModId()) || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                    continue;
                }
                Class<?> init = Class.forName(name, true, loader);
                IEventBus bus = sub.bus().bus().get();
                bus.register(init);
                if (sub.bus() == Mod.EventBusSubscriber.Bus.MOD) {
                    mod++;
                } else {
                    forge++;
                }
            } catch (ClassNotFoundException | RuntimeException | LinkageError e) {
                error("Mod " + c.getModId() + ": subscriber class " + name + " failed to load or register", e);
            }
        }
        LOGGER.info("Mod {}: {} subscriber classes on the FORGE bus, {} on its MOD bus ({} side)",
                c.getModId(), forge, mod, FMLEnvironment.dist == Dist.CLIENT ? "client" : "server");
    }

    /**
     * Posts the event on each mod's bus, with that mod active. A listener that throws ends the
     * event for that mod (logged as a loading error); the other mods still get it.
     */
    public void postModBusEvent(Event event) {
        for (Candidate m : mods) {
            FMLJavaModLoadingContext.setActive(m.container());
            try {
                m.container().getEventBus().post(event);
            } catch (RuntimeException | LinkageError e) {
                error("Mod " + m.container().getModId() + " failed on " + name(event), e);
            } finally {
                FMLJavaModLoadingContext.setActive(null);
            }
        }
        LOGGER.info("Posted {} on the mod buses", name(event));
    }

    /** Posts a setup event on the mod buses, then runs the work its listeners queued. */
    public void dispatchSetup(ParallelDispatchEvent event) {
        postModBusEvent(event);
        event.runEnqueuedWork();
    }

    /** Posts RegisterEvent once per registry (the mods' DeferredRegisters fill them), then locks them. */
    public void fireRegistries() {
        List<ForgeRegistry<?>> all = RegistryManager.all();
        for (ForgeRegistry<?> registry : all) {
            postModBusEvent(new RegisterEvent(registry));
            LOGGER.info("Registry {}: {} entries", registry.getRegistryName(), registry.getKeys().size());
        }
        for (ForgeRegistry<?> registry : all) {
            registry.freeze();
        }
    }

    private void error(String message, Throwable cause) {
        errors++;
        LOGGER.error(message, cause);
    }

    /** How many loading errors were logged. */
    public int getErrors() {
        return errors;
    }

    public List<ModContainer> getMods() {
        List<ModContainer> out = new ArrayList<>();
        for (Candidate m : mods) {
            out.add(m.container());
        }
        return out;
    }

    private static String name(Event event) {
        String n = event.getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }
}
