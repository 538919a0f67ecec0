// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Item.Properties p) { super(p); }

    public UseAnim m_6164_(ItemStack stack) { return UseAnim.BLOCK; }
}
