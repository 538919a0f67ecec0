// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.net.UnknownHostException;

/**
 * Asks a server for its status. The stand-in opens no connection: every server answers "no
 * reply" (ping -1), and the callback runs as it does after a ping.
 */
public class ServerStatusPinger {
    public void m_105459_(ServerData data, Runnable onPinged) throws UnknownHostException {
        data.f_105366_ = -1L;
        onPinged.run();
    }

    public void m_105453_() {
    }

    public void m_105465_() {
    }
}
