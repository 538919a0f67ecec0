package com.evsatec.client.arena;

import com.evsatec.arena.ArenaHudS2C;
import com.evsatec.arena.ArenaPlayerInfo;
import com.evsatec.arena.ArenaQueueS2C;
import com.evsatec.arena.ArenaResultS2C;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The arena HUD: the versus placard at match start, then the score bar with both team rosters, the centred
 * round moments and the kill feed; outside a match, the small "searching" widget while queued and the
 * result card after a match. Registered as an {@link IGuiOverlay} via
 * {@link RegisterGuiOverlaysEvent#registerAboveAll}.
 */
public final class ArenaHud {

    /** The ForgeGui overlay instance (added via {@link ModEvents#onRegisterOverlays}). */
    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, screenWidth, screenHeight) ->
            render(g, screenWidth, screenHeight);

    /** How long a finished-match result card stays on screen before it expires. */
    private static final long RESULT_MS = 14_000L;

    private ArenaHud() {}

    @SuppressWarnings("deprecation")
    private static void render(GuiGraphics g, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        // Read once; every branch below works on this same reference.
        ArenaHudS2C hud = ArenaClient.hud;
        g.m_280168_().m_85836_();
        // Pushed before the try and popped in its finally, so a throw from any branch still leaves
        // the pose stack balanced for the rest of the HUD.
        g.m_280168_().m_252880_(0.0F, 0.0F, 200F); // routed above the vanilla HUD's own text
        try {
            // Outside a match both widgets may draw in the same frame; each returns early when it
            // has nothing to show.
            if (hud == null) {
                queueWidget(g, w);
                resultCard(g, w);
            } else if (hud.stage == 0) {
                versus(g, w, h, hud); // teams placard: the big centre treatment, no top bar yet
            } else {
                topBar(g, w, hud);
                center(g, w, h, hud);
                feed(g, w, hud);
            }
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /** Wall-clock "now" — animations must NOT depend on the server's {@code hud.seconds} (that's only time LEFT). */
    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * The translation is resolved to a string first, then upper-cased with Locale.ROOT so the
     * player's locale cannot change the casing rules.
     */
    private static Component modeLabel(boolean ranked, String mode) {
        return Component.m_237113_((ranked
                ? Component.m_237110_("evsatec.arena.mode.ranked", mode).getString()
                : Component.m_237110_("evsatec.arena.mode.casual", mode).getString()).toUpperCase(Locale.ROOT));
    }

    /**
     * The match-start placard: a dark band that opens around the centre, both rosters sliding in from
     * opposite sides of a pulsing "VS", and the time left until the match begins.
     */
    private static void versus(GuiGraphics g, int w, int h, ArenaHudS2C hud) {
        Font font = Minecraft.m_91087_().f_91062_;
        long age = now() - ArenaClient.stageAt;
        // Opens over 350ms. At 175ms, in is 0.5 and the band is 28px each side of cy.
        float in = Math.min(1F, age / 350F);
        int cy = h / 2 - 20;
        int band = Math.round(56F * in);
        int accent = hud.ranked ? 0xFFC77DFF : 0xFF7FE0FF;
        // The band plus its top and bottom rules — horizontal gradients, blue on the left half, red on the right.
        g.m_280509_(0, cy - band, w, cy + band, (Math.round(200F * in) << 24) | 0x7070D);
        GalaxyUi.hGradient(g, 0, cy - band, w / 2, cy - band + 1, GalaxyColors.fade(0xFF4FA3FF, 0F), GalaxyColors.fade(0xFF4FA3FF, in));
        GalaxyUi.hGradient(g, w / 2, cy - band, w, cy - band + 1, GalaxyColors.fade(0xFFFF5A5A, in), GalaxyColors.fade(0xFFFF5A5A, 0F));
        GalaxyUi.hGradient(g, 0, cy + band - 1, w / 2, cy + band, GalaxyColors.fade(0xFF4FA3FF, 0F), GalaxyColors.fade(0xFF4FA3FF, in));
        GalaxyUi.hGradient(g, w / 2, cy + band - 1, w, cy + band, GalaxyColors.fade(0xFFFF5A5A, in), GalaxyColors.fade(0xFFFF5A5A, 0F));
        // Text waits until the band is 60% open, which is 210ms in.
        if (in < 0.6F) return;

        // Label inside the top of the band: mode and arena.
        Component head = Component.m_237119_().m_7220_(modeLabel(hud.ranked, hud.mode)).m_7220_(Component.m_237113_("  ·  " + hud.arena));
        ArenaUi.big(g, head, w / 2F, cy - band + 6, 0.85F, accent);

        // "VS" pulses gently in the centre between the rosters.
        float pulse = 1F + 0.06F * (float) Math.sin(age / 120.0);
        ArenaUi.big(g, GalaxyUi.bold(Component.m_237115_("evsatec.arena.hud.vs")), w / 2F, cy - 10, 2.6F * pulse, 0xFFFFD54A);

        // The two rosters slide in from opposite sides.
        slide(g, hud.teamA, w / 2 - 34, cy - 12, true, age, hud.myTeam == 0);
        slide(g, hud.teamB, w / 2 + 34, cy - 12, false, age, hud.myTeam == 1);

        // Inside the bottom of the band: seconds left until the match starts.
        int left = Math.max(0, hud.seconds - (int) ((now() - ArenaClient.hudAt) / 1000L));
        ArenaUi.big(g, Component.m_237110_("evsatec.arena.hud.entering", left), w / 2F, cy + band - 14, 0.85F, 0xFF8A8AA0);
    }

    private static void slide(GuiGraphics g, List<ArenaPlayerInfo> team, int anchor, int y, boolean left, long age, boolean mine) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Starts 200ms into the stage and eases out over 400ms, travelling 80px inward from its own side.
        float t = Math.min(1F, Math.max(0F, (age - 200F) / 400F));
        float ease = 1F - (1F - t) * (1F - t);
        int off = Math.round((1F - ease) * 80F) * (left ? -1 : 1);
        int rowH = team.size() > 1 ? 22 : 26;
        // Centres the rows on y. Three players at rowH 22 start 22px above y. An empty team draws
        // nothing.
        int top = y - (team.size() - 1) * rowH / 2;
        for (int i = 0; i < team.size(); i++) {
            ArenaPlayerInfo p = team.get(i);
            int ry = top + i * rowH;
            Component name = GalaxyUi.bold(Component.m_237113_(p.name()));
            Component tier = ArenaUi.tier(p.tier());
            Component elo = Component.m_237113_(p.elo() + " ELO");
            int nameW = font.m_92852_(name);
            // The full width of the second line, used on the left side to right-align it against
            // the name column.
            int lineW = 12 + font.m_92852_(tier) + 6 + font.m_92852_(elo); // emblem + tier + gap + elo
            int color = mine ? 0xFFFFFFFF : (left ? 0xFF4FA3FF : 0xFFFF5A5A);
            if (left) { // head at the inner edge, name and emblem + tier + ELO line right-aligned to its left
                int x = anchor + off; // toward VS at the centre-left
                ArenaUi.head(g, p.id(), x - 18, ry, 16, false);
                g.m_280614_(font, name, (x - 22) - nameW, ry, color, true);
                int lx = (x - 22) - lineW;
                ArenaUi.emblem(g, lx, ry + 9, 9, p.tierColor(), p.tierIndex());
                g.m_280614_(font, tier, lx + 12, ry + 10, 0xFFFFFFFF, true);
                g.m_280614_(font, elo, lx + 12 + font.m_92852_(tier) + 6, ry + 10, 0xFF8A8AA0, true);
            } else { // head at the inner edge, name to its right, emblem + tier + ELO underneath
                int x = anchor + off; // toward VS at the centre-right
                ArenaUi.head(g, p.id(), x + 2, ry, 16, false);
                g.m_280614_(font, name, (x + 22), ry, color, true);
                int lx = x + 22;
                ArenaUi.emblem(g, lx, ry + 9, 9, p.tierColor(), p.tierIndex());
                g.m_280614_(font, tier, lx + 12, ry + 10, 0xFFFFFFFF, true);
                g.m_280614_(font, elo, lx + 12 + font.m_92852_(tier) + 6, ry + 10, 0xFF8A8AA0, true);
            }
        }
    }

    /**
     * The top-centre score card: the mode label, the big score (or the round clock while fighting, flashing
     * in the last 30s), rounds-won pips with the round number between them, both team rosters beside it,
     * and a spectating note for observers.
     */
    private static void topBar(GuiGraphics g, int w, ArenaHudS2C hud) {
        Font font = Minecraft.m_91087_().f_91062_;
        int cx = w / 2;
        int cw = 92;
        int x0 = cx - cw / 2;
        int y0 = 3;
        int accent = hud.ranked ? 0xFFC77DFF : 0xFF7FE0FF;

        // The score card — one pane, an accent-coloured top rule, the mode label, the score,
        // a rounds-won pip row, and the round number between the pips.
        GalaxyUi.card(g, x0, y0, cw, 36, 0xD00A0A12, GalaxyColors.fade(accent, 0.75F));
        GalaxyUi.hGradient(g, x0 + 1, y0 + 1, x0 + cw - 1, y0 + 2, GalaxyColors.fade(accent, 0.2F), accent);
        ArenaUi.big(g, modeLabel(hud.ranked, hud.mode), cx, y0 + 4, 0.6F, accent);

        // The big line — the round clock while fighting (flashing in the last 30s), otherwise the score.
        int mainColor = 0xFFFFFFFF;
        String main;
        if (hud.stage == 2) { // fighting: time left in the round
            int left = hud.seconds - (int) ((now() - ArenaClient.hudAt) / 1000L);
            main = ArenaUi.clock(left);
            // Switches colour every 500ms of wall-clock time.
            if (left <= 30) mainColor = now() / 500L % 2 == 0 ? 0xFFFF5A5A : 0xFFFFB0B0; // flash red/light red
        } else {
            main = hud.scoreA + " - " + hud.scoreB;
        }
        ArenaUi.big(g, GalaxyUi.bold(Component.m_237113_(main)), cx, y0 + 11, 1.45F, mainColor);

        // Rounds-won pips — one per round needed to win, filled as the score climbs.
        int pips = Math.max(1, hud.roundsToWin);
        for (int i = 0; i < pips; i++) {
            // Team A's first pip sits at cx-15 and team B's at cx+9, 7px apart, leaving a gap in
            // the middle for the round number. Scores past the pip count just fill every pip.
            int px = cx - 8 - (i + 1) * 7;
            pip(g, px, y0 + 29, i < hud.scoreA, 0xFF4FA3FF); // blue, growing left
            int qx = cx + 8 + i * 7 + 1;
            pip(g, qx, y0 + 29, i < hud.scoreB, 0xFFFF5A5A); // red, growing right
        }
        // Round number between the pips.
        Component round = Component.m_237113_(Integer.toString(Math.max(1, hud.round)));
        g.m_280614_(font, round, cx - font.m_92852_(round) / 2, y0 + 27, 0xFF8A8AA0, false);

        // Team A (left of the card) / Team B (right) — portrait + tier emblem + hp bar; fallen = greyed out.
        team(g, hud.teamA, x0 - 4, y0, true, hud.myTeam == 0);
        team(g, hud.teamB, x0 + cw + 4, y0, false, hud.myTeam == 1);

        if (hud.myTeam < 0) { // spectating note under the card
            Component spec = Component.m_237115_("evsatec.arena.hud.spectating");
            ArenaUi.big(g, spec, cx, y0 + 40, 0.75F, 0xFF8A8AA0);
        }
    }

    /** One rounds-won pip — filled in its team colour when {@code on}, a dark recess when not. */
    private static void pip(GuiGraphics g, int x, int y, boolean on, int color) {
        // Two overlapping black rects, 5x3 and 3x5, make a plus shape whose missing corners read
        // as a rounded outline around the 3x3 fill.
        g.m_280509_(x, y + 1, x + 5, y + 4, 0xFF000000);   // rounded via corner cuts
        g.m_280509_(x + 1, y, x + 4, y + 5, 0xFF000000);
        int c = on ? color : 0xFF2A2A38;
        g.m_280509_(x + 1, y + 1, x + 4, y + 4, c);
        if (on) g.m_280509_(x + 1, y + 1, x + 3, y + 2, 0x80FFFFFF); // tiny bright face
    }

    /** One team's roster card — each member's row with portrait, name, tier emblem and hp bar. */
    private static void team(GuiGraphics g, List<ArenaPlayerInfo> team, int edge, int y, boolean left, boolean mine) {
        Font font = Minecraft.m_91087_().f_91062_;
        int w = 132;
        int rowH = 17;
        // An empty roster still gets a one-row card: 0 players gives 21px.
        int h = Math.max(1, team.size()) * rowH + 4;
        int x = left ? edge - w : edge; // left card's right edge sits at `edge`; right card's left edge sits at `edge`
        int color = left ? 0xFF4FA3FF : 0xFFFF5A5A;

        GalaxyUi.card(g, x, y, w, h, 0xC80A0A12, GalaxyColors.fade(color, mine ? 0.95F : 0.5F));
        if (left) {
            g.m_280509_(x + w - 2, y + 1, x + w - 1, y + h - 1, color); // inner-edge accent toward the scoreboard
        } else {
            g.m_280509_(x + 1, y + 1, x + 2, y + h - 1, color);
        }

        for (int i = 0; i < team.size(); i++) {
            ArenaPlayerInfo p = team.get(i);
            int ry = y + 3 + i * rowH;
            boolean up = p.alive();
            // Greyed, struck-out name once fallen.
            Component name = up ? Component.m_237113_(p.name()) : Component.m_237113_(p.name()).m_130938_(s -> s.m_178522_(true));
            // Pure white only for the local player's own row on their own team; other living
            // members are a softer white and fallen ones grey.
            int nameColor = up ? (mine && Minecraft.m_91087_().f_91074_ != null
                    && Minecraft.m_91087_().f_91074_.m_20148_().equals(p.id()) ? 0xFFFFFFFF : 0xFFE0E0EA) : 0xFF6A6A7A;
            int barW = 84;
            if (left) {
                // [emblem][name] [portrait]   hp bar under the name
                int hx = x + w - 15;
                ArenaUi.head(g, p.id(), hx, ry, 11, !up);              // portrait near the inner edge
                int textR = hx - 4;
                // Caps the drawn width so the name stops before the emblem strip at x+16. The
                // start x is clamped the same way, so long names lose their tail instead of
                // overlapping.
                int nameW = Math.min(font.m_92852_(name), textR - x - 16); // clip so long names never reach the emblem
                GalaxyUi.clipped(g, name, Math.max(x + 16, textR - font.m_92852_(name)), ry, nameW, nameColor);
                ArenaUi.emblem(g, x + 4, ry, 8, p.tierColor(), p.tierIndex());
                ArenaUi.bar(g, textR - barW, ry + 10, barW, 3, p.hp(), ArenaUi.hpColor(p.hp()), GalaxyColors.lerpArgb(ArenaUi.hpColor(p.hp()), 0xFFFFFFFF, 0.3F));
                if (!up) g.m_280056_(font, "✖", x + 14, ry + 1, 0xFFFF5A5A, true);
            } else {
                // [portrait] [name]   [emblem]    hp bar under the name
                int hx = x + 4;
                ArenaUi.head(g, p.id(), hx, ry, 11, !up);
                int textL = hx + 15;
                GalaxyUi.clipped(g, name, textL, ry, x + w - 16 - textL, nameColor);
                ArenaUi.emblem(g, x + w - 12, ry, 8, p.tierColor(), p.tierIndex());
                ArenaUi.bar(g, textL, ry + 10, barW, 3, p.hp(), ArenaUi.hpColor(p.hp()), GalaxyColors.lerpArgb(ArenaUi.hpColor(p.hp()), 0xFFFFFFFF, 0.3F));
                if (!up) g.m_280056_(font, "✖", x + w - 22, ry + 1, 0xFFFF5A5A, true);
            }
        }
    }

    /**
     * Centred round moments: the big countdown digit with the "ROUND N" caption, a "FIGHT!" flash when the
     * round starts, and the round result on a fading band.
     */
    private static void center(GuiGraphics g, int w, int h, ArenaHudS2C hud) {
        long age = now() - ArenaClient.stageAt;
        int cy = h / 2 - 40;
        if (hud.stage == 1) { // countdown — the big ticking digit + caption
            long sinceHud = now() - ArenaClient.hudAt; // ms since this countdown packet arrived
            // Counts down from the packet's seconds using local elapsed time. For example, 5
            // seconds with 2300ms elapsed gives 2.7, shown as 3.
            float exact = hud.seconds - sinceHud / 1000F; // ticks DOWN continuously
            int n = (int) Math.ceil(Math.max(0F, exact)); // the readable digit
            // At zero nothing is drawn here; the fight stage's flash takes over.
            if (n <= 0) return; // FIGHT! shows on the fight stage's opening flash
            // Per-second beat: each digit shrinks from bigger to normal as its second runs out.
            float frac = exact - (float) Math.floor(exact); // 1 → 0 across each second
            float scale = 3.2F + frac * 1.6F;
            int color = n <= 3 ? 0xFFFF6B5A : 0xFFFFD54A; // amber, red in the last 3
            ArenaUi.big(g, GalaxyUi.bold(Component.m_237113_(Integer.toString(n))), w / 2F, cy, scale, color);
            ArenaUi.big(g, Component.m_237110_("evsatec.arena.hud.round_n", hud.round), w / 2F, cy + 40, 1.2F, 0xFFFFFFFF);
        } else if (hud.stage == 2 && age < 1300) { // round start — "FIGHT!" shrinks in, then fades
            // Fully opaque until 900ms, then linear to zero at 1300ms, when the branch stops
            // firing. At 1100ms fade is 0.5 and alpha is 128. Alpha never goes below 8.
            float fade = age < 900 ? 1F : 1F - (age - 900F) / 400F;
            int alpha = Math.max(8, Math.round(fade * 255F));
            // Shrinks from 3.6 to 3.0 over the first 250ms, then holds.
            float scale = 3.6F - Math.min(1F, age / 250F) * 0.6F;
            ArenaUi.big(g, GalaxyUi.bold(Component.m_237115_("evsatec.arena.hud.fight")), w / 2F, cy, scale, (alpha << 24) | 0xFFD54A);
        } else if (hud.stage == 3 && hud.roundWinner >= 0) { // round result
            float in = Math.min(1F, age / 300F);
            Component title;
            int color;
            if (hud.roundWinner == 2) { title = Component.m_237115_("evsatec.arena.hud.round_draw"); color = 0xFFFFD54A; }
            else if (hud.myTeam < 0) { // spectator — name the winning team
                List<ArenaPlayerInfo> t = hud.roundWinner == 0 ? hud.teamA : hud.teamB;
                StringBuilder names = new StringBuilder();
                for (ArenaPlayerInfo p : t) { if (names.length() > 0) names.append(" & "); names.append(p.name()); }
                title = Component.m_237110_("evsatec.arena.hud.round_for", names.toString());
                color = ArenaUi.teamColor(hud.roundWinner);
            } else if (hud.myTeam == hud.roundWinner) { title = Component.m_237115_("evsatec.arena.hud.round_won"); color = 0xFF6CFF7A; }
            else { title = Component.m_237115_("evsatec.arena.hud.round_lost"); color = 0xFFFF5A5A; }
            // A dark band opening around the text, with a top rule in the result colour.
            int band = Math.round(26F * in);
            int bandY = cy + 8;
            g.m_280509_(0, bandY - band, w, bandY + band, (Math.round(170F * in) << 24) | 0x7070D);
            GalaxyUi.hGradient(g, 0, bandY - band, w / 2, bandY - band + 1, GalaxyColors.fade(color, 0F), GalaxyColors.fade(color, in));
            GalaxyUi.hGradient(g, w / 2, bandY - band, w, bandY - band + 1, GalaxyColors.fade(color, in), GalaxyColors.fade(color, 0F));
            // Text waits until the band is half open, which is 150ms in.
            if (in < 0.5F) return;
            ArenaUi.big(g, GalaxyUi.bold(title), w / 2F, cy - 6, 2.2F, color);
            MutableComponent sub = Component.m_237113_(hud.scoreA + "  -  " + hud.scoreB);
            if (hud.timeUp) sub = Component.m_237115_("evsatec.arena.hud.time_up").m_130946_("   ").m_7220_(sub);
            ArenaUi.big(g, sub, w / 2F, cy + 16, 1.0F, 0xFFFFFFFF);
        }
    }

    /** The kill feed — newest at top, each row fades out over its last second. */
    private static void feed(GuiGraphics g, int w, ArenaHudS2C hud) {
        Font font = Minecraft.m_91087_().f_91062_;
        int y = 46; // below the topbar header
        long now = now();
        for (int i = hud.feed.size() - 1; i >= 0; i--) { // newest (appended last) at the top
            ArenaHudS2C.Feed f = hud.feed.get(i);
            // An entry with no recorded time counts as age 0 and shows at full strength. Expired
            // entries are skipped without advancing y, so no gap is left.
            long age = ArenaClient.FEED_SEEN.get(f.id()) == null ? 0 : now - ArenaClient.FEED_SEEN.get(f.id());
            if (age > 7000) continue;
            // Full strength until 6s, then linear to zero at 7s. The row background uses fade
            // directly, while text alpha keeps a floor of 8.
            float fade = age > 6000 ? 1F - (age - 6000F) / 1000F : 1F;
            int alpha = Math.max(8, Math.round(fade * 230F));
            // Victim in its team colour, killer in the other team's.
            int victimColor = ArenaUi.teamColor(f.victimTeam()) & 0xFFFFFF;
            // Maps team 0 to 1 and team 1 to 0.
            int killerColor = ArenaUi.teamColor(1 - f.victimTeam()) & 0xFFFFFF;
            MutableComponent line = Component.m_237119_();
            // With no killer named, the row shows only the victim and the reason.
            if (!f.killer().isEmpty()) {
                line.m_7220_(Component.m_237113_(f.killer()).m_130938_(s -> s.m_178520_(killerColor)));
                line.m_7220_(Component.m_237113_("  ⚔  ").m_130938_(s -> s.m_178520_(0xB0B0C8)));
            }
            line.m_7220_(Component.m_237113_(f.victim()).m_130938_(s -> s.m_178520_(victimColor)));
            Component reason = Component.m_237115_(f.reason()).m_130938_(s -> s.m_178520_(0x8A8AA0));
            // Line, a 6px gap and the reason, plus 8px of padding that becomes 4px on each side
            // since the text starts at x+4. The card is then right-aligned 4px from the screen
            // edge.
            int wFeed = font.m_92852_(line) + 6 + font.m_92852_(reason) + 8;
            int x = w - wFeed - 4;
            g.m_280509_(x, y, x + wFeed, y + 12, (Math.round(fade * 150F) << 24) | 0xA0A12);
            g.m_280509_(x, y, x + 1, y + 12, (alpha << 24) | killerColor); // accent = killer's team colour
            g.m_280614_(font, line, x + 4, y + 2, (alpha << 24) | 0xFFFFFF, true);
            g.m_280614_(font, reason, x + 4 + font.m_92852_(line) + 6, y + 2, (alpha << 24) | 0xFFFFFF, true);
            // 12px row plus a 2px gap.
            y += 14;
        }
    }

    /** The small top-right "searching" card — a pulsing accent stripe, an elapsed clock, and the queue size. */
    private static void queueWidget(GuiGraphics g, int w) {
        ArenaQueueS2C q = ArenaClient.queue;
        if (q == null || !q.queued) return;
        Font font = Minecraft.m_91087_().f_91062_;
        int cw = 168;
        int ch = 27;
        int x = w - cw - 4; // top-right, out of the crosshair / hotbar
        int y = 4;
        int accent = q.ranked ? 0xFFC77DFF : 0xFF7FE0FF;
        GalaxyUi.card(g, x, y, cw, ch, 0xD00A0A12, GalaxyColors.fade(accent, 0.8F));
        // Pulse runs 0 to 1, so the stripe's opacity runs from 0.4 to 1.
        float pulse = 0.5F + 0.5F * (float) Math.sin(now() / 220.0);
        g.m_280509_(x + 1, y + 1, x + 3, y + ch - 1, GalaxyColors.fade(accent, 0.4F + 0.6F * pulse));
        // Cycles through 0 to 3 trailing dots, one step every 400ms.
        int dots = (int) ((now() / 400) % 4);
        Component title = GalaxyUi.bold(Component.m_237115_("evsatec.arena.hud.searching").m_130946_(".".repeat(dots)));
        g.m_280614_(font, title, x + 7, y + 4, 0xFFFFFFFF, true);
        Component line = Component.m_237110_("evsatec.arena.hud.search_line", Component.m_237110_(q.ranked ? "evsatec.arena.mode.ranked" : "evsatec.arena.mode.casual", q.mode), ArenaUi.clock(ArenaClient.queueSeconds()), q.queueSize);
        GalaxyUi.clipped(g, line, x + 7, y + 15, cw - 12, 0xFF8A8AA0);
    }

    /** The end-of-match result card; fades in, holds, then fades out and expires. */
    private static void resultCard(GuiGraphics g, int w) {
        ArenaResultS2C r = ArenaClient.result;
        if (r == null) return;
        long age = now() - ArenaClient.resultAt;
        // Clearing the field ends the card for good: later frames return at the null check above
        // until a new result is stored.
        if (age > RESULT_MS) { ArenaClient.result = null; return; }
        Font font = Minecraft.m_91087_().f_91062_;
        // Fade in (300ms), hold, fade out over the last ~800ms.
        float fade = age < 300 ? age / 300F : (age > RESULT_MS - 800 ? (RESULT_MS - age) / 800F : 1F);

        // Win / Loss / Draw / Abandon headline tint.
        int head;
        Component title;
        switch (r.result) {
            case 1 -> { head = 0xFFFFD54A; title = Component.m_237115_("evsatec.arena.result.win"); }
            case 2 -> { head = 0xFFB0B0C8; title = Component.m_237115_("evsatec.arena.result.draw_title"); }
            case 3 -> { head = 0xFFFF5A5A; title = Component.m_237115_("evsatec.arena.result.abandon"); }
            default -> { head = 0xFFFF5A5A; title = Component.m_237115_("evsatec.arena.result.loss"); }
        }
        int cw = 248;
        int ch = r.ranked ? 112 : 70; // room for the Elo bar + tier section
        int x = (w - cw) / 2;
        // Starts 12px higher and reaches y=34 as the fade-in completes.
        int y = 34 - Math.round((1F - Math.min(1F, age / 300F)) * 12F); // slide down a touch on entry

        int bgAlpha = Math.round(fade * 225F);
        GalaxyUi.card(g, x, y, cw, ch, (bgAlpha << 24) | 0xA0A12, GalaxyColors.fade(head, fade));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + cw - 1, y + 3, GalaxyColors.fade(head, 0.2F * fade), GalaxyColors.fade(head, fade));
        // The card outline draws from the first frame, but text waits until fade reaches 0.35.
        if (fade < 0.35F) return;

        int alpha = Math.round(fade * 255F) << 24;
        // The headline in the result colour.
        ArenaUi.big(g, GalaxyUi.bold(title), w / 2F, y + 7, 2.0F, alpha | (head & 0xFFFFFF));
        // Score (relative to me) + mode · arena under it.
        int mine = Math.max(0, r.myTeam);
        String score = mine == 1 ? r.scoreB + " - " + r.scoreA : r.scoreA + " - " + r.scoreB;
        Component sub = Component.m_237110_("evsatec.arena.result.subtitle", modeLabel(r.ranked, r.mode), r.arena, score);
        ArenaUi.big(g, sub, w / 2F, y + 27, 0.85F, alpha | 0xB0B0C8);

        int ly = y + 40; // next section top
        // Ranked: the Elo counting up, the (possibly new) tier + emblem, the +N delta, the progress bar, and a
        // promotion/demotion banner when the tier changed.
        if (r.ranked) {
            // The count runs from 500ms to 1900ms with a cubic ease-out. At t=0.5, ease is 0.875,
            // so 1000 to 1100 shows 1088.
            float t = Math.max(0F, Math.min(1F, (age - 500F) / 1400F));
            float ease = 1F - (1F - t) * (1F - t) * (1F - t);
            int shown = Math.round(r.eloBefore + (r.eloAfter - r.eloBefore) * ease);
            ArenaUi.emblem(g, x + 14, ly, 22, r.tierColorAfter, r.tierIndexAfter);
            Component tier = ArenaUi.tier(r.tierAfter);
            g.m_280614_(font, GalaxyUi.bold(tier), x + 44, ly + 1, alpha | 0xFFFFFF, true);
            int delta = r.eloAfter - r.eloBefore;
            Component elo = Component.m_237113_(shown + " ELO");
            g.m_280614_(font, elo, x + 44, ly + 13, alpha | 0xFFFFFF, true);
            // A negative delta already carries its minus sign, so only a space is prefixed.
            Component d = Component.m_237113_((delta >= 0 ? " +" : " ") + delta).m_130938_(s -> s.m_178520_(delta >= 0 ? 0x6CFF7A : 0xFF5A5A));
            g.m_280614_(font, d, x + 44 + font.m_92852_(elo), ly + 13, alpha | 0xFFFFFF, true);
            // Progress bar to the next tier (max tier → full bar, "Max").
            int bw = 150;
            // A negative nextTierElo marks the top tier, drawn as a full bar.
            float prog = r.nextTierElo < 0 ? 1F : r.progressAfter * ease;
            int tc = 0xFF000000 | r.tierColorAfter;
            ArenaUi.bar(g, x + 44, ly + 25, bw, 5, prog, 0xFF000000 | GalaxyColors.lerpArgb(0xFF000000 | r.tierColorAfter, 0xFFFFFFFF, 0.2F), tc);
            Component next = r.nextTierElo < 0 ? Component.m_237115_("evsatec.arena.result.max")
                    : Component.m_237110_("evsatec.arena.result.to_next", Math.max(0, r.nextTierElo - r.eloAfter));
            g.m_280614_(font, next, x + 44, ly + 33, alpha | 0x8A8AA0, false);
            // Promotion / demotion stamp — pops in once the bar fills.
            if (r.tierIndexAfter != r.tierIndexBefore && age > 1700) {
                boolean up = r.tierIndexAfter > r.tierIndexBefore;
                Component banner = GalaxyUi.bold(Component.m_237115_(up ? "evsatec.arena.result.promoted" : "evsatec.arena.result.demoted"));
                int bx = x + cw - 10 - font.m_92852_(banner);
                float p = 1F + 0.08F * (float) Math.sin(age / 140.0);
                // Translates to the banner's centre before scaling, so the pulse grows around its
                // middle; the matching pop restores the card's transform.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(bx + font.m_92852_(banner) / 2F, ly + 4, 0.0F);
                g.m_280168_().m_85841_(p, p, 1F);
                g.m_280614_(font, banner, -font.m_92852_(banner) / 2, 0, alpha | (up ? 0xFFD54A : 0xFF5A5A), true);
                g.m_280168_().m_85849_();
            }
            // Moves the stat line below the ranked section; 40+46 fits inside the taller 112px
            // card.
            ly += 46;
        }
        // My stat line — damage / KO / falls.
        String me = Minecraft.m_91087_().f_91074_ == null ? "" : Minecraft.m_91087_().f_91074_.m_36316_().getName();
        for (ArenaResultS2C.Stat s : r.stats) {
            if (s.name().equals(me)) {
                Component line = Component.m_237110_("evsatec.arena.result.stats", s.damage(), s.eliminations(), s.falls());
                g.m_280614_(font, line, x + 12, ly, alpha | 0xD0D0DC, true);
                // Only the first entry with a matching name is shown.
                break;
            }
        }
        // Zeni earned, right-aligned.
        if (r.zeni > 0) {
            Component z = Component.m_237113_("+" + Numbers.full(r.zeni) + " Zeni");
            g.m_280614_(font, z, x + cw - 12 - font.m_92852_(z), ly, alpha | 0xFFD54A, true);
        }
    }

    /** Registers the HUD when Forge fires the GUI-overlay registry — client-only. */
    @Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {}

        @SubscribeEvent
        public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
            // registerAboveAll — after every other overlay layer.
            event.registerAboveAll("arena_hud", OVERLAY);
        }
    }
}
