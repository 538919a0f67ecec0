package com.evsatec.client.masters;

import com.dragonminez.client.gui.utilitymenu.ButtonInfo;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Entrada del radial de DMZ (menú de utilidades) que abre la ficha de maestros.
 *
 * <p>Se registra con {@code UtilityMenuScreen.addMenuSlot(IUtilityMenuSlot)}; al elegirla
 * cierra el radial y pide la ficha al servidor.
 */
final class MastersRadialSlot implements IUtilityMenuSlot {

    @Override
    public ButtonInfo render(StatsData statsData) {
        // Both texts are translation keys. statsData is not used.
        return new ButtonInfo(
                Component.m_237115_("evsatec.masters.radial"),
                Component.m_237115_("evsatec.masters.radial.sub"));
    }

    @Override
    public void handle(StatsData statsData, boolean rightClick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        // Closes the radial first. The sheet opens only when the server replies, so no screen is
        // open in between.
        mc.m_91152_(null);
        // El server contesta con el estado y handleState abre la ficha.
        MastersClient.requestOpen("", -1);
    }
}
