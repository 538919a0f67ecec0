/*
 * Shows the server's form-perfection data as a scrollable roster with a detail card for the chosen
 * form. A server view tag reaches accept, from the constructor or from ProgressClient.handle on
 * later replies, and accept flattens its "Forms" list. Init computes the panel geometry that
 * render, list, detail and the scroll handler all read. Each render registers click regions in
 * RadarHits between begin and end, and mouse clicks are matched against them. Every 60 ticks the
 * screen asks for a silent refresh whose reply comes back through accept, and the selected index
 * carries over to the next instance through a static field.
 */
package com.evsatec.client.progress;

import com.evsatec.client.hub.RadarHits;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * <b>Form perfection</b> screen.
 *
 * <p>A roster of forms on the left (colour-coded bar + percentage) and a
 * detail card for the selected transformation on the right with a breakdown:
 * days left, today's progress, streak and current multiplier.
 */
public class PerfectionScreen extends Screen {

    /**
     * Height of one roster card; the list steps by ROW_H + 3, which leaves a 3 px gap between
     * cards.
     */
    private static final int ROW_H = 34;

    private CompoundTag  view;
    private final List<CompoundTag> forms = new ArrayList<>();
    private final RadarHits hits = new RadarHits();
    /**
     * Static, so a newly built screen starts on the row that was selected when the previous one
     * was torn down.
     */
    private static int lastSelected;
    private int selected = lastSelected;
    private int ticks;
    /**
     * Wall-clock time of the last accept; render subtracts the time elapsed since then from
     * NextDay so the countdown keeps moving between refreshes.
     */
    private long receivedMs;

    private double scroll;
    /**
     * Layout computed in init and read by render, list, detail and the scroll handler.
     */
    private int px, py, pw, ph, listX, listY, listW, listH, detX, detW;

    PerfectionScreen(CompoundTag view) {
        super(tr("title", "Form perfection"));
        accept(view);
    }

    static MutableComponent tr(String key, String en, Object... args) {
        return Component.m_264642_("evsatec.perfection.screen." + key, en, args);
    }

    /**
     * A null view becomes an empty tag, so every later read falls back to the tag defaults instead
     * of failing.
     */
    void accept(CompoundTag view) {
        this.view = view == null ? new CompoundTag() : view;
        this.receivedMs = System.currentTimeMillis();
        forms.clear();
        // 10 is the NBT compound tag type, so only compound entries of "Forms" are read.
        ListTag list = this.view.m_128437_("Forms", 10);
        for (int i = 0; i < list.size(); i++) forms.add(list.m_128728_(i));
        // The active form is auto-selected only before the first tick, so the periodic refreshes
        // don't override the user's choice; if several forms are marked Active, the last one wins.
        if (ticks == 0) {
            for (int i = 0; i < forms.size(); i++) {
                if (forms.get(i).m_128471_("Active")) selected = i;
            }
        }
        // Keeps the index valid when a refresh shrinks the list; with no forms the range is [0, 0]
        // and render skips the detail card.
        selected = Mth.m_14045_(selected, 0, Math.max(0, forms.size() - 1));
    }

    @Override public boolean m_7043_() { return false; }

