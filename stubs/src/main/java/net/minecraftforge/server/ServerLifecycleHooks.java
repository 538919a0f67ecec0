// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** The running server, if any. */
public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Used by the game when its server starts (the server) and stops (null). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
