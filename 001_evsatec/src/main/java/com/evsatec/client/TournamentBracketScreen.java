/*
 * Draws a client-side tournament view from the last snapshot received, held in one static field
 * that handle replaces and forget clears. Each frame, render reads that snapshot and picks one of
 * three layouts: a placeholder message when there is none, a numbered entrant list while no round
 * results exist, or the full bracket. The bracket is worked out from the flat result table alone:
 * slot follows winners back through earlier rounds to a first-round name, and loserName uses it to
 * find who dropped out of a match. Column and row positions are computed in unscaled units inside
 * one scaled transform, and anything that pulses is driven by the current time.
 */
package com.evsatec.client;

import com.evsatec.net.TournamentBracketS2C;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The tournament laid out as a bracket: early rounds sit at each edge and
 * feed inward to the final at the centre, with an optional third-place match
 * below it. Nothing is scrolled: the whole draw scales down to fit the window.
 * Anything animated runs on the wall clock, frame-independent.
 */
public class TournamentBracketScreen extends Screen {

    private static final int GOLD = 0xFFFFD34D;
    private static final int LINE = 0xFF5A5F78;
    private static final int LINE_WON = 0xFFFFD34D;
    private static final int BOX = 0xE0141826;
    private static final int BOX_EDGE = 0xFF2E3550;

    /**
     * Shared by every instance and read afresh each frame, so a new snapshot shows on an open
     * screen without reopening it.
     */
    @Nullable private static TournamentBracketS2C data;

    private final long openedMs = System.currentTimeMillis();

    public TournamentBracketScreen() {
        super(Component.m_237115_("evsatec.bracket.title"));
    }

