/*
 * Draws a beam-clash overlay from the state in ClientBeamClashState. The client tick handler
 * notices when a clash starts and ends and copies the advantage. It also turns new feedback grades
 * and skipped meter cycles into a combo, flash timestamps and sounds. The render method reads
 * those static fields every frame to paint the ring, the bar, the hint and the result banner, so
 * tick and render share all state. stop() and onLoggedOut reset that state, and a separate
 * high-priority handler cancels the DMZ_HUD overlay while the config flag is on.
 */
package com.evsatec.client;

import com.evsatec.config.GalaxyConfig;
import com.dragonminez.client.clash.ClientBeamClashState;
import com.dragonminez.common.combat.clash.ClashMeter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * HUD of the beam clash: a shrinking target ring driven by {@link ClashMeter}, a tug-of-war
 * bar for the synced advantage and a won/lost banner when the clash ends. State comes from
 * {@code ClientBeamClashState}.
 *
 * While {@code GalaxyConfig.client().beamClashHud} is true, DragonMineZ's own clash HUD is
 * cancelled and this one is drawn instead.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BeamClashHud {

    /**
     * Lets the class be registered as a Forge overlay; it drops the gui argument and passes the
     * rest to render.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) ->
            render(g, width, height, partialTick);

    /* DragonMineZ's own clash HUD, hidden while ours is enabled. */
    private static final ResourceLocation DMZ_HUD = new ResourceLocation("dragonminez", "beam_clash_hud");

    /**
     * Plain RGB with no alpha; every use ORs in an alpha byte, such as 0xFF000000 | GOLD or (alpha
     * << 24) | RED.
     */
    private static final int GOLD = 0xFFD34D, BLUE = 0x7FD4FF, RED = 0xEB5757;

    /**
     * Codes stored in grade; -1 means nothing to show, which the grade >= 0 check in renderRing
     * relies on.
     */
    private static final byte MISS = 0, GOOD = 1, PERFECT = 2;
    /** Full advantage. */
    private static final float WIN_AT = 1.0f;

    /* ---- local state (ends when the clash does) ---- */
    private static boolean active;
    /**
     * -1 means no cycle seen yet; the first active tick replaces it with the current index.
     */
    private static int lastCycle = -1;
    /**
     * Set by onGrade and checked when the cycle index changes, to tell whether that cycle passed
     * without a graded press.
     */
    private static boolean pressedThisCycle;
    /**
     * A grade counts as new only when feedbackAge01 falls below this stored value, that is, when
     * the feedback timer restarts.
     */
    private static float lastFeedbackAge = 1f;
    /** Smoothed advantage for the bar; it glides toward the synced value. */
    private static float shownAdv = 0.5f;
    /**
     * Last clamped advantage from the tick; render glides toward it and stop() uses it to pick the
     * banner.
     */
    private static float lastAdv = 0.5f;
    /**
     * Starts at 0, so the first frame sees a huge gap, which the dt clamp in render caps at 0.1 s.
     */
    private static long lastFrameMs;

    private static byte grade = -1;
    /**
     * Starting at -100000 ms puts now minus these values far past every fade window (90 to 1800
     * ms), so nothing flashes before the first event.
     */
    private static long gradeMs = -100_000L, lateMs = -100_000L, kickMs = -100_000L;
    /**
     * Consecutive GOOD or PERFECT presses; a MISS, an unpressed cycle, stop() and logout set it to
     * 0.
     */
    private static int combo;
    @Nullable private static Component result;
    private static int resultColor;
    private static long resultMs = -100_000L;

    private BeamClashHud() {}

    private static boolean enabled() {
        return GalaxyConfig.client().beamClashHud;
    }

    /** Whether our overlay is currently painting. */
    public static boolean active() {
        return active;
    }

    /**
     * High priority runs this before normal listeners; cancelling the Pre event skips only the
     * overlay whose id equals DMZ_HUD.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        if (!DMZ_HUD.equals(event.getOverlay().id()) || !enabled()) return;
        event.setCanceled(true);
    }

    /* ---- tick ---- */

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both phases; handling only END runs this logic once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            if (active) stop();
            return;
        }
        /* Paused: state stays frozen until the game resumes. */
        if (mc.m_91104_()) return;
        // The clash ends here: once either flag turns false, stop() runs a single time because
        // active guards it.
        if (!enabled() || !ClientBeamClashState.isActive()) {
            if (active) stop();
            return;
        }

        // Clamped to [0,1], so a synced 1.3 becomes 1.0 before stop() compares it with its
        // thresholds.
        float adv = Mth.m_14036_(ClientBeamClashState.advantage(), 0f, 1f);
        lastAdv = adv;
        // simTime(0f) gives the tick-aligned time; this cycle index only detects cycle changes,
        // and render samples separately with the partial tick.
        ClashMeter.Sample sample = ClashMeter.sample(ClientBeamClashState.meterSeed(), ClientBeamClashState.simTime(0f));
        int cycle = sample.cycle().index();

        // The first active tick only records a baseline and returns, so a grade already present is
        // not replayed and the current cycle is not reported late.
        if (!active) {
            active = true;
            lastCycle = cycle;
            pressedThisCycle = false;
            lastFeedbackAge = ClientBeamClashState.feedbackAge01();
            combo = 0;
            shownAdv = adv; // the bar doesn't glide from 0.5 when entering
            result = null;
            return;
        }

        /* A fresh feedback grade arrived: react to our press. */
        float age = ClientBeamClashState.feedbackAge01();
        ClashMeter.Grade g = ClientBeamClashState.feedbackGrade();
        // A falling age, for example from 0.8 to 0.05, marks a new grade; a rising age means the
        // same grade is still showing.
        if (g != null && age < lastFeedbackAge) {
            onGrade(mc, g);
        }
        // Stored after the comparison so the next tick compares against this tick's age.
        lastFeedbackAge = age;

        /* New cycle and no press was graded in the previous one: that one was missed (late). */
        if (cycle != lastCycle) {
            // The grade check runs before this, so a press graded in the same tick as the change
            // credits the finished cycle. For example, going from cycle 3 to 4 with no grade
            // during 3 sets lateMs and clears the combo.
            if (!pressedThisCycle) {
                lateMs = System.currentTimeMillis();
                combo = 0;
            }
            lastCycle = cycle;
            pressedThisCycle = false;
        }
    }

    /** Sound, combo and flash for the grade given to our press. */
    private static void onGrade(Minecraft mc, ClashMeter.Grade g) {
        long now = System.currentTimeMillis();
        // Every grade, including a miss, counts as a press, so the cycle is not also flagged late.
        pressedThisCycle = true;
        switch (g) {
            case PERFECT -> {
                grade = PERFECT;
                combo++;
                kickMs = now;
                // Camera shake only on PERFECT and only when its own config flag is on.
                if (GalaxyConfig.client().enduranceCameraShake) ChargeClient.shakeAlways(0.4f, 4);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.5f, 0.9f));
            }
            case GOOD -> {
                grade = GOOD;
                combo++;
                kickMs = now;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.1f, 0.6f));
            }
            // Any other Grade value is scored as a MISS and breaks the combo.
            default -> {
                grade = MISS;
                combo = 0;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12346_, 0.8f, 0.5f));
            }
        }
        // Restarts the 500 ms halo and word window read by renderRing.
        gradeMs = now;
    }

    /**
     * The clash has just ended: shows "won" or "lost" when the last advantage was near
     * either end of the bar.
     */
    private static void stop() {
        active = false;
        // Won at 0.94 or above, lost at 0.06 or below; 0.5 leaves result as it was when the clash
        // started, which was null.
        if (lastAdv >= 0.94f) {
            result = Component.m_237115_("evsatec.beamclash.won");
            resultColor = GOLD;
            resultMs = System.currentTimeMillis();
        } else if (lastAdv <= 0.06f) {
            result = Component.m_237115_("evsatec.beamclash.lost");
            resultColor = RED;
            resultMs = System.currentTimeMillis();
        }
        /* An advantage left in the middle shows no message. */
        combo = 0;
        // -1 hides the grade halo; lateMs is left alone, so a late warning can still fade out.
        grade = -1;
        lastCycle = -1;
    }

    /* ---- render ---- */

    private static void render(GuiGraphics g, int width, int height, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Any of these three conditions skips the whole frame, including the result banner.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || !enabled()) return;
        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;
        int cx = width / 2;

        if (active) {
            // dt is clamped to [0, 0.1] s, so a long gap moves the bar by at most one 0.1 s step.
            float dt = Mth.m_14036_((now - lastFrameMs) / 1000f, 0f, 0.1f);
            lastFrameMs = now;
            // Exponential smoothing with fraction 1 - exp(-8·dt). At 60 fps, dt is about 0.0167
            // and the fraction about 0.125, so a jump from 0.5 to 0.9 moves the bar to 0.55 in one
            // frame.
            shownAdv += (lastAdv - shownAdv) * (1f - (float) Math.exp(-dt * 8f));

            // Alpha is stripped, so an unset color reads as 0 and falls back to BLUE.
            int color = ClientBeamClashState.selfColor() & 0xFFFFFF;
            if (color == 0) color = BLUE;
            /* Sample the meter with the partial tick for smooth motion between ticks. */
            float time = ClientBeamClashState.simTime(Mth.m_14036_(partialTick, 0F, 1F));
            ClientBeamClashState.noteRenderTime(time);
            ClashMeter.Cycle cycle = ClashMeter.cycleAt(ClientBeamClashState.meterSeed(), time);
            // Fraction of the current cycle elapsed; for example, a cycle that starts at 100 with
            // duration 20 gives 0.5 at time 110.
            float progress = Mth.m_14036_((time - cycle.startTick()) / cycle.duration(), 0f, 1f);
            // Reversed cycles mirror the zone, so a center of 0.8 becomes 0.2.
            float center = cycle.reversed() ? 1f - cycle.center() : cycle.center();

            title(g, font, cx, (int) (height * 0.14f),
                    Component.m_237115_("evsatec.beamclash.title"), color, now, 1.8f);

            int ringY = (int) (height * 0.56f);
            renderRing(g, font, cx, ringY, progress, center - cycle.halfWidth(), center + cycle.halfWidth(), color, now);

            int barY = (int) (height * 0.80f);
            renderBar(g, font, cx, barY, color, now);

            g.m_280653_(font, Component.m_237110_("evsatec.beamclash.hint",
                    new Object[]{mc.f_91066_.f_92095_.m_90863_()}), cx, barY + 24, 0xB0E0E6EE);
        }
        renderResult(g, font, cx, height, now);
    }

    private static void title(GuiGraphics g, Font font, int cx, int y, Component text, int rgb, long now, float scale) {
        // Scale wobbles between 0.95 and 1.05 with a period of about 565 ms (2π × 90).
        float pulse = 1f + 0.05f * Mth.m_14031_((float) (now / 90.0 % (Math.PI * 2.0)));
        // Push and pop keep the translate and scale from leaking into later drawing; the text is
        // drawn centered on the translated origin.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(scale * pulse, scale * pulse, 1f);
        g.m_280653_(font, text, 0, 0, 0xFF000000 | rgb);
        g.m_280168_().m_85849_();
    }

    /**
     * The shrinking target ring. The zone [{@code lo},{@code hi}] comes from ClashMeter;
     * the ring turns gold while the progress is inside it.
     */
    private static void renderRing(GuiGraphics g, Font font, int x, int y, float p, float lo, float hi, int color, long now) {
        // An empty or inverted zone falls back to the fixed band 0.78 to 0.96.
        if (hi <= lo) {
            lo = 0.78f;
            hi = 0.96f;
        }
        // A value v maps to radius r + k·(c − v)/c: v = 0 gives 48 and v = c gives 14. For the
        // band 0.78 to 0.96, c = 0.87, rLo = 14 + round(3.52) = 18 and rHi = 14 + round(−3.52) =
        // 10.
        float c = (lo + hi) * 0.5f;
        int r = 14;
        float k = 34f;
        // For 110 ms after a GOOD or PERFECT, the core grows by 2 px.
        boolean kick = now - kickMs < 110L;
        int core = kick ? r + 2 : r;
        EnduranceClient.disc(g, x, y, core - 2, 0xA0101820);
        EnduranceClient.circle(g, x, y, core, 0xFF000000 | color, 3);
        EnduranceClient.circle(g, x, y, core - 4, 0xFFFFFFFF, 1);

        int rLo = r + Math.round(k * (c - lo) / c);
        int rHi = Math.max(3, r + Math.round(k * (c - hi) / c));
        EnduranceClient.circle(g, x, y, rLo, 0x70FFD34D, 1);
        EnduranceClient.circle(g, x, y, rHi, 0x70FFD34D, 1);

        /* Closing ring: within the gold arc turns gold, outside it stays white. */
        boolean zone = p >= lo && p <= hi;
        // Same mapping for progress: 48 px at p = 0, shrinking past the zone, never below 3 px.
        int ring = Math.max(3, r + Math.round(k * (c - p) / c));
        EnduranceClient.circle(g, x, y, ring, 0xFF000000 | (zone ? GOLD : 0xFFFFFF), zone ? 3 : 2);

        /* Streak: consecutive hits, gold from x5. */
        if (combo >= 2) {
            Component cmb = Component.m_237113_("x" + combo);
            g.m_280653_(font, cmb, x, y - 4, 0xFF000000 | (combo >= 5 ? GOLD : 0xFFFFFF));
        }

        /* Grade per hit: fading halo + floating word; otherwise a "late" warning after a missed cycle. */
        long age = now - gradeMs;
        // Over 500 ms, alpha falls linearly from 255, the halo grows 1 px every 20 ms and the word
        // rises 1 px every 30 ms; at age 250, alpha is 127 and the halo radius is r + 12.
        if (grade >= 0 && age <= 500L) {
            int alpha = (int) (Mth.m_14036_(1f - age / 500f, 0f, 1f) * 255f);
            if (alpha >= 6) {
                int gc = grade == PERFECT ? GOLD : (grade == GOOD ? BLUE : RED);
                EnduranceClient.circle(g, x, y, r + (int) (age / 20L), (alpha << 24) | gc, 2);
                String key = grade == PERFECT ? "perfect" : (grade == GOOD ? "good" : "miss");
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x, y - r - 52 - age / 30f, 0);
                // The word starts at scale 1.4 and settles to 1.1 over the first 120 ms.
                float s = 1.1f + 0.3f * (1f - Mth.m_14036_(age / 120f, 0f, 1f));
                g.m_280168_().m_85841_(s, s, 1f);
                g.m_280653_(font, Component.m_237115_("evsatec.kistop." + key), 0, 0, (alpha << 24) | gc);
                g.m_280168_().m_85849_();
            }
        } else {
            // The late warning shows only when no grade is fading, and peaks at alpha 200 rather
            // than 255.
            long late = now - lateMs;
            if (late <= 500L) {
                int alpha = (int) (Mth.m_14036_(1f - late / 500f, 0f, 1f) * 200f);
                if (alpha >= 6) {
                    g.m_280653_(font, Component.m_237115_("evsatec.beamclash.late"), x, y - r - 52, (alpha << 24) | RED);
                }
            }
        }
    }

    /** Tug-of-war bar: who is winning right now and by how much (it glides). */
    private static void renderBar(GuiGraphics g, Font font, int cx, int y, int color, long now) {
        int w = 220;
        int x0 = cx - w / 2;
        float b = Mth.m_14036_(shownAdv, 0f, 1f);
        // With WIN_AT at 1.0, lose is (int)(220 × 0) = 0, so both end zones have zero width.
        int lose = (int) (w * (1f - WIN_AT));
        g.m_280509_(x0 - 2, y - 2, x0 + w + 2, y + 10, 0xC0101820);
        g.m_280509_(x0, y, x0 + lose, y + 8, 0x80EB5757);
        g.m_280509_(x0 + w - lose, y, x0 + w, y + 8, 0x80FFD34D);

        // Fill width follows the smoothed advantage; b = 0.75 fills 165 of 220 px, drawn gold
        // because it is above 0.7.
        int fill = (int) (w * b);
        g.m_280509_(x0, y + 2, x0 + fill, y + 6, 0xFF000000 | (b > 0.7f ? GOLD : color));
        // The unfilled part turns red when b is below 0.3.
        g.m_280509_(x0 + fill, y + 2, x0 + w, y + 6, 0xFF000000 | (b < 0.3f ? RED : 0x7A2A2A));
        boolean kick = now - kickMs < 90L;
        // White marker at the fill edge, taller for 90 ms after a hit.
        g.m_280509_(x0 + fill - 1, y - (kick ? 6 : 4), x0 + fill + 2, y + (kick ? 14 : 12), 0xFFFFFFFF);
        g.m_280509_(cx, y - 1, cx + 1, y + 9, 0x80FFFFFF);

        Component you = Component.m_237115_("evsatec.beamclash.you");
        Component foe = opponentName();
        g.m_280614_(font, you, x0, y - 11, 0xFF000000 | color, true);
        int foeColor = ClientBeamClashState.foeColor() & 0xFFFFFF;
        // Right-aligned by subtracting the name's width; a foe color of 0 falls back to RED.
        g.m_280614_(font, foe, x0 + w - font.m_92852_(foe), y - 11, 0xFF000000 | (foeColor == 0 ? RED : foeColor), true);

        // A label appears only above 0.66 or below 0.34; the middle band shows none.
        Component state = b > 0.66f ? Component.m_237115_("evsatec.beamclash.winning")
                : (b < 0.34f ? Component.m_237115_("evsatec.beamclash.losing") : null);
        if (state != null) {
            // Switches between the accent color and white every 220 ms.
            boolean blink = (now / 220L) % 2L == 0L;
            g.m_280653_(font, state, cx, y + 13, b > 0.5f
                    ? (blink ? 0xFFFFD34D : 0xFFFFFFFF) : (blink ? 0xFFEB5757 : 0xFFFFFFFF));
        }
    }

    private static Component opponentName() {
        Minecraft mc = Minecraft.m_91087_();
        int id = ClientBeamClashState.opponentId();
        // Falls back to the rival text when the id is negative, f_91073_ is null or no entity has
        // that id.
        Entity e = id >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(id) : null;
        return e != null ? e.m_5446_() : Component.m_237115_("evsatec.beamclash.rival");
    }

    /** "won / lost": fade + zoom, high on the screen so it doesn't hide the ring. */
    private static void renderResult(GuiGraphics g, Font font, int cx, int height, long now) {
        long age = now - resultMs;
        if (result == null || age > 1800L) return;
        // Full opacity for 1400 ms, then a linear fade to 1800 ms; at age 1600, a is 0.5 and alpha
        // is 127.
        float a = age < 1400L ? 1f : 1f - (age - 1400L) / 400f;
        int alpha = (int) (Mth.m_14036_(a, 0f, 1f) * 255f);
        if (alpha < 6) return;
        // Zooms from 3.3 down to 2.5 over the first 150 ms.
        float s = 2.5f + 0.8f * (1f - Mth.m_14036_(age / 150f, 0f, 1f));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, (int) (height * 0.30f), 0);
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280653_(font, result, 0, 0, (alpha << 24) | resultColor);
        g.m_280168_().m_85849_();
    }

    /**
     * Unlike stop(), this sets no banner and clears any banner still showing; grade is not reset
     * here.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
        result = null;
        combo = 0;
        lastCycle = -1;
    }
}
