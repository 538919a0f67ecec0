// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.core.keyframe;

import com.eliotlash.mclib.math.IValue;

/** The keyframes one animation gives one bone; a channel the animation does not touch is null. */
public record BoneAnimation(String boneName,
                            KeyframeStack<Keyframe<IValue>> rotationKeyFrames,
                            KeyframeStack<Keyframe<IValue>> positionKeyFrames,
                            KeyframeStack<Keyframe<IValue>> scaleKeyFrames) {
}
