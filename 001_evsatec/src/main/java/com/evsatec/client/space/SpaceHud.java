/*
 * Draws the space-mode HUD every frame from one overlay entry point. render first lays down the
 * screen-wide effects: warp streaks, the purge tint and the unstable tint. Then, only when the
 * in-space gate passes and no purge cinematic runs, it draws the domain label, the course marker,
 * either the charge meter or the aim card, the landing prompt and the hyperspace pill. The fade
 * and flash envelopes go on top last. Timing state lives in SpaceFx timestamps compared against
 * the wall clock, and the domain indicator keeps static fields across frames to notice a domain
 * change and time its toast.
 */
package com.evsatec.client.space;

import com.evsatec.client.events.EventTrackerHud;
import com.evsatec.client.invasion.InvasionClient;
import com.evsatec.client.invasion.PurgeCinema;
import com.evsatec.client.multiverse.BossBars;
import com.evsatec.client.multiverse.UniverseText;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.PlanetInfo;
import com.evsatec.space.PlanetStatus;
import com.evsatec.space.SpaceSettings;
import com.evsatec.space.Universe;
import com.evsatec.util.GalaxyColors;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side overlays while in space: the hyperspace warp-star streaks, the purge and
 * unstable screen tints, the course marker, the planet info card, the destroy-charge meter,
 * the landing prompt, the domain indicator and the fade / flash envelopes.
 *
 * <p>The course marker projects the target planet's world position through the Minecraft
 * camera each frame: a diamond when it's on screen, an arrow pinned to the border pointing
 * the way when it's behind or off to the side.
 */
public final class SpaceHud {

    private SpaceHud() {
    }

