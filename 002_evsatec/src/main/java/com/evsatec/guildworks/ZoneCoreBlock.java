/*
 * Core block of a work post. Its FACING and LIT state choose the particles it shows. A main-hand
 * click on the server is handed to GuildWorksHooks.zoneClick with the CORE role, and each placed
 * core gets a GwDisplayBlockEntity. The particle tint is computed once from the ZoneType color in
 * the constructor and reused by every animation call. LIT is only read here; nothing in this class
 * sets it to true.
 */
package com.evsatec.guildworks;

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
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * El NÚCLEO de un puesto. Apagado = puesto parado; encendido (LIT) =
 * tarea en curso.
 */
public class ZoneCoreBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    /** Forma del núcleo. */
    private static final VoxelShape SHAPE = Block.m_49796_(1, 0, 1, 15, 16, 15);

    /**
     * Fixed for each block instance; it drives the error log text, the dust tint and the spark
     * switch.
     */
    private final ZoneType type;
    private final Vector3f dust;

    public ZoneCoreBlock(ZoneType type, BlockBehaviour.Properties props) {
        super(props);
        this.type = type;
        int c = type.color();
        // Drops the alpha byte and scales each RGB byte to 0..1; for MINE's 0xFFB98BFF that gives
        // roughly (0.725, 0.545, 1.0).
        this.dust = new Vector3f(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f,
                (c & 0xFF) / 255f);
        // The default state faces SOUTH and is unlit, the same SOUTH that ZoneLayout.towardPlayer
        // falls back to.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH).m_61124_(LIT, false));
    }

    public ZoneType type() {
        return type;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // Both properties must be registered here, otherwise setting them on the default state in
        // the constructor would fail.
        b.m_61104_(FACING, LIT);
    }

    @Override public InteractionResult m_6227_(BlockState s, Level lv, BlockPos pos, Player p,
            InteractionHand h, BlockHitResult hit) {
        // solo la mano principal; la lógica del clic vive en el hook del servidor
        if (h != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The hook runs only with a server-side level and player; any other call just returns the
        // result below.
        if (lv instanceof ServerLevel sl && p instanceof ServerPlayer sp) {
            try {
                // The core always reports the CORE role, so the shared hook can tell it apart from
                // crate or node clicks, which carry their own roles.
                GuildWorksHooks.zoneClick.click(sp, sl, pos, ZoneLayout.Role.CORE);
            } catch (RuntimeException e) { // se registra y se sigue
                // Catching here keeps a failing hook from escaping the click; the log line names
                // the post type id and the position.
                EvsaTec.LOGGER.error(
                        "[DB Galaxy] Puesto {} en {}: {}", type.id(), pos, e.toString());
            }
        }
        // Reached both after a normal hook run and after a logged failure, so the player sees the
        // same outcome either way.
        return InteractionResult.m_19078_(lv.f_46443_);
    }

    @Override public BlockEntity m_142194_(
            BlockPos pos, BlockState state) {
        return new GwDisplayBlockEntity(pos, state);
    }

    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter lv,
            BlockPos pos, CollisionContext ctx) {
        // One shape for every state: inset one sixteenth on each side, full height, unaffected by
        // FACING or LIT.
        return SHAPE;
    }

    @Override
    public BlockState m_6843_(BlockState s, Rotation r) {
        // Only FACING turns with the structure; LIT is carried over unchanged.
        return s.m_61124_(FACING, r.m_55954_(s.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState s, Mirror m) {
        return s.m_60717_(m.m_54846_(s.m_61143_(FACING)));
    }

    /** Encendido: halo a ras del suelo + chispa por tipo; apagado: polvo
     *  tenue ocasional. */
    @Override
    public void m_214162_(BlockState s, Level lv, BlockPos pos, RandomSource r) {
        // Anchor just above the centre of the top face.
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 1.05;
        double z = pos.m_123343_() + 0.5;
        // Unlit cores emit a faint puff only when the random draw is below 0.08, then stop.
        if (!s.m_61143_(LIT)) {
            if (r.m_188501_() < 0.08f) {
                lv.m_7106_(new DustParticleOptions(dust, 0.6f), x, y, z, 0, 0.02, 0);
            }
            return;
        }
        // activo: anillo a nivel del suelo (el halo del puesto)
        double a = r.m_188500_() * Math.PI * 2;
        lv.m_7106_(new DustParticleOptions(dust, 0.9f),
                x + Math.cos(a) * 0.55, pos.m_123342_() + 0.2, z + Math.sin(a) * 0.55,
                0, 0.05, 0);
        // chispa por tipo
        if (r.m_188501_() < 0.2f) {
            // Each of the five types has a branch, so every lit core can spark; a new ZoneType
            // would get no spark here.
            switch (type) {
                case MINE -> lv.m_7106_(ParticleTypes.f_123797_, x, y, z, 0, 0.08, 0);
                case EXTRACTION -> lv.m_7106_(ParticleTypes.f_175830_, x, y, z, 0, 0.05, 0);
                // (draw - 0.5) * 4 spreads the farm spark from -2 to +2 blocks in x and z,
                // matching the 5×5 footprint with HALF = 2.
                case FARM -> lv.m_7106_(ParticleTypes.f_123748_, x
                        + (r.m_188500_() - 0.5) * 4, pos.m_123342_() + 0.3,
                        z + (r.m_188500_() - 0.5) * 4, 0, 0, 0);
                case FISHERY -> lv.m_7106_(ParticleTypes.f_123772_, x, y, z, 0, 0.02, 0);
                // Guard sparks start 0.2 higher than the others.
                case GUARD -> lv.m_7106_(ParticleTypes.f_123810_, x, y + 0.2, z, 0, 0.04, 0);
            }
        }
    }
}
