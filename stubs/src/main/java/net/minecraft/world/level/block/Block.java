// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    private static final Map<ResourceLocation, Block> BY_KEY = new ConcurrentHashMap<>();

    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultBlockState;
    @Nullable private ResourceLocation key;
    @Nullable private String descriptionId;
    private final java.util.Set<net.minecraft.tags.TagKey<Block>> tags = new java.util.HashSet<>();

    public Block(BlockBehaviour.Properties p) {
        super(p);
        StateDefinition.Builder<Block, BlockState> b = new StateDefinition.Builder<>(this);
        this.m_7926_(b);
        this.f_49792_ = b.m_61101_(Block::m_49966_, BlockState::new);
        this.m_49959_(this.f_49792_.m_61090_());
    }

    /** The registry hands the block its name when it is registered. */
    public void setRegistryName(ResourceLocation key) {
        this.key = key;
        BY_KEY.put(key, this);
    }

    /** The name it was registered under: its own, or the one the loader's block registry holds. */
    @Nullable public ResourceLocation registryName() {
        if (key == null) {
            ResourceLocation k = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(this);
            if (k != null) setRegistryName(k);
        }
        return key;
    }

    /** The block tags this block is in (the stand-in's tag data). */
    public java.util.Set<net.minecraft.tags.TagKey<Block>> tags() { return tags; }

    @Nullable public static Block byKey(ResourceLocation key) {
        Block b = BY_KEY.get(key);
        return b != null ? b : net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(key);
    }

    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { }

    protected final void m_49959_(BlockState state) { this.defaultBlockState = state; }

    public final BlockState m_49966_() { return defaultBlockState; }

    @Nullable public BlockState m_5573_(BlockPlaceContext ctx) { return m_49966_(); }

    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) { }

    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) { }

    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity be, ItemStack tool) {
        // Only drops the loot here; the game's version also awards the block-mined statistic and
        // adds food exhaustion before dropping.
        if (level instanceof ServerLevel sl) m_49881_(state, level, pos, be, player, tool);
    }

    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return !state.m_60815_(); }

    public String m_7705_() {
        ResourceLocation key = registryName();
        if (descriptionId == null && key != null) descriptionId = "block." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        if (descriptionId == null) return "block.unregistered";
        return descriptionId;
    }

    public net.minecraft.network.chat.MutableComponent m_49954_() { return Component.m_237115_(m_7705_()); }

    public Item m_5456_() { return Item.m_41439_(this); }

    protected Block m_7374_() { return this; }

    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be, @Nullable Entity entity, ItemStack tool) {
        // The loot parameters carry only the level, so pos, be, entity and tool are ignored; the
        // game passes origin, tool, entity and block entity to the loot table.
        return state.m_287290_(new LootParams.Builder(level));
    }

    public static void m_49881_(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity be, @Nullable Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel sl) for (ItemStack s : m_49874_(state, sl, pos, be, entity, tool)) m_49840_(level, pos, s);
    }

    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        // Spawns at the block centre with no game-rule check; the game offsets drops randomly
        // within the block and skips them when block drops are turned off by game rule.
        if (level.f_46443_ || stack.m_41619_()) return;
        ItemEntity e = new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, stack);
        level.m_7967_(e);
    }

    public String toString() { return "Block{" + (registryName() != null ? key : getClass().getSimpleName()) + "}"; }
}
