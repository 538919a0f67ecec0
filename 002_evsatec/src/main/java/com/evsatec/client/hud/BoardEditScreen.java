/*
 * Lets the player place the board HUD by changing the client board config object directly. Button
 * callbacks, the board's own minimize spot, dragging and scrolling all write to
 * GalaxyConfig.client().board, and closing the screen only saves it. Each frame asks BoardClient
 * for the model and layout, draws them, and keeps the layout in placed. The mouse handlers then
 * use placed for hit tests and moves. A press records the cursor's offset, each drag sends the new
 * corner to BoardClient.moveTo, and a release ends the drag.
 */
package com.evsatec.client.hud;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Drag-to-place editor for the board HUD. The world is not paused, and the board itself is drawn
 * here (faded when hidden, with an outline) so you see exactly what you're placing. Drag the panel
 * to move it, scroll to resize, and use the minimize/hide/reset buttons; the config is saved on
 * close.
 */
public class BoardEditScreen extends Screen {

    /**
     * Layout from the last frame, or null when there is no model, in which case clicks fall
     * through to the widgets only.
     */
    @Nullable
    private BoardClient.Placed placed;
    private boolean dragging;
    /**
     * The cursor's offset from the board's top-left corner at press time, so the board keeps that
     * offset instead of jumping its corner to the cursor.
     */
    private double dragDX;
    private double dragDY;

    private Button minimizeButton;
    private Button hideButton;

    public BoardEditScreen() {
        super(Component.m_237115_("evsatec.board.title"));
    }

    /**
     * Looked up on every call, so edits always land on the current config object.
     */
    private static ClientConfig.Board cfg() {
        return GalaxyConfig.client().board;
    }

    @Override
    protected void m_7856_() {
        int w = 96;
        int y = this.f_96544_ - 28;
        // Four 96-wide buttons with three 6-pixel gaps give 402 pixels; on a 480-wide screen the
        // row starts at x = 39.
        int total = w * 4 + 18;
        int x = (this.f_96543_ - total) / 2;

        minimizeButton = m_142416_(Button.m_253074_(minimizeLabel(), b -> {
            cfg().minimized = !cfg().minimized;
            b.m_93666_(minimizeLabel());
        }).m_252987_(x, y, w, 20).m_253136_());

        hideButton = m_142416_(Button.m_253074_(hideLabel(), b -> {
            cfg().hidden = !cfg().hidden;
            b.m_93666_(hideLabel());
        }).m_252987_(x + w + 6, y, w, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("evsatec.board.reset"), b -> {
            // A fresh Board supplies the default position and scale; minimized and hidden are
            // cleared explicitly.
            var def = new ClientConfig.Board();
            var c = cfg();
            c.x = def.x;
            c.y = def.y;
            c.scale = def.scale;
            c.minimized = false;
            c.hidden = false;
            // Both labels are refreshed because their flags changed outside their own callbacks.
            minimizeButton.m_93666_(minimizeLabel());
            hideButton.m_93666_(hideLabel());
        }).m_252987_(x + 2 * (w + 6), y, w, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(x + 3 * (w + 6), y, w, 20).m_253136_());
    }

    private static Component minimizeLabel() {
        return Component.m_237115_(cfg().minimized ? "evsatec.board.expand" : "evsatec.board.minimize");
    }

    private static Component hideLabel() {
        return Component.m_237115_(cfg().hidden ? "evsatec.board.show" : "evsatec.board.hide");
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280653_(f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);
        g.m_280653_(f_96547_, Component.m_237115_("evsatec.board.help"),
                this.f_96543_ / 2, 24, 0xA0A0B0);

        var model = BoardClient.model();
        if (model == null) {
            placed = null;
            g.m_280653_(f_96547_, Component.m_237115_("evsatec.board.none"),
                    this.f_96543_ / 2, this.f_96544_ / 2, 0xFF8080);
        } else {
            var cfg = cfg();
            var p = BoardClient.place(model, this.f_96547_, this.f_96543_, this.f_96544_, cfg);
            placed = p;
            // Draw the board itself, faded while it is hidden.
            BoardClient.draw(g, model, p, cfg.minimized, true, cfg.hidden ? 0.35f : 1.0f);
            // Outline so the panel has an edge to grab.
            int x0 = p.x() - 2, y0 = p.y() - 2;
            // The scaled size plus a 2-pixel margin: x 10, width 100, scale 1.5 gives 10 + 150 + 2
            // = 162.
            int x1 = Math.round(p.x() + p.w() * p.scale()) + 2;
            int y1 = Math.round(p.y() + p.h() * p.scale()) + 2;
            int c = dragging ? 0xFFFFE27A : 0x80FFFFFF;
            g.m_280509_(x0, y0, x1, y0 + 1, c);
            g.m_280509_(x0, y1 - 1, x1, y1, c);
            g.m_280509_(x0, y0, x0 + 1, y1, c);
            g.m_280509_(x1 - 1, y0, x1, y1, c);
        }
        // The parent call comes last, so the buttons are drawn over the board.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets first; a left click on the placed board otherwise starts a drag.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        var p = placed;
        // Only the left button (0) hits the board, and only once a frame has set placed.
        if (button == 0 && p != null && p.contains(mouseX, mouseY)) {
            // The minimize button in the board itself works here too.
            if (p.onButton(mouseX, mouseY)) {
                cfg().minimized = !cfg().minimized;
                // Keeps the bottom button's label in step with the flag just toggled.
                minimizeButton.m_93666_(minimizeLabel());
                return true;
            }
            dragging = true;
            // A press at (50,40) on a board at (30,30) stores (20,10); dragging to (80,60) then
            // asks for a corner at (60,50).
            dragDX = mouseX - p.x();
            dragDY = mouseY - p.y();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging && placed != null) {
            BoardClient.moveTo(placed, mouseX - dragDX, mouseY - dragDY, this.f_96543_, this.f_96544_);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Cleared on any release before the widgets handle it, so a drag never outlives the press.
        dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /** Scroll to resize the board. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        var cfg = cfg();
        // Each scroll event steps by 0.1 whatever the size of delta, clamped to 0.5..2.0; 1.95
        // scrolled up gives 2.0. The event is always consumed.
        cfg.scale = Mth.m_14036_(cfg.scale + (delta > 0 ? 0.1f : -0.1f), 0.5f, 2.0f);
        return true;
    }

    @Override
    public void m_7861_() {
        GalaxyConfig.saveClient();  // edits already mutated the config object; this just persists
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
