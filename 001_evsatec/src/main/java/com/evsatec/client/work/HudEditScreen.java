/*
 * Full-screen editor for the zeni HUD's visibility, position and scale, all kept in
 * WorkClientConfig. The first override builds a centred row of three buttons (show/hide, reset,
 * done) whose toggle and reset write and save the config right away. Each frame redraws the HUD
 * through ZeniHud.drawHud and stores the bounds it returns in ZeniHud.placed, which the press
 * handler hit-tests to start a drag. Drag, release and wheel events go to ZeniHud's drag and scale
 * helpers, and closing stops any drag before returning to the parent screen.
 */
package com.evsatec.client.work;

import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.client.ui.GalaxyUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Drag-position editor for the zeni HUD. It dims the game, shows the counter
 * at the current spot and lets you drag it anywhere - or scroll to resize it.
 */
public class HudEditScreen extends Screen {

    /**
     * Screen to go back to on close; may be null.
     */
    @Nullable
    private final Screen parent;
    private GalaxyButton toggle;

    public HudEditScreen(@Nullable Screen parent) {
        super(Component.m_237115_("evsatec.work.ui.hud_edit"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Example: width 320 gives bw = min(90, 98) = 90, and the 278px row (3 × 90 + 8) starts at
        // 160 - 139 = 21.
        int bw = Math.min(90, (this.f_96543_ - 24) / 3);
        int y = this.f_96544_ / 2 + 24;
        int x = this.f_96543_ / 2 - (bw * 3 + 8) / 2;
        WorkClientConfig.Data cfg = WorkClientConfig.get();
        // Show/hide toggle.
        toggle = (GalaxyButton) this.m_142416_(GalaxyButton.secondary(x, y, bw, 16,
                toggleLabel(cfg.hud), b -> {
            // Flips visibility, saves at once and relabels the button, so the choice holds even if
            // the editor is left some other way.
            cfg.hud = !cfg.hud;
            WorkClientConfig.save();
            b.m_93666_(toggleLabel(cfg.hud));
        }));
        this.m_142416_(GalaxyButton.secondary(x + bw + 4, y, bw, 16,
                Component.m_237115_("evsatec.work.ui.hud_reset"), b -> {
            // Reset writes 1f to x, y and scale and saves.
            cfg.x = 1f;
            cfg.y = 1f;
            cfg.scale = 1f;
            WorkClientConfig.save();
        }));
        this.m_142416_(GalaxyButton.primary(x + 2 * (bw + 4), y, bw, 16,
                Component.m_237115_("evsatec.work.ui.done"), b -> this.m_7379_()));
    }

    private static Component toggleLabel(boolean shown) {
        return Component.m_237115_(shown ? "evsatec.work.ui.hud_hide" : "evsatec.work.ui.hud_show");
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dim the live world so the widget is easy to aim for.
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0x60050510, 0x80050510);

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        GalaxyUi.centered(g, GalaxyUi.bold(this.f_96539_), cx, cy - 22, 0xFFF2F2F7);
        GalaxyUi.centered(g, Component.m_237115_("evsatec.work.ui.hud_edit_hint"),
                cx, cy - 8, 0xFF8A8AA0);

        // The HUD is forced on, at 0.4 alpha when hidden, and the bounds it returns replace
        // ZeniHud.placed so clicks hit where it was drawn this frame.
        WorkClientConfig.Data cfg = WorkClientConfig.get();
        // Force-draw even with the HUD switched off, faintly, so the widget
        // can always be found and put back on.
        ZeniHud.placed = ZeniHud.drawHud(g, this.f_96543_, this.f_96544_, cfg,
                cfg.hud ? 1f : 0.4f, true);
        // Drawn after the HUD so the buttons stay on top of it.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons get the first chance; only a left press inside the last drawn bounds starts a
        // drag.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        ZeniHud.Placed p = ZeniHud.placed;
        if (button == 0 && p != null && p.contains(mouseX, mouseY)) {
            ZeniHud.startDrag(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While a drag is active the event is consumed here and never reaches the buttons.
        if (ZeniHud.isDragging()) return true;
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any release stops the drag, whatever button was pressed.
        ZeniHud.stopDrag();
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Each wheel step changes the scale by 0.1 whatever its size, and the event is always
     * consumed.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scroll to resize.
        ZeniHud.scaleBy(delta > 0 ? 0.1f : -0.1f);
        return true;
    }

    @Override
    public void m_7379_() {
        ZeniHud.stopDrag();
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
