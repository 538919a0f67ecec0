/*
 * Keeps the latest VIP state sent by the server and sends player actions back to it. An incoming
 * state replaces the stored snapshot and resets the clock offset, then either updates an open
 * VipScreen or opens one when the message asks for it. Notices go to the screen's toasts, or else
 * to the player as a coloured message. Outbound helpers pack an action code and one argument into
 * a VipActionC2S for VipNetwork, and the stored state is cleared on logout.
 */
package com.evsatec.client.vip;

import com.evsatec.vip.VipActionC2S;
import com.evsatec.vip.VipNetwork;
import com.evsatec.vip.VipNoticeS2C;
import com.evsatec.vip.VipStateS2C;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** 客户端 VIP 状态与网络收发。 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class VipClient {

    @Nullable static VipStateS2C state;
    /** 服务端时钟相对本地时钟的偏移（serverNow = currentTimeMillis + offset）。 */
    static long clockOffset;

    private VipClient() {}

    // ---------------------------------------------------------------- 入站

    public static void handleState(VipStateS2C msg) {
        state = msg;
        // Each state resets the offset. For example, serverNow 10000 with a local clock of 9400
        // gives 600, so serverNow() later adds 600 to the local time.
        clockOffset = msg.serverNow - System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();
        // An open VipScreen is updated in place rather than replaced, so the reopen request in
        // msg.open is not acted on again.
        if (mc.f_91080_ instanceof VipScreen vs) {
            vs.onState(msg);
        } else if (msg.open) {
            // A negative tab falls back to the first tab, so tab -1 opens tab 0.
            mc.m_91152_(new VipScreen(msg.tab < 0 ? (byte) 0 : msg.tab));
        }
    }

    public static void handleNotice(VipNoticeS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof VipScreen vs) {
            vs.toast(msg.text, msg.ok);
        } else if (mc.f_91074_ != null) {
            // When no VipScreen is shown, the text is tinted light purple on success and red on
            // failure.
            mc.f_91074_.m_5661_(msg.text.m_6881_()
                    .m_130940_(msg.ok ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.RED), true);
        }
    }

    /** 服务端当前毫秒（按时钟偏移估算）。 */
    public static long serverNow() {
        return System.currentTimeMillis() + clockOffset;
    }

    @Nullable
    public static VipStateS2C state() {
        return state;
    }

    // ---------------------------------------------------------------- 出站

    /** 服务端是否装了本模块。 */
    public static boolean serverHasVip() {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        // Before a connection exists the listener is null, so this returns false instead of
        // checking the channel.
        return conn != null && VipNetwork.CHANNEL.isRemotePresent(conn.m_104910_());
    }

    /** 主动拉取一次状态。 */
    public static void requestState() {
        // Only this request checks for the server channel; the other senders below send without
        // checking.
        if (serverHasVip()) {
            VipNetwork.sendToServer(VipActionC2S.of((byte) 1));
        }
    }

    public static void requestOpen(byte tab) {
        VipNetwork.sendToServer(new VipActionC2S((byte) 0, tab, "", VipActionC2S.NONE));
    }

    static void send(byte action) {
        VipNetwork.sendToServer(VipActionC2S.of(action));
    }

    static void send(byte action, int arg) {
        VipNetwork.sendToServer(new VipActionC2S(action, arg, "", VipActionC2S.NONE));
    }

    static void send(byte action, String text) {
        VipNetwork.sendToServer(VipActionC2S.text(action, text));
    }

    static void buy(String shopId, long shownPrice) {
        // The price is clamped into the int range before sending: 5000000000 becomes 2147483647
        // and -5 becomes 0. The shop id travels in the text field.
        VipNetwork.sendToServer(new VipActionC2S((byte) 3,
                (int) Math.max(0, Math.min(Integer.MAX_VALUE, shownPrice)), shopId, VipActionC2S.NONE));
    }

    static void send(byte action, UUID id) {
        VipNetwork.sendToServer(VipActionC2S.player(action, id));
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Dropping the snapshot keeps one server's state from showing after a reconnect.
        // clockOffset is left as it is until the next state arrives.
        state = null;
    }
}
