// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.core.animation;

/** Holder of the queued-animation type a controller reports. */
public final class AnimationProcessor {
    private AnimationProcessor() {
    }

    /** The animation a controller is playing, with how it ends. */
    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
    }
}
