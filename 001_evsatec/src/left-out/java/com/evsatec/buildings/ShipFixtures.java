/*
 * Declares and registers the ship blocks, each paired through register with a block item of the
 * same name, plus a door block entity type and an icon item. Every block is built from properties,
 * so all of them share the same base settings and each has one fixed light level. Blocks that face
 * a direction derive from Directional, which keeps a horizontal facing, and Shaped computes its
 * outline for each facing ahead of time by passing one north-facing box to rotate. SlidingDoor
 * spreads one door over cells tagged with PX and PY, and only the cell at 0,0 gets a
 * ShipDoorBlockEntity and a ticker. All registration happens when the class initializes, which
 * init triggers.
 */
package com.evsatec.buildings;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.RegistryObject;

/** Registers the ship fixture blocks together with their block items. */
public final class ShipFixtures {
    private ShipFixtures() {}

    public enum Role implements StringRepresentable {
        TIMON, MISIONES, ENFERMERIA, ARSENAL, GRAVEDAD, CAMAROTES, TROFEOS, MAQUINAS, BODEGA, SALIDA, ASTILLERO;
        /**
         * The serialized form is the lower-cased constant name, so MAQUINAS becomes maquinas.
         * Locale.ROOT keeps that result the same under any default locale.
         */
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }
    /**
     * Console adds this as an extra block state property. Its values are the eleven Role
     * constants, and Console defaults to TIMON.
     */
    public static final EnumProperty<Role> ROLE = EnumProperty.m_61587_("role", Role.class);

    /**
     * Each entry goes through register, so every block also gets a BlockItem under the same
     * registry name. The number passed to properties or to a block constructor is the light level,
     * from 0 for plain hull blocks up to 15 for REACTOR, CEILING_LIGHT and ORB_LIGHT. The
     * suppliers run only when the deferred register calls them, not when these fields are
     * assigned.
     */
    public static final RegistryObject<Block>
            CONSOLE = register("ship_console", Console::new), HOLO = register("ship_holo_table", Table::new),
            LIFT = register("ship_lift_pad", () -> new Block(properties(8))),
            PANEL = register("ship_hull_panel", () -> new Directional(4)),
            ENGINE = register("ship_engine_nozzle", () -> new Directional(13, false)),
            ECLIPSE_STEEL = register("eclipse_steel", () -> new Block(properties(0))),
            ECLIPSE_IVORY = register("eclipse_ivory", () -> new Block(properties(0))),
            ECLIPSE_SHADOW = register("eclipse_shadow", () -> new Block(properties(0))),
            ECLIPSE_GOLD = register("eclipse_gold", () -> new Block(properties(0))),
            ECLIPSE_RED = register("eclipse_red", () -> new Block(properties(0))),
            ECLIPSE_GLASS = register("eclipse_glass", () -> new Block(properties(0))),
            ECLIPSE_PLASMA = register("eclipse_plasma", () -> new Block(properties(13))),
            ECLIPSE_VENT = register("eclipse_vent", () -> new Block(properties(0))),
            ECLIPSE_PANEL = register("eclipse_panel", () -> new Block(properties(0))),
            REACTOR = register("ship_reactor", () -> new Block(properties(15).m_60955_())),
            CABIN_WALL = register("cabin_wall", () -> new Block(properties(0))),
            CABIN_DECK = register("cabin_deck", () -> new Block(properties(0))),
            CABIN_RIB = register("cabin_rib", () -> new Block(properties(0))),
            CABIN_VENT = register("cabin_vent", () -> new Block(properties(0))),
            CABIN_CYAN = register("cabin_cyan", () -> new Block(properties(9))),
            CABIN_AMBER = register("cabin_amber", () -> new Block(properties(9))),
            CABIN_GRATE = register("cabin_grate", () -> new Block(properties(0))),
            CABIN_WALL_PIPE = register("cabin_wall_pipe", () -> new Block(properties(0))),
            CEILING_LIGHT = register("ship_ceiling_light", () -> new Block(properties(15))),
            FLOOR_LIGHT = register("ship_floor_light", () -> new Block(properties(10))),
            WALL_SCREEN = register("ship_wall_screen", () -> new Shaped(8, box(.5, 2.5, 13.25, 15.5, 14, 16))),
            CRATE = register("ship_crate", () -> new Prop(0, box(.5, 0, .5, 15.5, 15, 15.5))),
            LOCKER = register("ship_locker", () -> new Shaped(2, box(.5, 0, 1.5, 15.5, 16, 15.5))),
            SEAT = register("ship_seat", () -> new Shaped(3, box(3, 0, 2, 13, 11, 13))),
            SLEEP_POD = register("ship_sleep_pod", () -> new Shaped(5, box(1, 0, .5, 15, 12, 15.5))),
            RAILING = register("ship_railing", () -> new Shaped(6, box(0, 0, 0, 16, 16, 2))),
            SERVER_RACK = register("ship_server_rack", () -> new Shaped(5, box(.5, 0, 1.5, 15.5, 16, 15.5))),
            PIPE = register("ship_pipe", () -> new Pillar(1, true)),
            SCAFFOLD = register("ship_scaffold", () -> new Prop(0, box(0, 0, 0, 16, 16, 16))),
            BLUEPRINT = register("ship_blueprint", () -> new Energy(9, true)),
            FORCE_FIELD = register("ship_force_field", () -> new Energy(7, true)),
            TURRET = register("ship_turret", () -> new Shaped(3, box(1.5, 0, 1.5, 14.5, 11, 14.5))),
            MISSILE_POD = register("ship_missile_pod", () -> new Shaped(4, box(1.5, 0, 1.5, 14.5, 14.5, 15))),
            REACTOR_GLASS = register("ship_reactor_glass", () -> new Energy(12, true)),
            REACTOR_CASING = register("ship_reactor_casing", () -> new Block(properties(6))),
            CABLE = register("ship_cable", () -> new Pillar(5, false)),
            ORB_PANEL = register("orbiter_panel", () -> new Block(properties(0))),
            ORB_BAND = register("orbiter_band", () -> new Block(properties(6))),
            ORB_BASE = register("orbiter_base", () -> new Block(properties(0))),
            ORB_COLUMN = register("orbiter_column", () -> new Block(properties(7))),
            ORB_FLOOR = register("orbiter_floor", () -> new Block(properties(0))),
            ORB_FLOOR_GLOW = register("orbiter_floor_glow", () -> new Block(properties(6))),
            ORB_CEILING = register("orbiter_ceiling", () -> new Block(properties(0))),
            ORB_LIGHT = register("orbiter_light", () -> new Block(properties(15))),
            DOOR_JAMB = register("ship_door_jamb", () -> new Block(properties(5))),
            DOOR_LINTEL = register("ship_door_lintel", () -> new Block(properties(5))),
            DOOR = register("ship_door", SlidingDoor::new);

