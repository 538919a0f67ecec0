package com.evsatec.kick;

import com.evsatec.EvsaTec;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The kick channel: the kick request up (KickC2S) and its effects down (KickFxS2C). Also accepts
 * peers without the channel, so a client or server without the kick module can still connect.
 */
public final class KickNetwork {

    private static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("kick"), () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    /**
     * Keeps a second register() call from registering the messages again.
     */
    private static boolean registered;

    private KickNetwork() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids follow registration order on both sides; new messages go at the end.
        int id = 0;
        CHANNEL.messageBuilder(KickC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(KickC2S::encode).decoder(KickC2S::new).consumerMainThread(KickC2S::handle).add();
        CHANNEL.messageBuilder(KickFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(KickFxS2C::encode).decoder(KickFxS2C::new).consumerMainThread(KickFxS2C::handle).add();
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
