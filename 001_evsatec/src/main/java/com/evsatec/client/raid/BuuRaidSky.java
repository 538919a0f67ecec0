/*
 * Draws a tinted sky dome and adjusts fog and a screen-edge vignette from the raid ambience in the
 * current HUD packet. tick eases a shared float state toward that ambience's row in P, using
 * wall-clock time and at most once per millisecond. The fog colour handler, the AFTER_SKY dome
 * renderer and vignette each call tick before reading the state, while the fog distance handler
 * only reads it. When the strength eases down to about 0.01 (0.02 for the vignette), all four
 * effects leave rendering unchanged.
 */
package com.evsatec.client.raid;

import com.evsatec.client.BuuRaidClient;
import com.evsatec.net.BuuRaidHudS2C;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Raid sky dome: a gradient hemisphere tinted by the current raid ambience. The
 *  ambience also pulls the fog colour and distance toward its own values, adds an
 *  occasional flash on some ambiences and drives an edge vignette. All values ease
 *  toward the ambience's preset over time. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BuuRaidSky {
    private BuuRaidSky() {}

    // per ambience: sky top, sky horizon, fog colour, strength %, fog distance %, vignette colour
    private static final int[][] P = {{0, 0, 0, 0, 100, 0}, {16748496, 16765932, 16103644, 55, 100, 16744651},
            {2753552, 9314106, 5115936, 62, 60, 9309994}, {3872352, 11824086, 8013222, 50, 75, 8007600},
            {1442310, 16730655, 6033671, 86, 45, 12850698}, {4852794, 16730006, 10365542, 62, 70, 16723338},
            {263706, 2306142, 1054778, 80, 80, 1713022}, {16746172, 16762592, 15903183, 22, 100, 16744651},
            {2363450, 11108052, 5584758, 42, 80, 6171788}, {10275312, 15267583, 13625079, 34, 85, 12576767},
            {1450010, 8372104, 3424826, 22, 100, 3051322}, {1054734, 10274928, 3029542, 28, 94, 6270762},
            {592141, 3816008, 1579039, 72, 60, 0}, {1708550, 16766287, 4864536, 40, 80, 16757504},
            {2759232, 16758605, 6965808, 42, 85, 16766287}, {1705008, 14725375, 4856426, 85, 50, 13073919},
            {131848, 1714706, 659466, 88, 60, 16769154}, {1705512, 12868863, 3936856, 78, 62, 10498303}};

    /**
     * Starts all zero, so the first ambience fades in from no effect. Index 6 is the strength and
     * index 7 is the fog distance fraction.
     */
    private static final float[] cur = new float[14]; // sky top rgb, sky horizon rgb, strength, fog frac, fog rgb, vignette rgb
    private static long lastMs;
    private static int lastAmb;

    private static void tick() {
        long now = System.currentTimeMillis();
        // Frame time in seconds, capped at 0.25 so a long stall cannot jump the easing. The first
        // call uses 1.
        float partial = lastMs == 0 ? 1f : Math.min(0.25f, (now - lastMs) / 1000f);
        // Several handlers call tick in the same frame, and this return stops the easing from
        // being applied twice within one millisecond.
        if (now == lastMs) return;
        lastMs = now;
        BuuRaidHudS2C hud = BuuRaidClient.hudNow();
        // A missing HUD packet means ambience 0, and out-of-range values are limited to the
        // table's rows.
        int ambi = hud == null ? 0 : Mth.m_14045_(hud.ambience, 0, P.length - 1);
        int[] p = P[ambi];
        float[] tgt = {
                r(p[0]), g(p[0]), b(p[0]),   // sky top
                r(p[1]), g(p[1]), b(p[1]),   // sky horizon
                p[3] / 100f,                 // strength
                p[4] / 100f,                 // fog frac
                r(p[2]), g(p[2]), b(p[2]),   // fogCol
                r(p[5]), g(p[5]), b(p[5]),   // vignette
        };
        // Example: a 50 ms frame gives k = 0.08, so each value moves 8% of the remaining gap. The
        // first call gives k = 1 and snaps straight to the target.
        float k = Math.min(1f, partial * 1.6f);
        boolean noFx = p[3] == 0; // ambiences without effect: only strength and fog distance keep easing, colours stay
        for (int i = 0; i < cur.length; i++)
            if (!noFx || i == 6 || i == 7) cur[i] += (tgt[i] - cur[i]) * k;
        lastAmb = ambi;
    }

    private static float str() { return cur[6]; }

    /**
     * Splits a 0xRRGGBB value into 0..1 channels; for example, 0xFF8000 gives r = 1, g ≈ 0.502 and
     * b = 0.
     */
    private static float r(int c) { return ((c >> 16) & 0xff) / 255f; }
    private static float g(int c) { return ((c >> 8) & 0xff) / 255f; }
    private static float b(int c) { return (c & 0xff) / 255f; }

    /** Fog colour blended toward the ambience's fog colour. */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        tick();
        float s = str();
        if (s <= 0.01f) return;
        float flicker = 1f;
        // the time is wrapped so the float argument keeps enough precision to pulse
        if (lastAmb == 4 || lastAmb == 11)
            flicker = 0.85f + 0.15f * Mth.m_14031_((System.currentTimeMillis() % 3_600_000L) / 300f);
        else if (lastAmb == 17)
            flicker = 0.8f + 0.2f * Mth.m_14031_((System.currentTimeMillis() % 3_600_000L) / 140f);
        // With s = 0 the vanilla fog colour is kept, and with s = 1 the fog colour fully becomes
        // the ambience colour times the flicker.
        event.setRed(Mth.m_14179_(s, event.getRed(), cur[8] * flicker));
        event.setGreen(Mth.m_14179_(s, event.getGreen(), cur[9] * flicker));
        event.setBlue(Mth.m_14179_(s, event.getBlue(), cur[10] * flicker));
    }

    /** Pull the fog in while the raid ambience is active. */
    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // No tick here; the values come from the last call that did tick.
        float s = str();
        float frac = cur[7];
        if (s <= 0.01f || frac >= 0.99f) return;
        float far = event.getFarPlaneDistance();
        // Example: with far 256, frac 0.45 and s 0.86, the target is 115.2 and the far plane
        // becomes 256 + (115.2 − 256) × 0.86 ≈ 134.9. The floor of 32 keeps short render distances
        // visible.
        float target = Math.max(32f, far * frac);
        event.setFarPlaneDistance(Mth.m_14179_(s, far, Math.min(far, target)));
        event.setNearPlaneDistance(Mth.m_14179_(s, event.getNearPlaneDistance(),
                Math.min(event.getNearPlaneDistance(), target * 0.15f)));
        // Forge only applies the changed fog distances when this event is cancelled.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        tick();
        float s = str();
        if (s <= 0.01f) return;

        Minecraft mc = Minecraft.m_91087_();
        Matrix4f mat = event.getPoseStack().m_85850_().m_252922_();
        // The dome radius follows the game renderer's distance value scaled by 0.6, with a minimum
        // of 64.
        float R = Math.max(64f, mc.f_91063_.m_172790_() * 0.6f);

        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // The dome neither tests nor writes depth, so it covers the vanilla sky and leaves world
        // geometry drawn afterward on top. Culling is off because the camera sees the inside
        // faces.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        int rings = 10, segs = 32;
        // Occasional flash on ambiences 4, 8, 10, 11, 16 and 17.
        long now = System.currentTimeMillis();
        float flash = 0f;
        if (lastAmb == 4 || lastAmb == 8 || lastAmb == 10 || lastAmb == 11
                || lastAmb == 16 || lastAmb == 17) {
            long period = lastAmb == 17 ? 700L : (lastAmb == 11 ? 1500L : 2600L);
            long slot = now / period;
            // Each period slot is hashed, and only slots whose two selected bits are zero flash,
            // about one in four.
            long h = slot * 0x9E3779B97F4A7C15L;
            float f = (now % period) / (float) period;
            float power = lastAmb == 17 ? 0.7f
                    : (lastAmb == 11 ? 0.55f : (lastAmb == 4 ? 0.6f : (lastAmb == 16 ? 0.3f : 0.35f)));
            // The flash covers the first 8% of the period and fades linearly; for ambience 17 that
            // is 56 ms of a 700 ms period, with f = 0.04 giving a flash of 0.35.
            if ((h >>> 33 & 3L) == 0L && f < 0.08f) flash = (1f - f / 0.08f) * power;
        }

        for (int i = 0; i < rings; i++) {
            // From just below the horizon (-0.15 rad) up to the zenith.
            double la0 = -0.15 + 1.7207963267948965 * i / rings;
            double la1 = -0.15 + 1.7207963267948965 * (i + 1) / rings;
            // t is 0 at and below the horizon and reaches 1 once sin(lat) reaches 0.8, so the
            // upper part of the dome is pure sky-top colour.
            float t0 = (float) Mth.m_14008_(Math.sin(la0) * 1.25, 0.0, 1.0);
            float t1 = (float) Mth.m_14008_(Math.sin(la1) * 1.25, 0.0, 1.0);
            for (int j = 0; j < segs; j++) {
                double lo0 = Math.PI * 2 * j / segs, lo1 = Math.PI * 2 * (j + 1) / segs;
                // Each of the 10 × 32 cells becomes one quad of four vertices around its lat/lon
                // corners.
                vert(buf, mat, R, la0, lo0, t0, s, flash);
                vert(buf, mat, R, la0, lo1, t0, s, flash);
                vert(buf, mat, R, la1, lo1, t1, s, flash);
                vert(buf, mat, R, la1, lo0, t1, s, flash);
            }
        }
        // Draws the buffered quads with the state set above.
        BufferUploader.m_231202_(buf.m_231175_());

        // Puts the render state back to the values later passes expect.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static void vert(BufferBuilder buf, Matrix4f mat,
                             float R, double lat, double lon, float t, float str, float flash) {
        // Converts latitude and longitude to a point on a sphere of radius R around the pose
        // origin.
        float x = (float) (Math.cos(lat) * Math.cos(lon) * R);
        float y = (float) (Math.sin(lat) * R);
        float z = (float) (Math.cos(lat) * Math.sin(lon) * R);
        // t blends from the horizon colour (indices 3..5) to the top colour (indices 0..2).
        float re = Mth.m_14179_(t, cur[3], cur[0]); // up: sky top, horizon/down: sky horizon
        float ge = Mth.m_14179_(t, cur[4], cur[1]);
        float be = Mth.m_14179_(t, cur[5], cur[2]);
        // flash toward near-white
        re = Mth.m_14179_(flash, re, 1f);
        ge = Mth.m_14179_(flash, ge, 0.9f);
        be = Mth.m_14179_(flash, be, 1f);
        // Example: with strength 0.86 and t = 1, the alpha is 0.86 × 0.95 = 0.817; the clamp keeps
        // it at 0.95 or below.
        float a = str * (0.55f + 0.4f * t); // brighter overhead, fading toward horizon
        buf.m_252986_(mat, x, y, z).m_85950_(re, ge, be, Mth.m_14036_(a, 0f, 0.95f)).m_5752_();
    }

    /** Edge vignette washing into the ambience's vignette colour. */
    public static void vignette(GuiGraphics g, int sw, int sh) {
        tick();
        float s = str();
        if (s <= 0.02f) return;
        // Repacks the eased vignette channels into 0xRRGGBB, without alpha.
        int col = ((int) (cur[11] * 255) << 16) | ((int) (cur[12] * 255) << 8) | (int) (cur[13] * 255);
        float flick = (lastAmb == 4 || lastAmb == 11)
                ? 0.75f + 0.25f * Mth.m_14031_((System.currentTimeMillis() % 3_600_000L) / 200f) : 1f;
        int a = (int) (Mth.m_14036_(s * 0.55f * flick, 0, 1) * 255);
        // On a 1920×1080 screen the top and bottom bands are 270 px tall and the side bands are
        // 320 px wide, with at least 10 px each.
        int edgeH = Math.max(10, sh / 4);
        int edgeW = Math.max(10, sw / 6);
        // Each band runs from alpha a at the screen edge to the same colour with zero alpha toward
        // the centre.
        g.m_280024_(0, 0, sw, edgeH, (a << 24) | col, col);
        g.m_280024_(0, sh - edgeH, sw, sh, col, (a << 24) | col);
        g.m_280168_().m_85836_();
        // Moving to the bottom-left and rotating by −90 lays the band drawn from (0,0) to (sh,
        // edgeW) along the left edge. Push and pop keep the rotation from leaking into later GUI
        // drawing.
        g.m_280168_().m_252880_(0, sh, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-90));
        g.m_280024_(0, 0, sh, edgeW, (a << 24) | col, col);
        g.m_280168_().m_85849_();
        g.m_280168_().m_85836_();
        // The same band is mirrored onto the right edge by moving to x = sw and rotating by +90.
        g.m_280168_().m_252880_(sw, 0, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90));
        g.m_280024_(0, 0, sh, edgeW, (a << 24) | col, col);
        g.m_280168_().m_85849_();
    }
}