    /**
     * DOOR is resolved inside the supplier, so it is read only when the type is built. SlidingDoor
     * creates the entity and ticker of this type only for master cells.
     */
    public static final RegistryObject<BlockEntityType<ShipDoorBlockEntity>> DOOR_BE = BuildingBlocks.BLOCK_ENTITIES.register(
            "ship_door", () -> BlockEntityType.Builder.m_155273_(ShipDoorBlockEntity::new, DOOR.get()).m_58966_(null));

    /**
     * A plain item with no block behind it, registered in the same item register as the block
     * items.
     */
    public static final RegistryObject<Item> ICON = BuildingBlocks.ITEMS.register("ship_icon", () -> new Item(new Item.Properties()));

    /**
     * The body is empty, but calling it makes the JVM initialize this class. That runs every
     * static register call above; without such a call, nothing here reaches the deferred
     * registers.
     */
    public static void init() {}

    /**
     * The lambda captures light, so every state of a block built from these properties reports
     * that same value. For example, properties(15) gives 15 for any state of CEILING_LIGHT.
     * Callers append further settings, such as m_60955_(), to the returned builder.
     */
    private static BlockBehaviour.Properties properties(int light) { return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(-1, 3_600_000).m_60918_(SoundType.f_56743_).m_222994_().m_60953_(state -> light); }
    /**
     * The item supplier calls block.get() only when it runs, so the BlockItem wraps whatever
     * instance the block register produced under this name.
     */
    private static RegistryObject<Block> register(String name, Supplier<Block> supplier) { RegistryObject<Block> block = BuildingBlocks.BLOCKS.register(name, supplier); BuildingBlocks.ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties())); return block; }
    /**
     * Callers pass pixel coordinates in the 0 to 16 range. The boxes that rotate later receives
     * are handled on a 0 to 1 scale, as its 1 minus z mirroring shows.
     */
    private static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) { return Block.m_49796_(x0, y0, z0, x1, y1, z1); }
    /**
     * Each box of the north shape is turned a quarter turn about the block's vertical centre for
     * each step: one step for EAST, two for SOUTH and three for WEST. NORTH returns the input
     * untouched, and any other direction takes 0 steps and rebuilds the boxes unchanged.
     */
    static VoxelShape rotate(VoxelShape north, Direction to) {
        if (to == Direction.NORTH) return north;
        // A one-element array is used because the lambda below cannot reassign a local variable.
        // The union starts from Shapes.m_83040_() and gains one box per callback.
        VoxelShape[] out = {Shapes.m_83040_()}; int turns = switch (to) { case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0; };
        north.m_83286_((x0,y0,z0,x1,y1,z1) -> { double ax0=x0,az0=z0,ax1=x1,az1=z1;
            // One step maps x to 1 minus z and z to x. For example, RAILING's north box, x 0..1
            // and z 0..0.125, becomes x 0.875..1 and z 0..1 for EAST. A second step gives z
            // 0.875..1 across the full x for SOUTH.
            for (int i = 0; i < turns; i++) { double nx0=1-az1, nz0=ax0, nx1=1-az0, nz1=ax1; ax0=nx0; az0=nz0; ax1=nx1; az1=nz1; }
            out[0] = Shapes.m_83110_(out[0], Shapes.m_83048_(ax0, y0, az0, ax1, y1, az1)); });
        return out[0];
    }

    /**
     * The state holds only f_54117_, which defaults to NORTH. Rotation and mirroring change that
     * facing and nothing else.
     */
    public static class Directional extends HorizontalDirectionalBlock {
        public Directional(int light) { this(light, true); }
        /**
         * With occlusion false, m_60955_() is added to the properties. Shaped, Console and ENGINE
         * use this form, while PANEL takes the one-argument constructor.
         */
        protected Directional(int light, boolean occlusion) { super(occlusion ? properties(light) : properties(light).m_60955_()); m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH)); }
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_54117_); }
        @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_))); }
        @Override public BlockState m_6943_(BlockState state, Mirror mirror) { return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_))); }
        /**
         * Placement replaces the NORTH default with the facing taken from the context's m_8125_()
         * passed through m_122424_().
         */
        @Override public BlockState m_5573_(BlockPlaceContext context) { return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_()); }
    }

    /**
     * The outline follows the facing. The north box is rotated once per horizontal direction in
     * the constructor and cached, so each shape query is only a map lookup.
     */
    public static class Shaped extends Directional {
        private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        public Shaped(int light, VoxelShape north) { super(light, false); for (Direction d : Direction.Plane.HORIZONTAL) shapes.put(d, rotate(north, d)); }
        /**
         * The constructor fills an entry for each of the four horizontal directions. Any other
         * facing value falls back to Shapes.m_83144_().
         */
        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return shapes.getOrDefault(state.m_61143_(f_54117_), Shapes.m_83144_()); }
        @Override public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return true; }
        @Override public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { return 1; }
    }

    /**
     * One fixed outline serves every state, and there is no facing. Both CRATE and SCAFFOLD use
     * boxes symmetric in x and z.
     */
    public static class Prop extends Block {
        private final VoxelShape shape;
        public Prop(int light, VoxelShape shape) { super(properties(light).m_60955_()); this.shape = shape; }
        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return shape; }
        @Override public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return true; }
        @Override public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { return 1; }
    }

    public static class Pillar extends RotatedPillarBlock {
        private final boolean thin;
        public Pillar(int light, boolean thin) { super(properties(light).m_60955_()); this.thin = thin; }
        /**
         * With thin set, the cross-section across the axis is 12 by 8 pixels; otherwise it is a
         * centred 9 by 9 square. For example, a thin pipe on the Z axis spans x 2..14 and y 4..12
         * along the full z. The default branch covers Y.
         */
        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return switch (state.m_61143_(f_55923_)) { case X -> thin ? box(0,2,4,16,14,12) : box(0,3.5,3.5,16,12.5,12.5); case Z -> thin ? box(2,4,0,14,12,16) : box(3.5,3.5,0,12.5,12.5,16); default -> thin ? box(2,0,4,14,16,12) : box(3.5,0,3.5,12.5,16,12.5); }; }
        @Override public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return true; }
    }

    public static class Energy extends HalfTransparentBlock {
        private final boolean solid;
        /**
         * Both registered Energy blocks pass solid true; false would also add m_60910_(). The two
         * (a,b,c) lambdas answer false for every state and position.
         */
        public Energy(int light, boolean solid) { super(solid ? properties(light).m_60955_().m_60971_((a,b,c) -> false).m_60960_((a,b,c) -> false) : properties(light).m_60955_().m_60910_().m_60971_((a,b,c) -> false).m_60960_((a,b,c) -> false)); this.solid = solid; }
        @Override public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return true; }
        @Override public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { return 1; }
        /**
         * This overrides m_5909_, not the m_5940_ used by the other blocks here. It returns
         * Shapes.m_83040_() for every state.
         */
        @Override public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83040_(); }
        /**
         * Returns the constructor flag; nothing in this class reads it.
         */
        public boolean solid() { return solid; }
    }

    public static final class Table extends Block {
        public Table() { super(properties(10).m_60955_()); }
        /**
         * The box is a fixed 14 by 10 by 14 pixels, centred on the block, and the same for every
         * state.
         */
        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return box(1, 0, 1, 15, 10, 15); }
    }

    public static final class Console extends Directional {
        /**
         * The constructor builds on the default state that Directional already set, so a new
         * Console faces NORTH with role TIMON.
         */
        public Console() { super(8, false); m_49959_(m_49966_().m_61124_(ROLE, Role.TIMON)); }
        /**
         * Dropping the super call would leave the facing out of the state definition, and only
         * ROLE would remain.
         */
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { super.m_7926_(builder); builder.m_61104_(ROLE); }
        /**
         * The box is 14 by 16 by 14 pixels, the same for every facing and role.
         */
        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return box(1, 0, 1, 15, 16, 15); }
    }

    /** Multi-cell sliding door; only the master cell (px = 0, py = 0) carries the block entity and ticker. */
    public static final class SlidingDoor extends BaseEntityBlock {
        public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;
        /**
         * PX and PY are the cell's column and row within the door, each from 0 to 3, so one door
         * spans at most 4 by 4 cells.
         */
        public static final IntegerProperty PX = IntegerProperty.m_61631_("px", 0, 3);
        public static final IntegerProperty PY = IntegerProperty.m_61631_("py", 0, 3);
        public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;
        public static final BooleanProperty LOCKED = BooleanProperty.m_61465_("locked");
        /**
         * Both planes are four pixels thick through the block centre. PLANE_X spans the full x at
         * z 6..10, and PLANE_Z is the reverse.
         */
        private static final VoxelShape PLANE_X = box(0, 0, 6, 16, 16, 10), PLANE_Z = box(6, 0, 0, 10, 16, 16);
        /**
         * The default state is a closed, unlocked master cell on the X axis.
         */
        public SlidingDoor() { super(properties(0).m_60955_().m_60971_((a,b,c) -> false).m_60960_((a,b,c) -> false)); m_49959_(f_49792_.m_61090_().m_61124_(AXIS, Direction.Axis.X).m_61124_(PX,0).m_61124_(PY,0).m_61124_(OPEN,false).m_61124_(LOCKED,false)); }
        public static boolean master(BlockState state) { return state.m_61143_(PX) == 0 && state.m_61143_(PY) == 0; }
        /**
         * Being open is not enough: a locked cell stays blocking even when OPEN is true. For
         * example, OPEN true with LOCKED true gives false.
         */
        public static boolean passable(BlockState state) { return state.m_61143_(OPEN) && !state.m_61143_(LOCKED); }
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(AXIS, PX, PY, OPEN, LOCKED); }
        /**
         * A passable cell has no shape at all. Otherwise the plane matching AXIS is returned, so
         * AXIS Z uses PLANE_Z.
         */
        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return passable(state) ? Shapes.m_83040_() : state.m_61143_(AXIS)==Direction.Axis.X ? PLANE_X : PLANE_Z; }
        /**
         * No cell of this block draws a model of its own.
         */
        @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
        @Override public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return true; }
        @Override public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { return 1; }
        /**
         * Gives the same passable answer as the shape, for every PathComputationType.
         */
        @Override public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) { return passable(state); }
        /**
         * Only the 0,0 cell gets an entity; every other cell returns null, so the door's entity
         * state lives in that one cell.
         */
        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return master(state) ? new ShipDoorBlockEntity(pos, state) : null; }
        /**
         * Non-master cells get no ticker. For the master, level.f_46443_ selects clientTick over
         * serverTick, and both are wrapped through m_152132_ against DOOR_BE.get().
         */
        @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) { if (!master(state)) return null; return level.f_46443_ ? m_152132_(type, DOOR_BE.get(), (l,s,t,b) -> ShipDoorBlockEntity.clientTick(l,s,t,b)) : m_152132_(type, DOOR_BE.get(), (l,s,t,b) -> ShipDoorBlockEntity.serverTick(l,s,t,b)); }
    }
}
