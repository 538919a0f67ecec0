// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.init.entities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** The host's space pod, the vehicle that flies players to other planets; its hatch opens and closes. */
public class SpacePodEntity extends Entity implements GeoEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private boolean openNave;
    private float bodyYaw;

    public SpacePodEntity(EntityType<? extends SpacePodEntity> type, Level level) {
        super(type, level);
    }

    /** The pod's body yaw (the way its hatch faces). */
    public void m_5618_(float yaw) {
        this.bodyYaw = yaw;
    }

    public void setOpenNave(boolean open) {
        this.openNave = open;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
