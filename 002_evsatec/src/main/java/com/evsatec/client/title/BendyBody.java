package com.evsatec.client.title;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Cuerpo de jugador que se dobla: codos, rodillas y cintura, para la pelea del menu y el alter
 * ego. Se arma con las cajas y las UV de una skin de 64×64 (capa base y capa exterior) y cada
 * extremidad se parte en dos tramos en su articulacion; los vertices de la articulacion giran la
 * mitad, asi los tramos quedan unidos sin huecos.
 *
 * <p>La pose es la de 24 valores de la pelea: {@code pose[i*3..i*3+2]} angulos X, Y, Z (grados)
 * de cabeza, cuerpo, brazo der., brazo izq., pierna der. y pierna izq.; {@code pose[18+i]} la
 * flexion de esa parte (cintura 19, codos 20/21, rodillas 22/23). Espacio del modelo: px, y hacia
 * abajo, el frente hacia -z.</p>
 */
public final class BendyBody {

    private BendyBody() {
    }

    /** Pivotes de las partes (px): cabeza, cuerpo, brazos (hombros), piernas (caderas). */
    static final float[][] PIVOT = {{0, 0, 0}, {0, 0, 0}, {-5, 2, 0}, {5, 2, 0}, {-1.9f, 12, 0}, {1.9f, 12, 0}};
    /** Altura de la articulacion en el marco de cada parte (px): cintura 6, codos 4, rodillas 6. */
    private static final float[] JOINT = {0, 6, 4, 4, 6, 6};
    private static final float RAD = 0.017453292f;

    /**
     * Flexion de la cintura ({@code pose[19]}) para lo que cuelga del pecho (cabeza y brazos):
     * un giro en el eje x propio del cuerpo, a 6 px (0.375 bloques) bajo su pivote. Sin flexion,
     * la identidad. En bloques, para multiplicar antes del marco de la parte.
     */
    public static Matrix4f torso(float[] pose) {
        Matrix4f m = new Matrix4f();
        float b = pose[19];
        if (b == 0) return m;
        Matrix4f q = new Matrix4f().rotateZ(pose[5] * RAD).rotateY(pose[4] * RAD).rotateX(pose[3] * RAD);
        float j = JOINT[1] / 16f;
        return m.mul(q).translate(0, j, 0).rotateX(b * RAD).translate(0, -j, 0)
                .mul(new Matrix4f(q).transpose());
    }

    /**
     * El tramo de abajo de una extremidad en el marco de la parte (bloques): antebrazo (codo a
     * 4 px, se dobla hacia adelante) o pantorrilla (rodilla a 6 px, hacia atras). La cabeza y el
     * cuerpo no tienen tramo de abajo: identidad.
     */
    public static Matrix4f lower(int limb, float[] pose) {
        Matrix4f m = new Matrix4f();
        if (limb < 2 || limb > 5) return m;
        float bend = pose[18 + limb];
        if (bend == 0) return m;
        float j = JOINT[limb] / 16f;
        // Elbows fold forward (-z), knees fold backward (+z).
        float angle = (limb <= 3 ? -bend : bend) * RAD;
        return m.translate(0, j, 0).rotateX(angle).translate(0, -j, 0);
    }

    /** Lleva {@code ps} al marco de la cabeza (pivote del cuello, giros de la pose y la cintura). */
    public static void headFrame(PoseStack ps, PlayerModel<?> m, float[] pose) {
        ps.m_252931_(torso(pose));
        ps.m_252931_(partMatrix(0, pose));
    }

    /** Dibuja el cuerpo entero (capa base y exterior) con la pose en {@code ps}. */
    public static void render(PoseStack ps, VertexConsumer vc, PlayerModel<?> m, boolean slim, float[] pose,
                              int light, int overlay, float r, float g, float b, float a) {
        draw(ps, vc, slim, pose, light, overlay, r, g, b, a, true, 0f);
    }

