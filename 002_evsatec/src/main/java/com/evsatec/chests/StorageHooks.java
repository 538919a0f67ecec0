package com.evsatec.chests;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Hooks that other code can install into the storage chests. The defaults do nothing, so
 * chests work on their own.
 */
public final class StorageHooks {
    private StorageHooks() {
    }

    /** Called when a player uses a chest. */
    @FunctionalInterface
    public interface Use {
        void use(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state,
                 StorageBlockEntity be);
    }

    /** Offer a held upgrade item to the chest — true when the upgrade was installed. */
    @FunctionalInterface
    public interface UseItem {
        boolean use(ServerPlayer player, ServerLevel level, BlockPos pos, ItemStack stack);
    }

    /** Periodic world tick for a placed chest. */
    @FunctionalInterface
    public interface Tick {
        void tick(ServerLevel level, BlockPos pos, BlockState state, StorageBlockEntity be);
    }

    /**
     * Fields are volatile, so a hook installed from one thread is seen by chest code on another.
     * Assigning a field replaces the hook wholesale.
     */
    public static volatile Use use = (player, level, pos, state, be) -> { };

    /** Right-clicking a chest with an upgrade in hand installs it. */
    public static volatile UseItem useItem = (player, level, pos, stack) -> false;

    public static volatile Tick tick = (level, pos, state, be) -> { };

    /**
     * The default is 10. Only setInterval writes it, so it always stays within 2..200.
     */
    private static volatile int interval = 10;
    private static volatile boolean voidEnabled = true;

    public static boolean voidEnabled() {
        return voidEnabled;
    }

    public static void setVoidEnabled(boolean enabled) {
        voidEnabled = enabled;
    }

    /** Ticks between hook passes on a chest, clamped to 2..200. */
    public static int interval() {
        return interval;
    }

    public static void setInterval(int ticks) {
        // Out-of-range input is clamped, not rejected: 0 becomes 2 and 1000 becomes 200.
        interval = Math.max(2, Math.min(200, ticks));
    }
}
