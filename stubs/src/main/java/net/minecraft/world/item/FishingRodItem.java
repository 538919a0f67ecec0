// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties p) { super(p); }

    public int m_6473_() { return 1; }
}
