// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.gui;

import com.dragonminez.client.gui.utilitymenu.ButtonInfo;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's utility menu: its entries sit on a circle around the screen centre; clicking one
 * runs it (left or right click). Other mods add entries with {@link #addMenuSlot}.
 */
public class UtilityMenuScreen extends Screen {
    private static final List<IUtilityMenuSlot> SLOTS = new ArrayList<>();
    private static final int RADIUS = 70;
    private static final int HIT_RADIUS = 30;

    public UtilityMenuScreen() {
        super(Component.m_237115_("gui.dragonminez.utility_menu"));
    }

    /** Adds an entry at the end of the menu. */
    public static void addMenuSlot(IUtilityMenuSlot slot) {
        SLOTS.add(slot);
    }

    private static StatsData stats() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
    }

    private int slotX(int i) {
        return f_96543_ / 2 + (int) Math.round(RADIUS * Math.sin(2 * Math.PI * i / SLOTS.size()));
    }

    private int slotY(int i) {
        return f_96544_ / 2 - (int) Math.round(RADIUS * Math.cos(2 * Math.PI * i / SLOTS.size()));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        StatsData data = stats();
        for (int i = 0; i < SLOTS.size(); i++) {
            ButtonInfo info = SLOTS.get(i).render(data);
            if (info == null) continue;
            int x = slotX(i), y = slotY(i);
            graphics.m_280653_(f_96547_, info.getTitle(), x, y - 6, 0xFFFFFF);
            if (info.getSubtitle() != null) graphics.m_280653_(f_96547_, info.getSubtitle(), x, y + 6, 0xA0A0A0);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (int i = 0; i < SLOTS.size(); i++) {
            double dx = mouseX - slotX(i), dy = mouseY - slotY(i);
            if (dx * dx + dy * dy <= HIT_RADIUS * HIT_RADIUS) {
                SLOTS.get(i).handle(stats(), button == 1);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
