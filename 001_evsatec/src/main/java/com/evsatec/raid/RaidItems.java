/*
 * Registers the raid items through a DeferredRegister in the evsatec namespace; the one entry is
 * buu_chocolate, rarity UNCOMMON. register must be called with the mod event bus before the
 * registry events fire, or the item is never created.
 */
package com.evsatec.raid;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Direkt registrierte Raid-Items. */
public final class RaidItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "evsatec");

    /** Buu's Schokolade. */
    public static final RegistryObject<Item> BUU_CHOCOLATE = ITEMS.register("buu_chocolate",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON).m_41487_(16)));

    /**
     * Guards register so the deferred register is attached to a bus only once, even if it is
     * called again.
     */
    private static boolean registered;

    private RaidItems() {
    }

    public static void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        ITEMS.register(modBus);
    }
}
