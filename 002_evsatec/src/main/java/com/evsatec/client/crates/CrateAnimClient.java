package com.evsatec.client.crates;

import com.evsatec.crates.CrateAnimS2C;

import net.minecraft.client.Minecraft;

/**
 * Lado cliente de la animación de cajas: valida el paquete y cambia la
 * pantalla.
 */
public final class CrateAnimClient {

    private CrateAnimClient() {}

    public static void play(CrateAnimS2C m) {
        // Una secuencia que no se pueda dibujar se ignora entera antes de
        // tocar la pantalla.
        if (m.symbols.isEmpty() || m.winners.length == 0) return;
        // One winner index outside symbols drops the whole packet.
        for (int w : m.winners) if (w < 0 || w >= m.symbols.size()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player no screen is opened.
        if (mc.f_91074_ == null) return;
        mc.m_91152_(new CrateAnimScreen(m));
    }
}
