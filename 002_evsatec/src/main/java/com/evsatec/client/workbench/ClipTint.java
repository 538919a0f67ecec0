/*
 * Wraps the buffer of each quad-mode render type so that every vertex's color is multiplied by a
 * fixed tint and, optionally, each quad is clipped against a plane. The attribute setters only
 * record the current vertex. The vertex-ending call copies that state into one of four slots.
 * After the fourth vertex, flush either forwards the quad or keeps only the part of the polygon
 * where the signed plane distance is at most zero. It then emits that part to the parent as one or
 * two quads.
 */
package com.evsatec.client.workbench;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;

/**
 * Tinta los quads por vértice y, si se le pide, los recorta contra un plano
 * clasificando cada vértice por el lado del plano en que cae.
 */
final class ClipTint extends VertexConsumerWrapper {
    /**
     * Per-channel color multipliers; for example, red 200 with tr 0.5 becomes 100.
     */
    private final float tr, tg, tb;
    private final boolean clip;
    /**
     * Plane normal and a point on the plane; they are read only when clip is true.
     */
    private final float nx, ny, nz, px, py, pz;

    private float cx, cy, cz;
    private int cr = 255, cg = 255, cb = 255, ca = 255;
    private float cu, cv;
    private int ou, ov, lu, lv;
    /**
     * Defaults used when a caller never sets color or normal: opaque white and an upward normal.
     */
    private float cnx, cny = 1, cnz;

    /**
     * Four vertex slots for one quad: f holds position, tinted color as floats and uv; i holds the
     * two int pairs; nrm holds the normal.
     */
    private final float[][] f = new float[4][9];
    private final int[][] i = new int[4][4];
    private final float[][] nrm = new float[4][3];
    /**
     * Vertices buffered so far in the current quad, from 0 to 3.
     */
    private int n;

    private ClipTint(VertexConsumer parent, float tr, float tg, float tb,
                     boolean clip, float nx, float ny, float nz,
                     float px, float py, float pz) {
        super(parent);
        this.tr = tr;
        this.tg = tg;
        this.tb = tb;
        this.clip = clip;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.px = px;
        this.py = py;
        this.pz = pz;
    }

    static MultiBufferSource tint(MultiBufferSource base, float r, float g, float b) {
        // Only QUADS buffers are wrapped, because flush groups vertices in fours; other modes get
        // the base buffer untouched.
        return t -> t.m_173186_() != VertexFormat.Mode.QUADS ? base.m_6299_(t)
                : new ClipTint(base.m_6299_(t), r, g, b, false, 0, 0, 0, 0, 0, 0);
    }

    static MultiBufferSource clipped(MultiBufferSource base, float r, float g, float b,
                                     float nx, float ny, float nz,
                                     float px, float py, float pz) {
        return t -> t.m_173186_() != VertexFormat.Mode.QUADS ? base.m_6299_(t)
                : new ClipTint(base.m_6299_(t), r, g, b, true, nx, ny, nz, px, py, pz);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        cx = (float) x;
        cy = (float) y;
        cz = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        // The tint is applied once here, so the stored and emitted color is already tinted.
        cr = Math.round(r * this.tr);
        cg = Math.round(g * this.tg);
        cb = Math.round(b * this.tb);
        ca = a;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        cu = u;
        cv = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        ou = u;
        ov = v;
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        lu = u;
        lv = v;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        cnx = x;
        cny = y;
        cnz = z;
        return this;
    }

    @Override
    public void m_5752_() {
        float[] a = f[n];
        a[0] = cx;
        a[1] = cy;
        a[2] = cz;
        a[3] = cr;
        a[4] = cg;
        a[5] = cb;
        a[6] = ca;
        a[7] = cu;
        a[8] = cv;
        int[] b = i[n];
        b[0] = ou;
        b[1] = ov;
        b[2] = lu;
        b[3] = lv;
        float[] c = nrm[n];
        c[0] = cnx;
        c[1] = cny;
        c[2] = cnz;
        // The fourth vertex completes a quad; vertices of an unfinished quad stay buffered.
        if (++n == 4) {
            flush();
            n = 0;
        }
    }

