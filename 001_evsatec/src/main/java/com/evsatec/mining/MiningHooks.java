package com.evsatec.mining;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Replaceable hooks from the mining module to other code. */
public final class MiningHooks {
    private MiningHooks() {}

    @FunctionalInterface
    public interface Harvest {
        void onHarvest(ServerPlayer player, BlockPos pos, BlockState state, ItemStack tool);
    }

    /**
     * The default does nothing; assign a replacement to react to harvests. volatile makes a
     * swapped hook visible to threads that read it later.
     */
    public static volatile Harvest harvest = (player, pos, state, tool) -> {};

    @FunctionalInterface
    public interface Removed {
        void onRemoved(ServerLevel level, BlockPos pos, BlockState oldState);
    }

    @FunctionalInterface
    public interface Placed {
        void onPlaced(ServerLevel level, BlockPos pos, BlockState state);
    }

    /** Block removal and placement hooks. No-ops by default. */
    public static volatile Removed removed = (level, pos, state) -> {};
    public static volatile Placed placed = (level, pos, state) -> {};

    /** Supplies the local player's UUID; null by default. */
    public static volatile Supplier<UUID> localPlayer = () -> null;
}
