// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tool tiers in order. Each tier above the lowest has a block tag naming the blocks that need at
 * least that tier; a tier gets a block's drops unless the block is in the tag of a higher tier.
 */
public class TierSortingRegistry {
    /** The tag of each tier level: 1 stone, 2 iron, 3 diamond, 4 netherite. */
    private static final TagKey<Block>[] NEEDS = tags(
            new ResourceLocation("minecraft", "needs_stone_tool"),
            new ResourceLocation("minecraft", "needs_iron_tool"),
            new ResourceLocation("minecraft", "needs_diamond_tool"),
            new ResourceLocation("forge", "needs_netherite_tool"));

    private TierSortingRegistry() {
    }

    @SuppressWarnings("unchecked")
    private static TagKey<Block>[] tags(ResourceLocation... names) {
        TagKey<Block>[] out = new TagKey[names.length];
        for (int i = 0; i < names.length; i++) {
            out[i] = TagKey.m_203882_(Registries.f_256747_, names[i]);
        }
        return out;
    }

    public static boolean isCorrectTierForDrops(Tier tier, BlockState state) {
        for (int level = Math.max(tier.m_6604_() + 1, 1); level <= NEEDS.length; level++) {
            if (state.m_204336_(NEEDS[level - 1])) {
                return false;
            }
        }
        return true;
    }
}
