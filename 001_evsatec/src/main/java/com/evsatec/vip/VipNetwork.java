/*
 * Sets up the VIP channel, with one client-to-server action message and three server-to-client
 * messages for state, notices and auras, all handled on the main thread. register must run once
 * before any of them is sent. sendToPlayer checks hasChannel first so players without the channel
 * are skipped, while sendToServer sends with no check.
 */
package com.evsatec.vip;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de paneles genéricos del VIP. Acepta también al otro lado sin el canal
 * (ausente o vanilla), así que no provoca errores de conexión.
 */
public final class VipNetwork {
    /**
     * This protocol is 2, unlike the challenge channel's 1. The predicates also accept ABSENT and
     * ACCEPTVANILLA, so only a remote reporting some other version, such as 1, is refused.
     */
    private static final String PROTOCOL = "2";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("vip"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v)
                    || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v)
                    || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    private static boolean registered;

    private VipNetwork() {}

    public static void register() {
        // A repeat call returns early, so ids are never assigned twice.
        if (registered) return;
        registered = true;
        // Ids come from registration order: VipActionC2S 0, VipStateS2C 1, VipNoticeS2C 2 and
        // VipAurasS2C 3. Inserting or moving a registration shifts every later id, so both sides
        // must keep this order.
        int id = 0;
        CHANNEL.messageBuilder(VipActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(VipActionC2S::encode)
                .decoder(VipActionC2S::new)
                .consumerMainThread(VipActionC2S::handle)
                .add();
        CHANNEL.messageBuilder(VipStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(VipStateS2C::encode)
                .decoder(VipStateS2C::new)
                .consumerMainThread(VipStateS2C::handle)
                .add();
        CHANNEL.messageBuilder(VipNoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(VipNoticeS2C::encode)
                .decoder(VipNoticeS2C::new)
                .consumerMainThread(VipNoticeS2C::handle)
                .add();
        CHANNEL.messageBuilder(VipAurasS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(VipAurasS2C::encode)
                .decoder(VipAurasS2C::new)
                .consumerMainThread(VipAurasS2C::handle)
                .add();
    }

    /** ¿Tiene el jugador este canal abierto (mod instalado y vivo)? */
    public static boolean hasChannel(ServerPlayer player) {
        // A null f_8906_ means the player counts as not having the channel, and isRemotePresent is
        // not called.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Returns without error for players lacking the channel, so callers need not check first.
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
