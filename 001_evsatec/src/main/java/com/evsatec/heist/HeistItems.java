/*
 * Registers the artifact item under the evsatec namespace and builds artifact stacks tagged with a
 * theme. register must attach ITEMS to the mod bus before ARTIFACT.get() or displayStack can
 * resolve the item, and a second call does nothing.
 */
package com.evsatec.heist;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registration for the one item this subsystem owns. */
public final class HeistItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "evsatec");

    public static final RegistryObject<Item> ARTIFACT = ITEMS.register("heist_artifact", () ->
            new ArtifactItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    private static boolean registered;

    /** A display stack carrying the given theme. */
    public static ItemStack displayStack(String theme) {
        ItemStack stack = new ItemStack(ARTIFACT.get());
        CompoundTag d = new CompoundTag();
        // The theme is cleaned first, so an unknown id such as "gold" is stored as "core". The
        // compound goes under HeistThemes.TAG, where HeistThemes.data looks for it.
        d.m_128359_(HeistThemes.THEME, HeistThemes.clean(theme));
        stack.m_41784_().m_128365_(HeistThemes.TAG, d);
        return stack;
    }

    private HeistItems() {}

    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        ITEMS.register(modBus);
    }
}