    // Distancia con signo al plano: > 0 = lado descartado.
    private float side(float[] v) {
        // Example: with normal (0,1,0) and the point at y=5, a vertex at y=7 gives 2 and is
        // dropped, while y=3 gives -2 and is kept.
        return nx * (v[0] - px) + ny * (v[1] - py) + nz * (v[2] - pz);
    }

    private void flush() {
        if (!clip) {
            for (int k = 0; k < 4; k++) {
                emit(f[k], i[k], nrm[k]);
            }
            return;
        }
        float[] d = new float[4];
        boolean allIn = true, allOut = true;
        for (int k = 0; k < 4; k++) {
            d[k] = side(f[k]);
            allIn &= d[k] <= 0;
            allOut &= d[k] > 0;
        }
        // The whole quad lies on the dropped side, so nothing is emitted.
        if (allOut) {
            return;
        }
        if (allIn) {
            for (int k = 0; k < 4; k++) {
                emit(f[k], i[k], nrm[k]);
            }
            return;
        }
        // El polígono del lado "adentro" de Sutherland-Hodgman. Puede tener 5
        // vértices (pentágono): se emite como un quad más un quad degenerado.
        float[][] outF = new float[6][];
        int[][] outI = new int[6][];
        float[][] outN = new float[6][];
        int m = 0;
        for (int k = 0; k < 4; k++) {
            // j wraps to 0, so the last edge joins vertex 3 back to vertex 0.
            int j = (k + 1) % 4;
            boolean inK = d[k] <= 0;
            boolean inJ = d[j] <= 0;
            if (inK) {
                outF[m] = f[k];
                outI[m] = i[k];
                outN[m] = nrm[k];
                m++;
            }
            if (inK != inJ) {
                // Example: d[k]=-1 and d[j]=3 give t=0.25, a quarter of the way from k to j. The
                // signs differ here, so the denominator is never zero.
                float t = d[k] / (d[k] - d[j]);
                float[] v = new float[9];
                for (int q = 0; q < 9; q++) {
                    v[q] = f[k][q] + (f[j][q] - f[k][q]) * t;
                }
                outF[m] = v;
                // Integer attributes are not interpolated; the new vertex copies the nearer
                // endpoint's values.
                outI[m] = t < 0.5f ? i[k] : i[j];
                outN[m] = nrm[k];
                m++;
            }
        }
        if (m < 3) {
            return;
        }
        emit(outF[0], outI[0], outN[0]);
        emit(outF[1], outI[1], outN[1]);
        emit(outF[2], outI[2], outN[2]);
        // With three points, the third is repeated to fill a degenerate quad; with four, they are
        // emitted in order.
        int last = m >= 4 ? 3 : 2;
        emit(outF[last], outI[last], outN[last]);
        // A pentagon is split as a fan: the first quad covers points 0 to 3, and this one covers
        // 0, 3 and 4, with 4 repeated.
        if (m == 5) {
            emit(outF[0], outI[0], outN[0]);
            emit(outF[3], outI[3], outN[3]);
            emit(outF[4], outI[4], outN[4]);
            emit(outF[4], outI[4], outN[4]);
        }
    }

    // Reenvía un vértice completo al consumidor de abajo.
    private void emit(float[] v, int[] w, float[] nn) {
        parent.m_5483_(v[0], v[1], v[2]);
        // Color is carried as floats so it can be interpolated, then rounded back to ints for the
        // parent.
        parent.m_6122_(Math.round(v[3]), Math.round(v[4]), Math.round(v[5]), Math.round(v[6]));
        parent.m_7421_(v[7], v[8]);
        parent.m_7122_(w[0], w[1]);
        parent.m_7120_(w[2], w[3]);
        parent.m_5601_(nn[0], nn[1], nn[2]);
        parent.m_5752_();
    }
}
