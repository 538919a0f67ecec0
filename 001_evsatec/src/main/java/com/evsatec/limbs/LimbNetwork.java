/*
 * Owns the limb-system channel, registers four client-bound messages and one server-bound message,
 * and sends them. Unlike the Ki Weapon channel, it accepts peers that lack the channel. For that
 * reason, every send to a player first checks that the player's connection reports the channel as
 * present. sendToTrackingAndSelf picks recipients by distance and sends through that same
 * per-player check.
 */
package com.evsatec.limbs;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal del sistema de extremidades. Acepta también clientes/servidores sin el canal;
 * solo se envía a quien lo tenga.
 */
public final class LimbNetwork {

    private static final String PROTOCOL = "1";

    /**
     * On both sides the predicate accepts PROTOCOL, the ABSENT version marker or ACCEPTVANILLA;
     * any other version is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("limbs"), () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    private static boolean registered;
    /**
     * Compared in squared form, 160 * 160 = 25600, against m_20280_.
     */
    private static final double VIEW_RADIUS = 160.0;

    private LimbNetwork() {}

    /**
     * Registration order sets the ids: LimbStateS2C 0, LimbSettingsS2C 1, LimbFxS2C 2, LimbAimS2C
     * 3, LimbAimC2S 4. Reordering changes them, so both sides must register in the same order. The
     * flag makes repeated calls do nothing.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        int id = 0;

        CHANNEL.messageBuilder(LimbStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LimbStateS2C::encode)
                .decoder(LimbStateS2C::new)
                .consumerMainThread(LimbStateS2C::handle)
                .add();

        CHANNEL.messageBuilder(LimbSettingsS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LimbSettingsS2C::encode)
                .decoder(LimbSettingsS2C::new)
                .consumerMainThread(LimbSettingsS2C::handle)
                .add();

        CHANNEL.messageBuilder(LimbFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LimbFxS2C::encode)
                .decoder(LimbFxS2C::new)
                .consumerMainThread(LimbFxS2C::handle)
                .add();

        CHANNEL.messageBuilder(LimbAimS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LimbAimS2C::encode)
                .decoder(LimbAimS2C::new)
                .consumerMainThread(LimbAimS2C::handle)
                .add();

        CHANNEL.messageBuilder(LimbAimC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(LimbAimC2S::encode)
                .decoder(LimbAimC2S::new)
                // Corre en el hilo de red: LimbAimC2S.handle marca la hora de llegada y
                // encola por sí mismo lo que toca el mundo.
                .consumerNetworkThread(LimbAimC2S::handle)
                .add();
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // A player is skipped when f_8906_ is null or when its connection does not report this
        // channel.
        if (player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
        }
    }

    public static void sendToTrackingAndSelf(Object message, Entity entity) {
        // If the entity's m_9236_() is not a ServerLevel, nothing is sent.
        if (entity.m_9236_() instanceof ServerLevel level) {
            for (ServerPlayer p : level.m_6907_()) {
                // The entity itself is included when it is one of the listed players; any other
                // player is included when m_20280_ is at most 25600, so one at 30000 is skipped.
                if (p == entity || p.m_20280_(entity) <= VIEW_RADIUS * VIEW_RADIUS) {
                    sendToPlayer(message, p);
                }
            }
        }
    }
}
