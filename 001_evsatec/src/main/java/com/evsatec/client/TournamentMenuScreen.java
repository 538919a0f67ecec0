/*
 * Shows a client panel with the current tournament and the scheduled events from the latest server
 * snapshot, and sends the player's chosen actions back as action-byte messages. Each snapshot
 * lands in receive, which stores it in static fields shared by every instance. It then either
 * rebuilds the open panel or opens a new one when the server asks and no screen is showing. The
 * widget-building override places the card buttons and one button per visible row. It reads the
 * same snapshot, scroll offset and layout helpers that the render override draws from, so the
 * buttons line up with the drawn rows. While the panel is open, the tick override asks the server
 * for a fresh snapshot about every five seconds.
 */
package com.evsatec.client;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.TournamentMenuC2S;
import com.evsatec.net.TournamentMenuS2C;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Tournament panel: the current tournament (kind, level cap, phase, entrant count, role)
 * and the scheduled events. The buttons send the player's own actions (join, spectate,
 * leave, sign up) to the server. Snapshots arrive via {@link #receive} and rebuild the
 * open screen's content.
 */
public class TournamentMenuScreen extends Screen {

    private static final int GOLD = 0xFFFFD34D;
    private static final int BOX = 0xE0141826;
    private static final int BOX_EDGE = 0xFF2E3550;
    /**
     * Vertical pitch of a scheduled row; each row box is drawn ROW_H - 3 tall, which leaves a 3 px
     * gap between rows.
     */
    private static final int ROW_H = 30;

    /**
     * Static, so it outlives the screen: a reopened panel shows the last snapshot until the next
     * one arrives. It is null until the first receive, and while null the render shows loading
     * text.
     */
    @Nullable private static TournamentMenuS2C data;
    /**
     * Arrival time of the snapshot; countdowns subtract the seconds elapsed since then from each
     * entry's secondsUntil.
     */
    private static long receivedMs;
    /**
     * Index of the first visible entry, clamped to [0, entries - visibleRows] both when widgets
     * are built and when scrolling.
     */
    private int scroll;
    /**
     * Starts at construction time, so the first refresh request goes out about 5 s after the panel
     * opens.
     */
    private long lastRefreshMs = System.currentTimeMillis();

    public TournamentMenuScreen() {
        super(Component.m_237115_("evsatec.tmenu.title"));
    }

    /** Payload handler hook: a fresh snapshot — show or refresh this screen. */
    public static void receive(TournamentMenuS2C msg) {
        data = msg;
        receivedMs = System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();
        // An open panel is rebuilt so its buttons match the new phase, role and entries.
        if (mc.f_91080_ instanceof TournamentMenuScreen open) {
            open.m_232761_();
        } else if (msg.open && mc.f_91080_ == null) {
            mc.m_91152_(new TournamentMenuScreen());
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 1.0f, 0.9f));
        }
        // a stale (closed) push while another screen is open is ignored
    }

    /**
     * arg carries the entry id for sign-up and un-sign actions and is empty for every other
     * action.
     */
    private static void send(byte action, String arg) {
        GalaxyNetwork.CHANNEL.sendToServer(new TournamentMenuC2S(action, arg));
        // feedback sound after sending an action
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                SoundEvents.f_12490_.m_203334_(), 1.0f));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private int panelW() {
        // Capped at 360, otherwise the width minus a 10 px margin on each side; for a width of 300
        // this gives 280 and left() gives 10.
        return Math.min(360, this.f_96543_ - 20);
    }

    private int left() {
        return (this.f_96543_ - panelW()) / 2;
    }

    private int cardTop() {
        return 30;
    }

    private int cardH() {
        // taller card for the team row of team power tournaments in phase 1
        TournamentMenuS2C d = data;
        // 88 only for a power tournament with teamSize > 1 in phase 1, which makes room for the
        // team row; every other case, including no data, gives 66.
        return d == null || d.phase == 0 ? 66 : (d.power && d.teamSize > 1 && d.phase == 1) ? 88 : 66;
    }

    private int listTop() {
        // The 22 px gap holds the scheduled heading, which is drawn 12 px above the list.
        return cardTop() + cardH() + 22;
    }

    private int visibleRows() {
        // For example, height 240 with cardH 66 gives listTop 118 and (240 - 118 - 18) / 30 = 3
        // rows. The result is never below 1, even on a tiny screen.
        return Math.max(1, (this.f_96544_ - listTop() - 18) / ROW_H);
    }

    @Override
    protected void m_7856_() {
        TournamentMenuS2C d = data;
        int x = left();
        int w = panelW();
        // Button row near the card bottom: with cardH 66 it sits at 72, and the 18 px buttons end
        // at 90, inside the card that ends at 96.
        int y = cardTop() + cardH() - 24;

        if (d != null && d.phase != 0) {
            int bx = x + 8;
            // Join appears only in phase 1 and only when role is not 1.
            if (d.phase == 1 && d.role != 1) {
                // add returns the next x, so the card buttons pack left to right 80 px apart.
                bx = add(bx, y, "evsatec.tmenu.join", (byte) 1, "", ChatFormatting.GREEN);
            }
            // Spectate is hidden for roles 1 and 2; leave is shown for any role other than 0.
            if (d.role != 2 && d.role != 1) {
                bx = add(bx, y, "evsatec.tmenu.spectate", (byte) 2, "",
                        ChatFormatting.AQUA);
            }
            if (d.role != 0) {
                bx = add(bx, y, "evsatec.tmenu.leave", (byte) 3, "", ChatFormatting.RED);
            }
            if (!d.power) {
                // classic tournaments: bracket button
                add(bx, y, "evsatec.tmenu.bracket", (byte) 8, "", ChatFormatting.GOLD);
            }

            // power-tournament team controls: accept a pending invite / leave your team
            if (d.power && d.teamSize > 1 && d.phase == 1) {
                // Team buttons are right-aligned 46 px above the card bottom, one line above the
                // main button row.
                int ty = cardTop() + cardH() - 46;
                if (!d.inviteFrom.isEmpty()) {
                    add(x + w - 168, ty, "evsatec.tmenu.accept", (byte) 6,
                            "", ChatFormatting.GREEN);
                }
                // Leave-team requires role 1 and a team string that contains a comma.
                if (d.role == 1 && d.team.contains(",")) {
                    add(x + w - 84, ty, "evsatec.tmenu.leave_team", (byte) 7,
                            "", ChatFormatting.RED);
                }
            }
        }

        // scheduled rows
        if (d != null) {
            // Re-clamps scroll because a new snapshot may hold fewer entries than the old one.
            int max = Math.max(0, d.entries.size() - visibleRows());
            scroll = Mth.m_14045_(scroll, 0, max);
            int ry = listTop();
            // Same bounds as the render loop, so each button lands on its drawn row.
            for (int i = scroll; i < d.entries.size() && i < scroll + visibleRows(); i++) {
                TournamentMenuS2C.Entry e = d.entries.get(i);
                int by = ry + 6;
                // A live row gets a join button under the same phase and role rule as the card;
                // otherwise a live row gets no button.
                if (e.live() && d.phase == 1 && d.role != 1) {
                    add(x + w - 84, by, "evsatec.tmenu.join", (byte) 1, "", ChatFormatting.GREEN);
                } else if (!e.live()) {
                    // A non-live row toggles between un-sign and sign-up, and both send the entry
                    // id.
                    if (e.signed()) {
                        add(x + w - 84, by, "evsatec.tmenu.unsign", (byte) 5,
                                e.id(), ChatFormatting.GRAY);
                    } else {
                        add(x + w - 84, by, "evsatec.tmenu.signup", (byte) 4,
                                e.id(), ChatFormatting.YELLOW);
                    }
                }
                ry += ROW_H;
            }
        }

        m_142416_(Button.m_253074_(Component.m_237115_("evsatec.tmenu.close"),
                        b -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 40, this.f_96544_ - 22, 80, 18).m_253136_());
    }

    private int add(int x, int y, String key, byte action, String arg, ChatFormatting color) {
        m_142416_(Button.m_253074_(Component.m_237115_(key).m_130940_(color),
                        b -> send(action, arg))
                .m_252987_(x, y, 76, 18).m_253136_());
        // Each button is 76 px wide, plus a 4 px gap, so the next x is 80 px further on.
        return x + 80;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        TournamentMenuS2C d = data;
        // When every entry fits, the wheel event is passed to the superclass.
        if (d == null || d.entries.size() <= visibleRows()) return super.m_6050_(mx, my, delta);
        int before = scroll;
        // signum moves exactly one row per wheel event, whatever the magnitude of delta.
        scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, d.entries.size() - visibleRows());
        // Rebuilds only on an actual change, because the row buttons are positioned from scroll.
        if (before != scroll) m_232761_();
        return true;
    }

    @Override
    public void m_86600_() {
        // keep the snapshot fresh (phase flips, signups, etc.) while the panel is open
        long now = System.currentTimeMillis();
        // Action 0 with an empty arg requests a new snapshot; the reply arrives through receive.
        if (now - lastRefreshMs > 5000) {
            lastRefreshMs = now;
            GalaxyNetwork.CHANNEL.sendToServer(new TournamentMenuC2S((byte) 0, ""));
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xE8080A12, 0xF0100814);
        Font font = this.f_96547_;
        int x = left();
        int w = panelW();

        var pose = g.m_280168_();
        pose.m_85836_();
        // Translates to the screen centre before scaling by 1.5, so drawing at minus half the
        // title width centres the scaled title.
        pose.m_252880_(this.f_96543_ / 2.0f, 8.0f, 0);
        pose.m_85841_(1.5f, 1.5f, 1.0f);
        Component title = Component.m_237115_("evsatec.tmenu.title").m_130940_(ChatFormatting.BOLD);
        g.m_280614_(font, title, -font.m_92852_(title) / 2, 0, GOLD, true);
        pose.m_85849_();

        g.m_280509_(this.f_96543_ / 2 - 90, 23, this.f_96543_ / 2 + 90, 24, 0x80FFD34D);

        TournamentMenuS2C d = data;
        // Without data, only the loading text is drawn; super still runs so the close button
        // appears.
        if (d == null) {
            Component none = Component.m_237115_("evsatec.tmenu.loading");
            g.m_280614_(font, none, (this.f_96543_ - font.m_92852_(none)) / 2, this.f_96544_ / 2, 0xFFAAAAAA, false);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        // CURRENT band
        int top = cardTop();
        box(g, x, top, w, cardH(),
                d.phase == 0 ? BOX_EDGE : d.power ? 0xFFB0303A : 0xFFB08A2E);
        if (d.phase == 0) {
            g.m_280614_(font,
                    Component.m_237115_("evsatec.tmenu.no_current").m_130940_(ChatFormatting.GRAY),
                    x + 8, top + 8, 0xFFAAAAAA, false);
            g.m_280614_(font, Component.m_237115_("evsatec.tmenu.no_current_hint")
                            .m_130940_(ChatFormatting.DARK_GRAY),
                    x + 8, top + 22, 0xFF777777, false);
        } else {
            Component kind = kind(d.power, d.teamSize);
            // An empty name falls back to the kind text.
            String name = d.name.isEmpty() ? kind.getString() : d.name;
            g.m_280614_(font, Component.m_237113_(name).m_130940_(ChatFormatting.BOLD), x + 8, top + 7, 0xFFFFFFFF, true);
            // The phase is clamped to 1..3 so any value still resolves to a phase key. Its colour
            // is green for phase 1, red for phase 2 and gold otherwise.
            Component phase = Component.m_237115_("evsatec.tmenu.phase" + Mth.m_14045_(d.phase, 1, 3));
            int pc = d.phase == 1 ? 0xFF7CFF7C : d.phase == 2 ? 0xFFFF6B6B : GOLD;
            g.m_280614_(font, phase, x + w - 8 - font.m_92852_(phase), top + 7, pc, false);
            Component info = kind.m_6881_()
                    .m_130946_(" · ")
                    .m_7220_(d.levelCap > 0
                            ? Component.m_237110_("evsatec.tmenu.cap", d.levelCap)
                            : Component.m_237115_("evsatec.tmenu.no_cap"))
                    .m_130946_(" · ")
                    .m_7220_(Component.m_237110_("evsatec.tmenu.entrants", d.entrants));
            g.m_280614_(font, info, x + 8, top + 20, 0xFFB8C0D8, false);
            // The role is clamped to 0..2 for the key; the colour is green for 1, light blue for 2
            // and grey otherwise.
            Component role = Component.m_237115_("evsatec.tmenu.role" + Mth.m_14045_(d.role, 0, 2));
            g.m_280614_(font, role, x + 8, top + 31,
                    d.role == 1 ? 0xFF7CFF7C : d.role == 2 ? 0xFF7CD8FF : 0xFF999999, false);

            // power tournaments: your team  ·  pending invite (accepted via the card button)
            if (d.power && d.teamSize > 1 && d.phase == 1) {
                // The team line sits at top + 44 and the invite line at top + 55, to the left of
                // the accept and leave-team buttons.
                int ty = top + 44;
                Component team = (d.role == 1 && !d.team.isEmpty())
                        ? Component.m_237110_("evsatec.tmenu.team", d.team, d.teamSize)
                        : Component.m_237110_("evsatec.tmenu.team_none", d.teamSize);
                g.m_280614_(font, team, x + 8, ty, 0xFFFFD8A0, false);
                if (!d.inviteFrom.isEmpty()) {
                    g.m_280614_(font, Component.m_237110_("evsatec.tmenu.invite", d.inviteFrom)
                                    .m_130940_(ChatFormatting.YELLOW),
                            x + 8, ty + 11, 0xFFFFFF55, false);
                } else {
                    g.m_280614_(font, Component.m_237115_("evsatec.tmenu.invite_hint")
                                    .m_130940_(ChatFormatting.DARK_GRAY),
                            x + 8, ty + 11, 0xFF777777, false);
                }
            }
        }

        // SCHEDULED list
        int ly = listTop();
        g.m_280614_(font, Component.m_237115_("evsatec.tmenu.scheduled").m_130940_(ChatFormatting.BOLD),
                x, ly - 12, GOLD, false);
        if (d.entries.isEmpty()) {
            g.m_280614_(font, Component.m_237115_("evsatec.tmenu.no_scheduled"),
                    x + 8, ly + 6, 0xFF888888, false);
        }
        // Whole seconds since the snapshot arrived, used to count down without new server data.
        long elapsed = (System.currentTimeMillis() - receivedMs) / 1000;
        for (int i = scroll; i < d.entries.size() && i < scroll + visibleRows(); i++) {
            TournamentMenuS2C.Entry e = d.entries.get(i);
            // Row edge: red when live, green when signed up, the default edge otherwise.
            int edge = e.live() ? 0xFFFF5050 : e.signed() ? 0xFF4FCF6A : BOX_EDGE;
            box(g, x, ly, w, ROW_H - 3, edge);
            g.m_280614_(font, Component.m_237113_(e.name()), x + 6, ly + 4, 0xFFFFFFFF, true);
            Component sub = kind(e.power(), e.teamSize()).m_6881_()
                    .m_130946_(" · " + e.when() + " · ")
                    .m_7220_(Component.m_237110_("evsatec.tmenu.signups", e.signups()));
            g.m_280614_(font, sub, x + 6, ly + 15, 0xFF9AA3BE, false);
            // right-aligned countdown / live marker (leaving room for the row button)
            Component right;
            if (e.live()) {
                // Flips every 500 ms between red and dark red.
                boolean blink = (System.currentTimeMillis() / 500) % 2 == 0;
                right = Component.m_237115_("evsatec.tmenu.live")
                        .m_130944_(blink ? ChatFormatting.RED : ChatFormatting.DARK_RED, ChatFormatting.BOLD);
            } else {
                // Clamped at 0 so an aging snapshot never shows a negative time.
                right = Component.m_237113_(countdown(Math.max(0, e.secondsUntil() - elapsed)));
            }
            // Right edge sits 92 px from the panel edge, clear of the 76 px row button placed at w
            // - 84.
            g.m_280614_(font, right, x + w - 92 - font.m_92852_(right), ly + 10, 0xFFFFE08A, false);
            ly += ROW_H;
        }
        if (d.entries.size() > visibleRows()) {
            // For example, scroll 2 with 3 visible rows and 7 entries gives "3-5 / 7".
            String more = (scroll + 1) + "-" + Math.min(d.entries.size(), scroll + visibleRows())
                    + " / " + d.entries.size();
            g.m_280056_(font, more, x + w - font.m_92895_(more), listTop() - 12, 0xFF777777, false);
        }

        // Drawn last so the buttons appear over the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private static Component kind(boolean power, int teamSize) {
        if (!power) return Component.m_237115_("evsatec.tmenu.kind_classic");
        return teamSize > 1
                ? Component.m_237110_("evsatec.tmenu.kind_teams", teamSize)
                : Component.m_237115_("evsatec.tmenu.kind_power");
    }

    /**
     * Examples: 90061 s gives h = 25, so "1d 1h"; 3725 s gives "1h 02m"; 125 s gives "2:05".
     */
    private static String countdown(long s) {
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        if (h >= 24) return (h / 24) + "d " + (h % 24) + "h";
        if (h > 0) return h + "h " + String.format("%02d", m) + "m";
        return m + ":" + String.format("%02d", sec);
    }

    /**
     * Fills the box, then draws four 1 px edge lines inside its bounds.
     */
    private static void box(GuiGraphics g, int x, int y, int w, int h, int edge) {
        g.m_280509_(x, y, x + w, y + h, BOX);
        g.m_280509_(x, y, x + w, y + 1, edge);
        g.m_280509_(x, y + h - 1, x + w, y + h, edge);
        g.m_280509_(x, y, x + 1, y + h, edge);
        g.m_280509_(x + w - 1, y, x + w, y + h, edge);
    }
}
