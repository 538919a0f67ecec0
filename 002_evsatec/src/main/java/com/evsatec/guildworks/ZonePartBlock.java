/*
 * Generic post piece whose behaviour depends only on the Role passed at construction. The role
 * picks the outline shape, decides whether a main-hand click is forwarded to the shared
 * GuildWorksHooks.zoneClick hook, and selects the ambient particles. Only FACING is stored in the
 * block state, and it follows rotation and mirroring the same way as on the core block. Crate and
 * resource-node clicks reach the same hook as core clicks but carry the piece's own role.
 */
package com.evsatec.guildworks;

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
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Una pieza genérica del puesto: caja, lámpara, suelo, agua, muelle,
 * vetas, tocón, roca, cristal... identificada por su rol.
 */
public class ZonePartBlock extends Block {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * Outlines in sixteenths of a block, all resting on the floor: crates rise 13, veins 12, rocks
     * 10, stumps 9; the lamp is a 5-wide post centred on the block.
     */
    private static final VoxelShape SHAPE_CRATE = Block.m_49796_(1, 0, 1, 15, 13, 15);
    private static final VoxelShape SHAPE_LAMP = Block.m_49796_(5.5, 0, 5.5, 10.5, 16, 10.5);
    private static final VoxelShape SHAPE_VEIN = Block.m_49796_(1, 0, 1, 15, 12, 15);
    private static final VoxelShape SHAPE_VEIN_CRYSTAL = Block.m_49796_(1, 0, 1, 15, 16, 15);
    private static final VoxelShape SHAPE_STUMP = Block.m_49796_(2, 0, 2, 14, 9, 14);
    private static final VoxelShape SHAPE_ROCK = Block.m_49796_(1, 0, 1, 15, 10, 15);
    private static final VoxelShape SHAPE_KI_CRYSTAL = Block.m_49796_(3, 0, 3, 13, 15, 13);

    /**
     * Fixed for each block instance; every override below switches on it.
     */
    private final ZoneLayout.Role role;

    public ZonePartBlock(ZoneLayout.Role role, BlockBehaviour.Properties props) {
        super(props);
        this.role = role;
        // Default facing SOUTH, as on the core block.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
    }

    public ZoneLayout.Role role() {
        return role;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // FACING must be registered here for the default state set in the constructor to be valid.
        b.m_61104_(FACING);
    }

    @Override public InteractionResult m_6227_(BlockState s, Level lv, BlockPos pos, Player p,
            InteractionHand h, BlockHitResult hit) {
        // solo la caja y los nodos responden al clic
        if (h != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // node() is true for VEIN_COAL and every constant declared after it, so a role appended to
        // the end of Role becomes clickable automatically; lamps and ground pieces return PASS.
        if (role != ZoneLayout.Role.CRATE && !role.node()) return InteractionResult.PASS;
        // Server side only; other calls go straight to the result below.
        if (lv instanceof ServerLevel sl && p instanceof ServerPlayer sp) {
            try {
                // Passes this piece's role so the hook can tell the crate from each kind of node.
                GuildWorksHooks.zoneClick.click(sp, sl, pos, role);
            } catch (RuntimeException e) { // se registra y se sigue
                // A failure is logged with role and position, and the click still completes.
                EvsaTec.LOGGER.error(
                        "[DB Galaxy] Pieza de puesto {} en {}: {}", role, pos, e.toString());
            }
        }
        return InteractionResult.m_19078_(lv.f_46443_);
    }

    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter lv,
            BlockPos pos, CollisionContext ctx) {
        // VEIN_CRYSTAL is taller than the other veins (16 against 12).
        return switch (role) {
            case CRATE -> SHAPE_CRATE;
            case LAMP -> SHAPE_LAMP;
            case VEIN_COAL, VEIN_IRON, VEIN_GOLD -> SHAPE_VEIN;
            case VEIN_CRYSTAL -> SHAPE_VEIN_CRYSTAL;
            case STUMP -> SHAPE_STUMP;
            case ROCK -> SHAPE_ROCK;
            case KI_CRYSTAL -> SHAPE_KI_CRYSTAL;
            // Covers CORE and the ground roles FLOOR, SOIL, WATER and DOCK.
            default -> Shapes.m_83144_(); // bloque completo
        };
    }

    @Override
    public BlockState m_6843_(BlockState s, Rotation r) {
        return s.m_61124_(FACING, r.m_55954_(s.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState s, Mirror m) {
        return s.m_60717_(m.m_54846_(s.m_61143_(FACING)));
    }

    /** Solo la lámpara y los cristales sueltan partículas. */
    @Override
    public void m_214162_(BlockState s, Level lv, BlockPos pos, RandomSource r) {
        // Horizontal centre of the block; the height is set in each branch.
        double x = pos.m_123341_() + 0.5;
        double z = pos.m_123343_() + 0.5;
        switch (role) {
            case LAMP -> {
                // Lamps emit only when the draw is below 0.1, just above the top face with a slow
                // upward drift.
                if (r.m_188501_() < 0.1f) {
                    lv.m_7106_(ParticleTypes.f_123810_, x, pos.m_123342_() + 1.05, z, 0, 0.01, 0);
                }
            }
            case VEIN_CRYSTAL, KI_CRYSTAL -> {
                if (r.m_188501_() < 0.25f) {
                    // Offsets of (draw - 0.5) * 0.6 keep particles within ±0.3 of the centre, at
                    // heights 0.4 to 1.0 above the base.
                    lv.m_7106_(ParticleTypes.f_175830_,
                            x + (r.m_188500_() - 0.5) * 0.6,
                            pos.m_123342_() + 0.4 + r.m_188500_() * 0.6,
                            z + (r.m_188500_() - 0.5) * 0.6, 0, 0.02, 0);
                }
            }
            // Every other role stays silent.
            default -> { }
        }
    }
}
