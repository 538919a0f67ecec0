// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.core.keyframe;

import com.eliotlash.mclib.math.IValue;

import software.bernie.geckolib.core.animation.EasingType;

/** One segment of an axis timeline: {@code length} ticks from {@code startValue} to {@code endValue}. */
public record Keyframe<T extends IValue>(double length, T startValue, T endValue, EasingType easingType) {
}
