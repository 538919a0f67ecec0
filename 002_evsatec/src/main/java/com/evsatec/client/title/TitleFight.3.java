package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

final class TitleFight {
    private static final long START = System.currentTimeMillis();

    @Nullable private static ResourceLocation skin;
    private static boolean slim;
    @Nullable private static ResourceLocation enemySkin;
    @Nullable private static Script script;
    private static boolean broken;
    @Nullable private static List<Block> arena;

    /** Clave de cámara: objetivo, órbita, altura, FOV, corrimiento, roll y foco. */
    private static final class CamKey {
        float t, tx, ty, tz, ang, dist, h, ldy, fov, shift, roll;
        float dof = -1f;
        int target, ease;
    }

    /** Estado instantáneo: posición en el mundo, pose de miembros y velocidad. */
    private static final class St {
        float x, y, z, lean, yaw, spin, roll, vx, vy, vz;
        final float[] pose = new float[24];

        St copy() {
            St c = new St();
            c.x = x; c.y = y; c.z = z; c.lean = lean; c.yaw = yaw;
            c.spin = spin; c.roll = roll; c.vx = vx; c.vy = vy; c.vz = vz;
            System.arraycopy(pose, 0, c.pose, 0, 24);
            return c;
        }
    }

    private static final int[][] SPIRES;
    @Nullable private static St lastPlayerState;
    private static final float[][] lastAuras;
    private static boolean dmzAuraOk;

    /** La cara de un bloque proyectada a pantalla, lista para dibujar como cuadrilátero. */
    private static final class Face {
        final float[] c = new float[12]; // 4 esquinas x,y,prof
        float nx, ny, nz, cx, cy, cz, shade, tint = 1f;
        TextureAtlasSprite sprite;
        float depth;
    }

    /** Interpola una curva {t, ...} en el tiempo t (clamp en los extremos). */
    private static float track(float[][] rows, float t, float dflt) {
        if (rows == null || rows.length == 0) return dflt;
        if (t <= rows[0][0]) return rows[0][1];
        for (int i = 1; i < rows.length; i++) {
            if (t < rows[i][0]) {
                float[] a = rows[i - 1], b = rows[i];
                return Mth.m_14179_((t - a[0]) / Math.max(1e-4f, b[0] - a[0]), a[1], b[1]);
            }
        }
        return rows[rows.length - 1][1];
    }

    private static float track(float[][] rows, float t, int col, float dflt) {
        // Only the first row's width is checked; every row is assumed to have at least col + 1
        // entries.
        if (rows == null || rows.length == 0 || rows[0].length <= col) return dflt;
        if (t <= rows[0][0]) return rows[0][col];
        for (int i = 1; i < rows.length; i++) {
            if (t < rows[i][0]) {
                float[] a = rows[i - 1], b = rows[i];
                return Mth.m_14179_((t - a[0]) / Math.max(1e-4f, b[0] - a[0]), a[col], b[col]);
            }
        }
        return rows[rows.length - 1][col];
    }

    /**
     * Punta de la parte en espacio mundo: la mano o el pie de verdad, siguiendo
     * el brazo/pierna doblado y el tronco.
     */
    private static Vector3f tip(St st, int limb) {
        // Limb 6 is the midpoint of the tips of limbs 2 and 3.
        if (limb == 6) {
            // "Manos juntas": entre las palmas.
            Vector3f a = tip(st, 2);
            Vector3f b = tip(st, 3);
            return a.add(b).mul(0.5f);
        }
        Matrix4f m = world(st, 1f);
        float by = st.pose[4] * 0.017453292F;
        float px = 0f, py = 0f, pz = 0f, lx = 0f, ly = 6f, lz = 0f;
        switch (limb) {
            case 0 -> ly = -4f;
            case 2 -> { px = -Mth.m_14089_(by) * 5f; py = 2f; pz = Mth.m_14031_(by) * 5f; lx = -1f; ly = 10f; }
            case 3 -> { px = Mth.m_14089_(by) * 5f; py = 2f; pz = -Mth.m_14031_(by) * 5f; lx = 1f; ly = 10f; }
            case 4 -> { px = -1.9f; py = 12f; ly = 12f; }
            case 5 -> { px = 1.9f; py = 12f; ly = 12f; }
            default -> { }
        }
        // Each limb reads a three-angle triplet from pose. Limb 6 never reaches this line, and any
        // limb above 5 would share triplet 5.
        int part = Math.min(limb, 5) * 3;
        // Limbs 0, 2 and 3 hang off the torso transform; the others attach directly to the body.
        if (limb == 0 || limb == 2 || limb == 3) m.mul(BendyBody.torso(st.pose));
        m.translate(px / 16f, py / 16f, pz / 16f)
         .rotateZYX(st.pose[part + 2] * 0.017453292F, st.pose[part + 1] * 0.017453292F,
                 st.pose[part] * 0.017453292F)
         .mul(BendyBody.lower(limb, st.pose));
        Vector4f v = m.transform(new Vector4f(lx / 16f, ly / 16f, lz / 16f, 1f));
        return new Vector3f(v.x, v.y, v.z);
    }

