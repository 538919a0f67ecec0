package com.evsatec.dragonballs;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

/**
 * Modificador global de botín que delega en {@link #hook}. Si el hook falla
 * o devuelve null, el botín queda intacto.
 */
public class DragonBallSealModifier extends LootModifier {

    /** Se instala desde fuera; mientras sea null el modificador no hace nada. */
    public static volatile Hook hook;

    /**
     * Memoized, so every codec() call returns the same codec instance, built on first use.
     */
    public static final Supplier<Codec<DragonBallSealModifier>> CODEC =
            Suppliers.memoize(() -> RecordCodecBuilder.create(inst ->
                    codecStart(inst).apply(inst, DragonBallSealModifier::new)));

    public DragonBallSealModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected @NotNull ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // Read the volatile field once so the null check and the call use the same hook, even if
        // another thread swaps it meanwhile.
        Hook h = hook;
        // Empty rolls skip the hook, so a hook never receives an empty list.
        if (h == null || loot.isEmpty()) return loot;
        // Runtime and linkage errors from the hook fall back to the unchanged loot. Hook.apply
        // declares no checked exceptions.
        try {
            ObjectArrayList<ItemStack> out = h.apply(loot, context);
            return out == null ? loot : out;
        } catch (RuntimeException | LinkageError e) {
            return loot;
        }
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }

    /** Reescribe el botín de una tirada; devolver null deja el original. */
    @FunctionalInterface
    public interface Hook {
        ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> loot, LootContext context);
    }
}
