package com.evsatec.client.title;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Motor de render del espacio de fondo: nebulosa, galaxia lejana, planetas, estrellas,
 * planetas que pasan rozando la cámara y estrellas fugaces. Cada pantalla lo ajusta con {@link View}.
 */
public final class SpaceScene {

    /**
     * All callers share this instance, so the clock, star field and flybys carry over between
     * calls.
     */
    public static final SpaceScene INSTANCE = new SpaceScene();

    /** Parámetros por pantalla. Una intensidad a 0 omite su capa. */
    public static final class View {
        public float speed = 0.03f;
        /** Estiramiento estelar que convierte las estrellas en rayas (0–1). */
        public float warp = 0f;
        public float stars = 1f;
        public float nebula = 1f;
        /** Zoom de la nebulosa: 1 cubre justo el área (↓ muestra más del cielo). */
        public float nebulaZoom = 1.06f;
        /** Posición y tamaño de la galaxia lejana, en fracción del viewport / altura. */
        public float galaxyX = 0.62f, galaxyY = 0.44f, galaxySize = 1.15f;
        public float galaxy = 1f;
        public float planets = 1f;
        public float flyby = 0f;
        public float tunnel = 0f;
        public float shooting = 1f;
        /** Horizonte de un planeta al pie de la pantalla (0–1). */
        public float horizon = 0f;
        /** Punto de fuga del túnel (fracción). */
        public float focusX = 0.5f, focusY = 0.5f;
    }

    private static final int STARS = 900;
    private static final float Z_NEAR = 0.035f;

    // Estrellas en coordenadas de pantalla (−1.25..1.25) + profundidad: baratas de mover y proyectar.
    private final float[] sx = new float[STARS];
    private final float[] sy = new float[STARS];
    private final float[] sz = new float[STARS];
    private final float[] size = new float[STARS];
    private final float[] phase = new float[STARS];
    private final int[] color = new int[STARS];

    /**
     * A fixed seed gives the same starting field on every launch.
     */
    private final Random random = new Random(1337);
    private final List<Flyby> flybys = new ArrayList<>();
    private final List<Shooting> shootings = new ArrayList<>();
    private float nextFlyby = 0.4f;
    private float nextShooting = 2.5f;

    private long lastNanos;
    private float time;

    private SpaceScene() {
        for (int i = 0; i < STARS; i++) {
            spawn(i, true);
        }
    }

    public float time() {
        return time;
    }

    private void spawn(int i, boolean anywhere) {
        Random r = random;
        // Cobertura de pantalla algo mayor que el área visible para que no se vea el borde.
        sx[i] = (r.nextFloat() * 2f - 1f) * 1.25f;
        sy[i] = (r.nextFloat() * 2f - 1f) * 1.25f;
        sz[i] = anywhere ? Z_NEAR + r.nextFloat() * (1f - Z_NEAR) : 0.85f + r.nextFloat() * 0.15f;
        // Mayoría pequeñas, pocas grandes.
        size[i] = 0.5f + r.nextFloat() * r.nextFloat() * 1.6f;
        phase[i] = r.nextFloat() * 6.2831855f;
        float t = r.nextFloat();
        // About 55% white, 25% 0xBFD8FF, 13% 0xFFE6B8 and 7% 0xE0B8FF.
        color[i] = t < 0.55f ? 0xFFFFFF : t < 0.8f ? 0xBFD8FF : t < 0.93f ? 0xFFE6B8 : 0xE0B8FF;
    }

    /** Avanza el reloj sin dibujar (cuando otro fondo usa {@link #time()}). */
    public void advance() {
        step();
    }

    /** Avanza el reloj y devuelve el delta acotado. */
    private float step() {
        long now = System.nanoTime();
        // The first call yields 0 because lastNanos starts at 0.
        float dt = lastNanos == 0L ? 0f : (now - lastNanos) / 1_000_000_000f;
        lastNanos = now;
        // At 10 fps or less the animation slows instead of jumping. A 2 s pause advances only 0.1
        // s.
        dt = Mth.m_14036_(dt, 0f, 0.1f); // sin saltos tras pausas largas
        time += dt;
        return dt;
    }

