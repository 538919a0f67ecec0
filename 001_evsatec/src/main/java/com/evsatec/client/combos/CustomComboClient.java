package com.evsatec.client.combos;

import com.evsatec.combos.ComboNetwork;
import com.evsatec.combos.CustomComboC2S;
import com.evsatec.combos.CustomComboNoticeS2C;
import com.evsatec.combos.CustomComboStateS2C;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the custom combo editor: holds the latest server state and opens the
 * editor screen when the server asks for it.
 *
 * <p>The combo channel handshake doubles as the availability check: on a server without
 * the channel nothing is sent.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class CustomComboClient {
    /** Latest snapshot from the server; drives the editor screen. */
    @Nullable
    static CustomComboStateS2C state;

    /** Screen to return to from the editor requested by {@link #requestOpen}, plus when it was requested. */
    @Nullable
    private static Screen pendingParent;
    /**
     * Wall-clock millis of the last requestOpen. handleState reuses pendingParent only if a state
     * arrives under 10,000 ms later. For example, a request at t followed by a state at t+12000
     * opens the editor with no parent.
     */
    private static long pendingAt;

    private CustomComboClient() {
    }

    /** True while connected to a server that answers the combo channel handshake. */
    public static boolean available() {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        return conn != null && ComboNetwork.CHANNEL.isRemotePresent(conn.m_104910_());
    }

    // State / notices from the server

    public static void handleState(CustomComboStateS2C msg) {
        state = msg;
        Minecraft mc = Minecraft.m_91087_();
        // When mc.f_91080_ is already an editor, it takes the new state in place and the open flag
        // is ignored, so an editor is never opened over another editor.
        if (mc.f_91080_ instanceof ComboEditorScreen editor) {
            editor.onState(msg);
            return;
        }
        // The requested parent is only reused within 10s of the request that set it;
        // a later open returns to no screen.
        if (msg.open && mc.f_91074_ != null) {
            Screen parent = System.currentTimeMillis() - pendingAt < 10_000 ? pendingParent : null;
            // Cleared once consumed, so a later open that was not requested cannot pick up a stale
            // parent.
            pendingParent = null;
            mc.m_91152_(new ComboEditorScreen(parent, msg.focus));
        }
    }

    public static void handleNotice(CustomComboNoticeS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ComboEditorScreen editor) {
            editor.toast(msg.text, msg.ok);
        } else if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(msg.text.m_6881_()
                    .m_130940_(msg.ok ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        }
    }

    // Actions

    /**
     * Ask the server to open the editor, returning to {@code parent} afterwards. Shows a
     * notice instead when the server has no combo channel.
     */
    public static void requestOpen(@Nullable Screen parent) {
        Minecraft mc = Minecraft.m_91087_();
        if (!available()) {
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                        Component.m_237115_("evsatec.combos.custom.no_server").m_130940_(ChatFormatting.RED),
                        true);
            }
            return;
        }
        pendingParent = parent;
        // Stamped before sending, so the 10 s window is measured from the request.
        pendingAt = System.currentTimeMillis();
        ComboNetwork.sendToServer(CustomComboC2S.of((byte) 0));
    }

    /**
     * Drops the message silently when the channel is absent, with no notice, unlike requestOpen.
     */
    static void send(CustomComboC2S msg) {
        if (available()) {
            ComboNetwork.sendToServer(msg);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Per-connection state is dropped so the next server starts with no snapshot and no
        // pending parent.
        state = null;
        pendingParent = null;
    }
}
