package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.hub.RadarArt;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Self-contained client feel layer for the combo engine: Rush entry, chain-hit slashes, camera
 * roll, and the Cinematic cut-in transition.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ComboEntryFx {

    private ComboEntryFx() {}

    /**
     * The speed-lines texture is drawn as a 512×512 image, both during the entry takeover and for
     * nothing else in this class.
     */
    private static final ResourceLocation SPEED_LINES = EvsaTec.id("textures/gui/speed_lines.png");

    /**
     * The config is looked up again on every call, and nothing here keeps a copy of it.
     */
    private static ClientConfig cfg() {
        return GalaxyConfig.client();
    }

    // ---------------------------------------------------------------- entry takeover

    private static final long INK_MS = 110;     // ink phase of the takeover
    /**
     * The ink phase covers age 0–110 ms. The accent-tinted fade covers 110–330 ms. The stamp then
     * stays until 850 ms.
     */
    private static final long ENTRY_MS = 330;   // full takeover window
    private static final long STAMP_MS = 850;   // info stamp persists past the takeover

    /**
     * The -100000 start values lie far in the past, so every age check fails until the matching
     * event arrives. onLoggedOut restores these same values.
     */
    private static long entryMs = -100000;
    /**
     * A value of -1 falls to the default branches of kindColor and labelKey.
     */
    private static byte entryKind = -1;
    private static float entryAngle;
    /**
     * rushHit draws slashes only while the current time is at or before this value.
     */
    private static long rushUntilMs = -100000;
    /**
     * The sign flips on every hit, which alternates slash direction and roll direction.
     */
    private static int rushSide = 1;

    /** Plays the entry flourish when a combo is accepted. */
    static void accepted(byte kind) {
        ClientConfig cfg = cfg();
        if (!cfg.comboEntryFx) return;
        long now = System.currentTimeMillis();
        entryMs = now;
        entryKind = kind;
        // A random base angle is picked for the speed-lines texture on each entry.
        entryAngle = RANDOM.nextFloat() * 360F;

        // kinds: 0 chase, 1 rush, 2 cinematic, 3 counter
        if (cfg.uiFovPulse) UiFxClient.fov(kind == 2 ? 0.20F : 0.16F, 9);
        // Rush (kind 1) rolls the camera 7°, and every other kind rolls it 5°.
        roll(kind == 1 ? 7F : 5F);
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12314_, 0.6F, 0.9F));

        // Only a rush opens the slash window, lasting 1.6 s from acceptance.
        if (kind == 1) rushUntilMs = now + 1600;
    }

    /**
     * Kind 1 and any unknown kind, including the -1 start value, get the default colour.
     */
    static int kindColor(byte kind) {
        return switch (kind) {
            case 0 -> 0xFFB347;
            case 2 -> 0xFFD34D;
            case 3 -> 0xBFE6FF;
            default -> 0x7FE0FF;
        };
    }

    /**
     * Kind 1 and unknown kinds share the rush label key.
     */
    static String labelKey(byte kind) {
        return switch (kind) {
            case 2 -> "evsatec.rush.cinematic";
            case 0 -> "evsatec.rush.chase";
            case 3 -> "evsatec.rush.counter";
            default -> "evsatec.rush.rush";
        };
    }

    // ---------------------------------------------------------------- chain-hit slashes

    private static final class Slash {
        final long ms;
        final float angle;      // degrees, on-screen
        final float offX, offY; // slight positional jitter so repeats don't stack
        /**
         * A last hit lives 320 ms instead of 220, is 1.3× longer, and is thicker.
         */
        final boolean last;
        Slash(long ms, float angle, float offX, float offY, boolean last) {
            this.ms = ms; this.angle = angle; this.offX = offX; this.offY = offY; this.last = last;
        }
    }

    /**
     * rushHit appends to this list and renderSlashes removes expired entries. The list never holds
     * more than 12.
     */
    private static final List<Slash> SLASHES = new ArrayList<>();

    /** A chain link landed: throw a slash across the screen. */
    static void rushHit(boolean last) {
        ClientConfig cfg = cfg();
        if (!cfg.comboEntryFx) return;
        long now = System.currentTimeMillis();
        // Hits are ignored outside the window opened by a rush entry and while CinematicClient
        // reports a cinematic.
        if (now > rushUntilMs || CinematicClient.inCinematic()) return;

        // Each hit keeps the window open at least 400 ms past now, without shortening a longer
        // one. For example, accepted at 0 gives 1600, and a hit at 1500 gives max(1600, 1900) =
        // 1900.
        rushUntilMs = Math.max(rushUntilMs, now + 400);
        rushSide = -rushSide;
        // The angle lies within ±35°, plus 180° on the negative side, so consecutive slashes cross
        // from opposite directions.
        float angle = (float) (-35 + RANDOM.nextDouble() * 70) + (rushSide > 0 ? 0F : 180F);
        // The slash centre shifts by up to ±15% of width and ±12.5% of height.
        float ox = (RANDOM.nextFloat() - 0.5F) * 0.30F;
        float oy = (RANDOM.nextFloat() - 0.5F) * 0.25F;
        SLASHES.add(new Slash(now, angle, ox, oy, last));
        roll(rushSide * (last ? 6F : 3.5F));
        if (last && cfg.uiFovPulse) UiFxClient.fov(0.18F, 8);
        // Once a 13th slash is added, the oldest is dropped.
        if (SLASHES.size() > 12) SLASHES.remove(0);
    }

    private static final Random RANDOM = new Random();

    // ---------------------------------------------------------------- camera roll

    private static float rollAmp;
    private static long rollMs = -100000;

    /**
     * A new roll replaces any running one and restarts its timer.
     */
    private static void roll(float degrees) {
        if (!cfg().comboCameraRoll) return;
        rollAmp = degrees;
        rollMs = System.currentTimeMillis();
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ShipControls.active()) return; // no roll while ship controls are active
        long t = System.currentTimeMillis() - rollMs;
        // The roll plays only for 700 ms after the last roll() call, and not at all for a zero
        // amplitude.
        if (t < 0 || t > 700 || rollAmp == 0) return;
        // The roll ramps linearly to full over 60 ms, then decays with time constant 190 ms while
        // oscillating. At t=250 the curve is e^-1·cos(2.235) ≈ -0.23, so the camera swings past
        // level to the other side.
        double curve = t < 60 ? (t / 60.0) : Math.exp(-(t - 60) / 190.0) * Math.cos((t - 60) / 85.0);
        // The roll is added to whatever roll the event already carries instead of replacing it.
        event.setRoll(event.getRoll() + (float) (rollAmp * curve));
    }

    // ---------------------------------------------------------------- cinematic cut-in

    private static final long CUT_IN_MS = 720;
    private static long cutInMs = -100000;
    private static int cutInVictim = -1;
    @Nullable private static Component cutInVictimName;

    /**
     * renderCutIn looks up the victim id in the level and prefers the stored name for the lower
     * band.
     */
    static void cinematicStart(int victimId, Component victimName) {
        if (!cfg().comboEntryFx) return;
        cutInMs = System.currentTimeMillis();
        cutInVictim = victimId;
        cutInVictimName = victimName;
    }

    /**
     * Resetting every timestamp to the sentinel idles all timed effects. Clearing the list drops
     * pending slashes.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        entryMs = -100000;
        rushUntilMs = -100000;
        cutInMs = -100000;
        rollMs = -100000;
        SLASHES.clear();
    }

    // ---------------------------------------------------------------- rendering

    public static final IGuiOverlay OVERLAY = (gui, g, pt, w, h) -> {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;
        long now = System.currentTimeMillis();
        // The entry is drawn first, so slashes from the same frame appear on top of it.
        renderEntry(g, mc.f_91062_, w, h, now);
        renderSlashes(g, w, h, now);
    };

    private static void renderEntry(GuiGraphics g, Font font, int w, int h, long now) {
        long age = now - entryMs;
        // Nothing is drawn before the first entry or after the 850 ms stamp lifetime.
        if (age < 0 || age > STAMP_MS) return;
        int accent = kindColor(entryKind);
        ClientConfig cfg = cfg();

        // ---- the slash takeover
        if (age < ENTRY_MS && cfg.uiScreenFlash) {
            boolean ink = age < INK_MS;
            // Fade stays at 1 through the ink phase, then falls linearly to 0 at 330 ms. At age
            // 220 it is 1 - 110/220 = 0.5.
            float fade = ink ? 1F : 1F - (age - INK_MS) / (float) (ENTRY_MS - INK_MS);
            if (ink) {
                // Alpha falls from 190 at age 0 to 40 at 110 ms, for example 115 at age 55.
                int a = Mth.m_14045_((int) (150 * (1F - age / (float) INK_MS)) + 40, 0, 255);
                g.m_280509_(0, 0, w, h, a << 24 | 0xF8F8FF);
            }
            // A square 1.6× the larger screen side still covers every corner when rotated, since
            // the screen diagonal is at most about 1.41× that side.
            int size = (int) (Math.max(w, h) * 1.6F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            if (ink) {
                // During ink the texture is tinted near-black, and afterwards it takes the accent
                // colour at 0.55·fade opacity.
                g.m_280246_(0.02F, 0.02F, 0.05F, 0.85F);
            } else {
                g.m_280246_((accent >> 16 & 255) / 255F, (accent >> 8 & 255) / 255F,
                        (accent & 255) / 255F, 0.55F * fade);
            }
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(w / 2F, h / 2F, 0);
            // The lines turn 0.02° per ms, about 6.6° over the takeover.
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(entryAngle + age * 0.02F));
            g.m_280411_(SPEED_LINES, -size / 2, -size / 2, size, size, 0F, 0F, 512, 512, 512, 512);
            g.m_280168_().m_85849_();
            // The tint is reset to white so later draws are not coloured by it.
            g.m_280246_(1F, 1F, 1F, 1F);

            edges(g, w, h, accent, 0.5F * fade);
        }

        // Cinematic's entry is the cut-in; no labels
        if (entryKind == 2) return;

        // ---- the tilted combat stamp
        float t = Mth.m_14036_(age / 100F, 0F, 1F);
        // The stamp snaps in over the first 100 ms.
        float snap = 1F - (1F - t) * (1F - t); // easeOutQuad
        // Hold stays at 0 until 620 ms and reaches 1 at 850 ms, the stamp lifetime.
        float hold = Mth.m_14036_((age - 620) / 230F, 0F, 1F);
        // Scale shrinks from 3.2 to 1.4 by 100 ms, then grows by up to 8% during the hold,
        // reaching 1.512.
        float scale = (3.2F - 1.8F * snap) * (1F + 0.08F * hold);
        float alpha = t * (1F - hold);
        if (alpha <= 0.02F) return;

        Component label = Component.m_237115_(labelKey(entryKind));
        // The stamp sits at 36% of screen height and rises 10 px as it fades.
        int cx = w / 2, cy = (int) (h * 0.36F) - (int) (hold * 10);

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-6F));
        // dark slanted bar behind the word
        int tw = font.m_92852_(label);
        // The band is sized in unscaled units to match text drawn at scale·0.5. For tw=40 and
        // scale 1.4, bandW = 66·0.7 = 46.
        int bandW = (int) ((tw + 26) * scale * 0.5F), bandH = (int) (11 * scale);
        int a = Mth.m_14045_((int) (alpha * 220), 0, 255);
        g.m_280509_(-bandW - 12, -bandH / 2, bandW + 12, bandH / 2, a << 24 | 0x0A0A12);
        // Accent strips 2 px thick run along the top and bottom of the dark band.
        g.m_280509_(-bandW - 12, -bandH / 2 - 2, bandW + 12, -bandH / 2, a << 24 | accent & 0xFFFFFF);
        g.m_280509_(-bandW - 12, bandH / 2, bandW + 12, bandH / 2 + 2, a << 24 | accent & 0xFFFFFF);
        // speed wedges on the ends
        for (int i = 0; i < 6; i++) {
            int c = Mth.m_14045_((int) (a * (1F - i / 6F)), 0, 255) << 24 | 0x0A0A12;
            g.m_280509_(bandW + 12 + i * 3, -bandH / 2 + i * 2, bandW + 15 + i * 3, bandH / 2 - i * 2, c);
            g.m_280509_(-bandW - 15 - i * 3, -bandH / 2 + i * 2, -bandW - 12 - i * 3, bandH / 2 - i * 2, c);
        }
        // the word: ink outline + fill + gloss
        g.m_280168_().m_85841_(scale * 0.5F, scale * 0.5F, 1F);
        outlined(g, font, label, -tw / 2, -4, accent, alpha);
        g.m_280168_().m_85849_();
    }

    /** Outlined chrome text (ink rim, dark under-shadow, fill, top gloss). */
    static void outlined(GuiGraphics g, Font font, Component text, int x, int y, int rgb, float alpha) {
        // Alpha never drops below 8, so the outline keeps a faint presence even at alpha 0.
        int a = Mth.m_14045_((int) (alpha * 255), 8, 255);
        int black = a << 24;
        // The text is drawn at all eight one-pixel neighbours in black to form the rim.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) g.m_280614_(font, text, x + dx, y + dy, black, false);
            }
        }
        // A darkened accent copy one pixel lower forms the under-shadow.
        g.m_280614_(font, text, x, y + 1, a << 24 | Pal2.dark(rgb), false);
        g.m_280614_(font, text, x, y, a << 24 | 0xFFFFFF, false);
        // The accent is laid over the white fill at 55% of the alpha, so the fill reads as a pale
        // tint. The draw order sets the layering.
        g.m_280614_(font, text, x, y, Mth.m_14045_((int) (a * 0.55F), 0, 255) << 24 | rgb & 0xFFFFFF, false);
    }

    /** Inward-fading accent edges: flash framing that leaves the center clear. */
    private static void edges(GuiGraphics g, int w, int h, int rgb, float alpha) {
        int steps = 8;
        // There are eight rings, each about a 72nd of the width or height thick, and never under 1
        // px. For w=1920 that is 1920/9/8 = 26.
        int bx = Math.max(1, w / 9 / steps), by = Math.max(1, h / 9 / steps);
        for (int i = 0; i < steps; i++) {
            float t = 1F - i / (float) steps;
            // Opacity falls with the square of distance inward, so ring 4 gets a quarter of the
            // outer alpha.
            int a = Mth.m_14045_((int) (alpha * t * t * 255), 0, 255);
            if (a <= 0) continue;
            int c = a << 24 | rgb & 0xFFFFFF;
            g.m_280509_(i * bx, i * by, w - i * bx, i * by + by, c); // top
            g.m_280509_(i * bx, h - i * by - by, w - i * bx, h - i * by, c); // bottom
            // The left and right strips start and end where the top and bottom strips stop, so no
            // pixel is blended twice, even across neighbouring rings.
            g.m_280509_(i * bx, i * by + by, i * bx + bx, h - i * by - by, c); // left
            g.m_280509_(w - i * bx - bx, i * by + by, w - i * bx, h - i * by - by, c); // right
        }
    }

    /** Chain-hit slashes: a white-hot streak that scissors across the screen and fades. */
    private static void renderSlashes(GuiGraphics g, int w, int h, long now) {
        if (SLASHES.isEmpty()) return;
        Iterator<Slash> it = SLASHES.iterator();
        while (it.hasNext()) {
            Slash s = it.next();
            long age = now - s.ms;
            long life = s.last ? 320 : 220;
            // Slashes past their lifetime are removed through the iterator while the list is being
            // walked.
            if (age > life) { it.remove(); continue; }
            float grow = Mth.m_14036_(age / 50F, 0F, 1F);
            // Fade stays full for 60 ms, then falls linearly to zero at the end of life. A normal
            // slash at 140 ms gets 1 - 80/160 = 0.5.
            float fade = 1F - Mth.m_14036_((age - 60) / (float) (life - 60), 0F, 1F);

            float len = Math.max(w, h) * 0.75F * (s.last ? 1.3F : 1F);
            float cx = w * (0.5F + s.offX), cy = h * (0.5F + s.offY);
            float ca = (float) Math.cos(Math.toRadians(s.angle)), sa = (float) Math.sin(Math.toRadians(s.angle));
            // The start is one end of a segment centred on the jittered point. The end point
            // extends toward the far end as grow goes from 0 to 1 over 50 ms.
            float x0 = cx - ca * len * 0.5F, y0 = cy - sa * len * 0.5F;
            float x1 = x0 + ca * len * grow, y1 = y0 + sa * len * grow;
            float thick = (s.last ? 9F : 6F) * fade;
            int a = Mth.m_14045_((int) (fade * 255), 0, 255);
            // dark under-cut for crispness, then the hot streak
            RadarArt.line(g, x0, y0, x1, y1, thick + 3F, a << 24, a << 24);
            RadarArt.line(g, x0, y0, x1, y1, thick, a << 24 | 0xFFFFFF, Mth.m_14045_((int) (a * 0.3F), 0, 255) << 24 | 0xFFF2C0);
        }
    }

    // ---------------------------------------------------------------- the cut-in

    static void renderCutIn(GuiGraphics g, int w, int h) {
        long age = System.currentTimeMillis() - cutInMs;
        // Nothing is drawn outside the 720 ms window or when there is no local player.
        if (age < 0 || age > CUT_IN_MS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        Font font = mc.f_91062_;

        // enter 0..140, hold, exit 560..720
        float in = Mth.m_14036_(age / 140F, 0F, 1F);
        in = 1F - (1F - in) * (1F - in) * (1F - in);
        float out = Mth.m_14036_((age - 560) / 160F, 0F, 1F);
        out = out * out;
        float alpha = 1F - out;

        ResourceLocation mySkin = mc.f_91074_.m_108560_();
        Entity victim = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(cutInVictim);
        // Only a player victim supplies a skin. Other entities or a missing entity leave it null,
        // so band draws eye slits instead.
        ResourceLocation theirSkin = victim instanceof AbstractClientPlayer ap ? ap.m_108560_() : null;
        // The name is taken from the stored cinematicStart value first, then the entity's name,
        // and otherwise a literal "?".
        Component theirName = cutInVictimName != null ? cutInVictimName
                : victim != null ? victim.m_5446_() : Component.m_237113_("?");

        // the two diagonal gaze bands
        float drift = age * 0.02F; // subtle motion the whole time they're on screen
        // The upper band at 33% height slides in from the left and leaves to the left. The lower
        // band at 62% mirrors it from the right. Both drift 0.02 px/ms.
        band(g, font, w, h * 0.33F, -w * (1F - in) - w * out + drift, mySkin, mc.f_91074_.m_5446_(),
                0xFFD34D, alpha, false, age);
        band(g, font, w, h * 0.62F, w * (1F - in) + w * out - drift, theirSkin, theirName,
                0xFF5A4A, alpha, true, age);

        // the "VS" slams in at the center
        float vsIn = Mth.m_14036_((age - 110) / 90F, 0F, 1F);
        if (vsIn > 0 && alpha > 0.05F) {
            float s = 4.2F - 1.4F * vsIn;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(w / 2F, h * 0.475F, 0);
            g.m_280168_().m_85841_(s, s, 1F);
            Component vs = Component.m_237115_("evsatec.combo.vs");
            outlined(g, font, vs, -font.m_92852_(vs) / 2, -4, 0xFFD34D, vsIn * alpha);
            g.m_280168_().m_85849_();
        }
    }

    /**
     * One diagonal gaze band: a tilted dark slab with motion streaks, the skin's eye band
     * stretched as the face, and the name beside it.
     * {@code mirrored} puts the face on the right and the name on the left.
     */
    private static void band(GuiGraphics g, Font font, int w, float y, float offX,
                             @Nullable ResourceLocation skin, Component name, int accent,
                             float alpha, boolean mirrored, long age) {
        if (alpha <= 0.02F) return;
        // The slab is 1.4× the screen width, wider than the screen.
        int bw = (int) (w * 1.4F), bh = 62;
        int a = Mth.m_14045_((int) (alpha * 235), 0, 255);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(w / 2F + offX, y, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-7F));
        // slab + accent edges
        g.m_280509_(-bw / 2, -bh / 2, bw / 2, bh / 2, a << 24 | 0x0C0C14);
        g.m_280509_(-bw / 2, -bh / 2 - 3, bw / 2, -bh / 2, a << 24 | accent & 0xFFFFFF);
        g.m_280509_(-bw / 2, bh / 2, bw / 2, bh / 2 + 3, a << 24 | accent & 0xFFFFFF);
        // motion streaks scrolling across it
        for (int i = 0; i < 9; i++) {
            // Java's precedence makes this (i·23) % 52. For i=3 that is 69 % 52 = 17, giving ly =
            // -4, and the length is 40 + 111 % 90 = 61.
            int ly = -bh / 2 + 5 + i * 23 % (bh - 10);
            int len = 40 + i * 37 % 90;
            // The streaks scroll at 1.1 px/ms, reversed on the mirrored band. Java's remainder can
            // be negative, so the result is wrapped into [0, bw) and then recentred.
            int lx = (int) ((age * (mirrored ? -1.1F : 1.1F) + i * 157) % bw);
            if (lx < 0) lx += bw;
            lx -= bw / 2;
            g.m_280509_(lx, ly, lx + len, ly + 1, Mth.m_14045_((int) (a * 0.25F), 0, 255) << 24 | 0xFFFFFF);
        }
        // the face: the skin's eye band, stretched wide
        int faceX = mirrored ? bw / 2 - 216 - (int) (w * 0.38F) : -bw / 2 + (int) (w * 0.38F);
        if (skin != null) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            g.m_280246_(1F, 1F, 1F, alpha);
            // geometry: rows 11-12 (the eye band), across 8-15 and 40-47
            for (int side = 0; side < 2; side++) {
                // Both passes draw to the same rectangle, so the one taken from column 40 lands on
                // top.
                int ox = (side == 0 ? 8 : 40);
                g.m_280411_(skin, faceX, -27, 216, 54, ox, 11F, 8, 2, 64, 64); // the eye band is the gaze
            }
            g.m_280246_(1F, 1F, 1F, 1F);
            // ink masks over the top and bottom edges of the eye band
            g.m_280509_(faceX, -27, faceX + 216, -22, Mth.m_14045_((int) (a * 0.6F), 0, 255) << 24);
            g.m_280509_(faceX, 22, faceX + 216, 27, Mth.m_14045_((int) (a * 0.6F), 0, 255) << 24);
        } else {
            // no skin yet: still ink two eye slits in the band's accent
            g.m_280509_(faceX + 40, -6, faceX + 92, 6, a << 24 | accent & 0xFFFFFF);
            g.m_280509_(faceX + 124, -6, faceX + 176, 6, a << 24 | accent & 0xFFFFFF);
        }
        // the name slams beside the face
        g.m_280168_().m_85836_();
        // The name sits 18 px outside the face. When mirrored it is right-aligned by drawing at
        // -nw, which grows leftward.
        int nx = mirrored ? faceX - 18 : faceX + 216 + 18;
        g.m_280168_().m_252880_(nx, -9F, 0);
        g.m_280168_().m_85841_(2.2F, 2.2F, 1F);
        int nw = font.m_92852_(name);
        outlined(g, font, name, mirrored ? -nw : 0, 0, accent, alpha);
        g.m_280168_().m_85849_();
        // This pop matches the push made before the slab translation.
        g.m_280168_().m_85849_();
    }

    /** Tiny palette helper. */
    private static final class Pal2 {
        /**
         * Each channel is scaled by 0.45 and truncated. For example, 0xFFD34D becomes 114, 94, 34.
         */
        static int dark(int rgb) {
            int r = (int) ((rgb >> 16 & 0xFF) * 0.45F), gg = (int) ((rgb >> 8 & 0xFF) * 0.45F), b = (int) ((rgb & 0xFF) * 0.45F);
            return r << 16 | gg << 8 | b;
        }
    }
}
