package com.evsatec.machines;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The seams where other systems plug into the machines. Each hook has a no-op default, so the
 * base machines work on their own and other systems are wired in by assigning these fields,
 * without the machine base depending on them directly.
 *
 * <p>Assign hooks once during mod setup (before gameplay).
 */
public final class MachineHooks {

    /** A player trying to place a machine block; return false to deny. */
    @FunctionalInterface
    public interface Placement {
        boolean canPlace(ServerPlayer player, ServerLevel level, BlockPos pos, MachineType type);
    }

    /** A machine was just placed and its block entity created. */
    @FunctionalInterface
    public interface Placed {
        void placed(ServerPlayer player, ServerLevel level, BlockPos pos, MachineType type, MachineBlockEntity be);
    }

    /** A player right-clicked a machine. */
    @FunctionalInterface
    public interface Use {
        void use(ServerPlayer player, ServerLevel level, BlockPos pos, MachineType type, MachineBlockEntity be);
    }

    /** A machine block was broken. */
    @FunctionalInterface
    public interface Removed {
        void removed(ServerLevel level, BlockPos pos, MachineType type);
    }

    /** A machine's chunk is unloading. */
    @FunctionalInterface
    public interface Unloaded {
        void unloaded(ServerLevel level, BlockPos pos, MachineType type);
    }

    /** A machine's periodic server tick, delivered on its own per-type beat. */
    @FunctionalInterface
    public interface Tick {
        void tick(ServerLevel level, BlockPos pos, BlockState state, MachineBlockEntity be);
    }

    /** May the player place a machine here? Default: yes. */
    public static volatile Placement placement = (p, l, pos, t) -> true;

    /** A machine was placed. Default: no-op. */
    public static volatile Placed placed = (p, l, pos, t, be) -> {};

    /** A player used a machine. Default: no-op. */
    public static volatile Use use = (p, l, pos, t, be) -> {};

    /** A machine block was removed. Default: no-op. */
    public static volatile Removed removed = (l, pos, t) -> {};

    /** A machine's chunk is unloading. Default: no-op. */
    public static volatile Unloaded unloaded = (l, pos, t) -> {};

    /** Per-tick machine logic. Default: no-op. */
    public static volatile Tick tick = (l, pos, state, be) -> {};

    /**
     * Per-type tick interval in game ticks, indexed by {@link MachineType#ordinal()}: every machine
     * runs each 20 ticks except the ki turret, which runs each 15.
     */
    private static final int[] INTERVALS = { 20, 20, 20, 20, 20, 15 };

    private MachineHooks() {}

    /** Game ticks between {@code type}'s machine ticks. */
    public static int interval(MachineType type) {
        // A null type throws NullPointerException.
        return INTERVALS[type.ordinal()];
    }

    /** Re-tune a machine's beat at runtime. Clamped to [1, 1200] ticks. */
    public static void setInterval(MachineType type, int ticks) {
        // Out-of-range values clamp rather than fail: 0 becomes 1 and 5000 becomes 1200, which is
        // one minute at 20 ticks per second.
        INTERVALS[type.ordinal()] = Math.max(1, Math.min(1200, ticks));
    }
}
