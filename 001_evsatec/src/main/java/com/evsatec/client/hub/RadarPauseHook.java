package com.evsatec.client.hub;

import com.evsatec.client.auth.AuthClient;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Reemplaza la pausa nativa (Esc in-game) por el Radar. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RadarPauseHook {
    /** Si esta activo, la proxima pausa nativa se deja pasar una vez sin reemplazarla. */
    static boolean bypassOnce;

    private RadarPauseHook() {}

    /**
     * LOWEST priority runs after other listeners, so this sees the screen they settled on.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOpening(ScreenEvent.Opening event) {
        // Exact class match, so subclasses of PauseScreen are left alone.
        if (event.getNewScreen() == null || event.getNewScreen().getClass() != PauseScreen.class) return;
        if (bypassOnce) {
            // Cleared on first use, so only one native pause gets through.
            bypassOnce = false;
            return;
        }
        if (!RadarClientConfig.get().enabled) return; // desactivado: pausa clasica
        Minecraft mc = Minecraft.m_91087_();
        // Solo con jugador, mundo y conexion activos.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91403_() == null) return;
        if (AuthClient.waiting()) return; // las pantallas de auth capturan su propio Esc
        // 292 is passed as the key code to check alongside Esc.
        if (InputConstants.m_84830_(mc.m_91268_().m_85439_(), 292)) return; // F3+Esc: pausa sin menu, no se reemplaza
        // Sin hub en el server el Radar no tiene de donde sacar datos: queda la pausa clasica.
        if (!HubClient.serverHasHub()) return;
        event.setNewScreen(new RadarMenuScreen());
    }
}
