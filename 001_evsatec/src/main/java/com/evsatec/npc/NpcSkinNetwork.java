/*
 * Sets up one channel with two packets: a client request for a skin by hash, and the server reply
 * carrying the PNG. register must run before either packet is used, and a flag makes any repeat
 * call do nothing. Sends to a player are dropped unless that player's connection reports this
 * channel, so clients without it get no skin packets.
 */
package com.evsatec.npc;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Dedicated channel for NPC skin requests and transfers. */
public final class NpcSkinNetwork {

    private static final String PROTOCOL = "1";
    /**
     * Both directions accept a peer with the same protocol, with no such channel, or vanilla, so a
     * missing channel never blocks the connection; hasChannel then filters each player.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("npc_skin"), () -> PROTOCOL,
            version -> PROTOCOL.equals(version)
                    || NetworkRegistry.ABSENT.version().equals(version)
                    || NetworkRegistry.ACCEPTVANILLA.equals(version),
            version -> PROTOCOL.equals(version)
                    || NetworkRegistry.ABSENT.version().equals(version)
                    || NetworkRegistry.ACCEPTVANILLA.equals(version));
    private static boolean registered;

    private NpcSkinNetwork() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids follow registration order, with the request as 0 and the data as 1, and both sides
        // must agree on them.
        int id = 0;
        CHANNEL.messageBuilder(NpcSkinRequestC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(NpcSkinRequestC2S::encode)
                .decoder(NpcSkinRequestC2S::new)
                .consumerMainThread(NpcSkinRequestC2S::handle)
                .add();
        CHANNEL.messageBuilder(NpcSkinDataS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NpcSkinDataS2C::encode)
                .decoder(NpcSkinDataS2C::new)
                .consumerMainThread(NpcSkinDataS2C::handle)
                .add();
    }

    public static boolean hasChannel(ServerPlayer player) {
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
