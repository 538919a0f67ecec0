/*
 * Draws a centred panel with a "no technique" row and then one row per technique from
 * KiLinkClient.techs(), each showing its type, compact cost and cooldown, and marks whichever
 * technique is currently linked to this kind and combo. Drawing and left-click handling both call
 * layout() and rebuild the same row positions: hint height, rows spaced ROW_H + 3 apart, and a
 * cut-off above the 20-pixel footer. That is why a clicked row is always the row drawn at that
 * spot, and changing the geometry in only one of them misaligns clicks. Choosing a row calls pick,
 * which links the technique, plays a sound and returns to the parent screen.
 */
package com.evsatec.client.fight;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.fight.KiLinkS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;

/**
 * Pantalla para enlazar una tecnica de ki equipada a una combinacion.
 * Lista un renglon "sin tecnica" y luego cada tecnica con su tipo, costo y
 * cooldown. Elegir un renglon lo enlaza y cierra la pantalla.
 */
public class KiLinkScreen extends Screen {

    /**
     * Indexed by Tech.kiType(), so order matters; each entry is the suffix of a
     * "evsatec.kilink.type." key, and an out-of-range index falls back to "small_ball".
     */
    private static final String[] TYPES = {"small_ball", "medium_ball", "giant_ball", "wave", "laser",
            "beam", "disk", "explosion", "shield", "barrage", "area"};
    /**
     * Row height in pixels; each row advances ROW_H + 3, including a 3-pixel gap.
     */
    private static final int ROW_H = 22;

    /**
     * Screen restored on close; it may be null and is passed through as is.
     */
    @Nullable
    private final Screen parent;
    private final byte kind;
    private final String combo;
    private final Component comboName;
    private final int color;

    private int px;
    private int py;
    private int pw;
    private int ph;

    public KiLinkScreen(@Nullable Screen parent, byte kind, String combo, Component comboName, int color) {
        super(Component.m_237115_("evsatec.kilink.title"));
        this.parent = parent;
        this.kind = kind;
        this.combo = combo;
        this.comboName = comboName;
        // Alpha is always forced opaque, e.g. 0x00336699 becomes 0xFF336699.
        this.color = 0xFF000000 | (color & 0x00FFFFFF);
    }

    private List<KiLinkS2C.Tech> techs() {
        return KiLinkClient.techs();
    }

    private void layout() {
        Font font = Minecraft.m_91087_().f_91062_;
        // Width is the screen width minus 24, clamped to 200..330; e.g. screen 300 gives 276, and
        // screen 100 still gives 200.
        pw = Math.min(330, Math.max(200, this.f_96543_ - 24));
        // At least one technique row is reserved even when the list is empty, leaving room for the
        // "none equipped" message.
        int rows = 1 + Math.max(1, techs().size()); // + renglon "sin tecnica"
        int hintH = GalaxyUi.wrappedHeight(hint(), pw - 16);
        // Example with 3 techniques and a 20-pixel hint: 18+12+20+6+4*25+22 = 178, capped at
        // screen height minus 20.
        ph = Math.min(this.f_96544_ - 20, 18 + 12 + hintH + 6 + rows * (ROW_H + 3) + 22);
        px = (this.f_96543_ - pw) / 2;
        py = Math.max(10, (this.f_96544_ - ph) / 2);
        if (font == null) {
            ph = Math.max(ph, 60);
        }
    }

    private Component hint() {
        // Shown as a rounded percentage, e.g. 1.25 gives 125.
        int pct = Math.round(KiLinkClient.damageMultiplier() * 100.0f);
        return Component.m_237110_("evsatec.kilink.hint", pct);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        layout();
        Font font = Minecraft.m_91087_().f_91062_;
        int x = px;
        int y = py;
        GalaxyUi.card(g, x, y, pw, ph, 0xF00E0E16, GalaxyColors.fade(color, 0.85f));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + pw - 1, y + 20,
                GalaxyColors.fade(color, 0.35f), GalaxyColors.fade(color, 0f));
        Component title = GalaxyUi.bold(Component.m_237110_("evsatec.kilink.title_for", comboName));
        GalaxyUi.clipped(g, title, x + 8, y + 6, pw - 16, 0xFFFFFFFF);

        int ty = y + 24;
        // The returned height plus 6 must equal the wrappedHeight-based offset used in the click
        // handler.
        ty += GalaxyUi.wrapped(g, hint(), x + 8, ty, pw - 16, 0xFF8A8AA0) + 6;

        // An empty id means nothing is linked, so the "none" row is drawn as selected.
        String current = KiLinkClient.linkedId(kind, combo);
        row(g, font, x + 8, ty, pw - 16, null, current.isEmpty(), mouseX, mouseY);
        ty += ROW_H + 3;

