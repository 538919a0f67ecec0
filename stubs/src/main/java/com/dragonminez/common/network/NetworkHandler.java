// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.network;

import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The host's network channel and its messages (registered when the class loads). */
public final class NetworkHandler {
    private static final String VERSION = "1";
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("dragonminez", "main"), () -> VERSION, VERSION::equals, VERSION::equals);

    static {
        INSTANCE.messageBuilder(StatsSyncS2C.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StatsSyncS2C::encode)
                .decoder(StatsSyncS2C::new)
                .consumerMainThread(StatsSyncS2C::handle)
                .add();
        INSTANCE.messageBuilder(TriggerAnimationS2C.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TriggerAnimationS2C::encode)
                .decoder(TriggerAnimationS2C::new)
                .consumerMainThread(TriggerAnimationS2C::handle)
                .add();
    }

    private NetworkHandler() {
    }

    /** Sends to every player tracking {@code entity}, and to the entity itself when it is a player. */
    public static <M> void sendToTrackingEntityAndSelf(M message, Entity entity) {
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }
}
