package com.evsatec.client.combatfx;

import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Fx3D;

/**
 * 끌림 자국 — 바닥을 긁고 지나간 자리에 남는 어두운 띠.
 *
 * <p>지면 위 (x0,z0)에서 (x1,z1)까지 어두운 이중 띠 조각 하나를 그리고,
 * 수명 70에 걸쳐 옅어지며 짧은 페이드를 거쳐 사라진다.
 */
public final class HitSkidMark extends Effect3D {

    // 바닥에 눌어붙은 어두운 자국 색.
    private static final int MARK_RGB = 0x2B2118;

    private final double x, y, z;   // 조각이 시작되는 지점
    /**
     * This is stored as an offset because flatLine draws in frame-local coordinates from the
     * origin (x, y, z).
     */
    private final double ex, ez;    // 시작점→끝점 수평 벡터
    private final double w;         // 띠 폭(최소 0.1)

    private HitSkidMark(double start, double x, double y, double z,
                       double ex, double ez, double w) {
        super(start, 70.0);
        this.x = x; this.y = y; this.z = z;
        this.ex = ex; this.ez = ez;
        this.w = w;
        this.fadeOut = 6;
    }

    public static void spawn(double x0, double y, double z0, double x1, double z1, double w) {
        double dx = x1 - x0;
        double dz = z1 - z0;
        // A squared length under 1e-4 means a mark shorter than 0.01.
        if (dx * dx + dz * dz < 1e-4) return; // 길이가 거의 0이면 생략
        Fx3D.add(new HitSkidMark(Fx3D.now(), x0, y, z0, dx, dz, Math.max(0.1, w)));
    }

    @Override
    public double distSq(Ctx c) {
        return c.distSq(x, y, z);
    }

    @Override
    public void render(Ctx c, double age) {
        double k = Draw3D.clamp01(age / life);
        // age 1.0까지 페이드 인, 이후 수명에 걸쳐 선형으로 옅어짐
        float a = (float) ((1.0 - k) * Draw3D.clamp01(age / 1.0)) * cutFade(c);
        if (a <= 0.01f) return;
        // 바닥 위로 살짝 띄워 넓고 옅은 띠 + 좁고 진한 띠를 겹쳐 그린다.
        Frame f = Frame.at(x, y + 0.03, z);
        // The outer band is 1.7 times as wide at 0.2 alpha, and the inner band is drawn on top at
        // 0.5.
        Draw3D.flatLine(c, c.alpha, f, 0, 0, ex, ez, w * 1.7, MARK_RGB, a * 0.2f);
        Draw3D.flatLine(c, c.alpha, f, 0, 0, ex, ez, w,        MARK_RGB, a * 0.5f);
    }
}