    /**
     * Mirrors x and y into the y-down model space and drops by 1.501, the same flip and offset the
     * game's living-entity renderer uses. Lean, roll and scale all pivot one block above st.y.
     */
    private static Matrix4f world(St st, float scale) {
        return new Matrix4f()
                .translate(st.x, st.y, st.z)
                .rotateY((180f - st.yaw) * 0.017453292F)
                .translate(0f, 1f, 0f)
                .rotateX(-st.lean * 0.017453292F)
                .rotateZ(st.roll * 0.017453292F)
                .scale(scale)
                .translate(0f, -1f, 0f)
                .scale(-1f, -1f, 1f)
                .translate(0f, -1.501f, 0f);
    }

    private static Vector3f forward(St st) {
        float y = st.yaw * 0.017453292F;
        // yaw 0 faces +z and yaw 90 faces -x.
        return new Vector3f(-Mth.m_14031_(y), 0f, Mth.m_14089_(y));
    }

    /* =========================== cámara y proyección =========================== */

    private static final class View {
        final Matrix4f proj = new Matrix4f();    // con corrimiento lateral
        final Matrix4f view = new Matrix4f();
        final Matrix4f pv = new Matrix4f();      // proj * view: para cubos (clip con near)
        final Matrix4f sky = new Matrix4f();     // SIN traslación: para las texturas de cielo
        final Quaternionf rot = new Quaternionf();
        float ex, ey, ez, fov, w, h, lx, ly, lz;
        float dof = -1f; // profundidad enfocada (-1 = sin profundidad de campo)

        boolean project(float x, float y, float z, float[] out) {
            return projectWith(pv, x, y, z, out);
        }

        boolean project(Vector3f p, float[] out) {
            return projectWith(pv, p.x, p.y, p.z, out);
        }

        /**
         * Para posiciones lejanas: usa la rotación de la cámara SIN mover el origen.
         */
        boolean projectSky(float x, float y, float z, float[] out) {
            return projectWith(sky, x, y, z, out);
        }

        private boolean projectWith(Matrix4f m, float x, float y, float z, float[] out) {
            Vector4f v = m.transform(new Vector4f(x, y, z, 1f));
            // w at or below 0.05 means the point is at or behind the near plane of 0.05. Dividing
            // by it would blow up or mirror the point, so the caller must skip it.
            if (v.w <= 0.05f) return false;
            // Maps NDC to pixels with y flipped so screen y grows downward. out[2] keeps w as the
            // view depth.
            out[0] = (v.x / v.w + 1f) * 0.5f * w;
            out[1] = (1f - (v.y / v.w + 1f) * 0.5f) * h;
            out[2] = v.w;
            return true;
        }

        /** Píxeles por unidad de mundo a la distancia dada. */
        float px(float dist) {
            // Example: fov 70, h 480, dist 10 gives 480 / (2 * 0.700 * 10), about 34 px per unit.
            // The distance is floored at 0.05.
            return h / (2f * (float) Math.tan(fov * 0.017453292F / 2f) * Math.max(0.05f, dist));
        }
    }

    private static Vector3f target(int target, float tx, float ty, float tz, St p, St e, Script s, float t) {
        return switch (target) {
            case 1 -> new Vector3f(e.x, e.y, e.z);
            case 2 -> new Vector3f((p.x + e.x) / 2f, (p.y + e.y) / 2f, (p.z + e.z) / 2f);
            case 4 -> tip(p, 0);
            case 5 -> tip(e, 0);
            case 6 -> clashPoint(s, t, p, e);
            case 0 -> new Vector3f(p.x, p.y, p.z);
            default -> new Vector3f(tx, ty, tz);
        };
    }

