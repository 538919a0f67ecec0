// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float damage, float speed, Item.Properties p) { super(damage, speed, tier, p); }
}
