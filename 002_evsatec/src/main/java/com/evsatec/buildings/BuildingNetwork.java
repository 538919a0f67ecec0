/*
 * Creates one SimpleChannel for building and ship messages and registers each message's encoder,
 * decoder and handler on it. Each side advertises PROTOCOL and accepts a peer reporting the same
 * string, the ABSENT version or ACCEPTVANILLA, so a peer without this channel may still connect.
 * register() is guarded by a static flag and assigns message ids in call order. sendToPlayer first
 * checks that the player's connection reports the channel, while sendToServer sends without a
 * check.
 */
package com.evsatec.buildings;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * All building packets go over their own channel.
 */
public final class BuildingNetwork {

    /**
     * Both sides compare this string; changing it makes peers with another version refused unless
     * they report ABSENT or ACCEPTVANILLA.
     */
    private static final String PROTOCOL = "11";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("buildings"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v)
    );

    /**
     * Set by the first register() call; later calls return at once, so no message is registered
     * twice.
     */
    private static boolean registered;

    private BuildingNetwork() { }

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids come from id++ in call order, from ShipSequenceS2C at 0 to ShipOverloadC2S at 16,
        // and both sides must register the same list in the same order; inserting a message
        // earlier shifts every later id.
        int id = 0;
        // consumerMainThread runs each handle on the main game thread rather than the network
        // thread.
        CHANNEL.messageBuilder(ShipSequenceS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipSequenceS2C::encode).decoder(ShipSequenceS2C::new)
                .consumerMainThread(ShipSequenceS2C::handle).add();
        CHANNEL.messageBuilder(BuildingViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BuildingViewS2C::encode).decoder(BuildingViewS2C::new)
                .consumerMainThread(BuildingViewS2C::handle).add();
        // The three player-to-server messages are BuildingActionC2S, ShipControlC2S and, near the
        // end, ShipFlightInputC2S and ShipOverloadC2S, each using PLAY_TO_SERVER.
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
        // Flight: inputs up, state down.
        CHANNEL.messageBuilder(ShipFlightInputC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ShipFlightInputC2S::encode).decoder(ShipFlightInputC2S::new)
                .consumerMainThread(ShipFlightInputC2S::handle).add();
        // Paired with ShipFlightInputC2S above: inputs go to the server, state comes back.
        CHANNEL.messageBuilder(ShipFlightStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipFlightStateS2C::encode).decoder(ShipFlightStateS2C::new)
                .consumerMainThread(ShipFlightStateS2C::handle).add();
        CHANNEL.messageBuilder(ShipHoloS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipHoloS2C::encode).decoder(ShipHoloS2C::new)
                .consumerMainThread(ShipHoloS2C::handle).add();
        CHANNEL.messageBuilder(ShipHitS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipHitS2C::encode).decoder(ShipHitS2C::new)
                .consumerMainThread(ShipHitS2C::handle).add();
        // Overload minigame
        CHANNEL.messageBuilder(ShipOverloadS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShipOverloadS2C::encode).decoder(ShipOverloadS2C::new)
                .consumerMainThread(ShipOverloadS2C::handle).add();
        // The last registration, id 16; the overload minigame uses ids 15 and 16 for its two
        // directions.
        CHANNEL.messageBuilder(ShipOverloadC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ShipOverloadC2S::encode).decoder(ShipOverloadC2S::new)
                .consumerMainThread(ShipOverloadC2S::handle).add();
    }

    public static boolean hasChannel(ServerPlayer player) {
        // A null f_8906_ gives false before its f_9742_ is used, so the check never reaches
        // isRemotePresent without a connection.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object message) {
        // No presence check on this path; the message goes straight to the channel.
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // A player whose connection lacks the channel gets nothing and no error.
        if (!hasChannel(player)) return; // skip clients without this channel
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
