// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.model;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.loading.object.BakedAnimations;

/** Says where an animatable's model, texture and animation files are, and runs its controllers. */
public abstract class GeoModel<T extends GeoAnimatable> {
    private static final BakedGeoModel EMPTY = new BakedGeoModel(List.of());

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** The baked model at the location; a model not in the cache gives an empty model. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(location);
        return model == null ? EMPTY : model;
    }

    /** The named animation from the animatable's animation file, or null. */
    public Animation getAnimation(T animatable, String name) {
        Map<ResourceLocation, BakedAnimations> all = GeckoLibCache.getBakedAnimations();
        BakedAnimations baked = all.get(getAnimationResource(animatable));
        return baked == null ? null : baked.getAnimation(name);
    }

    /** Runs one animation pass of every controller of the instance. */
    public void handleAnimations(T animatable, long instanceId, float partialTick) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        double tick = animatable.getTick(animatable) + partialTick;
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(new AnimationState<>(), tick, name -> getAnimation(animatable, name));
        }
    }
}
