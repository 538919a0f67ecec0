/*
 * Owns a Forge SimpleChannel for the mining messages and gives other code three ways to send on
 * it. The channel exists from class load, but its message types are added only by register.
 * Register must run on both sides, in the same order, before any send, because each message's id
 * is its position in that sequence. Five message types go from server to client and one,
 * MiningActionC2S, goes from client to server. Each handler runs on the main thread.
 */
package com.evsatec.mining;

import com.evsatec.EvsaTec;
import com.evsatec.mining.net.AsteroidRadarS2C;
import com.evsatec.mining.net.MinerDataS2C;
import com.evsatec.mining.net.MiningActionC2S;
import com.evsatec.mining.net.MiningFxS2C;
import com.evsatec.mining.net.MiningSettingsS2C;
import com.evsatec.mining.net.MiningXpS2C;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mining module's own simple channel.
 *
 * <p>{@code C2S} messages are registered as {@link NetworkDirection#PLAY_TO_SERVER},
 * {@code S2C} messages as {@link NetworkDirection#PLAY_TO_CLIENT}.
 */
public final class MiningNetwork {
    private MiningNetwork() {}

    /**
     * Both acceptance predicates compare the peer's version to this string with equals, so a
     * client and a server connect on this channel only when both report exactly the same value.
     */
    private static final String PROTOCOL = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("mining"), () -> PROTOCOL,
            PROTOCOL::equals, PROTOCOL::equals);

    private static boolean registered = false;

    /** Register mining messages. Idempotent. The channel itself is created at class load. */
    public static void register() {
        if (registered) return;
        registered = true;
        // Ids come from this counter in call order: MinerDataS2C gets 0, MiningXpS2C gets 1, and
        // so on up to AsteroidRadarS2C at 5. Inserting or reordering a message shifts every later
        // id and breaks peers that were built with the old order.
        int i = 0;
        CHANNEL.messageBuilder(MinerDataS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MinerDataS2C::encode).decoder(MinerDataS2C::new)
                .consumerMainThread(MinerDataS2C::handle).add();
        CHANNEL.messageBuilder(MiningXpS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MiningXpS2C::encode).decoder(MiningXpS2C::new)
                .consumerMainThread(MiningXpS2C::handle).add();
        CHANNEL.messageBuilder(MiningSettingsS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MiningSettingsS2C::encode).decoder(MiningSettingsS2C::new)
                .consumerMainThread(MiningSettingsS2C::handle).add();
        CHANNEL.messageBuilder(MiningFxS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MiningFxS2C::encode).decoder(MiningFxS2C::new)
                .consumerMainThread(MiningFxS2C::handle).add();
        CHANNEL.messageBuilder(MiningActionC2S.class, i++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MiningActionC2S::encode).decoder(MiningActionC2S::new)
                .consumerMainThread(MiningActionC2S::handle).add();
        CHANNEL.messageBuilder(AsteroidRadarS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AsteroidRadarS2C::encode).decoder(AsteroidRadarS2C::new)
                .consumerMainThread(AsteroidRadarS2C::handle).add();
    }

    public static void sendToPlayer(Object msg, ServerPlayer p) {
        // Players without a connection yet get nothing.
        if (p.f_8906_ == null) return;
        // PLAYER routes the message to this one player only.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
    }

    /**
     * ALL sends the message to every player connected to the server.
     */
    public static void sendToAll(Object msg) {
        CHANNEL.send(PacketDistributor.ALL.noArg(), msg);
    }

    /**
     * Called from the client; MiningActionC2S is the only type registered for this direction.
     */
    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }
}
