/*
 * Declares the universe fragment item through a deferred register, then attaches that register to
 * the mod event bus and passes the item to WorkItems.addToTab.
 */
package com.evsatec.multiverse;

import com.evsatec.work.WorkItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MultiverseItems {

    private MultiverseItems() {
    }

    /**
     * All items in this class go into the "evsatec" namespace.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "evsatec");

    public static final RegistryObject<Item> UNIVERSE_FRAGMENT = ITEMS.register("universe_fragment",
            () -> new UniverseFragmentItem(new Item.Properties().m_41487_(64)
                    .m_41497_(Rarity.RARE).m_41486_()));

    /**
     * Makes register a no-op after its first call, so ITEMS is not attached to the bus twice and
     * the item is not passed to addToTab twice.
     */
    private static boolean registered;

    public static void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        ITEMS.register(modBus);
        WorkItems.addToTab(UNIVERSE_FRAGMENT);
    }
}
