// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

/** A plain level: its entities by id, its players, and its blocks and block entities in maps. */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = dimensionKey("overworld");

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Scoreboard scoreboard = new Scoreboard();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    protected Level(boolean isClientSide) { this(f_46428_, isClientSide); }

    protected Level() { this(f_46428_, false); }

    private static ResourceKey<Level> dimensionKey(String name) {
        return ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension")), new ResourceLocation("minecraft", name));
    }

    public boolean m_5776_() { return f_46443_; }

    public net.minecraft.world.level.dimension.DimensionType m_6042_() { return net.minecraft.world.level.dimension.DimensionType.OVERWORLD; }

    public int m_5736_() { return 63; }

    /**
     * Worked from dayTime alone, ignoring weather and without the game's quarter-day shift: 6000
     * gives 5, and 12000 gives 11 (1 - (-2 + 0.5) = 2.5, clamped to 1), while the game is darkest
     * at 18000.
     */
    public int m_7445_() {
        double day = (dayTime % 24000L) / 24000.0D;
        double d = 1.0D - (Math.cos(day * Math.PI * 2.0D) * 2.0D + 0.5D);
        d = Math.max(0.0D, Math.min(1.0D, d));
        return (int) (d * 11.0D);
    }

    public void m_7462_() { }

    public net.minecraft.core.RegistryAccess m_9598_() { return net.minecraft.core.RegistryAccess.BUILT_IN; }

    public boolean restoringBlockSnapshots;

    @Nullable public Entity getEntity(int id) { return m_6815_(id); }

    public List<? extends Player> players() { return m_6907_(); }

    /**
     * Tests stored block collision shapes only; except is never read, and unlike the game no
     * entity or world border can block the box.
     */
    public boolean m_45756_(@Nullable Entity except, AABB box) {
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            for (AABB b : e.getValue().m_60742_(this, p, net.minecraft.world.phys.shapes.CollisionContext.m_82749_()).m_83299_()) {
                if (b.m_82386_(p.m_123341_(), p.m_123342_(), p.m_123343_()).m_82381_(box)) return false;
            }
        }
        return true;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }

    @Nullable public MinecraftServer m_7654_() { return null; }

    public RandomSource m_213780_() { return f_46441_; }

    public long m_46467_() { return gameTime; }

    public long m_8044_() { return gameTime; }

    public long m_46468_() { return dayTime; }

    /** Advances the clocks by one tick, then ticks every entity and every block entity that has a ticker. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickTime() {
        gameTime++;
        dayTime++;
        for (Entity e : new ArrayList<>(entities.values())) if (!e.m_213877_()) e.m_8119_();
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            BlockState state = be.m_58900_();
            if (be.m_58901_() || !(state.m_60734_() instanceof EntityBlock eb)) continue;
            net.minecraft.world.level.block.entity.BlockEntityTicker ticker = eb.m_142354_(this, state, be.m_58903_());
            if (ticker != null) ticker.m_155252_(this, be.m_58899_(), state, be);
        }
    }

    public RecipeManager m_7465_() { return recipeManager; }

    public Scoreboard m_6188_() { return scoreboard; }

    public ChunkSource m_7726_() { return chunkSource; }

    // --- blocks ---

    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos);
        // Unset positions, even out of build height, read as air; the game gives void air out of
        // height.
        return s != null ? s : Blocks.f_50016_.m_49966_();
    }

    /**
     * flags is never read: unlike the game, no neighbour, shape, light or client updates follow,
     * and isMoving is passed as false.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (old == state) return false;
        if (state.m_60795_()) blocks.remove(key); else blocks.put(key, state);
        if (old.m_60734_() != state.m_60734_()) {
            old.m_60734_().m_6810_(old, this, key, state, false);
            if (!(state.m_60734_() instanceof EntityBlock)) m_46747_(key);
            if (state.m_60734_() instanceof EntityBlock eb) {
                BlockEntity be = eb.m_142194_(key, state);
                if (be != null) m_151523_(be);
            }
            state.m_60734_().m_6807_(state, this, key, old, false);
        } else {
            BlockEntity be = blockEntities.get(key);
            if (be != null) be.m_155250_(state);
        }
        return true;
    }

    /**
     * Always air, ignoring isMoving; the game leaves the position's fluid, so waterlogged blocks
     * become water.
     */
    public boolean m_7471_(BlockPos pos, boolean isMoving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }

    /**
     * Unlike the game, no break effect or game event is sent and a fluid-holding block still
     * becomes air.
     */
    public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.m_49881_(state, this, pos, m_7702_(pos), breaker, net.minecraft.world.item.ItemStack.f_41583_);
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    @Nullable public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    public void m_151523_(BlockEntity be) {
        be.m_142339_(this);
        be.m_6339_();
        BlockEntity old = blockEntities.put(be.m_58899_(), be);
        if (old != null && old != be) old.m_7651_();
        be.onLoad();
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.m_7651_();
    }

    public void m_151543_(BlockPos pos) { }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) { }

    public void m_46717_(BlockPos pos, Block block) { }

    public net.minecraft.world.level.material.FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** Every placed block entity whose block lies in the given chunk. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        blockEntities.forEach((p, be) -> { if (p.m_123341_() >> 4 == chunkX && p.m_123343_() >> 4 == chunkZ) out.put(p, be); });
        return out;
    }

    /**
     * type is never read: every kind gives one above the highest stored block in the column
     * passing m_280296_, else m_141937_.
     */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = m_141937_();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123341_() == x && p.m_123343_() == z && p.m_123342_() + 1 > top && e.getValue().m_280296_()) top = p.m_123342_() + 1;
        }
        return top;
    }

    /**
     * Always true; the game checks the chunk is loaded.
     */
    public boolean m_46805_(BlockPos pos) { return true; }

    // --- entities ---

    public boolean m_7967_(Entity e) {
        if (e.m_9236_() != this) e.m_284127_(this);
        entities.put(e.m_19879_(), e);
        return true;
    }

    /** The entity left the level (removed or discarded). */
    public void removeEntityFromStore(Entity e) { entities.remove(e.m_19879_(), e); }

    @Nullable public Entity m_6815_(int id) { return entities.get(id); }

    public Collection<Entity> allEntities() { return entities.values(); }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Nullable public Player m_46003_(java.util.UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    @Nullable public Player m_45930_(Entity from, double max) { return m_45924_(from.m_20185_(), from.m_20186_(), from.m_20189_(), max, false); }

    /**
     * creativeToo is never read, so creative and spectator players are never skipped, unlike the
     * game.
     */
    @Nullable public Player m_45924_(double x, double y, double z, double max, boolean creativeToo) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            double d = p.m_20275_(x, y, z);
            if ((max < 0.0D || d < max * max) && d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    // --- effects: sounds and particles leave nothing in a plain level ---

    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }

    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) { }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }

    public void m_6485_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) { }

    public void close() { }
}