    @Override
    protected void m_7856_() {
        // The panel is capped at 480 x 300 with at least 6 px of margin per side; an 854 px wide
        // window gives pw 480 and px 187.
        pw = Math.min(this.f_96543_ - 12, 480);
        ph = Math.min(this.f_96544_ - 12, 300);
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        listX = px + 8;
        listY = py + 50;
        // The roster takes 38% of the panel but never less than 130 px (480 gives 182), and the
        // detail card fills the rest after an 8 px gutter.
        listW = Math.max(130, (int) (pw * 0.38F));
        // Leaves 24 px at the bottom for the footer separator, text and close button.
        listH = py + ph - 24 - listY;
        detX = listX + listW + 8;
        detW = px + pw - 8 - detX;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        ticks++;
        // At 20 ticks per second this requests a non-opening refresh of view kind 1 every 3
        // seconds.
        if (ticks % 60 == 0) ProgressClient.refresh((byte) 1);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Saves the selection for the next instance of this screen.
        lastSelected = selected;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        hits.begin();
        GalaxyUi.titledPanel(g, px, py, pw, ph, GalaxyUi.bold(Component.m_237113_("✦ ").m_7220_(this.f_96539_)));

        // --- intro: the acceleration rule, stated plainly ------------------
        int mins     = view.m_128451_("Window");
        // Example: NextDay 120 received 30.5 s ago gives 120 - 30 = 90 s; the result never goes
        // below zero.
        long nextDay = Math.max(0, view.m_128451_("NextDay")
                - (System.currentTimeMillis() - receivedMs) / 1000L);
        // A positive Window picks the combat-only wording and fills in that many seconds.
        Component how = mins > 0
                ? tr("how_fight", "Fight in the form: every real day counts up to its daily limit. Combat only (hit or get hit in the last %s s).", mins)
                : tr("how_any", "Use the form: every real day counts up to its daily limit.");
        GalaxyUi.clipped(g, how, px + 8, py + 24, pw - 16, 0xFF8A8AA0);
        Component streak = tr("how_streak",
                "Streak: +%s%% fill speed per day in a row (max +%s%%) · new day in %s",
                ProgressClient.pct(view.m_128457_("StreakPer")),
                ProgressClient.pct(view.m_128457_("StreakMax")),
                ProgressClient.duration(nextDay));
        GalaxyUi.clipped(g, streak, px + 8, py + 35, pw - 16, 0xFFFFB84D);

        // The disabled message wins even when forms were sent; the roster and card are drawn only
        // when the feature is enabled and the list is not empty.
        if (!view.m_128471_("Enabled")) {
            GalaxyUi.centered(g, tr("disabled", "Form perfection is turned off on this server."),
                    this.f_96543_ / 2, py + ph / 2, 0xFFFF5A5A);
        } else if (forms.isEmpty()) {
            GalaxyUi.centered(g, tr("none", "No form can be perfected yet."),
                    this.f_96543_ / 2, py + ph / 2, 0xFF8A8AA0);
        } else {
            list(g, mouseX, mouseY);
            detail(g, forms.get(selected), mouseX, mouseY);
        }

        // --- footer ---------------------------------------------------------
        int fy = py + ph - 16;
        GalaxyUi.separator(g, px + 8, px + pw - 8, fy - 4, 0x60FFB84D);
        GalaxyUi.clipped(g, tr("foot", "Stats boosted: %s · only while you are in that form",
                view.m_128461_("Stats")), px + 8, fy, pw - 96, 0xFF5A5A70);
        hits.button(g, px + pw - 78, fy - 2, 70, 13, tr("close", "Close"),
                0xFF8A8AA0, false, -1, true, mouseX, mouseY, this::m_7379_);

        hits.end(g, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    // --- roster ------------------------------------------------------------

    private void list(GuiGraphics g, int mouseX, int mouseY) {
        // Scroll is clamped here on every frame to [0, total - listH]; 10 forms give 370 px, so
        // with listH 226 the maximum is 144. The scissor keeps partly scrolled rows inside the
        // list.
        int rowH = ROW_H + 3;
        int total = forms.size() * rowH;
        scroll = Mth.m_14008_(scroll, 0.0, Math.max(0, total - listH));
        g.m_280588_(listX, listY, listX + listW, listY + listH);
        for (int i = 0; i < forms.size(); i++) {
            int y = listY + i * rowH - (int) scroll;
            // Skips rows lying wholly above or below the visible list area.
            if (y + ROW_H < listY || y > listY + listH) continue;
            CompoundTag f = forms.get(i);
            // Color holds RGB only, so full alpha is forced on.
            int color  = 0xFF000000 | f.m_128451_("Color");
            float p    = f.m_128457_("P");
            boolean own = f.m_128471_("Owned");
            boolean sel = i == selected;
            // Hover also requires the mouse to be inside the list bounds, because a partly
            // scrolled row extends past the scissor area.
            boolean hov = GalaxyUi.inside(mouseX, mouseY, listX, y, listW, ROW_H)
                    && mouseY >= listY && mouseY < listY + listH;

            // The selected row blends 25% of the way from a dark fill toward the form colour.
            int fill = sel ? GalaxyColors.lerpArgb(0xC0101418, 0xC0000000 | (color & 0xFFFFFF), 0.25F)
                    : (hov ? 0xD0242438 : 0xC0181826);
            GalaxyUi.card(g, listX, y, listW - 4, ROW_H, fill,
                    sel ? color : GalaxyColors.fade(color, 0.35F));
            // Two-pixel stripe on the left, grey when the form is not owned.
            g.m_280509_(listX + 1, y + 1, listX + 3, y + ROW_H - 1, own ? color : 0xFF5A5A70);

            // Name + right-aligned percentage.
            MutableComponent nameHead = Component.m_237119_();
            if (f.m_128471_("Active")) nameHead.m_7220_(Component.m_237113_("● ").m_130940_(ChatFormatting.GREEN));
            if (!own) nameHead.m_7220_(Component.m_237113_("✗ ").m_130940_(ChatFormatting.DARK_GRAY));
            nameHead.m_7220_(ProgressClient.text(f, "Name"));
            String pct = ProgressClient.pct(p) + "%";
            // The percentage width is measured first so the name is clipped before it reaches the
            // right-aligned percentage.
            int pctW = f_96547_.m_92895_(pct);
            GalaxyUi.clipped(g, GalaxyUi.bold(nameHead), listX + 7, y + 4, listW - 18 - pctW,
                    own ? 0xFFF2F2F7 : 0xFF8A8AA0);
            g.m_280056_(f_96547_, pct, listX + listW - 9 - pctW, y + 4,
                    p >= 0.999F ? 0xFF7CFC72 : color, true);

            GalaxyUi.bar(g, listX + 7, y + 15, listW - 18, 6, p,
                    GalaxyColors.fade(color, 0.6F), color);

            // Sub line.
            Component sub;
            // 0.999 is the "perfected" threshold used throughout this screen, which absorbs float
            // rounding just below 1.
            if (p >= 0.999F)
                sub = tr("row_done", "Perfected · +%s%% power",
                        ProgressClient.pct(f.m_128457_("Max")));
            else if (!own) sub = tr("row_locked", "You don't have this form yet");
            else sub = tr("row_today", "Today %s/%s min · day %s/%s",
                    (int) (f.m_128457_("Today") / 60.0F),
                    f.m_128451_("Cap") / 60,
                    Math.min(f.m_128451_("Days"), f.m_128451_("Full")),
                    f.m_128451_("Days"));
            // Draws the sub line at 0.75 scale; the clip width is divided by 0.75 so it still
            // spans listW - 18 screen pixels (164 becomes 219 scaled units).
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(listX + 7, y + 24, 0);
            g.m_280168_().m_85841_(0.75F, 0.75F, 1);
            GalaxyUi.clipped(g, sub, 0, 0, Math.round((listW - 18) / 0.75F), 0xFF9AA4B8);
            g.m_280168_().m_85849_();

            final int idx = i;
            // The click region is trimmed to the visible part of the row and not registered when
            // nothing of it shows.
            int hitTop = Math.max(y, listY), hitBot = Math.min(y + ROW_H, listY + listH);
            if (hitBot > hitTop)
                hits.hit(listX, hitTop, listW - 4, hitBot - hitTop, () -> select(idx));
        }
        g.m_280618_();
    }

    /**
     * Reselecting the current row does nothing, so no sound plays; otherwise it plays a UI sound
     * at pitch 1.2 and volume 0.5.
     */
    private void select(int i) {
        if (i == selected) return;
        selected = i;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(
                        SoundEvents.f_12490_.m_203334_(), 1.2F, 0.5F));
    }

    // --- detail card -------------------------------------------------------

    private void detail(GuiGraphics g, CompoundTag f, int mouseX, int mouseY) {
        // The card spans the same vertical range as the roster.
        int x = detX, y = listY, w = detW, h = listH;
        int color  = 0xFF000000 | f.m_128451_("Color");
        float p    = f.m_128457_("P");
        boolean own = f.m_128471_("Owned");

        GalaxyUi.card(g, x, y, w, h, 0xA0101018, GalaxyColors.fade(color, 0.55F));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 16,
                GalaxyColors.fade(color, 0.35F), GalaxyColors.fade(color, 0.02F));

        // Header: name + the big percentage.
        Component name = ProgressClient.text(f, "Name");
        g.m_280614_(f_96547_, GalaxyUi.bold(name), x + 7, y + 5, color, true);
        String bigPct = ProgressClient.pct(p) + "%";
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 7, y + 21, 0);
        g.m_280168_().m_85841_(2.0F, 2.0F, 1);
        g.m_280056_(f_96547_, bigPct, 0, 0, p >= 0.999F ? 0xFF7CFC72 : 0xFFFFFFFF, true);
        g.m_280168_().m_85849_();
        // Order of priority: perfected, then locked, then currently transformed, then in training.
        Component state = p >= 0.999F
                ? tr("state_done", "PERFECTED")
                : (!own ? tr("state_locked", "LOCKED")
                : (f.m_128471_("Active") ? tr("state_active", "TRANSFORMED NOW")
                : tr("state_ready", "IN TRAINING")));
        int sw = f_96547_.m_92852_(state) + 8;
        GalaxyUi.pill(g, state, x + w - sw - 7, y + 24, 0xA0000000,
                p >= 0.999F ? 0xFF7CFC72 : (!own ? 0xFF8A8AA0 : color));

