// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.core.animation;

import java.util.Locale;

import software.bernie.geckolib.core.keyframe.AnimationPoint;

/** Maps the progress (0..1) through a keyframe to the eased progress. */
@FunctionalInterface
public interface EasingType {
    EasingType LINEAR = t -> t;
    EasingType STEP = t -> t < 1 ? 0 : 1;
    EasingType EASE_IN_SINE = t -> 1 - Math.cos(t * Math.PI / 2);
    EasingType EASE_OUT_SINE = t -> Math.sin(t * Math.PI / 2);
    EasingType EASE_IN_OUT_SINE = t -> -(Math.cos(Math.PI * t) - 1) / 2;
    EasingType EASE_IN_QUAD = t -> t * t;
    EasingType EASE_OUT_QUAD = t -> 1 - (1 - t) * (1 - t);
    EasingType EASE_IN_OUT_QUAD = t -> t < 0.5 ? 2 * t * t : 1 - Math.pow(-2 * t + 2, 2) / 2;
    EasingType EASE_IN_CUBIC = t -> t * t * t;
    EasingType EASE_OUT_CUBIC = t -> 1 - Math.pow(1 - t, 3);
    EasingType EASE_IN_OUT_CUBIC = t -> t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;

    double apply(double progress);

    /** The easing named in an animation file ("linear", "easeInOutSine"...); unknown names are linear. */
    static EasingType fromName(String name) {
        if (name == null) return LINEAR;
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "step" -> STEP;
            case "easeinsine" -> EASE_IN_SINE;
            case "easeoutsine" -> EASE_OUT_SINE;
            case "easeinoutsine" -> EASE_IN_OUT_SINE;
            case "easeinquad" -> EASE_IN_QUAD;
            case "easeoutquad" -> EASE_OUT_QUAD;
            case "easeinoutquad" -> EASE_IN_OUT_QUAD;
            case "easeincubic" -> EASE_IN_CUBIC;
            case "easeoutcubic" -> EASE_OUT_CUBIC;
            case "easeinoutcubic" -> EASE_IN_OUT_CUBIC;
            default -> LINEAR;
        };
    }

    /** Value at the point, eased by {@code override} when given, else by the keyframe's own easing. */
    static double lerpWithOverride(AnimationPoint point, EasingType override) {
        EasingType easing = override;
        if (easing == null) easing = point.keyFrame() == null ? null : point.keyFrame().easingType();
        if (easing == null) easing = LINEAR;
        double t = point.transitionLength() <= 0 ? 1 : point.currentTick() / point.transitionLength();
        t = Math.max(0, Math.min(1, t));
        double e = easing.apply(t);
        return point.animationStartValue() + (point.animationEndValue() - point.animationStartValue()) * e;
    }
}
