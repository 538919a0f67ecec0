package com.evsatec.heist;

import java.util.function.BiPredicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** Replaceable hooks for the heist subsystem. */
public final class HeistHooks {

    /**
     * Decides whether a holder may keep the artifact stack in its inventory. Accepts everything
     * by default.
     */
    public static volatile BiPredicate<Entity, ItemStack> validInInventory = (holder, stack) -> true;

    /**
     * Holds static state only. Assigning a new predicate to the volatile field is seen by every
     * thread.
     */
    private HeistHooks() {}
}
