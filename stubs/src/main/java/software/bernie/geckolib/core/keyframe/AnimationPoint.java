// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.core.keyframe;

/** A point inside a keyframe: {@code currentTick} of {@code transitionLength} ticks between two values. */
public record AnimationPoint(Keyframe<?> keyFrame, double currentTick, double transitionLength,
                             double animationStartValue, double animationEndValue) {
}
