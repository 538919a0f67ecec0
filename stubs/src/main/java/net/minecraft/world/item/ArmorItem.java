// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, "chestplate"), LEGGINGS(EquipmentSlot.LEGS, "leggings"), BOOTS(EquipmentSlot.FEET, "boots");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) { this.slot = slot; this.name = name; }

        public EquipmentSlot m_266308_() { return slot; }
    }

    protected final Type f_265916_;
    protected final ArmorMaterial f_40333_;
    private final int defense;
    private final float toughness;

    public ArmorItem(ArmorMaterial material, Type type, Item.Properties p) {
        super(p.m_41499_(material.m_266425_(type)));
        this.f_40333_ = material;
        this.f_265916_ = type;
        // Defense and toughness give no attribute modifiers here, and using the item does not
        // equip it, unlike the game.
        this.defense = material.m_7366_(type);
        this.toughness = material.m_6651_();
    }

    public EquipmentSlot m_40402_() { return f_265916_.m_266308_(); }

    public int m_6473_() { return f_40333_.m_6646_(); }

    public boolean m_6832_(ItemStack stack, ItemStack repair) { return f_40333_.m_6230_().test(repair) || super.m_6832_(stack, repair); }

    @Nullable public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }
}
