package com.evsatec.mentor;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mentor feature's own {@code forge:simple} {@link SimpleChannel}: C2S
 * actions plus S2C state and assist messages. Clients without the channel
 * (absent or vanilla) are accepted and simply receive nothing.
 * Registration is idempotent.
 */
public final class MentorNetwork {

    private static final String PROTOCOL = "1";
    /**
     * Both checks accept the same three answers: this PROTOCOL, an absent channel, or vanilla. Any
     * other version is refused. Bumping PROTOCOL cuts off peers still on "1".
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("mentor"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    /** Guards against registering the messages twice. */
    private static boolean registered = false;

    private MentorNetwork() {}

    public static void register() {
        // Later calls return here, so messages keep the ids from the first call.
        if (registered) return;
        registered = true;
        // Ids follow registration order, so both sides must register these messages in the same
        // order. Append new messages at the end so earlier ids stay the same.
        int id = 0;
        CHANNEL.messageBuilder(MentorActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MentorActionC2S::encode)
                .decoder(MentorActionC2S::new)
                .consumerMainThread(MentorActionC2S::handle)
                .add();
        CHANNEL.messageBuilder(MentorStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MentorStateS2C::encode)
                .decoder(MentorStateS2C::new)
                .consumerMainThread(MentorStateS2C::handle)
                .add();
        CHANNEL.messageBuilder(MentorAssistS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MentorAssistS2C::encode)
                .decoder(MentorAssistS2C::new)
                .consumerMainThread(MentorAssistS2C::handle)
                .add();
    }

    /** True iff the player's client registered this channel. {@link #sendToPlayer}
     *  no-ops otherwise. */
    public static boolean hasChannel(ServerPlayer player) {
        // A player with a null f_8906_ counts as lacking the channel.
        return player.f_8906_ != null
                && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    /** S2C → one player, if their client has the channel. */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /** C2S → the current server (client send path). */
    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    /** Sends S2C to every channel-bearing player of {@code level} within
     *  {@code radius} (straight-line distance) of {@code (x, y, z)}. */
    public static void sendNear(Object message, ServerLevel level, double x, double y, double z,
                                double radius) {
        // Squared distances are compared to avoid a square root. Radius 10 gives r2 = 100.
        final double r2 = radius * radius;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20275_(x, y, z) > r2) continue;
            // The distance check runs first, so the channel lookup happens only for players in
            // range.
            if (!hasChannel(p)) continue;
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), message);
        }
    }
}
