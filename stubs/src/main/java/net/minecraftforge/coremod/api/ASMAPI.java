// Stand-in for the mod loader's coremod service: the helper its coremod scripts call.
package net.minecraftforge.coremod.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public final class ASMAPI {
    private static final Logger LOG = LoggerFactory.getLogger("coremod");

    private ASMAPI() {}

    /** Logs a coremod's line at {@code level} ("INFO", "WARN", "ERROR", "DEBUG"), its {} filled from {@code args}. */
    public static void log(String level, String message, Object... args) {
        LOG.atLevel(Level.valueOf(level)).log(message, args);
    }
}