        List<KiLinkS2C.Tech> techs = techs();
        if (techs.isEmpty()) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.kilink.none_equipped"),
                    x + 10, ty + 6, pw - 20, 0xFFFFD54A);
        }
        for (KiLinkS2C.Tech t : techs) {
            // Rows that would reach into the footer are not drawn; the click loop uses the same
            // test, so hidden rows cannot be picked.
            if (ty + ROW_H > y + ph - 20) {
                break;
            }
            row(g, font, x + 8, ty, pw - 16, t, t.id().equals(current), mouseX, mouseY);
            ty += ROW_H + 3;
        }

        Component close = Component.m_237115_("evsatec.kilink.close");
        g.m_280653_(font, close, x + pw / 2, y + ph - 13, 0xFF5A5A70);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void row(GuiGraphics g, Font font, int x, int y, int w, @Nullable KiLinkS2C.Tech t,
                     boolean selected, int mouseX, int mouseY) {
        // Half-open bounds, the same as hit(), so hover and clicks agree at row edges.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ROW_H;
        int c = t == null ? 0xFF8A8AA0 : 0xFF000000 | (t.color() & 0x00FFFFFF);
        // Selection takes precedence over hover for the background.
        int bg = selected ? 0xE0202A1A : hover ? 0xE0222232 : 0xE0141420;
        // The border is green when selected; otherwise it uses the row colour, full on hover and
        // faded to 0.5 otherwise.
        GalaxyUi.card(g, x, y, w, ROW_H, bg, GalaxyColors.fade(selected ? 0xFF7CFC72 : c, hover || selected ? 1f : 0.5f));
        // A black square with a 1-pixel inset fill of the technique colour forms the swatch.
        g.m_280509_(x + 5, y + 5, x + 17, y + ROW_H - 5, 0xFF000000);
        g.m_280509_(x + 6, y + 6, x + 16, y + ROW_H - 6, c);

        Component name = t == null ? Component.m_237115_("evsatec.kilink.none") : KiLinkClient.techName(t.name());
        // Tracks the right edge of the space left for the name, moving left as right-aligned text
        // is placed.
        int right = x + w - 6;
        if (t != null) {
            // A kiType outside TYPES falls back to "small_ball".
            String type = t.kiType() >= 0 && t.kiType() < TYPES.length ? TYPES[t.kiType()] : "small_ball";
            Component info = Component.m_237110_("evsatec.kilink.row",
                    Component.m_237115_("evsatec.kilink.type." + type),
                    Numbers.compact(t.cost()), t.cooldown());
            // Info text takes at most half the row and is clipped to that width.
            int iw = Math.min(font.m_92852_(info), w / 2);
            GalaxyUi.clipped(g, info, right - iw, y + 7, iw, 0xFF9FB4C8);
            right -= iw + 6;
        } else if (selected) {
            Component tag = Component.m_237115_("evsatec.kilink.current");
            right -= font.m_92852_(tag);
            g.m_280614_(font, tag, right, y + 7, 0xFF7CFC72, true);
            right -= 6;
        }
        if (t != null && selected) {
            name = Component.m_237113_("✔ ").m_7220_(name);
        }
        // The name always gets at least 20 pixels, even if the right-side text leaves less.
        GalaxyUi.clipped(g, GalaxyUi.bold(name), x + 22, y + 7,
                Math.max(20, right - x - 24), t == null ? 0xFFF2F2F7 : 0xFFFFFFFF);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is handled here.
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        layout();
        int x = px + 8;
        int w = pw - 16;
        // Same starting y as drawing: py + 24 + hint height + 6.
        int ty = py + 24 + GalaxyUi.wrappedHeight(hint(), pw - 16) + 6;
        if (hit(mouseX, mouseY, x, ty, w)) {
            pick("");
            return true;
        }
        ty += ROW_H + 3;
        for (KiLinkS2C.Tech t : techs()) {
            if (ty + ROW_H > py + ph - 20) {
                break;
            }
            if (hit(mouseX, mouseY, x, ty, w)) {
                pick(t.id());
                return true;
            }
            ty += ROW_H + 3;
        }
        // Left clicks inside the panel that miss every row are consumed without effect.
        boolean inside = mouseX >= px && mouseX < px + pw && mouseY >= py && mouseY < py + ph;
        if (!inside) {
            this.m_7379_();
        }
        return true;
    }

    private static boolean hit(double mx, double my, int x, int y, int w) {
        return mx >= x && mx < x + w && my >= y && my < y + ROW_H;
    }

    /**
     * The "none" row passes an empty id, the same value linkedId reports when nothing is linked.
     */
    private void pick(String technique) {
        KiLinkClient.link(kind, combo, technique);
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
        this.m_7379_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing always reopens the parent rather than just dismissing this screen.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
