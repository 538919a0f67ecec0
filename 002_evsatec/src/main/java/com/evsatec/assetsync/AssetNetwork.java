/*
 * Sets up the asset-sync channel, registers its three messages (index and chunk going to the
 * client, request going to the server), and holds the size limits that both sides share. register
 * must run before any send, and sendToPlayer skips players whose client lacks the channel.
 */
package com.evsatec.assetsync;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Canal de AssetSync. */
public final class AssetNetwork {
    private static final String PROTOCOL = "2";

    /**
     * Both version checks accept a matching version, an absent channel or vanilla, so players
     * without the mod can still connect; hasChannel then filters them out when sending.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("assets"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v)
    );

    /** Tamaño de chunk de transferencia. */
    public static final int CHUNK = 65536;
    /** Tamaño máximo de un archivo. */
    public static final int MAX_FILE = 64 * 1024 * 1024;
    /** Máx. entradas de índice aceptadas del servidor. */
    public static final int MAX_ENTRIES = 4096;
    /** Máx. claves por petición. */
    public static final int MAX_REQUEST = 512;
    /** Tamaño máximo del JSON del índice tras descomprimir. */
    public static final int MAX_INDEX = 4_000_000;
    /** Tamaño máximo del payload comprimido del índice. */
    public static final int MAX_INDEX_PACKED = 600_000;
    /**
     * Makes every call to register after the first do nothing.
     */
    private static boolean registered = false;

    private AssetNetwork() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids are handed out in order 0, 1, 2, so both sides must register in this same order for
        // each id to map to the same message type.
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

    /** Canal presente en el cliente. */
    public static boolean hasChannel(ServerPlayer player) {
        // A player with no connection yields false instead of throwing.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToPlayer(Object msg, ServerPlayer player) {
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }

    /** true si es un SHA-1 en hexadecimal minúsculo (40 caracteres). */
    public static boolean validSha(String s) {
        // Requires exactly 40 characters, each in 0-9 or a-f, so uppercase hex such as "A" fails.
        if (s == null || s.length() != 40) return false;
        for (int i = 0; i < 40; i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }
}