    /**
     * Cámara con ÓRBITA en vez de paneo: el ángulo alrededor del objetivo interpola
     * en arco (el ojo se MUEVE de salida a llegada), altura, distancia y FOV también.
     */
    private static View camera(Script s, float t, St p, St e, float w, float h, float shake) {
        // Needs at least one key, sorted by ascending t. Before the first key or after the last,
        // the camera holds that key with k = 0.
        CamKey[] c = s.cam;
        CamKey a, b;
        float k;
        if (t <= c[0].t) { a = b = c[0]; k = 0f; }
        else if (t >= c[c.length - 1].t) { a = b = c[c.length - 1]; k = 0f; }
        else {
            int i = 1;
            while (i < c.length - 1 && c[i].t <= t) i++;
            a = c[i - 1];
            b = c[i];
            k = applyEase(b.ease, (t - a.t) / Math.max(1e-4f, b.t - a.t));
        }
        Vector3f ta = target(a.target, a.tx, a.ty, a.tz, p, e, s, t);
        Vector3f tb = target(b.target, b.tx, b.ty, b.tz, p, e, s, t);
        // Both ends are recomputed from live fighter states every frame, so a moving target is
        // followed during the blend.
        Vector3f tg = ta.lerp(tb, k); // mira al punto de atención, no a un gimbal fijo
        float ang = Mth.m_14179_(k, a.ang, b.ang) * 0.017453292F;
        float dist = Mth.m_14179_(k, a.dist, b.dist);
        float hh = Mth.m_14179_(k, a.h, b.h);
        float ldy = Mth.m_14179_(k, a.ldy, b.ldy);
        View v = new View();
        v.fov = Mth.m_14179_(k, a.fov, b.fov);
        v.w = w;
        v.h = h;
        float shift = Mth.m_14179_(k, a.shift, b.shift);
        float roll = Mth.m_14179_(k, a.roll, b.roll) * 0.017453292F;
        // The eye sits on a circle of radius dist around the target, and ang is blended in degrees
        // so it sweeps an arc. Shake adds small sine wobbles of at most 0.03 and 0.025 units.
        v.ex = tg.x + Mth.m_14031_(ang) * dist + Mth.m_14031_(t * 91f) * 0.03f * shake;
        v.ey = tg.y + hh + Mth.m_14089_(t * 77f) * 0.025f * shake;
        v.ez = tg.z + Mth.m_14089_(ang) * dist;
        float lx = tg.x, ly = tg.y + ldy, lz = tg.z;
        v.lx = lx;
        v.ly = ly;
        v.lz = lz;
        // -1 means no depth of field. When either key is -1, the value switches at the halfway
        // point instead of blending toward -1.
        v.dof = a.dof < 0f || b.dof < 0f ? (k < 0.5f ? a.dof : b.dof) : Mth.m_14179_(k, a.dof, b.dof);
        // lookAt a mano con el "arriba" posiblemente inclinado (dutch).
        Vector3f f = new Vector3f(lx - v.ex, ly - v.ey, lz - v.ez).normalize();
        Vector3f side = new Vector3f(f).cross(0f, 1f, 0f);
        // Looking straight up or down makes the cross product zero. Falling back to the x axis
        // keeps normalize from producing NaN.
        if (side.lengthSquared() < 1e-6f) side.set(1f, 0f, 0f);
        side.normalize();
        Vector3f up = new Vector3f(side).cross(f).normalize();
        // Rotates "up" about the view axis by the roll angle to tilt the horizon.
        if (roll != 0f) up = new Vector3f(up).mul(Mth.m_14089_(roll)).sub(new Vector3f(side).mul(Mth.m_14031_(roll)));
        v.view.setLookAt(v.ex, v.ey, v.ez, lx, ly, lz, up.x, up.y, up.z);
        v.view.getNormalizedRotation(v.rot);
        Matrix4f persp = new Matrix4f()
                .setPerspective(v.fov * 0.017453292F, w / Math.max(1f, h), 0.05f, 400f);
        // The shift is applied after the perspective, so it adds shift to NDC x at every depth. A
        // shift of 0.2 on an 800 px wide view moves the image 80 px.
        v.proj.translation(shift, 0f, 0f).mul(persp);
        v.pv.set(v.proj).mul(v.view);
        // Rotation only, no eye translation, so sky layers stay fixed while the eye orbits.
        v.sky.set(v.proj).mul(new Matrix4f().rotation(v.rot));
        return v;
    }

