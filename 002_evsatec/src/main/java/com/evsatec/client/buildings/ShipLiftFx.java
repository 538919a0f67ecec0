/*
 * Plays a timed lift transition on the client whenever a ShipSequenceS2C message arrives. accept
 * starts a run or skips ahead, and stores its state in static fields: the start time, the
 * direction, the corsair palette flag and the destination text. Each GUI frame, hud turns elapsed
 * time into how shut the doors are, then dims the screen, draws both door leaves and, while they
 * are shut, the travel overlay. overlay and camera read the same clock to hide HUD overlays and
 * tilt the view. running is cleared once hud sees the run finished, or on logout.
 */
package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.ShipSequenceS2C;
import com.evsatec.sound.GalaxySounds;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side ship lift transition. Time-driven: sliding doors close over the HUD, a travel read
 * plays while they are shut, then they open again. All geometry is immediate-mode quad fills in the
 * GUI pass; the only 3D touch is a small camera pitch jolt while the doors are shut.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipLiftFx {

    /**
     * accept compares the current dimension's location with this id to choose the corsair palette.
     */
    private static final ResourceLocation ENCOUNTERS = EvsaTec.id("ship_encounters");

    /** Phase timings in seconds. */
    private static final float CLOSE = 0.45F;
    /**
     * The doors stay fully shut from CLOSE until this time, and a skip message jumps the clock
     * straight here.
     */
    private static final float OPEN_AT = 1.05F;
    /**
     * hud clears running on the first frame at or after this many seconds.
     */
    private static final float TOTAL = 1.5F;

    /**
     * A System.nanoTime reading; t() measures elapsed seconds from it.
     */
    private static long start;
    private static boolean running;
    private static boolean corsair;
    private static boolean openedSound;
    private static int dir; // +1 going up, -1 going down
    /**
     * When this is empty, travel shows a translated "going up" or "going down" line instead.
     */
    private static Component dest = Component.m_237119_();

    private ShipLiftFx() {
    }

    public static boolean active() {
        return running;
    }

    /**
     * Kind 0 is a skip: start is moved back so t() reads OPEN_AT, which begins the opening phase
     * at once. It is ignored when idle or already opening. Any other kind starts a new run, but
     * only if a player and level exist.
     */
    public static void accept(ShipSequenceS2C m) {
        Minecraft mc = Minecraft.m_91087_();
        if (m.kind() == 0) {
            if (running && t() < OPEN_AT) {
                start = System.nanoTime() - (long) (OPEN_AT * 1_000_000_000L);
            }
            return;
        }
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        running = true;
        start = System.nanoTime();
        openedSound = false;
        corsair = ENCOUNTERS.equals(mc.f_91073_.m_46472_().m_135782_());
        // The message's y is compared with the player's position value, and a tie counts as going
        // up.
        dir = m.y() >= mc.f_91074_.m_20186_() ? 1 : -1;
        dest = ShipGuide.destination(dir);
    }

    private static float t() {
        return (System.nanoTime() - start) / 1_000_000_000F;
    }

    /** Doors closed-ness: 0 fully open to 1 fully shut across CLOSE, holds at 1, then opens. */
    private static float closed(float t) {
        // An ease-out cubic scaled by 1.03 reaches full closure early and is clamped. For example,
        // t=0.225 gives k=0.5, e=0.875 and a result of 0.901, and full closure arrives near
        // t=0.31.
        if (t < CLOSE) {
            float k = t / CLOSE;
            float e = 1F - (1F - k) * (1F - k) * (1F - k);
            return Math.min(1F, e * 1.03F);
        }
        if (t < OPEN_AT) {
            return 1F;
        }
        // For the first 12% of the opening phase the doors stay shut, then a smoothstep opens
        // them. At t=1.3, k=0.556, e=0.495 and the result is about 0.507.
        float k = Mth.m_14036_((t - OPEN_AT) / (TOTAL - OPEN_AT), 0F, 1F);
        float e = k < 0.12F ? 0F : (k - 0.12F) / 0.88F;
        return 1F - (e * e * (3F - 2F * e));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hud(RenderGuiEvent.Post e) {
        if (!running) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        float t = t();
        // The frame that ends a run draws nothing. Only this check and logout ever clear running.
        if (t >= TOTAL || mc.f_91074_ == null) {
            running = false;
            return;
        }
        // The open sound fires once per run because accept resets openedSound.
        if (!openedSound && t >= OPEN_AT) {
            openedSound = true;
            mc.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(GalaxySounds.SHIP_DOOR_OPEN.get(), 1.05F, 0.7F));
        }

        GuiGraphics g = e.getGuiGraphics();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        float c = closed(t);
        // half rounds up so the two leaves cover an odd width. At w=427 and c=0.5, half is 214 and
        // reach is 107.
        int half = (w + 1) / 2;
        int reach = Math.round(half * c);
        // With the doors fully open, nothing is drawn, including the dim.
        if (reach <= 0) {
            return;
        }

        // Dim the screen as the doors close.
        int shade = (int) (110F * c);
        g.m_280509_(0, 0, w, h, shade << 24);

        // The left leaf's right edge sits at reach and the right leaf starts at w-reach, so at
        // full closure they meet in the middle and overlap by one pixel on odd widths.
        leaf(g, reach - half, 0, half, h, false, t);
        leaf(g, w - reach, 0, half, h, true, t);

        // The travel overlay appears from about t=0.31 until the 12% hold in closed ends, near
        // t=1.104.
        if (c >= 0.999F) {
            travel(g, w, h, t);
        }
    }

    /** One sliding door panel; right marks the panel whose meeting edge is on its left side. */
    private static void leaf(GuiGraphics g, int x, int y, int w, int h, boolean right, float t) {
        boolean c = corsair;
        int top = c ? 0xFF353A40 : 0xFFD9DDE0;
        int bottom = c ? 0xFF1B1F23 : 0xFFAEB5BA;
        int dark = c ? 0xFF121518 : 0xFF8C949A;
        int hi = c ? 0xFF4F575F : 0xFFF4F6F7;
        int trim = c ? 0xFF2A2F34 : 0xFFB89A5A;
        int glow = c ? 0xFFFFA040 : 0xFF54E8F2;

        g.m_280024_(x, y, x + w, y + h, top, bottom);

        // Frame: top and bottom trim plus a jamb along the inner edge.
        g.m_280509_(x, y, x + w, y + 3, trim);
        g.m_280509_(x, y + h - 5, x + w, y + h, trim);
        // The jamb lies on the meeting edge: x for the right leaf and x+w-6 for the left.
        int seamX = right ? x : x + w - 6;
        g.m_280509_(seamX, y, seamX + 6, y + h, hi);
        g.m_280509_(right ? x + 2 : x + w - 4, y + 3, right ? x + 4 : x + w - 2, y + h - 5, dark);

        // Raised panels above and below the middle band.
        int px0 = x + (right ? 14 : 10);
        int px1 = x + w - (right ? 10 : 14);
        // band is worked out from h alone, so it assumes y is 0, as hud passes. At h=240, band is
        // 110 and bandH is 21.
        int band = h / 2 - h / 22;
        int bandH = h / 11;
        plate(g, px0, y + 12, px1, band - 6, hi, dark);
        plate(g, px0, band + bandH + 6, px1, y + h - 16, hi, dark);

        // The middle band between the two panels, hazard striped on the corsair ship.
        if (c) {
            hazard(g, x, band, w, bandH);
        } else {
            g.m_280509_(x + 3, band, x + w - 6, band + bandH, 0xFF8E7240);
            g.m_280509_(x + 3, band, x + w - 6, band + 1, 0xFFE2C98C);
            g.m_280509_(x + 3, band + bandH - 1, x + w - 6, band + bandH, 0xFF5C4826);
        }

        // Pulsing glow along the meeting edge.
        float k = 0.75F + 0.25F * Mth.m_14031_(t * 9F);
        int ga = Math.round(255F * k);
        int gx = right ? x + 1 : x + w - 3;
        // The glow colour's RGB is kept and its alpha is replaced.
        g.m_280509_(gx, y + 4, gx + 2, y + h - 6, (ga << 24) | (glow & 0xFFFFFF));
        int soft = Math.round(70F * k);
        g.m_280509_(right ? x + 3 : x + w - 9, y + 4,
                right ? x + 9 : x + w - 3, y + h - 6, (soft << 24) | (glow & 0xFFFFFF));
    }

    /** A bevelled door panel with corner studs. */
    private static void plate(GuiGraphics g, int x0, int y0, int x1, int y1, int hi, int dark) {
        // Plates under 8 pixels in either direction are skipped, because there is no room for the
        // bevel and studs.
        if (x1 - x0 < 8 || y1 - y0 < 8) {
            return;
        }
        g.m_280509_(x0, y0, x1, y0 + 1, hi);
        g.m_280509_(x0, y0, x0 + 1, y1, hi);
        g.m_280509_(x0, y1 - 1, x1, y1, dark);
        g.m_280509_(x1 - 1, y0, x1, y1, dark);
        for (int[] s : new int[][] {{x0 + 4, y0 + 4}, {x1 - 6, y0 + 4}, {x0 + 4, y1 - 6}, {x1 - 6, y1 - 6}}) {
            g.m_280509_(s[0], s[1], s[0] + 2, s[1] + 2, dark);
            g.m_280509_(s[0], s[1], s[0] + 1, s[1] + 1, hi);
        }
    }

    /** Dark band with diagonal amber stripes clipped by a scissor. */
    private static void hazard(GuiGraphics g, int x, int y, int w, int hgt) {
        g.m_280509_(x, y, x + w, y + hgt, 0xFF17191B);
        // The scissor and the outer pose push must be closed in reverse order, as done at the end
        // of this method.
        g.m_280588_(x, y, x + w, y + hgt);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        // Each stripe is step wide and rotated by -45 degrees about its own origin, and stripes
        // are 2*step apart. Starting at -2*hgt fills the left end once the stripes are tilted.
        int step = Math.max(6, hgt);
        for (int i = -2 * hgt; i < w + 2 * hgt; i += step * 2) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(i, 0.0F, 0.0F);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-45F));
            g.m_280509_(0, -hgt * 2, step, hgt * 3, 0xFFD9A21C);
            g.m_280168_().m_85849_();
        }
        g.m_280168_().m_85849_();
        g.m_280618_();
        g.m_280509_(x, y, x + w, y + 1, 0xFF4A5056);
        g.m_280509_(x, y + hgt - 1, x + w, y + hgt, 0xFF0D0F11);
    }

    /** Motion streaks plus a destination label, shown while the doors are shut. */
    private static void travel(GuiGraphics g, int w, int h, float t) {
        Minecraft mc = Minecraft.m_91087_();
        int glow = corsair ? 0xFFA040 : 0x54E8F2;
        int streaks = 4;
        // k runs from 0 to 1 across the shut hold. Each streak crosses the screen 2.2 times,
        // offset by a quarter; at k=0.5, streak 1 has p=0.35.
        float k = Mth.m_14036_((t - CLOSE) / (OPEN_AT - CLOSE), 0F, 1F);
        for (int i = 0; i < streaks; i++) {
            float p = (k * 2.2F + i / (float) streaks) % 1F;
            int yy = dir > 0 ? Math.round(h * p) : Math.round(h * (1F - p));
            // Streak alpha follows a half sine, so it is 200 mid-screen and zero at either edge.
            int a = Math.round(200F * Mth.m_14031_(p * (float) Math.PI));
            g.m_280509_(w / 2 - 40, yy, w / 2 + 40, yy + 2, (a << 24) | glow);
            g.m_280509_(w / 2 - 90, yy, w / 2 + 90, yy + 1, ((a / 3) << 24) | glow);
        }

        // The label fades in over the first 20% of k and out over the last 20%, so k=0.1 gives
        // alpha 128.
        int alpha = Math.round(255F * Mth.m_14036_(Math.min(k * 5F, (1F - k) * 5F), 0F, 1F));
        if (alpha < 8) {
            return;
        }
        Component arrow = Component.m_237113_(dir > 0 ? "\u25B2" : "\u25BC");
        Component line = dest.getString().isEmpty()
                ? Component.m_237115_(dir > 0 ? "evsatec.ship.lift.going_up" : "evsatec.ship.lift.going_down")
                : dest;
        // The box fits the text width, with a floor of 60 plus 24 pixels of padding.
        int tw = Math.max(mc.f_91062_.m_92852_(line), 60) + 24;
        int cy = h / 2 - 16;
        g.m_280509_(w / 2 - tw / 2, cy, w / 2 + tw / 2, cy + 32, (alpha * 200 / 255) << 24 | 0x0A0C0E);
        g.m_280509_(w / 2 - tw / 2, cy + 31, w / 2 + tw / 2, cy + 32, (alpha << 24) | glow);
        // The arrow bobs 2 pixels, and its sign follows dir.
        float bob = Mth.m_14031_(t * 12F) * 2F * dir;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(w / 2F, cy + 4 - bob, 0);
        g.m_280653_(mc.f_91062_, arrow, 0, 0, (alpha << 24) | glow);
        g.m_280168_().m_85849_();
        g.m_280653_(mc.f_91062_, line, w / 2, cy + 18, (alpha << 24) | 0xF2F4F6);
    }

    /** Hide the regular HUD overlays while the doors are mostly shut. */
    @SubscribeEvent
    public static void overlay(RenderGuiOverlayEvent.Pre e) {
        // t() is read twice here. Overlays are hidden from 0.2 s, when the doors are about 85%
        // shut, to 1.3 s, when they are about half open.
        if (running && t() > 0.2F && t() < 1.3F) {
            e.setCanceled(true);
        }
    }

    /** Small pitch jolts as the lift starts and stops while the doors are shut. */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles e) {
        if (!running) {
            return;
        }
        float t = t();
        float jolt = 0F;
        // The start jolt is a half sine over 0.18 s that peaks at 0.9 degrees. The stop jolt
        // covers the last 0.18 s before OPEN_AT, peaks at -0.6 degrees, and both are multiplied by
        // dir.
        if (t > CLOSE && t < 0.63F) {
            jolt = Mth.m_14031_((t - CLOSE) / 0.18F * (float) Math.PI) * 0.9F;
        } else if (t > OPEN_AT - 0.18F && t < OPEN_AT) {
            float k = (t - OPEN_AT + 0.18F) / 0.18F;
            jolt = -Mth.m_14031_(k * (float) Math.PI) * 0.6F;
        }
        if (jolt != 0F) {
            e.setPitch(e.getPitch() + jolt * dir);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Only running is cleared; the other fields stay as they are until the next accept resets
        // them.
        running = false;
    }
}
