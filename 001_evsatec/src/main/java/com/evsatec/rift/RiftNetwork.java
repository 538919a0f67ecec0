/*
 * Sets up the network channel for rift portal messages and sends them to single players. The
 * channel is created when the class loads, but the message type is registered only through
 * register(), which Setup queues during common setup. Client and server accept each other only
 * when both report exactly the PROTOCOL string.
 */
package com.evsatec.rift;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RiftNetwork {
    private static final String PROTOCOL = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(EvsaTec.id("rift"), () -> PROTOCOL,
            protocol -> PROTOCOL.equals(protocol), protocol -> PROTOCOL.equals(protocol));
    /**
     * Guards register() so that a second call adds nothing; the method is synchronized so the
     * check and the set happen together.
     */
    private static boolean registered;

    private RiftNetwork() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Message ids are handed out in registration order starting at 0, so both sides must
        // register the same types in the same order.
        int id = 0;
        CHANNEL.messageBuilder(RiftPortalS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(RiftPortalS2C::encode)
                .decoder(RiftPortalS2C::new).consumerMainThread(RiftPortalS2C::handle).add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Sends nothing when there is no player or when its f_8906_ field is null.
        if (player == null || player.f_8906_ == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    @Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // Queued work rather than a direct call, so registration runs later on the thread that
            // drains the setup queue.
            event.enqueueWork(RiftNetwork::register);
        }
    }
}
