/*
 * A single block class serves every machine: each instance is built with its MachineType and a
 * fixed shape, and its state holds only a facing and a lit flag. Placement checks, placement, use
 * and removal run on the server and forward to the matching MachineHooks callback. Each callback
 * is wrapped so that a RuntimeException is logged instead of aborting the action, and a failed
 * placement check counts as a denial. Every placed block gets a MachineBlockEntity, which receives
 * a server ticker only when its type ticks. Lit blocks emit ambient particles chosen by type.
 */
package com.evsatec.machines;

import com.evsatec.EvsaTec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Un bloque que es una máquina: misma pieza para cualquier tipo, el tipo y la
 * forma los recibe el bloque, y la lógica los hooks. El {@code use} real
 * corre solo en el servidor, que es el dueño de toda la lógica.
 */
public class MachineBlock extends Block implements EntityBlock {

    /**
     * Facing stored in the block state: chosen at placement, changed by rotation and mirroring,
     * NORTH by default.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Lit flag. Ambient particles appear only while it is true, and a lit workshop clears it in
     * its scheduled tick.
     */
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    // Colores de las partículas.
    private static final Vector3f CYAN = new Vector3f(0.5f, 0.9f, 1.0f);
    private static final Vector3f PURPLE = new Vector3f(0.78f, 0.5f, 1.0f);
    private static final Vector3f ORANGE = new Vector3f(1.0f, 0.66f, 0.25f);
    private static final Vector3f RED = new Vector3f(1.0f, 0.3f, 0.3f);
    private static final Vector3f GOLD = new Vector3f(1.0f, 0.85f, 0.3f);

    /**
     * The machine kind chooses the particles, decides whether a ticker is attached, is passed to
     * every hook and gives the id shown in error logs.
     */
    private final MachineType type;
    /**
     * Returned for every state whatever the facing, so the outline does not turn with the block.
     */
    private final VoxelShape shape;

    public MachineBlock(MachineType type, VoxelShape shape, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
        this.shape = shape;
        // Every new block starts facing NORTH and unlit until placement chooses a facing.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(LIT, false));
    }

    /** Qué máquina es: de ella sale toda la lógica. */
    public MachineType type() {
        return type;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or setting them in the constructor and at
        // placement would fail.
        builder.m_61104_(FACING, LIT);
    }

