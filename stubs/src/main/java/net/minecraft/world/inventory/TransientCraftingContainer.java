// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    /**
     * Never told of changes here; the game's grid notifies its menu to recheck recipes.
     */
    private final AbstractContainerMenu menu;
    private final int width;
    private final int height;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
        this.menu = menu; this.width = width; this.height = height;
    }

    public int m_39347_() { return width; }

    public int m_39346_() { return height; }

    public List<ItemStack> m_280657_() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < m_6643_(); i++) out.add(m_8020_(i));
        return out;
    }
}