    /**
     * Drops the gui argument and forwards the graphics, partial tick and screen size to render.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) -> render(graphics,
            partialTick, width, height);

    private static void render(GuiGraphics g, float partialTick, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns before any drawing when either client field is null, so the helpers below can
        // use them freely.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // One wall-clock reading per frame, shared by every effect so they stay in phase; the
        // SpaceFx start and end fields are compared against this same clock.
        long now = System.currentTimeMillis();
        SpaceClientConfig cfg = SpaceClientConfig.get();
        // While the purge cinematic is active, the unstable tint and the whole in-space HUD are
        // suppressed, but the doom tint and hyperspace streaks still draw.
        boolean cinema = PurgeCinema.active();

        if (cfg.hyperspace) hyperspace(g, w, h, now); // warp-star streaks
        doom(g, w, h, now); // purge: the planet is dying under you
        if (!cinema && cfg.unstableAmbience) unstable(g, w, h, now); // standing in an unstable area

        if (!cinema && !mc.f_91066_.f_92062_ && ClientGalaxy.inSpace()
                && ClientGalaxy.hasData() && mc.f_91080_ == null) {

            universe(g, w, h, now); // which domain you're standing in (hyperspace arrivals)
            if (cfg.courseMarker) course(g, mc, w, h, partialTick);

            // The charge meter and the aim card share the area below the crosshair, so a non-null
            // charge replaces the card entirely.
            SpaceFx.ChargeVis charge = SpaceFx.selfCharge();
            if (charge != null) {
                chargeMeter(g, w, h, charge, now);
            } else {
                if (cfg.aimInfo) aimInfo(g, mc, w, h);
            }
            // landingPrompt hides itself while a charge is active.
            landingPrompt(g, w, h);

            // A set hyperStart with no hyperEnd yet means a warp is still in progress; announce
            // uses the same test.
            if (SpaceFx.hyperStart > 0 && SpaceFx.hyperEnd < 0) {
                MutableComponent t = Component.m_237115_("evsatec.space.hud.hyperspace");
                pill(g, t, w / 2, h / 4, 0xFF7FE0FF);
            }
        }

        // FX envelopes
        if (SpaceFx.fadeStart > 0) {
            // t is the elapsed fraction of the fade; once it reaches 1 the start is reset to -1 so
            // later frames skip this block.
            float t = (float) (now - SpaceFx.fadeStart) / SpaceFx.fadeDur;
            if (t >= 1f) {
                SpaceFx.fadeStart = -1;
            } else {
                // Quadratic falloff: alpha is 255 at t=0, 63 at t=0.5 (255*0.25 truncated), and
                // the fill is skipped once it drops to 2 or less.
                int a = (int) (255 * (1f - t) * (1f - t));
                if (a > 2) g.m_280509_(0, 0, w, h, (a << 24) | (SpaceFx.fadeColor & 0xFFFFFF));
            }
        }
        if (SpaceFx.flashStart > 0) {
            float t = (float) (now - SpaceFx.flashStart) / SpaceFx.flashDur;
            if (t >= 1f) {
                SpaceFx.flashStart = -1;
            } else {
                // Same curve scaled by flashAlpha; for example flashAlpha 0.8 at t=0.5 gives
                // 255*0.8*0.25 = 51.
                int a = (int) (255 * SpaceFx.flashAlpha * (1f - t) * (1f - t));
                if (a > 2) g.m_280509_(0, 0, w, h, (a << 24) | 0xFFF8EE); // white impact flare
            }
        }
    }

    // --- Hyperspace (additive warp stars radiating from the screen center) ----------

    private static final float[][] STREAKS = new float[120][3];

    static {
        // A fixed seed gives the same streak layout on every run and every warp; each row holds an
        // angle, a phase offset and a speed between 0.6 and 1.4.
        RandomSource rnd = RandomSource.m_216335_(387779L);
        for (float[] s : STREAKS) {
            s[0] = rnd.m_188501_() * (float) Math.PI * 2f; // angle
            s[1] = rnd.m_188501_(); // phase offset
            s[2] = 0.6f + rnd.m_188501_() * 0.8f; // speed
        }
    }

    private static void hyperspace(GuiGraphics g, int w, int h, long now) {
        if (SpaceFx.hyperStart < 0) return;
        float k; // streak presence 0..1
        // After the warp ends, presence falls from 1 to 0 over 700 ms (350 ms after the end k is
        // 0.5); before that it ramps up over hyperDur.
        if (SpaceFx.hyperEnd > 0) {
            k = 1f - Mth.m_14036_((now - SpaceFx.hyperEnd) / 700f, 0f, 1f);
        } else {
            k = Mth.m_14036_((float) (now - SpaceFx.hyperStart) / SpaceFx.hyperDur, 0f, 1f);
        }
        // Stops drawing once presence is negligible; hyperStart itself is not reset here.
        if (k <= 0.01f) return;

        float cx = w / 2f, cy = h / 2f;
        // maxR is the distance from the centre to a corner, so streak radii scale with the screen;
        // a 640x360 screen gives about 367.
        float maxR = (float) Math.sqrt(cx * cx + cy * cy);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();

        // Vignette: darkened top/bottom bands
        int tint = (int) (k * 90);
        // Vignette band alpha rises with presence, up to 90 at k=1.
        g.m_280024_(0, 0, w, h / 3, (tint << 24) | 0xA1840, 0x0A1840);
        g.m_280024_(0, h - h / 3, w, h, 0x0A1840, (tint << 24) | 0xA1840);

        RenderSystem.enableBlend();
        // The destination factor ONE makes blending additive, so overlapping streaks brighten
        // rather than cover each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float time = (now - SpaceFx.hyperStart) / 1000f;
        // Only 30% of the streaks (36 of 120) show at low presence; all 120 appear once k reaches
        // 0.7.
        int count = (int) (STREAKS.length * Math.min(1f, 0.3f + k));
        for (int i = 0; i < count; i++) {
            float[] s = STREAKS[i];
            // Phase wraps in 0..1, and the speed multiplier grows from 0.4 to 2.6 with presence,
            // so streaks rush faster as the warp builds.
            float phase = (s[1] + time * s[2] * (0.4f + 2.2f * k)) % 1f;
            // Start radius grows with phase squared, from 8% of maxR at phase 0 to 118% at phase
            // 1, so a streak has left past the corner before it wraps back to the centre.
            float r0 = maxR * (0.08f + phase * phase * 1.1f); // accelerating outward
            // Length grows with presence squared and with phase; at k=1 and phase 1 it is
            // maxR*0.37*1.4, about half the half-diagonal.
            float len = maxR * (0.02f + 0.35f * k * k) * (0.4f + phase);
            float r1 = r0 + len;
            float cs = Mth.m_14089_(s[0]), sn = Mth.m_14031_(s[0]);
            float thick = 0.5f + 1.4f * phase * k;
            float x0 = cx + cs * r0, y0 = cy + sn * r0;
            float x1 = cx + cs * r1, y1 = cy + sn * r1;
            // Offset perpendicular to the streak direction; adding and subtracting it at both ends
            // builds a quad of width 2*thick.
            float px = -sn * thick, py = cs * thick;
            float a = Math.min(1f, k * (0.4f + phase));
            float blue = (i % 4 == 0) ? 0.75f : 1f; // mix of hot-white and blue streaks
            // The inner pair of vertices has alpha 0 and the outer pair alpha a, so each streak
            // fades in toward its outer tip; every fourth streak gets reduced red and green at the
            // tip.
            b.m_252986_(m, x0 - px, y0 - py, 0).m_85950_(0.7f, 0.85f, 1f, 0f).m_5752_();
            b.m_252986_(m, x0 + px, y0 + py, 0).m_85950_(0.7f, 0.85f, 1f, 0f).m_5752_();
            b.m_252986_(m, x1 + px, y1 + py, 0).m_85950_(blue, blue, 1f, a).m_5752_();
            b.m_252986_(m, x1 - px, y1 - py, 0).m_85950_(blue, blue, 1f, a).m_5752_();
        }
        // After the batch is drawn, the blend function is restored and blending disabled so later
        // GUI draws are not additive.
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    // --- Doom (purge warning: standing on a dying planet, the screen bleeds red) ----

    private static void doom(GuiGraphics g, int w, int h, long now) {
        // A negative doomUntil disables the tint; otherwise it keeps drawing for 400 ms past
        // doomUntil, with p clamped at 1 during that tail.
        if (SpaceFx.doomUntil < 0 || now > SpaceFx.doomUntil + 400) return; // +400 = fade-out tail
        // p runs 0..1 from doomStart to doomUntil; the Math.max(1, ...) guards a zero-length
        // window.
        float p = Mth.m_14036_((float) (now - SpaceFx.doomStart)
                / Math.max(1, SpaceFx.doomUntil - SpaceFx.doomStart), 0f, 1f);
        // Heartbeat pulse that quickens as the planet dies
        float pulse = 0.6f + 0.4f * (float) Math.sin(now / (180.0 - 100.0 * p));
        // The sine divisor shrinks from 180 to 80 as p rises, so the pulse quickens. Band alpha at
        // full pulse goes from 40 at p=0 to 160 at p=1.
        int a = (int) (Mth.m_14036_(0.2f + 0.6f * p, 0f, 1f) * pulse * 200);
        // Bands are a quarter of the screen height, but never thinner than 10 px.
        int edge = Math.max(10, h / 4);
        g.m_280024_(0, 0, w, edge, (a << 24) | 0x8A0A00, 0x8A0A00);
        g.m_280024_(0, h - edge, w, h, 0x8A0A00, (a << 24) | 0x8A0A00);
        if (p > 0.6f) { // last moments: whole-screen red wash
            // The wash ramps from 0 at p=0.6 to 70*pulse at p=1; at p=0.8 with full pulse it is
            // 35.
            int b = (int) (((p - 0.6f) / 0.4f) * 70f * pulse);
            g.m_280509_(0, 0, w, h, (b << 24) | 0xFF5020);
        }
    }

    // --- Unstable (steady red tint while in an unstable area) -----------------------

    private static void unstable(GuiGraphics g, int w, int h, long now) {
        if (SpaceFx.unstableHere == null || SpaceFx.doomUntil > now) return; // purge wins the overlay
        float k = SpaceFx.unstableIntensity();
        // The divisor falls from 520 toward 260 as the intensity k approaches 1, so the pulse
        // quickens. At full pulse, band alpha is 20 at k=0 and 90 at k=1.
        float pulse = 0.55f + 0.45f * (float) Math.sin(now / (520.0 - 260.0 * k)); // slow heartbeat, quickens
        int a = (int) (Mth.m_14036_(0.10f + 0.35f * k, 0f, 1f) * pulse * 200); // softer than doom
        int edge = Math.max(10, h / 5); // thinner bands than the purge
        g.m_280024_(0, 0, w, edge, (a << 24) | 0x6A0C00, 0x6A0C00);
        g.m_280024_(0, h - edge, w, h, 0x6A0C00, (a << 24) | 0x6A0C00);
        // At k=1 and full pulse the wash alpha is 26; it is skipped at 2 or below.
        int tint = (int) (k * 26 * pulse); // faint wash over the whole screen
        if (tint > 2) g.m_280509_(0, 0, w, h, (tint << 24) | 0xFF3A10);
    }

    // --- Course marker ---------------------------------------------------------------

    private static void course(GuiGraphics g, Minecraft mc, int w, int h, float partialTick) {
        // Draws nothing unless the course planet is known and lies in the same domain as the
        // current space view.
        GalaxyPlanet p = ClientGalaxy.planet(ClientGalaxy.course());
        if (p == null || p.info.universe != ClientGalaxy.spaceUniverse()) return;
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 cam = camera.m_90583_();
        Vec3 target = new Vec3(p.x, p.y, p.z);
        // Distance to the planet's surface rather than its centre, clamped at 0 when the camera is
        // inside its radius.
        double dist = Math.max(0, target.m_82554_(cam) - p.size);

        double[] s = project(camera, target, w, h);
        int color = 0xFF7FE0FF;
        Font font = GalaxyUi.font();
        Component label = p.info.displayName()
                .m_7220_(Component.m_237113_("  " + ClientGalaxy.formatDistance(dist)));

        int margin = 28;
        // Counts as on-screen only when projected and at least 28 px from every edge; anything
        // nearer the border, or behind the camera, becomes a pinned arrow.
        boolean onScreen = s != null && s[0] > margin && s[0] < w - margin
                && s[1] > margin && s[1] < h - margin;
        if (onScreen) {
            // Diamond marker (rotated square) that pulses gently.
            int x = (int) s[0], y = (int) s[1];
            // The radius oscillates between 5 and 9 with a period of about 1.26 s (2π times 200
            // ms).
            int r = 7 + (int) (2 * (float) Math.sin(System.currentTimeMillis() / 200.0));
            diamond(g, x, y, r, color);
            int tw = font.m_92852_(label);
            g.m_280509_(x - tw / 2 - 3, y + r + 3, x + tw / 2 + 3, y + r + 14, 0x90000000);
            g.m_280614_(font, label, x - tw / 2, y + r + 5, 0xFFE8FBFF, false);
        } else {
            // Pinned arrow on the screen border pointing toward the target.
            double dx, dy;
            // The target projects but lies in the margin or off-screen, so the arrow points from
            // the screen centre toward its projected spot.
            if (s != null) {
                dx = s[0] - w / 2.0;
                dy = s[1] - h / 2.0;
            } else {
                // Behind camera: direction in screen space from camera basis (y flipped for screen).
                double[] dir = screenDir(camera, target);
                dx = dir[0];
                dy = dir[1];
            }
            double len = Math.sqrt(dx * dx + dy * dy);
            // A zero-length direction has no heading, so neither the arrow nor the label is drawn.
            if (len < 1e-3) return;
            dx /= len;
            dy /= len;
            // Intersect the ray from screen center with the rect inset by margin.
            double hw = w / 2.0 - margin, hh = h / 2.0 - margin;
            // The distance along the unit ray to the inset rectangle is the smaller of the two
            // axis limits. On a 640x360 screen with dx=1, dy=0: hw=292, hh=152, t=292, so the
            // arrow sits at x=612. The 1e-3 floor avoids dividing by zero.
            double t = Math.min(hw / Math.max(1e-3, Math.abs(dx)), hh / Math.max(1e-3, Math.abs(dy)));
            float ax = (float) (w / 2.0 + dx * t), ay = (float) (h / 2.0 + dy * t);
            arrow(g, ax, ay, (float) dx, (float) dy, 9, color);
            int tw = font.m_92852_(label);
            // The label sits 22 px back from the arrow toward the centre, clamped so it stays at
            // least 4 px inside the screen edges.
            int lx = Mth.m_14045_((int) (ax - dx * 22) - tw / 2, 4, w - tw - 4);
            int ly = Mth.m_14045_((int) (ay - dy * 22) - 4, 4, h - 12);
            g.m_280509_(lx - 3, ly - 2, lx + tw + 3, ly + 9, 0x90000000);
            g.m_280614_(font, label, lx, ly, 0xFFE8FBFF, false);
        }
    }

    /** World → screen pixels using Minecraft's camera projection, or null if behind the camera. */
    @Nullable
    static double[] project(Camera camera, Vec3 point, int w, int h) {
        // Builds the camera-relative offset, then takes its components along the camera's look, up
        // and left vectors.
        Vec3 rel = point.m_82546_(camera.m_90583_());
        Vector3f look = camera.m_253058_();
        Vector3f up = camera.m_253028_();
        Vector3f left = camera.m_252775_();
        double depth = rel.f_82479_ * look.x() + rel.f_82480_ * look.y() + rel.f_82481_ * look.z();
        if (depth < 0.1) return null; // behind / inside the near plane
        // left is negated so that positive sx means right of the centre.
        double sx = -(rel.f_82479_ * left.x() + rel.f_82480_ * left.y() + rel.f_82481_ * left.z());
        double sy = rel.f_82479_ * up.x() + rel.f_82480_ * up.y() + rel.f_82481_ * up.z();
        // Perspective divide with the vertical field of view from SpaceFx. The horizontal extent
        // is widened by the aspect ratio, and Math.max(1, h) guards a zero height.
        double fov = Math.toRadians(SpaceFx.fov());
        double tanHalf = Math.tan(fov / 2.0);
        double aspect = (double) w / Math.max(1, h);
        double ndcX = sx / (depth * tanHalf * aspect);
        double ndcY = sy / (depth * tanHalf);
        // NDC to pixels with y flipped, because screen y grows downward; on 640x360, ndc (0.5, 0)
        // maps to (480, 180).
        return new double[]{(ndcX + 1) * 0.5 * w, (1 - ndcY) * 0.5 * h};
    }

