// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    public BannerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Nullable public static ListTag m_58487_(ItemStack stack) {
        CompoundTag be = stack.m_41737_("BlockEntityTag");
        return be != null && be.m_128425_("Patterns", 9) ? be.m_128437_("Patterns", 10) : null;
    }
}
