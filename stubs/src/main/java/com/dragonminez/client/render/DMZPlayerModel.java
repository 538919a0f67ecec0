// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/** The player model of the host: one geometry and skin per race (and body type), shared animations. */
public class DMZPlayerModel<T extends AbstractClientPlayer & GeoAnimatable> extends GeoModel<T> {
    private static final ResourceLocation ANIMATIONS =
            new ResourceLocation("dragonminez", "animations/entity/races/movement.animation.json");

    private static String race(AbstractClientPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        String race = data == null ? null : data.getCharacter().getRaceName();
        return race == null || race.isEmpty() ? "human" : race;
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return new ResourceLocation("dragonminez", "geo/entity/races/" + race(animatable) + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, animatable).orElse(null);
        int body = data == null ? 0 : data.getCharacter().getBodyType();
        String race = race(animatable);
        return new ResourceLocation("dragonminez", "textures/entity/races/" + race + "/" + race + "_" + body + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMATIONS;
    }
}
