/*
 * Creates the single channel for Guild Planet messages and registers its three message types, each
 * with an encoder, a decoder and a main-thread handler. register must run before anything is sent.
 * sendToServer and sendToPlayer then route messages over that channel, and sendToPlayer first
 * checks hasChannel so that clients without the channel receive nothing.
 */
package com.evsatec.guildplanet;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Guild Planet 네트워크 — 채널 + 등록. */
public final class GpNetwork {

    private static final String PROTOCOL = "1";

    /**
     * Both version checks accept this protocol, a peer where the channel is absent, or the vanilla
     * marker, so connections without this mod are not refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("gplanet"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    private static boolean registered;

    private GpNetwork() {}

    public static void register() {
        // The flag turns repeat calls into no-ops, so no message type is registered twice.
        if (registered) return;
        registered = true;
        int id = 0;
        // Ids follow registration order: action is 0, view is 1 and quests is 2. Both sides must
        // register in this same order.
        CHANNEL.messageBuilder(GpActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GpActionC2S::encode).decoder(GpActionC2S::new)
                .consumerMainThread(GpActionC2S::handle).add();
        CHANNEL.messageBuilder(GpViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GpViewS2C::encode).decoder(GpViewS2C::new)
                .consumerMainThread(GpViewS2C::handle).add();
        CHANNEL.messageBuilder(GpQuestsS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GpQuestsS2C::encode).decoder(GpQuestsS2C::new)
                .consumerMainThread(GpQuestsS2C::handle).add();
    }

    /** 이 플레이어의 클라가 우리 채널을 가졌는지. */
    public static boolean hasChannel(ServerPlayer p) {
        // The connection field is null-checked first, so a player without one counts as lacking
        // the channel.
        return p.f_8906_ != null && CHANNEL.isRemotePresent(p.f_8906_.f_9742_);
    }

    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }

    public static void sendToPlayer(Object msg, ServerPlayer p) {
        if (!hasChannel(p)) return; // 채널 없는 클라이언트엔 보내지 않는다
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
    }
}
