package com.evsatec.client.combatfx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * 타격으로 날아가는 엔티티의 체공 궤적.
 *
 * <p>최근 위치의 링 버퍼를 가산 띠로 잇고, 속도가 밝기를 정한다. 궤적 둘레를
 * 도는 가는 속도선을 더하고, 빠를 때는 최신 끝에 바람 원뿔을, epic이면 꼬리를
 * 감는 나선 두 줄을 그린다(저사양에서는 원뿔·나선 생략).
 *
 * <p>엔티티 커플링 이펙트: 앵커가 살아있으면 매 프레임 위치를 이어 붙이고,
 * 사라지면 cut()되어 짧게 식는다.
 */
public final class HitFlightTrail extends Effect3D {

    public static final int KIND = 211301;

    private static final int N = 14;                // 위치 링 버퍼 크기
    private static final int WIND_RGB = 0xE6F4FF;   // 청백

    private final double[] px = new double[N];
    private final double[] py = new double[N];
    private final double[] pz = new double[N];
    private final double[] pt = new double[N];
    private int count, head = -1;

    private double lastSample = -1;
    private int color;
    private final boolean epic;
    private final double strength;   // 0.5~4.0 — 띠 굵기
    private final double phase;      // 인스턴스마다 다른 회전 위상

    // 마지막으로 본 바디 크기
    private double width = 0.6, height = 1.8;

    /** strength는 0.5~4.0으로 잘린다. */
    public HitFlightTrail(double start, int entityId, int color,
                          float strength, boolean epic, long seed) {
        super(start, epic ? 260 : 120); // cut()이 빠지면 이 안전 수명으로 스스로 소멸
        this.anchor = entityId;
        this.kind = KIND;
        this.color = color & 0xFFFFFF;
        this.epic = epic;
        this.strength = Math.max(0.5, Math.min(4.0, strength));
        // The low 16 bits of the seed map to a phase in 0..2π.
        this.phase = (seed & 0xFFFF) / 65535.0 * Math.PI * 2;
        this.fadeOut = 5;
    }

    /** 컬러만 바꾼다. */
    public void tint(int rgb) {
        this.color = rgb & 0xFFFFFF;
    }

    @Override
    public double distSq(Ctx c) {
        // Returns 0 before the first sample, while head is still -1.
        return head < 0 ? 0 : c.distSq(px[head], py[head], pz[head]);
    }

    private int idx(int i) { // 0 = 최신, N-1 = 가장 오래된 샘플
        // Java % keeps the sign of the dividend, so N is added before the second %. For example,
        // head=2 and i=5 gives 11.
        return ((head - i) % N + N) % N;
    }

    private void sample(double t, double x, double y, double z) {
        // A new slot is used on the first sample, after 0.5 time has passed, or when time runs
        // backwards. Otherwise the newest slot is overwritten.
        if (lastSample < 0 || t - lastSample >= 0.5 || t < lastSample) {
            lastSample = t;
            head = (head + 1) % N;
            px[head] = x; py[head] = y; pz[head] = z; pt[head] = t;
            // count caps at N. After that, each new slot overwrites the oldest sample.
            if (count < N) count++;
        } else {
            // 샘플 간격(0.5) 안에서는 최신 샘플을 제자리 갱신
            px[head] = x; py[head] = y; pz[head] = z; pt[head] = t;
        }
    }