    /**
     * Las seis partes; {@code layers} suma la capa exterior de la skin; {@code grow} infla todas
     * las cajas esos px (para cascarones).
     */
    static void draw(PoseStack ps, VertexConsumer vc, boolean slim, float[] pose, int light, int overlay,
                     float r, float g, float b, float a, boolean layers, float grow) {
        Matrix4f pm = ps.m_85850_().m_252922_();
        Matrix4f tor = torso(pose);
        int aw = slim ? 3 : 4;
        for (int part = 0; part < 6; part++) {
            Matrix4f base = new Matrix4f(pm);
            if (part == 0 || part == 2 || part == 3) base.mul(tor);
            base.mul(partMatrix(part, pose));
            Matrix4f low = lower(part, pose);
            Matrix4f half = halfLower(part, pose);
            for (int layer = 0; layer < (layers ? 2 : 1); layer++) {
                float inf = grow + (layer == 0 ? 0f : part == 0 ? 0.5f : 0.25f);
                switch (part) {
                    case 0 -> box(vc, base, null, null, -1, false, -4, -8, -4, 8, 8, 8, layer == 0 ? 0 : 32, 0, inf,
                            light, overlay, r, g, b, a);
                    case 1 -> box(vc, base, waistTop(pose), waistHalf(pose), JOINT[1], true, -4, 0, -2, 8, 12, 4,
                            16, layer == 0 ? 16 : 32, inf, light, overlay, r, g, b, a);
                    case 2 -> box(vc, base, low, half, JOINT[2], false, slim ? -2 : -3, -2, -2, aw, 12, 4,
                            40, layer == 0 ? 16 : 32, inf, light, overlay, r, g, b, a);
                    case 3 -> box(vc, base, low, half, JOINT[3], false, -1, -2, -2, aw, 12, 4,
                            layer == 0 ? 32 : 48, 48, inf, light, overlay, r, g, b, a);
                    case 4 -> box(vc, base, low, half, JOINT[4], false, -2, 0, -2, 4, 12, 4,
                            0, layer == 0 ? 16 : 32, inf, light, overlay, r, g, b, a);
                    default -> box(vc, base, low, half, JOINT[5], false, -2, 0, -2, 4, 12, 4,
                            layer == 0 ? 16 : 0, 48, inf, light, overlay, r, g, b, a);
                }
            }
        }
    }

    /** Marco de una parte (bloques): su pivote y sus giros Z·Y·X. Los hombros siguen el giro del cuerpo. */
    static Matrix4f partMatrix(int i, float[] pose) {
        float px = PIVOT[i][0], py = PIVOT[i][1], pz = PIVOT[i][2];
        if (i == 2 || i == 3) {
            float by = pose[4] * RAD;
            float s = i == 2 ? -1f : 1f;
            px = s * (float) Math.cos(by) * 5f;
            pz = -s * (float) Math.sin(by) * 5f;
        }
        return new Matrix4f().translate(px / 16f, py / 16f, pz / 16f)
                .rotateZ(pose[i * 3 + 2] * RAD).rotateY(pose[i * 3 + 1] * RAD).rotateX(pose[i * 3] * RAD);
    }

    /** Media flexion de una extremidad, para los vertices de la articulacion. */
    private static Matrix4f halfLower(int limb, float[] pose) {
        if (limb < 2 || limb > 5) return new Matrix4f();
        float[] p = pose.clone();
        p[18 + limb] *= 0.5f;
        return lower(limb, p);
    }

    /** El pecho del cuerpo, en su propio marco: todo el giro de la cintura arriba de la articulacion. */
    private static Matrix4f waistTop(float[] pose) {
        float j = JOINT[1] / 16f;
        return new Matrix4f().translate(0, j, 0).rotateX(pose[19] * RAD).translate(0, -j, 0);
    }

    private static Matrix4f waistHalf(float[] pose) {
        float j = JOINT[1] / 16f;
        return new Matrix4f().translate(0, j, 0).rotateX(pose[19] * 0.5f * RAD).translate(0, -j, 0);
    }

