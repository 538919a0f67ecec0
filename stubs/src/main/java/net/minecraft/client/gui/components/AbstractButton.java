// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public void onClick(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_) {
            return false;
        }
        // Unlike the game, which plays the click sound here too, a key press in this stub presses
        // the button silently.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            m_5691_();
            return true;
        }
        return false;
    }

    /** A grey box (lighter when hovered, darker when inactive) with the message centred. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        int a = Math.round(alpha * 255.0F) << 24;
        // Flat filled boxes stand in for the game's button texture.
        int body = !f_93623_ ? 0x303030 : m_198029_() ? 0x7080B0 : 0x606060;
        graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, a | 0x000000);
        graphics.m_280509_(x + 1, y + 1, x + f_93618_ - 1, y + f_93619_ - 1, a | body);
        int color = f_93623_ ? 0xFFFFFF : 0xA0A0A0;
        Minecraft mc = Minecraft.m_91087_();
        graphics.m_280653_(mc.f_91062_, m_6035_(), x + f_93618_ / 2, y + (f_93619_ - 8) / 2, color | a);
    }
}