        // Rich progress bar with quartile ticks.
        int bx = x + 7, by = y + 42, bw = w - 14;
        GalaxyUi.bar(g, bx, by, bw, 9, p, GalaxyColors.fade(color, 0.5F), color);
        // Ms holds the highest milestone percent; a quartile tick lights up when either Ms or the
        // live p reaches it, and the 0.01 slack covers float error near the boundary.
        int ms100 = f.m_128451_("Ms");
        for (int q = 1; q <= 4; q++) {
            // The q = 4 tick sits on the bar's last pixel; its label is shifted 6 px left so it
            // stays inside the card.
            int tx = bx + (bw - 1) * q / 4;
            boolean reached = ms100 >= q * 25 || (p * 100F + 0.01F) >= q * 25;
            g.m_280509_(tx, by - 2, tx + 1, by + 11, reached ? 0xFFFFFFFF : 0x60FFFFFF);
            Component lbl = Component.m_237113_((q * 25) + "%");
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(tx - f_96547_.m_92852_(lbl) * 0.6F / 2.0F - (q == 4 ? 6 : 0), by + 12, 0);
            g.m_280168_().m_85841_(0.6F, 0.6F, 1);
            g.m_280614_(f_96547_, lbl, 0, 0, reached ? 0xFFF2F2F7 : 0xFF5A5A70, false);
            g.m_280168_().m_85849_();
        }

