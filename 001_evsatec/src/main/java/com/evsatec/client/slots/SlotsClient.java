/*
 * Keeps the latest slot-machine state pushed by the server and routes each push. A push goes into
 * an open SlotsScreen, opens a new screen when the push asks for it, or otherwise becomes an
 * action-bar message. Each push also records a clock offset so serverNow() can estimate server
 * time from the local clock. Player actions go out as SlotActionC2S packets, and the stored state
 * is dropped on logout.
 */
package com.evsatec.client.slots;

import com.evsatec.slots.SlotActionC2S;
import com.evsatec.slots.SlotNetwork;
import com.evsatec.slots.SlotStateS2C;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Slot-machine client side: builds/refreshes the {@link SlotsScreen} from {@link SlotStateS2C}
 * and sends {@link SlotActionC2S}.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SlotsClient {
    private SlotsClient() {}

    @Nullable static SlotStateS2C state;
    static long clockOffset; // serverNow - System.currentTimeMillis()

    /** Applies a server push: opens the screen, swaps its state, or just shows a notice. */
    public static void handleState(SlotStateS2C msg) {
        state = msg;
        // Recomputed on every push. Example: serverNow 10000 with a local clock of 9400 gives an
        // offset of 600, so a later local time of 9500 reads as server time 10100.
        clockOffset = msg.serverNow - System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();
        boolean hasNotice = msg.notice != null && !msg.notice.getString().isEmpty();
        if (mc.f_91080_ instanceof SlotsScreen s) {
            // Event value 1 closes an open slots screen instead of updating it; with no screen
            // open, the same event also suppresses the notice below.
            if (msg.event == 1) mc.m_91152_(null);
            else s.onState(msg);
        } else if (msg.open) {
            mc.m_91152_(new SlotsScreen());
        } else if (hasNotice && msg.event != 1 && mc.f_91074_ != null) {
            // The notice is copied before styling, then shown green when noticeOk and red
            // otherwise, as an action-bar message.
            mc.f_91074_.m_5661_(msg.notice.m_6881_().m_130940_(msg.noticeOk
                    ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        }
    }

    static long serverNow() { return System.currentTimeMillis() + clockOffset; }

    public static void requestOpen() {
        // The open request is action byte 0 with parameter -1.
        SlotNetwork.sendToServer(new SlotActionC2S((byte) 0, -1));
    }

    static void send(byte action, int param) {
        SlotNetwork.sendToServer(new SlotActionC2S(action, param));
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing here means a later session never starts from the previous session's state.
        state = null;
    }
}
