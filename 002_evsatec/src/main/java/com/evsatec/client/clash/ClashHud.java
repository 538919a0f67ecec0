/*
 * Draws the whole clash overlay every frame from the current ClashSession and one wall-clock
 * reading, with no stored animation state beyond the session itself. render fetches the session
 * and draws nothing unless it is cinematic. It then derives a screen scale u and the time t since
 * the session started, and calls the intro, meter, prompt (mash or QTE), stamps and banner steps
 * in that order, later steps painting over earlier ones. Each step times itself from t or from
 * session timestamps and emits geometry through HudDraw batches bracketed by begin and end. begin
 * seeds the smoothed meter value and render calls smooth once per frame.
 */
package com.evsatec.client.clash;

import com.evsatec.client.ClashClient;
import com.evsatec.client.MashKeys;
import com.evsatec.client.masters.fx3d.Pal;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * All clash HUD drawing: a cinematic intro wipe, the center tug-of-war meter,
 * the QTE and mash prompts, feedback stamps and the result banner. Everything is
 * computed per-frame from client time - no assets.
 *
 * <p>Rendering goes through {@link HudDraw}, which emits coloured quads with
 * baked vertex colours. Sizes are scaled (clamped) with the screen by the
 * factor {@code u}.
 */
public final class ClashHud {

