/*
 * Plays a crate-opening animation on the client from a server packet and tells the server once it
 * has been seen. The constructor builds one symbol strip and one burst effect per reel; after
 * that, each frame works from the milliseconds since startMs. It sets the letterbox transform,
 * fires any sounds that are due, and draws the title, intro, reels, reward cards and hint in a
 * fixed 480×270 art space. A click or key moves startMs back so that the clock lands on the next
 * phase boundary. Closing the screen, being removed, or running past the total time all lead to
 * notifyServer, which sends the skip packet at most once.
 */
package com.evsatec.client.crates;

import com.evsatec.client.hub.RadarArt;
import com.evsatec.client.translate.ServerText;
import com.evsatec.crates.CrateAnimS2C;
import com.evsatec.crates.CrateNetwork;
import com.evsatec.crates.CrateSkipC2S;
import com.evsatec.crates.CrateTiming;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The crate opening animation: slot reels that stop one at a time, then a
 * reveal of every reward. Timing comes from {@link CrateTiming}. Clicking or
 * pressing Space/Enter fast-forwards to the next phase
 * (stops → rewards → collected).
 */
public final class CrateAnimScreen extends Screen {

    /**
     * Size of the art space. Drawing is done in these units and then scaled uniformly into the
     * window by the transform computed each frame.
     */
    static final float DW = 480f, DH = 270f;

    private static final int DARK = 0xFF05070D;
    private static final int GOLD = 0xFFFFD54A;

    /**
     * Packet contents: title, colour, icon, symbol table, winner indices, seed, speed and sound
     * ids. The screen only reads it.
     */
    private final CrateAnimS2C data;
    private final int count;
    private final boolean tension;
    private final double speed;
    /**
     * One symbol-index strip per reel, built once from the seed, so every frame shows the same
     * reel contents.
     */
    private final int[][] strips;
    private final CrateBurst[] bursts;

    /**
     * Start of the animation clock. press() rewrites it to jump ahead, so use now() for elapsed
     * time and never compare raw timestamps against it.
     */
    private long startMs;
    /**
     * Last whole cell each reel ticked on, so a tick sound plays once per cell. It starts at 0, so
     * cell 0 never ticks.
     */
    private final int[] lastCell;
    /**
     * One-way latches per reel and per reward card. They keep stop and reveal sounds from
     * repeating, and press() sets them to silence the sounds it skips past.
     */
    private final boolean[] stopped, revealed;

    /**
     * One-shot flags for the ignition sound and the detonation sound.
     */
    private boolean started, boomed;
    /**
     * Wall-clock times, not animation time, used to space out tick sounds and heartbeats.
     */
    private long lastTickSound, lastBeat;
    /**
     * Wall-clock time of the last big reveal. The initial value lies far in the past, so no shake
     * or flash shows until a big reward appears.
     */
    private long flashAt = -10_000L;
    private int flashColor = 0xFFFFFF;
    private boolean finished;

    /**
     * Letterbox transform from art space to screen pixels, recomputed every frame and also used by
     * sx and sy.
     */
    private float scale = 1f, ox, oy;

    public CrateAnimScreen(CrateAnimS2C data) {
        super(data.title);
        this.data = data;
        // The code indexes winners up to count - 1, so count must be at least 1 and no larger than
        // the number of winners.
        this.count = CrateTiming.count(data.winners.length);
        this.speed = CrateTiming.speed(data.speed);
        // Tension mode depends only on whether the last shown winner is a big symbol. It changes
        // the reel timing and the behaviour of the final reel.
        this.tension = data.symbols.get(data.winners[count - 1]).big();

        // The strip builder gets the table odds plus the rarest big symbol.
        int n = data.symbols.size();
        // best ends up as the big symbol with the lowest chance; a tie keeps the earlier index. It
        // stays -1 when the table has no big symbol.
        float[] chances = new float[n];
        int best = -1;
        for (int i = 0; i < n; i++) {
            CrateAnimS2C.Symbol s = data.symbols.get(i);
            chances[i] = s.chance();
            if (s.big() && (best < 0 || s.chance() < data.symbols.get(best).chance())) best = i;
        }
        strips = new int[count][];
        bursts = new CrateBurst[count];
        for (int j = 0; j < count; j++) {
            strips[j] = CrateTiming.strip(data.seed, j, count, tension, n, chances, data.winners[j], best);
            CrateAnimS2C.Symbol s = data.symbols.get(data.winners[j]);
            // Each burst gets its own seed (the base seed plus 101 per reel), so bursts differ
            // from each other but repeat the same way on every frame.
            bursts[j] = new CrateBurst(data.seed + 101L * j, s.color(), s.big());
        }
        lastCell = new int[count];
        stopped = new boolean[count];
        revealed = new boolean[count];
        // The clock starts at construction, not when the screen is first drawn.
        startMs = Util.m_137550_();
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running instead of pausing while the animation is open.
        return false;
    }

