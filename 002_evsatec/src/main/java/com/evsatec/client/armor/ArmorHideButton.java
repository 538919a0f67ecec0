package com.evsatec.client.armor;

import com.evsatec.armor.ArmorSkin;
import com.evsatec.client.ui.GalaxyUi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The inventory "Hide items" button: hides or shows ALL equipped armor at once. It only sends
 * the matching {@code armor} command; the slots themselves are untouched.
 *
 * <ul>
 *   <li>One button: anything hidden → show everything; nothing hidden → hide everything.</li>
 *   <li>Disabled while no armor is worn.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ArmorHideButton {

    private ArmorHideButton() {}

    // Button position relative to the inventory's top-left corner, and its size.
    private static final int OFF_X = 78;
    private static final int OFF_Y = 8;
    private static final int SIZE = 13;

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen inv)) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a player and a non-null m_91403_() no button is added; toggle() sends its
        // command through the player.
        if (mc.f_91074_ == null || mc.m_91403_() == null) return;
        event.addListener(new Toggle(inv));
    }

    /** Whether ANY equipped piece is currently hidden — i.e. what the button toggles. */
    public static boolean anyHidden() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player nothing counts as hidden, so toggle() would pick "hide".
        if (mc.f_91074_ == null) return false;
        for (ItemStack s : mc.f_91074_.m_150109_().f_35975_) {
            if (ArmorSkin.hidden(s)) return true;
        }
        return false;
    }

    private static boolean wearing() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        for (ItemStack s : mc.f_91074_.m_150109_().f_35975_) if (!s.m_41619_()) return true;
        return false;
    }

    /** Toggle output: if anything is hidden, show everything; otherwise hide everything. */
    public static void toggle() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The command is chosen from the state at click time, so after a partial hide a click
        // shows everything rather than hiding the rest.
        mc.f_91074_.f_108617_.m_246623_(anyHidden() ? "armor show all" : "armor hide all");
    }

    /** Small toggle drawn on the inventory screen. */
    private static final class Toggle extends AbstractButton {
        private final InventoryScreen screen;
        /**
         * -1 matches no state, so the first frame always sets a tooltip; after that it is rebuilt
         * only when the state changes.
         */
        private int shown = -1;

        Toggle(InventoryScreen screen) {
            // Initial position only; the render method moves it every frame.
            super(screen.getGuiLeft() + OFF_X, screen.getGuiTop() + OFF_Y, SIZE, SIZE,
                Component.m_237115_("evsatec.armor.hide.button"));
            this.screen = screen;
        }

        @Override public void m_5691_() { toggle(); }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            // Follow the panel if the screen is resized or the recipe book shifts it.
            this.m_252865_(screen.getGuiLeft() + OFF_X);
            this.m_253211_(screen.getGuiTop() + OFF_Y);

            boolean worn = wearing();
            boolean anyHid = anyHidden();
            // Set from wearing() every frame, so putting armor on or taking it off updates the
            // button without reopening the screen.
            this.f_93623_ = worn;
            // 0 = nothing worn, 1 = worn and nothing hidden (offers hide), 2 = something hidden
            // (offers show).
            int state = !worn ? 0 : anyHid ? 2 : 1;
            if (state != shown) {
                shown = state;
                this.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                    state == 0 ? "evsatec.armor.hide.tip_none"
                        : state == 2 ? "evsatec.armor.hide.tip_show" : "evsatec.armor.hide.tip_hide")));
            }

            // No hover highlight while nothing is worn, matching the disabled look.
            boolean hover = this.m_274382_() && worn;
            int border = !worn ? 0xFF5A5A70 : anyHid ? 0xFFFFD54A : 0xFF7FE0FF;
            GalaxyUi.card(g, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_,
                hover ? 0xD0242438 : 0xE0141420, border);

            // A small eye: solid when items are visible, dotted when they're hidden.
            String glyph = anyHid ? "◌" : "◉";
            int tw = Minecraft.m_91087_().f_91062_.m_92895_(glyph);
            // Centred with a one-pixel nudge right; vertically this assumes an 8-pixel glyph: (13
            // - 8) / 2 = 2.
            g.m_280056_(Minecraft.m_91087_().f_91062_, glyph,
                this.m_252754_() + (this.f_93618_ - tw) / 2 + 1,
                this.m_252907_() + (this.f_93619_ - 8) / 2, border, false);
        }

        @Override
        protected void m_168797_(NarrationElementOutput out) {
            this.m_168802_(out);
        }
    }
}
