// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.core.keyframe;

import java.util.List;

/** The three axis timelines of one bone channel. */
public record KeyframeStack<T extends Keyframe<?>>(List<T> xKeyframes, List<T> yKeyframes, List<T> zKeyframes) {

    /** Tick at which the longest axis timeline ends. */
    public double getLastKeyframeTime() {
        return Math.max(total(this.xKeyframes), Math.max(total(this.yKeyframes), total(this.zKeyframes)));
    }

    private static double total(List<? extends Keyframe<?>> frames) {
        double t = 0;
        for (Keyframe<?> frame : frames) t += frame.length();
        return t;
    }
}
