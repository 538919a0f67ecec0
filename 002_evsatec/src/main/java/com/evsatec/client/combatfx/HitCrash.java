package com.evsatec.client.combatfx;

import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * 벽 충돌 자국.
 *
 * <p>충돌 지점에 어두운 스플랫을 깔고, 그 위로 방사형 균열을 그린다. 초반에는
 * 균열 가장자리가 컬러색으로 번쩍이고 링 섬광이 벽면을 따라 번지며, 이어서
 * 먼지 구름이 벽에서 피어오른다.
 *
 * <p>{@code strength}는 0.6~4.0으로 잘려 균열 반경·스플랫 크기를 정한다.
 */
public final class HitCrash extends Effect3D {

    // 어두운 흔적과 먼지 팔레트.
    private static final int DECAL_RGB = 0x1A140F; // 스플랫
    private static final int CRACK_RGB = 0x241B14; // 균열 선
    private static final int DUST_RGB  = 0xA89880; // 먼지

    private final double x, y, z;
    private final double[] n;      // 벽면 법선(맞은 쪽을 향하는 단위 벡터)
    private final double r;        // 반경
    private final int color;
    private final long seed;
    private final int cracks;

    private HitCrash(double start, double x, double y, double z,
                     double[] n, double r, int color, long seed) {
        super(start, 60.0);
        this.x = x; this.y = y; this.z = z;
        this.n = n;
        this.r = r;
        // Keeps only the low 24 RGB bits; any alpha byte passed in is dropped.
        this.color = color & 0xFFFFFF;
        this.seed = seed;
        // Depends only on the seed, so the crack count stays the same on every frame of this
        // instance.
        this.cracks = 6 + (int) (Noise.hash(seed + 5) * 3);
        this.fadeOut = 8;
    }

    /**
     * 스폰. (x,y,z)는 벽에 닿은 지점, (nx,ny,nz)는 벽면 법선(맞은 쪽을 향하는
     * 방향). strength 0.6~4.0이 균열 반경·스플랫 크기를 정한다.
     */
    public static void spawn(double x, double y, double z,
                             double nx, double ny, double nz,
                             float strength, int color, long seed) {
        double[] n = Frame.norm(nx, ny, nz);
        if (Double.isNaN(n[0]) || Double.isNaN(n[1]) || Double.isNaN(n[2])) {
            n = new double[]{0, 1, 0}; // 법선이 퇴화면 위쪽으로 폴백
        }
        double s = Math.max(0.6, Math.min(4.0, strength));
        double r = 0.6 + 0.32 * s; // 균열 반경: 0.792(약) ~ 1.88(최대)
        Fx3D.add(new HitCrash(Fx3D.now(), x, y, z, n, r, color, seed));
    }

    @Override
    public double distSq(Ctx c) {
        return c.distSq(x, y, z);
    }

