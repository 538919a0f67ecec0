// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;

public class ArmorStandRenderer extends LivingEntityRenderer<ArmorStand, ArmorStandArmorModel> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/armorstand/wood.png");

    public ArmorStandRenderer(EntityRendererProvider.Context context) {
        super(context, new ArmorStandArmorModel(context.m_174023_(ModelLayers.f_171208_)), 0.0F);
        // Only the armor layer; the game's renderer also adds held-item, elytra and head layers.
        m_115326_(new HumanoidArmorLayer<>(this, new ArmorStandArmorModel(context.m_174023_(ModelLayers.f_171208_)),
                new ArmorStandArmorModel(context.m_174023_(ModelLayers.f_171261_)), context.m_266367_()));
    }

    public ResourceLocation m_5478_(ArmorStand entity) {
        return TEXTURE;
    }
}