        // Facts grid.
        int gy = by + 22;
        // With Base 1.5, Now 0.1 and Max 0.3 the row below reads x1.50 → x1.65 → x1.95; it is
        // skipped when Base is not positive.
        float cur = f.m_128457_("Now"), max = f.m_128457_("Max"), base = f.m_128457_("Base");
        row(g, x, gy, w, tr("power", "Extra power"),
                Component.m_237113_("+" + ProgressClient.pct(cur) + "%")
                        .m_7220_(Component.m_237113_("  /  +" + ProgressClient.pct(max) + "%")
                                .m_130940_(ChatFormatting.DARK_GRAY)), 0xFFFFD54A);
        gy += 11;
        if (base > 0f) {
            MutableComponent mult = Component.m_237113_(ProgressClient.mult(base))
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(" → ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_(ProgressClient.mult(base * (1F + cur)))
                            .m_130938_(s -> s.m_178520_(f.m_128451_("Color"))))
                    .m_7220_(Component.m_237113_(" → ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_(ProgressClient.mult(base * (1F + max)))
                            .m_130940_(ChatFormatting.GREEN));
            row(g, x, gy, w, tr("mult", "Multiplier (DMZ → now → perfected)"), mult, 0xFFFFFFFF);
            gy += 11;
        }
        // DMZ mastery against its ceiling; below the minimum it shows in red.
        float mastery = f.m_128457_("Mastery"), maxM = Math.max(1F, f.m_128457_("MaxMastery")),
                minM = f.m_128457_("MinMastery");
        row(g, x, gy, w, tr("mastery", "DMZ mastery"),
                Component.m_237113_(ProgressClient.pct(mastery / 100F) + " / "
                        + ProgressClient.pct(maxM / 100F)),
                mastery + 0.001F >= minM ? 0xFFF2F2F7 : 0xFFFF5A5A);
        gy += 14;

        // Today's budget bar.
        float today = f.m_128457_("Today");
        // The cap is at least 60 s, so today / cap never divides by zero; the day counts as full
        // within half a second of the cap.
        int cap = Math.max(60, f.m_128451_("Cap"));
        boolean full = today >= cap - 0.5F;
        g.m_280614_(f_96547_, tr("today", "Today"), x + 7, gy, 0xFF8A8AA0, false);
        Component todayV = full ? tr("today_full", "Done ✔ come back tomorrow")
                : Component.m_237113_((int) (today / 60F) + " / " + cap / 60 + " min");
        g.m_280614_(f_96547_, todayV, x + w - 7 - f_96547_.m_92852_(todayV), gy,
                full ? 0xFF7CFC72 : 0xFFF2F2F7, false);
        GalaxyUi.bar(g, x + 7, gy + 10, w - 14, 5, today / cap,
                0xFF2E9BFF, 0xFF7FE0FF);
        gy += 20;

        // Days grid: filled pips + in-progress pip + empty pips.
        int days = Math.max(1, f.m_128451_("Days"));
        int fullDays = Math.min(days, f.m_128451_("Full"));
        g.m_280614_(f_96547_, tr("days", "Days"), x + 7, gy, 0xFF8A8AA0, false);
        Component dv = Component.m_237113_(fullDays + " / " + days);
        g.m_280614_(f_96547_, dv, x + w - 7 - f_96547_.m_92852_(dv), gy, 0xFFF2F2F7, false);
        int pipsW = w - 14;
        int shown = Math.min(days, 30);
        int gap = 2;
        int pip = Math.max(4, Math.min(18, (pipsW - gap * (shown - 1)) / shown));
        for (int i = 0; i < shown; i++) {
            int ccx = x + 7 + i * (pip + gap);
            int cyy = gy + 10;
            boolean filledDay = i < fullDays;
            // Only the first unfilled pip shows progress, and only while today has room left and
            // the form is not perfected; its inner fill scales with today / cap.
            boolean current   = i == fullDays && !full && p < 0.999F;
            GalaxyUi.card(g, ccx, cyy, pip, 7, filledDay ? color : 0x80000000,
                    filledDay ? 0x80FFFFFF : (current ? GalaxyColors.fade(color, 0.8F) : 0x40FFFFFF));
            if (current) {
                int t = Math.round((pip - 2) * Mth.m_14036_(today / cap, 0F, 1F));
                if (t > 0) g.m_280509_(ccx + 1, cyy + 1, ccx + 1 + t, cyy + 6, GalaxyColors.fade(color, 0.6F));
            }
        }
        gy += 21;

        // Streak + what finishing takes.
        int streak = f.m_128451_("Streak");
        // Speed is a multiplier; 1.15 is shown as 15% faster, and values below 1 are shown as 0.
        float speed = f.m_128457_("Speed");
        row(g, x, gy, w, tr("streak", "Streak"),
                streak > 0
                        ? tr("streak_v", "%s day(s) · fills %s%% faster", streak,
                        ProgressClient.pct(Math.max(0F, speed - 1F)))
                        : tr("streak_none", "complete today's limit to start one"),
                streak > 0 ? 0xFFFFB84D : 0xFF5A5A70);
        gy += 13;
        if (p < 0.999F && own) {
            Component tip = (mastery + 0.001F < minM)
                    ? tr("tip_mastery", "First reach %s mastery in this form (DMZ).",
                    ProgressClient.pct(minM / 100F))
                    : tr("tip_left", "At least %s more day(s) to perfect it. Each day you can train up to %s min.",
                    daysLeft(p, days, cap, today, full), cap / 60);
            // The tip starts no lower than 22 px above the card bottom so it stays within the
            // card.
            GalaxyUi.wrapped(g, tip, x + 7, Math.min(gy, y + h - 22), w - 14, 0xFF9AA4B8);
        } else if (!own) {
            GalaxyUi.wrapped(g, tr("tip_locked", "Unlock this form first (missions and masters)."),
                    x + 7, Math.min(gy, y + h - 22), w - 14, 0xFF9AA4B8);
        }
    }

