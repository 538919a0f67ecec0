// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Network hooks. The stand-in game runs one client joined to a local server; the player the local
 * server keeps for that client is set here when the client joins (null when it is not joined).
 */
public class NetworkHooks {
    private static volatile ServerPlayer localServerPlayer;

    private NetworkHooks() {
    }

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new PlayMessages.SpawnEntity(entity);
    }

    /** The local server's player for the client; server-bound messages come from it. */
    public static ServerPlayer getLocalServerPlayer() {
        return localServerPlayer;
    }

    public static void setLocalServerPlayer(ServerPlayer player) {
        localServerPlayer = player;
    }
}
