package com.evsatec.client.guild;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge-bus client events — currently just the logout reset of the cached
 * guild view.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class GuildClientEvents {

    private GuildClientEvents() {
    }

    /**
     * Drop the cached view and item icons when leaving the server.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Nulls the cached view and empties the icon cache; viewAt keeps its old value until the
        // next view arrives.
        GuildOpsClient.reset();
    }
}
