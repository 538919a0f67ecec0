// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends TieredItem {
    private final float attackDamageBaseline;
    private final float attackSpeed;

    public DiggerItem(float damage, float speed, Tier tier, Item.Properties p) {
        super(tier, p);
        this.attackDamageBaseline = damage + tier.m_6631_();
        this.attackSpeed = speed;
    }

    public float m_43299_() { return attackDamageBaseline; }

    /**
     * Tier speed for any block; the game gives 1 outside its tool's tag.
     */
    public float m_8102_(ItemStack stack, BlockState state) { return m_43314_().m_6624_(); }
}
