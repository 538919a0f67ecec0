/*
 * Builds a centred column of 230-pixel-wide buttons, mostly 24 pixels apart, that open other
 * screens, send numbered requests through QolClient.send, or flip two fields in SpaceClientConfig
 * and save it. Button captions are not fixed at creation: labels() fills them from the latest
 * QolClient.state() and from SpaceClientConfig, and it runs at the end of setup, after each local
 * toggle, and from qolChanged when the screen is told to refresh. Setup also sends request 6 so
 * that a fresh state can arrive and trigger that refresh. Closing hands control back to the parent
 * screen.
 */
package com.evsatec.client.qol;

import com.evsatec.client.space.SpaceClientConfig;
import com.evsatec.qol.QolSyncS2C;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The settings screen. It gathers vanilla options, Controls with search, the
 * pickup filter, the backpack, tree felling and the guild ship display options.
 */
public class GalaxySettingsScreen extends Screen implements QolClient.Refreshable {
    /**
     * Screen shown again on close; it may be null.
     */
    @Nullable private final Screen parent;
    private Button filter;
    private Button tree;
    private Button backpack;

    private Button ship;
    private Button lod;
    /**
     * Vertical positions worked out while building the buttons and read again when drawing the
     * title and the ship header.
     */
    private int headerY;
    private int titleY;

    public GalaxySettingsScreen(@Nullable Screen parent) {
        super(QolClient.t("title", "Settings"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        int w = 230;
        int x = f_96543_ / 2 - w / 2;
        // The column starts 120 pixels above the middle but never above 28, so the title drawn 16
        // higher stays on screen; a height of 240 gives max(28, 0) = 28 and a title at 12.
        int y = Math.max(28, f_96544_ / 2 - 120);
        titleY = y - 16;

        Minecraft mc = Minecraft.m_91087_();
        m_142416_(Button
                .m_253074_(QolClient.t("minecraft", "Minecraft options..."),
                        b -> mc.m_91152_(new OptionsScreen(this, mc.f_91066_)))
                .m_252987_(x, y, w, 20).m_253136_());
        y += 24;
        m_142416_(Button
                .m_253074_(QolClient.t("controls", "Controls (with search)..."),
                        b -> mc.m_91152_(new KeybindSearchScreen(this)))
                .m_252987_(x, y, w, 20).m_253136_());
        y += 24;
        filter = m_142416_(Button.m_253074_(Component.m_237119_(),
                        b -> mc.m_91152_(new PickupFilterScreen(this)))
                .m_252987_(x, y, w, 20).m_253136_());
        y += 24;
        backpack = m_142416_(Button
                .m_253074_(QolClient.t("backpack", "Open my backpack"),
                        b -> QolClient.send((byte) 5, ""))
                .m_252987_(x, y, w, 20).m_253136_());
        y += 24;
        tree = m_142416_(Button.m_253074_(Component.m_237119_(),
                        b -> QolClient.send((byte) 4, ""))
                .m_252987_(x, y, w, 20).m_253136_());
        // A wider 26-pixel gap, then 12 pixels of room for the ship header text above the next two
        // buttons.
        y += 26;
        headerY = y;
        y += 12;
        ship = m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            var c = SpaceClientConfig.get();
            // Each press switches between "hd" and "classic" according to the current
            // classicShips() value, and labels() then shows the new choice.
            c.shipExterior = c.classicShips() ? "hd" : "classic";
            SpaceClientConfig.save();
            labels();
        }).m_252987_(x, y, w, 20).m_253136_());
        y += 24;
        lod = m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            var c = SpaceClientConfig.get();
            c.shipLod = !c.shipLod;
            SpaceClientConfig.save();
            labels();
        }).m_252987_(x, y, w, 20).m_253136_());
        y += 30;
        m_142416_(Button.m_253074_(QolClient.t("done", "Done"), b -> m_7379_())
                .m_252987_(x, y, w, 20).m_253136_());
        // Must come after every button is assigned, because labels() writes to all five captioned
        // buttons.
        labels();
        // Ask the server for the current settings.
        QolClient.send((byte) 6, "");
    }

    private void labels() {
        QolSyncS2C s = QolClient.state();
        // With no state yet, the caption shows 0 items and the filter as on, tree felling as
        // allowed and on, and the backpack button as usable.
        int n = s == null ? 0 : s.filter.size();
        boolean on = s == null || s.filterOn;
        filter.m_93666_(QolClient.t("filter", "Pickup filter: %s (%s items)...",
                onOff(on), n));
        // The server may disallow tree felling; the button then says so.
        boolean treeAllowed = s == null || s.treeChopAllowed;
        tree.f_93623_ = treeAllowed;
        tree.m_93666_(QolClient.t("treechop", "Fell whole trees with an axe: %s",
                treeAllowed
                        ? onOff(s == null || s.treeChopOn)
                        : QolClient.t("off_server", "off on this server")));
        // Same pattern as tree felling: the backpack button's flag follows what the state allows.
        backpack.f_93623_ = s == null || s.backpackAllowed;
        var c = SpaceClientConfig.get();
        ship.m_93666_(QolClient.t("ship_exterior", "Ship exterior: %s",
                c.classicShips()
                        ? QolClient.t("ship_classic", "Classic")
                        : QolClient.t("ship_hd", "Detailed (HD)")));
        lod.m_93666_(QolClient.t("ship_lod",
                "Ship textures from afar (no noise): %s", onOff(c.shipLod)));
    }

    static Component onOff(boolean on) {
        return on ? QolClient.t("on", "ON").m_130940_(ChatFormatting.GREEN)
                : QolClient.t("off", "OFF").m_130940_(ChatFormatting.RED);
    }

    @Override
    public void qolChanged() {
        // A refresh can come before setup has created the buttons; filter is null then and
        // labels() would fail.
        if (filter != null) labels();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280653_(f_96547_,
                f_96539_.m_6881_().m_130940_(ChatFormatting.BOLD), f_96543_ / 2, titleY, 0xFFFFD54A);
        g.m_280653_(f_96547_, QolClient.t("ship_header",
                "Guild ship (only on your screen)"), f_96543_ / 2, headerY, 0xFF8FA6C0);
        // Background, title and header are drawn first so the buttons drawn by the superclass sit
        // on top.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }
}
