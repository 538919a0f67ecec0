package com.evsatec.client.progress;

import com.evsatec.progress.ProgressNetwork;
import com.evsatec.progress.ProgressRequestC2S;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Genkidama = segurar a tecla para carregar. O cliente só transmite o ESTADO
 * da tecla: ao mudar, e reenviado periodicamente enquanto pressionada.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class GenkidamaClient {

    public static final KeyMapping KEY = new KeyMapping("key.evsatec.genkidama",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H, "key.categories.evsatec");

    private static boolean sent;   // último estado transmitido
    private static int ticks;

    private GenkidamaClient() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientPacketListener conn = mc.m_91403_();
        // With no player or connection the state resets, so the next session starts from released.
        if (mc.f_91074_ == null || conn == null) { sent = false; return; }

        // Tecla com tela aberta (inventário etc.) ou jogador morto conta como solta.
        boolean down = KEY.m_90857_() && mc.f_91080_ == null && mc.f_91074_.m_6084_();
        ticks++;
        // Envia ao mudar; reenvia a cada 10 ticks enquanto pressionada.
        if (down != sent || (down && ticks % 10 == 0)) {
            // If the server lacks the channel, sent is not updated, so the change is retried on
            // every tick.
            if (ProgressNetwork.CHANNEL.isRemotePresent(conn.m_104910_())) {
                ProgressNetwork.sendToServer(new ProgressRequestC2S(
                        (byte) 2, down));
                sent = down;
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // After logout nothing is sent, so the next connection starts from released.
        sent = false;
    }
}
