// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.loading.object;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.Animation;

/** The animations of one animation file, by name; the map is writable. */
public record BakedAnimations(Map<String, Animation> animations) {

    @Nullable
    public Animation getAnimation(String name) {
        return this.animations.get(name);
    }
}
