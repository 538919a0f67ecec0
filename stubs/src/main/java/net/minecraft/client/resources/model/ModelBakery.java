// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    public static final Material f_119224_ = new Material(new ResourceLocation("textures/atlas/banner_patterns.png"),
            new ResourceLocation("entity/banner_base"));
}
