/*
 * Edits three fight toggles that live in local fields, copied from the client config when the
 * screen is built. The m_7856_ method wraps the intro and note texts to the screen width and sizes
 * everything from them. It places three cycle buttons and a bottom row of three buttons, and keeps
 * top and noteY so render can draw the title, intro and note around them. The toggles only change
 * the fields. save is the one step that writes them to the config, stores it and notifies the
 * server.
 */
package com.evsatec.client;

import com.evsatec.client.combos.ComboMenuScreen;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Preferencias de combate: contra quién se pelea (jugadores, NPCs y mobs). Se guardan en
 * la configuración del cliente y se mandan al servidor al pulsar Guardar. Sin configuración
 * previa, todo encendido.
 */
public class FightScreen extends Screen {

    /**
     * Pixel gap between the three bottom buttons.
     */
    private static final int GAP = 4;

    /**
     * Working copies: the toggles change these fields, and the config only changes in save.
     */
    private boolean vsPlayers;
    private boolean vsNpcs;
    private boolean vsMobs;

    /** Layout calculado en init para que los toggles y el mensaje no se encimen. */
    private int w = 220, top, noteY;
    private List<FormattedCharSequence> intro = List.of(), note = List.of();

    public FightScreen() {
        super(Component.m_237115_("evsatec.fight.title"));
        ClientConfig.Fight f = GalaxyConfig.client().fight;
        // A missing fight section counts as true, so every option starts enabled.
        vsPlayers = f == null || f.vsPlayers;
        vsNpcs = f == null || f.vsNpcs;
        vsMobs = f == null || f.vsMobs;
    }

    @Override
    protected void m_7856_() {
        // Toggle width is the screen width minus 40, clamped to 160..240. For example, width 180
        // gives 160 and width 400 gives 240.
        this.w = Math.max(160, Math.min(240, this.f_96543_ - 40));
        int textWidth = Math.min(this.f_96543_ - 30, 320);
        this.intro = this.f_96547_.m_92923_(Component.m_237115_("evsatec.fight.intro"), textWidth);
        this.note = this.f_96547_.m_92923_(Component.m_237115_("evsatec.fight.note"), textWidth);
        int rowH = 24;
        // Títulos arriba con su intro, toggles al medio, nota y botones abajo; si no
        // cabe, filas más bajas y la nota recortada a dos líneas.
        int content = 14 + intro.size() * 10 + 8 + 3 * rowH + 6 + note.size() * 10 + 8 + 20;
        // The total adds 14 for the title, 10 per line of intro and note, and the fixed gaps, rows
        // and 20 for the buttons. With 3 intro lines, 2 note lines and rowH 24 it comes to 178.
        // The fallback runs once; if it still doesn't fit, nothing more shrinks.
        if (content > this.f_96544_ - 8) {
            rowH = 22;
            note = note.subList(0, Math.min(note.size(), 2));
            content = 14 + intro.size() * 10 + 8 + 3 * rowH + 6 + note.size() * 10 + 8 + 20;
        }
        int header = 14 + intro.size() * 10 + 8;
        // Centring puts the header above the toggles, so top is the first toggle's y. It is never
        // less than header+4, which keeps the title on screen. Example: height 240, content 178,
        // header 52 gives 31+52=83.
        top = Math.max(header + 4, (this.f_96544_ - content) / 2 + header);
        int x = this.f_96543_ / 2 - w / 2;
        int y = top;
        m_142416_(CycleButton.m_168916_(vsPlayers)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.fight.players.tip")))
                .m_168936_(x, y, w, 20, Component.m_237115_("evsatec.fight.players"), (b, v) -> vsPlayers = v));
        y += rowH;
        m_142416_(CycleButton.m_168916_(vsNpcs)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.fight.npcs.tip")))
                .m_168936_(x, y, w, 20, Component.m_237115_("evsatec.fight.npcs"), (b, v) -> vsNpcs = v));
        y += rowH;
        m_142416_(CycleButton.m_168916_(vsMobs)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.fight.mobs.tip")))
                .m_168936_(x, y, w, 20, Component.m_237115_("evsatec.fight.mobs"), (b, v) -> vsMobs = v));
        y += rowH;
        this.noteY = y + 6; // justo bajo el tercer toggle
        // Capped at height-24 so the buttons stay visible even when the note runs long.
        int buttonsY = Math.min(this.f_96544_ - 24, y + 6 + note.size() * 10 + 8);
        // Three equal widths clamped to 60..100, then centred with their two gaps. Width 300 gives
        // bw 92 and bx 150-142=8.
        int bw = Math.max(60, Math.min(100, (this.f_96543_ - 16 - 2 * GAP) / 3));
        int bx = this.f_96543_ / 2 - (3 * bw + 2 * GAP) / 2;
        m_142416_(Button.m_253074_(Component.m_237115_("evsatec.translate.save").m_130940_(ChatFormatting.GREEN),
                b -> save()).m_252987_(bx, buttonsY, bw, 20).m_253136_());
        // m_7856_ rebuilds every button from the fields each time it runs, so unsaved toggle
        // choices are kept.
        m_142416_(Button.m_253074_(Component.m_237115_("evsatec.combos.title").m_130940_(ChatFormatting.GOLD),
                b -> f_96541_.m_91152_(new ComboMenuScreen(this)))
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("evsatec.combos.fight_button.tip")))
                .m_252987_(bx + bw + GAP, buttonsY, bw, 20).m_253136_());
        // The third button just closes the screen, leaving the config untouched.
        m_142416_(Button.m_253074_(CommonComponents.f_130656_, b -> m_7379_())
                .m_252987_(bx + 2 * (bw + GAP), buttonsY, bw, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        // Walks back up from top by the same gaps used for header: 8, 10 per intro line, then 14
        // for the title.
        int y = top - 8 - intro.size() * 10 - 14;
        g.m_280653_(f_96547_, f_96539_.m_6881_().m_130940_(ChatFormatting.BOLD), f_96543_ / 2, y, 0xFFD54F);
        y += 14;
        for (FormattedCharSequence line : intro) {
            g.m_280364_(f_96547_, line, f_96543_ / 2, y, 0xFFFFFF);
            y += 10;
        }
        int ny = noteY;
        for (FormattedCharSequence line : note) {
            g.m_280364_(f_96547_, line, f_96543_ / 2, ny, 0xA0A0A0);
            ny += 10;
        }
        // Widgets are drawn last, over the text.
        super.m_88315_(g, mx, my, pt);
    }

    private void save() {
        ClientConfig.Fight f = GalaxyConfig.client().fight;
        // Creates the section if it is missing, so the saved file gets explicit values.
        if (f == null) {
            f = new ClientConfig.Fight();
            GalaxyConfig.client().fight = f;
        }
        f.vsPlayers = vsPlayers;
        f.vsNpcs = vsNpcs;
        f.vsMobs = vsMobs;
        GalaxyConfig.saveClient();
        // The server is told only after the config is stored.
        FightPrefsClient.send(true);
        m_7379_();
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean m_7043_() { return false; }
}
