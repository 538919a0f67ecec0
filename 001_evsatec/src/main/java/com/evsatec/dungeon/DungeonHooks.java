package com.evsatec.dungeon;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Ganchos que instala el resto del mod. Vacíos por defecto: hasta entonces los
 * bloques e ítems de mazmorra no hacen nada.
 */
public final class DungeonHooks {

    private DungeonHooks() {}

    /** Clic en el portal ({@link DungeonGateBlock}). */
    public static volatile Gate gate = (player, level, pos) -> {};

    /** Clic en el pilar ({@link DungeonPillarBlock}). */
    public static volatile Gate pillar = (player, level, pos) -> {};

    /** Uso del {@link DungeonScannerItem}. */
    public static volatile Held scanner = (player, stack) -> {};

    /** Uso del {@link MasterSealItem}. */
    public static volatile Consumer<ServerPlayer> seal = player -> {};

    /**
     * Shared by the gate and pillar hooks. Both receive the clicked position.
     */
    @FunctionalInterface
    public interface Gate {
        /**
         * Called on the server from a block click. A RuntimeException thrown here is logged by the
         * caller and the click still completes.
         */
        void use(ServerPlayer player, ServerLevel level, BlockPos pos);
    }

    @FunctionalInterface
    public interface Held {
        void use(ServerPlayer player, ItemStack stack);
    }
}
