// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    default int m_7146_(BlockPos pos) { return m_8055_(pos).m_60791_(); }

    /** clip: walks the ray block by block and hits the first shape in its way. */
    default BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_();
        Vec3 to = ctx.m_45693_();
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        BlockPos last = null;
        // About four samples per block of ray length stand in for the game's exact cell walk, so a
        // grazed corner can be missed; fluids are never tested.
        int steps = (int) Math.ceil(len * 4.0D) + 1;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_82549_(d.m_82490_(Math.min(1.0D, i / (double) steps)));
            BlockPos pos = BlockPos.m_274446_(p);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = m_8055_(pos);
            VoxelShape shape = ctx.m_45694_(state, this, pos);
            if (!shape.m_83281_()) {
                BlockHitResult hit = shape.m_83220_(from, to, pos);
                if (hit != null) return hit;
            }
        }
        return BlockHitResult.m_82426_(to, net.minecraft.core.Direction.m_122372_((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_), BlockPos.m_274446_(to));
    }
}
