// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

/** The loader's list of loaded mods (name and version), opened from the title screen; closing returns to the parent. */
public class ModListScreen extends Screen {
    private final Screen parentScreen;

    public ModListScreen(Screen parentScreen) {
        super(Component.m_237113_("Mods"));
        this.parentScreen = parentScreen;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280137_(f_96547_, "Mods", f_96543_ / 2, 12, 0xFFFFFF);
        int y = 32;
        for (ModContainer mod : ModList.get().getMods()) {
            graphics.m_280488_(f_96547_, mod.getModInfo().getDisplayName() + "  " + mod.getModInfo().getVersion(), 20, y, 0xFFFFFF);
            y += 12;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parentScreen);
    }
}
