package com.evsatec.client.buildings;

import com.evsatec.buildings.BuildingNetwork;
import com.evsatec.buildings.ShipOverloadC2S;
import com.evsatec.buildings.ShipOverloadS2C;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.joml.Matrix4f;

/**
 * The ship overload minigame screen. Each ring has a spinning needle that must
 * be stopped inside the ring's target window before the time runs out; three
 * misses fail the round. The client reports the result, the number of locked
 * rings and the misses to the server.
 */
public final class ShipOverloadScreen extends Screen {

    private static ShipOverloadScreen current;

    private final int token;
    private final int kind;
    private final int rings; //      number of rings to lock
    private final int timeMs; //     wall time budget, end to end
    private final float[] target; // sweet-spot angle per ring (deg)
    private final float[] windowDeg; // sweet-spot width per ring (deg)
    private final float[] angle; //   cursor angle per ring (deg)
    private final float[] omega; //   cursor speed per ring (deg/s, signed)
    private final boolean[] locked; // per-ring success
    private final Random rnd;

    private int active; // index of the ring currently being worked
    private int misses;

    private enum State {
        PLAY, WON, FAILED, INTERRUPTED
    }

    private State state = State.PLAY;
    private final long started;
    private long lastNs;
    private long endedAt;
    private boolean sent;

    // juice
    private float flash; //   colour overlay pulse, 0..1 where 1 is full alpha
    private float shake; //   screen-shake strength on a miss
    private float pulse; //   free-running clock for idle animation
    private int flashColor; // RGB of the current kick (hit or miss)

    private ShipOverloadScreen(ShipOverloadS2C m) {
        super(Component.m_237115_("evsatec.ship.overload.title." + net.minecraft.util.Mth.m_14045_(m.kind(), 0, 2)));
        this.token = m.token();
        this.kind = m.kind();
        this.rings = net.minecraft.util.Mth.m_14045_(m.rings(), 1, 6);
        // Sessions always get at least three seconds.
        this.timeMs = Math.max(3000, m.timeMs());
        this.rnd = new Random(m.seed());

        this.target = new float[rings];
        this.windowDeg = new float[rings];
        this.angle = new float[rings];
        this.omega = new float[rings];
        this.locked = new boolean[rings];

        // Each further ring gets a narrower window and a faster needle; the
        // server's speed factor scales all of them.
        float speed = net.minecraft.util.Mth.m_14036_(m.speed(), 0.6f, 2.0f);
        for (int i = 0; i < rings; i++) {
            // Widths run 54, 46, 38, 30, 22, 22; the 22 degree floor covers the sixth ring.
            windowDeg[i] = Math.max(22f, 54f - i * 8f);
            target[i] = rnd.nextFloat() * 360f;
            angle[i] = rnd.nextFloat() * 360f;
            // alternate direction each ring
            omega[i] = (140f + rnd.nextFloat() * 60f + i * 30f)
                    * speed * (i % 2 == 0 ? 1f : -1f);
        }
        this.started = System.nanoTime();
        this.lastNs = started;
    }

    // ---------- session control (driven by the packet dispatchers) ----------

    public static boolean open() {
        return current != null && net.minecraft.client.Minecraft.m_91087_().f_91080_ == current;
    }

