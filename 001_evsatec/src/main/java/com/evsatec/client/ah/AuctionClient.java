/*
 * Keeps the client's copy of the Auction House data sent by the server and passes each incoming
 * message on to an AuctionScreen when one is showing. handleState records the state and the clock
 * offset. When no auction screen is up and the message says open, it clears the cached pages and
 * sell data, sets expectingList and creates a new screen on the requested tab. Page and sell
 * replies are stored and clear expectingList. Notices go to the screen, or else to the local
 * player in green or red. Requests leave through AuctionNetwork, and logging out drops the cached
 * state, sell data and pages.
 */
package com.evsatec.client.ah;

import com.evsatec.ah.AuctionActionC2S;
import com.evsatec.ah.AuctionNetwork;
import com.evsatec.ah.AuctionNoticeS2C;
import com.evsatec.ah.AuctionPageS2C;
import com.evsatec.ah.AuctionSellS2C;
import com.evsatec.ah.AuctionStateS2C;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client cache + network receivers for the Auction House. The screen is disposable UI; its data
 * lives here.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class AuctionClient {

    /**
     * Latest state message: null until the first one arrives, and null again after logging out.
     */
    @Nullable static AuctionStateS2C state;
    /** The latest response per view (0..2). */
    static final AuctionPageS2C[] pages = new AuctionPageS2C[3];
    @Nullable static AuctionSellS2C sell;
    /** Server clock minus local clock, from the most recent state. */
    static long clockOffset;
    /** True between opening a fresh screen and its first page or sell data arriving. */
    static boolean expectingList;

    private AuctionClient() {}

    public static void handleState(AuctionStateS2C msg) {
        state = msg;
        // Example: serverNow 10000 with a local clock of 9700 gives an offset of 300, which
        // serverNow() then adds to local time.
        clockOffset = msg.serverNow - System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof AuctionScreen s) {
            s.onState(msg);
        } else if (msg.open) {
            // Data from any earlier session is wiped before the new screen is built, so it can't
            // show stale pages; expectingList stays true until the first page or sell reply.
            pages[0] = pages[1] = pages[2] = null;
            sell = null;
            expectingList = true;
            // A negative tab from the server is clamped to tab 0.
            mc.m_91152_(new AuctionScreen(msg.tab < 0 ? (byte) 0 : msg.tab));
        }
    }

    public static void handlePage(AuctionPageS2C msg) {
        // Views outside 0..2 are ignored instead of indexing past the array.
        if (msg.view < 0 || msg.view >= pages.length) return;
        pages[msg.view] = msg;
        expectingList = false;
        if (Minecraft.m_91087_().f_91080_ instanceof AuctionScreen s) s.onPage(msg);
    }

    public static void handleSell(AuctionSellS2C msg) {
        sell = msg;
        expectingList = false;
        if (Minecraft.m_91087_().f_91080_ instanceof AuctionScreen s) s.onSell(msg);
    }

    public static void handleNotice(AuctionNoticeS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof AuctionScreen s) {
            s.onNotice(msg.text, msg.ok);
        } else if (mc.f_91074_ != null) {
            // The notice text is coloured green when ok and red otherwise, then passed to the
            // player with true.
            mc.f_91074_.m_5661_(msg.text.m_6881_()
                    .m_130940_(msg.ok ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        }
    }

    /** Server-synchronised epoch millis. */
    static long serverNow() { return System.currentTimeMillis() + clockOffset; }

    /** Ask the server to open the auction menu. */
    public static void requestOpen(byte tab) {
        // Action 0 with zero numbers and an empty string is the open request; only the tab varies.
        AuctionNetwork.sendToServer(new AuctionActionC2S((byte) 0, tab, 0, 0, 0L, ""));
    }

    static void send(AuctionActionC2S msg) { AuctionNetwork.sendToServer(msg); }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        state = null;
        sell = null;
        pages[0] = pages[1] = pages[2] = null;
    }
}
