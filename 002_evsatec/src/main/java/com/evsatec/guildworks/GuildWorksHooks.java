package com.evsatec.guildworks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
* Indirection seam between the Guild Works blocks/items and the gameplay
* systems. The systems register their handlers here; until a handler is
* replaced the default is a no-op or a permissive/fixed answer. Nothing in
* here stores world state.
*/
public final class GuildWorksHooks {

    /**
     * Holds only static handler slots, so it is never instantiated.
     */
    private GuildWorksHooks() {
    }

    // --- Survey kit ---

    @FunctionalInterface
    public interface KitUse {
        /**
         * The kit stack is passed through so the handler can read or change it; the default
         * ignores every argument.
         */
        void use(ServerPlayer player, ServerLevel level, BlockPos pos, Direction face, ZoneType type, ItemStack kit);
    }

    /**
     * Every slot is volatile so a handler assigned on one thread is seen by threads that read it
     * later without extra locking.
     */
    public static volatile KitUse kitUse = (p, l, pos, f, t, k) -> { };

    // --- Zone clicks ---

    @FunctionalInterface
    public interface ZoneClick {
        void click(ServerPlayer player, ServerLevel level, BlockPos pos, ZoneLayout.Role focus);
    }

    public static volatile ZoneClick zoneClick = (p, l, pos, r) -> { };

    // --- Guild Terminal ---

    @FunctionalInterface
    public interface BlockClick {
        /**
         * This single shape serves both the terminal and the station slots.
         */
        void click(ServerPlayer player, ServerLevel level, BlockPos pos);
    }

    public static volatile BlockClick terminalClick = (p, l, pos) -> { };

    // --- Processing stations ---

    public static volatile BlockClick stationClick = (p, l, b) -> { };

    // --- Placement and planting checks, harvest, growth ---

    @FunctionalInterface
    public interface PlaceCheck {
        boolean canPlace(ServerPlayer player, ServerLevel level, BlockPos pos, String blockId);
    }

    /**
     * The default returns true, so every placement is allowed until a handler replaces it.
     */
    public static volatile PlaceCheck placeCheck = (p, l, pos, id) -> true;

    @FunctionalInterface
    public interface PlantCheck {
        boolean canPlant(ServerPlayer player, ServerLevel level, BlockPos pos, String cropId);
    }

    /**
     * The default returns true, so any crop may be planted until a handler replaces it.
     */
    public static volatile PlantCheck plantCheck = (p, l, pos, id) -> true;

    @FunctionalInterface
    public interface Harvest {
        void harvest(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state, String cropId);
    }

    public static volatile Harvest harvest = (p, l, pos, s, id) -> { };

    /** Per-growth-tick chance for one crop; the default is higher when the soil flag is set. */
    public static volatile Growth growth = (l, pos, id, soil) -> soil ? 0.25f : 0.125f;

    /**
     * The default doubles the chance on soil: 0.25 (one tick in four) against 0.125 (one in
     * eight).
     */
    @FunctionalInterface
    public interface Growth {
        float chance(ServerLevel level, BlockPos pos, String cropId, boolean soil);
    }

    // --- Consumables ---

    @FunctionalInterface
    public interface Eat {
        void eaten(ServerPlayer player, ItemStack stack, String kind, String id);
    }

    public static volatile Eat eat = (p, s, k, id) -> { };

    // --- Personal Communicator ---

    @FunctionalInterface
    public interface Communicator {
        /**
         * Either look target may be null, and both may be null together, so handlers must check
         * each one.
         */
        void use(ServerPlayer player, InteractionHand hand, @Nullable Entity looked, @Nullable BlockPos blockLook, boolean sneaking);
    }

    public static volatile Communicator communicator = (p, h, e, pos, sneak) -> { };

    // --- Worker interaction ---

    public static volatile WorkerInteract workerInteract = (p, w, h) -> InteractionResult.PASS;

    /**
     * The default answer is PASS, so the interaction is not consumed until a handler is set.
     */
    @FunctionalInterface
    public interface WorkerInteract {
        InteractionResult interact(ServerPlayer player, PatrolWorkerEntity worker, InteractionHand hand);
    }

    // --- Block removal ---

    @FunctionalInterface
    public interface BlockRemoved {
        void removed(ServerLevel level, BlockPos pos, String blockId);
    }

    public static volatile BlockRemoved removed = (l, pos, id) -> { };
}
