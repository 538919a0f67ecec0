/*
 * Defines an item that records a universe number in its tag under TAG. stack builds tagged stacks,
 * and universeOf reads the number back. The display name, tooltip and count helpers all go through
 * universeOf, where 0 means no valid universe.
 */
package com.evsatec.multiverse;

import com.evsatec.space.Universe;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class UniverseFragmentItem extends Item {

    public static final String TAG = "evsatec_universe";

    public UniverseFragmentItem(Properties properties) {
        super(properties);
    }

    /**
     * Count is raised to at least 1, so a count of 0 gives one item. The stored number comes from
     * Universe.of(universe).number(), not from the argument directly.
     */
    public static ItemStack stack(int universe, int count) {
        ItemStack s = new ItemStack(MultiverseItems.UNIVERSE_FRAGMENT.get(), Math.max(1, count));
        s.m_41784_().m_128405_(TAG, Universe.of(universe).number());
        return s;
    }

    /**
     * Returns 0 for a null stack, for a stack that fails m_41619_, or when m_41720_ is not a
     * UniverseFragmentItem. It also returns 0 when the tag entry is missing or when
     * Universe.byNumber does not know the number. Otherwise it returns the stored number.
     */
    public static int universeOf(@Nullable ItemStack stack) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof UniverseFragmentItem)) return 0;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG)) return 0;
        int n = tag.m_128451_(TAG);
        return Universe.byNumber(n) != null ? n : 0;
    }

    /**
     * Adds m_41613_ of every stack whose universeOf equals universe. With universe 0, every stack
     * for which universeOf gives 0 is counted, whether it is an untagged fragment or another item.
     */
    public static int count(Iterable<ItemStack> items, int universe) {
        int n = 0;
        for (ItemStack s : items) if (universeOf(s) == universe) n += s.m_41613_();
        return n;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // An untagged or unknown fragment uses the plain translation key. A valid fragment uses
        // the named key, with the universe's display name as its argument.
        int u = universeOf(stack);
        if (u == 0) return Component.m_237115_("item.evsatec.universe_fragment");
        return Component.m_237110_("item.evsatec.universe_fragment.named",
                Universe.of(u).displayName());
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Returns true for every stack, tagged or not.
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Nothing is added for universe 0. Otherwise two lines are added: the first styled with
        // the universe's color, the second gray.
        int u = universeOf(stack);
        if (u == 0) return;
        Universe universe = Universe.of(u);
        tooltip.add(Component.m_237110_("evsatec.multiverse.fragment.tooltip", universe.displayName())
                .m_130938_(s -> s.m_178520_(universe.color())));
        tooltip.add(Component.m_237115_("evsatec.multiverse.fragment.tooltip2").m_130940_(ChatFormatting.GRAY));
    }
}
