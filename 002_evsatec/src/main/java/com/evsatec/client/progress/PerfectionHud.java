/*
 * Keeps the latest perfection-progress, instinct-meter and milestone tags received on the client
 * in static fields and paints them as a top-centre overlay each frame. The package-private methods
 * accept, instinct and milestone store a tag along with the time it arrived, and OVERLAY reads
 * those fields during rendering. A perfection state older than 3.5 s gives way to the instinct
 * meter, and both panels fade out linearly between 2.5 s and 3.5 s. The drawn bar values ease
 * toward the received ones every frame, so progress animates instead of jumping.
 */
package com.evsatec.client.progress;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;

/**
 * The client-side HUD for the perfection training progress, with the instinct
 * meter shown when no fresh perfection state is present.
 *
 * <p>Milestone events are shown as a large toast that fades over 3 s.
 */
public final class PerfectionHud {

    private PerfectionHud() {}

    /**
     * Latest perfection tag, or null when none has been received or after OVERLAY drops it as
     * expired.
     */
    private static @Nullable CompoundTag state;
    /**
     * Arrival time of the last accepted tag; it drives the 3.5 s lifetime and the fade-out.
     */
    private static long receivedMs;
    /**
     * Start of the slide-in animation, reset only when the tag's Key changes.
     */
    private static long shownMs;

    /**
     * Starts far in the past so milestoneAge is at least 3000 and no pulse or toast shows before
     * the first milestone arrives.
     */
    private static long milestoneMs = -100000;
    private static int milestonePct;
    private static int milestoneColor = 0xFFFFFF;

    /**
     * Eased progress fraction drawn by the bar; -1 means unset, so the next frame snaps straight
     * to P instead of easing from zero.
     */
    private static float shownP = -1;

    /**
     * A null or empty tag clears the panel. A repeated tag with the same Key only refreshes the
     * data and the lifetime, so the slide-in does not replay on every update.
     */
    static void accept(CompoundTag tag) {
        long now = System.currentTimeMillis();
        if (tag == null || tag.m_128456_()) {
            state = null;
            shownP = -1;
            return;
        }
        // A different key — restart the entrance animation.
        if (state == null || !state.m_128461_("Key").equals(tag.m_128461_("Key"))) {
            shownMs = now;
            // Seeding with the new P makes the bar start at the new entry's value rather than
            // easing over from the previous one.
            shownP = tag.m_128457_("P");
        }
        state = tag;
        receivedMs = now;
    }

    /**
     * Latest instinct tag, its arrival time, and the eased meter percentage drawn by
     * renderInstinct.
     */
    private static @Nullable CompoundTag instinct;
    private static long instinctMs;
    private static float shownMeter;

    /**
     * Clears on a null or empty tag; there is no entrance animation, so only the timestamp is
     * recorded.
     */
    static void instinct(CompoundTag tag) {
        if (tag == null || tag.m_128456_()) {
            instinct = null;
            return;
        }
        instinct = tag;
        instinctMs = System.currentTimeMillis();
    }

    static void milestone(CompoundTag tag) {
        milestoneMs = System.currentTimeMillis();
        milestonePct = tag.m_128451_("Pct");
        // Colour is masked to RGB so that alpha can be ORed in when the toast is drawn.
        milestoneColor = tag.m_128451_("Color") & 0xFFFFFF;
    }

