// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class LootContextParams {
    public static final LootContextParam<Entity> f_81455_ = create("this_entity");
    public static final LootContextParam<Player> f_81456_ = create("last_damage_player");
    public static final LootContextParam<Entity> f_81458_ = create("killer_entity");
    public static final LootContextParam<ItemStack> f_81463_ = create("tool");

    private LootContextParams() { }

    private static <T> LootContextParam<T> create(String name) { return new LootContextParam<>(new ResourceLocation("minecraft", name)); }
}
