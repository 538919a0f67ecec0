// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.init.entities.questnpc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** The host's quest giver: a standing NPC drawn with a chosen model and texture. */
public class QuestNPCEntity extends PathfinderMob implements GeoEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private String npcModel = "";
    private String npcTexture = "";

    public QuestNPCEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public void setNpcModel(String model) { this.npcModel = model == null ? "" : model; }

    public void setNpcTexture(String texture) { this.npcTexture = texture == null ? "" : texture; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
