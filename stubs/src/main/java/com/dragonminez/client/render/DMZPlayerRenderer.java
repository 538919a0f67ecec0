// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render;

import com.dragonminez.client.render.layer.DMZHairLayer;
import com.dragonminez.client.render.layer.DMZPlayerArmorLayer;
import com.dragonminez.client.render.layer.DMZPlayerItemInHandLayer;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** The host's third-person player renderer: the race model with its skin, hair, armour and held-item layers. */
public class DMZPlayerRenderer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoEntityRenderer<T> {
    private final boolean slim;

    public DMZPlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new DMZPlayerModel<>());
        this.slim = slim;
        addRenderLayer(new DMZSkinLayer<>(this));
        addRenderLayer(new DMZHairLayer<>(this));
        addRenderLayer(new DMZPlayerArmorLayer<>(this));
        addRenderLayer(new DMZPlayerItemInHandLayer<>(this));
    }
}
