// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** host[:port], port 25565 when absent or invalid. */
    public static ServerAddress m_171864_(String text) {
        if (text == null) {
            return new ServerAddress("server.invalid", 25565);
        }
        String s = text.trim();
        int colon = s.lastIndexOf(':');
        if (colon > 0 && s.indexOf(':') == colon) {
            try {
                return new ServerAddress(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1)));
            } catch (NumberFormatException e) {
                // A bad port keeps the host here; the game's parser returns server.invalid:25565
                // for unparsable addresses.
                return new ServerAddress(s.substring(0, colon), 25565);
            }
        }
        return new ServerAddress(s, 25565);
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