    /* ============================== la arena ============================== */

    private record Block(BlockState state, int x, int y, int z, int faces, float tint) {}

    private static float h01(int i) {
        // Deterministic integer hash mapped to 0..1 inclusive, so the arena is identical on every
        // build.
        int x = i * 0x27d4eb2d;
        x ^= x >>> 15;
        x *= 0x165667b1;
        x ^= x >>> 13;
        return (x & 0xffff) / 65535f;
    }

    private static int key(int x, int z, int salt) {
        // The salt gives each property of a cell an independent random value. Overflow simply
        // wraps.
        return x * 7919 + z * 104729 + salt * 31337;
    }

    private static BlockState topType(float v) {
        return (v < 0.42f ? Blocks.f_50069_ : v < 0.62f ? Blocks.f_50334_
                : v < 0.74f ? Blocks.f_49994_ : v < 0.84f ? Blocks.f_50546_
                : v < 0.94f ? Blocks.f_50652_ : Blocks.f_152496_).m_49966_();
    }

    private static BlockState rockType(float v) {
        return (v < 0.4f ? Blocks.f_152550_ : v < 0.7f ? Blocks.f_152496_ : Blocks.f_50069_).m_49966_();
    }

    private static List<Block> arena() {
        // Built once and then cached in the static field.
        if (arena != null) return arena;
        Map<Long, BlockState> b = new HashMap<>();
        for (int x = -13; x < 13; x++) {
            for (int z = -13; z < 13; z++) {
                double d = Math.hypot(x + 0.5, z + 0.5);
                // The rim radius jitters by ±0.8 around 10.5 per column, measured from cell
                // centres.
                double rr = 10.5 + (h01(key(x, z, 1)) - 0.5) * 1.6;
                if (d >= rr) continue;
                b.put(pos(x, -1, z), topType(h01(key(x, z, 2))));
                // About 14% of columns beyond radius 5.5 get a loose block on top. The |z + 0.5| >
                // 2.5 test keeps a strip along the x axis clear.
                if (d > 5.5 && Math.abs(z + 0.5) > 2.5 && h01(key(x, z, 3)) > 0.86f) {
                    b.put(pos(x, 0, z), (h01(key(x, z, 5)) < 0.5f
                            ? Blocks.f_50652_ : Blocks.f_50069_).m_49966_());
                }
                // Only columns within 1.8 of the rim get rock underneath, with deeper layers added
                // more rarely.
                if (d > rr - 1.8) {
                    b.put(pos(x, -2, z), rockType(h01(key(x, z, 6))));
                    float v = h01(key(x, z, 4));
                    if (v > 0.35f) b.put(pos(x, -3, z), rockType(h01(key(x, z, 7))));
                    if (v > 0.7f) b.put(pos(x, -4, z), Blocks.f_152550_.m_49966_());
                }
            }
        }
        for (int i = 0; i < SPIRES.length; i++) {
            int[] sp = SPIRES[i];
            // Each spire spans y from sp[4] up to, but not including, sp[2], sp[3] wide, narrowing
            // to 1 for its top two layers. Later puts overwrite earlier blocks.
            for (int y = sp[4]; y < sp[2]; y++) {
                int ww = y < sp[2] - 2 ? sp[3] : 1;
                for (int dx = 0; dx < ww; dx++) for (int dz = 0; dz < ww; dz++) {
                    b.put(pos(sp[0] + dx, y, sp[1] + dz), rockType(h01(key(sp[0] + dx, y * 13 + dz, 9 + i))));
                }
            }
        }
        List<Block> out = new ArrayList<>();
        Direction[] dirs = Direction.values();
        for (Map.Entry<Long, BlockState> e : b.entrySet()) {
            long p = e.getKey();
            // The left-then-arithmetic-right shifts sign-extend each 20-bit field, so negative y
            // and z come back intact.
            int x = (int) (p >> 40), y = (int) (p << 24 >> 44), z = (int) (p << 44 >> 44);
            int faces = 0;
            // A face bit, indexed by Direction ordinal, is set only where no neighbour block
            // exists. Fully enclosed blocks end up with faces == 0 and are dropped.
            for (Direction d : dirs) {
                if (!b.containsKey(pos(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_())))
                    faces |= 1 << d.ordinal();
            }
            if (faces != 0) {
                out.add(new Block(e.getValue(), x, y, z, faces, 0.86f + 0.14f * h01(x * 31 + y * 17 + z * 7)));
            }
        }
        arena = out;
        return out;
    }

