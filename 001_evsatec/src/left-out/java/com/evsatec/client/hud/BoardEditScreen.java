/*
 * Lets the player move, rescale, minimize and hide the translation board, writing each change
 * straight into the shared client board config. Rendering lays the board out through BoardClient
 * and keeps the result in placed; the press and drag handlers read that field for hit testing, so
 * they act on the layout from the last render. A left press on the board either toggles minimized
 * (on its button) or starts a drag; dragging moves the board through BoardClient.moveTo until
 * release. The wheel changes scale, and the config is saved when the screen is removed.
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
 * Position/size editor for the translation board. The board is draggable with the mouse
 * (clicking its minimize button toggles it instead) and resizable with the mouse wheel;
 * both persist to {@code client.board} when the screen is removed.
 */
public class BoardEditScreen extends Screen {

    /** Last on-screen layout, set during render for hit testing. Null when there's no board. */
    private @Nullable BoardClient.Placed placed;
    /**
     * Set by a left press on the board body and cleared on any release.
     */
    private boolean dragging;
    /**
     * Cursor offset from the board's top-left at grab time, so the board keeps its grip point
     * instead of jumping to the cursor.
     */
    private double dragDX;
    private double dragDY;

    private net.minecraft.client.gui.components.Button minimizeButton;
    private net.minecraft.client.gui.components.Button hideButton;

    public BoardEditScreen() {
        super(Component.m_237115_("evsatec.board.title"));
    }

    private static ClientConfig.Board cfg() {
        return GalaxyConfig.client().board;
    }

    @Override
    protected void m_7856_() {
        // Four 96px buttons with three 6px gaps: 4*96+18 = 402px wide, centred, 28px above the
        // bottom edge.
        int w = 96;
        int y = this.f_96544_ - 28;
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
            // A fresh Board supplies the default x, y and scale; minimized and hidden are forced
            // off and both toggle labels refreshed to match.
            ClientConfig.Board def = new ClientConfig.Board();
            ClientConfig.Board cur = cfg();
            cur.x = def.x;
            cur.y = def.y;
            cur.scale = def.scale;
            cur.minimized = false;
            cur.hidden = false;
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
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237115_("evsatec.board.help"),
                this.f_96543_ / 2, 24, 0xA0A0B0);

        BoardClient.Model model = BoardClient.model();
        if (model == null) {
            placed = null;
            g.m_280653_(this.f_96547_, Component.m_237115_("evsatec.board.none"),
                    this.f_96543_ / 2, this.f_96544_ / 2, 0xFF8080);
        } else {
            ClientConfig.Board b = cfg();
            BoardClient.Placed p = BoardClient.place(model, this.f_96547_, this.f_96543_, this.f_96544_, b);
            placed = p;
            BoardClient.draw(g, model, p, b.minimized, true, b.hidden ? 0.35f : 1f);
            // Outline sits 2px outside the scaled bounds, e.g. x=10, w=100, scale=1.5 gives left=8
            // and right=round(160)+2=162.
            int left = p.x() - 2;
            int top = p.y() - 2;
            int right = Math.round(p.x() + p.w() * p.scale()) + 2;
            int bot = Math.round(p.y() + p.h() * p.scale()) + 2;
            // Brighter opaque ring while dragging, translucent white otherwise.
            int ring = dragging ? 0xFFFFE27A : 0x80FFFFFF;
            g.m_280509_(left, top, right, top + 1, ring);
            g.m_280509_(left, bot - 1, right, bot, ring);
            g.m_280509_(left, top, left + 1, bot, ring);
            g.m_280509_(right - 1, top, right, bot, ring);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets are tried first, so the bottom buttons win over a board drawn beneath them.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        BoardClient.Placed p = placed;
        // Only the left button on the last rendered board is handled; other presses fall through
        // as unhandled.
        if (button != 0 || p == null || !p.contains(mouseX, mouseY)) return false;
        if (p.onButton(mouseX, mouseY)) {
            cfg().minimized = !cfg().minimized;
            // The board's own button and the minimize button share the flag, so the label is
            // refreshed here too.
            minimizeButton.m_93666_(minimizeLabel());
        } else {
            dragging = true;
            dragDX = mouseX - p.x();
            dragDY = mouseY - p.y();
        }
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging && placed != null) {
            // Target top-left is the cursor minus the grab offset, passed with the screen size.
            BoardClient.moveTo(placed, mouseX - dragDX, mouseY - dragDY, this.f_96543_, this.f_96544_);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        ClientConfig.Board b = cfg();
        // Each wheel event steps by a fixed 0.1 whatever its size, clamped to 0.5–2.0, e.g. 1.95
        // up gives 2.0.
        b.scale = Mth.m_14036_(b.scale + (float) (delta > 0 ? 0.1 : -0.1), 0.5f, 2.0f);
        return true;
    }

    @Override
    public void m_7861_() {
        // Saving here persists every change made while the screen was open, since edits only
        // touched the in-memory config.
        GalaxyConfig.saveClient();   // board.x/y/scale/minimized live client-side
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