    /** The Forge overlay instance. */
    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, w, h) -> render(g, w, h);

    /** Colours shared across the HUD. */
    private static final int GOLD = 0xFFD34D, RED = 0xFF5A4E, WHITE = 0xFFFFFF;

    /**
     * Static-only holder; no instances are ever created.
     */
    private ClashHud() {}

    /** Initialises a fresh session for the animations. */
    public static void begin(ClashSession s) {
        s.meterShown = s.meterTarget; // start from wherever the tug-of-war stands
    }

    /**
     * Only delegates to HudDraw.end, the same call render's finally block makes after every frame.
     */
    public static void reset() {
        HudDraw.end();
    }

    // ------------------------------------------------------------- dispatch

    private static void render(GuiGraphics g, int w, int h) {
        ClashSession s = ClashClient.session();
        // Returning here opens no HudDraw batch, so no end call is needed on this path.
        if (s == null || !s.cinematic) return;

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        // All elements compare session timestamps against this single reading, so startMs,
        // strikeMs and the other timestamps must come from the same millisecond clock.
        long now = System.currentTimeMillis();
        s.smooth();

        // u is the smaller of width/480 and height/270, clamped to [0.7, 1.5]: 640x360 gives
        // 1.333, 1920x1080 gives 4 and clamps to 1.5, 320x180 gives 0.667 and clamps to 0.7.
        float u = Mth.m_14036_(Math.min(w / 480f, h / 270f), 0.7f, 1.5f);
        // t is negative while startMs lies in the future; intro returns early for that case and
        // the clamped fades below evaluate to 0.
        long t = now - s.startMs;
        // The on-screen elements fade out shortly after the strike lands
        // instead of vanishing in mid-slide.
        float hud = s.strikeMs >= 0 ? 1f - clamp((now - s.strikeMs - 450) / 300f) : 1f;
        // The hud factor stays 1 until a strike (strikeMs >= 0), then holds for 450 ms and falls
        // linearly to 0 over 300 ms, so 600 ms after the strike it is 0.5. The finally block
        // closes a batch left open by any step that throws.
        try {
            intro(g, font, s, w, h, u, t);
            // The meter fades in shortly after the intro starts.
            float meterA = clamp((t - 220) / 280f) * hud;
            // The meter fades in linearly from t = 220 to t = 500 ms (0.5 at t = 360), scaled by
            // hud, and is skipped entirely below 0.01.
            if (meterA > 0.01f) meter(g, font, s, w, h, u, now, meterA);

            // The prompt fades in from 450 to 700 ms and is forced to 0 once the session is
            // finished; the mash flag picks which prompt style is drawn.
            float promptA = clamp((t - 450) / 250f) * (s.finished ? 0f : 1f);
            if (promptA > 0.01f) {
                if (s.mash) mash(g, font, s, w, h, u, now, t, promptA);
                else qte(g, font, s, w, h, u, now, t, promptA);
            }
            // Stamps and banner have no fade factor here; each gates itself on its own timestamps.
            stamps(g, font, s, w, h, u, now);
            banner(g, font, s, w, h, u, now);
        } finally {
            HudDraw.end();
        }
    }

    // --------------------------------------------------------------- intro

    private static void intro(GuiGraphics g, Font font, ClashSession s, int w, int h, float u, long t) {
        // The intro lives only in its first 1400 ms: the slabs slide in over 220 ms (kin), hold,
        // then collapse between 950 and 1250 ms (kout).
        if (t > 1400 || t < 0) return;
        float cy = h * 0.34f;
        float kin = easeOutCubic(t / 220f);
        float kout = clamp((t - 950) / 300f);
        // The collapse uses a cubic ease-in, so at t = 1100 kout is 0.5, the ease is 0.125 and the
        // band is still 26u * 0.875 tall.
        float bandH = 26f * u * (1f - easeInCubic(kout));
        float skew = 10f * u;
        float half = w * 0.5f;

        // The two team-coloured slabs sweep in from the sides, each with a
        // bright rim, streaks riding their leading edges and a flash on impact.
        if (bandH > 0.5f) {
            HudDraw.begin(g, false);
            // lx is the inner end of the left slab and rx of the right one; both travel half +
            // skew, so at kin = 1 they meet at the screen centre.
            float lx = -skew + (half + skew) * kin, rx = w + skew - (half + skew) * kin;
            HudDraw.slant(-skew * 2, cy - bandH / 2, lx, cy + bandH / 2, skew, HudDraw.argb(0.85f, Pal.dark(s.myColor, 0.3f)));
            HudDraw.slant(rx, cy - bandH / 2, w + skew * 2, cy + bandH / 2, skew, HudDraw.argb(0.85f, Pal.dark(s.rivalColor, 0.3f)));
            float edge = Math.max(1f, 1.5f * u);
            // Rims are drawn only while the band is at least three rim heights tall; e = edge *
            // skew / bandH would otherwise grow large as the band collapses.
            if (bandH > edge * 3f) {
                float e = edge * skew / bandH; // offset mapping the rim onto the parallelogram
                HudDraw.slant(-skew + (-e), cy - bandH / 2, lx + skew - e, cy - bandH / 2 + edge, e, HudDraw.argb(0.9f, Pal.light(s.myColor, 0.5f)));
                HudDraw.slant(rx, cy + bandH / 2 - edge, w + skew * 2, cy + bandH / 2, e, HudDraw.argb(0.9f, Pal.light(s.rivalColor, 0.5f)));
            }
            HudDraw.end();
            // Streaks and the impact flash go in a second batch opened with true, the mode this
            // file also uses for glows, rings and streak layers.
            HudDraw.begin(g, true);
            // frame advances every 50 ms, so the hashed streak heights, lengths and offsets
            // re-roll at that rate and stay fixed within each 50 ms window.
            long frame = t / 50;
            for (int i = 0; i < 10; i++) {
                float yy = cy - bandH / 2 + bandH * (0.12f + 0.76f * hash(frame * 31 + i));
                float len = (30f + 60f * hash(frame * 17 + i)) * u;
                // Even indices ride the left slab, trailing behind lx and fading in toward its
                // edge; odd ones mirror this on the right.
                boolean left = (i & 1) == 0;
                float x0 = left ? lx - len - 20f * u * hash(i * 5 + frame) : rx + 20f * u * hash(i * 5 + frame);
                HudDraw.hgrad(x0, yy, x0 + len, yy + Math.max(1f, u),
                        HudDraw.argb(left ? 0f : 0.35f, WHITE), HudDraw.argb(left ? 0.35f : 0f, WHITE));
            }
            // The flash lasts from 140 to 460 ms: f runs 1 to 0, the radius grows from 70u to 98u
            // and the alpha falls as f squared.
            if (t > 140 && t < 460) {
                float f = 1f - (t - 140) / 320f;
                HudDraw.glow(half, cy, 70f * u * (1.4f - f * 0.4f), HudDraw.argb(0.85f * f * f, WHITE), 24);
            }
            HudDraw.end();
        }

        // The title stamp starts at 120 ms at 2.4 times base scale, settles to base with an
        // overshoot over 170 ms, shows white for its first 70 ms, then gold, and fades and grows
        // 12% with kout.
        if (t >= 120) {
            float tt = t - 120;
            float base = snap(3f * u);
            float in = easeOutBack(clamp(tt / 170f));
            float sc = base * (1f + 1.4f * (1f - in)) * (1f + 0.12f * kout);
            float a = clamp(tt / 60f) * (1f - kout);
            int col = tt < 70 ? WHITE : GOLD;
            HudDraw.text(g, font, Component.m_237115_("evsatec.clash.stamp"), half, cy, sc,
                    HudDraw.argb(a, col), HudDraw.argb(a, 0x1A0E00));
        }
    }

    // --------------------------------------------------------------- meter

    private static void meter(GuiGraphics g, Font font, ClashSession s, int w, int h, float u, long now, float alpha) {
        // bh is a top band of 11.5% of the screen height; the bar sits 7u below it and slides 8u
        // down into place as alpha rises from 0 to 1.
        float bh = h * 0.115f;
        float mw = Math.round(Math.min(w * 0.58f, 310f * u)), mh = Math.max(5f, Math.round(5.5f * u));
        float cx = w * 0.5f, left = cx - mw / 2, right = cx + mw / 2;
        float my = Math.round(bh + 7f * u - (1f - alpha) * 8f * u);
        // m is used as a signed position along the bar: -1 puts sx at the left end, +1 at the
        // right; with mw = 300 and m = 0.5, sx = cx + 75.
        float m = s.m();
        float sx = cx + m * mw / 2; // the indicator is the edge between the two halves
        // The pulse decays exponentially from 1 at the last beat: about 0.37 after 120 ms and
        // about 0.08 after 300 ms.
        float bp = (float) Math.exp(-(now - s.lastBeatMs) / 120.0); // heartbeat pulse

        int me = s.myColor, riv = s.rivalColor;
        // mix, halfway between both lightened team colours, tints the orb aura and the spike
        // tails.
        int mix = Pal.mix(Pal.light(me, 0.4f), Pal.light(riv, 0.4f), 0.5f);

        // Base pass - a dark slanted backing, the team-coloured halves and a bevel.
        float pad = 4f * u;
        HudDraw.begin(g, false);
        HudDraw.slant(left - pad - 3f * u, my - 3f * u, right + pad - 3f * u, my + mh + 3f * u, 3f * u, HudDraw.argb(0.62f * alpha, 0x05070C));
        HudDraw.hgrad(left, my, sx, my + mh, HudDraw.argb(0.95f * alpha, Pal.dark(me, 0.45f)), HudDraw.argb(alpha, Pal.light(me, 0.3f)));
        HudDraw.hgrad(sx, my, right, my + mh, HudDraw.argb(alpha, Pal.light(riv, 0.3f)), HudDraw.argb(0.95f * alpha, Pal.dark(riv, 0.45f)));
        HudDraw.rect(left, my, right, my + 1f, HudDraw.argb(0.35f * alpha, WHITE));                  // bevel top
        HudDraw.rect(left, my + mh - 1f, right, my + mh, HudDraw.argb(0.3f * alpha, 0));             // bevel bottom
        // Centre mark - a tiny triangle above the midline.
        HudDraw.tri(cx - 3f * u, my - 4.5f * u, HudDraw.argb(0.7f * alpha, WHITE),
                cx + 3f * u, my - 4.5f * u, HudDraw.argb(0.7f * alpha, WHITE),
                cx, my - 1f, HudDraw.argb(0.7f * alpha, WHITE));

        // Team colours as accent bars on the name plates, above the bar.
        float nameY = Math.round(Math.max(2f, bh * 0.5f - 4f));
        HudDraw.slant(left, nameY - 1f, left + 3f * u, nameY + 9f, 2f * u, HudDraw.argb(alpha, me));
        HudDraw.slant(right - 3f * u, nameY - 1f, right, nameY + 9f, 2f * u, HudDraw.argb(alpha, riv));
        HudDraw.end();

        // Energy pass - coloured streaks bleeding up and down out of the bar.
        HudDraw.begin(g, true);
        float gl = 5f * u;
        HudDraw.vgrad(left, my - gl, sx, my, HudDraw.argb(0f, me), HudDraw.argb(0.35f * alpha, me));
        HudDraw.vgrad(left, my + mh, sx, my + mh + gl, HudDraw.argb(0.35f * alpha, me), HudDraw.argb(0f, me));
        HudDraw.vgrad(sx, my - gl, right, my, HudDraw.argb(0f, riv), HudDraw.argb(0.35f * alpha, riv));
        HudDraw.vgrad(sx, my + mh, right, my + mh + gl, HudDraw.argb(0.35f * alpha, riv), HudDraw.argb(0f, riv));

        // Energy stripes scrolling toward the indicator on both halves.
        float spacing = 9f * u;
        // off cycles through [0, spacing) at 0.045u px per ms, which scrolls the stripes; each
        // loop stops at 40 stripes.
        float off = (float) ((now * 0.045 * u) % spacing);
        int n = 0;
        for (float x = left + off; x < sx - 1 && n < 40; x += spacing, n++) {
            // k is 0 at the outer bar end and 1 at the indicator, so stripes brighten toward it;
            // the max(1, ...) keeps the division finite when sx sits on that end.
            float k = (x - left) / Math.max(1f, sx - left);
            HudDraw.slant(x - 1.2f * u, my, x, my + mh, -1.5f * u,
                    HudDraw.argb(0.22f * alpha * (0.3f + 0.7f * k), WHITE));
        }
        n = 0;
        for (float x = right - off; x > sx + 1 && n < 40; x -= spacing, n++) {
            float k = (right - x) / Math.max(1f, right - sx);
            HudDraw.slant(x, my, x + 1.2f * u, my + mh, 1.5f * u,
                    HudDraw.argb(0.22f * alpha * (0.3f + 0.7f * k), WHITE));
        }

        // A pulsing rim above and below the bar when the meter nears either end.
        float danger = clamp((-m - 0.6f) / 0.4f), edge = clamp((m - 0.6f) / 0.4f);
        // beat oscillates between 0 and 1 with a period of about 440 ms (2 * pi * 70).
        float beat = 0.5f + 0.5f * (float) Math.sin(now / 70.0);
        if (danger > 0.01f || edge > 0.01f) {
            int ec = danger > edge ? RED : GOLD;
            float ea = Math.max(danger, edge) * (0.35f + 0.45f * beat) * alpha;
            HudDraw.rect(left - pad, my - 3f * u, right + pad, my - 2f * u, HudDraw.argb(ea, ec));
            HudDraw.rect(left - pad, my + mh + 2f * u, right + pad, my + mh + 3f * u, HudDraw.argb(ea, ec));
        }

        // The pulsing orb at the indicator.
        long frame = now / 50;
        // The orb jitters within ±1.2u horizontally and ±0.8u vertically, re-rolled every 50 ms.
        float px = sx + (hash(frame) - 0.5f) * 2.4f * u;
        float py = my + mh * 0.5f + (hash(frame + 7) - 0.5f) * 1.6f * u;
        // The orb radius swells with the heartbeat pulse and a slow sine, and is 1.4 times larger
        // once the session is finished.
        float sr = (8f + 3.5f * bp + 1.5f * (float) Math.sin(now / 90.0)) * u * (s.finished ? 1.4f : 1f);
        HudDraw.glow(px, py, sr * 2.3f, HudDraw.argb(0.45f * alpha, mix), 20);   // coloured aura
        HudDraw.glow(px, py, sr, HudDraw.argb(0.95f * alpha, WHITE), 20);        // white core
        for (int i = 0; i < 6; i++) {                                            // shatter spikes
            // Six spikes take evenly spaced slots, each shifted by up to 0.6 of a slot by the
            // hash, while the whole set rotates at 0.002 rad per ms.
            double ang = Math.PI * 2 * (i + hash(frame * 7 + i) * 0.6) / 6 + now * 0.002;
            float len = (7f + 11f * hash(frame * 13 + i)) * u * (1f + 0.5f * bp);
            HudDraw.ray(px, py, px + (float) Math.cos(ang) * len, py + (float) Math.sin(ang) * len,
                    2.2f * u, HudDraw.argb(0.9f * alpha, WHITE), HudDraw.argb(0, mix));
        }
        HudDraw.rect(sx - 0.75f * u, my - 4f * u, sx + 0.75f * u, my + mh + 4f * u, HudDraw.argb(0.9f * alpha, WHITE));
        HudDraw.end();

        // Names and the clock.
        int maxName = (int) (mw / 2 - 34 * u);
        // Each name gets half the bar minus 34u, which leaves the centre free for the clock.
        Component meName = trim(font, s.self, maxName), rivName = trim(font, s.opponent, maxName);
        HudDraw.label(g, font, meName, (int) (left + 6 * u), (int) nameY, -1, HudDraw.argb(alpha, Pal.light(me, 0.45f)));
        HudDraw.label(g, font, rivName, (int) (right - 6 * u), (int) nameY, 1, HudDraw.argb(alpha, Pal.light(riv, 0.45f)));
        if (!s.finished) {
            // Remaining time is clamped at 0 and shown with one decimal; under 2 s it flips
            // between red and white every 150 ms.
            float seconds = Math.max(0, (s.timeEndMs - now)) / 1000f;
            boolean low = seconds < 2;
            int tc = low ? (((now / 150) % 2 == 0) ? RED : WHITE) : 0xE6ECF5;
            HudDraw.label(g, font, Component.m_237113_(String.format(Locale.ROOT, "%.1f", seconds)),
                    (int) cx, (int) nameY, 0, HudDraw.argb(0.9f * alpha, tc));
        }
    }

    // ----------------------------------------------------------------- QTE

    private static void qte(GuiGraphics g, Font font, ClashSession s, int w, int h, float u, long now, long t, float alpha) {
        // A negative prompt means no direction is pending, so nothing of the QTE is drawn, the
        // hint included.
        if (s.prompt < 0) return;
        float cx = w * 0.5f;
        float cy = h - h * 0.115f - 30f * u;
        float ks = Math.round(24f * u);
        // While locked out, the cap turns red and shakes, and the timer ring is not drawn.
        boolean locked = now < s.lockoutUntilMs;

        // pressK is 1 at a press and 0 after 120 ms; it squeezes the cap by up to 8% and brightens
        // its top.
        float pressK = clamp(1f - (now - s.pressedMs) / 120f);
        // A new prompt grows from 55% to full size over 150 ms with an overshoot.
        float enter = easeOutBack(clamp((now - s.promptChangedMs) / 150f));
        float sc = (0.55f + 0.45f * enter) * (1f - 0.08f * pressK);
        float shake = locked || now < s.shakeUntilMs ? (float) Math.sin(now / 14.0) * 2f * u : 0;
        float x = cx + shake;
        float kw = ks * sc;

        // --- glow + the circular timer ring ---
        if (!locked) {
            // Ticks are converted at 50 ms each, with at least 6 ticks (300 ms); a 20-tick window
            // is 1000 ms, so 400 ms left gives frac 0.4, which is white, and below 0.35 it turns
            // red.
            long window = Math.max(6, s.promptWindowTicks) * 50L;
            float frac = clamp((float) (s.promptDeadlineMs - now) / window);
            // The ring is gold while the press would still land within perfectTicks * 50 ms of the
            // prompt's start.
            boolean perfect = now - s.promptStartMs() <= s.perfectTicks * 50L;
            // The ring radius shrinks from rIn + 0.85kw toward the inner track rIn as the deadline
            // approaches.
            float rIn = kw * 0.75f, r = rIn + kw * 0.85f * frac;
            int col = perfect ? GOLD : frac > 0.35f ? WHITE : RED;
            float th = 2.2f * u;
            HudDraw.begin(g, true);
            HudDraw.ring(x, cy, rIn - u, rIn, HudDraw.argb(0.22f * alpha, WHITE), HudDraw.argb(0.22f * alpha, WHITE), 40); // track
            HudDraw.ring(x, cy, r - th, r, HudDraw.argb(0.9f * alpha, col), HudDraw.argb(0.9f * alpha, col), 40);
            HudDraw.ring(x, cy, r, r + 3.5f * u, HudDraw.argb(0.35f * alpha, col), HudDraw.argb(0, col), 40);
            HudDraw.end();
        }

        // --- the key cap itself: border, vertical gradient, highlight ---
        HudDraw.begin(g, false);
        // These colours carry a full alpha byte, which keyCap scales by alpha.
        int border = locked ? 0xFFE04848 : (pressK > 0 ? 0xFFFFFFFF : 0xFFE6EAF2);
        int top = locked ? 0xFF4A1C1C : lerpColor(0xFF2C3446, 0xFFFFFFFF, pressK * 0.85f);
        int bot = locked ? 0xFF2A0E0E : 0xFF141A24;
        keyCap(x, cy, kw, kw, u, border, top, bot, alpha);
        HudDraw.arrow(x, cy, kw * 0.62f, s.prompt,
                HudDraw.argb(alpha, locked ? 0x8A4A4A : (pressK > 0.5f ? 0x141A24 : WHITE)));

        // --- the upcoming chain, small and dim ---
        for (int i = 0; i < 2; i++) {
            // A negative next1 or next2 means no upcoming step, and that slot is skipped.
            byte d = i == 0 ? s.next1 : s.next2;
            if (d < 0) continue;
            float size = ks * (i == 0 ? 0.62f : 0.48f);
            // Upcoming caps sit to the right of the main cap at fixed multiples of ks, with no
            // shake.
            float nx = cx + ks * 1.3f + i * ks * 0.85f;
            float na = alpha * (i == 0 ? 0.75f : 0.45f);
            keyCap(nx, cy, size, size, u * 0.7f, 0xFFAEB6C4, 0xFF262D3A, 0xFF12161E, na);
            HudDraw.arrow(nx, cy, size * 0.6f, d, HudDraw.argb(na, 0xDDE3EC));
        }
        HudDraw.end();

        // --- hint, first seconds only ---
        if (t < 4000) {
            // The hint holds until 3200 ms, then fades out linearly by 4000 ms.
            float ha = alpha * (1f - clamp((t - 3200) / 800f));
            HudDraw.label(g, font, Component.m_237115_("evsatec.clash.hint"), (int) cx, (int) (h - h * 0.115f * 0.5f - 4), 0,
                    HudDraw.argb(0.8f * ha, 0xAEB6C4));
        }
    }

    // ---------------------------------------------------------------- mash

    private static void mash(GuiGraphics g, Font font, ClashSession s, int w, int h, float u, long now, long t, float alpha) {
        Minecraft mc = Minecraft.m_91087_();
        float cx = w * 0.5f;
        float cy = h - h * 0.115f - 30f * u;
        float ks = Math.round(22f * u);
        float ts = snap(u);

        // Both cap labels come from the client's key mappings, so the caps widen to fit whatever
        // keys are bound.
        Component leftKey = mc.f_91066_.f_92086_.m_90863_();
        Component rightKey = mc.f_91066_.f_92088_.m_90863_();
        // Each cap is at least ks wide, or the label width at scale ts plus 12u of padding.
        float wl = Math.max(ks, font.m_92852_(leftKey) * ts + 12f * u);
        float wr = Math.max(ks, font.m_92852_(rightKey) * ts + 12f * u);
        float gap = 8f * u;
        // Cap centres sit half a cap and half the gap either side of cx, so the pair stays centred
        // for unequal widths.
        float lx = cx - gap / 2 - wl / 2, rx = cx + gap / 2 + wr / 2;

        // mashLast 1 is the left key and 2 the right; expected returning 0 marks both caps active,
        // otherwise only the matching one.
        byte next = MashKeys.expected(s.mashLast);
        // A wrong press shakes and reddens the caps for 260 ms.
        boolean wrong = now - s.wrongMs < 260;
        // kick drives the press animation: 1 at the last press, 0 after 160 ms.
        float kick = clamp(1f - (now - s.kickMs) / 160f);          // impact of the last press
        float shake = wrong ? (float) Math.sin(now / 14.0) * 2f * u : 0f;
        int accent = Pal.light(s.myColor, 0.3f);

        // Impact rings expanding from the struck key (under the caps).
        if (kick > 0f && (s.mashLast == 1 || s.mashLast == 2)) {
            float px = s.mashLast == 1 ? lx : rx;
            // The ring expands from 0.6ks to 1.7ks as kick decays, fading with it.
            float r = ks * (0.6f + 1.1f * (1f - kick));
            HudDraw.begin(g, true);
            HudDraw.ring(px, cy, r - 2f * u, r, HudDraw.argb(0.7f * kick * alpha, accent), HudDraw.argb(0, accent), 32);
            HudDraw.glow(px, cy, ks * 0.9f, HudDraw.argb(0.35f * kick * alpha, WHITE), 20);
            HudDraw.end();
        }

        HudDraw.begin(g, false);
        for (int side = 0; side < 2; side++) {
            byte key = side == 0 ? (byte) 1 : (byte) 2;
            float kx = (side == 0 ? lx : rx) + shake;
            float kw = side == 0 ? wl : wr;
            boolean pressed = s.mashLast == key && kick > 0;
            boolean active = next == 0 || next == key;             // expected next press
            boolean bad = wrong && s.mashLast == key;

            // Press = a punch-out and a brightened top fill; the expected key
            // bobs and gets a team-coloured border so the next press reads at a glance.
            float punch = pressed ? 1f + 0.16f * kick * kick : 1f;
            // An idle expected key bobs up by up to 2u; a pressed key is pushed down by 1.5u *
            // kick.
            float bob = active && !pressed ? -Math.abs((float) Math.sin(now / 110.0)) * 2f * u : (pressed ? 1.5f * u * kick : 0f);
            float ka = alpha * (active || pressed ? 1f : 0.55f);
            // OR-ing in 0xFF000000 sets a full alpha byte on the accent so keyCap's alpha scaling
            // has something to scale.
            int border = bad ? 0xFFFF3B2E : (active ? accent | 0xFF000000 : 0xFF3A404C);
            int top = pressed ? lerpColor(0xFF2C3446, 0xFFFFFFFF, kick * 0.9f) : (active ? 0xFF2C3446 : 0xFF1A1E26);
            keyCap(kx, cy + bob, kw * punch, ks * punch, u, border, top, 0xFF12161E, ka);
            // The marker appears only when one specific key is expected, not when both are active.
            if (active && !pressed && next != 0) { // the next-hit marker above the cap
                float ay = cy - ks * 0.5f - 5f * u + bob;
                HudDraw.tri(kx - 3.5f * u, ay - 3.5f * u, HudDraw.argb(ka, accent),
                        kx + 3.5f * u, ay - 3.5f * u, HudDraw.argb(ka, accent),
                        kx, ay, HudDraw.argb(ka, accent));
            }
        }
        HudDraw.end();

        // Key glyphs - only their position bobs, the font itself never scales
        // mid-interaction. Dark on a bright press, white on the expected key.
        for (int side = 0; side < 2; side++) {
            // These flags and the bob repeat the cap loop's formulas, so the glyphs stay aligned
            // with their caps; both copies must change together.
            byte key = side == 0 ? (byte) 1 : (byte) 2;
            boolean pressed = s.mashLast == key && kick > 0;
            boolean active = next == 0 || next == key;
            float bob = active && !pressed ? -Math.abs((float) Math.sin(now / 110.0)) * 2f * u : (pressed ? 1.5f * u * kick : 0f);
            // The glyph turns dark for the first half of a press, when the cap top is brightest.
            int tc = (pressed && kick > 0.5f) ? 0x141A24
                    : (wrong && s.mashLast == key ? 0xFF3B2E : (active ? WHITE : 0x8A93A3));
            HudDraw.text(g, font, side == 0 ? leftKey : rightKey, (side == 0 ? lx : rx) + shake, cy + bob + 0.5f,
                    ts, HudDraw.argb(alpha * (active || pressed ? 1f : 0.6f), tc), 0);
        }

        // "MASH!" banner + the combo counter, which pops on every hit.
        float pulse = 0.85f + 0.15f * (float) Math.sin(now / 90.0);
        // The banner scale grows by up to 6% with kick.
        float ls = snap(1.5f * u) * (1f + 0.06f * kick);
        HudDraw.text(g, font, Component.m_237115_("evsatec.clash.mash"), cx, cy - ks * 0.5f - 14f * u, ls,
                HudDraw.argb(alpha * pulse, GOLD), HudDraw.argb(alpha, 0x1A0E00));
        // The combo counter shows from 3 presses on, for 650 ms after the last press, just right
        // of the right cap.
        if (s.mashCount >= 3 && now - s.kickMs < 650) {
            float cs = snap(1.5f * u) * (1f + 0.3f * kick); // the pop
            HudDraw.text(g, font, Component.m_237113_("x" + s.mashCount), rx + wr / 2 + 14f * u, cy,
                    cs, HudDraw.argb(alpha, GOLD), HudDraw.argb(alpha, 0x1A0E00));
        }

        // --- hint, first seconds only ---
        if (t < 4000) {
            float ha = alpha * (1f - clamp((t - 3200) / 800f));
            HudDraw.label(g, font, MashKeys.hint("evsatec.clash.hint_mash"),
                    (int) cx, (int) (h - h * 0.115f * 0.5f - 4), 0, HudDraw.argb(0.8f * ha, 0xAEB6C4));
        }
    }

    // -------------------------------------------------------------- feedback

    private static void stamps(GuiGraphics g, Font font, ClashSession s, int w, int h, float u, long now) {
        // No feedback stamps are shown once the session is finished.
        if (s.finished) return;
        float cx = w * 0.5f;
        float ks = Math.round(24f * u);
        // Stamps sit 1.45 key heights above the prompt row used by qte and mash.
        float y = h - h * 0.115f - 30f * u - ks * 1.45f;

        if (!s.mash) {
            long age = now - s.feedbackMs;
            // feedback 0 means nothing to show; each stamp lives 650 ms, and a negative age skips
            // timestamps that lie in the future.
            if (s.feedback == 0 || age < 0 || age > 650) return;
            String key; int color; float size;
            // 1 is perfect, 2 good, 3 wrong, and any other non-zero value is shown as late.
            switch (s.feedback) {
                case 1 -> { key = "evsatec.clash.perfect"; color = GOLD;   size = 2.0f; }
                case 2 -> { key = "evsatec.clash.good";    color = 0x7CF0A0; size = 1.5f; }
                case 3 -> { key = "evsatec.clash.wrong";   color = RED; size = 1.5f; }
                default -> { key = "evsatec.clash.late";   color = RED; size = 1.5f; }
            }
            stamp(g, font, Component.m_237115_(key), color, cx, y, age, u, size);
        } else {
            long age = now - s.wrongMs;
            // In mash mode only wrong presses are stamped, for 600 ms and 6u higher.
            if (age < 0 || age >= 600) return;
            stamp(g, font, Component.m_237115_("evsatec.clash.wrong"), RED, cx, y - 6f * u, age, u, 1.5f);
        }
    }

    /** Slams a label with overshoot, holds it, then lifts and fades. */
    private static void stamp(GuiGraphics g, Font font, Component text, int color, float x, float y,
                              long age, float u, float size) {
        // The slam-in takes 140 ms.
        float in = easeOutBack(clamp(age / 140f));
        float base = snap(size * u);
        // The scale starts at 1.7 times base and settles to base; the overshoot of easeOutBack
        // dips it slightly below base on the way.
        float sc = base * (1.7f - 0.7f * in);
        // Alpha rises over 50 ms, holds until 420 ms, then falls to 0 by 650 ms, matching the
        // stamps cutoff.
        float a = age < 420 ? clamp(age / 50f) : 1f - clamp((age - 420) / 230f);
        // The stamp drifts up by 6u over its 650 ms life.
        float yy = y - (age / 650f) * 6f * u;

        // A translucent tinted plate behind the outlined text.
        float tw = font.m_92852_(text) * sc + 12f * u, th = 9f * sc + 3f * u;
        HudDraw.begin(g, false);
        HudDraw.slant(x - tw / 2, yy - th / 2, x + tw / 2, yy + th / 2, 5f * u, HudDraw.argb(0.55f * a, Pal.dark(color, 0.7f)));
        // The accent strip is shifted 5u right to follow the slanted plate's top edge.
        HudDraw.rect(x - tw / 2 + 5f * u, yy - th / 2, x + tw / 2 + 5f * u, yy - th / 2 + Math.max(1f, u), HudDraw.argb(0.8f * a, color));
        HudDraw.end();
        // The text flashes white for its first 60 ms, then takes the stamp colour.
        HudDraw.text(g, font, text, x, yy, sc,
                HudDraw.argb(a, age < 60 ? WHITE : color), HudDraw.argb(a, 0x120A06));
    }

    // ---------------------------------------------------------------- banner

    private static void banner(GuiGraphics g, Font font, ClashSession s, int w, int h, float u, long now) {
        // The banner needs a finished session with a strike; result 3 shows no banner.
        if (!s.finished || s.strikeMs < 0 || s.result == 3) return;
        // It starts 60 ms after the strike and lasts 1600 ms.
        long t = now - s.strikeMs - 60;
        if (t < 0 || t > 1600) return;
        String key; int band, text;
        // Result 1 is a win, 0 a loss, and any other value shown here is a draw.
        switch (s.result) {
            case 1 -> { key = "evsatec.clash.win"; band = Pal.mix(s.myColor, GOLD, 0.55f); text = 0xFFF6D6; }
            case 0 -> { key = "evsatec.clash.lose"; band = 0x9E1F1A; text = 0xFFE0DA; }
            default -> { key = "evsatec.clash.draw"; band = 0x50607A; text = WHITE; }
        }
        float cy = h * 0.4f;
        float kin = easeOutCubic(t / 220f);
        float kout = clamp((t - 1280) / 320f);
        // The band collapses between 1280 and 1600 ms with a cubic ease-in.
        float bh = 30f * u * (1f - easeInCubic(kout));
        float skew = 12f * u;
        float x0, x1;
        // The full sweep covers w + 4 skew, so at kin = 1 the slanted ends sit off-screen on both
        // sides.
        if (s.result == 1)      { x0 = -skew * 2; x1 = x0 + (w + skew * 4) * kin; }       // you won -> sweep rightwards
        else if (s.result == 0) { x1 = w + skew * 2; x0 = x1 - (w + skew * 4) * kin; }    // you lost -> sweep leftwards
        else { float half = (w * 0.5f + skew * 2) * kin; x0 = w * 0.5f - half; x1 = w * 0.5f + half; } // draw -> grow from the middle

        if (bh > 0.5f) {
            HudDraw.begin(g, false);
            HudDraw.slant(x0, cy - bh / 2, x1, cy + bh / 2, skew, HudDraw.argb(0.8f, Pal.dark(band, 0.15f)));
            float edge = Math.max(1f, 1.5f * u);
            if (bh > edge * 3f) {
                float e = edge * skew / bh;
                HudDraw.slant(x0 + skew - e, cy - bh / 2, x1 + skew - e, cy - bh / 2 + edge, e, HudDraw.argb(0.9f, Pal.light(band, 0.55f)));
                HudDraw.slant(x0, cy + bh / 2 - edge, x1, cy + bh / 2, e, HudDraw.argb(0.6f, Pal.dark(band, 0.5f)));
            }
            HudDraw.end();
            if (kin < 1f) { // leading-edge flash while sweeping in
                // The flash rides the moving edge: x0 for a loss, which grows leftwards, and x1
                // otherwise.
                float ex = (s.result == 0) ? x0 : x1;
                HudDraw.begin(g, true);
                HudDraw.slant(ex - 6f * u, cy - bh / 2, ex, cy + bh / 2, skew, HudDraw.argb(0.8f * (1f - kin), WHITE));
                HudDraw.end();
            }
        }

        float base = snap(2.5f * u);
        // The text pops in 60 ms after the band starts, from 1.6 times base scale, and fades with
        // kout.
        float in = easeOutBack(clamp((t - 60) / 180f));
        float sc = base * (1f + 0.6f * (1f - in));
        float a = clamp((t - 60) / 80f) * (1f - kout);
        HudDraw.text(g, font, Component.m_237115_(key), w * 0.5f, cy, sc,
                HudDraw.argb(a, text), HudDraw.argb(a, 0x120A06));
    }

    // ------------------------------------------------------------ primitives

    /** Scale snapped to half steps, never below 1. */
    private static float snap(float s) { return Math.max(1f, Math.round(s * 2f) / 2f); }

    /** A key cap: a drop shadow, a corner-clipped border, an inset vertical
     *  gradient and a bright top hairline. */
    private static void keyCap(float cx, float cy, float w, float h, float u,
                               int border, int top, int bottom, float alpha) {
        // The border is a centre rect plus two side strips inset by r, which leaves the corners
        // clipped; the gradient fill is inset by in.
        float x0 = cx - w / 2, y0 = cy - h / 2, x1 = cx + w / 2, y1 = cy + h / 2;
        float r = Math.max(1f, 1.5f * u);
        float in = Math.max(1f, 1.3f * u);
        int sh = HudDraw.argb(0.5f * alpha, 0); // drop shadow, offset down
        // The shadow sits 2u below the cap, between the clipped corners.
        HudDraw.rect(x0 + r, y1, x1 - r + 1, y1 + 2f * u, sh);
        int b = scaleAlpha(border, alpha);
        HudDraw.rect(x0 + r, y0, x1 - r, y1, b);
        HudDraw.rect(x0, y0 + r, x0 + r, y1 - r, b);
        HudDraw.rect(x1 - r, y0 + r, x1, y1 - r, b);
        HudDraw.vgrad(x0 + in, y0 + in, x1 - in, y1 - in,
                scaleAlpha(top, alpha), scaleAlpha(bottom, alpha));
        HudDraw.rect(x0 + in, y0 + in, x1 - in, y0 + in + Math.max(1f, u * 0.8f),
                HudDraw.argb(0.25f * alpha, WHITE)); // bright hairline
    }

    private static int scaleAlpha(int argb, float k) {
        // The existing alpha byte is multiplied by k clamped to [0, 1]: 0xFF with k = 0.5 gives
        // 128, and a colour with alpha 0 stays at 0.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, k)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Linear ARGB lerp; t is clamped to [0,1] so callers may pass overshooting
     *  eases such as {@link #easeOutBack} without wrapping the 8-bit components. */
    private static int lerpColor(int a, int b, float t) {
        // With a = 0xFF2C3446 and b = 0xFFFFFFFF, the alpha stays 0xFF for any t and only the RGB
        // part is mixed through Pal.mix.
        t = clamp(t);
        int aa = (a >>> 24) & 0xFF, ba = (b >>> 24) & 0xFF;
        int al = Math.round(aa + (ba - aa) * t);
        return (al << 24) | Pal.mix(a & 0xFFFFFF, b & 0xFFFFFF, t);
    }

    /** Shortens a name with an ellipsis so it fits {@code max} pixels. */
    private static Component trim(Font font, Component name, int max) {
        String str = name.getString();
        // Names fit within max are kept; for max of 8 or less nothing is trimmed; otherwise the
        // cut leaves room for the ellipsis width, keeping at least 8 px of text.
        if (max > 8 && font.m_92895_(str) > max) {
            return Component.m_237113_(font.m_92834_(str, Math.max(8, max - font.m_92895_("\u2026"))) + "\u2026");
        }
        return Component.m_237113_(str);
    }

    private static float clamp(float v) { return v < 0 ? 0 : Math.min(1f, v); }
    private static float easeOutCubic(float t) {
        t = clamp(t); float k = 1f - t; return 1f - k * k * k;
    }
    private static float easeInCubic(float t) { t = clamp(t); return t * t * t; }
    /**
     * Maps 0 to 0 and 1 to 1 but overshoots on the way, peaking near 1.1 around t = 0.6.
     */
    private static float easeOutBack(float t) {
        t = clamp(t);
        final float c1 = 1.70158f, c3 = c1 + 1f;
        float k = t - 1f;
        return 1f + c3 * k * k * k + c1 * k * k;
    }
    /**
     * Deterministic pseudo-random value in [0, 1) from xor-shift and multiply rounds, using the
     * top 24 bits over 2^24; equal seeds give equal values, which keeps jitter steady within a 50
     * ms frame window.
     */
    private static float hash(long seed) {
        seed ^= seed >>> 33; seed *= 0xff51afd7ed558ccdL;
        seed ^= seed >>> 33; seed *= 0xc4ceb9fe1a85ec53L;
        seed ^= seed >>> 33;
        return (seed >>> 40) / (float) (1 << 24);
    }
}
