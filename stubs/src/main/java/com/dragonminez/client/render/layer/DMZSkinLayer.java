// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.layer;

import net.minecraft.client.player.AbstractClientPlayer;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** The host's skin layer of the player model: body colours and race textures (drawing is a mesh call). */
public class DMZSkinLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    public DMZSkinLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }
}
