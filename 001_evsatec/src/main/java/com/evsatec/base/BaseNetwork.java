/*
 * Sets up the single Forge channel for public bases. It carries one client-to-server action
 * message and three server-to-client messages: view, notice and raid. register must run before
 * anything is sent. It gives the messages ids in call order, so both sides must register them in
 * the same sequence. A peer whose protocol string differs from "1" is refused.
 */
package com.evsatec.base;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de red de las bases publicas.
 */
public final class BaseNetwork {

    private BaseNetwork() { }

    private static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("base"), () -> PROTOCOL,
            PROTOCOL::equals, PROTOCOL::equals);

    /**
     * Makes repeated calls to register return at once, so no message type is added to the channel
     * twice.
     */
    private static boolean registered;

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids follow call order: BaseActionC2S 0, BaseViewS2C 1, BaseNoticeS2C 2, BaseRaidS2C 3.
        // Reordering these calls changes the wire ids.
        int id = 0;
        // consumerMainThread runs each handle on the game's main thread instead of the network
        // thread.
        CHANNEL.messageBuilder(BaseActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BaseActionC2S::encode).decoder(BaseActionC2S::new)
                .consumerMainThread(BaseActionC2S::handle).add();
        CHANNEL.messageBuilder(BaseViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BaseViewS2C::encode).decoder(BaseViewS2C::new)
                .consumerMainThread(BaseViewS2C::handle).add();
        CHANNEL.messageBuilder(BaseNoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BaseNoticeS2C::encode).decoder(BaseNoticeS2C::new)
                .consumerMainThread(BaseNoticeS2C::handle).add();
        CHANNEL.messageBuilder(BaseRaidS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BaseRaidS2C::encode).decoder(BaseRaidS2C::new)
                .consumerMainThread(BaseRaidS2C::handle).add();
    }

    /** Empuja un mensaje a un jugador — no-op si no tiene conexion. */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        // A null connection field means there is nowhere to send, so the method returns without
        // touching the channel.
        if (player.f_8906_ == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
