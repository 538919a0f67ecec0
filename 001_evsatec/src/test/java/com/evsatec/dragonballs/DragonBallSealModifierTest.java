/*
 * Builds a seal loot modifier from JSON with an empty conditions list and checks its apply step
 * three ways: with no hook it returns the loot list it was given, with a static hook set it
 * returns whatever list the hook returns, and with a hook that throws it returns the given list
 * again. The static hook is reset to null in a finally block so later tests start with no hook.
 */
package com.evsatec.dragonballs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;

class DragonBallSealModifierTest {
    private static DragonBallSealModifier fromJson() {
        // The modifier comes from its own codec, so this test also fails if the codec rejects an
        // empty conditions array.
        return DragonBallSealModifier.CODEC.get().decodeJson(JsonParser.parseString("{\"conditions\": []}"));
    }

    @Test
    void theInstalledHookRewritesARollAndWithoutItTheLootStays() {
        DragonBallSealModifier modifier = fromJson();
        LootContext context = new LootContext(null, RandomSource.m_216327_());
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        loot.add(new ItemStack(Items.f_151059_));

        assertSame(loot, modifier.apply(loot, context), "no hook: unchanged");

        ObjectArrayList<ItemStack> sealed = new ObjectArrayList<>();
        DragonBallSealModifier.hook = (in, ctx) -> sealed;
        try {
            assertSame(sealed, modifier.apply(loot, context));
            DragonBallSealModifier.hook = (in, ctx) -> { throw new IllegalStateException("broken"); };
            // The exception from the hook must not escape apply; the modifier falls back to the
            // list it was given.
            assertSame(loot, modifier.apply(loot, context), "a failing hook leaves the loot");
        } finally {
            DragonBallSealModifier.hook = null;
        }
        // The input list still holds its single stack after all three calls, so no path changed it
        // in place.
        assertEquals(1, loot.size());
    }
}
