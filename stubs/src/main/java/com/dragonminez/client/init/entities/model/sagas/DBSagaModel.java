// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.init.entities.model.sagas;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.GeoModel;

/** The model of a saga fighter, found by its model name under the host's saga assets. */
public class DBSagaModel<T extends DBSagasEntity> extends GeoModel<T> {
    protected DBSagaModel() {
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return new ResourceLocation("dragonminez", "geo/entity/sagas/" + animatable.getGeckolibModelName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return new ResourceLocation("dragonminez", "textures/entity/sagas/" + animatable.getGeckolibModelName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return new ResourceLocation("dragonminez", "animations/entity/sagas/" + animatable.getGeckolibModelName() + ".animation.json");
    }
}
