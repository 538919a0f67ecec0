/*
 * Draws and runs the arena hub screen from one ArenaMenuS2C snapshot, which onMenu swaps for a
 * newer one while the screen stays open. Each frame the render method lays out a fixed panel at
 * px/py: header, player model, up to two mode cards, a play column, a scrollable live/recent list
 * and a leaderboard. Every button, hit area and tooltip is registered on hits between its begin
 * and end calls. Clicks either call ArenaClient.send with a byte code and arguments, or change
 * local state such as liveTab, listOffset and rankTab. Queue details come from ArenaClient.queue
 * when it is set, and from the snapshot otherwise.
 */
package com.evsatec.client.arena;

import com.evsatec.arena.ArenaMenuS2C;
import com.evsatec.arena.ArenaQueueS2C;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The arena hub: a player model preview that follows the cursor, one card per mode with
 * tier/ELO/record, a live/recent match list with spectating, queue buttons for the four queue
 * types (1v1/2v2 × ranked/casual), the duo row and the leaderboard.
 */
public class ArenaMenuScreen extends Screen {

    /**
     * Horizontally the model card takes 64 pixels from px + 8, and the two mode cards start at px
     * + 76 and px + 208 (CARD_W plus a 4-pixel gap), ending at px + 336; the leaderboard begins at
     * RANK_X with width PW - RANK_X - 8 = 110.
     */
    private static final int PW = 460, PH = 262, MODEL_W = 64, CARD_W = 128, CARD_H = 92;
    private static final int RANK_X = 342, RANK_ROW = 18, ROWS_RANK = 10; // leaderboard span and density
    /**
     * Six rows of 17 pixels take 102 pixels, which fits in the 130-pixel list card below its tabs.
     */
    private static final int LIST_ROW = 17, ROWS_LIST = 6;

    /**
     * Collects the clickable areas and tooltips registered while drawing; the mouse handler passes
     * left clicks to it.
     */
    private final ArenaUi.Hits hits = new ArenaUi.Hits();
    private ArenaMenuS2C menu;
    private long menuAt;                // client clock of the snapshot, for the queue timer
    /**
     * Top-left corner of the panel, kept at 2 or more by the centring code.
     */
    private int px, py;
    private int ticks;
    private int rankTab;                // 0 = leaderboard shows 1v1, 1 = shows 2v2

    /**
     * Stamps menuAt so the snapshot's queueWaited can be advanced by elapsed time. The Live tab
     * opens only when matches are live, and the 2v2 leaderboard is shown first when the queued
     * mode starts with "2".
     */
    public ArenaMenuScreen(ArenaMenuS2C menu) {
        super(Component.m_237115_("evsatec.arena.menu.title"));
        this.menu = menu;
        this.menuAt = System.currentTimeMillis();
        this.liveTab = !menu.live.isEmpty();
        this.rankTab = menu.queueMode.startsWith("2") ? 1 : 0;
    }

    /**
     * Replaces the snapshot and restamps menuAt. listOffset is clamped against the new list size
     * so a shrunk list doesn't stay scrolled past its end; for example, offset 5 with 8 entries
     * becomes min(5, 2) = 2.
     */
    void onMenu(ArenaMenuS2C msg) {
        this.menu = msg;
        this.menuAt = System.currentTimeMillis();
        this.listOffset = Math.min(listOffset, Math.max(0, listSize() - ROWS_LIST));
    }

