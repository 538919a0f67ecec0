/*
 * Sets up the one Forge channel that carries every combo message between client and server, and
 * sends packets out through it. register adds seven message types with sequential discriminators;
 * each is decoded by its buffer constructor and handled on the main thread. sendToPlayer first
 * checks hasChannel, so players whose client lacks the channel are skipped, while sendToServer
 * sends with no such check.
 */
package com.evsatec.combos;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ComboNetwork {

    /**
     * Peers that report a different version are refused by the predicates below, unless the
     * channel is absent or vanilla-accepting on their side.
     */
    private static final String PROTOCOL = "3";

    /**
     * A peer passes if it has the same version, lacks the channel, or accepts vanilla, so a
     * connection can succeed without this channel; for that reason sends to players are guarded.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("combos"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v));

    /**
     * Static guard that turns repeated register calls into no-ops, so no message type is added
     * twice.
     */
    private static boolean registered;

    private ComboNetwork() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // Discriminators follow call order, from 0 for CustomComboC2S to 6 for HeavyFxS2C. Both
        // sides must register in this same order, so new messages belong at the end.
        int id = 0;
        CHANNEL.messageBuilder(CustomComboC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CustomComboC2S::encode).decoder(CustomComboC2S::new)
                .consumerMainThread(CustomComboC2S::handle).add();
        CHANNEL.messageBuilder(CustomComboStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CustomComboStateS2C::encode).decoder(CustomComboStateS2C::new)
                .consumerMainThread(CustomComboStateS2C::handle).add();
        CHANNEL.messageBuilder(CustomComboNoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CustomComboNoticeS2C::encode).decoder(CustomComboNoticeS2C::new)
                .consumerMainThread(CustomComboNoticeS2C::handle).add();
        CHANNEL.messageBuilder(ComboFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ComboFxS2C::encode).decoder(ComboFxS2C::new)
                .consumerMainThread(ComboFxS2C::handle).add();
        CHANNEL.messageBuilder(ArmorComboC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
               .encoder(ArmorComboC2S::encode).decoder(ArmorComboC2S::new)
               .consumerMainThread(ArmorComboC2S::handle).add();
        CHANNEL.messageBuilder(HeavyAttackC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
               .encoder(HeavyAttackC2S::encode).decoder(HeavyAttackC2S::new)
               .consumerMainThread(HeavyAttackC2S::handle).add();
        CHANNEL.messageBuilder(HeavyFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
               .encoder(HeavyFxS2C::encode).decoder(HeavyFxS2C::new)
               .consumerMainThread(HeavyFxS2C::handle).add();
    }

    /**
     * Returns false when player.f_8906_ is null; otherwise asks the channel whether the remote end
     * of that connection registered it.
     */
    public static boolean hasChannel(ServerPlayer player) {
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