    /** Dibuja el fondo completo para un fotograma. */
    public void render(GuiGraphics g, int w, int h, View v) {
        float dt = step();

        // The opaque fill clears the previous frame. Each later layer covers the earlier ones.
        g.m_280509_(0, 0, w, h, 0xFF02030A);

        float cx = w * v.focusX;
        float cy = h * v.focusY;

        // Capas de lejos a cerca.
        if (v.nebula > 0f) {
            // Scales the 1280×720 texture to cover the viewport. At 1920×1080: max(1.5, 1.5)·1.06
            // = 1.59, so it is drawn about 2035×1145.
            float cover = Math.max(w / 1280f, h / 720f) * v.nebulaZoom;
            float dx = Mth.m_14031_(time * 0.05f) * w * 0.015f;
            float dy = Mth.m_14089_(time * 0.04f) * h * 0.012f;
            float b = v.nebula;
            TitleArt.sprite(g, TitleArt.NEBULA, w / 2f + dx, h / 2f + dy,
                    1280 * cover, 720 * cover, 0f, b, b, b, 1f, false, 1280, 720);
        }

        if (v.galaxy > 0f) {
            drawGalaxy(g, w * v.galaxyX, h * v.galaxyY, h * v.galaxySize, v.galaxy);
        }

        if (v.planets > 0f) {
            drawMenuPlanets(g, w, h, v.planets);
        }

        if (v.tunnel > 0f) {
            float pulse = 0.85f + 0.15f * Mth.m_14031_(time * 7f);
            TitleArt.glow(g, cx, cy, h * 1.6f, 0x3A5BFF, 0.45f * v.tunnel * pulse);
            TitleArt.glow(g, cx, cy, h * 0.7f, 0x8C6BFF, 0.55f * v.tunnel);
            TitleArt.glow(g, cx, cy, h * 0.22f, 0xFFFFFF, 0.7f * v.tunnel * pulse);
        }

        if (v.stars > 0f) {
            drawStars(g, w, h, cx, cy, v, dt);
        }

        if (v.horizon > 0f) {
            // A huge dark disc whose top edge sits 14% above the bottom, with a lit atmosphere rim.
            float r = w * 1.6f, hy = h + r - h * 0.14f;
            TitleArt.ring(g, w / 2f, hy, r, r + h * 0.06f, 0x6FB8FF, 0.55f * v.horizon, 0x3A5BFF, 0f, true);
            TitleArt.ring(g, w / 2f, hy, 0f, r, 0x0A1428, v.horizon, 0x02030A, v.horizon, false);
        }

        updateFlybys(g, w, h, cx, cy, v, dt);
        updateShooting(g, w, h, v, dt);
    }

    // === Galaxia lejana ===

    public void drawGalaxy(GuiGraphics g, float x, float y, float size, float alpha) {
        PoseStack p = g.m_280168_();
        // The rotation and squash apply only to the two galaxy sprites. The glows after the pop
        // are drawn unrotated at the same centre.
        p.m_85836_();
        p.m_252880_(x, y, 0f);
        p.m_252781_(Axis.f_252403_.m_252977_(-16f)); // inclinación del disco
        p.m_85841_(1f, 0.46f, 1f);                   // …vista en perspectiva

        TitleArt.sprite(g, TitleArt.GALAXY, 0, 0, size * 1.08f, size * 1.08f,
                time * 3f + 40f, 0.55f, 0.6f, 1f, alpha * 0.45f, true, 512, 512); // halo
        TitleArt.sprite(g, TitleArt.GALAXY, 0, 0, size, size,
                time * 4f, 1f, 1f, 1f, alpha, true, 512, 512);

        p.m_85849_();

        float pulse = 0.9f + 0.1f * Mth.m_14031_(time * 1.7f);
        TitleArt.glow(g, x, y, size * 0.42f, 0xFFD9A0, 0.55f * alpha * pulse);
        TitleArt.glow(g, x, y, size * 0.14f, 0xFFFFFF, 0.8f * alpha);
        TitleArt.flare(g, x, y, size * 0.35f, time * 6f, 0xFFF1D0, 0.35f * alpha);
    }

    // === Planetas del menú ===

    private void drawMenuPlanets(GuiGraphics g, int w, int h, float a) {
        float t = time;
        VoxelPlanet.get(VoxelPlanet.Kind.OVERWORLD)
                .render(g, w * 0.88f + Mth.m_14031_(t * 0.11f) * 3f, h * 0.86f + Mth.m_14089_(t * 0.13f) * 2f,
                        h * 0.46f, t * 7f, 18f, a);
        VoxelPlanet.get(VoxelPlanet.Kind.GAS)
                .render(g, w * 0.43f + Mth.m_14031_(t * 0.17f) * 2f, h * 0.80f + Mth.m_14089_(t * 0.15f) * 1.5f,
                        h * 0.10f, t * 12f, -14f, a);
        VoxelPlanet.get(VoxelPlanet.Kind.NETHER)
                .render(g, w * 0.57f + Mth.m_14031_(t * 0.21f) * 1.5f, h * 0.11f,
                        h * 0.06f, t * 15f, 10f, a * 0.95f);
        VoxelPlanet.get(VoxelPlanet.Kind.ICE)
                .render(g, w * 0.95f + Mth.m_14031_(t * 0.19f) * 2f, h * 0.36f,
                        h * 0.075f, -t * 11f, -8f, a);
    }

