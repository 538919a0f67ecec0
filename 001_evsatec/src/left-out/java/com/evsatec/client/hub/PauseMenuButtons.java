/*
 * Adds the VIP and Missions banners from `MenuBanners` to the vanilla pause screen after it
 * initialises, stacking them down the left edge. Each banner is an `AbstractButton` whose render,
 * click and tooltip delegate to `MenuBanners`, with a flag choosing which banner it is.
 */
package com.evsatec.client.hub;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Эффектные рамочные баннеры «VIP» и «Миссии» на экране паузы. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class PauseMenuButtons {

    private PauseMenuButtons() {}

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        // The exact class test skips subclasses and other screens. An empty widget list and a
        // missing player or connection also skip the banners.
        if (event.getScreen().getClass() != PauseScreen.class) return;
        if (event.getListenersList().isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.m_91403_() == null) return;
        // Banners stack from y = 8 with a 6-px gap. Missions sits at 38 when VIP is shown, and at
        // 8 otherwise.
        int y = 8;
        if (MenuBanners.vipAvailable()) {
            event.addListener(new Banner(8, y, MenuBanners.VIP_W, true));
            y += MenuBanners.H + 6;
            // На каждом открытии меню — освежаем статус VIP, чтобы «!», число офферов и событие
            // были актуальны.
            MenuBanners.onMenuOpened();
        }
        if (MenuBanners.missionsAvailable()) {
            event.addListener(new Banner(8, y, MenuBanners.MISSIONS_W, false));
        }
    }

    private static final class Banner extends AbstractButton {
        private final boolean vip;

        Banner(int x, int y, int w, boolean vip) {
            super(x, y, w, MenuBanners.H, Component.m_237115_(
                    vip ? "evsatec.menu.vip.title" : "evsatec.menu.missions.title"));
            this.vip = vip;
            // The tooltip text is built once here, so it shows the VIP state known at screen init,
            // not replies that arrive later.
            this.m_257544_(Tooltip.m_257550_(
                    join(vip ? MenuBanners.vipTooltip() : MenuBanners.missionsTooltip())));
        }

        /**
         * Joins the lines into one component with a newline before each line after the first, as a
         * single tooltip needs.
         */
        private static Component join(List<Component> lines) {
            MutableComponent out = Component.m_237119_();
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) out.m_130946_("\n");
                out.m_7220_(lines.get(i));
            }
            return out;
        }

        @Override
        public void m_5691_() {
            if (vip) MenuBanners.openVip();
            else MenuBanners.openMissions();
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // The animation setting is read on each frame, so a config change takes effect without
            // rebuilding the screen.
            boolean anim = RadarClientConfig.get().animations;
            if (vip) MenuBanners.vip(g, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_,
                    mouseX, mouseY, anim);
            else MenuBanners.missions(g, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_,
                    mouseX, mouseY, anim);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            this.m_168802_(output);
        }
    }
}