    public static void accept(ShipOverloadS2C m) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        switch (m.action()) {
            case 1 -> {
                // An open request with no local player is ignored.
                if (mc.f_91074_ == null) return;
                current = new ShipOverloadScreen(m);
                mc.m_91152_(current);
            }
            case 2 -> {
                // Packets carrying another session's token are ignored here and in case 3.
                if (current != null && current.token == m.token()) current.end(State.INTERRUPTED, false);
            }
            case 3 -> {
                // Server's verdict: a local win the server rejects becomes a failure.
                if (current != null && current.token == m.token() && !m.ok() && current.state == State.WON) {
                    current.state = State.FAILED;
                }
            }
            default -> {}
        }
    }

    // ---------------------------------------------------------------- Screen

    @Override
    public boolean m_7043_() {
        return false; // not a menu - the game keeps running
    }

    private float elapsed() {
        return (System.nanoTime() - started) / 1_000_000_000f;
    }

    private float timeLeft() {
        return Math.max(0f, timeMs / 1000f - elapsed());
    }

    private void sound(SoundEvent s, float pitch, float vol) {
        net.minecraft.client.Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(s, pitch, vol));
    }

    /**
     * Result codes: 1 won, 0 failed, 2 closed while still playing. The sent flag keeps it to one
     * report per session, whichever path gets here first.
     */
    private void send(int result) {
        if (sent) return;
        sent = true;
        int done = 0;
        for (boolean b : locked) if (b) done++;
        BuildingNetwork.sendToServer(new ShipOverloadC2S(token, result, done, misses));
    }

    /** Ends the session. {@code notify} false when the server already knows. */
    private void end(State s, boolean notify) {
        // Only the first transition out of PLAY counts. If the timeout and the last hit fall on
        // the same tick, whichever runs first decides the outcome.
        if (state != State.PLAY) return;
        state = s;
        endedAt = System.currentTimeMillis();
        if (s == State.INTERRUPTED) {
            // The server ended this session itself, so nothing is reported back.
            sent = true;
        }
        if (notify) send(s == State.WON ? 1 : 0);
        switch (s) {
            case WON -> sound(SoundEvents.f_11739_, 1.2f, 0.9f);
            case FAILED -> sound(SoundEvents.f_11937_, 0.8f, 0.9f);
            default -> sound(SoundEvents.f_12209_.m_203334_(), 0.5f, 1.0f);
        }
    }

    /** Scores a press against the active ring. */
    private void press() {
        if (state != State.PLAY || active >= rings) return;
        float d = Math.abs(net.minecraft.util.Mth.m_14177_(angle[active] - target[active]));
        // Ring 0 has a 54 degree window, so it accepts a needle up to 27 + 2 = 29 degrees from
        // centre.
        if (d <= windowDeg[active] / 2f + 2f) {
            // The hit window is two degrees wider than drawn, as a small tolerance.
            locked[active] = true;
            flash = 1f;
            flashColor = 0xFFB040;
            sound((SoundEvent) SoundEvents.f_12210_.m_203334_(), 0.8f + 0.22f * active, 0.9f);
            active++;
            if (active >= rings) end(State.WON, true);
        } else {
            misses++;
            flash = 1f;
            flashColor = 0xFF3020;
            shake = 1f;
            sound((SoundEvent) SoundEvents.f_12209_.m_203334_(), 0.6f, 1.0f);
            // A miss moves the target window to a new random place.
            target[active] = net.minecraft.util.Mth.m_14177_(
                    target[active] + 90f + rnd.nextFloat() * 180f);
            if (misses >= 3) end(State.FAILED, true);
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == 32 || key == 257 || key == 69 /* E */) {
            press();
            return true;
        }
        // Keys other than these three go to the default handling.
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Any mouse button presses, wherever the pointer is.
        press();
        return true;
    }

    @Override
    public void m_86600_() {
        // The timeout is checked per tick and reports a failure.
        if (state == State.PLAY && timeLeft() <= 0f) end(State.FAILED, true);
        // Let the result breathe for a moment, then get out of the way.
        long hold = state == State.WON ? 1200 : state == State.FAILED ? 1000 : 700;
        if (state != State.PLAY && System.currentTimeMillis() - endedAt > hold) m_7379_();
    }

    @Override
    public void m_7379_() {
        // Closing mid-game reports code 2. Both the close and removal paths do this; the sent flag
        // keeps it to one report.
        if (state == State.PLAY) send(2);
        // Cleared only when it is still this screen, so closing an old screen never drops a newer
        // session.
        if (current == this) current = null;
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        if (state == State.PLAY) send(2);
        if (current == this) current = null;
        super.m_7861_();
    }

    // ----------------------------------------------------------------- render

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        // The step is held to at most 0.05 s, so after a stall a needle moving 200 deg/s jumps at
        // most 10 degrees rather than skipping past the window.
        float dt = net.minecraft.util.Mth.m_14036_((now - lastNs) / 1_000_000_000f, 0f, 0.05f);
        lastNs = now;

        // sim - every unlocked ring turns, the active one at full speed
        if (state == State.PLAY) {
            // This runs per rendered frame, not per tick. Rings below active are locked and stay
            // frozen; waiting rings turn at 35% of their speed.
            for (int i = active; i < rings; i++) {
                angle[i] = net.minecraft.util.Mth.m_14177_(angle[i] + omega[i] * dt * (i == active ? 1f : 0.35f));
            }
        }
        flash = Math.max(0f, flash - dt * 3f);
        // Shake dies out in a quarter of a second.
        shake = Math.max(0f, shake - dt * 4f);
        pulse += dt;

        int w = this.f_96543_;
        int h = this.f_96544_;

        // Dim the background, darker toward the top and bottom edges.
        g.m_280509_(0, 0, w, h, 0xA8040506);
        g.m_280024_(0, 0, w, h / 3, 0x90000000, 0x00000000);
        g.m_280024_(0, h - h / 3, w, h, 0x00000000, 0x90000000);

        // Shake moves the panel sideways only.
        float shakePx = shake * 5f * net.minecraft.util.Mth.m_14031_(pulse * 70f);
        int cx = Math.round(w / 2f + shakePx);
        int cy = h / 2 + 8;

        // ---- panel ----------------------------------------------------------
        float outer = 32 + (rings - 1) * 17 + 14;
        int pw = Math.round(outer) * 2 + 110;
        int ph = Math.round(outer) * 2 + 74;
        int px0 = cx - pw / 2;
        int py0 = cy - ph / 2 - 10;
        int px1 = px0 + pw;
        int py1 = py0 + ph;

        int accent = kind == 0 ? 0xFFFF4A30 : 0xFFFFA040;

        g.m_280509_(px0, py0, px1, py1, 0xE00B0D10);
        g.m_280509_(px0, py0, px1, py0 + 1, 0xFF4A5056);      // top
        g.m_280509_(px0, py1 - 1, px1, py1, 0xFF0D0F11);      // bottom

        // corner brackets in the kind's colour
        int L = 14, T = 2;
        corner(g, px0, py0, L, T, accent, 1, 1);
        corner(g, px1, py0, L, T, accent, -1, 1);
        corner(g, px0, py1, L, T, accent, 1, -1);
        corner(g, px1, py1, L, T, accent, -1, -1);

        g.m_280653_(this.f_96547_, this.f_96539_, w / 2, py0 + 8, accent);
        g.m_280653_(this.f_96547_,
                Component.m_237115_("evsatec.ship.overload.help"),
                w / 2, py0 + 20, 0xFFB8C0C8);

        // ---- ring stack -----------------------------------------------------
        drawRings(g, cx, cy);

        // ---- footer: time bar + strikes + ring counter ----------------------
        int by = py1 - 22;
        int barW = pw - 40;
        float left = timeLeft() / (timeMs / 1000f);
        g.m_280509_(px0 + 20, by, px0 + 20 + barW, by + 4, 0xFF1A1D21);
        int tc = left > 0.5f ? 0xFF6CE07A : left > 0.25f ? 0xFFFFC040 : 0xFFFF4A30;
        g.m_280509_(px0 + 20, by, px0 + 20 + Math.round(barW * left), by + 4, tc);

        StringBuilder strikes = new StringBuilder();
        // Always three marks, matching the three-miss limit in press.
        for (int i = 0; i < 3; i++) strikes.append(i < misses ? "\u2716 " : "\u25CB ");
        g.m_280056_(this.f_96547_, strikes.toString().trim(), px0 + 20, by + 8,
                misses > 0 ? 0xFFFF5A40 : 0xFF7A828A, false);

        Component ring = Component.m_237110_("evsatec.ship.overload.ring",
                Math.min(active + 1, rings), rings);
        g.m_280614_(this.f_96547_, ring,
                px1 - 20 - this.f_96547_.m_92852_(ring), by + 8, 0xFFB8C0C8, false);

        Component secs = Component.m_237110_("evsatec.ship.overload.time",
                String.format(Locale.ROOT, "%.1f", timeLeft()));
        g.m_280653_(this.f_96547_, secs, w / 2, by + 8, tc);

        // ---- hit/miss flash overlay
        if (flash > 0.01f) {
            // The flash peaks at alpha 70 of 255 and fades to nothing over a third of a second.
            g.m_280509_(0, 0, w, h, (Math.round(flash * 70f) << 24) | (flashColor & 0x00FFFFFF));
        }

        if (state != State.PLAY) {
            String key = switch (state) {
                case WON -> "evsatec.ship.overload.won";
                case FAILED -> "evsatec.ship.overload.failed";
                default -> "evsatec.ship.overload.interrupted";
            };
            int col = state == State.WON ? 0xFFFFC060 : 0xFFFF5A40;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(w / 2f, cy - 4, 0);
            g.m_280168_().m_85841_(1.6f, 1.6f, 1f);
            Component t = Component.m_237115_(key);
            g.m_280509_(-this.f_96547_.m_92852_(t) / 2 - 6, -4,
                    this.f_96547_.m_92852_(t) / 2 + 6, 12, 0xD0080A0C);
            g.m_280653_(this.f_96547_, t, 0, 0, col);
            g.m_280168_().m_85849_();
        }
    }

    /** Draws one L-shaped corner bracket; dx/dy point into the panel. */
    private static void corner(GuiGraphics g, int x, int y, int len, int thick, int color, int dx, int dy) {
        g.m_280509_(Math.min(x, x + len * dx), Math.min(y, y + thick * dy),
                Math.max(x, x + len * dx), Math.max(y, y + thick * dy), color);
        g.m_280509_(Math.min(x, x + thick * dx), Math.min(y, y + len * dy),
                Math.max(x, x + thick * dx), Math.max(y, y + len * dy), color);
    }

    /** Draws all ring tracks for the frame, lit rings additively on a second pass. */
    private void drawRings(GuiGraphics g, int cx, int cy) {
        // Both passes use this same transform.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = begin(g, false);

        float glowK = 0.6f + 0.4f * net.minecraft.util.Mth.m_14031_(pulse * 6f);

        // Pass 1: ring tracks, target windows, tick marks and needles.
        for (int i = 0; i < rings; i++) {
            float r0 = 32 + i * 17;
            float r1 = r0 + 7f;

            boolean on = i == active && state == State.PLAY;
            int track = locked[i] ? 0xFF5E2414 : on ? 0xFF2E353C : 0xFF1C2024;
            arc(b, m, cx, cy, r0, r1, 0f, 360f, track);

            if (locked[i]) {
                // a solid ring marks a locked layer
                arc(b, m, cx, cy, r0 + 1.5f, r1 - 1.5f, 0f, 360f, 0xFFFF6A30);
            } else {
                // unlocked: the sweet-spot wedge, brighter on the active ring
                int win = on ? 0xFFFFB040 : 0x70FFB040;
                arc(b, m, cx, cy, r0 - (on ? 1.5f : 0f), r1 + (on ? 1.5f : 0f),
                        target[i] - windowDeg[i] / 2f, target[i] + windowDeg[i] / 2f, win);
                // tick marks every 30 degrees
                for (int k = 0; k < 12; k++) {
                    arc(b, m, cx, cy, r1 - 1.5f, r1, k * 30f - 0.8f, k * 30f + 0.8f, 0x60FFFFFF);
                }
                int needle = on ? 0xFFFFFFFF : 0xFF7A828A;
                arc(b, m, cx, cy, r0 - (on ? 3 : 1), r1 + (on ? 3 : 1),
                        angle[i] - 2.5f, angle[i] + 2.5f, needle);
            }
        }

        // Core, which fills in and heats as overall progress rises.
        float prog = (float) active / rings;
        int core = lerpColor(0xFF3A1008, kind == 0 ? 0xFFFF8030 : 0xFFFFC060, prog);
        arc(b, m, cx, cy, 0f, 22f, 0f, 360f, 0xFF0E1013);
        arc(b, m, cx, cy, 0f, 16f + 2f * glowK * prog, 0f, 360f, core);
        end(b);

        // Pass 2: additive glow around the core and the active window.
        BufferBuilder add = begin(g, true);
        // With glowK at 1 and every ring locked, this is 90 × 1.3 = 117, well under 255.
        int a = Math.round(90 * glowK * (0.3f + prog));
        arc(add, m, cx, cy, 14f, 30f, 0f, 360f, (a << 24) | (core & 0xFFFFFF));
        if (active < rings && state == State.PLAY) {
            float r0 = 32 + active * 17;
            float r1 = r0 + 7f;
            arc(add, m, cx, cy, r0 - 4f, r1 + 4f,
                    target[active] - windowDeg[active] / 2f, target[active] + windowDeg[active] / 2f,
                    Math.round(70 * glowK) << 24 | 0xFFB040);
        }
        end(add);
    }

    private static int lerpColor(int a, int b, float t) {
        t = net.minecraft.util.Mth.m_14036_(t, 0f, 1f);
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000
                | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    private static BufferBuilder begin(GuiGraphics g, boolean additive) {
        // Flushing first keeps these raw quads drawn after the text and fills already queued.
        g.m_280262_(); // flush anything vanilla queued so ordering stays sane
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        if (additive) {
            com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                    com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                    com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        } else {
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        }
        // Quads wind either way depending on the direction of the span, so culling would drop some
        // of them.
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.setShader(
                net.minecraft.client.renderer.GameRenderer::m_172811_);
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        return b;
    }

    private static void end(BufferBuilder b) {
        BufferUploader.m_231202_(b.m_231175_());
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        // Restores the default culling and blending for later GUI drawing.
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
    }

    /** Tessellates an annular wedge. Angles are 0 at noon, increasing clockwise. */
    private static void arc(BufferBuilder b, Matrix4f m, float cx, float cy,
                            float r0, float r1, float a0, float a1, int argb) {
        // One segment per 5 degrees or less: a full ring takes 72, a 54 degree window 11, and an
        // empty span still gets 1.
        int seg = Math.max(1, (int) Math.ceil(Math.abs(a1 - a0) / 5f));
        // The unsigned shift keeps alpha in 0..255 when the top bit is set.
        int r = (argb >> 16) & 0xFF, gr = (argb >> 8) & 0xFF, bl = argb & 0xFF, al = argb >>> 24;
        for (int i = 0; i < seg; i++) {
            double s = Math.toRadians(a0 + (a1 - a0) * i / seg);
            double e = Math.toRadians(a0 + (a1 - a0) * (i + 1) / seg);
            // sin for x and -cos for y put 0 degrees at the top, with angles growing clockwise
            // because screen y grows downward.
            float sx = (float) Math.sin(s), sy = (float) -Math.cos(s);
            float ex = (float) Math.sin(e), ey = (float) -Math.cos(e);
            // Vertices go inner-start, outer-start, outer-end, inner-end, one quad per segment.
            b.m_252986_(m, cx + sx * r0, cy + sy * r0, 0).m_6122_(r, gr, bl, al).m_5752_();
            b.m_252986_(m, cx + sx * r1, cy + sy * r1, 0).m_6122_(r, gr, bl, al).m_5752_();
            b.m_252986_(m, cx + ex * r1, cy + ey * r1, 0).m_6122_(r, gr, bl, al).m_5752_();
            b.m_252986_(m, cx + ex * r0, cy + ey * r0, 0).m_6122_(r, gr, bl, al).m_5752_();
        }
    }
}
