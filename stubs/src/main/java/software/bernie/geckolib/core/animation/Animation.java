// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.keyframe.BoneAnimation;

/** A baked animation: its name, length in ticks, how it loops, and the keyframes of each bone. */
public record Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations) {

    /** How an animation behaves at its end. */
    public enum LoopType {
        DEFAULT,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }
}
