/*
 * Owns the auction house channel. register adds one client-to-server action message and four
 * server-to-client messages (state, page, sell options, notice), and each message is decoded and
 * then handled on the main thread. Server code sends through sendToPlayer, which checks hasChannel
 * first so players without the channel are skipped, while clients use sendToServer. clip is a
 * shared helper that the messages use to bound strings before they write them.
 */
package com.evsatec.ah;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Red propia de la Casa de Subastas (estado, sección del panel, confirmaciones,
 * listados de venta). Vive en su propio SimpleChannel.
 */
public final class AuctionNetwork {

    private static final String PROTOCOL = "1";
    /**
     * Both version predicates accept this protocol, an absent channel and the vanilla-accepting
     * marker, so a connection where one side lacks the channel is not refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("ah"), () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    /**
     * Prevents a second register call from adding the same five messages again under new ids.
     */
    private static boolean registered;

    private AuctionNetwork() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids follow call order from 0, so both sides must register these five messages in this
        // exact order; inserting one in the middle shifts every later id.
        int id = 0;
        CHANNEL.messageBuilder(AuctionActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AuctionActionC2S::encode).decoder(AuctionActionC2S::new)
                .consumerMainThread(AuctionActionC2S::handle).add();
        CHANNEL.messageBuilder(AuctionStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AuctionStateS2C::encode).decoder(AuctionStateS2C::new)
                .consumerMainThread(AuctionStateS2C::handle).add();
        CHANNEL.messageBuilder(AuctionPageS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AuctionPageS2C::encode).decoder(AuctionPageS2C::new)
                .consumerMainThread(AuctionPageS2C::handle).add();
        CHANNEL.messageBuilder(AuctionSellS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AuctionSellS2C::encode).decoder(AuctionSellS2C::new)
                .consumerMainThread(AuctionSellS2C::handle).add();
        CHANNEL.messageBuilder(AuctionNoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AuctionNoticeS2C::encode).decoder(AuctionNoticeS2C::new)
                .consumerMainThread(AuctionNoticeS2C::handle).add();
    }

    /** El jugador maneja el mod en cliente (anuncia el canal en el handshake). */
    public static boolean hasChannel(ServerPlayer player) {
        // Returns false when the player's f_8906_ field is null, so sendToPlayer sends nothing in
        // that case.
        return player.f_8906_ != null
                && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    /** No-op si el jugador no anuncia el canal (no lo puede procesar). */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Returns empty text for null and otherwise the first max characters; for example,
     * clip("abcdef", 4) gives "abcd".
     */
    public static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }
}