    /** Remaining real days with each day's budget: today's remaining budget
     *  counts only while today is not yet full. */
    private static int daysLeft(float p, int days, int cap, float today, boolean todayFull) {
        // Example: p 0.5, 10 days, cap 1800 gives need 9000. If today is full, that is 9000 / 1800
        // = 5 days. With today 600, gain is 1200, so 1 + ceil(7800 / 1800) = 1 + 5 = 6. The 1e-6
        // stops exact multiples from rounding up.
        double need = Math.max(0, (1.0 - p) * days * (double) cap);
        if (todayFull) return Math.max(1, (int) Math.ceil(need / cap - 1e-6));
        double gain = Math.max(0, cap - today);
        if (need <= gain + 1e-6) return 1;
        return 1 + (int) Math.ceil((need - gain) / cap - 1e-6);
    }

    private void row(GuiGraphics g, int x, int y, int w, Component label, Component value, int color) {
        g.m_280614_(f_96547_, label, x + 7, y, 0xFF8A8AA0, false);
        int vw = f_96547_.m_92852_(value);
        // The label counts for at most half the inner width, plus a 6 px gap. With w 270 and an 80
        // px label, room is 256 - 80 - 6 = 170; a wider value is clipped to that room instead of
        // right-aligned.
        int room = w - 14 - Math.min(f_96547_.m_92852_(label), (w - 14) / 2) - 6;
        if (vw <= room) g.m_280614_(f_96547_, value, x + w - 7 - vw, y, color, false);
        else GalaxyUi.clipped(g, value, x + w - 7 - room, y, room, color);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left clicks go first to the regions registered during the last render.
        if (button == 0 && hits.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (GalaxyUi.inside(mx, my, listX, listY, listW, listH)) {
            // Each wheel notch moves 16 px; the value may leave the valid range until the next
            // list() call clamps it.
            scroll -= delta * 16.0;
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        Minecraft mc = Minecraft.m_91087_();
        // A press matching this key mapping closes the screen.
        if (mc.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) { m_7379_(); return true; }
        if (keyCode == GLFW.GLFW_KEY_DOWN && !forms.isEmpty()) {
            // The arrow keys stop at the ends, and because select ignores an unchanged index, no
            // sound plays at the ends.
            select(Math.min(forms.size() - 1, selected + 1));
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP && !forms.isEmpty()) {
            select(Math.max(0, selected - 1));
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
