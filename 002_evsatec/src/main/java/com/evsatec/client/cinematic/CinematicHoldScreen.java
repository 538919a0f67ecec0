/*
 * An empty-titled screen that draws nothing and stands in front of the game during a station
 * cinematic; each tick it closes itself once StationCinematic no longer wants it, and pressing any
 * of six option key mappings cuts the cinematic and closes it.
 */
package com.evsatec.client.cinematic;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CinematicHoldScreen extends Screen {
    public CinematicHoldScreen() {
        super(Component.m_237119_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        // Closing only while this is still the current screen keeps a later tick from closing
        // whatever screen replaced this one.
        if (!StationCinematic.wantsHoldScreen() && this.f_96541_ != null && this.f_96541_.f_91080_ == this) {
            this.f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        Options options = this.f_96541_ == null ? null : this.f_96541_.f_91066_;
        // Any other key falls through to the base screen's handling.
        if (options != null && (options.f_92085_.m_90832_(keyCode, scanCode)
                || options.f_92087_.m_90832_(keyCode, scanCode)
                || options.f_92086_.m_90832_(keyCode, scanCode)
                || options.f_92088_.m_90832_(keyCode, scanCode)
                || options.f_92089_.m_90832_(keyCode, scanCode)
                || options.f_92092_.m_90832_(keyCode, scanCode))) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Cutting first means every close of this screen also stops the cinematic.
        StationCinematic.cut();
        if (this.f_96541_ != null && this.f_96541_.f_91080_ == this) {
            this.f_96541_.m_91152_(null);
        }
    }
}