    /** Latest snapshot; opens the screen when it says open and nothing else is showing. */
    public static void handle(TournamentBracketS2C msg) {
        // Stored even when the message does not ask to open, so a later open, or a screen already
        // showing, uses the newest data.
        data = msg;
        Minecraft mc = Minecraft.m_91087_();
        // Opens only over no screen or over this screen itself, so a snapshot never replaces some
        // other menu the player has open.
        if (msg.open
                && (mc.f_91080_ == null || mc.f_91080_ instanceof TournamentBracketScreen)) {
            // Already showing: setting the screen again would rebuild it.
            if (!(mc.f_91080_ instanceof TournamentBracketScreen)) {
                mc.m_91152_(new TournamentBracketScreen());
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 1.0F, 0.8F));
            }
        }
    }

    /** Drops the snapshot and closes the screen if it is showing. */
    public static void forget() {
        data = null;
        // The pattern match binds the showing screen so it can be asked to close; any other screen
        // is left alone.
        if (Minecraft.m_91087_().f_91080_ instanceof TournamentBracketScreen s) {
            s.m_7379_();
        }
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xE8080A12, 0xF0100814);
        Font font = f_96547_;
        // Copied into a local once, so the whole frame is drawn from a single snapshot even if the
        // field is replaced or cleared meanwhile.
        TournamentBracketS2C d = data;
        long now = System.currentTimeMillis();

        // ── Header ─────────────────────────────────────────────────────
        g.m_280168_().m_85836_();
        // Moves the origin to the top centre and scales by 1.5, so the title is centred by
        // shifting it left by half its own width.
        g.m_280168_().m_252880_(f_96543_ / 2f, 8, 0);
        g.m_280168_().m_85841_(1.5f, 1.5f, 1f);
        Component title = Component.m_237115_("evsatec.bracket.title").m_130940_(ChatFormatting.BOLD);
        g.m_280614_(font, title, -font.m_92852_(title) / 2, 0, GOLD, true);
        g.m_280168_().m_85849_();
        g.m_280509_(f_96543_ / 2 - 90, 23, f_96543_ / 2 + 90, 24, 0x80FFD34D);
        Component close = Component.m_237115_("evsatec.bracket.close");
        g.m_280614_(font, close, f_96543_ - font.m_92852_(close) - 6, f_96544_ - 12, 0x90FFFFFF, false);

        if (d == null) {
            Component none = Component.m_237115_("evsatec.bracket.none");
            g.m_280614_(font, none, (f_96543_ - font.m_92852_(none)) / 2, f_96544_ / 2, 0xFFAAAAAA, false);
            return;
        }
        // An empty result table means no round has been laid out yet, so the entrant list is drawn
        // instead of a tree.
        if (d.results.length == 0) {
            renderEntrants(g, font, d);
            return;
        }
        renderBracket(g, font, d, now);
        // Only the bracket path reaches this call, so the super render runs after the bracket and
        // is skipped on the two early returns.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderEntrants(GuiGraphics g, Font font, TournamentBracketS2C d) {
        // Until the first fight the field isn't a tree yet, just who signed up.
        Component head = Component.m_237110_("evsatec.bracket.entrants", d.names.length);
        g.m_280614_(font, head, (f_96543_ - font.m_92852_(head)) / 2, 34, 0xFFFFFFFF, true);
        // One 110-wide column per 110 pixels after a 40-pixel margin, clamped to 1..4: a 500-wide
        // window gives 460/110 = 4 columns, a 300-wide one gives 2.
        int cols = Math.max(1, Math.min(4, (f_96543_ - 40) / 110));
        int colW = 110;
        int x0 = (f_96543_ - cols * colW) / 2;
        for (int i = 0; i < d.names.length; i++) {
            int x = x0 + (i % cols) * colW;
            int y = 52 + (i / cols) * 12;
            // Rows are 12 pixels tall from y 52; once a row would pass 20 pixels above the bottom,
            // that name and every later one is left off.
            if (y > f_96544_ - 20) break;
            g.m_280056_(font, (i + 1) + ". " + d.names[i], x, y, 0xFFE0E0E0, false);
        }
    }

    /** Who sits in slot {@code pos} of round {@code r}; "" is an empty seat, null TBD. */
    @Nullable
    private static String slot(TournamentBracketS2C d, int r, int pos) {
        // Round 0 reads the entrant array directly, and a seat past its end is an empty seat
        // rather than an error.
        if (r <= 0) return pos < d.names.length ? d.names[pos] : "";
        byte res = d.results[r - 1][pos];
        if (res == 0) return null;
        if (res == 3) return "";          // both out — nobody advances
        // Follows the winner one round back: for example slot(d, 2, 1) with results[1][1] == 2
        // goes to slot(d, 1, 3), and if results[0][3] == 1 that is names[6].
        return slot(d, r - 1, pos * 2 + (res == 1 ? 0 : 1));
    }

    /** Who lost match {@code i} of round {@code r}, or null if nobody has yet. */
    @Nullable
    private static String loserName(TournamentBracketS2C d, int r, int i) {
        byte res = d.results[r][i];
        // Result 1 means the upper seat won, so the lower seat (odd position) lost, and result 2
        // the reverse; 0 and 3 give null.
        if (res == 1) return slot(d, r, i * 2 + 1);
        if (res == 2) return slot(d, r, i * 2);
        return null;
    }

    private void renderBracket(GuiGraphics g, Font font, TournamentBracketS2C d, long now) {
        final int rounds = d.results.length;          // final = index rounds-1
        // Seats double per round: 3 rounds give 8 seats, 2 columns per side and 5 columns in all.
        final int size = 1 << rounds;                 // seats in the full bracket, empty ones included
        final int sideRounds = rounds - 1;            // columns per side
        final int cols = sideRounds * 2 + 1;          // + the final column
        final int top = 34;
        final int bottom = f_96544_ - 22;
        final int boxW = 96, boxH = 22, gapX = 14;

        // Size to the window, down to a minimum scale.
        int perSide = Math.max(1, size / 4);
        // For 3 rounds, perSide is 2 (four first-round matches split over two sides), needW is
        // 5*96 + 4*14 = 536 and needH is 2*28 = 56; a single round gets three box heights.
        float needW = cols * boxW + (cols - 1) * gapX;
        float needH = rounds == 1 ? boxH * 3 : perSide * (boxH + 6);
        float scale = Math.min(1f, Math.min((f_96543_ - 16) / needW, (bottom - top - 12) / needH));
        // Never grows past 1 and never shrinks below 0.35, whatever the window size.
        scale = Math.max(0.35f, scale);

        // Geometry in pre-scale units.
        float areaW = (f_96543_ - 16) / scale;
        float areaH = (bottom - top - 12) / scale;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(8, top + 12, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);

        // Spreads columns so column 0 sits at x 0 and the last at areaW - boxW; a right-side
        // column r is drawn at cols-1-r, mirroring the left.
        float colStep = cols <= 1 ? 0 : (areaW - boxW) / (cols - 1);
        float centerX = (areaW - boxW) / 2f;

        // ── Round headers ──────────────────────────────────────────────
        // Named by how many fighters the round starts with; 2 is the final.
        for (int r = 0; r < rounds; r++) {
            // The number of seats a round starts with: with 8 seats, round 0 is 8, round 1 is 4
            // and the last round is 2.
            int code = size >> r;
            Component label = code == 2 ? Component.m_237115_("evsatec.tmsg.rname.2") : roundLabel(code);
            int w = font.m_92852_(label);
            if (r == rounds - 1) {
                // The final announces itself.
                g.m_280614_(font, label, (int) (centerX + boxW / 2f - w / 2f), -11, GOLD, true);
            } else {
                // Every round except the final has a column on each side, so its label is drawn
                // twice at mirrored positions.
                g.m_280614_(font, label, (int) (r * colStep + boxW / 2f - w / 2f), -11, 0xFFB8C0E0, false);
                g.m_280614_(font, label, (int) ((cols - 1 - r) * colStep + boxW / 2f - w / 2f), -11, 0xFFB8C0E0, false);
            }
        }

        // ── Connectors + the two funnels ───────────────────────────────
        for (int r = 0; r < sideRounds; r++) {
            // Each round halves the matches; the first half of the index range goes on the left
            // and the second half on the right, renumbered from 0 as k.
            int matches = size >> (r + 1);
            int half = matches / 2;
            for (int i = 0; i < matches; i++) {
                boolean right = i >= half;
                int k = right ? i - half : i;
                float x = right ? (cols - 1 - r) * colStep : r * colStep;
                // Each side splits the height into equal slots, one per match, and centres the box
                // in its slot.
                float slotH = areaH / Math.max(1, half);
                float y = k * slotH + slotH / 2f - boxH / 2f;

                boolean live = d.liveRound == r && d.liveIndex == i && !d.liveThird;
                drawMatch(g, font, d, r, i, x, y, boxW, boxH, live, now);

                // Elbow into this fight's slot in the next column in (or the final).
                float nextX = right ? (cols - 2 - r) * colStep : (r + 1) * colStep;
                // The next column has half as many slots, so match k feeds slot k/2; from the last
                // side column the line goes to the vertical centre and the final's x instead.
                float nextSlotH = areaH / Math.max(1, Math.max(1, half / 2));
                int nk = k / 2;
                float ny = (r + 1 == sideRounds) ? areaH / 2f : nk * nextSlotH + nextSlotH / 2f;
                if (r + 1 == sideRounds) nextX = centerX;
                // The connector is highlighted only for a decided match; 0 and 3 keep the plain
                // line colour.
                boolean won = d.results[r][i] == 1 || d.results[r][i] == 2;
                connect(g, right, x, y + boxH / 2f, boxW, nextX, ny, won ? LINE_WON : LINE);
            }
        }

        // ── The final — centre ─────────────────────────────────────────
        float fy = areaH / 2f - boxH / 2f;
        // The final is live whenever the live round is the last one, whatever the live index,
        // unless the live match is the third-place one.
        boolean liveFinal = d.liveRound == rounds - 1 && !d.liveThird;
        drawMatch(g, font, d, rounds - 1, 0, centerX, fy, boxW, boxH, liveFinal, now);

        byte fr = d.results[rounds - 1][0];
        if (fr == 1 || fr == 2) {
            // Asking for round rounds, one past the final, makes slot read the final's result and
            // return its winner.
            String champ = slot(d, rounds, 0);
            // Skipped when the winner resolves to empty or unknown, so no champion line appears
            // for a final with no one in the winning seat.
            if (champ != null && !champ.isEmpty()) {
                Component c = Component.m_237110_("evsatec.bracket.champion", champ)
                        .m_130940_(ChatFormatting.BOLD);
                // Gentle pulse on the champion's name.
                float pulse = 1f + 0.04f * Mth.m_14031_((now - openedMs) / 180f);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(centerX + boxW / 2f, fy - 22, 0);
                g.m_280168_().m_85841_(1.4f * pulse, 1.4f * pulse, 1f);
                g.m_280614_(font, c, -font.m_92852_(c) / 2, 0, GOLD, true);
                g.m_280168_().m_85849_();
            }
        } else {
            // Nobody has won the final yet: show the trophy star above it.
            Component f = Component.m_237113_("★").m_130940_(ChatFormatting.BOLD);
            g.m_280614_(font, f, (int) (centerX + boxW / 2f - font.m_92852_(f) / 2f), (int) (fy - 12), GOLD, true);
        }

        // ── Third place ────────────────────────────────────────────────
        if (d.third && rounds >= 2) {
            float ty = fy + boxH + 26;
            Component tl = Component.m_237115_("evsatec.tmsg.rname.3");
            g.m_280614_(font, tl, (int) (centerX + boxW / 2f - font.m_92852_(tl) / 2f), (int) (ty - 10), 0xFFD8A05A, true);
            String a = loserName(d, rounds - 2, 0);
            // With a single semifinal match there is no second loser, so the lower seat stays null
            // and shows as "?".
            String b = rounds >= 2 && d.results[rounds - 2].length > 1 ? loserName(d, rounds - 2, 1) : null;
            drawBox(g, font, centerX, ty, boxW, boxH, a, b, d.thirdResult, d.thirdReason, d.liveThird, now);
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Only the counts 64 down to 4 have named labels; any other count is shown as its number.
     */
    private static Component roundLabel(int code) {
        return switch (code) {
            case 64 -> Component.m_237115_("evsatec.tmsg.rname.64");
            case 32 -> Component.m_237115_("evsatec.tmsg.rname.32");
            case 16 -> Component.m_237115_("evsatec.tmsg.rname.16");
            case 8 -> Component.m_237115_("evsatec.tmsg.rname.8");
            case 4 -> Component.m_237115_("evsatec.tmsg.rname.4");
            default -> Component.m_237113_(String.valueOf(code));
        };
    }

    private void drawMatch(GuiGraphics g, Font font, TournamentBracketS2C d,
                           int r, int i, float x, float y, int w, int h, boolean live, long now) {
        // Match i of a round draws seats 2i and 2i+1 of that same round.
        String a = slot(d, r, i * 2);
        String b = slot(d, r, i * 2 + 1);
        drawBox(g, font, x, y, w, h, a, b, d.results[r][i], d.reasons[r][i], live, now);
    }

    private void drawBox(GuiGraphics g, Font font, float fx, float fy, int w, int h,
                         @Nullable String a, @Nullable String b, byte result, byte reason, boolean live, long now) {
        int x = (int) fx, y = (int) fy;
        int edge = BOX_EDGE;
        if (live) {
            // The sine of time/160 gives a full cycle roughly every second, mapped into 0..1.
            float p = 0.5f + 0.5f * (float) Math.sin(now / 160.0);
            // Only red and green follow p, between 0x80..0xFF and 0x70..0xD3, while alpha stays
            // full and blue stays 0x30.
            edge = 0xFF000030 | (int) Mth.m_14179_(p, 0x80, 0xFF) << 16 | (int) Mth.m_14179_(p, 0x70, 0xD3) << 8 | 0x30;
        } else if (result == 1 || result == 2) {
            edge = 0xFF6A5A2A;
        }
        // The border is a rectangle one pixel larger on every side, which the box fill then covers
        // except for that outline.
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, edge);
        g.m_280509_(x, y, x + w, y + h, BOX);
        g.m_280509_(x + 2, y + h / 2, x + w - 2, y + h / 2 + 1, 0x40FFFFFF);
        // The upper seat wins on result 1 and is struck out on 2 or on 3, the both-out case; the
        // lower seat mirrors this on the next line.
        name(g, font, a, x + 4, y + 2, w - 8, result == 1, result == 2 || result == 3, reason);
        name(g, font, b, x + 4, y + h / 2 + 2, w - 8, result == 2, result == 1 || result == 3, reason);
        if (live) {
            Component tag = Component.m_237115_("evsatec.tournament.live");
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + w - 2, y - 7, 0);
            g.m_280168_().m_85841_(0.6f, 0.6f, 1f);
            g.m_280614_(font, tag, -font.m_92852_(tag), 0, 0xFFFF4A3A, true);
            g.m_280168_().m_85849_();
        }
    }

    private void name(GuiGraphics g, Font font, @Nullable String n, int x, int y, int maxW, boolean won, boolean lost, byte reason) {
        Component text;
        int color;
        if (n == null) {
            text = Component.m_237113_("?");
            color = 0xFF6A7090;
        } else if (n.isEmpty()) {
            // An empty seat: a bye when the reason says so, otherwise nobody.
            text = Component.m_237115_(reason == 2 ? "evsatec.bracket.bye" : "evsatec.bracket.nobody");
            color = 0xFF555A70;
        } else {
            // A winner's name is trimmed 8 pixels shorter to leave room for the arrow drawn at the
            // right end of the row.
            String trimmed = font.m_92834_(n, maxW - (won ? 8 : 0));
            text = lost ? Component.m_237113_(trimmed).m_130940_(ChatFormatting.STRIKETHROUGH) : Component.m_237113_(trimmed);
            color = won ? 0xFFFFFFFF : lost ? 0xFF7A7F95 : 0xFFD8DCEC;
        }
        g.m_280614_(font, text, x, y, color, won);
        if (won) g.m_280056_(font, "▶", x + maxW - 6, y, GOLD, false);
    }

    /** Elbow from a box's edge to its slot's height in the next column. */
    private static void connect(GuiGraphics g, boolean right, float x, float y, int w, float nextX, float ny, int color) {
        // Both ends are cut to whole pixels; the fills below are each one pixel thick.
        int y0 = (int) y, y1 = (int) ny;
        if (!right) {
            int sx = (int) (x + w);                       // leave the right edge
            int ex = (int) nextX;                         // enter the next box's left
            // Bends at the midpoint between the two columns, giving a horizontal run, a vertical
            // drop, then another horizontal run.
            int mx = (sx + ex) / 2;
            g.m_280509_(sx, y0, mx + 1, y0 + 1, color);
            // Min and max let the vertical run work whether the next slot is above or below, and
            // the +1 keeps both end rows.
            g.m_280509_(mx, Math.min(y0, y1), mx + 1, Math.max(y0, y1) + 1, color);
            g.m_280509_(mx, y1, ex, y1 + 1, color);
        } else {
            int sx = (int) x;                             // leave the left edge
            // Right-side boxes feed leftward, so the line leaves this box's left edge and ends at
            // the right edge of the box further in.
            int ex = (int) (nextX + w);                   // enter the next box's right
            int mx = (sx + ex) / 2;
            g.m_280509_(mx, y0, sx, y0 + 1, color);
            g.m_280509_(mx, Math.min(y0, y1), mx + 1, Math.max(y0, y1) + 1, color);
            g.m_280509_(ex, y1, mx + 1, y1 + 1, color);
        }
    }
}
