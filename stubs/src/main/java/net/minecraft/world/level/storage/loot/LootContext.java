// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.storage.loot;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private ResourceLocation queriedLootTableId;

    public LootContext(LootParams params, RandomSource random) { this.params = params; this.random = random; }

    @Nullable public <T> T m_78953_(LootContextParam<T> p) { return params.m_287159_(p); }

    public RandomSource m_230907_() { return random; }

    /** The looting level of the killer's main-hand item, read from its enchantment list. */
    public int getLootingModifier() {
        // Reads the enchantment tag directly and posts no Forge looting-level event.
        if (!(params.m_287159_(LootContextParams.f_81458_) instanceof LivingEntity killer)) return 0;
        CompoundTag tag = killer.m_21205_().m_41783_();
        if (tag == null) return 0;
        ListTag list = tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            if ("minecraft:looting".equals(e.m_128461_("id"))) return e.m_128451_("lvl");
        }
        return 0;
    }

    /**
     * Always null here, as nothing in this stub sets it; Forge gives an unknown-table id instead.
     */
    public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; }
}
