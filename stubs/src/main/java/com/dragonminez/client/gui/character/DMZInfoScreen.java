// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.gui.character;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import java.util.List;

/** A host menu that shows a title and lines of text about the local player. */
public abstract class DMZInfoScreen extends Screen {
    protected static final int LINE_HEIGHT = 12;

    protected DMZInfoScreen(Component title) {
        super(title);
    }

    /** The local player's stats, or null. */
    protected static StatsData stats() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
    }

    /** The lines under the title. */
    protected abstract List<Component> lines();

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 20, 0xFFFFFF);
        int y = 44;
        for (Component line : lines()) {
            graphics.m_280653_(f_96547_, line, f_96543_ / 2, y, 0xE0E0E0);
            y += LINE_HEIGHT;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
