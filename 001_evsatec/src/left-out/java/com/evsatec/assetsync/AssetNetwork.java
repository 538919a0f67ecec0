/*
 * Sets up the asset-sync channel, its three packet types and the size limits those packets read.
 * register must run before any send. The server sends index and chunk packets only to players
 * whose connection reports this channel, and the client answers with request packets. validSha
 * accepts only 40-character lowercase hex strings.
 */
package com.evsatec.assetsync;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Canal de red de assets. */
public final class AssetNetwork {
    private AssetNetwork() {}

    private static final String PROTOCOL = "1";

    /**
     * Both version checks accept protocol "1", an absent channel or the vanilla marker, so a peer
     * without this channel can still connect.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("assets"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    public static final int CHUNK = 64 * 1024;
    public static final int MAX_FILE = 64 * 1024 * 1024;
    public static final int MAX_ENTRIES = 4096;
    public static final int MAX_REQUEST = 512;
    public static final int MAX_INDEX = 400_000;

    /**
     * Guards register so that a second call does not add the same message types again.
     */
    private static boolean registered = false;

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids follow call order (index 0, chunk 1, request 2), so both sides must register the
        // types in this same order.
        int id = 0;
        CHANNEL.messageBuilder(AssetIndexS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AssetIndexS2C::encode).decoder(AssetIndexS2C::new)
                .consumerMainThread(AssetIndexS2C::handle).add();
        CHANNEL.messageBuilder(AssetChunkS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AssetChunkS2C::encode).decoder(AssetChunkS2C::new)
                .consumerMainThread(AssetChunkS2C::handle).add();
        CHANNEL.messageBuilder(AssetRequestC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AssetRequestC2S::encode).decoder(AssetRequestC2S::new)
                .consumerMainThread(AssetRequestC2S::handle).add();
    }

    public static boolean hasChannel(ServerPlayer player) {
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToPlayer(Object packet, ServerPlayer player) {
        // Players whose connection lacks the channel are skipped silently, with no error raised.
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    /**
     * Returns false for null or any length other than 40. Uppercase hex such as 'A' is rejected as
     * well.
     */
    public static boolean validSha(String s) {
        if (s == null || s.length() != 40) return false;
        for (int i = 0; i < 40; i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }
}
