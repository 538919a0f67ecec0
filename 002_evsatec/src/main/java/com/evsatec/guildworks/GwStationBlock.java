/*
 * Implements one block class for three station kinds, chosen by a Kind fixed at construction, with
 * each state carrying FACING and LIT. On the server, placement asks the placeCheck hook and is
 * refused by returning null. Main-hand clicks go to terminalClick for the terminal or stationClick
 * for the others, and a change to a different block goes to the removed hook; hook errors are
 * logged. Kinds with tier >= 0 get an animated GwStationBlockEntity, while the terminal gets a
 * GwDisplayBlockEntity and a model render shape. A per-kind effects method adds particles and
 * sounds, with the fire effects of the campfire and oven only while LIT.
 */
package com.evsatec.guildworks;

import com.evsatec.EvsaTec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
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

/** Bloques de puesto del gremio: fogata (tier 0), horno (tier 1) y terminal de patrulla
 *  (tier -1). Los de tier >= 0 llevan un BlockEntity animado con GeckoLib. La colocación
 *  la valida {@code GuildWorksHooks.placeCheck}. */
public class GwStationBlock extends Block implements EntityBlock {

    /**
     * Shared with GwStationBlockEntity, which reads LIT to choose between its idle and cook
     * animations.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    /** Tipo de puesto: id, tier (-1 = sin animación GeckoLib) y forma. */
    public enum Kind {
        /**
         * Tier is used only by its sign here: 0 or more selects the animated block entity and
         * render shape, and -1 selects the plain ones. The box is the block's shape in every
         * state.
         */
        CAMPFIRE("guild_campfire", 0, Block.m_49796_(0, 0, 0, 16, 7, 16)),
        OVEN("galactic_oven", 1, Block.m_49796_(0.5, 0, 0.5, 15.5, 14, 15.5)),
        TERMINAL("patrol_terminal", -1, Block.m_49796_(2, 0, 2, 14, 16, 14));

        private final String id;
        private final int tier;
        private final VoxelShape shape;

        Kind(String id, int tier, VoxelShape shape) {
            this.id = id;
            this.tier = tier;
            this.shape = shape;
        }

        public String id() {
            return id;
        }

        public int tier() {
            return tier;
        }
    }

    /**
     * Fixed for the block's lifetime; its id keys the hooks, the log messages and the animations.
     */
    private final Kind kind;

