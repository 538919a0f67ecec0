/*
 * Sets up the network channel for the slots module, registers its two messages and sends them,
 * skipping players whose client lacks the channel. register must run before any send. Both sides
 * must also register in the same order, since that order sets the message ids.
 */
package com.evsatec.slots;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de red del modulo de slots.
 */
public final class SlotNetwork {

    private static final String PROTOCOL = "1";

    // Acepta tambien al otro lado cuando no tiene el canal o es vanilla.
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("slots"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v)
    );

    /**
     * Guard so that repeated calls to register add nothing a second time.
     */
    private static boolean registered;

    private SlotNetwork() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Ids come from this counter in call order: the action message gets 0 and the state
        // message gets 1, so reordering the blocks changes the ids.
        int id = 0;
        CHANNEL.messageBuilder(SlotActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SlotActionC2S::encode)
                .decoder(SlotActionC2S::new)
                .consumerMainThread(SlotActionC2S::handle)
                .add();
        CHANNEL.messageBuilder(SlotStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SlotStateS2C::encode)
                .decoder(SlotStateS2C::new)
                .consumerMainThread(SlotStateS2C::handle)
                .add();
    }

    /**
     * Si el cliente del jugador tiene este canal. A un jugador sin el canal no
     * se le manda nada.
     */
    public static boolean hasChannel(ServerPlayer player) {
        // Returns false while the player's f_8906_ field is still null, so no presence check is
        // made before it is set.
        return player.f_8906_ != null
                && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // A player without the channel gets nothing, and the message is dropped without an error.
        if (!hasChannel(player)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
