package com.evsatec.client.hair;

import com.evsatec.EvsaTec;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A MultiBufferSource wrapper that redirects the DMZ hair render types to the shaded hair texture and
 * darkens each strand along its length, with a small per-strand brightness variance.
 *
 * Vertices of a strand are buffered until the next render type request (or {@link #end()}), then
 * written out recoloured. A vertex count that is a multiple of 24 is treated as boxes (6 quads of 4
 * vertices each) and shaded; anything else passes through unshaded. All other render types are
 * forwarded to the delegate unchanged.
 */
public final class HairShadingBuffer implements MultiBufferSource, VertexConsumer {

    private static final ResourceLocation DMZ_HAIR = new ResourceLocation("dragonminez", "textures/entity/races/hair.png");
    private static final ResourceLocation SHADED_HAIR = EvsaTec.id("textures/entity/hair_shaded.png");

    /**
     * Per-vertex float layout: x, y, z, u, v, nx, ny, nz.
     */
    private static final int FLOATS = 3 + 2 + 3;              // pos + uv + normal
    /**
     * Per-vertex int layout: r, g, b, a, overlay u/v, light u/v.
     */
    private static final int INTS = 4 + 2 + 2;                // rgba + overlay + light

    private MultiBufferSource delegate;
    private VertexConsumer target;
    private boolean active;
    private float strength;     // shading intensity
    /** Counts flushed strands; keys the per-strand variance. */
    private int strandIndex;

    // Buffered vertices of the current strand: shading needs the whole strand first.
    private float[] floats = new float[FLOATS * 256];
    private int[] ints = new int[INTS * 256];
    private int count;
    private final float[] curF = new float[FLOATS];
    private final int[] curI = new int[INTS];

    /**
     * Built on first request and shared by all instances. Matching below is by reference, so only
     * this same RenderType object is redirected.
     */
    private static RenderType dmzCutout;
    private static RenderType dmzTranslucent;
    private static RenderType shadedCutout;
    private static RenderType shadedTranslucent;

    boolean isActive() {
        return active;
    }

    /**
     * Restarting strandIndex makes each pass produce the same variance sequence.
     */
    void begin(MultiBufferSource delegate, float strength) {
        this.delegate = delegate;
        this.strength = strength;
        this.active = true;
        this.target = null;
        this.count = 0;
        this.strandIndex = 0;
    }

    /**
     * Writes out the last buffered strand. The finally block deactivates and drops references even
     * when that write throws.
     */
    void end() {
        try {
            flush();
        } finally {
            active = false;
            target = null;
            delegate = null;
        }
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        // Pending vertices belong to the previous target and must be written before a new type is
        // chosen.
        flush();
        if (dmzCutout == null) {
            dmzCutout = RenderType.m_110458_(DMZ_HAIR);
            dmzTranslucent = RenderType.m_110473_(DMZ_HAIR);
            shadedCutout = RenderType.m_110458_(SHADED_HAIR);
            shadedTranslucent = RenderType.m_110473_(SHADED_HAIR);
        }
        RenderType replacement = type == dmzCutout ? shadedCutout : type == dmzTranslucent ? shadedTranslucent : null;
        if (replacement == null) {
            return delegate.m_6299_(type); // any other render type passes through
        }
        target = delegate.m_6299_(replacement);
        count = 0;
        return this;
    }

    private void flush() {
        // With no hair target or nothing buffered there is nothing to write, only the count to
        // reset.
        if (target == null || count == 0) {
            count = 0;
            return;
        }
        VertexConsumer out = target;
        int n = count;
        // Only whole boxes (24 vertices each) are shaded.
        boolean boxes = n % 24 == 0;
        // With 72 vertices there are 3 boxes, so box 1's first end quad sits at s = 1/3. A non-box
        // strand still gets 1 to avoid division by zero.
        int segments = Math.max(1, n / 24);
        // k scales both the variance (1 ± 0.0225·k) and how far shadeAt moves away from 1.
        float k = strength;
        // Per-strand brightness variance from a multiplicative hash of the strand index.
        float variance = 1.0F + 0.045F * k * (((strandIndex * 2654435761L >>> 16) & 0xFF) / 255.0F - 0.5F);
        // The last two shade results are memoised, since neighbouring vertices share positions.
        float lastS0 = Float.NaN, lastShade0 = 1.0F;
        float lastS1 = Float.NaN, lastShade1 = 1.0F;
        for (int i = 0; i < n; i++) {
            int f = i * FLOATS;
            int in = i * INTS;
            float shade = 1.0F;
            if (boxes) {
                int seg = i / 24;
                int quad = (i / 4) % 6;
                // Quads 0 and 1 are the box ends; the other faces take the position along the strand from v.
                float along = quad == 0 ? 0.0F : quad == 1 ? 1.0F : Mth.m_14036_(floats[f + 4], 0.0F, 1.0F);
                float s = (seg + along) / segments;
                float base;
                // The NaN start values never compare equal, so the first vertex always computes
                // its shade.
                if (s == lastS0) base = lastShade0;
                else if (s == lastS1) base = lastShade1;
                else {
                    base = shadeAt(s, k);
                    lastS1 = lastS0; lastShade1 = lastShade0;
                    lastS0 = s; lastShade0 = base;
                }
                // The variance applies to the shade of every vertex in the strand.
                shade = base * variance;
            }
            int r = ints[in];
            int g = ints[in + 1];
            int b = ints[in + 2];
            // Unshaded strands (shade exactly 1) keep their colours untouched.
            if (shade != 1.0F) {
                // Darker shades lose more green and blue than red.
                float dark = Mth.m_14036_((1.0F - shade) / 0.45F, 0.0F, 1.0F) * Math.min(1.0F, k);
                // With shade 0.55 and k >= 1, dark is 1. A channel of 200 then becomes red 105,
                // green 90 and blue 99.
                r = Mth.m_14045_(Math.round(r * shade * (1.0F - 0.05F * dark)), 0, 255);
                g = Mth.m_14045_(Math.round(g * shade * (1.0F - 0.18F * dark)), 0, 255);
                b = Mth.m_14045_(Math.round(b * shade * (1.0F - 0.10F * dark)), 0, 255);
            }
            // Attributes go out in entity vertex order: position, colour, uv, overlay, light,
            // normal.
            out.m_5483_(floats[f], floats[f + 1], floats[f + 2])
                    .m_6122_(r, g, b, ints[in + 3])
                    .m_7421_(floats[f + 3], floats[f + 4])
                    .m_7122_(ints[in + 4], ints[in + 5]) // overlay
                    .m_7120_(ints[in + 6], ints[in + 7]) // light
                    .m_5601_(floats[f + 5], floats[f + 6], floats[f + 7]) // normal
                    .m_5752_();
        }
        // strandIndex only advances when a strand was actually written.
        count = 0;
        strandIndex++;
    }

    /**
     * Shade factor at position s (0..1) along a strand: a smoothstep from dark to bright plus a soft
     * bright band near s = 0.64, blended towards 1 by k.
     */
    private static float shadeAt(float s, float k) {
        // With k = 1: s = 0 gives about 0.56, s = 0.64 gives about 1.06 (band peak) and s = 1
        // gives about 1.10. With k = 0 the result is always 1.
        float t = s * s * (3.0F - 2.0F * s);              // smoothstep
        float base = 0.56F + 0.54F * t;
        float band = 0.12F * (float) Math.exp(-Math.pow((s - 0.64F) / 0.09F, 2.0));
        return 1.0F + (base + band - 1.0F) * k;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        // Every attribute is reset per vertex, so one the caller never sets takes the defaults
        // below rather than the previous vertex's value.
        Arrays.fill(curF, 0.0F);
        curI[0] = 0xFF;
        curI[1] = 0xFF;                 // opaque white until m_6122_ sets the colour
        curI[2] = 0xFF;
        curI[3] = 0xFF;
        curI[4] = 0;
        // Default overlay and light, used when the caller never sends them.
        curI[5] = 10;
        curI[6] = 240;
        curI[7] = 240;
        curF[0] = (float) x;
        curF[1] = (float) y;
        curF[2] = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        curI[0] = r;
        curI[1] = g;
        curI[2] = b;
        curI[3] = a;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        curF[3] = u;
        curF[4] = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        curI[4] = u;
        curI[5] = v;
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        curI[6] = u;
        curI[7] = v;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        curF[5] = x;
        curF[6] = y;
        curF[7] = z;
        return this;
    }

    @Override
    public void m_5752_() {
        // Capacity is counted in vertices, 256 to start. Both arrays double together so their
        // indices stay in step.
        if ((count + 1) * FLOATS > floats.length) {
            floats = Arrays.copyOf(floats, floats.length * 2);
            ints = Arrays.copyOf(ints, ints.length * 2);
        }
        System.arraycopy(curF, 0, floats, count * FLOATS, FLOATS);
        System.arraycopy(curI, 0, ints, count * INTS, INTS);
        count++;
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        // Default colour is ignored.
    }

    /**
     * Nothing to clear, since m_7404_ keeps no default colour.
     */
    @Override
    public void m_141991_() {
    }
}
