// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.common.loot;

import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A global loot modifier that applies only when all its conditions hold. */
public abstract class LootModifier implements IGlobalLootModifier {
    /**
     * The "conditions" list of a modifier's json. The stand-in game reads no loot condition types,
     * so only a modifier without conditions can be read or written.
     */
    public static final Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.of(json -> {
        JsonArray arr = json.getAsJsonArray();
        if (arr.size() != 0) {
            throw new IllegalArgumentException("Loot conditions are not readable here: " + arr);
        }
        return new LootItemCondition[0];
    }, conditions -> {
        if (conditions.length != 0) {
            throw new IllegalArgumentException("Loot conditions are not writable here");
        }
        return new JsonArray();
    });

    protected final LootItemCondition[] conditions;
    private final Predicate<LootContext> combinedConditions;

    protected LootModifier(LootItemCondition[] conditionsIn) {
        this.conditions = conditionsIn;
        this.combinedConditions = context -> {
            for (LootItemCondition c : conditionsIn) {
                if (!c.test(context)) {
                    return false;
                }
            }
            return true;
        };
    }

    /** The codec part every loot modifier starts with: its conditions. */
    public static <T extends LootModifier> Products.P1<RecordCodecBuilder.Mu<T>, LootItemCondition[]> codecStart(
            RecordCodecBuilder.Instance<T> instance) {
        return instance.group(LOOT_CONDITIONS_CODEC.fieldOf("conditions").forGetter(lm -> lm.conditions));
    }

    /** Changes the loot when the conditions hold; otherwise returns it unchanged. */
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        return combinedConditions.test(context) ? doApply(generatedLoot, context) : generatedLoot;
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
