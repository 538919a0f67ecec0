package com.evsatec.client.hub;

import com.evsatec.hub.HubNetwork;
import com.evsatec.hub.HubRequestC2S;
import com.evsatec.hub.HubSummaryS2C;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the hub: the latest server summary and when it arrived.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class HubClient {

    /** Last server push; null until one arrives and again after logging out. */
    @Nullable
    static HubSummaryS2C summary;
    /** When {@link #summary} arrived. */
    static long summaryAt;

    private HubClient() {}

    public static void handleSummary(HubSummaryS2C msg) {
        // The summary and its timestamp are always set together, so the age is now minus summaryAt
        // in wall-clock milliseconds.
        summary = msg;
        summaryAt = System.currentTimeMillis();
    }

    /** Whether the connected server has the hub channel at all. */
    static boolean serverHasHub() {
        Minecraft mc = Minecraft.m_91087_();
        // With no connection this is false, so request() sends nothing.
        return mc.m_91403_() != null && HubNetwork.CHANNEL.isRemotePresent(mc.m_91403_().m_104910_());
    }

    /** Ask the server for a fresh summary, if it has the hub channel. */
    static void request() {
        // A server without the hub channel is never sent the packet.
        if (serverHasHub()) {
            HubNetwork.sendToServer(new HubRequestC2S((byte) 0));
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both fields are cleared so a summary from one server is not carried to the next.
        summary = null;
        summaryAt = 0L;
    }
}
