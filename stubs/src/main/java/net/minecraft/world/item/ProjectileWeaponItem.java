// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties p) { super(p); }

    public abstract int m_6615_();
}
