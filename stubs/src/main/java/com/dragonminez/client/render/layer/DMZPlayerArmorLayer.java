// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.layer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** The host's armour layer: each armour bone of the player model shows the stack worn in its slot. */
public class DMZPlayerArmorLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    public DMZPlayerArmorLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /** The slot an armour bone stands for, or null for other bones. */
    protected EquipmentSlot slotForBone(GeoBone bone) {
        return switch (bone.getName()) {
            case "armorHead", "armor_head" -> EquipmentSlot.HEAD;
            case "armorBody", "armor_body", "armorRightArm", "armor_right_arm", "armorLeftArm", "armor_left_arm" -> EquipmentSlot.CHEST;
            case "armorLeggingsBody", "armor_leggings_body", "armorRightLeg", "armor_right_leg", "armorLeftLeg", "armor_left_leg" -> EquipmentSlot.LEGS;
            case "armorRightBoot", "armor_right_boot", "armorLeftBoot", "armor_left_boot" -> EquipmentSlot.FEET;
            default -> null;
        };
    }

    /** The stack to draw on the bone: what the player wears in the bone's slot, or null when nothing. */
    protected ItemStack getArmorItemForBone(GeoBone bone, T animatable) {
        EquipmentSlot slot = slotForBone(bone);
        if (slot == null) return null;
        ItemStack stack = animatable.m_6844_(slot);
        return stack == null || stack.m_41619_() ? null : stack;
    }
}