    @Override
    protected void m_7856_() {
        // Centres the panel in f_96543_ by f_96544_; when the screen is smaller than the panel,
        // the centre goes negative and the corner is pinned to 2.
        px = Math.max(2, (this.f_96543_ - PW) / 2);
        py = Math.max(2, (this.f_96544_ - PH) / 2);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        ticks++;
        if (ticks % 40 == 0) ArenaClient.send((byte) 5, "", false); // keep ELO/records fresh
        // Step aside once the match HUD is active.
        if (ArenaClient.hud != null) this.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is offered to the registered hit areas; a true result consumes the click,
        // and anything else falls through to the superclass.
        if (button == 0 && hits.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The live/recent list scrolls with the wheel.
        int lx = px + 8 + 164;
        int ly = py + 26 + CARD_H + 6;
        // The wheel area mirrors the list card laid out in render: x at px + 172, y below the mode
        // cards, 164 wide (CARD_W + 36) and 130 high (PH minus the 124 used above, minus 8).
        if (GalaxyUi.inside(mouseX, mouseY, lx, ly, 164, 130)) {
            int max = Math.max(0, (liveTab ? menu.live.size() : menu.recent.size()) - ROWS_LIST);
            // Moves one step per wheel event whatever its size; a positive delta lowers the offset
            // toward the top, and the result stays in 0..max, so 9 entries give max 3.
            listOffset = Math.max(0, Math.min(max, listOffset - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A key matching the mapping read from f_96541_.f_91066_.f_92092_ closes the screen and is
        // consumed; f_96541_ is null-checked first.
        if (this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * True shows live matches and false shows recent results; listOffset is the first visible row,
     * shared by both lists.
     */
    private boolean liveTab;
    private int listOffset;

    private int listSize() {
        return liveTab ? menu.live.size() : menu.recent.size();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Starting hits before any section draws and ending it after the superclass draws puts
        // every section's buttons, hit areas and tooltips between the two calls.
        hits.begin();
        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        GalaxyUi.panel(g, px, py, PW, PH, 20, -3703297, -18355, 1.0F);
        header(g, mouseX, mouseY);
        int y0 = py + 26;
        model(g, px + 8, y0, mouseX, mouseY);
        List<ArenaMenuS2C.ModeCard> cards = menu.cards;
        // At most two cards are drawn even if the snapshot carries more; fewer cards leave their
        // slots empty.
        for (int i = 0; i < Math.min(2, cards.size()); i++) { // 1v1 and 2v2, in that order
            modeCard(g, cards.get(i), px + 8 + 64 + 4 + i * (CARD_W + 4), y0, mouseX, mouseY);
        }
        // With CARD_H at 92, y1 is py + 124, so the play and list cards get PH - 124 - 8 = 130
        // pixels of height.
        int y1 = y0 + CARD_H + 6;
        play(g, px + 8, y1, 160, PH - (y1 - py) - 8, mouseX, mouseY);
        lists(g, px + 8 + 164, y1, CARD_W + 36, PH - (y1 - py) - 8, mouseX, mouseY);
        // The leaderboard spans PH - 34 = 228 pixels, beside both the mode cards and the lower
        // row.
        ranking(g, px + RANK_X, y0, PW - RANK_X - 8, PH - 34, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        hits.end(g, mouseX, mouseY);
    }

    private void header(GuiGraphics g, int mouseX, int mouseY) {
        Font f = this.f_96547_;
        int x = px, y = py;
        g.m_280614_(f, GalaxyUi.bold(Component.m_237113_("⚔ ").m_7220_(Component.m_237115_("evsatec.arena.menu.title"))),
                x + 10, y + 6, -18355, true);
        // The day is the number of whole days since seasonStarted plus one, so 3.5 days gives day
        // 4; a clock behind the start clamps to day 1. A non-positive start falls back to the
        // plain season header.
        Component season = menu.seasonStarted > 0
                ? Component.m_237110_("evsatec.arena.menu.season",
                menu.season, Math.max(0L, (System.currentTimeMillis() - menu.seasonStarted) / 86_400_000L) + 1)
                : Component.m_237110_("evsatec.arena.status.header", menu.season);
        // The season text is right-aligned to end 26 pixels from the panel edge, leaving room for
        // the 14-wide close button at PW - 20.
        int sw = f.m_92852_(season);
        g.m_280614_(f, season, x + PW - 26 - sw, y + 6, -7697760, false);
        hits.button(g, x + PW - 20, y + 4, 14, 12, Component.m_237113_("✕"), -42406, true, mouseX,
                mouseY, this::m_7379_);
    }

    // ==================================================================================== model

    private void model(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        GalaxyUi.card(g, x, y, MODEL_W, CARD_H, -1072162778, GalaxyColors.fade(-3703297, 0.35F));
        Minecraft mc = Minecraft.m_91087_();
        // Without a player object only the empty card is drawn.
        if (mc.f_91074_ == null) return;
        Component name = Component.m_237113_(mc.f_91074_.m_36316_().getName());
        int nw = this.f_96547_.m_92852_(name);
        // Names that fit in MODEL_W - 6 are centred; longer ones go through the clipping helper at
        // a fixed left margin.
        if (nw <= MODEL_W - 6)
            g.m_280614_(this.f_96547_, name, x + (MODEL_W - nw) / 2, y + 4, -855305, true);
        else GalaxyUi.clipped(g, name, x + 3, y + 4, MODEL_W - 6, -855305);
        int feetX = x + MODEL_W / 2, feetY = y + CARD_H - 7;
        g.m_280509_(feetX - 14, feetY, feetX + 14, feetY + 2, 0x50000000); // ground shadow
        // The stock helper draws the player facing the cursor, clipped to the card.
        g.m_280588_(x + 1, y + 14, x + MODEL_W - 1, y + CARD_H - 1);
        // The two angles are the cursor's offset from the feet column and from a point 52 pixels
        // above the feet, so the model turns toward the mouse.
        try {
            InventoryScreen.m_274545_(g, feetX, feetY, 34, (float) feetX - mouseX, (float) (feetY - 52) - mouseY,
                    mc.f_91074_);
        } catch (RuntimeException ignored) {
            // A failed model render only skips the model, not the whole screen.
        } finally {
            // This runs even when the model render throws, so the clip opened above is closed
            // before later sections draw.
            g.m_280618_();
        }
    }

    // =================================================================================== modes

    /** Mode ids are shown upper-case. */
    private static Component modeName(String mode) {
        return Component.m_237113_(mode.toUpperCase(java.util.Locale.ROOT));
    }

    private void modeCard(GuiGraphics g, ArenaMenuS2C.ModeCard c, int x, int y, int mouseX, int mouseY) {
        Font f = this.f_96547_;
        // tierColor is RGB; OR-ing in a full alpha byte makes it an opaque ARGB colour for the
        // text and fades.
        int tier = 0xFF000000 | c.tierColor();
        boolean hover = GalaxyUi.inside(mouseX, mouseY, x, y, CARD_W, CARD_H);
        GalaxyUi.card(g, x, y, CARD_W, CARD_H, hover ? -802937800 : -1072162778,
                GalaxyColors.fade(tier, hover ? 0.9F : 0.55F));
        // Thin tier-coloured accent along the top edge.
        GalaxyUi.hGradient(g, x + 1, y + 1, x + CARD_W - 1, y + 2, GalaxyColors.fade(tier, 0.0F),
                GalaxyColors.fade(tier, 0.8F));
        GalaxyUi.pill(g, GalaxyUi.bold(modeName(c.mode())), x + 5, y + 5, -1072425952, -3703297);
        // A position above 0 is a leaderboard place; 0 or below shows the unranked label. Places 1
        // to 3 get the same podium colours as the leaderboard rows.
        Component pos = c.position() > 0 ? Component.m_237113_("#" + c.position())
                : Component.m_237115_("evsatec.arena.menu.unranked");
        int posColor = c.position() == 1 ? 0xFFFFD54A : c.position() == 2 ? -2564375
                : c.position() == 3 ? 0xFFE0A060 : -7697760;
        g.m_280614_(f, pos, x + CARD_W - 6 - f.m_92852_(pos), y + 7, posColor, false);
        // Emblem + tier/elo.
        ArenaUi.emblem(g, x + 7, y + 20, 22, c.tierColor(), c.tierIndex());
        Component tierName = ArenaUi.tier(c.tier());
        GalaxyUi.clipped(g, GalaxyUi.bold(tierName), x + 35, y + 21, CARD_W - 41, tier);
        g.m_280614_(f, GalaxyUi.bold(Component.m_237110_("evsatec.arena.menu.elo", c.elo())),
                x + 35, y + 33, -855305, true);
        // Progress to the next tier.
        ArenaUi.bar(g, x + 6, y + 51, CARD_W - 12, 5, c.progress(),
                GalaxyColors.lerpArgb(tier, 0xFF000000, 0.35F), tier);
        // A negative nextTierElo marks the top tier. Otherwise the remaining gap is shown, clamped
        // at 0 so an ELO already past the threshold can't show a negative value; for example, 1480
        // toward 1500 shows 20.
        Component next = c.nextTierElo() < 0 ? Component.m_237115_("evsatec.arena.result.max")
                : Component.m_237110_("evsatec.arena.result.to_next", Math.max(0, c.nextTierElo() - c.elo()));
        GalaxyUi.clipped(g, next, x + 6, y + 59, CARD_W - 12, -7697760);
        GalaxyUi.separator(g, x + 4, x + CARD_W - 4, y + 71, 0x30FFFFFF);
        // Record line: W/L + win rate, streak on the right.
        int games = c.wins() + c.losses();
        // Win rate in whole percent, guarded against zero games: 7 wins and 3 losses give
        // round(700 / 10) = 70.
        int wr = games == 0 ? 0 : Math.round(c.wins() * 100.0F / games);
        Component record = Component.m_237110_("evsatec.arena.menu.record", c.wins(), c.losses(), wr);
        g.m_280614_(f, record, x + 6, y + 77, -855305, false);
        // A positive streak is a win run shown as ▲n, and a negative one shows ▼ with its absolute
        // value; zero draws nothing.
        if (c.streak() != 0) {
            boolean up = c.streak() > 0;
            Component streak = Component.m_237113_((up ? "▲" : "▼") + Math.abs(c.streak()));
            g.m_280614_(f, streak, x + CARD_W - 6 - f.m_92852_(streak), y + 77,
                    up ? -8586126 : -42406, false);
        }
        if (hover) { // pretty hover stats
            List<Component> tip = new java.util.ArrayList<>();
            tip.add(Component.m_237119_().m_7220_(modeName(c.mode())).m_130946_(" · ").m_7220_(tierName));
            tip.add(Component.m_237110_("evsatec.arena.menu.tip.best", c.bestElo())
                    .m_130938_(s -> s.m_178520_(0xB0B0C8)));
            // The position and streak tooltip lines use the same zero checks as the card face.
            if (c.position() > 0) {
                tip.add(Component.m_237110_("evsatec.arena.menu.tip.position", c.position())
                        .m_130938_(s -> s.m_178520_(0xB0B0C8)));
            }
            if (c.streak() != 0) {
                tip.add(Component.m_237110_(c.streak() > 0 ? "evsatec.arena.menu.tip.streak_win"
                                : "evsatec.arena.menu.tip.streak_loss", Math.abs(c.streak()))
                        .m_130938_(s -> s.m_178520_(0xB0B0C8)));
            }
            tip.add(Component.m_237110_("evsatec.arena.menu.tip.casual", c.casualWins(), c.casualGames())
                    .m_130938_(s -> s.m_178520_(0xB0B0C8)));
            hits.tooltip(tip);
        }
    }

    // ===================================================================================== play

    private void play(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        Font f = this.f_96547_;
        GalaxyUi.card(g, x, y, w, h, -1072162778, 0x30FFFFFF);
        g.m_280614_(f, GalaxyUi.bold(Component.m_237115_("evsatec.arena.menu.play")),
                x + 6, y + 5, -855305, true);
        ArenaQueueS2C q = ArenaClient.queue;
        // Without a live queue message, the snapshot counts as queued whenever queueMode is
        // non-empty.
        boolean queued = q != null ? q.queued : !menu.queueMode.isEmpty();
        String partner = q != null ? q.partner : menu.partner;
        if (queued) {
            String mode = q != null ? q.mode : menu.queueMode;
            boolean ranked = q != null ? q.ranked : menu.queueRanked;
            int size = q != null ? q.queueSize : menu.queueSize;
            // Without a live message, the snapshot's queueWaited is advanced by the whole seconds
            // since menuAt; 40 seconds plus a snapshot 5.7 s old shows 45.
            int waited = q != null ? ArenaClient.queueSeconds()
                    : menu.queueWaited + (int) ((System.currentTimeMillis() - menuAt) / 1000);
            searching(g, x, y, w, mode, ranked, size, waited, mouseX, mouseY);
        } else { // four obvious queue types
            // Buttons start 17 pixels below the card top, under the title. Each queueButton
            // returns the next y 21 pixels lower, stacking ranked 1v1, ranked 2v2, casual 1v1 and
            // casual 2v2.
            int by = y + 17;
            by = queueButton(g, x + 6, by, w - 12, "1v1", true, mouseX, mouseY);
            by = queueButton(g, x + 6, by, w - 12, "2v2", true, mouseX, mouseY);
            by = queueButton(g, x + 6, by, w - 12, "1v1", false, mouseX, mouseY);
            queueButton(g, x + 6, by, w - 12, "2v2", false, mouseX, mouseY);
        }
        // Duo row always visible at the bottom: queue partner or the way to get one.
        int dy = y + h - 22;
        // The duo row sits 22 pixels above the card bottom in both states; with h at 130 that is y
        // + 108, below the last queue button, which ends at y + 101.
        GalaxyUi.separator(g, x + 4, x + w - 4, dy - 3, 0x30FFFFFF);
        if (!partner.isEmpty()) {
            Minecraft mc = Minecraft.m_91087_();
            // The partner's head is drawn only when the name resolves to an entry in the
            // connection's player list; otherwise the text starts at the left margin.
            PlayerInfo info = mc.m_91403_() != null ? mc.m_91403_().m_104938_(partner) : null;
            java.util.UUID pid = info != null ? info.m_105312_().getId() : null;
            if (pid != null) ArenaUi.head(g, pid, x + 6, dy + 2, 12, false);
            Component duo = Component.m_237110_("evsatec.arena.menu.duo", partner);
            GalaxyUi.clipped(g, duo, x + (pid != null ? 22 : 6), dy + 4, w - 46,
                    -11557889);
            int bx = x + w - 22;
            // The leave button is passed enabled = !queued, so it is inactive during a search; its
            // tooltip still shows on hover.
            hits.button(g, bx, dy + 1, 16, 14, Component.m_237113_("✕"), -42406, !queued, mouseX,
                    mouseY, () -> ArenaClient.send((byte) 4, "", false)); // leave the duo
            if (GalaxyUi.inside(mouseX, mouseY, bx, dy + 1, 16, 14))
                hits.tooltip(List.of(Component.m_237115_("evsatec.arena.menu.duo_leave")));
        } else {
            Component hint = Component.m_237115_("evsatec.arena.menu.duo_hint");
            GalaxyUi.clipped(g, hint, x + 6, dy + 4, w - 12, -7697760);
            if (GalaxyUi.inside(mouseX, mouseY, x, dy, w, 16))
                hits.tooltip(List.of(Component.m_237115_("evsatec.arena.menu.duo_tip")));
        }
    }

    private int queueButton(GuiGraphics g, int x, int y, int w, String mode, boolean ranked, int mouseX,
                            int mouseY) {
        // The first failing check wins: ranked disabled, then casual disabled, then no arena for
        // the mode. A null reason enables the button and switches the tooltip to the queue
        // description.
        Component reason = null;
        if (ranked && !menu.rankedEnabled)
            reason = Component.m_237115_("evsatec.arena.err.ranked_off");
        else if (!ranked && !menu.casualEnabled)
            reason = Component.m_237115_("evsatec.arena.err.casual_off");
        else if (mode.equals("1v1") ? !menu.has1v1 : !menu.has2v2)
            reason = Component.m_237110_("evsatec.arena.err.no_arenas", mode);
        boolean enabled = reason == null;
        int color = ranked ? -3703297 : -8396545;
        MutableComponent label = Component.m_237113_(ranked ? "⚔ " : "☆ ")
                .m_7220_(Component.m_237110_(
                        ranked ? "evsatec.arena.mode.ranked" : "evsatec.arena.mode.casual", mode));
        // A click sends code 1 with the mode string and ranked flag captured for this button.
        hits.button(g, x, y, w, 18, GalaxyUi.bold(label), color, enabled, mouseX, mouseY,
                () -> ArenaClient.send((byte) 1, mode, ranked));
        if (GalaxyUi.inside(mouseX, mouseY, x, y, w, 18)) {
            if (reason != null) hits.tooltip(List.of(reason.m_6881_().m_130938_(s -> s.m_178520_(16743034))));
            else hits.tooltip(List.of(Component.m_237115_(ranked ? "evsatec.arena.menu.tip.ranked"
                    : "evsatec.arena.menu.tip.casual_queue")));
        }
        // 18 pixels of button plus a 3-pixel gap.
        return y + 21;
    }

    private void searching(GuiGraphics g, int x, int y, int w, String mode, boolean ranked, int size, int waited,
                           int mouseX, int mouseY) {
        int color = ranked ? -3703297 : -8396545;
        int cx = x + w / 2;
        // Animated trailing dots; the title is centred on its widest form so it doesn't jitter.
        int dots = (int) ((System.currentTimeMillis() / 400) % 4);
        Component title = GalaxyUi.bold(Component.m_237115_("evsatec.arena.hud.searching")
                .m_130946_(".".repeat(dots)));
        // The width is measured with three dots, and the title is drawn from cx - tw / 2, so its
        // left edge stays fixed as 0 to 3 dots cycle every 400 ms.
        int tw = this.f_96547_.m_92852_(GalaxyUi.bold(
                Component.m_237115_("evsatec.arena.hud.searching").m_130946_("...")));
        g.m_280614_(this.f_96547_, title, cx - tw / 2, y + 19, color, true);
        Component modeLine = Component.m_237110_(ranked ? "evsatec.arena.mode.ranked"
                : "evsatec.arena.mode.casual", mode);
        GalaxyUi.centered(g, modeLine, cx, y + 31, -7697760);
        // ArenaUi.clock formats the waited seconds, which are drawn at scale 2.
        ArenaUi.big(g, GalaxyUi.bold(Component.m_237113_(ArenaUi.clock(waited))), cx, y + 43, 2.0F,
                -855305);
        GalaxyUi.centered(g, Component.m_237110_("evsatec.arena.menu.in_queue", size), cx, y + 63,
                -7697760);
        // Sliding indicator bar.
        int bw = w - 24, bx = x + 12, by = y + 75;
        g.m_280509_(bx, by, bx + bw, by + 2, 0x40FFFFFF);
        // t runs from 0 to 1 over 1.6 s and ping folds it into a triangle wave; t = 0.25 and t =
        // 0.75 both give 0.5, so the segment slides right and back.
        double t = (System.currentTimeMillis() % 1600) / 1600.0;
        double ping = t < 0.5 ? t * 2 : 2 - t * 2; // 0..1..0
        // The segment is a quarter of the track but at least 10 pixels; with w at 160 the track is
        // 136, the segment 34, and sx travels from bx to bx + 102.
        int seg = Math.max(10, bw / 4);
        int sx = bx + (int) Math.round((bw - seg) * ping);
        // Two half-gradients make the segment fade in across its left half and out across its
        // right.
        GalaxyUi.hGradient(g, sx, by, sx + seg / 2, by + 2, GalaxyColors.fade(color, 0.0F), color);
        GalaxyUi.hGradient(g, sx + seg / 2, by, sx + seg, by + 2, color, GalaxyColors.fade(color, 0.0F));
        // Cancel sends code 2 and is always enabled while searching.
        hits.button(g, cx - 45, y + 83, 90, 16, Component.m_237115_("evsatec.arena.menu.cancel"),
                -42406, true, mouseX, mouseY, () -> ArenaClient.send((byte) 2, "", false));
    }

    // =============================================================================== lists

    private void lists(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        GalaxyUi.card(g, x, y, w, h, -1072162778, 0x30FFFFFF);
        // Two equal tabs with 4-pixel outer margins and a 2-pixel gap between them.
        int tabW = (w - 10) / 2;
        Component liveLabel = Component.m_237110_("evsatec.arena.menu.live", menu.live.size());
        Component recentLabel = Component.m_237115_("evsatec.arena.menu.recent");
        // listOffset is shared by both lists, so every tab switch returns it to the top.
        tab(g, x + 4, y + 4, tabW, liveLabel, liveTab, mouseX, mouseY, () -> {
            liveTab = true;
            listOffset = 0;
        });
        tab(g, x + 6 + tabW, y + 4, tabW, recentLabel, !liveTab, mouseX, mouseY, () -> {
            liveTab = false;
            listOffset = 0;
        });
        // Pulsing dot while matches are live.
        if (!menu.live.isEmpty()) {
            // The sine of time / 250 ms gives a pulse from 0 to 1, and the alpha factor stays
            // between 0.4 and 1, so the dot never fully fades.
            float pulse = 0.5F + 0.5F * (float) Math.sin(System.currentTimeMillis() / 250.0);
            int dot = GalaxyColors.fade(-49088, 0.4F + 0.6F * pulse);
            g.m_280509_(x + 7, y + 8, x + 10, y + 11, dot);
        }
        GalaxyUi.separator(g, x + 4, x + w - 4, y + 20, 0x30FFFFFF);
        int ry = y + 23;
        int size = liveTab ? menu.live.size() : menu.recent.size();
        // An empty list returns early, skipping both the rows and the scroll bar.
        if (size == 0) {
            Component empty = Component.m_237115_(liveTab ? "evsatec.arena.spectate.none"
                    : "evsatec.arena.menu.no_recent");
            GalaxyUi.wrapped(g, empty, x + 8, y + h / 2 - 4, w - 16, -7697760);
            return;
        }
        // Clamped again at draw time, so an offset beyond size - ROWS_LIST still shows a full last
        // page.
        int from = Math.max(0, Math.min(listOffset, size - ROWS_LIST));
        for (int i = from; i < Math.min(size, from + ROWS_LIST); i++) {
            if (liveTab) liveRow(g, menu.live.get(i), x + 3, ry, w - 6, mouseX, mouseY);
            else recentRow(g, menu.recent.get(i), x + 3, ry, w - 6, mouseX, mouseY);
            ry += 17;
        }
        if (size > ROWS_LIST) { // scroll bar
            int trackH = ry - (y + 23);
            // The knob height matches the visible share, with a minimum of 8. With 10 entries the
            // track is 102 and the knob 61, and from values 0 to 4 move it from the top to 41
            // pixels down.
            int knob = Math.max(8, trackH * ROWS_LIST / size);
            int ky = y + 23 + (trackH - knob) * from / Math.max(1, size - ROWS_LIST);
            g.m_280509_(x + w - 2, y + 23, x + w - 1, y + 23 + trackH, 0x20FFFFFF);
            g.m_280509_(x + w - 2, ky, x + w - 1, ky + knob, 0x80FFFFFF);
        }
    }

    private void tab(GuiGraphics g, int x, int y, int w, Component label, boolean selected, int mouseX,
                     int mouseY, Runnable action) {
        boolean hover = GalaxyUi.inside(mouseX, mouseY, x, y, w, 13);
        int bg = selected ? GalaxyColors.fade(-3703297, 0.35F)
                : hover ? -802937800 : -2146430952;
        GalaxyUi.card(g, x, y, w, 13, bg, selected ? -3703297 : 0x30FFFFFF);
        int tw = this.f_96547_.m_92852_(label);
        int color = selected ? -855305 : hover ? 0xFFD0D0E0 : -7697760;
        if (tw <= w - 4) g.m_280614_(this.f_96547_, label, x + (w - tw) / 2, y + 3, color, false);
        else GalaxyUi.clipped(g, label, x + 2, y + 3, w - 4, color);
        // A selected tab registers no hit area, so clicking it leaves listOffset alone.
        if (!selected) hits.hit(x, y, w, 13, action);
    }

    private void liveRow(GuiGraphics g, ArenaMenuS2C.Live l, int x, int y, int w, int mouseX, int mouseY) {
        boolean hover = GalaxyUi.inside(mouseX, mouseY, x, y, w, 16);
        if (hover) g.m_280509_(x, y, x + w, y + 17 - 1, 0x20FFFFFF);
        // Ranked and casual each have one accent colour, and the same pair is used by the queue
        // buttons, the search view and recent rows.
        int mc = l.ranked() ? -3703297 : -8396545;
        Component mode = Component.m_237113_(l.mode());
        int mw = this.f_96547_.m_92852_(mode) + 4;
        GalaxyUi.card(g, x + 2, y + 2, mw, 11, -1072425952, GalaxyColors.fade(mc, 0.7F));
        g.m_280614_(this.f_96547_, mode, x + 4, y + 4, mc, false);
        // Team A, the score and team B are joined into one styled line so the clipping helper
        // truncates them as a whole.
        MutableComponent line = Component.m_237113_(l.teamA()).m_130938_(s -> s.m_178520_(5219327))
                .m_7220_(Component.m_237113_(" " + l.scoreA() + "-" + l.scoreB() + " ")
                        .m_130938_(s -> s.m_178520_(0xFFFFFF).m_131136_(true)))
                .m_7220_(Component.m_237113_(l.teamB()).m_130938_(s -> s.m_178520_(0xFF5A5A)));
        int tx = x + mw + 6;
        // The width leaves 32 pixels on the right for the 27-wide watch button.
        GalaxyUi.clipped(g, line, tx, y + 4, w - (tx - x) - 32, -855305);
        // The watch value is captured before the lambda; a click closes this screen first and then
        // sends code 3 with it.
        String watch = l.watch();
        hits.button(g, x + w - 28, y + 1, 27, 13, Component.m_237115_("evsatec.arena.menu.watch"),
                -8396545, true, mouseX, mouseY, () -> {
                    this.m_7379_();
                    ArenaClient.send((byte) 3, watch, false);
                });
        if (hover) {
            hits.tooltip(List.of(
                    Component.m_237110_(l.ranked() ? "evsatec.arena.mode.ranked"
                            : "evsatec.arena.mode.casual", l.mode())
                            .m_130938_(s -> s.m_178520_(mc & 0xFFFFFF)),
                    Component.m_237113_(l.arena()).m_130938_(s -> s.m_178520_(0xB0B0C8)),
                    Component.m_237113_(l.teamA()).m_130938_(s -> s.m_178520_(5219327)),
                    Component.m_237115_("evsatec.arena.hud.vs").m_130938_(s -> s.m_178520_(0x8A8AA0)),
                    Component.m_237113_(l.teamB()).m_130938_(s -> s.m_178520_(0xFF5A5A)),
                    Component.m_237115_("evsatec.arena.spectate.click").m_130938_(s -> s.m_178520_(8380671))));
        }
    }

    /**
     * W, L and A have their own colours; D and any unknown code get the default.
     */
    private static int resultColor(String r) {
        return switch (r) {
            case "W" -> -8586126;
            case "L" -> -42406;
            case "A" -> -30147;
            default -> 0xFFFFD54A;
        };
    }

    /**
     * Unknown result codes map to D, so the translation keys built from this end in W, L, D or A.
     */
    private static String resultKey(String r) {
        return switch (r) {
            case "W", "L", "D", "A" -> r;
            default -> "D";
        };
    }

    private void recentRow(GuiGraphics g, ArenaMenuS2C.Recent r, int x, int y, int w, int mouseX, int mouseY) {
        boolean hover = GalaxyUi.inside(mouseX, mouseY, x, y, w, 16);
        if (hover) g.m_280509_(x, y, x + w, y + 17 - 1, 0x20FFFFFF);
        int rc = resultColor(r.result());
        String key = resultKey(r.result());
        GalaxyUi.card(g, x + 2, y + 1, 13, 13, GalaxyColors.fade(rc, 0.25F), rc);
        Component letter = GalaxyUi.bold(Component.m_237115_("evsatec.arena.menu.res." + key));
        g.m_280614_(this.f_96547_, letter, x + 2 + (13 - this.f_96547_.m_92852_(letter)) / 2, y + 4, rc, false);
        int mc = r.ranked() ? -3703297 : -8396545;
        g.m_280056_(this.f_96547_, r.mode(), x + 18, y + 4, mc, false);
        // Text after the mode starts 2 pixels past its width, and the opponents line starts 2
        // pixels further.
        int tx = x + 18 + 2 + this.f_96547_.m_92895_(r.mode());
        Component delta;
        int dc;
        // Ranked rows show the signed ELO change, for example +12 in the win colour or -8 in the
        // loss colour. A draw with no change shows the score instead, as casual rows do.
        if (r.ranked() && !(key.equals("D") && r.delta() == 0)) {
            delta = Component.m_237113_((r.delta() > 0 ? "+" : "") + r.delta());
            dc = r.delta() > 0 ? -8586126 : r.delta() < 0 ? -42406
                    : -7697760;
        } else {
            delta = Component.m_237113_(r.score());
            dc = -7697760;
        }
        int dw = this.f_96547_.m_92852_(delta);
        g.m_280614_(this.f_96547_, delta, x + w - 3 - dw, y + 4, dc, false);
        Component vs = Component.m_237110_("evsatec.arena.menu.vs", r.opponents());
        // The opponents text gets the space between the mode and the right-aligned delta, but
        // never less than 8 pixels.
        GalaxyUi.clipped(g, vs, tx + 2, y + 4, Math.max(8, w - (tx + 2 - x) - dw - 8), -855305);
        if (hover) {
            List<Component> tip = new java.util.ArrayList<>();
            tip.add(GalaxyUi.bold(Component.m_237115_("evsatec.arena.menu.res_long." + key))
                    .m_130938_(s -> s.m_178520_(rc & 0xFFFFFF)));
            tip.add(Component.m_237110_(r.ranked() ? "evsatec.arena.mode.ranked" : "evsatec.arena.mode.casual",
                    r.mode()).m_130938_(s -> s.m_178520_(mc & 0xFFFFFF)));
            if (!r.score().isEmpty())
                tip.add(Component.m_237110_("evsatec.arena.menu.tip.score", r.score())
                        .m_130938_(s -> s.m_178520_(0xB0B0C8)));
            if (!r.opponents().isEmpty())
                tip.add(Component.m_237110_("evsatec.arena.menu.vs", r.opponents())
                        .m_130938_(s -> s.m_178520_(0xB0B0C8)));
            // Every ranked row gets the delta line in its tooltip, including a zero-change draw
            // that shows its score on the row face.
            if (r.ranked())
                tip.add(Component.m_237110_("evsatec.arena.menu.tip.delta",
                                (r.delta() > 0 ? "+" : "") + r.delta())
                        .m_130938_(s -> s.m_178520_(dc & 0xFFFFFF)));
            tip.add(ago(r.time()).m_130938_(s -> s.m_178520_(0x8A8AA0)));
            hits.tooltip(tip);
        }
    }

    private static MutableComponent ago(long time) {
        // Elapsed whole seconds are floored at 0, so a future time reads as now. The buckets are
        // under 60 s for now, under an hour for minutes, under a day for hours and days beyond
        // that; 7200 s gives 2 hours.
        long s = Math.max(0, (System.currentTimeMillis() - time) / 1000);
        // A non-positive time also shows as now.
        if (time <= 0 || s < 60) return Component.m_237115_("evsatec.arena.menu.ago.now");
        if (s < 3600) return Component.m_237110_("evsatec.arena.menu.ago.min", s / 60);
        if (s < 86_400) return Component.m_237110_("evsatec.arena.menu.ago.h", s / 3600);
        return Component.m_237110_("evsatec.arena.menu.ago.d", s / 86_400);
    }

    // ================================================================================= ranking

    private void ranking(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        Font f = this.f_96547_;
        GalaxyUi.card(g, x, y, w, h, -1072162778, GalaxyColors.fade(-18355, 0.35F));
        g.m_280614_(f, GalaxyUi.bold(Component.m_237115_("evsatec.arena.menu.ranking")),
                x + 5, y + 6, -18355, true);
        // 1v1 / 2v2 switch.
        int tabW = 22;
        // Two 22-wide toggles are right-aligned in the header with a 3-pixel gap between them.
        rankTabButton(g, x + w - 2 * tabW - 7, y + 4, tabW, "1v1", 0, mouseX, mouseY);
        rankTabButton(g, x + w - tabW - 4, y + 4, tabW, "2v2", 1, mouseX, mouseY);
        GalaxyUi.separator(g, x + 3, x + w - 3, y + 20, 0x30FFFFFF);
        // rankTab 0 selects top1v1, and any other value selects top2v2.
        List<ArenaMenuS2C.Leader> list = rankTab == 0 ? menu.top1v1 : menu.top2v2;
        // The viewer's name, compared case-insensitively against each row to highlight their own
        // entry.
        String me = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_36316_().getName() : "";
        int ry = y + 23;
        // The empty message is drawn, and the loop below then runs no rows.
        if (list.isEmpty()) {
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.arena.menu.ranking_empty"), x + 6, y + 60, w - 12,
                    -7697760);
        }
        // At most ROWS_RANK rows: 10 × 18 = 180 pixels from y + 23 ends at y + 203, above the
        // pinned line at y + h - 14 = y + 214.
        for (int i = 0; i < Math.min(ROWS_RANK, list.size()); i++) {
            ArenaMenuS2C.Leader l = list.get(i);
            boolean mine = l.name().equalsIgnoreCase(me);
            boolean hover = GalaxyUi.inside(mouseX, mouseY, x + 2, ry, w - 4, RANK_ROW - 1);
            // Background priority is the viewer's own row first, then hover, then a faint stripe
            // on odd indices.
            if (mine) GalaxyUi.card(g, x + 2, ry, w - 4, RANK_ROW - 1,
                    GalaxyColors.fade(-18355, 0.18F), GalaxyColors.fade(-18355, 0.6F));
            else if (hover) g.m_280509_(x + 2, ry, x + w - 2, ry + RANK_ROW - 1, 0x20FFFFFF);
            else if (i % 2 == 1) g.m_280509_(x + 2, ry, x + w - 2, ry + RANK_ROW - 1, 0x0CFFFFFF);
            // Place — gold/silver/bronze for the podium.
            int place = i + 1;
            int pc = place == 1 ? 0xFFFFD54A : place == 2 ? -2564375 : place == 3 ? 0xFFE0A060
                    : -7697760;
            Component num = place <= 3 ? GalaxyUi.bold(Component.m_237113_(String.valueOf(place)))
                    : Component.m_237113_(String.valueOf(place));
            // Place numbers are centred in a 10-pixel column; the top three are bold and shadowed.
            g.m_280614_(f, num, x + 5 + (10 - f.m_92852_(num)) / 2, ry + 5, pc, place <= 3);
            ArenaUi.emblem(g, x + 18, ry + 3, 9, l.tierColor(), l.tierIndex());
            Component elo = Component.m_237113_(String.valueOf(l.elo()));
            int ew = f.m_92852_(elo);
            g.m_280614_(f, elo, x + w - 5 - ew, ry + 5, 0xFF000000 | l.tierColor(), false);
            // The name is clipped to the space between the emblem and the right-aligned ELO.
            GalaxyUi.clipped(g, Component.m_237113_(l.name()), x + 30, ry + 5, w - 30 - ew - 9,
                    mine ? -18355 : -855305);
            if (hover) hits.tooltip(List.of(
                    GalaxyUi.bold(Component.m_237113_("#" + place + " " + l.name())),
                    Component.m_237119_().m_7220_(ArenaUi.tier(l.tier()))
                            .m_7220_(Component.m_237113_(" · " + l.elo() + " ELO")
                                    .m_130938_(s -> s.m_178520_(0xB0B0C8))),
                    Component.m_237110_("evsatec.arena.ranking.wl", l.wins(), l.losses())
                            .m_130938_(s -> s.m_178520_(0xB0B0C8))));
            ry += RANK_ROW;
        }
        // The viewer's own standing, pinned under the list.
        ArenaMenuS2C.ModeCard mine = rankTab < menu.cards.size() ? menu.cards.get(rankTab) : null;
        if (mine != null) {
            int yy = y + h - 14;
            GalaxyUi.separator(g, x + 3, x + w - 3, yy - 4, 0x30FFFFFF);
            Component you = mine.position() > 0
                    ? Component.m_237110_("evsatec.arena.menu.you", mine.position(), mine.elo())
                    : Component.m_237110_("evsatec.arena.menu.you_unranked", mine.elo());
            GalaxyUi.clipped(g, you, x + 5, yy, w - 10, -18355);
        }
    }

    private void rankTabButton(GuiGraphics g, int x, int y, int w, String label, int index, int mouseX, int mouseY) {
        boolean selected = rankTab == index;
        boolean hover = GalaxyUi.inside(mouseX, mouseY, x, y, w, 12);
        int bg = selected ? GalaxyColors.fade(-18355, 0.35F)
                : hover ? -802937800 : -2146430952;
        GalaxyUi.card(g, x, y, w, 12, bg, selected ? -18355 : 0x30FFFFFF);
        Component text = Component.m_237113_(label);
        g.m_280614_(this.f_96547_, text, x + (w - this.f_96547_.m_92852_(text)) / 2, y + 2,
                selected ? -855305 : -7697760, false);
        // A click only changes rankTab; the list and pinned line are read from the snapshot on the
        // next frame.
        if (!selected) hits.hit(x, y, w, 12, () -> rankTab = index);
    }
}
