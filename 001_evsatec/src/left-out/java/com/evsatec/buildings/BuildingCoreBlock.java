/*
 * A block with a FACING property for one BuildingType that forwards use and removal to the
 * BuildingHooks.use and BuildingHooks.removed hooks. Each hook call is wrapped so that a
 * RuntimeException is logged with the type id and position instead of being thrown. The outline
 * shape is fixed at construction, so every state of one core returns the same VoxelShape. Each
 * placed core gets a BuildingCoreBlockEntity. The method taking a RandomSource may spawn one
 * particle above the block, with the chance, particle and motion chosen per type.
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
 * Bloque núcleo del edificio, con forma y partículas por tipo. El uso y la retirada se
 * despachan vía {@link BuildingHooks}.
 */
public class BuildingCoreBlock extends Block implements EntityBlock {

  public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

  private final BuildingType type;
  private final VoxelShape shape;

  public BuildingCoreBlock(BuildingType type, VoxelShape shape, BlockBehaviour.Properties properties) {
    super(properties);
    this.type = type;
    this.shape = shape;
    // The default state faces SOUTH, and the placement method below replaces it with a facing
    // taken from the placement context.
    m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
  }

  public BuildingType type() {
    return type;
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(FACING);
  }

  @Nullable
  @Override
  public BlockState m_5573_(BlockPlaceContext context) {
    return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
  }

  @Override
  public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                   InteractionHand hand, BlockHitResult hit) {
    // Solo la mano principal; con la otra mano pasa sin consumir.
    if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
    // Only a ServerLevel together with a ServerPlayer reaches the hook. Any other pairing returns
    // the sided result without calling it.
    if (!(level instanceof ServerLevel sl)
        || !(player instanceof ServerPlayer sp)) {
      return InteractionResult.m_19078_(level.f_46443_);
    }
    // The method returns the same sided result whether the hook finished or threw.
    try {
      BuildingHooks.use.use(sp, sl, pos, type);
    } catch (RuntimeException e) {
      EvsaTec.LOGGER.error("[DB Galaxy] Edificio {} en {} (usar): {}", type.id(), pos, e.toString());
    }
    return InteractionResult.m_19078_(level.f_46443_);
  }

  @Override
  public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState,
                      boolean isMoving) {
    // The removal hook runs only in a ServerLevel and only when m_60713_ reports that the new
    // state is not this block. A state change that keeps the same block, such as a new FACING,
    // therefore does not count as removal.
    if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel sl) {
      try {
        BuildingHooks.removed.removed(sl, pos, type);
      } catch (RuntimeException e) {
        EvsaTec.LOGGER.error("[DB Galaxy] Edificio {} quitado en {}: {}",
            type.id(), pos, e.toString());
      }
    }
    // The superclass call comes after the hook in every case, including when the hook threw.
    super.m_6810_(state, level, pos, newState, isMoving);
  }

  @Override
  public BlockEntity m_142194_(BlockPos pos, BlockState state) {
    // Each placed core gets a new entity, whose type comes from BuildingBlocks.CORE_BE inside its
    // constructor.
    return new BuildingCoreBlockEntity(pos, state);
  }

  @Override
  public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                            CollisionContext context) {
    // Returns the constructor's shape for any state, so rotating or mirroring changes FACING but
    // not the box.
    return shape;
  }

  @Override
  public BlockState m_6843_(BlockState state, Rotation rotation) {
    return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
  }

  @Override
  public BlockState m_6943_(BlockState state, Mirror mirror) {
    return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
  }

  @Override
  public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
    // The origin is the top centre of the block: x and z are shifted by 0.5 and y by 1.0, so pos
    // (10, 64, -3) gives (10.5, 65.0, -2.5).
    double x = pos.m_123341_() + 0.5;
    double y = pos.m_123342_() + 1.0;
    double z = pos.m_123343_() + 0.5;
    switch (type) {
      case TIME_CHAMBER -> {
        // A spawn happens only when m_188503_(n) returns 0, with n of 3, 4, 2, 5 and 2 for the
        // five cases. The last three arguments are the motion, and for this case it points up at
        // 0.02.
        if (random.m_188503_(3) == 0) {
          level.m_7106_(ParticleTypes.f_123810_, x + random.m_188583_() * 0.2,
              y + 0.2, z + random.m_188583_() * 0.2, 0, 0.02, 0);
        }
      }
      case BULMA_LAB -> {
        if (random.m_188503_(4) == 0) {
          level.m_7106_(ParticleTypes.f_175830_, x + random.m_188583_() * 0.25,
              y, z + random.m_188583_() * 0.25, 0, 0.05, 0);
        }
      }
      case KITCHEN -> {
        if (random.m_188503_(2) == 0) {
          level.m_7106_(ParticleTypes.f_123762_, x + random.m_188583_() * 0.15,
              y, z + random.m_188583_() * 0.15, 0, 0.04, 0);
        }
      }
      case HANGAR -> {
        if (random.m_188503_(5) == 0) {
          level.m_7106_(ParticleTypes.f_175827_, x + random.m_188583_() * 0.2,
              y, z + random.m_188583_() * 0.2, 0, 0.02, 0);
        }
      }
      case DRAGON_SHRINE -> {
        if (random.m_188503_(2) == 0) {
          // Unlike the other cases, the shrine starts 0.8 higher, spreads by 0.6 and has a
          // negative vertical motion of -0.3.
          level.m_7106_(ParticleTypes.f_123809_, x + random.m_188583_() * 0.6,
              y + 0.8, z + random.m_188583_() * 0.6, 0, -0.3, 0);
        }
      }
      // Any type without a case spawns nothing.
      default -> {
      }
    }
  }
}
