/*
 * Owns the one fight channel and the helpers that send its messages. register gives each message
 * class a numeric id in call order, along with its direction, encoder, decoder and handler, and
 * has to run before those messages are sent. The server-to-player helpers check hasChannel first,
 * so players whose clients lack the channel are skipped. sendNear picks players by comparing
 * distance against the squared radius.
 */
package com.evsatec.fight;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.jetbrains.annotations.Nullable;

public final class FightNetwork {
    private static final String PROTOCOL = "1";

    /**
     * Both version checks also accept an absent channel and the vanilla marker, so a peer without
     * this channel can still connect; that is why sends to players go through hasChannel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("fight"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    /**
     * Set by the first register call; later calls return at once, so no class is registered twice.
     */
    private static boolean registered;

    private FightNetwork() {}

    /** Idempotent; the registration order fixes the packet ids on both sides. */
    public static void register() {
        if (registered) return;
        registered = true;
        // Ids count up from 0 in the order below, so both sides must run the same list in the same
        // order; adding new messages at the end keeps the earlier ids unchanged.
        int id = 0;
        CHANNEL.messageBuilder(RuptureS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RuptureS2C::encode).decoder(RuptureS2C::new).consumerMainThread(RuptureS2C::handle).add();
        CHANNEL.messageBuilder(ImpactFrameS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ImpactFrameS2C::encode).decoder(ImpactFrameS2C::new).consumerMainThread(ImpactFrameS2C::handle).add();
        CHANNEL.messageBuilder(CineRoutineS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CineRoutineS2C::encode).decoder(CineRoutineS2C::new).consumerMainThread(CineRoutineS2C::handle).add();
        CHANNEL.messageBuilder(CineChoiceC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CineChoiceC2S::encode).decoder(CineChoiceC2S::new).consumerMainThread(CineChoiceC2S::handle).add();
        CHANNEL.messageBuilder(CineFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CineFxS2C::encode).decoder(CineFxS2C::new).consumerMainThread(CineFxS2C::handle).add();
        CHANNEL.messageBuilder(MeleeComboS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MeleeComboS2C::encode).decoder(MeleeComboS2C::new).consumerMainThread(MeleeComboS2C::handle).add();
        CHANNEL.messageBuilder(MeleeListC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MeleeListC2S::encode).decoder(MeleeListC2S::new).consumerMainThread(MeleeListC2S::handle).add();
        CHANNEL.messageBuilder(MeleeListS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MeleeListS2C::encode).decoder(MeleeListS2C::new).consumerMainThread(MeleeListS2C::handle).add();
        // handled on the network thread
        CHANNEL.messageBuilder(RuptureInputC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RuptureInputC2S::encode).decoder(RuptureInputC2S::new).consumerNetworkThread(RuptureInputC2S::handle).add();
        CHANNEL.messageBuilder(KiLinkC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(KiLinkC2S::encode).decoder(KiLinkC2S::new).consumerMainThread(KiLinkC2S::handle).add();
        CHANNEL.messageBuilder(KiLinkS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(KiLinkS2C::encode).decoder(KiLinkS2C::new).consumerMainThread(KiLinkS2C::handle).add();
        CHANNEL.messageBuilder(ComboCinemaS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ComboCinemaS2C::encode).decoder(ComboCinemaS2C::new).consumerMainThread(ComboCinemaS2C::handle).add();
        CHANNEL.messageBuilder(FinalBlowS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FinalBlowS2C::encode).decoder(FinalBlowS2C::new).consumerMainThread(FinalBlowS2C::handle).add();
        CHANNEL.messageBuilder(TeamComboS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TeamComboS2C::encode).decoder(TeamComboS2C::new).consumerMainThread(TeamComboS2C::handle).add();
    }

    /** True if the player's client has this channel — safe to send them S2C. */
    public static boolean hasChannel(ServerPlayer player) {
        // False when f_8906_ is null; otherwise true only if CHANNEL reports itself present on the
        // remote end of f_8906_.f_9742_.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // A player without the channel is skipped silently, and the caller gets no sign that
        // nothing was sent.
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /** Deliver `message` to players within 96 blocks of the entity, and to the entity itself if it's a player. */
    public static void sendToTrackingAndSelf(Object message, Entity entity) {
        // If the entity's level is not a ServerLevel, the call does nothing.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        // The entity is passed as self, so if it is a player it gets the message even when it is
        // beyond 96 blocks of that point.
        sendNear(message, level, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 96.0D, entity);
    }

    public static void sendNear(Object message, ServerLevel level, double x, double y, double z, double radius, @Nullable Entity self) {
        // m_20275_ is compared against the radius squared, so no square root is needed: radius 96
        // gives 9216, and a value of 10000 for a player is over it, so that player is skipped.
        double r2 = radius * radius;
        for (ServerPlayer p : level.m_6907_()) {
            // self bypasses the distance test but still has to pass hasChannel; a null self
            // matches no player, so then distance alone decides.
            if (p != self && p.m_20275_(x, y, z) > r2) continue;
            if (!hasChannel(p)) continue;
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), message);
        }
    }
}