    /**
     * Milliseconds since startMs. All timing helpers below compare against this value.
     */
    private long now() {
        return Util.m_137550_() - startMs;
    }

    private long stopAt(int j) {
        return CrateTiming.stopAt(j, count, tension, speed);
    }

    private long revealStart() {
        return CrateTiming.revealStart(count, tension, speed);
    }

    private long revealAt(int i) {
        return CrateTiming.revealAt(i, count, tension, speed);
    }

    private long holdStart() {
        return CrateTiming.holdStart(count, tension, speed);
    }

    private long total() {
        return CrateTiming.total(count, tension, speed);
    }

    private CrateAnimS2C.Symbol winner(int i) {
        return data.symbols.get(data.winners[i]);
    }

    // ---- render ----

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Once the clock passes the total time, the frame closes the screen instead of drawing.
        long t = now();
        long total = total();
        if (t >= total) {
            finish();
            return;
        }

        // Fit the art space without stretching and centre the leftover space. For example, a
        // 640×480 window gives min(1.333, 1.778) = 1.333, so ox = 0 and oy = (480 − 360) / 2 = 60.
        scale = Math.min(this.f_96543_ / DW, this.f_96544_ / DH);
        ox = (this.f_96543_ - DW * scale) / 2f;
        oy = (this.f_96544_ - DH * scale) / 2f;

        sounds(t);

        long revealStart = revealStart();
        long holdStart = holdStart();
        // Fade-out factor for the last 300 ms. With 150 ms left, out = 0.5.
        float out = t > total - 300 ? CrateArt.clamp01((total - t) / 300f) : 1f;

