// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.util.RenderUtils;

/** A block entity GeckoLib animates; it keeps one animation manager, id 0. */
public interface GeoBlockEntity extends GeoAnimatable {

    /** Starts a triggerable animation on the named controller of this block entity. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
    }

    @Override
    default double getTick(Object blockEntity) {
        return RenderUtils.getCurrentTick();
    }
}