    @Override
    public void render(Ctx c, double age) {
        Body b = c.body(anchor);
        boolean alive = b != null && b.alive;
        if (alive) {
            width = b.width;
            height = b.height;
            sample(c.time, b.x, b.cy(), b.z);
        } else if (!isCut()) {
            cut(c.time);
        }
        // The speed estimate below reads idx(2), so at least 3 samples are required.
        if (count < 3) return;
        // 1인칭 플레이어: 자기 캐릭터의 궤적은 화면을 덮으므로 그리지 않는다.
        if (anchor == c.self && c.firstPerson) return;

        // 속도 = 최신 샘플과 두 칸 전 샘플 사이의 이동 거리 / 시간(최소 0.5)
        int i0 = idx(0), i2 = idx(2);
        double mx = px[i0] - px[i2], my = py[i0] - py[i2], mz = pz[i0] - pz[i2];
        // The floor keeps dt positive even after time has run backwards.
        double dt = Math.max(0.5, pt[i0] - pt[i2]);
        double speed = Math.sqrt(mx * mx + my * my + mz * mz) / dt;
        // Speed 0.08 maps to k=0 and 0.53 maps to k=1. For example, speed 0.3 gives about 0.49.
        float k = (float) Draw3D.clamp01((speed - 0.08) / 0.45);
        float fade = cutFade(c);
        float a = k * fade;
        if (a <= 0.02f) return;
        // Reaching this line requires k > 0.02, which means speed > 0.089, so the movement vector
        // is nonzero here.
        double[] dir = Frame.norm(mx, my, mz);

        // k=0 gives 4 points and k=1 gives 12. Because count is at least 3, n never exceeds count,
        // so every idx(i) holds a real sample.
        int n = Math.max(3, Math.min(count, 4 + (int) Math.round(8 * k)));
        double[][] pts = new double[n][];
        for (int i = 0; i < n; i++) {
            int j = idx(i);
            pts[i] = new double[]{px[j], py[j], pz[j]};
        }
        boolean low = c.detail >= 2;

        // 꼬리: 컬러 본류 + 흰 심지
        double w = Math.max(0.5, width * 1.4) * (0.8 + 0.1 * strength);
        Draw3D.trail(c, c.add, pts, w, Pal.light(color, 0.45f), a * 0.30f);
        Draw3D.trail(c, c.add, pts, w * 0.35, 0xFFFFFF, a * 0.35f);

        // 속도선: 진행 축 둘레를 천천히 도는 가는 흰 줄
        Frame f = Frame.up(0, 0, 0, dir[0], dir[1], dir[2]);
        double r = height * 0.42;
        int lines = low ? 2 : 4;
        // ln is never more than n, so pts[i] is always filled.
        int ln = Math.min(n, 7);
        for (int s = 0; s < lines; s++) {
            double ang = phase + Math.PI * 2 * s / lines + age * 0.22;
            // The offset is a circle of radius r in the frame's u–w plane, around the travel axis.
            double ox = (f.u[0] * Math.cos(ang) + f.w[0] * Math.sin(ang)) * r;
            double oy = (f.u[1] * Math.cos(ang) + f.w[1] * Math.sin(ang)) * r;
            double oz = (f.u[2] * Math.cos(ang) + f.w[2] * Math.sin(ang)) * r;
            double[][] line = new double[ln][];
            for (int i = 0; i < ln; i++) {
                line[i] = new double[]{pts[i][0] + ox, pts[i][1] + oy, pts[i][2] + oz};
            }
            Draw3D.trail(c, c.add, line, 0.06, 0xFFFFFF, a * 0.55f);
        }

        if (a > 0.3f && !low) {
            // 바람 원뿔 — 꼬리 맨 최신 끝 앞쪽에, 살짝 깜빡이며.
            double lead = width * 0.5 + 0.35;
            Frame cone = Frame.up(pts[0][0] + dir[0] * lead, pts[0][1] + dir[1] * lead,
                            pts[0][2] + dir[2] * lead, dir[0], dir[1], dir[2]);
            double flick = 0.9 + 0.1 * Math.sin(age * 2.7 + phase);
            Draw3D.frustum(c, c.add, cone, -1.5 * flick, 0, height * 0.62, 0.08,
                    c.seg(16), WIND_RGB, (a - 0.3f) * 0.45f, 1, false);
        }

        if (epic && !low) {
            // epic: 꼬리를 감는 나선 두 줄 — detail 낮으면 생략(과밀 방지)
            for (int s = 0; s < 2; s++) {
                double[][] helix = new double[n][];
                for (int i = 0; i < n; i++) {
                    // Each sample advances the strand by 0.8 rad, and the two strands are π apart.
                    double ang = phase + Math.PI * s + i * 0.8 - age * 0.55;
                    // The radius widens from 0.7r at the newest point toward 1.3r at the oldest.
                    double rr = r * (0.7 + 0.6 * i / n);
                    helix[i] = new double[]{pts[i][0] + (f.u[0] * Math.cos(ang) + f.w[0] * Math.sin(ang)) * rr,
                            pts[i][1] + (f.u[1] * Math.cos(ang) + f.w[1] * Math.sin(ang)) * rr,
                            pts[i][2] + (f.u[2] * Math.cos(ang) + f.w[2] * Math.sin(ang)) * rr};
                }
                Draw3D.trail(c, c.add, helix, 0.12, WIND_RGB, a * 0.45f);
            }
        }
    }
}
