// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties p) { super(p); }

    public int m_6615_() { return 15; }

    public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }

    public int m_8105_(ItemStack stack) { return 72000; }
}
