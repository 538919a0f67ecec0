// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final boolean f_60443_;
    protected final float f_60444_;
    protected final boolean f_60445_;
    protected final SoundType f_60446_;
    protected final float f_60447_;
    protected final float f_60448_;
    protected final float f_60449_;
    protected final boolean f_60450_;
    protected final Properties f_60439_;

    public BlockBehaviour(Properties p) {
        this.f_60439_ = p;
        this.f_60443_ = p.hasCollision;
        this.f_60444_ = p.explosionResistance;
        this.f_60445_ = p.isRandomlyTicking;
        this.f_60446_ = p.soundType;
        this.f_60447_ = p.friction;
        this.f_60448_ = p.speedFactor;
        this.f_60449_ = p.jumpFactor;
        this.f_60450_ = p.dynamicShape;
    }

    public abstract Item m_5456_();

    protected abstract Block m_7374_();

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.m_83144_(); }

    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return f_60443_ ? state.m_60651_(level, pos, ctx) : Shapes.m_83040_();
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }

    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) { }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { }

    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { m_213897_(state, level, pos, random); }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }

    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return state; }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }

    public boolean m_6104_(BlockState state, BlockState neighbor, Direction face) { return false; }

    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { return state.m_60838_(level, pos) ? 0.2F : 1.0F; }

    public boolean m_7278_(BlockState state) { return false; }

    public int m_6782_(BlockState state, Level level, BlockPos pos) { return 0; }

    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    /**
     * The path type is ignored here; for the water type the game instead checks whether the fluid
     * at the position is water.
     */
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) { return !state.m_60838_(level, pos); }

    public boolean m_7923_(BlockState state) { return false; }

    /**
     * An air-flagged block counts as replaceable here even without the replaceable flag, unlike
     * the game, which checks only that flag.
     */
    public boolean m_6864_(BlockState state, BlockPlaceContext ctx) { return (f_60439_.replaceable || f_60439_.isAir) && (ctx.m_43722_().m_41619_() || !ctx.m_43722_().m_150930_(m_5456_())); }

    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }

    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; }

    /**
     * Yields one stack of the block's own item here, while the game rolls the block's loot table
     * from the given parameters.
     */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        if (f_60439_.noLootTable) return Collections.emptyList();
        Item item = m_5456_();
        return item == null || new ItemStack(item).m_41619_() ? Collections.emptyList() : List.of(new ItemStack(item));
    }

    @javax.annotation.Nullable
    public net.minecraft.world.MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) { return null; }

    public void m_213646_(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) { }

    public MapColor m_284356_(BlockState state) { return f_60439_.mapColor.apply(state); }

    @FunctionalInterface
    public interface StatePredicate {
        boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean m_61030_(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    public enum OffsetType { NONE, XZ, XYZ }

    public static class Properties {
        Function<BlockState, MapColor> mapColor = s -> MapColor.f_283808_;
        boolean hasCollision = true;
        SoundType soundType = SoundType.f_56742_;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        boolean canOcclude = true;
        boolean isAir;
        boolean dynamicShape;
        boolean noLootTable;
        boolean replaceable;
        boolean forceSolidOn;
        PushReaction pushReaction = PushReaction.NORMAL;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        /**
         * These three default to true here; the game's defaults depend on whether the state's
         * collision shape is a full block.
         */
        StatePredicate isRedstoneConductor = (s, l, p) -> true;
        StatePredicate isSuffocating = (s, l, p) -> true;
        StatePredicate isViewBlocking = (s, l, p) -> true;
        StatePredicate emissiveRendering = (s, l, p) -> false;
        /**
         * Any spawn is allowed here, unlike the game, whose default needs a sturdy top face and
         * light emission below 14.
         */
        StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> isValidSpawn = (s, l, p, t) -> true;
        OffsetType offsetType = OffsetType.NONE;

        private Properties() { }

        public static Properties m_284310_() { return new Properties(); }

        public static Properties m_60926_(BlockBehaviour b) {
            Properties o = b.f_60439_, p = new Properties();
            p.mapColor = o.mapColor; p.hasCollision = o.hasCollision; p.soundType = o.soundType; p.lightEmission = o.lightEmission;
            p.explosionResistance = o.explosionResistance; p.destroyTime = o.destroyTime; p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.isRandomlyTicking = o.isRandomlyTicking; p.friction = o.friction; p.speedFactor = o.speedFactor; p.jumpFactor = o.jumpFactor;
            p.canOcclude = o.canOcclude; p.isAir = o.isAir; p.dynamicShape = o.dynamicShape; p.noLootTable = o.noLootTable;
            p.replaceable = o.replaceable; p.forceSolidOn = o.forceSolidOn; p.pushReaction = o.pushReaction; p.instrument = o.instrument;
            p.isRedstoneConductor = o.isRedstoneConductor; p.isSuffocating = o.isSuffocating; p.isViewBlocking = o.isViewBlocking;
            p.emissiveRendering = o.emissiveRendering; p.isValidSpawn = o.isValidSpawn; p.offsetType = o.offsetType;
            return p;
        }

        public Properties m_284180_(MapColor color) { this.mapColor = s -> color; return this; }

        public Properties m_60910_() { this.hasCollision = false; this.canOcclude = false; return this; }

        public Properties m_60955_() { this.canOcclude = false; return this; }

        public Properties m_60911_(float v) { this.friction = v; return this; }

        public Properties m_60918_(SoundType s) { this.soundType = s; return this; }

        public Properties m_60953_(ToIntFunction<BlockState> f) { this.lightEmission = f; return this; }

        public Properties m_60913_(float destroyTime, float resistance) { this.destroyTime = destroyTime; this.explosionResistance = Math.max(0.0F, resistance); return this; }

        public Properties m_60978_(float v) { return m_60913_(v, v); }

        public Properties m_60966_() { return m_60978_(0.0F); }

        public Properties m_60977_() { this.isRandomlyTicking = true; return this; }

        public Properties m_222994_() { this.noLootTable = true; return this; }

        public Properties m_60996_() { this.isAir = true; return this; }

        public Properties m_60999_() { this.requiresCorrectToolForDrops = true; return this; }

        public Properties m_60960_(StatePredicate p) { this.isSuffocating = p; return this; }

        public Properties m_60971_(StatePredicate p) { this.isViewBlocking = p; return this; }

        public Properties m_278166_(PushReaction r) { this.pushReaction = r; return this; }

        public Properties m_280658_(NoteBlockInstrument i) { this.instrument = i; return this; }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) { super(owner, values); }

        protected abstract BlockState m_7160_();

        public Block m_60734_() { return f_61112_; }

        public boolean m_60713_(Block b) { return f_61112_ == b; }

        public boolean m_60795_() { return f_61112_.f_60439_.isAir; }

        public boolean m_155947_() { return f_61112_ instanceof net.minecraft.world.level.block.EntityBlock; }

        public int m_60791_() { return f_61112_.f_60439_.lightEmission.applyAsInt(m_7160_()); }

        public boolean m_60815_() { return f_61112_.f_60439_.canOcclude; }

        public boolean m_280296_() { return f_61112_.f_60439_.hasCollision || f_61112_.f_60439_.forceSolidOn; }

        public boolean m_60834_() { return f_61112_.f_60439_.requiresCorrectToolForDrops; }

        public MapColor m_284242_(BlockGetter level, BlockPos pos) { return f_61112_.m_284356_(m_7160_()); }

        public RenderShape m_60799_() { return f_61112_.m_7514_(m_7160_()); }

        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return m_60651_(level, pos, CollisionContext.m_82749_()); }

        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return f_61112_.m_5940_(m_7160_(), level, pos, ctx); }

        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return f_61112_.m_5909_(m_7160_(), level, pos, CollisionContext.m_82749_()); }

        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return f_61112_.m_5909_(m_7160_(), level, pos, ctx); }

        /**
         * Any non-empty shape counts here, while the game needs the occlusion shape to fill the
         * whole block.
         */
        public boolean m_60838_(BlockGetter level, BlockPos pos) { return m_60815_() && !m_60808_(level, pos).m_83281_(); }

        /**
         * The face is ignored here; the game checks that face's support shape.
         */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return m_60815_() && f_61112_.f_60439_.hasCollision; }

        public boolean m_60804_(BlockGetter level, BlockPos pos) { return f_61112_.f_60439_.isRedstoneConductor.m_61035_(m_7160_(), level, pos); }

        public boolean m_60710_(LevelReader level, BlockPos pos) { return f_61112_.m_7898_(m_7160_(), level, pos); }

        public boolean m_60629_(BlockPlaceContext ctx) { return f_61112_.m_6864_(m_7160_(), ctx); }

        public BlockState m_60717_(Rotation rotation) { return f_61112_.m_6843_(m_7160_(), rotation); }

        public boolean is(Block b) { return m_60713_(b); }

        public boolean m_204336_(net.minecraft.tags.TagKey<Block> tag) { return f_61112_.tags().contains(tag); }

        public boolean m_247087_() { return f_61112_.f_60439_.replaceable; }

        /**
         * Always the empty fluid here; the game asks the block, so liquid and waterlogged states
         * report their fluid.
         */
        public net.minecraft.world.level.material.FluidState m_60819_() { return net.minecraft.world.level.material.FluidState.EMPTY; }

        @javax.annotation.Nullable
        public net.minecraft.world.MenuProvider m_60750_(Level level, BlockPos pos) { return f_61112_.m_7246_(m_7160_(), level, pos); }

        public void m_222967_(net.minecraft.server.level.ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) { f_61112_.m_213646_(m_7160_(), level, pos, tool, dropXp); }

        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return f_61112_.m_6227_(m_7160_(), level, hit.m_82425_(), player, hand, hit);
        }

        public List<ItemStack> m_287290_(LootParams.Builder params) { return f_61112_.m_49635_(m_7160_(), params); }
    }
}
