// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** The host's first-person arms, drawn with the player's race look (a model draw: the stand-in draws nothing). */
public class DMZRenderHand {
    private final EntityRendererProvider.Context context;
    private final PlayerModel<AbstractClientPlayer> model;

    public DMZRenderHand(EntityRendererProvider.Context context, PlayerModel<AbstractClientPlayer> model) {
        this.context = context;
        this.model = model;
    }

    public PlayerModel<AbstractClientPlayer> getModel() {
        return model;
    }

    public void renderRightHand(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player) {
    }

    public void renderLeftHand(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player) {
    }
}
