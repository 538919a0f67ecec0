// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * One animation channel of an animatable: on each pass its handler picks a RawAnimation (or a
 * triggered one plays), and the controller walks through that animation's stages.
 */
public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    /**
     * Stored but never read by this stub, which switches animations at once; GeckoLib blends from
     * the previous pose over this many ticks.
     */
    protected double transitionLength;
    protected RawAnimation currentRawAnimation;
    protected RawAnimation triggeredAnimation;
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected State animationState = State.STOPPED;
    private boolean needsReset = true;
    private int stage;
    private double stageStart;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return this.name;
    }

    /** Registers an animation that {@link #tryTriggerAnimation} can start by name. */
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        this.triggerableAnimations.put(name, animation);
        return this;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = this.triggerableAnimations.get(animName);
        if (anim == null) return false;
        this.triggeredAnimation = anim;
        this.currentRawAnimation = anim;
        this.needsReset = true;
        this.animationState = State.RUNNING;
        return true;
    }

    public void setTransitionLength(int ticks) {
        this.transitionLength = ticks;
    }

    /** Starts the current animation over on the next pass. */
    public void forceAnimationReset() {
        this.needsReset = true;
    }

    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (!rawAnimation.equals(this.currentRawAnimation)) {
            this.currentRawAnimation = rawAnimation;
            this.needsReset = true;
        }
    }

    private void stop() {
        this.animationState = State.STOPPED;
        this.currentAnimation = null;
        this.currentRawAnimation = null;
    }

    public AnimationProcessor.QueuedAnimation getCurrentAnimation() {
        return this.currentAnimation;
    }

    public State getAnimationState() {
        return this.animationState;
    }

    /**
     * One animation pass at {@code tick}: asks the handler (unless a triggered animation plays) and
     * moves through the stages, looking each stage's animation up by name.
     */
    public void process(AnimationState<T> state, double tick, Function<String, Animation> animations) {
        if (this.triggeredAnimation == null) {
            PlayState play = this.stateHandler.handle(state.withController(this));
            if (play == PlayState.STOP) {
                stop();
                return;
            }
        } else {
            state.withController(this);
        }
        RawAnimation raw = this.currentRawAnimation;
        if (raw == null) {
            stop();
            return;
        }
        if (this.needsReset) {
            this.needsReset = false;
            this.stage = 0;
            this.stageStart = tick;
        }
        List<RawAnimation.Stage> stages = raw.getAnimationStages();
        while (this.stage < stages.size()) {
            RawAnimation.Stage s = stages.get(this.stage);
            Animation anim = animations.apply(s.animationName());
            if (anim == null) {
                stop();
                return;
            }
            // DEFAULT is treated here as playing once, whereas GeckoLib's DEFAULT follows the loop
            // setting given for the animation in its animation file.
            boolean once = s.loopType() == Animation.LoopType.PLAY_ONCE || s.loopType() == Animation.LoopType.DEFAULT;
            boolean done = once && tick - this.stageStart >= anim.length();
            if (done && this.stage < stages.size() - 1) {
                this.stageStart += anim.length();
                this.stage++;
                continue;
            }
            this.currentAnimation = new AnimationProcessor.QueuedAnimation(anim, s.loopType());
            if (done) {
                this.animationState = State.STOPPED;
                if (this.triggeredAnimation != null) {
                    this.triggeredAnimation = null;
                    this.needsReset = true;
                }
            } else {
                this.animationState = State.RUNNING;
            }
            return;
        }
    }

    /** Where a controller stands. */
    public enum State {
        RUNNING,
        /**
         * This stub never enters TRANSITIONING or PAUSED; process only sets RUNNING or STOPPED.
         */
        TRANSITIONING,
        PAUSED,
        STOPPED
    }

    /** Picks the animation to play on each pass. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