    private static long pos(int x, int y, int z) {
        // Packs x into the top 24 bits and y and z into 20 bits each, so y and z must stay within
        // -524288..524287. Line 317 undoes this with sign-extending shifts, e.g. pos(-1, -2, 3)
        // decodes back to y = -2.
        return ((long) x << 40) | ((y & 0xFFFFFL) << 20) | (z & 0xFFFFFL);
    }

    /* ============================== la escena =============================== */

    // Limpia el stencil antes de dibujar la pelea y restaura el estado al terminar.
    static void renderBackground(GuiGraphics g, Font font, float w, float h, float a, float time) {
        Script s = script();
        if (s == null || broken) return;
        // A failure latches broken, so the scene stays off for the rest of the session.
        float t = fightTime(s);
        boolean depthWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        try {
            // The clear respects the stencil write mask, so the mask is opened first to reset
            // every bit to 0.
            RenderSystem.stencilMask(0xff);
            RenderSystem.clearStencil(0);
            RenderSystem.clear(GL11.GL_STENCIL_BUFFER_BIT, Minecraft.f_91002_);
            draw(g, font, s, t, w, h, time);
        } catch (Throwable e) {
            // Cualquier fallo visual cede sin romper el menú ni abrir un crash.
            broken = true;
            EvsaTec.LOGGER.warn("[Menu] la pelea del fondo fallo y se apaga (vuelve la galaxia): {}", e.toString());
            try {
                Lighting.m_84931_();
            } catch (Throwable ignored) { }
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.defaultBlendFunc();
            // Clearing depth and restoring the saved depth-test state keeps later menu widgets
            // from being hidden by the scene.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            if (depthWas) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        }
        // Fades in by covering the scene with black at alpha 1 - a.
        if (a < 0.999f) {
            int ink = TitleArt.alpha(0x000000, 1f - a);
            TitleArt.rect(g, 0f, 0f, w, h, ink);
        }
    }

    /** El tiempo del guion: la posición de la canción del menú mapeada a la pelea. */
    private static float fightTime(Script s) {
        if (!s.music.isEmpty()) {
            double pos = MenuMusic.menuPosition(s.music);
            if (pos >= 0) {
                // Java's % keeps the dividend's sign, so a negative result is folded back up.
                // Example: pos 1, offset -3, loop 60 gives -2, then 58.
                double m = (pos + s.musicOffset) % s.loop;
                return (float) (m < 0 ? m + s.loop : m);
            }
        }
        // Falls back to wall time since class load when no music position is available (negative).
        return (System.currentTimeMillis() - START) / 1000f % s.loop;
    }

    /** Dibuja la escena completa de la pelea en capas, sin el cine. */
    private static void drawFlat(GuiGraphics g, Font font, Script s, float t, float w, float h, float time) {
        St p = state(s, 0, t);
        St e = state(s, 1, t);
        float shake = shakeAt(s, t);
        View v = camera(s, t, p, e, w, h, shake);
        // Opacidad de cada peleador.
        float ea = Mth.m_14036_(track(s.alpha[1], t, 1f), 0f, 1f);
        float pa = Mth.m_14036_(track(s.alpha[0], t, 1f), 0f, 1f);
        float[] aP = auras(s, 0, t);
        float[] aE = auras(s, 1, t);
        // Stored before the impact-frame early return, so these are kept even on impact frames.
        lastPlayerState = p;
        lastAuras[0] = aP;
        lastAuras[1] = aE;
        ResourceLocation me = skin();
        ResourceLocation foe = enemySkin();
        // With no enemy skin, the enemy reuses the player's skin and slim flag, and only then gets
        // eyes.
        boolean clone = foe == null;
        smoothTextures();
        RenderSystem.disableDepthTest();
        int imp = impactFrame(s, t);
        // Impact frames return early and skip the sky, blocks and every later layer.
        if (imp >= 0) { // impactFrame: fondo plano + siluetas + rayos
            float k = GalaxyConfig.client().impactFrameStrength;
            fill(g, w, h, imp == 0 ? 0xf4f4f4 : 0x000000, Math.min(1f, 0.7f + 0.3f * k));
            beginModels();
            try {
                silhouette(g, v, p, me, slim, imp, pa);
                silhouette(g, v, e, clone ? me : foe, clone && slim, imp, ea);
            } finally {
                endModels(g);
            }
            hitRays(g, s, v, t, imp == 0 ? 0x000000 : 0xffffff);
            return;
        }
        sky(g, v, w, h, time);
        List<Face> faces = visibleFaces(v, s, t, p, e);
        float dP = depthOf(v, p);
        float dE = depthOf(v, e);
        // On equal depth the enemy counts as far and is drawn first.
        boolean enemyFar = dE >= dP;
        int far = enemyFar ? 1 : 0, near = enemyFar ? 0 : 1;
        float dFar = Math.max(dP, dE), dNear = Math.min(dP, dE);
        // Blocks go out in three passes split at the far fighter's depth and then the near one's,
        // both less 0.6. The returned index carries over, and the last pass uses -1e9 so nothing
        // is left out.
        int i = drawFaces(g, v, faces, 0, dFar - 0.6f); // bloques atrás
        groundRings(g, s, v, t); // sobre el piso, ENTRE el del fondo y el de adelante
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_); // limpia la profundidad
        fighterLayer(g, s, v, t, time, far, far == 0 ? p : e, far == 0 ? aP : aE,
                far == 0 ? pa : ea, me, foe, clone);
        i = drawFaces(g, v, faces, i, dNear - 0.6f); // bloques adelante
        fighterLayer(g, s, v, t, time, near, near == 0 ? p : e, near == 0 ? aP : aE,
                near == 0 ? pa : ea, me, foe, clone);
        drawFaces(g, v, faces, i, -1e9f);       // el resto (y lo más cercano, encima)

        // 2D por ENCIMA de todo: rayos, esferas y proyectiles.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        RenderSystem.disableDepthTest();
        beams2D(g, s, v, t, p, e);
        spheres2D(g, s, v, t);
        beamCrackle(g, s, v, t, p, e, time);
        clashSparks(g, s, v, t, p, e, time);
        if (clone && ea > 0.05f) eyes(g, v, e, ea);
        if (!dmzAuraOk) { // Si los shaders no cargan, el 2D queda de respaldo.
            auraFront(g, v, e, aE, ea, time, 100);
            auraFront(g, v, p, aP, pa, time, 0);
        }
        trails(g, s, v, t, p, 0, aP);
        trails(g, s, v, t, e, 1, aE);
        orbs(g, s, v, t, p, e);
        hits(g, s, v, t);
        dust(g, s, v, t);
        vanish(g, s, v, t);
        lines(g, s, v, t, p, w, h);
        flashes(g, s, t, w, h);
        bokeh(g, w, h, time);
        vignette(g, w, h);
        blackout(g, s, t, w, h);
        labels(g, font, s, t, w, h);
    }

