/*
 * Shows the state of a dungeon run on screen, based on the latest snapshot received from the
 * server. handle stores each snapshot in static fields and stamps the times when it first appeared
 * and when its state or phase changed. The overlay's render reads those fields every frame, drops
 * the snapshot if none has arrived in four seconds, and then draws either the centered preparing
 * card (state 0) or the top-right panel plus a timed banner. Every animation is computed from
 * those timestamps and the current clock time. An inactive snapshot or logging out clears the
 * snapshot and resets the change markers, so the next run replays its intro animations.
 */
package com.evsatec.client.dungeon;

import com.evsatec.client.buildings.BuildingScreen;
import com.evsatec.client.hub.RadarArt;
import com.evsatec.client.hub.RadarMenuScreen;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.dungeon.DungeonHudS2C;
import com.evsatec.util.GalaxyColors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Dungeon HUD: a top-right info panel (title, tier, timer, phase tracker, objective, lives), a
 * centered preparation card, and centered cleared / victory / defeat banners. Driven by the latest
 * cached {@link DungeonHudS2C} snapshot; all motion is eased off the system clock so it stays smooth
 * between packets. Hidden under F1 and dropped once no snapshot has arrived for four seconds.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class DungeonHud {
    /**
     * Adapts the overlay callback to render, dropping the gui argument and passing the screen size
     * and partial tick.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, pt, w, h) -> render(g, w, h, pt);

    /**
     * Phase i of the tracker uses GLYPHS[i]; any phase past the sixth falls back to a plain
     * bullet.
     */
    private static final String[] GLYPHS = {"⚔", "◆", "☠", "✦", "♛", "✪"};

    /**
     * Null means nothing to draw; it is cleared by inactive snapshots, logout, and the staleness
     * check in render.
     */
    @Nullable
    private static DungeonHudS2C data;
    /**
     * Time of the last snapshot, compared against a 4000 ms limit in render.
     */
    private static long receivedAt;
    /**
     * Start of the slide-in and fade-in animation, set only when a snapshot arrives while data is
     * null.
     */
    private static long shownAt;
    /**
     * -1 never matches a real state, so the first snapshot after a reset always counts as a change
     * and stamps stateAt.
     */
    private static byte lastState = -1;
    /**
     * Start time of the banner animation; the banner's age is measured from here.
     */
    private static long stateAt;
    /**
     * Same -1 marker role as lastState, but for the phase index; its change stamps phaseAt.
     */
    private static int lastPhase = -1;
    /**
     * Start time of the pop ring drawn on the current phase dot.
     */
    private static long phaseAt;

    private DungeonHud() {}

    /** Applies a fresh snapshot and records when the state or phase changed. */
    public static void handle(DungeonHudS2C msg) {
        long now = System.currentTimeMillis();
        // An inactive snapshot hides the HUD and resets both markers, so a later run replays its
        // slide-in, banner and pop animations.
        if (!msg.active) {
            data = null;
            lastState = -1;
            lastPhase = -1;
            return;
        }
        // The slide-in restarts only when the HUD was hidden before, including after render
        // dropped a stale snapshot.
        if (data == null) shownAt = now;
        if (msg.state != lastState) {
            // Switching into the preparing state closes an open dungeon building screen.
            if (msg.state == 0 && Minecraft.m_91087_().f_91080_ instanceof BuildingScreen bs
                    && "dungeon".equals(bs.viewType())) {
                Minecraft.m_91087_().m_91152_(null);
            }
            lastState = msg.state;
            stateAt = now;
        }
        if (msg.phase != lastPhase) {
            lastPhase = msg.phase;
            phaseAt = now;
        }
        data = msg;
        receivedAt = now;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cleared on logout so a snapshot from the old session is not drawn after joining again.
        data = null;
        lastState = -1;
        lastPhase = -1;
    }

    /** Vertical offset below the status-effect icons. */
    private static int topOffset(Minecraft mc) {
        // Each effect that passes the first check sets good or bad according to the second check,
        // reserving one row of space for each kind.
        boolean good = false;
        boolean bad = false;
        for (MobEffectInstance e : mc.f_91074_.m_21220_()) {
            if (!e.m_19575_()) continue;
            if (e.m_19544_().m_19486_()) good = true;
            else bad = true;
        }
        // Example: one effect of each kind gives 4 + 25 + 26 = 55 px; no effects gives 4.
        return 4 + (good ? 25 : 0) + (bad ? 26 : 0);
    }

    private static void render(GuiGraphics g, int width, int height, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        DungeonHudS2C d = data;
        // Nothing to draw without a snapshot or a local player, or with the GUI hidden.
        if (d == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        long now = System.currentTimeMillis();
        // Four seconds without a packet hides the HUD; clearing data also makes the next packet
        // replay the slide-in.
        if (now - receivedAt > 4000L) {
            data = null; // stale snapshot
            return;
        }
        // The elapsed fraction of a 350 ms window since shownAt, passed through RadarArt.ease;
        // panel and loading use it for alpha, and panel also uses it for the slide offset.
        float in = RadarArt.ease((now - shownAt) / 350f);
        // Forces full alpha onto the snapshot's RGB value; for example, 0x3366CC becomes
        // 0xFF3366CC, so a color sent without alpha still draws opaque.
        int accent = 0xFF000000 | (d.color & 0xFFFFFF);

        // State 0 shows only the preparing card; every other state gets the panel, and banner
        // itself decides whether a headline shows.
        if (d.state == 0) {
            loading(g, mc.f_91062_, d, width, height, accent, now, in);
            return;
        }
        panel(g, mc.f_91062_, d, width - 4, topOffset(mc), accent, now, in);
        banner(g, mc.f_91062_, d, width, height, accent, now);
    }

    /** Top-right info panel: title · tier · timer / phase tracker / objective + lives. */
    private static void panel(GuiGraphics g, Font font, DungeonHudS2C d, int right, int top, int accent, long now, float in) {
        int w = 204;
        // At in = 0 the panel sits 40 px to the right of its final spot; at in = 1 it rests with
        // its right edge at right.
        int x = right - w + Math.round((1f - in) * 40f); // slides in from the right
        int y = top;
        int h = 72;
        float a = in;
        // Frosted card with an accent band.
        GalaxyUi.card(g, x, y, w, h, GalaxyColors.fade(0xE00A0C14, a), GalaxyColors.fade(accent, 0.55f * a));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 15, GalaxyColors.fade(accent, 0.30f * a), GalaxyColors.fade(accent, 0f));
        RadarArt.brackets(g, x - 2, y - 2, w + 4, h + 4, 6, GalaxyColors.fade(accent, 0.7f * a));

        // Row 1 — title, tier chip, timer.
        g.m_280614_(font, Component.m_237113_("◈").m_130938_(s -> s.m_178520_(accent & 0xFFFFFF)), x + 5, y + 4, GalaxyColors.fade(0xFFFFFFFF, a), true);
        int tierW = 22;
        int clockW = 34;
        // The title gets 204 - 20 - 22 - 34 = 128 px, leaving room for the tier chip and the
        // clock.
        GalaxyUi.clipped(g, GalaxyUi.bold(d.title), x + 15, y + 4, w - 20 - tierW - clockW, GalaxyColors.fade(0xFFF2F2F7, a));
        // Tier chip x: x + 204 - 34 - 22 - 2 = x + 146, just left of the clock column.
        int tx = x + w - clockW - tierW - 2;
        GalaxyUi.card(g, tx, y + 3, tierW - 2, 10, GalaxyColors.fade(0xC0101418, a), GalaxyColors.fade(accent, 0.8f * a));
        RadarMenuScreen.small(g, Component.m_237113_("T" + d.tier), tx + 4, y + 5, 0.75f, GalaxyColors.fade(accent, a));
        if (d.seconds > 0) {
            // Example: 125 seconds formats as 2:05.
            String mm = String.format("%d:%02d", d.seconds / 60, d.seconds % 60);
            // Below 120 s while the state is 1, the clock alternates between two reds every 400
            // ms; otherwise it is grey.
            int col = d.seconds < 120 && d.state == 1 ? ((now / 400) % 2 == 0 ? 0xFFFF5A5A : 0xFFFFA0A0) : 0xFF8A8AA0;
            g.m_280056_(font, "⌛ " + mm, x + w - clockW + 1, y + 4, GalaxyColors.fade(col, a), true);
        }

        // Row 2 — phase tracker: dots joined by a line, current one pulses.
        int n = Math.max(1, d.phases.size());
        int sx = x + 14;
        int ex = x + w - 14;
        int cy = y + 28;
        // The track spans 176 px; with 5 phases each step is 44 px, and with one phase the divisor
        // is 1 so the lone dot sits at sx.
        float step = (ex - sx) / (float) Math.max(1, n - 1);
        RadarArt.line(g, sx, cy, ex, cy, 2f, GalaxyColors.fade(0x50FFFFFF, a), GalaxyColors.fade(0x50FFFFFF, a));
        // In state 3 the filled line runs to the last dot; otherwise it stops at the current
        // phase's dot.
        float done = d.state == 3 ? n - 1 : d.phase;
        RadarArt.line(g, sx, cy, sx + step * done, cy, 2f, GalaxyColors.fade(accent, a), GalaxyColors.fade(accent, a));
        for (int i = 0; i < n; i++) {
            float px = sx + step * i;
            // In state 3 every dot counts as past and none as current, so no pulse is drawn.
            boolean past = i < d.phase || d.state == 3;
            boolean cur = i == d.phase && d.state != 3;
            int c = past ? accent : cur ? 0xFFFFFFFF : 0xFF4A4A60;
            if (cur) {
                // A pulsing glow and a pop ring on the current phase.
                float pulse = 0.5f + 0.5f * (float) Math.sin(now / 180.0);
                RadarArt.glow(g, px, cy, 11f + pulse * 3f, GalaxyColors.fade(accent, 0.45f * a), GalaxyColors.fade(accent, 0f));
                // phaseAt changes whenever the phase index changes, so the ring replays its pop
                // for each new phase.
                float pop = RadarArt.pop((now - phaseAt) / 400f);
                RadarArt.ring(g, px, cy, 7.5f * pop, 1.5f, GalaxyColors.fade(accent, a), 0, 0f);
            }
            RadarArt.glow(g, px, cy, 6f, GalaxyColors.fade(past ? accent : 0xFF141824, a), GalaxyColors.fade(past ? accent : 0xFF141824, a));
            RadarArt.ring(g, px, cy, 6f, 1f, GalaxyColors.fade(c, a), 0, 0f);
            String glyph = i < GLYPHS.length ? GLYPHS[i] : "•";
            int gw = font.m_92895_(glyph);
            // Glyphs on filled past dots are drawn dark so they contrast with the accent fill.
            g.m_280056_(font, glyph, Math.round(px - gw / 2f), cy - 4, GalaxyColors.fade(past ? 0xFF0A0C14 : c, a), false);
        }

        // Row 3 — objective line + progress bar + lives.
        String phaseId = d.phases.isEmpty() ? "" : d.phases.get(Mth.m_14045_(d.phase, 0, d.phases.size() - 1));
        Component phaseName = Component.m_237115_("evsatec.dungeon.phase." + phaseId);
        // The arguments are phase + 1 capped at n, then n; for example, phase 6 of 5 shows 5 and
        // 5.
        RadarMenuScreen.small(g, Component.m_237110_("evsatec.dungeon.hud.phase", new Object[]{Math.min(d.phase + 1, n), n})
                .m_130946_(" · ").m_7220_(phaseName), x + 6, y + 39, 0.75f, GalaxyColors.fade(accent, a));
        GalaxyUi.clipped(g, d.objective, x + 6, y + 48, w - 12, GalaxyColors.fade(0xFFF2F2F7, a));
        // Bar + lives row.
        int barY = y + 59;
        // Lives take 8 px plus 7 px per icon, capped at 10 icons; with maxLives 3 the bar is 204 -
        // 12 - 29 = 163 px.
        int barW = w - 12 - (d.maxLives > 0 ? 8 + Math.min(10, d.maxLives) * 7 : 0);
        // The bar turns red in state 4, the same state that shows the failed banner.
        int c1 = d.state == 4 ? 0xFFFF5A5A : accent;
        GalaxyUi.bar(g, x + 6, barY, barW, 6, Mth.m_14036_(d.progress, 0f, 1f), GalaxyColors.fade(c1, a), GalaxyColors.fade(0xFFFFFFFF, a));
        if (d.maxLives > 0) {
            int lx = x + 6 + barW + 8;
            int shown = Math.min(10, d.maxLives);
            for (int i = 0; i < shown; i++) {
                // The first lives icons are filled and the remaining ones, up to maxLives, are
                // hollow.
                boolean on = i < d.lives;
                g.m_280056_(font, on ? "♦" : "◇", lx + i * 7, barY - 1, GalaxyColors.fade(on ? 0xFFFF5A6A : 0xFF5A5A70, a), true);
            }
        }
    }

    /** Centered "preparing" card shown before the run starts. */
    private static void loading(GuiGraphics g, Font font, DungeonHudS2C d, int width, int height, int accent, long now, float in) {
        // Up to 260 px wide, but at least 10 px from each edge on narrow screens.
        int w = Math.min(260, width - 20);
        int h = 58;
        int x = (width - w) / 2;
        int y = (int) (height * 0.62f);
        GalaxyUi.card(g, x, y, w, h, GalaxyColors.fade(0xE60A0C14, in), GalaxyColors.fade(accent, 0.7f * in));
        RadarArt.brackets(g, x - 3, y - 3, w + 6, h + 6, 8, GalaxyColors.fade(accent, in));
        // A spinning arc with a slower counter-rotating ring behind it.
        float spin = now / 300f;
        RadarArt.arc(g, x + 22, y + 22, 9f, 2f, spin, spin + 4.2f, GalaxyColors.fade(accent, in));
        RadarArt.ring(g, x + 22, y + 22, 13f, 1f, GalaxyColors.fade(accent, 0.30f * in), 6, -spin * 0.5f);
        GalaxyUi.clipped(g, GalaxyUi.bold(d.title), x + 42, y + 10, w - 50, GalaxyColors.fade(0xFFF2F2F7, in));
        RadarMenuScreen.small(g, d.objective, x + 42, y + 23, 0.8f, GalaxyColors.fade(0xFF8A8AA0, in));
        // Preparation progress as a bar and a percentage.
        int pct = Math.round(Mth.m_14036_(d.progress, 0f, 1f) * 100);
        GalaxyUi.bar(g, x + 10, y + 42, w - 50, 6, Mth.m_14036_(d.progress, 0f, 1f), GalaxyColors.fade(accent, in), GalaxyColors.fade(0xFFFFFFFF, in));
        g.m_280056_(font, pct + "%", x + w - 34, y + 41, GalaxyColors.fade(accent, in), true);
    }

    /** A brief centered banner for cleared / victory / defeat. */
    private static void banner(GuiGraphics g, Font font, DungeonHudS2C d, int width, int height, int accent, long now) {
        // Measured from the last state change, so each banner plays once and then disappears while
        // the state stays the same.
        long age = now - stateAt;
        Component text;
        int color;
        long life;
        switch (d.state) {
            case 2 -> {
                text = Component.m_237115_("evsatec.dungeon.hud.cleared");
                color = 0xFF7CFC72;
                life = 2600L;
            }
            case 3 -> {
                text = Component.m_237115_("evsatec.dungeon.hud.won");
                color = 0xFFFFD54A;
                life = 5000L;
            }
            case 4 -> {
                text = Component.m_237115_("evsatec.dungeon.hud.failed");
                color = 0xFFFF5A5A;
                life = 5000L;
            }
            default -> {
                return;
            }
        }
        if (age > life) return;
        float t = age / (float) life;
        // Fades in over the first 10% of its life and out over the last 20%; for a 2600 ms cleared
        // banner that is 260 ms in, full until 2080 ms, then fading out to 2600 ms.
        float alpha = t < 0.1f ? t / 0.1f : (t > 0.8f ? (1f - t) / 0.2f : 1f);
        // Scale is 1.6 plus 0.4 times one minus the eased fraction of the first 300 ms; after 300
        // ms that fraction stays at 1.
        float scale = 1.6f + 0.4f * (1f - RadarArt.ease(Math.min(1f, age / 300f)));
        int cy = (int) (height * 0.30f);
        int bandH = 26;
        // Dim band across the screen, edges fading to transparent.
        GalaxyUi.hGradient(g, 0, cy - bandH / 2, width / 2, cy + bandH / 2, GalaxyColors.fade(0x00000000, 0f), GalaxyColors.fade(0xC0000000, alpha));
        GalaxyUi.hGradient(g, width / 2, cy - bandH / 2, width, cy + bandH / 2, GalaxyColors.fade(0xC0000000, alpha), GalaxyColors.fade(0x00000000, 0f));
        // Thin lines along its top and bottom edges in the state color.
        GalaxyUi.hGradient(g, 0, cy - bandH / 2, width / 2, cy - bandH / 2 + 1, GalaxyColors.fade(color, 0f), GalaxyColors.fade(color, alpha));
        GalaxyUi.hGradient(g, width / 2, cy - bandH / 2, width, cy - bandH / 2 + 1, GalaxyColors.fade(color, alpha), GalaxyColors.fade(color, 0f));
        GalaxyUi.hGradient(g, 0, cy + bandH / 2 - 1, width / 2, cy + bandH / 2, GalaxyColors.fade(color, 0f), GalaxyColors.fade(color, alpha));
        GalaxyUi.hGradient(g, width / 2, cy + bandH / 2 - 1, width, cy + bandH / 2, GalaxyColors.fade(color, alpha), GalaxyColors.fade(color, 0f));
        // The headline, with a subtle scale-in.
        Component bold = GalaxyUi.bold(text);
        // The pose is pushed before translating and scaling and popped after drawing, so the scale
        // does not affect later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(width / 2f, cy - 4f * scale, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        int tw = font.m_92852_(bold);
        // Drawing at -tw/2 centers the headline on the translated origin, and the pose scale then
        // enlarges it around that center.
        g.m_280614_(font, bold, -tw / 2, 0, GalaxyColors.fade(color, alpha), true);
        g.m_280168_().m_85849_();
        // The cleared banner shows only the headline; won and failed banners also show the
        // objective below the band.
        if (d.state != 2) {
            int ow = font.m_92852_(d.objective);
            g.m_280614_(font, d.objective, (width - ow) / 2, cy + bandH / 2 + 4, GalaxyColors.fade(0xFFF2F2F7, alpha), true);
        }
    }
}
