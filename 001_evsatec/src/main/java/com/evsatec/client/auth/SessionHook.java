package com.evsatec.client.auth;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Ties the remembered login sessions of {@link AuthClient} to the client's connections. Installed
 * once at client setup, on the main thread: every new connection starts with a clean prompt state,
 * so the token stored in {@code sessions.json} for that server and player is tried once on it, even
 * when the last connection ended without a logout event.
 */
public final class SessionHook {

    private static boolean installed;

    private SessionHook() {}

    public static void install() {
        if (installed) return;
        installed = true;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                ClientPlayerNetworkEvent.LoggingIn.class, SessionHook::onLoggingIn);
    }

    private static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        AuthClient.reset();
    }
}