    // === Estrellas: punto lejos, línea estirada cerca, estela en el warp ===

    private void drawStars(GuiGraphics g, int w, int h, float cx, float cy, View v, float dt) {
        // Projection is focus + s/z·f. At 1920×1080, f = 960, so sx = 0.5 lands 480 px from the
        // focus at z = 1 and 960 px at z = 0.5.
        final float f = Math.max(w, h) * 0.5f;
        final float move = v.speed * dt;
        // Cuánto atrás se mira la proyección para estirar la estrella: más con más warp.
        final float trail = 0.012f + v.warp * 0.10f;

        var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        final float tw = time;

        for (int i = 0; i < STARS; i++) {
            sz[i] -= move;
            float z = sz[i];
            float px = cx + sx[i] / z * f;
            float py = cy + sy[i] / z * f;

            if (z <= Z_NEAR || px < -50 || px > w + 50 || py < -50 || py > h + 50) {
                // Below speed 0.2 a star that left the screen respawns at any depth. One that
                // reached Z_NEAR respawns at 0.85–1 instead.
                spawn(i, v.speed < 0.2f && z > Z_NEAR); // en reposo se distribuyen por todo el campo
                // At speed 0.2 or more, depth is forced to 0.75–1 so stars stream in from the
                // back.
                if (v.speed >= 0.2f) sz[i] = 0.75f + random.nextFloat() * 0.25f; // entran desde el fondo
                continue;
            }

            float near = 1f - z;
            // Size grows with nearness squared: ×0.35 at z = 1, about ×2.4 at Z_NEAR.
            float s = size[i] * (0.35f + near * near * 2.2f);
            // Parpadeo suave (twinkle).
            float twinkle = 0.65f + 0.35f * Mth.m_14031_(tw * (1.5f + (i % 7) * 0.4f) + phase[i]);
            // Deep stars fade out. Below near ≈ 0.0125 (z above about 0.99), alpha drops under
            // 0.02 and the star is skipped.
            float a = Mth.m_14036_(near * 1.6f, 0f, 1f) * twinkle * v.stars;
            if (a < 0.02f) continue;

            // Proyección un poco más atrás: de ahí sale la estela.
            float zt = z + Math.max(v.speed, 0.05f) * trail;
            float tx = cx + sx[i] / zt * f;
            float ty = cy + sy[i] / zt * f;

            float dx = px - tx, dy = py - ty;
            float len = Mth.m_14116_(dx * dx + dy * dy);

            int col = color[i];
            // When warp is above 0.3, every fourth star is tinted.
            if (v.warp > 0.3f && (i & 3) == 0) col = 0x9FD0FF; // las estrellas del warp tiran azul

            // A star is a square while its trail is shorter than its size, and a streak once the
            // trail is longer.
            if (len < s) {
                // Lejos: punto cuadrado.
                float hs = s * 0.5f;
                TitleArt.v(b, m, px - hs, py - hs, col, a);
                TitleArt.v(b, m, px - hs, py + hs, col, a);
                TitleArt.v(b, m, px + hs, py + hs, col, a);
                TitleArt.v(b, m, px + hs, py - hs, col, a);
            } else {
                // Cerca: cinta que se desvanece hacia la posición anterior (velocidad sugerida).
                float nx = -dy / len * s * 0.5f;
                float ny = dx / len * s * 0.5f;
                // Tail vertices have alpha 0, so the quad fades from the tail to the head.
                TitleArt.v(b, m, tx + nx, ty + ny, col, 0f);
                TitleArt.v(b, m, tx - nx, ty - ny, col, 0f);
                TitleArt.v(b, m, px - nx, py - ny, col, a);
                TitleArt.v(b, m, px + nx, py + ny, col, a);
            }
        }
        TitleArt.end(b);
    }

    // === Planetas que pasan rozando la cámara ===

    private static final class Flyby {
        float dx, dy, z, size, spin, tilt;
        VoxelPlanet.Kind kind;
    }