    @Nullable
    @Override
    // Hacia el jugador: una consola se mira de frente.
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // El permiso es del servidor: el cliente no decide si se puede poner
        // o no. Si se niega, el bloque simplemente no se pone.
        if (ctx.m_43725_() instanceof ServerLevel level) {
            // Without a server player as placer there is nobody to check, so placement is refused.
            if (!(ctx.m_43723_() instanceof ServerPlayer player)) {
                return null;
            }
            boolean allowed;
            try {
                allowed = MachineHooks.placement.canPlace(player, level, ctx.m_8083_(), type);
            } catch (RuntimeException crash) {
                // A hook that throws counts as a denial: the error is logged with type id and
                // position, and the block is not placed.
                EvsaTec.LOGGER.error("[DB Galaxy] Maquina {} al ponerla en {}: {}",
                        type.id(), ctx.m_8083_(), crash.toString());
                allowed = false;
            }
            if (!allowed) {
                return null;
            }
        }
        // Only a server level runs the permission check; a client level skips straight here and
        // gets the facing derived from the context.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Super runs first. The placed hook fires only on the server, only for a server player,
        // and only if the entity at pos is a machine entity.
        super.m_6402_(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel serverLevel) || !(placer instanceof ServerPlayer player)) {
            return;
        }
        if (level.m_7702_(pos) instanceof MachineBlockEntity be) {
            try {
                MachineHooks.placed.placed(player, serverLevel, pos, type, be);
            } catch (RuntimeException crash) {
                // The error is logged and swallowed; the block stays placed.
                EvsaTec.LOGGER.error("[DB Galaxy] Maquina {} puesta en {}: {}",
                        type.id(), pos, crash.toString());
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only the main hand is handled, so a single click cannot reach the use hook twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // The hook runs only on the server with a machine entity present; a client falls through
        // to the same return.
        if (level instanceof ServerLevel serverLevel
                && player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof MachineBlockEntity be) {
            try {
                MachineHooks.use.use(serverPlayer, serverLevel, pos, type, be);
            } catch (RuntimeException crash) {
                EvsaTec.LOGGER.error("[DB Galaxy] Maquina {} en {} (usar): {}",
                        type.id(), pos, crash.toString());
            }
        }
        // The result depends only on the side flag, never on what the hook did or whether it
        // threw.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState,
                       boolean movedByPiston) {
        // Solo al desaparecer el bloque, no cada cambio de estado.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel) {
            try {
                // Fires once, when the block becomes a different block, and before the superclass
                // handling. Facing or lit changes skip it.
                MachineHooks.removed.removed(serverLevel, pos, type);
            } catch (RuntimeException crash) {
                EvsaTec.LOGGER.error("[DB Galaxy] Maquina {} quitada en {}: {}",
                        type.id(), pos, crash.toString());
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // El taller encendido se apaga solo en el tick programado.
        if (type == MachineType.WORKSHOP && state.m_61143_(LIT)) {
            // Reached through a scheduled tick. Only a lit workshop reacts, by switching itself
            // off; any other type or an unlit state is left untouched.
            level.m_7731_(pos, state.m_61124_(LIT, false), 3);
        }
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Every machine block gets an entity, ticking or not, so the placed and use hooks find one
        // at the position.
        return new MachineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                BlockEntityType<T> blockEntityType) {
        // Solo en servidor y para los tipos que hacen tick.
        if (!level.f_46443_ && type.ticks()) {
            // No ticker on the client, and none for a type whose ticks() is false.
            return ticker(blockEntityType, MachineBlocks.MACHINE_BE.get());
        }
        return null;
    }

    @Nullable
    private static <T extends BlockEntity> BlockEntityTicker<T> ticker(BlockEntityType<T> given,
                                                                      BlockEntityType<MachineBlockEntity> expected) {
        // Identity check against the registered machine entity type; any other requested type gets
        // no ticker.
        if (given != expected) {
            return null;
        }
        BlockEntityTicker<MachineBlockEntity> t =
                (level, pos, s, be) -> MachineBlockEntity.serverTick(level, pos, s, be);
        // Seguro: ya se comprobó que el tipo pedido es el de las máquinas.
        @SuppressWarnings("unchecked")
        BlockEntityTicker<T> cast = (BlockEntityTicker<T>) (BlockEntityTicker<?>) t;
        return cast;
    }

    @SuppressWarnings("deprecation")
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shape;
    }

    @SuppressWarnings("deprecation")
    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation maps only the facing; the lit flag is kept.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @SuppressWarnings("deprecation")
    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror turns the current facing into a rotation, which is then applied to the whole
        // state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Partículas de ambiente según el tipo. Apagada no hay.
        if (!state.m_61143_(LIT)) {
            // An unlit machine emits nothing, whatever its type.
            return;
        }
        // x and z are shifted half a block to the centre but y is not, so every case below offsets
        // from the centre of the bottom face.
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_();
        double z = pos.m_123343_() + 0.5;
        // Each case rolls its own chances per call, so on average a robot pad gives 0.7 dust and
        // 0.15 extra particles each time.
        switch (type) {
            case ROBOT_PAD -> {
                if (random.m_188501_() < 0.7f) {
                    // Random angle for a point on a circle of radius 0.45 round the centre. An
                    // angle of π/2 gives offsets of 0 on x and 0.45 on z, 0.3 above the base,
                    // drifting upward.
                    double a = random.m_188500_() * Math.PI * 2.0;
                    level.m_7106_(new DustParticleOptions(CYAN, 0.8f), x + Math.cos(a) * 0.45,
                            y + 0.3, z + Math.sin(a) * 0.45, 0, 0.04, 0);
                }
                if (random.m_188501_() < 0.15f) {
                    level.m_7106_(ParticleTypes.f_175830_, x, y + 0.35, z, 0, 0.05, 0);
                }
            }
            case GRAVITY_CHAMBER -> {
                // Two purple dusts per call, spread well beyond the block and falling at 0.15.
                for (int i = 0; i < 2; i++) {
                    // Centred draw scaled by 3: a draw of 0.9 gives an x offset of 1.2, and a draw
                    // of 0.1 gives −1.2.
                    double ox = (random.m_188500_() - 0.5) * 3.0;
                    double oz = (random.m_188500_() - 0.5) * 3.0;
                    level.m_7106_(new DustParticleOptions(PURPLE, 1.0f), x + ox,
                            y + 1.2 + random.m_188500_() * 2.0, z + oz, 0, -0.15, 0);
                }
                if (random.m_188501_() < 0.2f) {
                    // In about one call in five, a second particle appears just above the top
                    // face, sinking slowly.
                    level.m_7106_(ParticleTypes.f_123789_, x, y + 1.05, z, 0, -0.02, 0);
                }
            }
            case EXTRACTOR -> {
                // Emitted when the draw is below 0.5, near the top face and within 0.15 of the
                // centre, rising slowly.
                if (random.m_188501_() < 0.5f) {
                    level.m_7106_(ParticleTypes.f_123762_, x + (random.m_188500_() - 0.5) * 0.3,
                            y + 1.05, z + (random.m_188500_() - 0.5) * 0.3, 0, 0.03, 0);
                }
                if (random.m_188501_() < 0.25f) {
                    // Orange dust at mid height with no motion, in about a quarter of calls.
                    level.m_7106_(new DustParticleOptions(ORANGE, 0.7f), x, y + 0.45, z, 0, 0, 0);
                }
            }
            case COMBAT_SPAWNER -> {
                if (random.m_188501_() < 0.6f) {
                    // Red dust scattered within a 0.6 box that starts 0.2 above the base,
                    // stationary.
                    level.m_7106_(new DustParticleOptions(RED, 0.9f),
                            x + (random.m_188500_() - 0.5) * 0.6, y + 0.2 + random.m_188500_() * 0.6,
                            z + (random.m_188500_() - 0.5) * 0.6, 0, 0, 0);
                }
                if (random.m_188501_() < 0.2f) {
                    level.m_7106_(ParticleTypes.f_123744_, x, y + 0.5, z, 0, 0.01, 0);
                }
            }
            case WORKSHOP -> {
                // Rises from just below the top face, spread up to 0.3 from the centre on x and z.
                if (random.m_188501_() < 0.6f) {
                    level.m_7106_(ParticleTypes.f_175830_, x + (random.m_188500_() - 0.5) * 0.6,
                            y + 0.95, z + (random.m_188500_() - 0.5) * 0.6, 0, 0.06, 0);
                }
            }
            case KI_TURRET -> {
                // Pocas partículas y doradas.
                if (random.m_188501_() < 0.3f) {
                    // Gold dust near the top, spread up to 0.25 from the centre, drifting up at
                    // 0.02.
                    level.m_7106_(new DustParticleOptions(GOLD, 0.6f),
                            x + (random.m_188500_() - 0.5) * 0.5, y + 0.9,
                            z + (random.m_188500_() - 0.5) * 0.5, 0, 0.02, 0);
                }
            }
        }
    }
}
