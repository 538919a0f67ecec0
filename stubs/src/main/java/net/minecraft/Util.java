// Stand-in for the game (common side): only what the mod calls.
package net.minecraft;

import java.awt.Desktop;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Game utilities: the clock, the worker pools and the platform. */
public class Util {
    /**
     * Capped at seven fixed workers here, while the game uses a fork-join pool of processors minus
     * one, at least one, with a far higher limit.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), threads("Worker-Main-"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(threads("IO-Worker-"));

    private static ThreadFactory threads(String prefix) {
        AtomicInteger n = new AtomicInteger(1);
        return r -> {
            Thread t = new Thread(r, prefix + n.getAndIncrement());
            t.setDaemon(true);
            return t;
        };
    }

    /** getMillis: a monotonic clock in milliseconds */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    /** backgroundExecutor */
    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }

    /** ioPool */
    public static ExecutorService m_183992_() {
        return IO;
    }

    /** getPlatform */
    public static OS m_137581_() {
        // SOLARIS is never returned here, while the game maps solaris and sunos names to it.
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /** openUri(String): hands the address to the desktop browser when there is one */
        public void m_137646_(String uri) {
            try {
                m_137648_(new URI(uri));
            } catch (Exception e) {
                com.mojang.logging.LogUtils.getLogger().error("Couldn't open uri '{}'", uri, e);
            }
        }

        /** openUri(URI) */
        public void m_137648_(URI uri) {
            // Uses java.awt.Desktop or just logs the address, while the game runs a platform
            // command such as open or xdg-open.
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(uri);
                } else {
                    com.mojang.logging.LogUtils.getLogger().info("Open in a browser: {}", uri);
                }
            } catch (Exception e) {
                com.mojang.logging.LogUtils.getLogger().error("Couldn't open uri '{}'", uri, e);
            }
        }
    }
}