    private void updateFlybys(GuiGraphics g, int w, int h, float cx, float cy, View v, float dt) {
        // Only spawning depends on flyby > 0. Existing flybys keep moving until removed, but with
        // alpha 0.
        if (v.flyby > 0f) {
            nextFlyby -= dt;
            if (nextFlyby <= 0f) {
                // Next flyby in 1.1–1.7 s. Offset from the focus is 0.22–0.44, flattened
                // vertically by 0.7.
                nextFlyby = 1.1f + random.nextFloat() * 0.6f;
                Flyby fb = new Flyby();
                float ang = random.nextFloat() * 6.2831855f;
                float off = 0.22f + random.nextFloat() * 0.22f;
                fb.dx = Mth.m_14089_(ang) * off;
                fb.dy = Mth.m_14031_(ang) * off * 0.7f;
                // Starts where alpha (1.3 − z)/0.35 is 0 and reaches full alpha after travelling
                // 0.35 in depth.
                fb.z = 1.3f;
                fb.size = 0.10f + random.nextFloat() * 0.08f;
                var kinds = VoxelPlanet.Kind.values();
                fb.kind = kinds[random.nextInt(kinds.length)];
                fb.spin = random.nextFloat() * 360f;
                fb.tilt = random.nextFloat() * 40f - 20f;
                flybys.add(fb);
            }
        } else if (flybys.isEmpty()) {
            return;
        }

        float f = Math.max(w, h) * 0.5f;
        Iterator<Flyby> it = flybys.iterator();
        while (it.hasNext()) {
            Flyby fb = it.next();
            // Speed is floored at 0.2, so flybys always approach. At that floor z falls 0.064/s,
            // about 19 s from 1.3 to 0.06.
            fb.z -= Math.max(v.speed, 0.2f) * 0.32f * dt;
            if (fb.z <= 0.06f) {
                it.remove();
                continue;
            }
            float px = cx + fb.dx / fb.z * f;
            float py = cy + fb.dy / fb.z * f;
            float s = fb.size / fb.z * f;
            if (px + s < -20 || px - s > w + 20 || py + s < -20 || py - s > h + 20) {
                it.remove();
                continue;
            }
            float a = TitleArt.clamp01((1.3f - fb.z) / 0.35f) * Math.max(v.flyby, 0f);
            fb.spin += dt * 40f;
            VoxelPlanet.get(fb.kind).render(g, px, py, s, fb.spin, fb.tilt, a);
        }
    }

    /**
     * Also resets the timer, so the next flyby appears 0.4 s after flybys are enabled.
     */
    public void clearFlybys() {
        flybys.clear();
        nextFlyby = 0.4f;
    }

    // === Estrellas fugaces ===

    private static final class Shooting {
        float x, y, vx, vy, life, max;
    }

    private void updateShooting(GuiGraphics g, int w, int h, View v, float dt) {
        if (v.shooting > 0f) {
            nextShooting -= dt;
            if (nextShooting <= 0f) {
                nextShooting = 3f + random.nextFloat() * 4f;
                Shooting s = new Shooting();
                // Spawns in the right 35–95% of the width and the top 35% of the height. Speed is
                // 0.9–1.4 screen heights per second.
                s.x = w * (0.35f + random.nextFloat() * 0.6f);
                s.y = h * random.nextFloat() * 0.35f;
                float speed = h * (0.9f + random.nextFloat() * 0.5f);
                s.vx = -speed * 0.82f; // va hacia la izquierda…
                s.vy = speed * 0.45f;  // …y cae
                s.max = 0.7f + random.nextFloat() * 0.4f;
                shootings.add(s);
            }
        }
        // Also runs when shooting is 0, so live streaks age out, invisible, since alpha is scaled
        // by v.shooting.
        if (shootings.isEmpty()) return;

        var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        Iterator<Shooting> it = shootings.iterator();
        while (it.hasNext()) {
            Shooting s = it.next();
            s.life += dt;
            // Each streak lives 0.7–1.1 s.
            if (s.life >= s.max) {
                it.remove();
                continue;
            }
            s.x += s.vx * dt;
            s.y += s.vy * dt;

            // Sube y se apaga en arco de seno: nace débil, brilla en medio, se extingue.
            float k = s.life / s.max;
            float a = Mth.m_14031_(k * 3.1415927f) * v.shooting;

            // Cinta afinada a lo largo del rastro.
            float tx = s.x - s.vx * 0.12f, ty = s.y - s.vy * 0.12f;
            float len = Mth.m_14116_((s.x - tx) * (s.x - tx) + (s.y - ty) * (s.y - ty));
            float nx = -(s.y - ty) / len * 0.7f;
            float ny = (s.x - tx) / len * 0.7f;
            int col = 0x9FD8FF;
            TitleArt.v(b, m, tx + nx, ty + ny, col, 0f);
            TitleArt.v(b, m, tx - nx, ty - ny, col, 0f);
            TitleArt.v(b, m, s.x - nx, s.y - ny, 0xFFFFFF, a);
            TitleArt.v(b, m, s.x + nx, s.y + ny, 0xFFFFFF, a);
        }
        TitleArt.end(b);
    }
}