    @Override
    public void render(Ctx c, double age) {
        float fade = cutFade(c);
        double k = Draw3D.clamp01(age / life);
        // 수명 전반의 절반은 또렷하게 머물다 서서히 식는다.
        float keep = (float) (k < 0.5 ? 1.0 : 1.0 - (k - 0.5) / 0.5) * fade;
        double open = Draw3D.easeOut(Math.min(1.0, age / 3.0)); // 3틱에 걸쳐 펼쳐짐

        // 원점을 충돌 지점, Y축을 벽 밖으로 (법선)
        Frame f = Frame.up(x + n[0] * 0.03, y + n[1] * 0.03, z + n[2] * 0.03,
                n[0], n[1], n[2]);

        // A higher detail value means lower quality: fewer crack segments and no dust puffs.
        boolean low = c.detail >= 2;

        // ── 충격 스플랫: 펼쳐지며 커지는 어두운 원반 ──
        Draw3D.disc(c, c.alpha, f, r * (0.55 + 0.45 * open),
                DECAL_RGB, 0.5f * keep, DECAL_RGB, 0f);

        // ── 균열: 충돌 지점에서 방사형으로 갈라지는 어두운 선 ──
        float glow = (float) Draw3D.clamp01(1.0 - age / 10.0) * fade; // 수명 앞부분만 번쩍
        for (int i = 0; i < cracks; i++) {
            // Each crack gets its own seed, so its shape is the same on every render call and does
            // not flicker.
            long cs = Noise.mixSeed(seed, i + 11);
            // Cracks are spread evenly around the circle, then each is turned by a seeded offset
            // scaled by 0.35 rad.
            double ang = Math.PI * 2 * i / cracks + Noise.signed(cs) * 0.35;
            double len = r * (1.3 + 0.8 * Noise.hash(cs + 1)) * open;
            // 균열을 굴곡 선으로 (충돌 지점 → 바깥으로 갈수록 가늚)
            double ax = 0, az = 0;
            int segs = low ? 2 : 3;
            for (int s = 1; s <= segs; s++) {
                double t = (double) s / segs;
                double a2 = ang + Noise.signed(cs + 20 + s) * 0.45;
                double bx = Math.cos(a2) * len * t;
                double bz = Math.sin(a2) * len * t;
                // Width narrows toward the tip and stays positive because t never exceeds 1. With
                // 3 segments: t=1/3 gives 0.0735 and t=1 gives 0.0135.
                double wdt = 0.09 * (1.15 - t);
                Draw3D.flatLine(c, c.alpha, f, ax, az, bx, bz, wdt, CRACK_RGB, 0.65f * keep);
                // 처음 몇 틱의 번쩍임: 컬러색의 밝은 가장자리 선
                if (glow > 0.01f) {
                    Draw3D.flatLine(c, c.add, f, ax, az, bx, bz, wdt * 0.6,
                            Pal.light(color, 0.35f), glow * 0.85f);
                }
                // The next segment starts where this one ended, so the jittered angles bend one
                // connected line.
                ax = bx; az = bz;
            }
        }

        // ── 임팩트 플래시: 벽면을 따라 번지는 링 섬광 ──
        if (age < 8) {
            double kw = age / 8.0;
            // Over 8 ticks the ring grows from 0.4r to 2.8r while its alpha drops from 0.7 to 0.
            Draw3D.band(c, c.add, f, r * (0.4 + 2.4 * Draw3D.easeOut(kw)),
                    r * 0.3, Pal.light(color, 0.4f), (float) (1 - kw) * 0.7f * fade);
        }

        // ── 먼지: 벽에서 피어오르는 뭉게구름 ──
        if (age < 26) {
            double kd = age / 26.0;
            // Alpha ramps in over the first 1.5 ticks and then falls linearly. It never exceeds
            // 0.38.
            float da = (float) (0.38 * (1 - kd) * Draw3D.clamp01(age / 1.5)) * fade;
            double dr = r * (0.6 + 1.5 * Draw3D.easeOut(kd));
            Draw3D.soft(c, c.alpha, x + n[0] * dr * 0.35, y + n[1] * dr * 0.35,
                    z + n[2] * dr * 0.35, dr, DUST_RGB, da, 0.6f, seed);
            if (!low) {
                int puffs = 5;
                double[] p = new double[3];
                for (int i = 0; i < puffs; i++) {
                    long ps = Noise.mixSeed(seed, i + 40);
                    double ang = Math.PI * 2 * i / puffs + Noise.signed(ps) * 0.5;
                    double rr = r * (1.0 + 1.4 * Draw3D.easeOut(kd));
                    // The frame's Y axis is the wall normal, so the puffs rise off the wall to
                    // 0.25r by the end of the dust phase.
                    f.point(Math.cos(ang) * rr, r * 0.25 * kd, Math.sin(ang) * rr, p);
                    Draw3D.soft(c, c.alpha, p[0], p[1], p[2], r * (0.3 + 0.4 * kd),
                            DUST_RGB, da * 0.8f, 0.5f, ps);
                }
            }
        }
    }
}
