// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.layer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** The host's held-item layer: the hand bones of the player model show the held stacks. */
public class DMZPlayerItemInHandLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    protected static final String RIGHT_HAND = "right_hand_item";
    protected static final String LEFT_HAND = "left_hand_item";

    public DMZPlayerItemInHandLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /** The stack to draw on a hand bone (main hand on the main arm's bone), or null. */
    protected ItemStack getStackForBone(GeoBone bone, T animatable) {
        boolean rightMain = animatable.m_5737_() == HumanoidArm.RIGHT;
        ItemStack stack;
        if (RIGHT_HAND.equals(bone.getName())) {
            stack = rightMain ? animatable.m_21205_() : animatable.m_21206_();
        } else if (LEFT_HAND.equals(bone.getName())) {
            stack = rightMain ? animatable.m_21206_() : animatable.m_21205_();
        } else {
            return null;
        }
        return stack == null || stack.m_41619_() ? null : stack;
    }
}
