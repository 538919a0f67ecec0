/*
 * Lets the player choose which of three combat categories (players, NPCs, mobs) they fight, and
 * writes the choice to the client config. The constructor copies the stored flags into three
 * booleans, and each toggle changes only its own boolean. m_7856_ wraps the intro and note text,
 * sizes and centres the toggles and buttons, and records top and noteY for m_88315_ to draw the
 * text around them. Nothing is written until the save button runs save(), which persists the
 * config, pushes the flags to the server and closes the screen.
 */
package com.evsatec.client;

import com.evsatec.client.combos.ComboMenuScreen;
import com.evsatec.config.ClientConfig;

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
 * Pantalla para elegir contra qué categorías se pelea; se guarda en la config del cliente.
 */
public class FightScreen extends Screen {

    /**
     * Horizontal spacing in pixels between the three bottom buttons.
     */
    private static final int GAP = 4;

    private boolean vsPlayers;
    private boolean vsNpcs;
    private boolean vsMobs;

    private int w = 220;
    private int top;
    private int noteY;
    private List<FormattedCharSequence> intro = List.of();
    private List<FormattedCharSequence> note = List.of();

    public FightScreen() {
        super(Component.m_237115_("evsatec.fight.title"));
        ClientConfig.Fight f = com.evsatec.config.GalaxyConfig.client().fight;
        // A missing fight section counts as every category on, which matches localFlags returning
        // 7 in that case.
        vsPlayers = f == null || f.vsPlayers;
        vsNpcs = f == null || f.vsNpcs;
        vsMobs = f == null || f.vsMobs;
    }

    @Override
    protected void m_7856_() {
        // Toggle width is f_96543_ minus 40, kept within 160 to 240; at 300 it is 240, and at 180
        // the 140 is raised to 160.
        w = Math.max(160, Math.min(240, this.f_96543_ - 40));
        int textWidth = Math.min(this.f_96543_ - 30, 320);
        this.intro = this.f_96547_.m_92923_(Component.m_237115_("evsatec.fight.intro"), textWidth);
        this.note = this.f_96547_.m_92923_(Component.m_237115_("evsatec.fight.note"), textWidth);
        int rowH = 24;
        // Total height of the block: title, intro lines, gap, three rows, gap, note lines, gap and
        // the button row. With 2 intro and 3 note lines this is 14+20+8+72+6+30+8+20 = 178.
        int content = 14 + this.intro.size() * 10 + 8 + 3 * rowH + 6 + this.note.size() * 10 + 8 + 20;
        // If the block is taller than f_96544_ minus 8, rows shrink to 22 and the note keeps at
        // most 2 lines. The intro is never cut, so the block can still be too tall.
        if (content > this.f_96544_ - 8) {
            rowH = 22;
            this.note = this.note.subList(0, Math.min(this.note.size(), 2));
            content = 14 + this.intro.size() * 10 + 8 + 3 * rowH + 6 + this.note.size() * 10 + 8 + 20;
        }
        int header = 14 + this.intro.size() * 10 + 8;
        // Centres the block vertically and puts the toggles below the header; with f_96544_ 240
        // and content 178, top is 31+42 = 73. The header+4 floor keeps the title from going above
        // the screen.
        this.top = Math.max(header + 4, (this.f_96544_ - content) / 2 + header);
        int x = this.f_96543_ / 2 - this.w / 2;
        int y = this.top;
        this.m_142416_(CycleButton.m_168916_(this.vsPlayers)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.fight.players.tip")))
                .m_168936_(x, y, this.w, 20, Component.m_237115_("evsatec.fight.players"),
                        (b, v) -> this.vsPlayers = v));
        y += rowH;
        this.m_142416_(CycleButton.m_168916_(this.vsNpcs)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.fight.npcs.tip")))
                .m_168936_(x, y, this.w, 20, Component.m_237115_("evsatec.fight.npcs"),
                        (b, v) -> this.vsNpcs = v));
        y += rowH;
        this.m_142416_(CycleButton.m_168916_(this.vsMobs)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.fight.mobs.tip")))
                .m_168936_(x, y, this.w, 20, Component.m_237115_("evsatec.fight.mobs"),
                        (b, v) -> this.vsMobs = v));
        y += rowH;
        this.noteY = y + 6;
        // The button row is clamped to f_96544_ minus 24, so it can overlap the note on short
        // screens.
        int buttonsY = Math.min(this.f_96544_ - 24, y + 6 + this.note.size() * 10 + 8);
        // Three buttons, each 60 to 100 wide; with f_96543_ 400, (400-16-8)/3 = 125 becomes 100,
        // and bx = 200-154 = 46.
        int bw = Math.max(60, Math.min(100, (this.f_96543_ - 16 - GAP * 2) / 3));
        int bx = this.f_96543_ / 2 - (3 * bw + GAP * 2) / 2;
        this.m_142416_(Button.m_253074_(Component.m_237115_("evsatec.translate.save")
                        .m_130940_(ChatFormatting.GREEN), b -> save())
                .m_252987_(bx, buttonsY, bw, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("evsatec.combos.title")
                        .m_130940_(ChatFormatting.GOLD),
                        b -> this.f_96541_.m_91152_(new ComboMenuScreen(this)))
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("evsatec.combos.fight_button.tip")))
                .m_252987_(bx + bw + GAP, buttonsY, bw, 20).m_253136_());
        this.m_142416_(Button.m_253074_(CommonComponents.f_130656_, b -> this.m_7379_())
                .m_252987_(bx + 2 * (bw + GAP), buttonsY, bw, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // Works back from top by the same header height used in the layout, so the title and intro
        // end just above the first toggle.
        int y = this.top - 8 - this.intro.size() * 10 - 14;
        graphics.m_280653_(this.f_96547_, this.f_96539_.m_6881_()
                .m_130940_(ChatFormatting.BOLD), this.f_96543_ / 2, y, 0xFFD54F);
        y += 14;
        for (FormattedCharSequence line : this.intro) {
            graphics.m_280364_(this.f_96547_, line, this.f_96543_ / 2, y, 0xFFFFFF);
            y += 10;
        }
        int ny = this.noteY;
        for (FormattedCharSequence line : this.note) {
            graphics.m_280364_(this.f_96547_, line, this.f_96543_ / 2, ny, 0xA0A0A0);
            ny += 10;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void save() {
        // Creates and attaches a fight section when there is none, so the flags always have
        // somewhere to be stored.
        ClientConfig.Fight f = com.evsatec.config.GalaxyConfig.client().fight;
        if (f == null) {
            f = new ClientConfig.Fight();
            com.evsatec.config.GalaxyConfig.client().fight = f;
        }
        f.vsPlayers = this.vsPlayers;
        f.vsNpcs = this.vsNpcs;
        f.vsMobs = this.vsMobs;
        com.evsatec.config.GalaxyConfig.saveClient();
        // Sends with announce true, unlike the silent send made at login.
        FightPrefsClient.send(true);
        this.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
