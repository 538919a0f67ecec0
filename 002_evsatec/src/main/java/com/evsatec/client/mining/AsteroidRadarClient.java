/*
 * Draws the asteroid detector's HUD from server radar messages. handle() stores the latest
 * message; a mode 1 message also restarts the ping ring and rebuilds the timed list of scan marks.
 * The client tick removes expired marks and paces a proximity beep toward entry 0 while the
 * detector is held and the data is under 2.5 s old. The level render event captures the camera
 * matrices and position that marker() needs to project world points onto the screen, and logout
 * clears all of that state. The overlay draws the ping ring, the marks, and then the radar or
 * no-signal panel in a translated and scaled pose, publishing the panel's screen rectangle for
 * editBounds().
 */
package com.evsatec.client.mining;

import com.evsatec.client.title.TitleArt;
import com.evsatec.client.title.TitleText;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.mining.AsteroidDetectorItem;
import com.evsatec.mining.net.AsteroidRadarS2C;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The detector's eyes: a small edge-docked radar and on-screen markers for the
 * asteroids the server reported. The radar is polar-projected (rotates with the
 * player's view), a ping ring grows from the screen centre on scan, and a
 * "no signal" dish is shown outside of space. Sounds are non-positional
 * Minecraft sounds, idle when irrelevant.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class AsteroidRadarClient {

    /** HUD overlay entry point. */
    public static final IGuiOverlay OVERLAY =
            (gui, g, partial, w, h) -> render(g, w, h, partial);

    /**
     * Plain RGB with no alpha; TitleArt calls take alpha separately, and rect calls OR in
     * 0xFF000000 to make these opaque.
     */
    private static final int TEAL = 0x5FF5E0;
    private static final int GOLD = 0xFFC83D;
    private static final int DARK = 0x07161B;
    private static final int EDGE = 0x1F8E88;

    /**
     * Latest message of any mode. It is null before the first one arrives and after logout, and
     * its parallel arrays treat entry 0 as the nearest asteroid.
     */
    @Nullable private static AsteroidRadarS2C track;
    /**
     * Arrival time in wall-clock ms; fresh() counts the data as stale 2500 ms after it, which
     * hides the radar and stops beeps.
     */
    private static long trackMs;

    /**
     * One scan hit at its block centre (hence +0.5), with an absolute expiry time in ms.
     */
    private record Mark(double x, double y, double z, int radius, boolean rich, long until) {}
    private static final List<Mark> MARKS = new ArrayList<>();
    /**
     * Starting far in the past puts the ring's progress value well above 1, so no ring shows
     * before the first scan.
     */
    private static long pingMs = -100_000;

    // ticks since the last proximity beep
    private static int beepTimer;

    private AsteroidRadarClient() {}

    /** The last drawn on-screen panel rect {x,y,w,h}, or null once it hasn't been drawn for 500 ms. */
    @Nullable
    public static float[] editBounds() {
        // drawnMs only advances when the radar panel draws, which needs the detector held and
        // fresh data. The clone keeps callers from altering the array render rewrites each frame.
        return System.currentTimeMillis() - drawnMs < 500 ? BOUNDS.clone() : null;
    }

    /**
     * Mode 1 counts as a scan: it restarts the ping and replaces every mark. Any mode refreshes
     * track and trackMs. For example, markSeconds 20 makes marks expire at now + 20000 ms.
     */
    public static void handle(AsteroidRadarS2C msg) {
        long now = System.currentTimeMillis();
        if (msg.mode == 1) {
            pingMs = now;
            MARKS.clear();
            for (int i = 0; i < msg.count(); i++) {
                MARKS.add(new Mark(msg.x[i] + 0.5, msg.y[i] + 0.5, msg.z[i] + 0.5,
                        msg.radius[i], msg.rich[i], now + msg.markSeconds * 1000L));
            }
        }
        track = msg;
        trackMs = now;
    }

    private static boolean fresh() {
        return track != null && System.currentTimeMillis() - trackMs < 2500;
    }

    // --- sounds and mark lifetime ----------------------------------------
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.m_91104_()) return;
        // Expiry is wall-clock based; render fades marks over their last two seconds before this
        // drops them.
        MARKS.removeIf(m -> System.currentTimeMillis() > m.until());

        // t is only dereferenced once fresh() has confirmed track is non-null.
        AsteroidRadarS2C t = track;
        // Resetting the counter on any failed condition makes the first beep after recovery wait a
        // full interval.
        if (!AsteroidDetectorItem.held(p) || !fresh() || !t.inSpace || t.count() == 0) {
            beepTimer = 0;
            return;
        }
        // soft, sparse distance beep — getting closer speeds it up and raises the pitch
        double d = Math.sqrt(p.m_20275_(t.x[0] + 0.5, t.y[0] + 0.5, t.z[0] + 0.5));
        // Within radius + 3 blocks counts as being at the asteroid; the counter keeps its value
        // here.
        if (d <= t.radius[0] + 3) return; // on/in it: no beep
        // The interval grows by one tick per 30 blocks, bounded by 4 and 40. At d = 300 a beep
        // comes every 10 ticks; at d = 60 the raw value 2 is raised to 4.
        int every = Mth.m_14045_((int) (d / 30), 4, 40);
        if (++beepTimer < every) return;
        beepTimer = 0;
        // k falls from 1 at the asteroid to 0 at 600 blocks or more. At d = 300, k = 0.5 and the
        // two sound arguments become 1.6 and 0.325.
        float k = 1f - Mth.m_14036_((float) d / 600f, 0f, 1f);
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12170_.m_203334_(), 1.2f + 0.8f * k, 0.25f + 0.15f * k));
    }

    // --- rendering --------------------------------------------------------
    private static final Matrix4f VIEW = new Matrix4f();
    /**
     * VIEW and PROJ are overwritten every frame and read later by marker() in the HUD pass of the
     * same frame.
     */
    private static final Matrix4f PROJ = new Matrix4f();
    private static Vec3 camPos = Vec3.f_82478_;
    /**
     * Stays false until the first capture and again after logout; marker() draws nothing while it
     * is false.
     */
    private static boolean viewOk;

    // camera matrices captured each frame for projecting world markers onto the HUD
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Captures only at AFTER_LEVEL so the matrices match the finished world render. set()
        // copies the values into the reused matrices.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        VIEW.set(event.getPoseStack().m_85850_().m_252922_());
        PROJ.set(event.getProjectionMatrix());
        camPos = event.getCamera().m_90583_();
        viewOk = true;
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the state so a new session starts with no old asteroids or stale camera.
        track = null;
        MARKS.clear();
        viewOk = false;
    }

    private static void render(GuiGraphics g, int w, int h, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91066_.f_92062_) return;
        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;
        boolean held = AsteroidDetectorItem.held(p);
        // Stale data disables only the radar; marks keep drawing until they expire.
        AsteroidRadarS2C t = fresh() ? track : null;

        // ping ring from screen centre
        float pa = (now - pingMs) / 900f;
        // pa runs from 0 to 1 over 900 ms after a scan. The 6 px band grows to 0.75 of the larger
        // screen side while its alpha fades from 0.55; at w = 480 and pa = 0.5, r = 180.
        if (pa >= 0 && pa < 1) {
            float r = Math.max(w, h) * 0.75f * pa;
            TitleArt.ring(g, w / 2f, h / 2f, Math.max(0, r - 6), r,
                    TEAL, 0f, TEAL, 0.55f * (1 - pa), true);
        }

        // field markers
        for (int i = 0; i < MARKS.size(); i++) {
            // Tags number marks from 1 in list order. Alpha is remaining seconds / 2, clamped, so
            // a mark is full until 2 s remain and is at 0.5 with 1 s left.
            Mark m = MARKS.get(i);
            float life = (m.until() - now) / 1000f;
            marker(g, font, p, w, h, m.x(), m.y(), m.z(), m.radius(), m.rich(),
                    String.valueOf(i + 1), Mth.m_14036_(life / 2f, 0f, 1f), now);
        }

        // Everything below needs the detector held and fresh data.
        if (!held || t == null) return;

        // === radar, edge-docked ===
        // Everything below draws in a translated, scaled space set by the
        // configured radarX / radarY / radarScale, with the unscaled home
        // position flush right.
        ClientConfig cfg = GalaxyConfig.client();
        // The scale is kept in 0.5..2.5. Translating by w*(1-rs) pins the right edge: panel x = w
        // maps to radarX + w*(1-rs) + w*rs = radarX + w.
        float rs = Mth.m_14036_(cfg.radarScale, 0.5f, 2.5f);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cfg.radarX + w * (1f - rs), cfg.radarY, 0f);
        g.m_280168_().m_85841_(rs, rs, 1f);
        // Starting boxX0 at w and boxY1 at 0 means box() can only widen them to the boxes actually
        // drawn this frame.
        boxX0 = w;
        boxY1 = 0; // the text-box helpers grow these to the panel's bounds
        if (!t.inSpace) {
            noSignal(g, font, w, t, now);
        } else {
            radar(g, font, p, w, t, now, partial);
        }
        // Pops the push made before translating and must follow both branches, or the scale would
        // leak into the fallback marker below.
        g.m_280168_().m_85849_();

        // screen-space bounds of the panel after scaling and translating
        float x0 = Math.min(w - 91f, boxX0);
        // Maps panel coordinates through the same translate and scale. The left edge is at least w
        // - 91, the dish shadow's left edge (w - 54 - 37). The right edge is w - 6, the top is 4,
        // and the bottom is at least 90.
        BOUNDS[0] = cfg.radarX + w * (1f - rs) + x0 * rs;
        BOUNDS[1] = cfg.radarY + 4f * rs;
        BOUNDS[2] = (w - 6f - x0) * rs;
        BOUNDS[3] = (Math.max(boxY1, 90f) - 4f) * rs;
        drawnMs = now;

        // with no scan marks showing, mark the nearest asteroid itself
        if (t.inSpace && t.count() > 0 && MARKS.isEmpty()) {
            // Drawn after the pop in unscaled screen space, with full alpha and no tag.
            marker(g, font, p, w, h, t.x[0] + 0.5, t.y[0] + 0.5, t.z[0] + 0.5,
                    t.radius[0], t.rich[0], "", 1f, now);
        }
    }

    private static void noSignal(GuiGraphics g, Font font, int w, AsteroidRadarS2C t, long now) {
        // The same dish geometry as radar(): centre 54 left of the panel's right edge and 50 down,
        // radius 34.
        float cx = w - 54, cy = 50, r = 34;
        disc(g, cx, cy, r, now, false);
        // shifting noise speckle inside the disc
        int slot = (int) (now / 90);
        for (int i = 0; i < 14; i++) {
            float a = hash(slot * 31 + i) * 6.2831855f;
            float rr = hash(slot * 17 + i) * r * 0.9f;
            float x = cx + Mth.m_14089_(a) * rr;
            float y = cy + Mth.m_14031_(a) * rr;
            TitleArt.rect(g, x, y, x + 2 + hash(i * 7 + slot) * 4, y + 1, 0x805FF5E0);
        }
        center(g, font, TitleText.raw("evsatec.mining.detector.hud.no_signal"), cx, cy - 4, 0xFFFF6B6B);
        String l1 = TitleText.raw("evsatec.mining.detector.hud.go_up");
        String l2 = TitleText.raw("evsatec.mining.detector.hud.belt", t.beltInner, t.beltOuter);
        box(g, font, new String[] {l1, l2}, w, cy + r + 6, 0xFFE0F7F4);
        // slowly bobbing up-pointing arrow
        float bob = (float) Math.sin(now / 220.0) * 2f;
        // The arrow bobs ±2 px with a period of 2π·220 ms, about 1.4 s.
        center(g, font, "▲", cx, cy + 8 + bob, 0xFF5FF5E0);
    }

    private static void radar(GuiGraphics g, Font font, LocalPlayer p, int w,
                              AsteroidRadarS2C t, long now, float partial) {
        float cx = w - 54, cy = 50, r = 34;
        disc(g, cx, cy, r, now, true);

        // player-centred polar projection: forward is up, rotates with the player
        float yaw = Mth.m_14179_(partial, p.f_19859_, p.m_146908_()) * 0.017453292f;
        // The yaw is converted to radians. Dotting a horizontal offset with forward (fx,fz) and
        // right (rx,rz) gives its up and right components on the dish; at yaw 0, forward is +Z and
        // right is −X.
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw), rz = -Mth.m_14031_(yaw);
        Vec3 me = p.m_20318_(partial);
        float range = 600f;
        // Iterates in reverse so entry 0 is drawn last, on top.
        for (int i = t.count() - 1; i >= 0; i--) {
            double dx = t.x[i] + 0.5 - me.f_82479_, dy = t.y[i] + 0.5 - me.f_82480_, dz = t.z[i] + 0.5 - me.f_82481_;
            double hd = Math.sqrt(dx * dx + dz * dz);
            double d = Math.sqrt(hd * hd + dy * dy);
            // The square root compresses range. d = 150 gives sqrt(0.25) × 30 = 15 px from centre,
            // and anything at 600 blocks or beyond sits at r − 4 = 30.
            float k = Mth.m_14036_((float) Math.sqrt(d / range), 0f, 1f) * (r - 4);
            // Direction uses only the horizontal offset; points almost straight above or below sit
            // at the centre instead of dividing by near zero.
            float bx = hd < 1e-3 ? 0 : (float) ((dx * rx + dz * rz) / hd);
            float by = hd < 1e-3 ? 0 : (float) ((dx * fx + dz * fz) / hd);
            float x = cx + bx * k;
            // Screen y grows downward, so forward is subtracted.
            float y = cy - by * k;
            int col = t.rich[i] ? GOLD : TEAL;
            // Entry 0 pulses between half-sizes 2 and 2.8 about once a second; the others stay at
            // 1.5.
            float s = i == 0 ? 2f + 0.8f * (0.5f + 0.5f * (float) Math.sin(now / 160.0)) : 1.5f;
            TitleArt.ring(g, x, y, 0, s + 2.5f, col, 0.35f, col, 0f, true);
            TitleArt.rect(g, x - s, y - s, x + s, y + s, 0xFF000000 | col);
            // height cue arrow when far off our plane
            if (Math.abs(dy) > 12) {
                // Shows an up or down cue once the height difference exceeds 12 blocks.
                center(g, font, dy > 0 ? "▴" : "▾", x + 5, y - 4, 0xFF000000 | col);
            }
        }
        // player pip at centre
        TitleArt.rect(g, cx - 1, cy - 1, cx + 1, cy + 1, 0xFFFFFFFF);

        // caption box under the dish
        String[] lines;
        int color = 0xFFE0F7F4;
        if (t.count() == 0) {
            lines = new String[] {
                    TitleText.raw("evsatec.mining.detector.hud.none"),
                    TitleText.raw("evsatec.mining.detector.hud.belt", t.beltInner, t.beltOuter)};
        } else {
            double dx = t.x[0] + 0.5 - me.f_82479_, dy = t.y[0] + 0.5 - me.f_82480_, dz = t.z[0] + 0.5 - me.f_82481_;
            int d = (int) Math.sqrt(dx * dx + dy * dy + dz * dz);
            String title = TitleText.raw(t.rich[0] ? "evsatec.mining.detector.hud.rich"
                    : "evsatec.mining.detector.hud.asteroid");
            // Uses the same radius + 3 "here" rule as the beep and marker().
            if (d <= t.radius[0] + 3) {
                lines = new String[] {title, TitleText.raw("evsatec.mining.detector.hud.here")};
            } else {
                // Within 6 blocks vertically reads as level; otherwise above or below with the
                // magnitude. dy = −20.4 gives "below" with 20.
                int up = (int) Math.round(dy);
                String height = Math.abs(up) <= 6 ? TitleText.raw("evsatec.mining.detector.hud.level")
                        : TitleText.raw(up > 0 ? "evsatec.mining.detector.hud.above"
                                : "evsatec.mining.detector.hud.below", Math.abs(up));
                lines = new String[] {title,
                        TitleText.raw("evsatec.mining.detector.hud.dist", d) + "  " + height};
            }
            // A rich asteroid tints only the first line; box() draws the later lines grey.
            if (t.rich[0]) color = 0xFFFFE08A;
        }
        box(g, font, lines, w, cy + r + 6, color);

        // label above the dish while a shower is live
        if (t.shower) {
            center(g, font, TitleText.raw("evsatec.mining.detector.hud.shower"),
                    cx, cy - r - 10, 0xFFFFC83D);
        }
    }

    // --- drawing helpers --------------------------------------------------
    private static void disc(GuiGraphics g, float cx, float cy, float r, long now, boolean sweep) {
        // Layers the dish from back to front: a shadow out to r + 3, the dark face, then 1 px
        // range rings near 0.33r and 0.66r.
        TitleArt.ring(g, cx, cy, 0, r + 3, 0x101418, 0.85f, 0x101418, 0.85f, false);
        TitleArt.ring(g, cx, cy, 0, r, DARK, 0.92f, 0x0B2A33, 0.92f, false);
        // range rings at 1/3 and 2/3
        TitleArt.ring(g, cx, cy, r * 0.33f - 0.5f, r * 0.33f + 0.5f, EDGE, 0.7f, EDGE, 0.7f, false);
        TitleArt.ring(g, cx, cy, r * 0.66f - 0.5f, r * 0.66f + 0.5f, EDGE, 0.7f, EDGE, 0.7f, false);
        // rim and crosshair
        TitleArt.ring(g, cx, cy, r - 1.5f, r, TEAL, 0.9f, TEAL, 0.9f, false);
        TitleArt.rect(g, cx - r + 2, cy - 0.5f, cx + r - 2, cy + 0.5f, 0x601F8E88);
        TitleArt.rect(g, cx - 0.5f, cy - r + 2, cx + 0.5f, cy + r - 2, 0x601F8E88);
        // The top tick marks forward, since the radar projection puts forward up.
        TitleArt.rect(g, cx - 1.5f, cy - r + 2, cx + 1.5f, cy - r + 4, 0xFF5FF5E0); // N tick
        if (!sweep) return;

        // sweep wedge fading out behind its leading edge
        float a0 = (now % 2400) / 2400f * 6.2831855f;
        // Vertices take the current pose matrix, so the radar's translate and scale apply.
        BufferBuilder b = TitleArt.begin(g, com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES, true);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        int steps = 10;
        for (int i = 0; i < steps; i++) {
            float s0 = a0 - i * 0.07f, s1 = a0 - (i + 1) * 0.07f;
            float al = 0.45f * (1f - (float) i / steps);
            TitleArt.v(b, m, cx, cy, TEAL, al);
            TitleArt.v(b, m, cx + Mth.m_14031_(s0) * (r - 1.5f), cy - Mth.m_14089_(s0) * (r - 1.5f), TEAL, al);
            TitleArt.v(b, m, cx + Mth.m_14031_(s1) * (r - 1.5f), cy - Mth.m_14089_(s1) * (r - 1.5f), TEAL, al * 0.6f);
        }
        TitleArt.end(b);
    }

    /**
     * Projects a world point onto the HUD using this frame's camera data. Distance is measured
     * from the player's position, projection from the camera's.
     */
    private static void marker(GuiGraphics g, Font font, LocalPlayer p, int w, int h,
                               double x, double y, double z, int radius, boolean rich,
                               String tag, float alpha, long now) {
        // Near-invisible marks are skipped before any matrix work.
        if (!viewOk || alpha <= 0.02f) return;
        Vec3 me = p.m_20182_();
        int d = (int) Math.sqrt(me.m_82531_(x, y, z));
        if (d <= radius + 3) return; // you're in it — no marker needed
        // The point is expressed relative to the camera position captured in the same frame before
        // the view matrix applies.
        Vector4f v = new Vector4f((float) (x - camPos.f_82479_), (float) (y - camPos.f_82480_),
                (float) (z - camPos.f_82481_), 1f);
        VIEW.transform(v);
        // Projects a copy so v stays in eye space for the off-screen arrow.
        Vector4f c = new Vector4f(v);
        PROJ.transform(c);
        int col = rich ? GOLD : TEAL;
        float margin = 18f;
        float ndcX, ndcY;
        // Clip w above 0.05 means in front of the camera; points behind or near the camera plane
        // go to the off-screen branch, where sx and sy are unused.
        boolean front = c.w > 0.05f;
        float sx, sy;
        if (front) {
            // Maps NDC −1..1 to 0..1 and flips y because screen y grows downward; NDC (0,0) lands
            // at the screen centre.
            ndcX = (c.x / c.w) * 0.5f + 0.5f;
            ndcY = (c.y / c.w) * 0.5f + 0.5f;
            sx = ndcX * w;
            sy = (1f - ndcY) * h;
        } else sx = sy = 0;
        String label = (tag.isEmpty() ? "" : tag + " · ")
                + TitleText.raw("evsatec.mining.detector.hud.dist", d);

        // The diamond is used only at least 18 px inside every edge; otherwise the arrow is drawn.
        if (front && sx >= margin && sx <= w - margin && sy >= margin && sy <= h - margin) {
            // on screen: pulsing diamond with the label below it
            float pulse = 1f + 0.15f * (float) Math.sin(now / 200.0);
            diamond(g, sx, sy, 5f * pulse, col, alpha);
            center(g, font, label, sx, sy + 8, (int) (alpha * 255) << 24 | 0xFFFFFF);
        } else {
            // off screen: a directional arrow pinned to the screen edge, with the
            // label beside it. Computed in eye space so it points sensibly even
            // when behind the camera.
            float dx = v.x, dy = -v.y;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 1e-4f) { dx = 0; dy = -1; len = 1; }
            dx /= len; dy /= len;
            float hx = w / 2f - margin, hy = h / 2f - margin;
            // t stretches the unit direction to the nearer edge of the inset rectangle. With w =
            // 480, h = 270 and direction (1,0): min(222/1, 117/1e-4) = 222, so the arrow sits at x
            // = 462, mid-height.
            float t = Math.min(hx / Math.max(1e-4f, Math.abs(dx)), hy / Math.max(1e-4f, Math.abs(dy)));
            float ax = w / 2f + dx * t, ay = h / 2f + dy * t;
            arrow(g, ax, ay, dx, dy, col, alpha);
            float half = font.m_92895_(label) / 2f;
            // The label is pulled back toward the centre by 14 px plus half its width and clamped
            // 4 px inside the screen. Vertically it moves 16 px back, is clamped to 6..h−16, then
            // drops 8 px for mostly horizontal arrows or rises 4 otherwise.
            float lx = Mth.m_14036_(ax - dx * (14 + half), half + 4, w - half - 4);
            float ly = Mth.m_14036_(ay - dy * 16, 6, h - 16) + (Math.abs(dy) < 0.5f ? 8 : -4);
            center(g, font, label, lx, ly, (int) (alpha * 255) << 24 | 0xFFFFFF);
        }
    }

    /** Small diamond with a dark outline and a soft halo. */
    private static void diamond(GuiGraphics g, float x, float y, float s, int rgb, float a) {
        BufferBuilder b = TitleArt.begin(g, com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, false);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // The dark outline quad is 1.5 px larger and emitted first, so the coloured quad covers
        // all but its rim.
        TitleArt.v(b, m, x, y - s - 1.5f, 0x101418, 0.8f * a);
        TitleArt.v(b, m, x - s - 1.5f, y, 0x101418, 0.8f * a);
        TitleArt.v(b, m, x, y + s + 1.5f, 0x101418, 0.8f * a);
        TitleArt.v(b, m, x + s + 1.5f, y, 0x101418, 0.8f * a);
        TitleArt.v(b, m, x, y - s, rgb, a);
        TitleArt.v(b, m, x - s, y, rgb, a);
        TitleArt.v(b, m, x, y + s, rgb, a);
        TitleArt.v(b, m, x + s, y, rgb, a);
        TitleArt.end(b);
        TitleArt.ring(g, x, y, s + 2, s + 6, rgb, 0.35f * a, rgb, 0f, true);
    }

    /** Arrow head at (x,y) pointing along (dx,dy). */
    private static void arrow(GuiGraphics g, float x, float y, float dx, float dy, int rgb, float a) {
        // The tip is 9 px ahead along the direction and the base corners are 6 px to either side
        // of (x,y).
        float px = -dy, py = dx; // perpendicular
        float len = 9, half = 6;
        BufferBuilder b = TitleArt.begin(g, com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES, false);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        TitleArt.v(b, m, x + dx * len, y + dy * len, rgb, a);
        TitleArt.v(b, m, x + px * half, y + py * half, rgb, a);
        TitleArt.v(b, m, x - px * half, y - py * half, rgb, a);
        TitleArt.end(b);
    }

    /**
     * render() writes BOUNDS and drawnMs; editBounds() reads them.
     */
    private static final float[] BOUNDS = new float[4];
    private static long drawnMs;
    /**
     * Panel extents in unscaled panel space, reset by render() and widened by box().
     */
    private static float boxX0, boxY1;

    /**
     * Right-aligns a box 8 px from the panel edge, its width set by the longest line plus 8 and
     * its height 4 + 10 per line, and grows boxX0/boxY1 to cover it.
     */
    private static void box(GuiGraphics g, Font font, String[] lines, int w, float y, int color) {
        int mw = 0;
        for (String l : lines) mw = Math.max(mw, font.m_92895_(l));
        float x1 = w - 8, x0 = x1 - mw - 8;
        boxX0 = Math.min(boxX0, x0);
        boxY1 = Math.max(boxY1, y + 4 + lines.length * 10);
        TitleArt.rect(g, x0, y, x1, y + 4 + lines.length * 10, 0xB0101418);
        TitleArt.rect(g, x0, y, x1, y + 1, 0xFF1F8E88);
        for (int i = 0; i < lines.length; i++) {
            g.m_280056_(font, lines[i], (int) (x1 - 4 - font.m_92895_(lines[i])),
                    (int) (y + 3 + i * 10), i == 0 ? color : 0xFFB8C7C4, false);
        }
    }

    private static void center(GuiGraphics g, Font font, String text, float x, float y, int argb) {
        // Skips text whose alpha byte is below 5, such as fully faded mark labels.
        if ((argb >>> 24 & 0xFF) < 5) return;
        g.m_280056_(font, text, (int) (x - font.m_92895_(text) / 2f), (int) y, argb, true);
    }

    /**
     * The fractional part of a scaled sine gives a repeatable value in [0,1) for each integer.
     */
    private static float hash(int i) {
        double x = Math.sin(i * 12.9898 + 78.233) * 43758.5453;
        return (float) (x - Math.floor(x));
    }
}
