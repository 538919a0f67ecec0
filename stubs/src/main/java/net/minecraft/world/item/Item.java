// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;

public class Item implements ItemLike {
    /** Block to its item, filled as block items are made. */
    public static final Map<Block, Item> f_41373_ = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Item> BY_KEY = new ConcurrentHashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final boolean fireResistant;
    @Nullable private final Item craftingRemainingItem;
    @Nullable private final FoodProperties foodProperties;
    @Nullable private ResourceLocation key;
    @Nullable private String descriptionId;
    private final java.util.Set<net.minecraft.tags.TagKey<Item>> tags = new java.util.HashSet<>();

    public Item(Properties p) {
        this.maxStackSize = p.maxStackSize;
        this.maxDamage = p.maxDamage;
        this.rarity = p.rarity;
        this.fireResistant = p.fireResistant;
        this.craftingRemainingItem = p.craftingRemainingItem;
        this.foodProperties = p.foodProperties;
    }

    /** The registry hands the item its name when it is registered. */
    public void setRegistryName(ResourceLocation key) {
        this.key = key;
        BY_KEY.put(key, this);
    }

    /** The name it was registered under: its own, or the one the loader's item registry holds. */
    @Nullable public ResourceLocation registryName() {
        if (key == null) {
            ResourceLocation k = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
            if (k != null) setRegistryName(k);
        }
        return key;
    }

    /** The item tags this item is in (the stand-in's tag data). */
    public java.util.Set<net.minecraft.tags.TagKey<Item>> tags() { return tags; }

    @Nullable public static Item byKey(ResourceLocation key) {
        Item i = BY_KEY.get(key);
        return i != null ? i : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(key);
    }

    public static Map<ResourceLocation, Item> allByKey() { return BY_KEY; }

    public static Item m_41439_(Block block) { return f_41373_.getOrDefault(block, Items.f_41852_); }

    public Item m_5456_() { return this; }

    protected String m_41467_() {
        ResourceLocation key = registryName();
        if (descriptionId == null && key != null) descriptionId = "item." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        if (descriptionId == null) return "item.unregistered";
        return descriptionId;
    }

    public String m_5524_() { return m_41467_(); }

    public String m_5671_(ItemStack stack) { return m_5524_(); }

    public Component m_41466_() { return Component.m_237115_(m_5524_()); }

    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }

    public Component m_7626_() { return m_41466_(); }

    public int m_41459_() { return maxStackSize; }

    public int getMaxStackSize(ItemStack stack) { return maxStackSize; }

    public int getMaxDamage(ItemStack stack) { return maxDamage; }

    public boolean m_41465_() { return maxDamage > 0; }

    public Rarity m_41460_(ItemStack stack) {
        if (!stack.m_41793_()) return rarity;
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    public boolean m_41472_() { return foodProperties != null; }

    /**
     * Food starts eating here even when the player is full, while the game checks hunger unless
     * the food can always be eaten.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (m_41472_()) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }

    /**
     * Only one item is removed; the game also feeds the eater and keeps the stack for creative
     * players.
     */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (m_41472_()) stack.m_41774_(1);
        return stack;
    }

    public UseAnim m_6164_(ItemStack stack) { return m_41472_() ? UseAnim.EAT : UseAnim.NONE; }

    public int m_8105_(ItemStack stack) { return m_41472_() ? (foodProperties.m_38748_() ? 16 : 32) : 0; }

    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) { }

    public boolean m_5812_(ItemStack stack) { return stack.m_41793_(); }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) { }

    public boolean m_8120_(ItemStack stack) { return m_41459_() == 1 && m_41465_(); }

    public int m_6473_() { return 0; }

    public boolean m_6832_(ItemStack stack, ItemStack repair) { return false; }

    public boolean m_8096_(BlockState state) { return false; }

    public float m_8102_(ItemStack stack, BlockState state) { return 1.0F; }

    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) { return false; }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return m_8096_(state); }

    public boolean isBookEnchantable(ItemStack stack, ItemStack book) { return true; }

    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, java.util.function.Consumer<T> onBroken) { return amount; }

    public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) { return false; }

    public String toString() { return registryName() != null ? key.m_135815_() : getClass().getSimpleName(); }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        @Nullable Item craftingRemainingItem;
        Rarity rarity = Rarity.COMMON;
        @Nullable FoodProperties foodProperties;
        boolean fireResistant;

        public Properties m_41489_(FoodProperties food) { this.foodProperties = food; return this; }

        public Properties m_41487_(int max) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxStackSize = max;
            return this;
        }

        public Properties m_41499_(int max) { return maxDamage == 0 ? m_41503_(max) : this; }

        public Properties m_41503_(int max) { this.maxDamage = max; this.maxStackSize = 1; return this; }

        public Properties m_41497_(Rarity rarity) { this.rarity = rarity; return this; }

        public Properties m_41486_() { this.fireResistant = true; return this; }
    }
}
