/*
 * Creates the armor module's network channel and registers its three message types: one
 * client-to-server and two server-to-client. Each type is registered with an encoder, a decoder
 * and a handler that runs on the main thread. `register` must run before any message is sent, and
 * `sendToPlayer` skips players whose `f_8906_` is null.
 */
package com.evsatec.armor;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de red del módulo de armaduras y registro de sus mensajes. Cliente y
 * servidor deben tener la misma versión de protocolo.
 */
public final class ArmorNetwork {

    private static final String PROTOCOL = "1";
    /**
     * Both acceptance checks require the exact string in `PROTOCOL`, so a peer that reports any
     * other version is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("armor"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version));

    private static boolean registered;

    private ArmorNetwork() {
    }

    public static void register() {
        // The flag makes repeated calls do nothing instead of registering the same messages again.
        if (registered) return;
        registered = true;
        // Ids come from registration order (table 0, C2S 1, S2C 2), so both sides must register in
        // this same order.
        int id = 0;
        CHANNEL.messageBuilder(ArmorTableS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ArmorTableS2C::encode)
                .decoder(ArmorTableS2C::new)
                .consumerMainThread(ArmorTableS2C::handle)
                .add();
        CHANNEL.messageBuilder(ArmorMenuC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ArmorMenuC2S::encode)
                .decoder(ArmorMenuC2S::new)
                .consumerMainThread(ArmorMenuC2S::handle)
                .add();
        CHANNEL.messageBuilder(ArmorMenuS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ArmorMenuS2C::encode)
                .decoder(ArmorMenuS2C::new)
                .consumerMainThread(ArmorMenuS2C::handle)
                .add();
    }

    /** Envía al jugador si tiene conexión (no-op si no). */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        if (player.f_8906_ == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
