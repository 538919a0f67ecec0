// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    /**
     * Holds tabs in build order, not the game's sorted registry order.
     */
    private static final List<CreativeModeTab> TABS = new CopyOnWriteArrayList<>();
    @Nullable private static CreativeModeTab.ItemDisplayParameters cachedParameters;

    private CreativeModeTabs() { }

    static void add(CreativeModeTab tab) { TABS.add(tab); }

    public static List<CreativeModeTab> m_257478_() { return TABS; }

    public static boolean m_269226_(FeatureFlagSet flags, boolean hasPermissions, HolderLookup.Provider holders) {
        CreativeModeTab.ItemDisplayParameters p = new CreativeModeTab.ItemDisplayParameters(flags, hasPermissions, holders);
        if (p.equals(cachedParameters)) return false;
        cachedParameters = p;
        for (CreativeModeTab tab : TABS) tab.m_269498_(p);
        return true;
    }
}
