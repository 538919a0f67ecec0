package com.evsatec.masters;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Single shared SimpleChannel and central packet registrar for the masters system.
 */
public final class MastersNetwork {

    /**
     * Peers must report this exact value unless they fall under the sentinels below.
     */
    private static final String PROTOCOL = "1";

    /**
     * Version matcher: accepts our protocol ("1") explicitly, plus the ACCEPTVANILLA and ABSENT
     * sentinels.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("masters"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    /**
     * Guards against double registration, which would reuse the channel's message ids.
     */
    private static boolean registered = false;

    private MastersNetwork() {}

    /**
     * Register every packet. Repeated calls do nothing.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        // Ids follow registration order, and both sides must agree. Inserting or reordering a
        // message shifts every later id.
        int id = 0;
        CHANNEL.messageBuilder(MasterActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MasterActionC2S::encode).decoder(MasterActionC2S::new)
                .consumerMainThread(MasterActionC2S::handle).add();
        CHANNEL.messageBuilder(MasterKeyC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MasterKeyC2S::encode).decoder(MasterKeyC2S::new)
                .consumerMainThread(MasterKeyC2S::handle).add();
        CHANNEL.messageBuilder(MasterStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MasterStateS2C::encode).decoder(MasterStateS2C::new)
                .consumerMainThread(MasterStateS2C::handle).add();
        CHANNEL.messageBuilder(MasterHudS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MasterHudS2C::encode).decoder(MasterHudS2C::new)
                .consumerMainThread(MasterHudS2C::handle).add();
        CHANNEL.messageBuilder(MasterFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MasterFxS2C::encode).decoder(MasterFxS2C::new)
                .consumerMainThread(MasterFxS2C::handle).add();
        CHANNEL.messageBuilder(AbilityAdminC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AbilityAdminC2S::encode).decoder(AbilityAdminC2S::new)
                .consumerMainThread(AbilityAdminC2S::handle).add();
        CHANNEL.messageBuilder(AbilityAdminS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AbilityAdminS2C::encode).decoder(AbilityAdminS2C::new)
                .consumerMainThread(AbilityAdminS2C::handle).add();
    }

    /**
     * {@code true} if the player's client has this channel present.
     */
    public static boolean hasChannel(ServerPlayer player) {
        // Returns false when f_8906_ is null rather than asking the channel.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    /** Send to server: use from client-only code paths (e.g. key-press handlers). */
    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    /** Send to one player, gated on {@link #hasChannel}. */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Players whose client lacks the channel are skipped without error.
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /** Send to viewers within 96 blocks of {@code entity}, including the entity itself. */
    public static void sendToTrackingAndSelf(Object message, Entity entity) {
        // Does nothing unless the entity is in a ServerLevel.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        sendNear(message, level, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 96, entity);
    }

    /**
     * Per-recipient gated broadcast. Iterates the level's players once and sends to every
     * player with the channel within {@code radius}; {@code self} receives it regardless of
     * distance.
     */
    public static void sendNear(Object message, ServerLevel level,
                                double x, double y, double z, double radius,
                                @org.jetbrains.annotations.Nullable net.minecraft.world.entity.Entity self) {
        // Squared distances avoid a square root; a radius of 96 compares against 9216.
        double r2 = radius * radius;
        for (ServerPlayer p : level.m_6907_()) {
            // self skips only the distance test; it still needs the channel to receive anything.
            if (p != self && p.m_20275_(x, y, z) > r2) continue;
            if (!hasChannel(p)) continue;
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), message);
        }
    }
}