    /** Screen-space direction toward a point behind the camera (used to pin an arrow). */
    private static double[] screenDir(Camera camera, Vec3 point) {
        // There is no depth test here, so it also works for points behind the camera. It keeps
        // only the left and up components, which the caller normalises.
        Vec3 rel = point.m_82546_(camera.m_90583_());
        Vector3f up = camera.m_253028_();
        Vector3f left = camera.m_252775_();
        double sx = -(rel.f_82479_ * left.x() + rel.f_82480_ * left.y() + rel.f_82481_ * left.z());
        double sy = rel.f_82479_ * up.x() + rel.f_82480_ * up.y() + rel.f_82481_ * up.z();
        if (Math.abs(sx) < 1e-3 && Math.abs(sy) < 1e-3) sy = -1; // straight down fallback
        // y is negated to match screen coordinates.
        return new double[]{sx, -sy};
    }

    /**
     * Draws rings of radius r and r-1, plotting single pixels where |dx|+|i| equals the ring
     * radius and mirroring them into all four quadrants, then a 3x3 centre dot.
     */
    private static void diamond(GuiGraphics g, int x, int y, int r, int color) {
        // Diamond outline (two rings) plus a center dot.
        for (int ring = r; ring >= r - 1 && ring > 0; ring--) {
            for (int i = 0; i <= ring; i++) {
                int dx = ring - i;
                g.m_280509_(x - dx, y - i, x - dx + 1, y - i + 1, color);
                g.m_280509_(x + dx, y - i, x + dx + 1, y - i + 1, color);
                g.m_280509_(x - dx, y + i, x - dx + 1, y + i + 1, color);
                g.m_280509_(x + dx, y + i, x + dx + 1, y + i + 1, color);
            }
        }
        g.m_280509_(x - 1, y - 1, x + 2, y + 2, color);
    }

