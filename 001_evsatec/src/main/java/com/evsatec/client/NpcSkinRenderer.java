/*
 * Renders galaxy NPCs with a player-shaped model whose arm width follows the slim flag, adding
 * armour and held-item layers built from the matching model layers. The skin comes from
 * NpcSkinTextures.get, which returns a default skin until the server's PNG has arrived. The pose
 * stack is scaled uniformly before the model is drawn.
 */
package com.evsatec.client;

import com.evsatec.npc.GalaxyNpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renderizador generico para los NPCs de la galaxia.
 *
 * La skin de cada NPC es una textura DINAMICA que gestiona
 * {@link NpcSkinTextures}; aqui solo se pregunta por la ResourceLocation de
 * esa entrada y se aplica.
 */
public class NpcSkinRenderer extends MobRenderer<GalaxyNpcEntity, PlayerModel<GalaxyNpcEntity>> {

    /**
     * Kept after construction so that the texture lookup asks for the fallback skin that matches
     * the arm width of the model picked in the constructor.
     */
    private final boolean slim;

    public NpcSkinRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.5F);
        this.slim = slim;
        // The armour layer's two humanoid models come from the same slim or wide layer family as
        // the body model, so armour fits the arms.
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(slim ? ModelLayers.f_171167_ : ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(slim ? ModelLayers.f_171168_ : ModelLayers.f_171165_)),
                context.m_266367_()));
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(GalaxyNpcEntity entity) {
        // This call never blocks: while the hash is unknown it returns the default skin and, at
        // most every 15 seconds, asks the server for the PNG.
        return NpcSkinTextures.get(entity.getSkin(), slim);
    }

    @Override
    protected void m_7546_(GalaxyNpcEntity entity, PoseStack pose, float partialTick) {
        // The value from m_6134_ is clamped to 0.2–10 and then multiplied by 0.9375. For example,
        // 1.0 gives 0.9375, and 20 is capped to 10, giving 9.375.
        float size = 0.9375F * Mth.m_14036_(entity.m_6134_(), 0.2F, 10.0F);
        pose.m_85841_(size, size, size);
    }
}
