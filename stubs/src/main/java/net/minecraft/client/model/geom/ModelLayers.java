// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171162_ = register("player");
    public static final ModelLayerLocation f_171166_ = register("player_slim");
    public static final ModelLayerLocation f_171164_ = register("player", "inner_armor");
    public static final ModelLayerLocation f_171165_ = register("player", "outer_armor");
    public static final ModelLayerLocation f_171167_ = register("player_slim", "inner_armor");
    public static final ModelLayerLocation f_171168_ = register("player_slim", "outer_armor");
    public static final ModelLayerLocation f_171208_ = register("armor_stand", "inner_armor");
    public static final ModelLayerLocation f_171261_ = register("armor_stand", "outer_armor");
    public static final ModelLayerLocation f_171264_ = register("banner");

    private static ModelLayerLocation register(String model) {
        return register(model, "main");
    }

    /**
     * The game's version adds each location to a set and throws IllegalStateException on a
     * duplicate; this stub does neither.
     */
    private static ModelLayerLocation register(String model, String layer) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
    }
}
