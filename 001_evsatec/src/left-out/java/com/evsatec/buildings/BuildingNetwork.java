/*
 * Sets up one Forge SimpleChannel that carries the building and ship messages in both directions,
 * and offers send helpers for each direction. register adds fifteen message types, each with an
 * encoder, a buffer-reading decoder and a handler run on the main thread. Discriminator ids come
 * from call order, so client and server must register the same classes in the same order.
 * Server-to-client traffic goes through sendToPlayer, which first checks through hasChannel that
 * the client has this channel. Client-to-server traffic goes straight through sendToServer.
 */
package com.evsatec.buildings;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Registra o canal de rede dos edifícios do DB Galaxy (S2C da UI +
 * C2S dos botões) e os emissores servidor→cliente.
 */
public final class BuildingNetwork {
    /**
     * Holder of static members only, so it cannot be instantiated.
     */
    private BuildingNetwork() {}

    /**
     * Version string that both sides announce and compare. A peer reporting any other version,
     * other than absent or vanilla, is refused by the predicates below.
     */
    private static final String PROTOCOL = "10";

    /**
     * The client and server predicates are identical: they accept this protocol, a peer without
     * the channel (ABSENT) or a vanilla peer. A client without the mod can therefore still
     * connect, which is why sendToPlayer has to check hasChannel before each send.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("buildings"),
            () -> PROTOCOL,
            protocol -> PROTOCOL.equals(protocol)
                    || NetworkRegistry.ABSENT.version().equals(protocol)
                    || NetworkRegistry.ACCEPTVANILLA.equals(protocol),
            protocol -> PROTOCOL.equals(protocol)
                    || NetworkRegistry.ABSENT.version().equals(protocol)
                    || NetworkRegistry.ACCEPTVANILLA.equals(protocol));

    /**
     * Makes repeated register calls no-ops, so no message class is registered twice on the
     * channel.
     */
    private static boolean registered;

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids follow call order: ShipSequenceS2C gets 0, BuildingViewS2C 1, BuildingActionC2S 2,
        // and so on up to ShipHitS2C at 14. Inserting or moving a registration shifts every later
        // id. Appending at the end keeps the existing ids.
        int id = 0;
        // Same pattern for each message: encode writes the fields, the FriendlyByteBuf constructor
        // reads them back in the same order, and handle runs through consumerMainThread on the
        // receiving side's main thread.
        CHANNEL.messageBuilder(ShipSequenceS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipSequenceS2C::encode).decoder(ShipSequenceS2C::new)
                .consumerMainThread(ShipSequenceS2C::handle).add();
        CHANNEL.messageBuilder(BuildingViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BuildingViewS2C::encode).decoder(BuildingViewS2C::new)
                .consumerMainThread(BuildingViewS2C::handle).add();
        // PLAY_TO_SERVER entries are the ones decoded and handled on the server. All the others
        // here are PLAY_TO_CLIENT.
        CHANNEL.messageBuilder(BuildingActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BuildingActionC2S::encode).decoder(BuildingActionC2S::new)
                .consumerMainThread(BuildingActionC2S::handle).add();
        CHANNEL.messageBuilder(ShipFlightS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipFlightS2C::encode).decoder(ShipFlightS2C::new)
                .consumerMainThread(ShipFlightS2C::handle).add();
        CHANNEL.messageBuilder(ShipControlC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ShipControlC2S::encode).decoder(ShipControlC2S::new)
                .consumerMainThread(ShipControlC2S::handle).add();
        CHANNEL.messageBuilder(ShipControlS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipControlS2C::encode).decoder(ShipControlS2C::new)
                .consumerMainThread(ShipControlS2C::handle).add();
        CHANNEL.messageBuilder(ShipMeshS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipMeshS2C::encode).decoder(ShipMeshS2C::new)
                .consumerMainThread(ShipMeshS2C::handle).add();
        CHANNEL.messageBuilder(ShipGuideS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipGuideS2C::encode).decoder(ShipGuideS2C::new)
                .consumerMainThread(ShipGuideS2C::handle).add();
        CHANNEL.messageBuilder(ShipContextS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipContextS2C::encode).decoder(ShipContextS2C::new)
                .consumerMainThread(ShipContextS2C::handle).add();
        CHANNEL.messageBuilder(ShipVisualS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipVisualS2C::encode).decoder(ShipVisualS2C::new)
                .consumerMainThread(ShipVisualS2C::handle).add();
        CHANNEL.messageBuilder(ShipWeaponS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipWeaponS2C::encode).decoder(ShipWeaponS2C::new)
                .consumerMainThread(ShipWeaponS2C::handle).add();
        CHANNEL.messageBuilder(ShipFlightInputC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ShipFlightInputC2S::encode).decoder(ShipFlightInputC2S::new)
                .consumerMainThread(ShipFlightInputC2S::handle).add();
        CHANNEL.messageBuilder(ShipFlightStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipFlightStateS2C::encode).decoder(ShipFlightStateS2C::new)
                .consumerMainThread(ShipFlightStateS2C::handle).add();
        CHANNEL.messageBuilder(ShipHoloS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipHoloS2C::encode).decoder(ShipHoloS2C::new)
                .consumerMainThread(ShipHoloS2C::handle).add();
        CHANNEL.messageBuilder(ShipHitS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipHitS2C::encode).decoder(ShipHitS2C::new)
                .consumerMainThread(ShipHitS2C::handle).add();
    }

    /** O cliente tem o mod? Caso contrário um packet aborta a conexão. */
    public static boolean hasChannel(ServerPlayer player) {
        // The null check comes first so that a player whose field is unset yields false instead of
        // throwing. Only then is the channel asked whether the remote side registered it.
        return player.f_8906_ != null
                && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object msg) {
        // Unlike sendToPlayer, this does no presence check before sending.
        CHANNEL.sendToServer(msg);
    }

    /**
     * Envia {@code msg} para {@code player}. Ignora silenciosamente
     * quem não tem o canal do mod — vanilla-safe.
     */
    public static void sendToPlayer(Object msg, ServerPlayer player) {
        // Returns quietly, with no log and no error, so callers can broadcast to mixed modded and
        // vanilla players without filtering them first.
        if (!hasChannel(player)) return;
        // PLAYER distribution targets only this one player's connection.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }
}
