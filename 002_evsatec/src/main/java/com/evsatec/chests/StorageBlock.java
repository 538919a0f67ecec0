/*
 * Defines a storage chest block that faces its placer, keeps a lid-open flag and passes main-hand
 * clicks on the server to a pluggable hook in StorageHooks. The contents live in its block entity.
 * This block reads the fill level from that entity for comparators and spills the contents on
 * removal unless a tier change is in progress. It also attaches a ticker that runs only on the
 * server. The tier is fixed at construction, and the block entity reads it when it is created.
 */
package com.evsatec.chests;

import com.evsatec.EvsaTec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Baúl de almacenamiento; la capacidad depende de su {@link StorageTier}.
 * Clic derecho con la mano principal delega en {@link StorageHooks}.
 */
public class StorageBlock extends Block implements EntityBlock {

    /**
     * Horizontal facing, kept consistent by placement, rotation and mirroring below.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    // Open = algún jugador con el GUI abierto; anima la tapa.
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;

    /**
     * StorageBlockEntity reads this through tier() in its constructor to choose its capacity.
     */
    private final StorageTier tier;

    public StorageBlock(StorageTier tier, BlockBehaviour.Properties props) {
        super(props);
        this.tier = tier;
        // The default state faces north with the lid closed, and placement then overrides the
        // facing.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH).m_61124_(OPEN, false));
    }

    public StorageTier tier() {
        return tier;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or setting them on a state would fail.
        builder.m_61104_(FACING, OPEN);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Takes the opposite of the placer's horizontal direction, so a player looking north
        // places a chest whose front faces south, toward them.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only the main hand can reach the hook, so one click runs it at most once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The hook runs only on the server, and only when the block entity at pos is a
        // StorageBlockEntity.
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer sp
                && level.m_7702_(pos) instanceof StorageBlockEntity be) {
            // A failing hook is logged with its tier and position instead of propagating, so the
            // click still returns a result.
            try {
                StorageHooks.use.use(sp, serverLevel, pos, state, be);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.error("[DB Galaxy] Baul {} en {} (usar): {}", tier.id(), pos, e.toString());
            }
        }
        // Returns a success result on both sides, with its exact kind chosen by whether the level
        // is client-side.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Runs only when the block itself is replaced; toggling OPEN keeps the same block and
        // skips this.
        if (!state.m_60713_(newState.m_60734_())) {
            // While a tier change is in progress the contents are being moved elsewhere, so they
            // must not be spilled as well.
            if (level.m_7702_(pos) instanceof StorageBlockEntity be && !be.upgrading()) {
                be.dropAll(level, pos);
            }
            // Tells neighbours to reread the comparator output, which drops once the contents are
            // gone.
            level.m_46717_(pos, this);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public boolean m_7278_(BlockState state) { return true; }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // With no matching block entity, the comparator output is 0.
        return level.m_7702_(pos) instanceof StorageBlockEntity be ? be.comparator() : 0;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StorageBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        if (level.f_46443_) return null; // El ticker sólo corre en el servidor.
        return ticker(type, StorageBlocks.STORAGE_BE.get());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Nullable
    private static <T extends BlockEntity> BlockEntityTicker<T> ticker(BlockEntityType<T> type,
                                                                       BlockEntityType<StorageBlockEntity> me) {
        // Only the storage block entity type gets a ticker. The raw double cast is needed because
        // T is unrelated at compile time, and it holds because type == me.
        if (type != me) return null;
        BlockEntityTicker<StorageBlockEntity> t = StorageBlockEntity::serverTick;
        return (BlockEntityTicker<T>) (BlockEntityTicker) t;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Rotates only the facing and leaves OPEN untouched.
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation that the mirror implies for the current facing.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
}