    /** Filled triangle arrow pointing in direction (dx,dy). */
    private static void arrow(GuiGraphics g, float x, float y, float dx, float dy, float size, int color) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Expects a unit direction; course normalises it before calling.
        float px = -dy, py = dx; // perpendicular
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Only the RGB bytes of color are used; the vertices carry their own alpha.
        float r = ((color >> 16) & 0xFF) / 255f, gr = ((color >> 8) & 0xFF) / 255f, bl = (color & 0xFF) / 255f;
        // The tip sits size pixels ahead; the two base corners sit 0.6*size behind and 0.7*size to
        // each side, slightly translucent at 0.85.
        b.m_252986_(m, x + dx * size, y + dy * size, 0).m_85950_(r, gr, bl, 1f).m_5752_(); // tip
        b.m_252986_(m, x - dx * size * 0.6f - px * size * 0.7f, y - dy * size * 0.6f - py * size * 0.7f, 0)
                .m_85950_(r, gr, bl, 0.85f).m_5752_();
        b.m_252986_(m, x - dx * size * 0.6f + px * size * 0.7f, y - dy * size * 0.6f + py * size * 0.7f, 0)
                .m_85950_(r, gr, bl, 0.85f).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        // Blending is disabled but the default blend function set above stays in place.
        RenderSystem.disableBlend();
    }

    // --- Aim info card ---------------------------------------------------------------

    private static void aimInfo(GuiGraphics g, Minecraft mc, int w, int h) {
        GalaxyPlanet p = ClientGalaxy.planet(ClientGalaxy.aimed());
        if (p == null || mc.f_91074_ == null) return;
        SpaceClientConfig cfg = SpaceClientConfig.get();
        PlanetInfo info = p.info;
        // Distance to the planet's surface, clamped at 0.
        double dist = Math.max(0, mc.f_91074_.m_146892_().m_82554_(
                new Vec3(p.x, p.y, p.z)) - p.size);

        Font font = GalaxyUi.font();
        // The pose push is paired with the pop in finally, so a failure while drawing cannot leave
        // the matrix stack unbalanced.
        g.m_280168_().m_85836_();
        try {
            float s = cfg.hudScale;
            // The card is anchored 14 px below the screen centre and scaled by hudScale; all
            // coordinates after this are relative, with x=0 at the centre.
            g.m_280168_().m_252880_(w / 2f, h / 2f + 14, 0);
            g.m_280168_().m_85841_(s, s, 1f);

            Component name = GalaxyUi.bold(info.displayName());
            MutableComponent line2 = info.typeName()
                    .m_130946_(" • ").m_7220_(Component.m_237113_(stars(info.tier)))
                    .m_130946_(" • " + ClientGalaxy.formatDistance(dist));
            Component line3 = statusLine(info);
            // The card is as wide as its widest line plus 12; it is 36 tall with a status line and
            // 26 without.
            int width = Math.max(font.m_92852_(name), Math.max(font.m_92852_(line2),
                    line3 != null ? font.m_92852_(line3) : 0)) + 12;
            int height = line3 != null ? 36 : 26;
            // The border is the planet colour at alpha 0x80.
            GalaxyUi.card(g, -width / 2, 0, width, height, 0xB00A0A14, 0x80000000 | (p.color & 0xFFFFFF));
            GalaxyUi.centered(g, name, 0, 3, 0xFFFFFFFF);
            GalaxyUi.centered(g, line2, 0, 14, 0xFFB8C4D8);
            if (line3 != null) GalaxyUi.centered(g, line3, 0, 24, statusColor(info));
            SpaceSettings st = ClientGalaxy.settings();
            // Hints apply only to destroy-enabled, alive, non-fixed planets. An unstable planet
            // shows the final hint if it is the purge objective or the player check passes, and a
            // warning otherwise. A stable planet shows the need-purge hint if purge is required,
            // or the destroy hint only when levelOk passes.
            if (st.destroyEnabled && info.isAlive() && !info.fixed) {
                Component key = SpaceInput.DESTROY.m_90863_();
                Component hint = null;
                int hintColor = 0xC0FFB070;
                if (info.isUnstable(ClientGalaxy.serverNow())) {
                    boolean yours = info.id.equals(InvasionClient.purgeObjectivePlanet())
                            || mc.f_91074_.m_7500_();
                    if (yours) {
                        hint = GalaxyUi.bold(Component.m_237110_("evsatec.purge.hud.final_hint", key));
                        hintColor = 0xF0FF6A3D;
                    } else {
                        // Not yours to take: warn instead of advertising a destroy
                        hint = Component.m_237115_("evsatec.purge.hud.not_yours");
                        hintColor = 0xC0B8A0A0;
                    }
                } else if (st.requirePurge) {
                    hint = Component.m_237110_("evsatec.purge.hud.need_purge",
                            Component.m_237117_("key.evsatec.invade"));
                    hintColor = 0xB0C0B0D0;
                } else if (levelOk(mc, st)) {
                    hint = Component.m_237110_("evsatec.space.hud.destroy_hint", key);
                }
                // The hint goes 3 px below the card, so its y follows the card height.
                if (hint != null) GalaxyUi.centered(g, hint, 0, height + 3, hintColor);
            }
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private static boolean levelOk(Minecraft mc, SpaceSettings st) {
        if (mc.f_91074_ == null) return false;
        // This check returns true outright, the same one that marks a purge target as yours.
        if (mc.f_91074_.m_7500_()) return true;
        StatsData data = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        // Missing stats fail the check. The required level is destroyMinLevel capped by the
        // configured max (at least 1): min level 50 with max 30 needs 30; a max of 0 needs only 1.
        return data != null && data.getLevel() >= Math.min(st.destroyMinLevel, Math.max(1, data.getConfiguredMaxValue()));
    }

    // --- Charge meter -----------------------------------------------------------------

    private static void chargeMeter(GuiGraphics g, int w, int h, SpaceFx.ChargeVis c, long now) {
        float p = SpaceFx.chargeProgress(c, now);
        // The bar is up to 160 px wide, or half the screen if narrower, and sits 22 px below the
        // centre, where the aim card would otherwise be.
        int bw = Math.min(160, w / 2), x = w / 2 - bw / 2, y = h / 2 + 22;
        GalaxyUi.bar(g, x, y, bw, 7, p, 0xFFFF5A1E, 0xFFFFD27A);
        Component text;
        int color;
        if (c.ready) {
            // Once ready, the text colour pulses toward white; at pulse 0.5 the blend of 0xFFD27A
            // and 0xFFFFFF gives 0xFFE8BC.
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 120.0);
            text = GalaxyUi.bold(Component.m_237110_("evsatec.space.hud.release",
                    SpaceInput.DESTROY.m_90863_()));
            color = 0xFF000000 | GalaxyUiColor.lerp(0xFFD27A, 0xFFFFFF, pulse);
        } else {
            // The percent is truncated, so a progress of 0.456 shows 45.
            text = Component.m_237110_("evsatec.space.hud.charging", (int) (p * 100));
            color = 0xFFFFB070;
        }
        GalaxyUi.centered(g, text, w / 2, y + 10, color);
        // The planet name goes above the bar, and a final-blow line higher still when the planet
        // is unstable; an unknown planet id shows neither.
        GalaxyPlanet target = ClientGalaxy.planet(c.planetId);
        if (target != null) {
            GalaxyUi.centered(g, target.info.displayName(), w / 2, y - 11, 0xFFFFFFFF);
            if (target.info.isUnstable(ClientGalaxy.serverNow())) {
                GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237115_("evsatec.purge.hud.final_blow")),
                        w / 2, y - 22, 0xFFFF6A3D);
            }
        }
    }

    // --- Landing prompt ---------------------------------------------------------------

    private static void landingPrompt(GuiGraphics g, int w, int h) {
        GalaxyPlanet p = ClientGalaxy.planet(ClientGalaxy.landable());
        // Hidden while the player is charging so it does not compete with the meter.
        if (p == null || SpaceFx.selfCharge() != null) return;
        Component key = SpaceInput.LAND.m_90863_();
        Component text = Component.m_237110_("evsatec.space.hud.land", key, p.info.displayName());
        // Fixed 74 px above the bottom edge.
        int y = h - 74;
        pill(g, text, w / 2, y, 0xFFFFB84D);
    }

    private static void pill(GuiGraphics g, Component text, int cx, int y, int color) {
        Font font = GalaxyUi.font();
        int tw = font.m_92852_(text);
        // The card pads the text by 8 px on each side and is 16 px tall, with the text 4 px down
        // and shadowed.
        int x = cx - tw / 2 - 8;
        GalaxyUi.card(g, x, y, tw + 16, 16, 0xC00A0A14, color);
        g.m_280614_(font, text, cx - tw / 2, y + 4, 0xFFFFFFFF, true);
    }

    // --- Domain indicator ------------------------------------------------------------

    /** Current domain (top-center) + a big centered announcement toast
     *  whenever that domain changes. */
    private static int shownUniverse;
    /**
     * Domain number of the pending announcement toast.
     */
    private static int announceUniverse;
    /**
     * Start of the current toast, or -1 when no toast is pending.
     */
    private static long announceAt = -1;
    /**
     * Total toast lifetime in milliseconds, including the fade in and fade out.
     */
    private static final long ANNOUNCE_MS = 3600;

    private static void universe(GuiGraphics g, int w, int h, long now) {
        int n = ClientGalaxy.spaceUniverse();
        Universe u = Universe.byNumber(n);
        // An unknown domain number draws nothing and leaves shownUniverse unchanged, so a change
        // is still detected once a known domain appears.
        if (u == null) return;

        if (n != shownUniverse) {
            // shownUniverse starts at 0, so first seeing the home domain is skipped; any other
            // first domain, and every later change, starts a toast.
            if (shownUniverse != 0 || !u.isHome()) { // first sight of the home domain isn't news
                announceUniverse = n;
                announceAt = now;
            }
            shownUniverse = n;
        }

        Font font = GalaxyUi.font();
        Component label = UniverseText.name(u);
        String stars = UniverseText.stars(u);
        int lw = font.m_92852_(label);
        // The tier stars add their width plus a 6 px gap only when non-empty.
        int sw = stars.isEmpty() ? 0 : font.m_92895_(stars) + 6;
        // Pill width: 18 px for the swatch area, the label, the stars, and 7 px of right padding.
        int pw = 18 + lw + sw + 7;
        // Sits under the event tracker when it is shown, otherwise under the boss bars.
        int[] tracker = EventTrackerHud.lastRect();
        int boss = BossBars.bottom();
        // Sits 3 px under the event tracker rectangle when one was drawn, otherwise 2 px under the
        // boss bars, otherwise 3 px from the top.
        int y = tracker != null ? tracker[2] + 3 : (boss > 0 ? boss + 2 : 3);
        int x = (w - pw) / 2;
        // Swatch + name + domain tier.
        int col = 0xFF000000 | u.color();
        GalaxyUi.card(g, x, y, pw, 13, 0xB00A0A14,
                GalaxyColors.fade(col, 0.75f));
        // Two overlapping fills, 5x5 and 7x3, make a small rounded swatch.
        g.m_280509_(x + 7, y + 4, x + 12, y + 9, col);
        g.m_280509_(x + 6, y + 5, x + 13, y + 8, col);
        g.m_280509_(x + 8, y + 5, x + 10, y + 6, 0xC0FFFFFF); // little highlight
        g.m_280614_(font, label, x + 18, y + 3, 0xFFFFFFFF, true);
        if (!stars.isEmpty()) {
            g.m_280056_(font, stars, x + 18 + lw + 6, y + 3,
                    UniverseText.starsColor(u), true);
        }

        // Called only from here, so the toast only advances while the in-space HUD is being drawn.
        announce(g, font, w, h, now);
    }

    /** Big fading announcement of the domain name with its subtitle and tier stars under it. */
    private static void announce(GuiGraphics g, Font font, int w, int h, long now) {
        if (announceAt < 0) return;
        // The cinematic owns the screen during the warp itself; the toast appears on
        // arrival instead of dissolving halfway through the jump.
        if (SpaceFx.hyperStart > 0 && SpaceFx.hyperEnd < 0) {
            // Pushing the start to now on each warp frame delays the 3600 ms countdown until the
            // warp ends.
            announceAt = now;
            return;
        }
        // The toast fades in over its first 350 ms and out over its last 800 ms; at t=175 alpha is
        // 127, and at t=3200 it is again 127.
        long t = now - announceAt;
        if (t > ANNOUNCE_MS) {
            announceAt = -1;
            return;
        }
        Universe u = Universe.byNumber(announceUniverse);
        if (u == null) return;

        float in = Mth.m_14036_(t / 350f, 0f, 1f);
        float out = Mth.m_14036_((ANNOUNCE_MS - t) / 800f, 0f, 1f);
        float a = Math.min(in, out);
        int alpha = (int) (a * 255);
        // A nearly invisible toast is skipped entirely.
        if (alpha < 8) return;

        Component title = UniverseText.nameBold(u);
        Component sub = u.isHome()
                ? UniverseText.gods(u)
                : UniverseText.domain(u);
        int cy = (int) (h * 0.26f);

        // Sweep line + title, shrink-fading in.
        float scale = 2.0f + 0.15f * (1f - in);
        // Each half of the sweep line is min(half the width, 220) wide, growing from 40% to 100%;
        // on a 640-wide screen it grows from 88 to 220 px.
        int lineW = (int) (Math.min(w * 0.5f, 220) * (0.4f + 0.6f * in));
        int col = u.color();
        // The two half-gradients are opaque at the centre and transparent at their outer ends.
        GalaxyUi.hGradient(g, w / 2 - lineW, cy + 20, w / 2, cy + 21,
                GalaxyColors.argb(0, col), GalaxyColors.argb(alpha, col));
        GalaxyUi.hGradient(g, w / 2, cy + 20, w / 2 + lineW, cy + 21,
                GalaxyColors.argb(alpha, col), GalaxyColors.argb(0, col));
        g.m_280168_().m_85836_();
        try {
            // Translating before scaling keeps the title centred on its anchor, so -tw/2 is
            // measured in unscaled font units.
            g.m_280168_().m_252880_(w / 2f, cy, 0);
            g.m_280168_().m_85841_(scale, scale, 1f);
            int tw = font.m_92852_(title);
            g.m_280614_(font, title, -tw / 2, 0, (alpha << 24)
                    | UniverseText.lighten(col, 0.35f), true);
        } finally {
            g.m_280168_().m_85849_();
        }

        int sw = font.m_92852_(sub);
        // The subtitle and stars sit at fixed offsets below the title and fade with the same
        // alpha.
        g.m_280614_(font, sub, w / 2 - sw / 2, cy + 25, (alpha << 24) | 0xD8DEEA, true);
        String stars = UniverseText.stars(u);
        if (!stars.isEmpty()) {
            int stw = font.m_92895_(stars);
            g.m_280056_(font, stars, w / 2 - stw / 2, cy + 36,
                    (alpha << 24) | (UniverseText.starsColor(u) & 0xFFFFFF), true);
        }
    }

    // --- Helpers ----------------------------------------------------------------------

    static String stars(int tier) {
        StringBuilder sb = new StringBuilder();
        // Always five characters with the first tier ones filled; a tier of 0 or less gives all
        // hollow, above 5 all filled, and 3 gives ★★★☆☆.
        for (int i = 1; i <= 5; i++) sb.append(i <= tier ? '★' : '☆');
        return sb.toString();
    }

    @Nullable
    static Component statusLine(PlanetInfo info) {
        // Precedence is unstable, then invading, then destroyed, then conquered; any other status
        // returns null, which makes the aim card shorter.
        if (info.isUnstable(ClientGalaxy.serverNow())) {
            // The countdown is clamped at 0 so a lapsed deadline never shows negative time.
            return Component.m_237110_("evsatec.purge.status.unstable_time",
                    ClientGalaxy.formatTime(Math.max(0, info.unstableUntil - ClientGalaxy.serverNow())));
        }
        if (info.invading) return Component.m_237115_("evsatec.space.status.invading");
        if (info.status == PlanetStatus.DESTROYED) {
            return Component.m_237110_("evsatec.space.status.destroyed_time",
                    ClientGalaxy.formatTime(ClientGalaxy.remaining(info)));
        }
        if (info.status == PlanetStatus.CONQUERED) {
            return Component.m_237110_("evsatec.space.status.conquered_time",
                    ClientGalaxy.formatTime(ClientGalaxy.remaining(info)));
        }
        return null;
    }

    static int statusColor(PlanetInfo info) {
        // Uses the same precedence as statusLine, so each status line gets its matching colour.
        if (info.isUnstable(ClientGalaxy.serverNow())) return 0xFFFF5A3D;
        if (info.invading) return 0xFFFF5A5A;
        return switch (info.status) {
            case DESTROYED -> 0xFFFF6A5A;
            case CONQUERED -> 0xFFFFB84D;
            default -> 0xFF7CFC72;
        };
    }

    /** Linear RGB blend (no alpha). */
    static final class GalaxyUiColor {
        private GalaxyUiColor() {
        }

        static int lerp(int a, int b, float t) {
            // Each channel is interpolated separately and truncated. The input alpha bytes are
            // ignored and the result has none, so callers OR in their own.
            int r = (int) Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
            int gr = (int) Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
            int bl = (int) Mth.m_14179_(t, a & 0xFF, b & 0xFF);
            return (r << 16) | (gr << 8) | bl;
        }
    }
}