    public GwStationBlock(Kind kind, BlockBehaviour.Properties props) {
        super(props);
        this.kind = kind;
        // The default state faces north and is unlit, which is what placement starts from.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(LIT, false));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // Both properties must be declared here, or the states built in the constructor and
        // placement could not carry them.
        b.m_61104_(FACING, LIT);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Only a server placement is checked; elsewhere the state is returned without asking the
        // hook.
        if (ctx.m_43725_() instanceof ServerLevel sl) {
            // On the server a placement without a ServerPlayer, for example by a non-player, is
            // refused outright.
            if (!(ctx.m_43723_() instanceof ServerPlayer sp)) return null;
            boolean ok;
            try {
                ok = GuildWorksHooks.placeCheck.canPlace(sp, sl, ctx.m_8083_(), kind.id);
            } catch (RuntimeException ex) {
                EvsaTec.LOGGER.error("[DB Galaxy] {} al ponerlo en {}: {}", kind.id, ctx.m_8083_(), ex.toString());
                // A failing check is logged with the position and treated as a refusal.
                ok = false;
            }
            // Returning null places nothing.
            if (!ok) return null;
        }
        // An accepted placement is unlit and takes FACING from the placing context's direction.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only main-hand interactions reach the hooks; the off-hand call returns PASS first.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            try {
                // The terminal has its own click hook, and the campfire and oven share the station
                // hook.
                if (kind == Kind.TERMINAL) GuildWorksHooks.terminalClick.click(sp, sl, pos);
                else GuildWorksHooks.stationClick.click(sp, sl, pos);
            } catch (RuntimeException ex) {
                EvsaTec.LOGGER.error("[DB Galaxy] {} en {} (usar): {}", kind.id, pos, ex.toString());
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Fires only when the new state belongs to a different block, so a FACING or LIT change on
        // the same block is not a removal.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel sl) {
            try {
                GuildWorksHooks.removed.removed(sl, pos, kind.id);
            } catch (RuntimeException ex) {
                EvsaTec.LOGGER.error("[DB Galaxy] {} quitado en {}: {}", kind.id, pos, ex.toString());
            }
        }
        // Super always runs after the hook, even when the hook throws.
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The campfire and oven (tier 0 and 1) get the GeckoLib entity, and the terminal (tier -1)
        // gets the display entity.
        return kind.tier() >= 0 ? new GwStationBlockEntity(pos, state) : new GwDisplayBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Kept in step with the block entity choice above so that only the animated kinds use the
        // animated render shape.
        return kind.tier() >= 0 ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The same box is used for every state, so FACING and LIT do not change the shape.
        return kind.shape;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Only FACING is rotated; LIT keeps its value.
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Only FACING is mirrored; LIT keeps its value.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    // ------------------------------------------------------------------ partículas client-side

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource rng) {
        // x and z point at the block's centre; each kind offsets its effects from here.
        double x = pos.m_123341_() + 0.5, z = pos.m_123343_() + 0.5;
        switch (kind) {
            case CAMPFIRE -> {
                // There is a 30% chance per call; the x and z jitter is (r - 0.5) * 0.3, which
                // stays within ±0.15 of the centre when r lies in [0,1).
                if (rng.m_188501_() < 0.3f)
                    level.m_7106_(ParticleTypes.f_123777_, x + (rng.m_188500_() - 0.5) * 0.3, pos.m_123342_() + 0.5,
                            z + (rng.m_188500_() - 0.5) * 0.3, 0, 0.06, 0);
                if (state.m_61143_(LIT)) {
                    if (rng.m_188501_() < 0.5f)
                        level.m_7106_(ParticleTypes.f_123744_, x + (rng.m_188500_() - 0.5) * 0.5, pos.m_123342_() + 0.45,
                                z + (rng.m_188500_() - 0.5) * 0.5, 0, 0.01, 0);
                    // The sound plays only when the random draw bounded by 12 returns 0.
                    if (rng.m_188503_(12) == 0)
                        level.m_7785_(x, pos.m_123342_() + 0.5, z, SoundEvents.f_11784_,
                                SoundSource.BLOCKS, 0.6f, 1f, false);
                }
            }
            case OVEN -> {
                if (state.m_61143_(LIT)) {
                    Direction f = state.m_61143_(FACING);
                    // Shifts the point 0.52 along FACING's x and z steps, just past the 0.5
                    // half-block edge on the facing side.
                    double fx = x + f.m_122429_() * 0.52, fz = z + f.m_122431_() * 0.52;
                    level.m_7106_(ParticleTypes.f_123762_, fx, pos.m_123342_() + 0.4, fz, 0, 0.02, 0);
                    if (rng.m_188501_() < 0.3f)
                        level.m_7106_(ParticleTypes.f_175834_, fx, pos.m_123342_() + 0.3, fz, 0, 0, 0);
                    if (rng.m_188503_(20) == 0)
                        level.m_7785_(x, pos.m_123342_(), z, SoundEvents.f_11907_,
                                SoundSource.BLOCKS, 0.7f, 1.2f, false);
                }
            }
            case TERMINAL -> {
                // The terminal's particle does not depend on LIT; it has a 10% chance per call and
                // appears 1.1 above the block's base.
                if (rng.m_188501_() < 0.1f)
                    level.m_7106_(ParticleTypes.f_175830_, x, pos.m_123342_() + 1.1, z, 0, 0.02, 0);
            }
        }
    }
}
