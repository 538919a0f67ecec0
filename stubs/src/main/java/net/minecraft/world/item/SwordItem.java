// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    private final float attackDamage;

    public SwordItem(Tier tier, int damage, float speed, Item.Properties p) { super(tier, p); this.attackDamage = damage + tier.m_6631_(); }

    public float m_43299_() { return attackDamage; }
}
