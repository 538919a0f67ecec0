// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.layer;

import net.minecraft.client.player.AbstractClientPlayer;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** The host's hair layer of the player model (drawing is a mesh call: the stand-in draws nothing). */
public class DMZHairLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    public DMZHairLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }
}
