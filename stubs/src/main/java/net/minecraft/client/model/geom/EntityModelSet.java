// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

/** Bakes a layer's part tree: the humanoid parts for player and armor layers, flag, pole and bar for banners. */
public class EntityModelSet {
    private static final String[] PLAYER_EXTRA = {"ear", "cloak", "left_sleeve", "right_sleeve", "left_pants",
            "right_pants", "jacket"};

    /**
     * Any layer not named banner gets the humanoid tree here, even an unknown one; the game's
     * EntityModelSet throws IllegalArgumentException for a layer with no registered definition.
     */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        Map<String, ModelPart> parts = new HashMap<>();
        String model = layer.model().m_135815_();
        if (model.equals("banner")) {
            parts.put("flag", leaf(0.0F, 0.0F, 0.0F));
            parts.put("pole", leaf(0.0F, 0.0F, 0.0F));
            parts.put("bar", leaf(0.0F, 0.0F, 0.0F));
        } else {
            parts.put("head", leaf(0.0F, 0.0F, 0.0F));
            parts.put("hat", leaf(0.0F, 0.0F, 0.0F));
            parts.put("body", leaf(0.0F, 0.0F, 0.0F));
            parts.put("right_arm", leaf(-5.0F, 2.0F, 0.0F));
            parts.put("left_arm", leaf(5.0F, 2.0F, 0.0F));
            parts.put("right_leg", leaf(-1.9F, 12.0F, 0.0F));
            parts.put("left_leg", leaf(1.9F, 12.0F, 0.0F));
            if (model.startsWith("player") && layer.layer().equals("main")) {
                for (String extra : PLAYER_EXTRA) {
                    parts.put(extra, leaf(0.0F, 0.0F, 0.0F));
                }
                parts.get("left_sleeve").m_104315_(parts.get("left_arm"));
                parts.get("right_sleeve").m_104315_(parts.get("right_arm"));
                parts.get("left_pants").m_104315_(parts.get("left_leg"));
                parts.get("right_pants").m_104315_(parts.get("right_leg"));
            }
        }
        return new ModelPart(parts, 0.0F, 0.0F, 0.0F);
    }

    private static ModelPart leaf(float x, float y, float z) {
        return new ModelPart(Map.of(), x, y, z);
    }
}
