package com.evsatec.guildworks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * UNIFORME DE RONDA de la patrulla: 6 variantes guardadas en el NBT del
 * stack, TODAS con el mismo material. La textura de armadura se elige por
 * variante y por capa (piernas = capa 2).
 */
public class PatrolUniformItem extends ArmorItem {
    /** Clave NBT de la variante (0..5). */
    public static final String TAG = "Variant";

    /**
     * Every part, whatever its slot type, shares the single Material instance, so durability and
     * defense differ only by type, never by variant.
     */
    public PatrolUniformItem(ArmorItem.Type type, Item.Properties properties) {
        super(Material.INSTANCE, type, properties);
    }

    /** Variante 0..5 del stack (floorMod — un NBT fuera de rango nunca rompe). */
    public static int variant(ItemStack stack) {
        // A stack with no tag reads as variant 0. floorMod folds any stored int into 0..5: -1
        // gives 5 and 7 gives 1.
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : Math.floorMod(tag.m_128451_(TAG), 6);
    }

    /** Escribe la variante en el NBT del stack y devuelve el mismo stack. */
    public static ItemStack withVariant(ItemStack stack, int variant) {
        // Values are folded the same way before writing, so withVariant(stack, 8) stores 2.
        stack.m_41784_().m_128405_(TAG, Math.floorMod(variant, 6));
        return stack;
    }

    @Override
    public @Nullable String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Leggings use the second texture layer and every other slot uses the first. For example,
        // variant 3 on LEGS resolves to patrol_uniform_3_layer_2.png.
        int layer = slot == EquipmentSlot.LEGS ? 2 : 1;
        return "evsatec:textures/models/armor/patrol_uniform_" + variant(stack) + "_layer_" + layer + ".png";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The translation key uses the already-folded variant, so only keys ...variant.0 through
        // ...variant.5 are ever requested.
        tooltip.add(Component.m_237115_("evsatec.gw.uniform.variant." + variant(stack)).m_130940_(ChatFormatting.GRAY));
    }

    /** Material común a todas las variantes (sin tenacidad ni resistencia al empuje). */
    public static final class Material implements ArmorMaterial {
        public static final Material INSTANCE = new Material();

        private Material() {}

        @Override
        public int m_266425_(ArmorItem.Type type) {
            // This switch expression has no default. Adding an ArmorItem.Type constant stops
            // compilation until it is handled here.
            return switch (type) {
                case HELMET -> 110;
                case CHESTPLATE -> 160;
                case LEGGINGS -> 150;
                case BOOTS -> 130;
            };
        }

        @Override
        public int m_7366_(ArmorItem.Type type) {
            return switch (type) {
                // Helmet, boots and leggings give 1 and the chest gives 2, for a full set total of
                // 5.
                case HELMET, BOOTS -> 1;
                case CHESTPLATE -> 2;
                case LEGGINGS -> 1;
            };
        }

        @Override public int m_6646_() { return 12; }
        @Override public SoundEvent m_7344_() { return SoundEvents.f_11678_; }
        @Override public Ingredient m_6230_() { return Ingredient.m_204132_(ItemTags.f_13167_); }
        @Override public String m_6082_() { return "evsatec:patrol_uniform"; }
        @Override public float m_6651_() { return 0.0F; }
        @Override public float m_6649_() { return 0.0F; }
    }
}
