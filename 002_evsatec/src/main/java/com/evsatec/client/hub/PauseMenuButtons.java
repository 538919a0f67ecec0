package com.evsatec.client.hub;

import com.evsatec.client.graphics.GraphicsPresets;
import com.evsatec.client.graphics.GraphicsScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * En el menu de pausa cuelga los banners de VIP y misiones (si estan disponibles) y un
 * boton, con el nombre del preset de graficos actual, que abre la pantalla de graficos.
 * Solo se toca la PauseScreen exacta, no sus subclases.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class PauseMenuButtons {

    private PauseMenuButtons() {}

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        // Solo la PauseScreen exacta y cuando ya tiene sus botones puestos.
        if (event.getScreen().getClass() != PauseScreen.class) return;
        // With no listeners the screen is left untouched: nothing is added.
        if (event.getListenersList().isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.m_91403_() == null) return;

        // Banners de VIP y misiones, uno debajo del otro.
        int y = 8;
        if (MenuBanners.vipAvailable()) {
            event.addListener(new Banner(8, y, 122, true));
            // 24-pixel banner plus a 6-pixel gap, so the missions banner sits at y=38 under VIP,
            // or at y=8 when VIP is absent.
            y += 30;
            // Runs only when the VIP banner is actually added, and again on every later init of
            // the pause screen.
            MenuBanners.onMenuOpened();
        }
        if (MenuBanners.missionsAvailable()) {
            event.addListener(new Banner(8, y, 110, false));
        }

        // Boton de graficos, abajo a la izquierda.
        Screen screen = event.getScreen();
        Component label = Component.m_237110_("evsatec.gfx.pause_button",
                Component.m_237115_(GraphicsPresets.current().key()));
        // Text width plus 20 of padding, capped at 160: 100 gives 120, 150 gives 160.
        int w = Math.min(160, mc.f_91062_.m_92852_(label) + 20);
        event.addListener(
                Button.m_253074_(label, b -> mc.m_91152_(new GraphicsScreen(screen) {
                    // Al cerrar, el hook del radar se salta una vez.
                    @Override public void m_7379_() {
                        // Set before the superclass call so the flag already holds during anything
                        // that call triggers.
                        RadarPauseHook.bypassOnce = true;
                        super.m_7379_();
                    }
                }))
                        .m_252987_(8, screen.f_96544_ - 28, w, 20)
                        .m_253136_());
    }

    /** Banner de un menu (misiones o VIP): un rectangulo. Lleva tooltip y abre su menu al clic. */
    private static final class Banner extends AbstractButton {
        private final boolean vip;

        /**
         * Height is fixed at 24, which the y step of 30 in onInit relies on.
         */
        Banner(int x, int y, int w, boolean vip) {
            super(x, y, w, 24, Component.m_237115_(vip
                    ? "evsatec.menu.vip.title" : "evsatec.menu.missions.title"));
            this.vip = vip;
            m_257544_(Tooltip.m_257550_(join(vip
                    ? MenuBanners.vipTooltip() : MenuBanners.missionsTooltip())));
        }

        /**
         * Lines are separated by a newline with none before the first; an empty list gives an
         * empty component.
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
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            // Read on every frame, so toggling animations takes effect without reopening the menu.
            boolean anim = RadarClientConfig.get().animations;
            if (vip) {
                MenuBanners.vip(g, m_252754_(), m_252907_(), f_93618_, f_93619_, mx, my, anim);
            } else {
                MenuBanners.missions(g, m_252754_(), m_252907_(), f_93618_, f_93619_, mx, my, anim);
            }
        }

        @Override
        protected void m_168797_(NarrationElementOutput out) {
            // Only the default narration; the tooltip text is not narrated here.
            m_168802_(out);
        }
    }
}
