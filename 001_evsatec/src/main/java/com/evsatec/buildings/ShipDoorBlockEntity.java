/*
 * Drives a four-by-four sliding door from its master block. On the server, each third tick, it
 * looks for living entities around the doorway and keeps a hold countdown. When the wanted state
 * differs from the OPEN property, it rewrites OPEN on the panel and plays an open or close sound.
 * A LOCKED master keeps the panel shut and may play a denial sound to nearby players. On the
 * client, the state's passability drives an open fraction that rendering interpolates between
 * ticks.
 */
package com.evsatec.buildings;

import com.evsatec.sound.GalaxySounds;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Controller of the 4x4 sliding door: opens all its panels while a living entity is near, closes them
 * after a short hold, and plays a denial sound to players at a locked door. The proximity check only
 * runs every third tick.
 */
public class ShipDoorBlockEntity extends BlockEntity {
    /**
     * Paired with the decrement of 3 per run, 18 gives six empty checks (15, 12, 9, 6, 3, 0)
     * before the door closes, about 18 ticks after an entity was last seen.
     */
    private static final int HOLD_TICKS = 18;
    /**
     * Client-side animation value from 0 (shut) to 1 (open); prevOpen keeps the previous tick's
     * value for interpolation.
     */
    private float open;
    private float prevOpen;
    private int hold;
    /**
     * Game time of the last denial sound; it starts at 0, so the first denial needs the game time
     * to exceed 50.
     */
    private long lastDenied;

    public ShipDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ShipFixtures.DOOR_BE.get(), pos, state);
    }

    public static Direction along(BlockState s) {
        // Only X maps to EAST; any other axis maps to SOUTH. The panel always extends in the
        // positive direction, so the master sits at its minimum corner.
        return s.m_61143_(ShipFixtures.SlidingDoor.AXIS) == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
    }

    /** The doorway this master anchors (4 along the axis, 1 deep, 4 tall). */
    public static AABB doorway(BlockPos pos, BlockState s) {
        boolean x = along(s) == Direction.EAST;
        return new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + (x ? 4 : 1),
                pos.m_123342_() + 4, pos.m_123343_() + (x ? 1 : 4));
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ShipDoorBlockEntity be) {
        // Adding a position-derived value staggers doors across ticks. Only a sum divisible by 3
        // passes, so each door runs one tick in three, even when the remainder is negative.
        if ((level.m_46467_() + pos.m_121878_()) % 3 != 0) {
            return;
        }
        boolean xAxis = along(state) == Direction.EAST;
        AABB door = doorway(pos, state);
        AABB area = xAxis ? door.m_82377_(0.4, 0.1, 2.75) : door.m_82377_(2.75, 0.1, 0.4);
        List<LivingEntity> near = level.m_6443_(LivingEntity.class, area, e -> e.m_6084_() && !e.m_5833_());
        boolean locked = state.m_61143_(ShipFixtures.SlidingDoor.LOCKED);
        if (locked) {
            // A locked door found open is closed silently.
            if (state.m_61143_(ShipFixtures.SlidingDoor.OPEN)) {
                setAll(level, pos, state, false);
            }
            // a non-spectator player at the threshold gets a denial sound. Tight band so it fires at the
            // door face, at most once every 50 ticks.
            AABB close = xAxis ? door.m_82377_(0.2, 0.1, 1.6) : door.m_82377_(1.6, 0.1, 0.2);
            long now = level.m_46467_();
            if (now - be.lastDenied > 50 && !level.m_6443_(Player.class, close, p -> !p.m_5833_()).isEmpty()) {
                be.lastDenied = now;
                level.m_6263_(null, door.m_82399_().f_82479_, door.m_82399_().f_82480_, door.m_82399_().f_82481_,
                        GalaxySounds.SHIP_DOOR_LOCKED.get(), SoundSource.BLOCKS, 0.6F, 1F);
            }
            return;
        }
        if (!near.isEmpty()) {
            be.hold = HOLD_TICKS;
        } else if (be.hold > 0) {
            // Steps by 3 because this code runs every third tick. 18 is a multiple of 3, so hold
            // lands exactly on 0.
            be.hold -= 3;
        }
        boolean want = be.hold > 0;
        // Acting only on a change avoids repeated block writes and sounds. The pitch varies
        // randomly between 0.95 and 1.05.
        if (want != state.m_61143_(ShipFixtures.SlidingDoor.OPEN)) {
            setAll(level, pos, state, want);
            level.m_6263_(null, door.m_82399_().f_82479_, door.m_82399_().f_82480_, door.m_82399_().f_82481_,
                    (want ? GalaxySounds.SHIP_DOOR_OPEN : GalaxySounds.SHIP_DOOR_CLOSE).get(), SoundSource.BLOCKS,
                    0.75F, 0.95F + level.f_46441_.m_188501_() * 0.1F);
        }
    }

    /** Flips OPEN on every door block of the 4 along × 4 tall panel. */
    private static void setAll(Level level, BlockPos pos, BlockState master, boolean open) {
        Direction d = along(master);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // i walks along the axis, one block at a time on x or z; j climbs four blocks up.
                m.m_122178_(pos.m_123341_() + d.m_122429_() * i, pos.m_123342_() + j, pos.m_123343_() + d.m_122431_() * i);
                BlockState s = level.m_8055_(m);
                // Positions that are not door blocks, or already match, are skipped, so a partly
                // missing panel still updates.
                if (s.m_60713_(ShipFixtures.DOOR.get()) && s.m_61143_(ShipFixtures.SlidingDoor.OPEN) != open) {
                    level.m_7731_(m, s.m_61124_(ShipFixtures.SlidingDoor.OPEN, open), 2);
                }
            }
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, ShipDoorBlockEntity be) {
        be.prevOpen = be.open;
        float target = ShipFixtures.SlidingDoor.passable(state) ? 1F : 0F;
        // Opening moves 0.14 per tick and reaches 1 on the eighth tick. Closing moves 0.11 and
        // reaches 0 on the tenth. Both clamp at the target.
        if (target > be.open) {
            be.open = Math.min(target, be.open + 0.14F);
        } else if (target < be.open) {
            be.open = Math.max(target, be.open - 0.11F);
        }
    }

    public float openness(float partialTick) {
        // Blends the previous and current values by partialTick, clamped to 0–1.
        return Mth.m_14036_(Mth.m_14179_(partialTick, prevOpen, open), 0F, 1F);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The render box reaches beyond the doorway.
        return doorway(m_58899_(), m_58900_()).m_82377_(2.5, 0.5, 2.5);
    }
}