        float dim = CrateArt.easeOut(t / 350f) * out;
        int tint = 0xFF000000 | data.color;
        // Dim the whole window, then add tinted gradients over the top and bottom thirds that fade
        // to transparent toward the middle.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, CrateArt.fade(DARK, 0.86f * dim));
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_ / 3,
                CrateArt.fade(tint, 0.20f * dim), tint & 0xFFFFFF);
        g.m_280024_(0, this.f_96544_ - this.f_96544_ / 3, this.f_96543_, this.f_96544_,
                tint & 0xFFFFFF, CrateArt.fade(tint, 0.26f * dim));

        // Art space (480×270): decaying shake after a flash, and a shrink-away
        // while the screen fades out.
        long sinceFlash = Util.m_137550_() - flashAt;
        // Shake falls off quadratically over 450 ms from 5 art units. At 225 ms after a flash it
        // is 5 × 0.5² = 1.25.
        float shake = sinceFlash < 450 && sinceFlash >= 0
                ? 5f * (1f - sinceFlash / 450f) * (1f - sinceFlash / 450f) : 0f;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // Translate first, then scale, so that art coordinates times scale plus the offset give
        // screen pixels. The shake is added to that offset.
        pose.m_252880_(ox + Mth.m_14031_(sinceFlash * 0.09f) * shake,
                oy + Mth.m_14089_(sinceFlash * 0.13f) * shake, 0f);
        pose.m_85841_(scale, scale, 1f);
        // During the fade-out, shrink about the bottom centre, down to 55%, and sink by up to 30
        // units. Translating to the anchor, scaling and translating back keeps the bottom edge in
        // place.
        if (out < 1f) {
            float s = 0.55f + 0.45f * CrateArt.smooth(out);
            pose.m_252880_(DW / 2f, DH, 0f);
            pose.m_85841_(s, s, 1f);
            pose.m_252880_(-DW / 2f, -DH + (1f - out) * 30f, 0f);
        }

        // Phase windows overlap on purpose. The intro runs until 1160 ms, the reels fade in from
        // 760 ms and stay until 320 ms after the reveal starts, and the rewards begin at
        // revealStart.
        title(g, t);
        if (t < 1160) intro(g, t);
        if (t >= 760 && t < revealStart + 320) reels(g, t, revealStart);
        if (t >= revealStart) rewards(g, t, holdStart, total);
        hint(g, t, revealStart, holdStart, out);

        pose.m_85849_();

        // white-out + flash drawn on top of everything
        pose.m_85836_();
        // Raising z to 400 puts the white-out and the reveal flash above every item and strip
        // drawn earlier.
        pose.m_252880_(0f, 0f, 400f);
        if (t >= 900 && t < 1220) {
            // Quadratic fade of the post-detonation white over 320 ms, starting at 60% opacity.
            float q = (t - 900L) / 320f;
            g.m_280509_(0, 0, this.f_96543_, this.f_96544_, CrateArt.fade(0xFFFFFFFF, 0.6f * (1f - q) * (1f - q)));
        }
        if (sinceFlash >= 0 && sinceFlash < 420) {
            float q = sinceFlash / 420f;
            g.m_280509_(0, 0, this.f_96543_, this.f_96544_, CrateArt.fade(0xFF000000 | flashColor, 0.5f * (1f - q) * (1f - q)));
        }
        pose.m_85849_();
    }

    // ---- headline ----

    private void title(GuiGraphics g, long t) {
        float in = CrateArt.clamp01(t / 420f);
        // Skips the near-invisible first frames of the pop-in.
        if (in <= 0.02f) return;
        float sc = 1.5f * RadarArt.pop(in);
        text(g, local(data.title), DW / 2f, 15f - 6f * (1f - CrateArt.easeOut(in)), sc, CrateArt.fade(0xFFFFFFFF, in), true);

        int c = 0xFF000000 | data.color;
        // The underline grows out from the centre, up to 110 units on each side. Both halves are
        // brightest at the centre and fade toward their ends.
        float w = 110f * CrateArt.easeOut(in);
        CrateArt.hGrad(g, DW / 2f - w, 31f, DW / 2f, 32f, c & 0xFFFFFF, CrateArt.fade(c, in));
        CrateArt.hGrad(g, DW / 2f, 31f, DW / 2f + w, 32f, CrateArt.fade(c, in), c & 0xFFFFFF);
    }

    // ---- pre-reel ceremony ----

    private void intro(GuiGraphics g, long t) {
        float cx = DW / 2f, cy = 141f;
        int c = 0xFF000000 | data.color;
        // Up to 900 ms the case charges up. From 900 to 1160 ms the burst rings expand, which uses
        // all of the remaining intro time.
        if (t < 900) {
            float p = t / 900f;
            // colour charging up: ever-fatter rays and widening glow, faster spin
            CrateArt.rays(g, cx, cy, 12f, 60f + p * 95f, 14, t * 0.004f * (1f + 3f * p), 0.09f,
                    CrateArt.fade(c, 0.6f * p));
            RadarArt.glow(g, cx, cy, 34f + p * 52f, CrateArt.fade(c, 0.6f * p), c & 0xFFFFFF);
            // rings converging on the case
            for (int i = 0; i < 3; i++) {
                // Three rings, each a third of a cycle apart, shrink from radius 96 to 22 every
                // 320 ms and brighten as they close in.
                float q = (t / 320f + i / 3f) % 1f;
                RadarArt.ring(g, cx, cy, 96f - q * 74f, 1.5f, CrateArt.fade(c, q * 0.85f), 0, 0f);
            }
            // the case shakes harder and harder and grows
            float shake = p * p * 3.2f;
            float sc = 3f + 1.3f * p + 0.2f * Mth.m_14031_(t * 0.02f);
            item(g, data.icon, cx + Mth.m_14031_(t * 0.09f) * shake, cy + Mth.m_14089_(t * 0.11f) * shake, sc);
        } else {
            // the burst: a white detonation plus a colour ring sent to the wall
            float q = (t - 900L) / 260f;
            // q runs from 0 to 1 between 900 and 1160 ms, so both rings reach full size and vanish
            // just as the intro stops being drawn.
            RadarArt.ring(g, cx, cy, 24f + 250f * CrateArt.easeOut(q), 7f * (1f - q) + 0.5f, CrateArt.fade(0xFFFFFFFF, 1f - q), 0, 0f);
            RadarArt.ring(g, cx, cy, 14f + 170f * CrateArt.easeOut(q), 3f * (1f - q) + 0.5f, CrateArt.fade(c, 1f - q), 0, 0f);
        }
    }

    // ---- the reels ----

    private void reels(GuiGraphics g, long t, long revealStart) {
        float in = CrateArt.easeOut((t - 760L) / 300f);
        float gone = t > revealStart ? CrateArt.smooth((t - revealStart) / 320f) : 0f;
        float alpha = in * (1f - gone);
        if (alpha <= 0.02f) return;

        // Reel height comes from 134 units shared among the reels, clamped to 24–40. Three reels
        // give 40 (from 44.7), five give 26.8, and seven give 24 (from 19.1).
        float cell = Mth.m_14036_(134f / count, 24f, 40f);
        float gap = count > 4 ? 5f : 8f;
        float totalH = count * cell + (count - 1) * gap;
        float w = cell * 9f;
        float left = DW / 2f - w / 2f;
        // The reel block is centred on y = 145. It slides up 18 units while fading in and rises 26
        // units while fading out after the reveal starts.
        float top = 145f - totalH / 2f - gone * 26f + (1f - in) * 18f;

        for (int j = 0; j < count; j++) {
            strip(g, t, j, left, top + j * (cell + gap), w, cell, alpha);
        }

        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // The gold centre marker is drawn at z 260, above the strip end fades at z 250, so it
        // stays sharp over them.
        pose.m_252880_(0f, 0f, 260f);
        float cx = DW / 2f;
        int gold = CrateArt.fade(GOLD, alpha);
        CrateArt.rect(g, cx - 0.5f, top - 5f, cx + 0.5f, top + totalH + 5f, CrateArt.fade(GOLD, 0.55f * alpha));
        CrateArt.quad(g, cx - 4f, top - 9f, cx + 4f, top - 4f, gold, gold, gold & 0xFFFFFF, gold & 0xFFFFFF);
        CrateArt.quad(g, cx - 4f, top + totalH + 4f, cx + 4f, top + totalH + 9f, gold & 0xFFFFFF, gold & 0xFFFFFF, gold, gold);
        pose.m_85849_();
    }

    private void strip(GuiGraphics g, long t, int j, float left, float y, float w, float cell, float alpha) {
        long stop = stopAt(j);
        boolean done = t >= stop;
        // In tension mode only the last reel creeps. For its final 1200 ms before stopping it bobs
        // and its frame turns gold.
        boolean last = tension && j == count - 1;
        long brake = stop - 1200L;
        boolean creeping = last && t >= brake && !done;

        // reel position, plus the settle offset once stopped
        double shown = CrateTiming.position(t, j, count, tension, speed)
                + (done ? CrateTiming.settle(t - stop) : 0d);
        // The whole part of the position picks the centre cell and the fraction is the sub-cell
        // scroll. CrateTiming.at maps any index, including negative offsets, onto the strip.
        int center = (int) Math.floor(shown);
        float frac = (float) (shown - center);
        if (creeping) y += Mth.m_14031_(t * 0.07f) * 0.7f; // the held breath

        int tint = 0xFF000000 | data.color;
        CrateArt.rect(g, left - 3, y - 3, left + w + 3, y + cell + 3, CrateArt.fade(0xFF0A0E16, 0.85f * alpha));
        CrateArt.frame(g, left - 3, y - 3, left + w + 3, y + cell + 3, 1f,
                CrateArt.fade(creeping ? GOLD : tint, (creeping ? 0.9f : 0.45f) * alpha));

        // The clip takes screen pixels, so the strip bounds go through sx and sy. Eleven cells (d
        // from −5 to 5) cover the nine-cell window plus a scroll margin on each side.
        g.m_280588_(sx(left), sy(y - 2f), sx(left + w), sy(y + cell + 2f));
        for (int d = -5; d <= 5; d++) {
            CrateAnimS2C.Symbol s = data.symbols.get(CrateTiming.at(strips[j], center + d));
            float cx = left + w / 2f + (d - frac) * cell;
            // Nearness to the centre line: 1 at the centre, falling linearly to 0 one cell away.
            // With d − frac = 0.25, near is 0.75 and the item scale factor is 0.66 + 0.165.
            float near = CrateArt.clamp01(1f - Math.abs(d - frac));

            // tinted panel + item
            int rc = 0xFF000000 | s.color();
            CrateArt.rect(g, cx - cell / 2f + 1, y + 1, cx + cell / 2f - 1, y + cell - 1,
                    CrateArt.fade(rc, (0.10f + 0.14f * near) * alpha));
            CrateArt.rect(g, cx - cell / 2f + 2, y + cell - 3, cx + cell / 2f - 2, y + cell - 1,
                    CrateArt.fade(rc, 0.95f * alpha));
            item(g, s.icon(), cx, y + cell / 2f - 1, (cell / 16f) * (0.66f + 0.22f * near));
        }
        g.m_280618_();

        // fades over the strip ends
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(0f, 0f, 250f);
        int shade = CrateArt.fade(DARK, 0.92f * alpha);
        CrateArt.hGrad(g, left, y, left + cell * 2.2f, y + cell, shade, shade & 0xFFFFFF);
        CrateArt.hGrad(g, left + w - cell * 2.2f, y, left + w, y + cell, shade & 0xFFFFFF, shade);
        // While the reels fade, a dark overlay also covers the strip, because the items themselves
        // are drawn at full opacity.
        if (alpha < 1f) CrateArt.rect(g, left, y, left + w, y + cell, CrateArt.fade(DARK, 0.90f * (1f - alpha)));

        if (done) {
            int rc = 0xFF000000 | winner(j).color();
            // The stop flash decays quadratically over 480 ms from half opacity in the winner's
            // colour.
            float q = (t - stop) / 480f;
            if (q < 1f) // stop flash
                CrateArt.rect(g, left, y, left + w, y + cell, CrateArt.fade(rc, 0.5f * (1f - q) * (1f - q) * alpha));
            float cx = left + w / 2f;
            // held-symbol frame pulses
            float beat = 0.75f + 0.25f * Mth.m_14031_((t - stop) * 0.012f);
            CrateArt.frame(g, cx - cell / 2f, y, cx + cell / 2f, y + cell, 1.5f, CrateArt.fade(rc, beat * alpha));
        }
        pose.m_85849_();
    }

    // ---- the finale ----

    private void rewards(GuiGraphics g, long t, long holdStart, long total) {
        // Reward columns are up to 118 wide and together fit in 440 units. Five cards give 88-wide
        // columns.
        float colW = Math.min(118f, 440f / count);
        float size = count == 1 ? 1.35f : count <= 3 ? 1f : count == 4 ? 0.88f : 0.76f;
        // Centres the row of columns. With three cards, baseX = 240 − 118 = 122, so the cards sit
        // at 122, 240 and 358.
        float baseX = DW / 2f - colW * (count - 1) / 2f;
        float cy = 129f;

        for (int i = 0; i < count; i++) {
            long at = revealAt(i);
            // Each card gets its own local time (ms since its reveal). Cards not yet due are not
            // drawn.
            if (t >= at) card(g, t - at, i, baseX + i * colW, cy, colW, size);
        }

        // auto-collect countdown bar
        if (t >= holdStart && t < total - 300) {
            // The bar empties over 2400 ms from holdStart. The clamp keeps it from going negative
            // if the hold lasts longer than that.
            float left = 1f - (t - holdStart) / 2400f;
            CrateArt.rect(g, DW / 2f - 60, DH - 12, DW / 2f + 60, DH - 11, 0x30FFFFFF);
            CrateArt.rect(g, DW / 2f - 60, DH - 12, DW / 2f - 60 + 120f * CrateArt.clamp01(left), DH - 11,
                    CrateArt.fade(GOLD, 0.9f));
        }
    }

    private void card(GuiGraphics g, long ms, int i, float cx, float cy, float colW, float size) {
        CrateAnimS2C.Symbol s = winner(i);
        int c = 0xFF000000 | s.color();

        // pop: 0.15 → 1.12, then settle back to 1.0
        float p = CrateArt.clamp01(ms / 550f);
        float sc, rise;
        // Phase one uses the first 62% of 550 ms (about 341 ms). At ms = 170: p = 0.309, q =
        // 0.499, e = 0.749, so sc ≈ 0.877 and rise ≈ 3.5. Phase two eases sc from 1.12 down to
        // 1.0.
        if (p < 0.62f) {
            float q = p / 0.62f;
            float e = q * (2f - q); // easeOutQuad
            sc = 0.15f + 0.97f * e;
            rise = 14f - 14f * e;
        } else {
            sc = 1.12f - 0.12f * CrateArt.smooth((p - 0.62f) / 0.38f);
            rise = 0f;
        }
        // Opacity reaches full at 22% of the pop, which is 121 ms.
        float a = CrateArt.clamp01(p / 0.22f);
        float r = 30f * size;
        float y = cy + rise;

        // vertical light-ray from the top, behind everything
        if (s.big()) {
            float beam = a * (0.20f + 0.06f * Mth.m_14031_(ms * 0.006f));
            CrateArt.hGrad(g, cx - r * 0.9f, 0f, cx, DH, c & 0xFFFFFF, CrateArt.fade(c, beam));
            CrateArt.hGrad(g, cx, 0f, cx + r * 0.9f, DH, CrateArt.fade(c, beam), c & 0xFFFFFF);
        }

        // pop transform around the card centre, then streaks, glow and disc
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, y, 0f);
        pose.m_85841_(sc, sc, 1f);
        pose.m_252880_(-cx, -y, 0f);

        // Adding the card index to the spin angle keeps neighbouring cards from rotating in step.
        CrateArt.rays(g, cx, y, r * 0.35f, r * (s.big() ? 2.2f : 1.65f), s.big() ? 18 : 12,
                ms * 0.0012f + i, 0.10f, CrateArt.fade(c, 0.5f * a));
        RadarArt.glow(g, cx, y, r * 1.3f, CrateArt.fade(c, 0.6f * a), c & 0xFFFFFF);

        int disc = CrateArt.fade(0xFF0B0F18, 0.94f * a);
        RadarArt.glow(g, cx, y, r, disc, disc);
        RadarArt.glow(g, cx, y, r * 0.9f, CrateArt.fade(c, 0.22f * a), c & 0xFFFFFF);
        RadarArt.ring(g, cx, y, r, 2f, CrateArt.fade(c, a), 0, 0f);
        RadarArt.ring(g, cx, y, r + 4.5f, 1f, CrateArt.fade(c, 0.55f * a), 22, ms * 0.0011f);

        // idle float once landed + stack count
        float bob = Mth.m_14031_(ms / 420f) * 1.4f;
        item(g, s.icon(), cx, y + bob, 2.5f * size);
        if (s.icon().m_41613_() > 1) {
            pose.m_85836_();
            pose.m_252880_(0f, 0f, 220f);
            text(g, Component.m_237113_("x" + s.icon().m_41613_()),
                    cx + r * 0.58f, y + r * 0.44f, 0.85f * size, CrateArt.fade(0xFFFFFFFF, a), true);
            pose.m_85849_();
        }
        pose.m_85849_();

        // The burst rings are centred on cy, not the risen y, and are drawn outside the pop
        // transform, so they do not scale with the card.
        float rp = ms / 780f; // everyone gets a burst
        if (rp < 1f)
            RadarArt.ring(g, cx, cy, r * (0.4f + 2.3f * CrateArt.easeOut(rp)), 3f * (1f - rp) + 0.5f,
                    CrateArt.fade(c, (1f - rp) * (1f - rp) * 0.9f), 0, 0f);
        // big rewards get a second, slower, white blast
        float rp2 = (ms - 150L) / 900f;
        if (s.big() && rp2 > 0f && rp2 < 1f)
            RadarArt.ring(g, cx, cy, r * (0.4f + 3.4f * CrateArt.easeOut(rp2)), 2f * (1f - rp2) + 0.5f,
                    CrateArt.fade(0xFFFFFFFF, (1f - rp2) * 0.7f), 0, 0f);

        bursts[i].draw(g, ms, cx, cy, size);

        // name + rarity chip + percent, all inside the column
        Font f = this.f_96547_;
        Component name = local(s.name());
        float nameScale = 0.8f;
        float nw = f.m_92852_(name) * nameScale;
        // Shrinks long names to fit the column. A name 120 pixels wide in an 88-wide column gives
        // nw = 96 > 82, so the scale drops to 0.8 × 82 / 96 ≈ 0.683.
        if (nw > colW - 6f) nameScale *= (colW - 6f) / nw;
        float ty = cy + r + 10f;
        text(g, name, cx, ty, nameScale, CrateArt.fade(0xFFFFFFFF, a), true);

        // The emptiness test uses the raw server rarity, before it is localised. The chip text
        // takes the symbol colour without alpha.
        if (!s.rarity().getString().isEmpty()) {
            Component chip = local(s.rarity()).m_6881_()
                    .m_130938_(st -> st.m_178520_(s.color() & 0x00FFFFFF));
            float cw = f.m_92852_(chip) * 0.7f + 10f;
            CrateArt.rect(g, cx - cw / 2f, ty + 11, cx + cw / 2f, ty + 20, CrateArt.fade(c, 0.22f * a));
            CrateArt.frame(g, cx - cw / 2f, ty + 11, cx + cw / 2f, ty + 20, 0.6f, CrateArt.fade(c, 0.8f * a));
            text(g, chip, cx, ty + 13, 0.7f, CrateArt.fade(0xFFFFFFFF, a), false);
        }
        if (s.chance() > 0) {
            text(g, Component.m_237113_(percent(s.chance())), cx, ty + 24, 0.6f,
                    CrateArt.fade(0xFF9AA4B8, a), false);
        }
    }

    /**
     * Formats a drop chance: 10 % and up as a whole number, from 1 % one
     * decimal, below that two decimals.
     */
    static String percent(float chance) {
        // The chance is printed as a percentage number as given: 12.34 gives "12%", 2.5 gives
        // "2.5%" and 0.5 gives "0.50%". Locale.ROOT keeps the decimal point a dot.
        if (chance >= 10f) return String.format(Locale.ROOT, "%.0f%%", chance);
        if (chance >= 1f) return String.format(Locale.ROOT, "%.1f%%", chance);
        return String.format(Locale.ROOT, "%.2f%%", chance);
    }

    // ---- hints ----

    private void hint(GuiGraphics g, long t, long revealStart, long holdStart, float out) {
        // No hints are shown during the fade-out. The skip hint appears only after 1600 ms and
        // before the reveal; the collect prompt appears from holdStart.
        if (out < 1f) return;
        if (t >= holdStart) {
            float beat = 0.65f + 0.35f * Mth.m_14031_((t - holdStart) * 0.008f);
            text(g, Component.m_237115_("evsatec.crate.collect"), DW / 2f, DH - 26f, 0.9f,
                    CrateArt.fade(GOLD, beat), true);
        } else if (t > 1600 && t < revealStart) {
            text(g, Component.m_237115_("evsatec.crate.skip"), DW / 2f, DH - 16f, 0.6f, 0x70FFFFFF, false);
        }
    }

    // ---- helpers ----

    private void item(GuiGraphics g, ItemStack stack, float cx, float cy, float sc) {
        // Items are drawn as 16×16 at (−8, −8) after the translate, so (cx, cy) is the item's
        // centre and sc is its size in 16-unit steps.
        if (stack.m_41619_() || sc <= 0.01f) return;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, cy, 0f);
        pose.m_85841_(sc, sc, 1f);
        g.m_280480_(stack, -8, -8);
        pose.m_85849_();
    }

    /**
     * A server text swapped for its local copy, if the resolver has one. The
     * source's style is kept on the copy whenever the source carries any.
     */
    private static Component local(Component text) {
        Component out = ServerText.named(text);
        // Identity comparison: the resolver returns the same instance when it has no replacement.
        if (out == text) return text; // resolver had no copy — leave the source alone
        Style look = look(text);
        // The localised copy gets the source's look only when that look is not empty. Otherwise
        // the copy keeps its own style.
        return look.m_131179_() ? out : out.m_6881_().m_130948_(look);
    }

    /**
     * The effective look of a component: its own style if it has a colour,
     * otherwise the first non-empty style found among its siblings.
     */
    private static Style look(Component text) {
        // The search is depth-first. A style counts at the top level only if it sets a colour, but
        // a sibling's nonempty style is accepted even without a colour.
        if (text.m_7383_().m_131135_() != null) return text.m_7383_();
        for (Component part : text.m_7360_()) {
            Style st = look(part);
            if (!st.m_131179_()) return st;
        }
        return Style.f_131099_;
    }

    private void text(GuiGraphics g, Component text, float cx, float y, float sc, int argb, boolean shadow) {
        // Draws nothing when alpha is below 8 or the scale is tiny. Text is centred by measuring
        // its width at scale sc.
        if ((argb >>> 24 & 0xFF) < 8 || sc <= 0.01f) return;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx - this.f_96547_.m_92852_(text) * sc / 2f, y, 0f);
        pose.m_85841_(sc, sc, 1f);
        g.m_280614_(this.f_96547_, text, 0, 0, argb, shadow);
        pose.m_85849_();
    }

    /**
     * Maps art coordinates to screen pixels with the current frame's letterbox. The shake offset
     * is not included.
     */
    private int sx(float x) {
        return Math.round(ox + x * scale);
    }

    private int sy(float y) {
        return Math.round(oy + y * scale);
    }

    // ---- sounds ----

    private void sounds(long t) {
        // Called once per frame before drawing, so sounds follow the same clock that press() may
        // have shifted.
        if (!started) {
            started = true;
            play("minecraft:block.beacon.activate", 1.5f, 0.6f); // ignition
        }
        if (!boomed && t >= 860) {
            boomed = true;
            play("minecraft:entity.firework_rocket.blast", 0.8f, 0.8f); // detonation
            play("minecraft:block.ender_chest.open", 1.2f, 0.7f);
        }
        long real = Util.m_137550_();
        for (int j = 0; j < count; j++) {
            if (stopped[j]) continue;
            long stop = stopAt(j);
            int cells = CrateTiming.cells(j, tension, count);
            int cell = (int) Math.floor(CrateTiming.position(t, j, count, tension, speed));
            // A tick plays only when the reel enters a new cell below its cell count. The pitch
            // rises from 0.7 toward 1.8, so cell 30 of 60 plays at 1.25.
            if (cell != lastCell[j] && cell < cells) {
                lastCell[j] = cell;
                // ticks coalesce so a burst of reels never buzzes
                if (real - lastTickSound >= 45) {
                    lastTickSound = real;
                    play(data.tickSound, 0.7f + 1.1f * cell / cells, 0.4f);
                }
            }
            boolean last = tension && j == count - 1;
            // The heartbeat comes at most every 400 ms during the last reel's 1200 ms creep.
            if (last && t >= stop - 1200 && t < stop && real - lastBeat >= 400) {
                lastBeat = real;
                play("minecraft:block.note_block.basedrum", 0.6f, 1.0f); // creeping heartbeat
            }
            if (t >= stop) {
                // Latching stopped here stops this reel's ticks and heartbeats and makes the stop
                // clunk play once.
                stopped[j] = true;
                play(data.stopSound, 0.9f + 0.2f * j, 0.9f); // stop clunk, higher per reel
            }
        }
        for (int i = 0; i < count; i++) {
            // Reveals fire in index order as each reveal time passes, and the latch keeps each one
            // to a single firing.
            if (!revealed[i] && t >= revealAt(i)) {
                revealed[i] = true;
                reveal(i);
            }
        }
    }

    private void reveal(int i) {
        CrateAnimS2C.Symbol s = winner(i);
        play(s.sound(), s.pitch(), 0.9f); // the symbol's own sound at its pitch
        play("minecraft:entity.item.pickup", 0.8f + 0.2f * i, 0.6f); // the "collect" snap
        if (s.big()) {
            // A big reveal stamps the wall-clock flash time and colour that render uses for the
            // shake and the coloured flash.
            flashAt = Util.m_137550_();
            flashColor = s.color();
            play("minecraft:entity.firework_rocket.large_blast", 1f, 0.9f);
            play("minecraft:entity.firework_rocket.twinkle", 1f, 0.7f);
        }
    }

    /** Invalid ids are skipped quietly so a typo can never break an animation. */
    private static void play(String id, float pitch, float volume) {
        if (id == null || id.isEmpty()) return;
        // An unparsable id comes back as null and is ignored. Playback errors are also swallowed.
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl == null) return;
        try {
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119755_(
                            SoundEvent.m_262824_(rl), pitch, volume));
        } catch (RuntimeException ignored) {
        }
    }

    // ---- input: never skip, only fast-forward ----

    private void press() {
        long t = now();
        // The fade-out start. From there on input does nothing, so a press cannot cut the fade
        // short.
        long exitAt = total() - 300L;
        if (t >= exitAt) return;
        long to;
        if (t >= holdStart()) {
            // reveals are behind us — collect immediately
            to = exitAt;
            play("minecraft:entity.experience_orb.pickup", 1f, 0.7f);
        } else if (t >= revealStart()) {
            // lock every reward at once (the biggest gets the celebration)
            to = holdStart();
            // best is the first unrevealed card, replaced by any later big one, so the last
            // unrevealed big card wins. Only that card's reveal sounds and flash play.
            int best = -1;
            for (int i = 0; i < count; i++) {
                if (revealed[i]) continue;
                revealed[i] = true;
                if (best < 0 || winner(i).big()) best = i;
            }
            if (best >= 0) reveal(best);
        } else {
            // brake every reel at once
            to = revealStart();
            // Latching every reel and the detonation keeps the skipped stop clunks and the late
            // boom from firing all at once on the next frame. One shared clunk plays instead.
            for (int j = 0; j < count; j++) stopped[j] = true;
            boomed = true;
            play(data.stopSound, 1.2f, 0.9f);
        }
        // Moves the clock so that now() returns `to`. The next frame then draws the target phase
        // directly.
        startMs = Util.m_137550_() - to;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        press();
        // Every click is consumed, whatever the button or position.
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes for Space, Enter and keypad Enter. Other keys go to the default handling,
        // which includes Escape closing the screen.
        if (keyCode == 32 || keyCode == 257 || keyCode == 335) { // space / enter / kp-enter
            press();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // closing ends the animation and tells the server
        finish();
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        notifyServer();
    }

    private void finish() {
        notifyServer();
        // The screen is cleared only if this one is still current, so another screen opened
        // meanwhile is left alone.
        if (this.f_96541_ != null && this.f_96541_.f_91080_ == this) {
            this.f_96541_.m_91152_(null);
        }
    }

    /** Tell the server the client has seen the animation (idempotent). */
    private void notifyServer() {
        // The finished flag makes repeated calls from finish, onClose and removal send at most one
        // packet.
        if (finished) return;
        finished = true;
        try {
            // Sends only while a server connection exists. Send errors are swallowed so that
            // closing still completes.
            if (this.f_96541_ != null && this.f_96541_.m_91403_() != null) {
                CrateNetwork.sendToServer(new CrateSkipC2S());
            }
        } catch (RuntimeException ignored) {
        }
    }
}
