// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties p) { super(p); }

    public UseAnim m_6164_(ItemStack stack) { return UseAnim.SPEAR; }
}