    /**
     * Capas de UN peleador en orden de profundidad correcto (el aura de ESTE y su
     * sombra quedan detrás de los bloques si está más lejos). Sin limpiar el depth.
     */
    private static void fighterLayer(GuiGraphics g, Script s, View v, float t, float time, int who,
            St st, float[] aur, float alpha, ResourceLocation me, @Nullable ResourceLocation foe, boolean clone) {
        // Near-invisible fighters are skipped entirely, including their halo and aura.
        if (alpha <= 0.02f) return;
        RenderSystem.disableDepthTest();
        if (who == 1) cloneHalo(g, v, st, aur, alpha);
        if (!dmzAuraOk) auraBack(g, v, st, aur, alpha, time, who == 1 ? 100 : 0);
        beginModels();
        try {
            if (who == 1) {
                fighter(g, s, v, t, st, 1, clone ? me : foe, clone && slim, clone, aur, alpha);
            } else {
                fighter(g, s, v, t, st, 0, me, slim, false, aur, alpha);
            }
        } finally {
            endModels(g);
        }
        if (dmzAuraOk) { // las auras de energía, ANCLADAS a cada parte del cuerpo
            for (int k = 0; k < 10; k++) {
                float a = aur[k] * alpha;
                // Of the 10 aura channels, channel 3 is never drawn here.
                if (a > 0.02f && k != 3) dmzAura(g, v, st, k, Math.min(1f, a), time);
            }
            RenderSystem.disableDepthTest();
        }
    }

    /** ¿La configuración pide el cine de la pelea? Sin configuración, sí. */
    private static boolean cineWanted() {
        ClientConfig.TitleMenu cfg = GalaxyConfig.client().titleMenu;
        return cfg == null || cfg.fightCinematic;
    }

}
