package com.evsatec.buildings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Ganchos del servidor para los edificios: uso del núcleo ({@code use}), retirada
 * ({@code removed}), cápsulas ({@code capsule}) y comida ({@code meal}). Se instalan desde
 * fuera; por defecto no hacen nada.
 */
public final class BuildingHooks {

  /**
   * Static holder only. Hooks are replaced by assigning the volatile fields, which makes a new
   * hook visible to the server thread. Assign a no-op rather than null.
   */
  private BuildingHooks() {}

  /** Alguien usó el núcleo del edificio. */
  public static volatile Use use = (player, level, pos, type) -> { };

  /** El bloque núcleo se quitó. */
  public static volatile Removed removed = (level, pos, type) -> { };

  /**
   * Una cápsula fue usada sobre una cara de un bloque. Devuelve true si se desplegó
   * el edificio.
   */
  public static volatile Capsule capsule =
      (player, level, clicked, face, stack, type) -> false;

  /** Se comió un plato. */
  public static volatile Meal meal = (player, stack, mealId) -> { };

  @FunctionalInterface
  public interface Use {
    void use(ServerPlayer player, ServerLevel level, BlockPos pos, BuildingType type);
  }

  @FunctionalInterface
  public interface Removed {
    /**
     * Called only when the core is replaced by a different block, never on a state change alone.
     */
    void removed(ServerLevel level, BlockPos pos, BuildingType type);
  }

  @FunctionalInterface
  public interface Capsule {
    /**
     * Returning false makes the capsule use FAIL; the item treats a thrown exception the same way.
     */
    boolean deploy(ServerPlayer player, ServerLevel level, BlockPos clicked, Direction face,
                   ItemStack stack, BuildingType type);
  }

  @FunctionalInterface
  public interface Meal {
    void eaten(ServerPlayer player, ItemStack stack, String mealId);
  }
}