    /**
     * Una caja de skin (x, y, z, ancho, alto, fondo en px; UV en (u, v) de una textura 64×64),
     * inflada {@code inf} px. Con {@code bend}, se parte en la altura {@code joint}: con
     * {@code upperMoves} (el cuerpo, en la cintura) gira el tramo de arriba; si no, el de abajo.
     */
    private static void box(VertexConsumer vc, Matrix4f m, Matrix4f bend, Matrix4f half, float joint, boolean upperMoves,
                            float x, float y, float z, float w, float h, float d, int u, int v, float inf,
                            int light, int overlay, float r, float g, float b, float a) {
        float x0 = x - inf, x1 = x + w + inf, y0 = y - inf, y1 = y + h + inf, z0 = z - inf, z1 = z + d + inf;
        boolean split = bend != null && joint > y && joint < y + h;
        // Rings of corner y values: top, joint (if split), bottom.
        float[] ys = split ? new float[]{y0, joint, y1} : new float[]{y0, y1};
        // Texture v for each ring on the side faces: the joint splits the side strip in proportion.
        float sideV0 = v + d, sideV1 = v + d + h;
        float[] vs = split ? new float[]{sideV0, sideV0 + (joint - y), sideV1} : new float[]{sideV0, sideV1};
        Matrix4f[] ringM = new Matrix4f[ys.length];
        for (int i = 0; i < ys.length; i++) {
            Matrix4f t = new Matrix4f(m);
            if (split) {
                boolean top = i == 0, mid = i == 1;
                if (mid) t.mul(half);
                else if (upperMoves ? top : !top) t.mul(bend);
            }
            ringM[i] = t;
        }
        // Corner (xi, zi) at ring i, transformed.
        Vector3f[][] ring = new Vector3f[ys.length][4];
        float[][] xz = {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
        for (int i = 0; i < ys.length; i++) {
            for (int c = 0; c < 4; c++) {
                Vector4f p = ringM[i].transform(new Vector4f(xz[c][0] / 16f, ys[i] / 16f, xz[c][1] / 16f, 1f));
                ring[i][c] = new Vector3f(p.x, p.y, p.z);
            }
        }
        int last = ys.length - 1;
        // Skin strip: west (x0) u..u+d, front (z0) u+d..u+d+w, east (x1) u+d+w..u+2d+w,
        // back (z1) u+2d+w..u+2d+2w. Corner indices: 0 (x0,z0), 1 (x1,z0), 2 (x1,z1), 3 (x0,z1).
        for (int seg = 0; seg < last; seg++) {
            Vector3f[] top = ring[seg], bot = ring[seg + 1];
            float va = vs[seg], vb = vs[seg + 1];
            // front z0: from x0 (u+d) to x1 (u+d+w)
            quad(vc, top[0], top[1], bot[1], bot[0], u + d, va, u + d + w, vb, light, overlay, r, g, b, a);
            // east x1: from z0 (u+d+w) to z1 (u+2d+w)
            quad(vc, top[1], top[2], bot[2], bot[1], u + d + w, va, u + 2 * d + w, vb, light, overlay, r, g, b, a);
            // back z1: from x1 (u+2d+w) to x0 (u+2d+2w)
            quad(vc, top[2], top[3], bot[3], bot[2], u + 2 * d + w, va, u + 2 * d + 2 * w, vb, light, overlay, r, g, b, a);
            // west x0: from z1 (u) to z0 (u+d)
            quad(vc, top[3], top[0], bot[0], bot[3], u, va, u + d, vb, light, overlay, r, g, b, a);
        }
        // Top (y0): u+d..u+d+w, v (z1) .. v+d (z0). Bottom (y1): u+d+w..u+d+2w.
        Vector3f[] t = ring[0], bo = ring[last];
        quad(vc, t[3], t[2], t[1], t[0], u + d, v, u + d + w, v + d, light, overlay, r, g, b, a);
        quad(vc, bo[0], bo[1], bo[2], bo[3], u + d + w, v, u + d + 2 * w, v + d, light, overlay, r, g, b, a);
    }

    /**
     * Un cuadrilatero dado en el orden de la textura visto desde afuera: p0 arriba-izq., p1
     * arriba-der., p2 abajo-der., p3 abajo-izq., con la textura de (ua, va) a (ub, vb) en px de la
     * skin. Se emite p0 p3 p2 p1 (antihorario visto desde afuera, lo que no descarta el culling);
     * la normal sale de las diagonales ya transformadas.
     */
    private static void quad(VertexConsumer vc, Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3,
                             float ua, float va, float ub, float vb, int light, int overlay,
                             float r, float g, float b, float a) {
        // For the texture order the diagonal cross product points inward, so it is negated.
        Vector3f n = new Vector3f(p2).sub(p0).cross(new Vector3f(p3).sub(p1));
        if (n.lengthSquared() > 1e-12f) n.normalize().negate();
        else n.set(0, 1, 0);
        float u0 = ua / 64f, v0 = va / 64f, u1 = ub / 64f, v1 = vb / 64f;
        vc.m_5954_(p0.x, p0.y, p0.z, r, g, b, a, u0, v0, overlay, light, n.x, n.y, n.z);
        vc.m_5954_(p3.x, p3.y, p3.z, r, g, b, a, u0, v1, overlay, light, n.x, n.y, n.z);
        vc.m_5954_(p2.x, p2.y, p2.z, r, g, b, a, u1, v1, overlay, light, n.x, n.y, n.z);
        vc.m_5954_(p1.x, p1.y, p1.z, r, g, b, a, u1, v0, overlay, light, n.x, n.y, n.z);
    }
}