    public static final IGuiOverlay OVERLAY = (gui, g, partial, screenWidth, screenHeight) -> {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;

        CompoundTag s = state;
        // When the state is missing or stale, the instinct meter takes the slot; a stale state
        // still falls through so the age check below can clear it.
        if (s == null || System.currentTimeMillis() - receivedMs > 3500) {
            renderInstinct(g, screenWidth, mc);
            if (s == null) return;
        }
        long now = System.currentTimeMillis();
        long age = now - receivedMs;
        if (age > 3500) {
            state = null;
            return;
        }
        Font font = mc.f_91062_;

        // Fast slide-in (220 ms), and a 1 s fade-out in the last second.
        float in = Mth.m_14036_((now - shownMs) / 220f, 0f, 1f);
        in = 1f - (1f - in) * (1f - in);
        // Fade-out: at age 3000 ms, out is 0.5; the slide-in above uses ease-out 1-(1-t)², so at
        // 110 ms t=0.5 gives 0.75.
        float out = age > 2500 ? 1f - (age - 2500) / 1000f : 1f;
        // Both factors multiply into alpha; for example, in=0.75 and out=0.5 give 95.
        int alpha = Mth.m_14045_((int) (in * out * 255), 0, 255);
        // Below 8 the panel is nearly invisible, so nothing is drawn.
        if (alpha < 8) return;

        int color = s.m_128451_("Color") & 0xFFFFFF;
        float p = s.m_128457_("P");
        // Moves 15% of the remaining gap per frame; going from 0.2 toward 0.6, the next frame
        // shows 0.26.
        shownP = shownP < 0 ? p : shownP + (p - shownP) * 0.15f;

        int w = 200, h = 30;
        int x = (screenWidth - w) / 2;
        // At in=0 the card sits at y=-17, mostly off-screen, and it reaches y=3 once the slide
        // finishes.
        int y = 3 - Math.round((1f - in) * 20); // slide down

        // ── Milestone pulse ───────────────────────────────────────────────
        long milestoneAge = now - milestoneMs;
        // A milestone within the last 3 s drives both the flashing border and the toast at the
        // end.
        boolean pulse = milestoneAge < 3000;
        // While pulsing, the border oscillates between the form colour and white; otherwise it
        // uses the form colour at 70% of alpha.
        int borderColor = pulse
                ? GalaxyColors.lerpArgb(
                        (alpha << 24) | color, (alpha << 24) | 0xFFFFFF,
                        0.5f + 0.5f * Mth.m_14031_(milestoneAge / 90f))
                : (Mth.m_14045_((int) (alpha * 0.7f), 0, 255) << 24) | color;
        GalaxyUi.card(g, x, y, w, h, (Mth.m_14045_((int) (alpha * 0.78f), 0, 255) << 24) | 0x0A0A14, borderColor);
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, (alpha << 24) | color); // colored accent stripe

        // ── Line 1 ────────────────────────────────────────────────────────
        Component name = ProgressClient.text(s, "Name");
        Component header = Component.m_264568_("evsatec.perfection.hud.title", "PERFECTION")
                .m_130946_(" \u00b7 ").m_7220_(name);
        String pctText = ProgressClient.pct(p) + "%";
        int pw = font.m_92895_(pctText);
        // The header is clipped to leave room for the right-aligned percentage plus margins.
        GalaxyUi.clipped(g, GalaxyUi.bold(header),
                x + 7, y + 3, w - 16 - pw, (alpha << 24) | 0xFFFFFF);
        g.m_280056_(font, pctText, x + w - 6 - pw, y + 3,
                (alpha << 24) | (p >= 0.999f ? 0x7CFC72 : color), true);
        int ep = s.m_128451_("Ep");
        if (ep > 0) {
            Component instinctTag = Component.m_264642_("evsatec.instinct.hud.episode", "INSTINCT %s s", ep);
            // The tag text is drawn at 0.75 scale, so its width is measured scaled, then 6 px of
            // padding is added.
            int tagWidth = Math.round(font.m_92852_(instinctTag) * 0.75f) + 6;
            GalaxyUi.card(g, x + w - tagWidth, y - 1 + h, tagWidth, 10,
                    (Mth.m_14045_((int) (alpha * 0.85f), 0, 255) << 24) | 0x1A2230,
                    (alpha << 24) | 0xDCE6FF);
            // Push and pop keep the translate and scale from affecting later draws.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + w - tagWidth + 3, y + h + 1, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280614_(font, instinctTag, 0, 0, (alpha << 24) | 0xDCE6FF, true);
            g.m_280168_().m_85849_();
        }

        // ── Line 2: progress bar ──────────────────────────────────────────
        int bx = x + 7, by = y + 13, bw = w - 14, bh = 5;
        g.m_280509_(bx, by, bx + bw, by + bh, Mth.m_14045_((int) (alpha * 0.8f), 0, 255) << 24);
        // Uses the eased shownP clamped to 0..1; with bw=186, a shownP of 0.5 fills 93 px.
        int fill = Math.round(bw * Mth.m_14036_(shownP, 0f, 1f));
        if (fill > 0) {
            // The gradient runs from the form colour darkened 35% toward black to the full colour.
            GalaxyUi.hGradient(g, bx, by, bx + fill, by + bh,
                    (alpha << 24) | (GalaxyColors.lerpArgb(0xFF000000 | color, 0xFF000000, 0.35f) & 0xFFFFFF),
                    (alpha << 24) | color);
        }
        // 25/50/75 % tick marks.
        for (int q = 1; q < 4; q++) {
            // Integer division: with bw=186, the ticks land at offsets 46, 93 and 139.
            int tx = bx + bw * q / 4;
            g.m_280509_(tx, by, tx + 1, by + bh, Mth.m_14045_((int) (alpha * 0.45f), 0, 255) << 24 | 0xFFFFFF);
        }

