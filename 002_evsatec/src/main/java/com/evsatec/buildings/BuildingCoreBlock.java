/*
 * Defines the placed core for a BuildingType: each instance holds one type and one shape, keeps
 * FACING in its block state and creates a BuildingCoreBlockEntity at its position. A main-hand use
 * on a ServerLevel goes to BuildingHooks.use, and replacement by another block goes to
 * BuildingHooks.removed before the superclass handling runs. RuntimeExceptions from either hook
 * are logged with the type id and position and swallowed. Rotation and mirroring change only
 * FACING, and ambient particles are chosen per type.
 */
package com.evsatec.buildings;

import com.evsatec.EvsaTec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Every building's placed CORE. Facing is kept in the block state; use and
 * removal are delegated to {@code BuildingHooks}.
 */
public class BuildingCoreBlock extends Block implements EntityBlock {

    /**
     * The only property added to the state definition, so every state of this block differs only
     * in FACING.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    private final BuildingType type;
    /**
     * Supplied at construction and returned unchanged for every state, so FACING never rotates the
     * shape.
     */
    private final VoxelShape shape;

    public BuildingCoreBlock(BuildingType type, VoxelShape shape, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
        this.shape = shape;
        // Default state faces SOUTH; any state made without placement data keeps that facing.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
    }

    public BuildingType type() { return type; }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The placed facing is taken from the placement context's direction passed through
        // m_122424_, overwriting the SOUTH default.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Off-hand uses return PASS before any hook is reached.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Here the server check is the ServerLevel cast, not f_46443_; both casts must succeed for
        // the hook to run.
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            try {
                BuildingHooks.use.use(serverPlayer, serverLevel, pos, type);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.error("[DB Galaxy] Edificio {} en {} (usar): {}",
                        type.id(), pos, e.toString());
            }
        }
        // The returned result depends only on f_46443_, not on whether the hook ran or threw.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** Notifies the building hooks when the core is replaced by another block. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The removed hook is skipped when the m_60713_ test matches the new state's block, and on
        // levels that are not ServerLevel.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel) {
            try {
                BuildingHooks.removed.removed(serverLevel, pos, type);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.error("[DB Galaxy] Edificio {} quitado en {}: {}",
                        type.id(), pos, e.toString());
            }
        }
        // The superclass call runs in every case, after the hook, so the hook still sees the level
        // before that handling.
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // A fresh entity is created on each call; it holds no reference to the type.
        return new BuildingCoreBlockEntity(pos, state);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING is rotated; the rest of the state is kept.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that the mirror gives for the current FACING,
        // applied to the whole state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    /** Per-building ambient particles. */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 1.0;
        double z = pos.m_123343_() + 0.5;
        // Types not listed fall to the default branch and emit nothing.
        switch (type) {
            case TIME_CHAMBER -> {
                // Each case fires when m_188503_ returns 0 for its bound; the bounds 2 to 5 across
                // cases set how often each type emits.
                if (random.m_188503_(3) == 0) {
                    level.m_7106_(ParticleTypes.f_123810_, x + random.m_188583_() * 0.2, y + 0.2,
                            z + random.m_188583_() * 0.2, 0, 0.02, 0);
                }
            }
            case BULMA_LAB -> {
                if (random.m_188503_(4) == 0) {
                    level.m_7106_(ParticleTypes.f_175830_, x + random.m_188583_() * 0.25, y,
                            z + random.m_188583_() * 0.25, 0, 0.05, 0);
                }
            }
            case KITCHEN -> {
                if (random.m_188503_(2) == 0) {
                    level.m_7106_(ParticleTypes.f_123762_, x + random.m_188583_() * 0.15, y,
                            z + random.m_188583_() * 0.15, 0, 0.04, 0);
                }
            }
            case HANGAR -> {
                if (random.m_188503_(5) == 0) {
                    level.m_7106_(ParticleTypes.f_175827_, x + random.m_188583_() * 0.2, y,
                            z + random.m_188583_() * 0.2, 0, 0.02, 0);
                }
            }
            case DRAGON_SHRINE -> {
                if (random.m_188503_(2) == 0) {
                    // DRAGON_SHRINE spawns 0.8 higher than the others, with the widest spread
                    // (0.6) and a downward speed of -0.3.
                    level.m_7106_(ParticleTypes.f_123809_, x + random.m_188583_() * 0.6, y + 0.8,
                            z + random.m_188583_() * 0.6, 0, -0.3, 0);
                }
            }
            default -> { }
        }
    }
}
