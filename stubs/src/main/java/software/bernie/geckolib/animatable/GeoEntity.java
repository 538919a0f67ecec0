// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** An entity GeckoLib animates; its animation manager is keyed by the entity id. */
public interface GeoEntity extends GeoAnimatable {

    /** Starts a triggerable animation on the named controller of this entity. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_())
                .tryTriggerAnimation(controllerName, animName);
    }

    @Override
    default double getTick(Object entity) {
        return ((Entity) entity).f_19797_;
    }
}
