package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The juiced catch/result sequence: the item pops from where it rose and settles dead-
 * centre, star rating cascades in one by one, a scale-in word lands with overshoot, and
 * success paints the scene — god-rays, halo, shockwave, flash, confetti — then relaxes into
 * a gentle idle bob.
 *
 * <p>Self-contained and driven entirely by the {@code t} wall-clock passed to
 * {@link #render}. Star sounds are keyed by filled index and latched inside.
 */
final class MinigameReveal {

    /**
     * stars fills slots i < stars out of four, so values above 4 fill all and values <= 0 fill
     * none.
     */
    record Info(boolean success, ItemStack icon, Component title, int titleColor,
            Component name, Component label, int labelColor, int accent, int stars, boolean smoke) {}

    // Star rating sequence: four stars pop in one by one — the punctuation of a good catch.
    private static final float STAR_START = 0.62f, STAR_STEP = 0.16f;

    /**
     * Nothing here resets these latches or burst and ring, so a later reveal needs a fresh
     * instance to replay sounds and bursts.
     */
    private final boolean[] starSounded = new boolean[4];
    private boolean burst;
    private boolean ring;

    /**
     * @param t       seconds of reveal so far (wall clock)
     * @param fromX   x the item occupied in the animation when the reveal began
     * @param fromY   y the item occupied in the animation when the reveal began
     * @param fromRot rotation the item had when the reveal began
     */
    void render(GuiGraphics g, Font font, MinigameParticles fx, Info info, float t,
            int px, int py, int pw, int ph, float fromX, float fromY, float fromRot) {
        int cx = px + pw / 2;
        float iy = py + ph * 0.42f;
        int top = py + 21, bottom = py + ph - 2;

        // Scene: dim overlay plus an accent flash on success.
        float dim = MinigameArt.easeOutCubic(t / 0.3f);
        MinigameArt.batch(g, () -> {
            g.m_280509_(px + 2, top, px + pw - 2, bottom, MinigameArt.alpha(0xF2070912, dim));
            if (info.success()) {
                // The flash decays over 0.22 s and is squared for a fast falloff, peaking at 0.55
                // alpha.
                float flash = 1f - MinigameArt.clamp01(t / 0.22f);
                if (flash > 0)
                    g.m_280509_(px + 2, top, px + pw - 2, bottom,
                            MinigameArt.alpha(MinigameArt.lighten(info.accent(), 0.6f), flash * flash * 0.55f));
            }
        });

        if (info.success()) {
            float raysIn = MinigameArt.easeOutBack(t / 0.5f);
            float pulse = MinigameArt.pulse(t, 0.6f);
            MinigameArt.soft(g, MinigameArt.RAYS, cx, iy, Math.min(pw * 1.05f, 170) * raysIn,
                    t * 24, MinigameArt.alpha(info.accent(), 0.42f + 0.12f * pulse));
            MinigameArt.soft(g, MinigameArt.RAYS, cx, iy, Math.min(pw * 0.8f, 130) * raysIn,
                    -t * 15 + 9, MinigameArt.alpha(MinigameArt.lighten(info.accent(), 0.5f), 0.25f));
            MinigameArt.glow(g, cx, iy, 92 + 10 * pulse, MinigameArt.alpha(info.accent(), 0.55f * raysIn));
            // Shockwave ring, one expanding pulse.
            if (t >= 0.12f && !ring) ring = true;
            if (ring && t < 0.80f) {
                float k = MinigameArt.easeOutCubic((t - 0.12f) / 0.6f);
                MinigameArt.soft(g, MinigameArt.RING, cx, iy, 24 + 150 * k, 0,
                        MinigameArt.alpha(MinigameArt.lighten(info.accent(), 0.4f), 1f - k));
            }
        } else if (info.smoke()) {
            MinigameArt.glow(g, cx, iy, 80, MinigameArt.alpha(0xFF2A1A12, 0.6f * dim));
        }

        // The item: a parabolic arc from where it rose, settling dead-centre with overshoot.
        float fly = MinigameArt.easeOutCubic(t / 0.5f);
        float bx, by, scale, rot;
        // No success and no smoke means the item escaped. Smoke takes the settle path with a
        // smaller pop.
        if (!info.success() && !info.smoke()) {
            // Escape: the item sinks and spins away while an empty hook swings.
            float sink = MinigameArt.easeInOutSine(t / 0.55f);
            // Over 0.55 s the item drifts 12 px right, 26 px down, turns 70 degrees and shrinks to
            // 0. The scale check below then stops drawing it.
            bx = fromX + sink * 12;
            by = fromY + sink * 26;
            scale = 1 - sink;
            rot = fromRot + sink * 70;
            // The hook fades in between 0.2 and 0.5 s. Its 16-degree swing narrows to 60% by 2 s.
            float hookIn = MinigameArt.clamp01((t - 0.2f) / 0.3f);
            if (hookIn > 0)
                MinigameArt.sprite(g, MinigameArt.HOOK, cx, iy - 6, 2.6f,
                        (float) Math.sin(t * 3.2f) * 16 * (1 - 0.4f * MinigameArt.clamp01(t / 2f)),
                        MinigameArt.alpha(0xFFDDE8F5, hookIn));
        } else {
            // sin(pi*fly) peaks at fly 0.5, lifting the arc 26 px at its midpoint.
            bx = Mth.m_14179_(fly, fromX, cx);
            by = Mth.m_14179_(fly, fromY, iy) - (float) Math.sin(Math.PI * fly) * 26;
            // Smoke gets a smaller settle-pop than a catch.
            scale = 1 + (info.success() ? 2.0f * MinigameArt.easeOutBack(t / 0.55f)
                    : 1.2f * MinigameArt.easeOutBack(t / 0.55f));
            rot = Mth.m_14179_(fly, fromRot, 0)
                    + (t > 0.55f ? (float) Math.sin(t * 2.2f) * 4 : 0);
            if (t > 0.6f) by += (float) Math.sin(t * 2.6f) * 1.5f; // the idle bob takes over
        }

        // Item drawn at z=150 so it sits above the scene.
        if (scale > 0.05f && !info.icon().m_41619_()) {
            // Push and pop must stay paired. The -8 offset centres the 16 px item on the pivot.
            PoseStack ps = g.m_280168_();
            ps.m_85836_();
            ps.m_252880_(bx, by, 150);
            ps.m_252781_(Axis.f_252403_.m_252977_(rot));
            ps.m_85841_(scale, scale, 1);
            g.m_280480_(info.icon(), -8, -8);
            ps.m_85849_();
        }
        if (info.success() && t < 0.7f) {
            float f = 1 - MinigameArt.clamp01(t / 0.7f);
            MinigameArt.soft(g, MinigameArt.FLARE, bx, by, 70 + 60 * (1 - f), 45 * t,
                    MinigameArt.alpha(MinigameArt.lighten(info.accent(), 0.7f), f));
        }

        // Once-only burst on success as the item lands.
        if (info.success() && !burst && t >= 0.45f) {
            burst = true;
            fx.burst(MinigameParticles.SPARK, cx, iy, 14, 30, 110, 40, 0.9f, 1.4f, info.accent());
            fx.burst(MinigameParticles.CONFETTI, cx, iy - 6, 26, 40, 140, 160, 1.6f, 3.0f,
                    MinigameArt.lighten(info.accent(), 0.3f));
            fx.burst(MinigameParticles.CONFETTI, cx, iy - 6, 14, 40, 120, 160, 1.6f, 3.0f, 0xFFFFD54A);
        }
        // This is a 35% chance per rendered frame until 1.6 s, so the number of puffs grows with
        // frame rate. Negative grav makes them drift upward.
        if (info.smoke() && t < 1.6f && Math.random() < 0.35)
            fx.emit(MinigameParticles.PUFF, cx - 8 + (float) Math.random() * 16, iy - 10,
                    (float) (Math.random() - 0.5) * 10, -26, -6, 0.5f, 1.2f, 22, 0xFF3A3A40);

        // Title lands with overshoot; a miss instead shakes on impact.
        float tIn = MinigameArt.clamp01((t - 0.18f) / 0.32f);
        if (tIn > 0) {
            // Smoke also counts as not success, so it gets the fixed 1.45 scale and the shake,
            // which is ±3 px decaying to 0 by 0.5 s.
            float s = 1.55F * (0.6f + 0.4f * MinigameArt.easeOutBack(tIn));
            if (!info.success()) s = 1.45f;
            float shakeX = !info.success() && t < 0.5f ? (float) Math.sin(t * 70) * 3 * (1 - t / 0.5f) : 0;
            MinigameArt.bigText(g, font, GalaxyUi.bold(info.title()), cx + shakeX, iy - 46, s,
                    MinigameArt.alpha(info.titleColor(), tIn));
        }
        float nIn = MinigameArt.clamp01((t - 0.42f) / 0.25f);
        if (nIn > 0 && !info.name().getString().isEmpty())
            MinigameArt.bigText(g, font, info.name(), cx, iy + 32 - 4 * (1 - nIn), 1f,
                    MinigameArt.alpha(0xFFF2F2F7, nIn));

        // Star rating — success or smoke only.
        if (info.success() || info.smoke()) {
            float sy = iy + 48, gap = 18;
            for (int i = 0; i < 4; i++) {
                // Stars appear at 0.62, 0.78, 0.94 and 1.10 s.
                float st = t - (STAR_START + i * STAR_STEP);
                if (st < 0) continue;
                // Offsets of -1.5..1.5 gaps place the stars at -27, -9, 9 and 27 px from centre.
                float sx = cx + (i - 1.5F) * gap;
                boolean filled = i < info.stars();
                if (filled) {
                    if (!starSounded[i]) {
                        starSounded[i] = true;
                        // The second argument climbs 0.17 per star, from 1.15 to 1.66.
                        MinigameScreen.sound(SoundEvents.f_12216_.m_203334_(), 1.15f + i * 0.17f, 0.55f);
                        fx.burst(MinigameParticles.SPARK, sx, sy, 6, 20, 60, 30, 0.6f, 1f, 0xFFFFE07A);
                    }
                    float k = MinigameArt.easeOutElastic(st / 0.45f); // springy, arcade-scoreboard pop
                    // A filled star shrinks from 2.75 to 1.25, the empty-star scale.
                    float sc = 1.25f * (2.2f - 1.2f * k);
                    MinigameArt.glow(g, sx, sy, 26, MinigameArt.alpha(0xFFFFD54A, 0.45f * MinigameArt.clamp01(st / 0.2f)));
                    MinigameArt.star(g, sx, sy, sc, true, MinigameArt.clamp01(st / 0.12f));
                } else {
                    MinigameArt.star(g, sx, sy, 1.25f, false, 0.85f * MinigameArt.clamp01(st / 0.2f));
                }
            }
        }

        // Flavour line lands after the stars.
        // A miss keeps the near-immediate title→label rhythm.
        float lIn = MinigameArt.clamp01((t - 1.26f) / 0.25f);
        if (!info.success() && !info.smoke()) lIn = MinigameArt.clamp01((t - 0.45f) / 0.3f);
        if (lIn > 0 && !info.label().getString().isEmpty()) {
            // The label sits below the stars at +48 when they are shown, otherwise just under the
            // item.
            float ly = iy + (info.success() || info.smoke() ? 66 : 26);
            MinigameArt.bigText(g, font, info.label(), cx, ly, 1f,
                    MinigameArt.alpha(info.labelColor(), lIn));
        }
    }
}
