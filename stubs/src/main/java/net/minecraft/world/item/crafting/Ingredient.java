// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    protected Ingredient(ItemStack[] items) { this.items = items; }

    /**
     * The tag is ignored and the result is empty, unlike the game, which matches the tag's items.
     */
    public static Ingredient m_204132_(TagKey<Item> tag) { return new Ingredient(new ItemStack[0]); }

    public ItemStack[] m_43908_() { return items; }

    public boolean m_43947_() { return items.length == 0; }

    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (items.length == 0) return stack.m_41619_();
        for (ItemStack s : items) if (s.m_150930_(stack.m_41720_())) return true;
        return false;
    }
}
