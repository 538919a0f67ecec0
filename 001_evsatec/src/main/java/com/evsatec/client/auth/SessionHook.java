package com.evsatec.client.auth;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Ties the remembered login sessions of {@link AuthClient} to the client's connections. Installed
 * once at client setup, on the main thread:
 * <ul>
 *   <li>every new connection starts with a clean prompt state, so the token stored in
 *       {@code sessions.json} for that server and player is tried once on it, even when the last
 *       connection ended without a logout event;</li>
 *   <li>{@code sessions.json} holds login tokens, so it is kept readable by this OS user only
 *       (where the file system has POSIX permissions), now and after each disconnect.</li>
 * </ul>
 */
public final class SessionHook {

    private static boolean installed;

    private SessionHook() {}

    public static void install() {
        if (installed) return;
        installed = true;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                ClientPlayerNetworkEvent.LoggingIn.class, SessionHook::onLoggingIn);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                ClientPlayerNetworkEvent.LoggingOut.class, SessionHook::onLoggingOut);
        protectTokens();
    }

    private static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        AuthClient.reset();
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // A successful login may have written a new token during the connection.
        protectTokens();
    }

    private static void protectTokens() {
        Path file = GalaxyConfig.root().resolve("sessions.json");
        if (!Files.exists(file) || Files.getFileAttributeView(file, PosixFileAttributeView.class) == null) return;
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            EvsaTec.LOGGER.debug("[DB Galaxy] sessions.json: {}", e.toString());
        }
    }
}