        // ── Line 3: status ────────────────────────────────────────────────
        Component status;
        // Status priority: missing mastery first, then perfected, then daily progress.
        if (!s.m_128471_("MasteryOk")) {
            // MinMastery is divided by 100 so pct receives the same fraction scale as P.
            status = Component.m_264642_("evsatec.perfection.hud.mastery",
                    "Needs %s%% mastery in this form to start",
                    ProgressClient.pct(s.m_128457_("MinMastery") / 100f));
        } else if (p >= 0.999f) {
            status = Component.m_264642_("evsatec.perfection.hud.done", "Perfected \u00b7 +%s%% power",
                    ProgressClient.pct(s.m_128457_("Max")));
        } else {
            float today = s.m_128457_("Today");
            int cap = s.m_128451_("Cap");
            // Today and Cap are in seconds (shown as minutes); being within half a second of Cap
            // already counts as full, for example 1199.6 of 1200.
            boolean capped = today >= cap - 0.5f;
            Component todayPart = capped
                    ? Component.m_264568_("evsatec.perfection.hud.today_full", "today \u2714 come back tomorrow")
                    : Component.m_264642_("evsatec.perfection.hud.today", "today %s/%s min",
                            (int) (today / 60f), cap / 60);
            // An uncapped day counts the day in progress, never exceeding Days; Full=3 uncapped
            // shows day 4.
            int daysShown = Math.min(s.m_128451_("Days"),
                    s.m_128451_("Full") + (capped ? 0 : 1));
            status = Component.m_264642_("evsatec.perfection.hud.line",
                    "+%s%% power \u00b7 %s \u00b7 day %s/%s",
                    ProgressClient.pct(s.m_128457_("Now")), todayPart,
                    daysShown, s.m_128451_("Days"));
        }
        // A brighter colour while training time is counting.
        int statusColor = s.m_128471_("Counting") ? 0xE6E6F0 : 0x9AA4B8;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 7, y + 21, 0);
        g.m_280168_().m_85841_(0.8f, 0.8f, 1f);
        // The clip width is divided by 0.8 because drawing happens under 0.8 scale: (200-44)/0.8
        // gives 195 units.
        GalaxyUi.clipped(g, status, 0, 0, Math.round((w - 14 - 30) / 0.8f),
                (alpha << 24) | statusColor);
        g.m_280168_().m_85849_();

        // Streak counter on the right.
        int streak = s.m_128451_("Streak");
        if (streak > 0) {
            Component st = Component.m_237113_("x" + streak).m_130938_(sty -> sty.m_131136_(true));
            g.m_280168_().m_85836_();
            // Offset by the scaled width so the streak's right edge sits 6 px inside the card.
            g.m_280168_().m_252880_(x + w - 6 - font.m_92852_(st) * 0.8f, y + 21, 0);
            g.m_280168_().m_85841_(0.8f, 0.8f, 1f);
            g.m_280614_(font, st, 0, 0, (alpha << 24) | 0xFFB84D, true);
            g.m_280168_().m_85849_();
        }

        // Hint when training isn't counting although mastery, progress and today's cap would allow it.
        if (!s.m_128471_("Counting") && s.m_128471_("MasteryOk")
                && p < 0.999f
                && s.m_128457_("Today") < s.m_128451_("Cap") - 0.5f) {
            Component hint = Component.m_264568_("evsatec.perfection.hud.idle",
                    "Fight in this form to train it");
            int hw = font.m_92852_(hint);
            g.m_280168_().m_85836_();
            // Centred on the screen by the hint's width at 0.75 scale, just below the card.
            g.m_280168_().m_252880_((screenWidth - hw * 0.75f) / 2f, y + h + 2, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280614_(font, hint, 0, 0,
                    (Mth.m_14045_((int) (alpha * 0.85f), 0, 255) << 24) | 0xFFD54A, true);
            g.m_280168_().m_85849_();
        }

        // ── Milestone toast ────────────────────────────────────────────────────────────
        if (pulse) {
            // Over 3 s, t runs from 0 to 1: the toast fades linearly, grows from 1.6× to 2.2×, and
            // drifts down 6 px.
            float t = milestoneAge / 3000f;
            int ma = Mth.m_14045_((int) ((1f - t) * 255), 0, 255);
            if (ma > 8) {
                // Values of 100 or more show the perfected word instead of a percentage.
                Component big = milestonePct >= 100
                        ? Component.m_264568_("evsatec.perfection.hud.perfected", "PERFECTED!")
                        : Component.m_237113_(milestonePct + "%");
                float scale = 1.6f + t * 0.6f;
                int bw2 = font.m_92852_(big);
                g.m_280168_().m_85836_();
                // Centred horizontally using the text width times the current scale.
                g.m_280168_().m_252880_(screenWidth / 2f - bw2 * scale / 2f, y + h + 10 + t * 6f, 0);
                g.m_280168_().m_85841_(scale, scale, 1f);
                g.m_280614_(font, GalaxyUi.bold(big), 0, 0, (ma << 24) | milestoneColor, true);
                g.m_280168_().m_85849_();
            }
        }
    };

    /**
     * A compact instinct meter, drawn when no fresh perfection state is shown; the cooldown
     * is shown while resting and a pulsing border announces a full meter.
     */
    private static void renderInstinct(GuiGraphics g, int screenWidth, Minecraft mc) {
        // Reads the field once so a concurrent clear cannot null it mid-draw.
        CompoundTag is = instinct;
        if (is == null) return;
        long now = System.currentTimeMillis();
        long age = now - instinctMs;
        // Expires 3.5 s after the last update, matching the perfection panel.
        if (age > 3500) {
            instinct = null;
            return;
        }
        float meter = is.m_128457_("M");
        int cd = is.m_128451_("Cd");
        // An empty meter with no cooldown draws nothing.
        if (meter <= 0 && cd <= 0) return; // nothing worth painting
        Font font = mc.f_91062_;

        float out = age > 2500 ? 1f - (age - 2500) / 1000f : 1f;
        int alpha = Mth.m_14045_((int) (255 * out), 0, 255);
        if (alpha < 8) return;

        // Eases 20% of the gap per frame toward the received meter value.
        shownMeter += (meter - shownMeter) * 0.2f;
        int w = 150, h = 18;
        int x = (screenWidth - w) / 2;
        int y = 3;

        // The 99.5 threshold matches the point where the rounded label first reads 100%.
        boolean ready = meter >= 99.5f;
        long t = System.currentTimeMillis();
        int accent = 0xDCE6FF; // silver-blue
        // A full meter pulses the border between silver-blue and white; otherwise the border is
        // accent at 60% alpha.
        int border = ready
                ? GalaxyColors.lerpArgb(
                        (alpha << 24) | accent, (alpha << 24) | 0xFFFFFF,
                        0.5f + 0.5f * (float) Math.sin(t / 80.0))
                : Mth.m_14045_((int) (alpha * 0.6f), 0, 255) << 24 | accent;
        GalaxyUi.card(g, x, y, w, h, (Mth.m_14045_((int) (alpha * 0.75f), 0, 255) << 24) | 0x0A0C14, border);

        Component head = cd > 0
                ? Component.m_264642_("evsatec.instinct.hud.cooldown", "INSTINCT \u00b7 resting %s s", cd)
                : Component.m_264568_("evsatec.instinct.hud.title", "INSTINCT");
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 5, y + 2, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280614_(font, GalaxyUi.bold(head), 0, 0, (alpha << 24) | accent, true);
        g.m_280168_().m_85849_();

        String pct = Math.round(meter) + "%";
        g.m_280168_().m_85836_();
        // Right-aligns the percentage 5 px from the card edge using its scaled width.
        g.m_280168_().m_252880_(x + w - 5 - font.m_92895_(pct) * 0.75f, y + 2, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(font, pct, 0, 0, (alpha << 24) | (ready ? 0xFFFFFF : accent), true);
        g.m_280168_().m_85849_();

        int bx = x + 5, by = y + 11, bw = w - 10, bh = 4;
        g.m_280509_(bx, by, bx + bw, by + bh, Mth.m_14045_((int) (alpha * 0.8f), 0, 255) << 24);
        // The meter is on a 0..100 scale, so it is divided by 100 before clamping to a fill
        // fraction.
        int fill = Math.round(bw * Mth.m_14036_(shownMeter / 100f, 0f, 1f));
        if (fill > 0) {
            GalaxyUi.hGradient(g, bx, by, bx + fill, by + bh,
                    (alpha << 24) | 0x7FA8FF, (alpha << 24) | accent);
        }
    }
}
