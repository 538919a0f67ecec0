/*
 * Registers a set of ship-themed blocks, each paired with a block item, plus a block entity type
 * for the sliding door and a standalone icon item, all through the deferred registers held by
 * BuildingBlocks. Every block field goes through register, which queues the block and then a
 * BlockItem whose supplier resolves that block only when the item itself is built. Most blocks
 * share the settings from properties and differ only in the light level passed in. The nested
 * classes add horizontal facing, per-facing or fixed shapes, axis-aligned runs, a multi-cell door
 * whose corner cell owns the ticking block entity, and a terminal whose light follows a state.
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.RegistryObject;

/**
 * Ship fixture blocks, their block items, the sliding door's block entity
 * type and the ship icon item.
 */
public final class ShipFixtures {
    /**
     * The holder is never instantiated; every member is static.
     */
    private ShipFixtures() {}

    /** Loads the class so its deferred registrations are created. */
    public static void init() {}

    /** The station a ship console serves. */
    public enum Role implements StringRepresentable {
        /**
         * Each constant is stored by its lowercase name, so renaming one changes the value written
         * for states that use it.
         */
        TIMON,
        MISIONES,
        ENFERMERIA,
        ARSENAL,
        GRAVEDAD,
        CAMAROTES,
        TROFEOS,
        MAQUINAS,
        BODEGA,
        SALIDA,
        ASTILLERO;

        @Override
        public String m_7912_() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A property over every Role constant; only Console adds it to its state definition, so only
     * console states carry a role.
     */
    public static final EnumProperty<Role> ROLE = EnumProperty.m_61587_("role", Role.class);

    /**
     * Each field holds a deferred handle; calling get on it is valid only after the block register
     * has run.
     */
    public static final RegistryObject<Block> CONSOLE = register("ship_console", () -> new Console());
    public static final RegistryObject<Block> HOLO = register("ship_holo_table", () -> new Table());
    public static final RegistryObject<Block> LIFT = register("ship_lift_pad",
            () -> new Block(properties(8)));
    public static final RegistryObject<Block> PANEL = register("ship_hull_panel",
            () -> new Directional(4));
    /**
     * The false flag takes Directional's non-full-cube branch, but Directional has no shape
     * override, so the nozzle keeps the default shape.
     */
    public static final RegistryObject<Block> ENGINE = register("ship_engine_nozzle",
            () -> new Directional(13, false));

    /**
     * The eclipse blocks differ only in light: ECLIPSE_PLASMA emits 13 and the rest emit 0.
     */
    public static final RegistryObject<Block> ECLIPSE_STEEL = register("eclipse_steel",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> ECLIPSE_IVORY = register("eclipse_ivory",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> ECLIPSE_SHADOW = register("eclipse_shadow",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> ECLIPSE_GOLD = register("eclipse_gold",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> ECLIPSE_RED = register("eclipse_red",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> ECLIPSE_GLASS = register("eclipse_glass",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> ECLIPSE_PLASMA = register("eclipse_plasma",
            () -> new Block(properties(13)));
    public static final RegistryObject<Block> ECLIPSE_VENT = register("eclipse_vent",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> ECLIPSE_PANEL = register("eclipse_panel",
            () -> new Block(properties(0)));
    /**
     * On top of the shared settings, the reactor chains the same extra setting that Prop and
     * Pillar apply for their non-cube shapes.
     */
    public static final RegistryObject<Block> REACTOR = register("ship_reactor",
            () -> new Block(properties(15).m_60955_()));

    public static final RegistryObject<Block> CABIN_WALL = register("cabin_wall",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> CABIN_DECK = register("cabin_deck",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> CABIN_RIB = register("cabin_rib",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> CABIN_VENT = register("cabin_vent",
            () -> new Block(properties(0)));
    /**
     * The two coloured cabin blocks emit light 9; the other cabin blocks emit none.
     */
    public static final RegistryObject<Block> CABIN_CYAN = register("cabin_cyan",
            () -> new Block(properties(9)));
    public static final RegistryObject<Block> CABIN_AMBER = register("cabin_amber",
            () -> new Block(properties(9)));
    public static final RegistryObject<Block> CABIN_GRATE = register("cabin_grate",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> CABIN_WALL_PIPE = register("cabin_wall_pipe",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> CEILING_LIGHT = register("ship_ceiling_light",
            () -> new Block(properties(15)));
    public static final RegistryObject<Block> FLOOR_LIGHT = register("ship_floor_light",
            () -> new Block(properties(10)));
    /**
     * The shape is given facing north and hugs z 13.25 to 16, the north-facing block's south edge;
     * Shaped turns it for the other three facings.
     */
    public static final RegistryObject<Block> WALL_SCREEN = register("ship_wall_screen",
            () -> new Shaped(8, box(0.5, 2.5, 13.25, 15.5, 14.0, 16.0)));

    /**
     * A Prop keeps this one box for every state, so the crate's shape never turns.
     */
    public static final RegistryObject<Block> CRATE = register("ship_crate",
            () -> new Prop(0, box(0.5, 0, 0.5, 15.5, 15, 15.5)));
    public static final RegistryObject<Block> LOCKER = register("ship_locker",
            () -> new Shaped(2, box(0.5, 0, 1.5, 15.5, 16, 15.5)));
    public static final RegistryObject<Block> SEAT = register("ship_seat",
            () -> new Shaped(3, box(3, 0, 2, 13, 11, 13)));
    public static final RegistryObject<Block> SLEEP_POD = register("ship_sleep_pod",
            () -> new Shaped(5, box(1, 0, 0.5, 15, 12, 15.5)));
    /**
     * The north-facing railing occupies the z 0 to 2 strip along its north edge; rotate moves that
     * strip for other facings.
     */
    public static final RegistryObject<Block> RAILING = register("ship_railing",
            () -> new Shaped(6, box(0, 0, 0, 16, 16, 2)));
    public static final RegistryObject<Block> SERVER_RACK = register("ship_server_rack",
            () -> new Shaped(5, box(0.5, 0, 1.5, 15.5, 16, 15.5)));

    /**
     * PIPE takes the thick 12 by 8 cross-section, while CABLE further down takes the thin 9 by 9
     * one.
     */
    public static final RegistryObject<Block> PIPE = register("ship_pipe", () -> new Pillar(1, true));
    public static final RegistryObject<Block> SCAFFOLD = register("ship_scaffold",
            () -> new Prop(0, box(0, 0, 0, 16, 16, 16)));
    /**
     * BLUEPRINT, FORCE_FIELD, REACTOR_GLASS and AIRLOCK_FIELD all pass solid as true, so each
     * keeps its collision and only its visual shape is empty.
     */
    public static final RegistryObject<Block> BLUEPRINT = register("ship_blueprint",
            () -> new Energy(9, true));
    public static final RegistryObject<Block> FORCE_FIELD = register("ship_force_field",
            () -> new Energy(7, true));
    public static final RegistryObject<Block> TURRET = register("ship_turret",
            () -> new Shaped(3, box(1.5, 0, 1.5, 14.5, 11, 14.5)));
    public static final RegistryObject<Block> MISSILE_POD = register("ship_missile_pod",
            () -> new Shaped(4, box(1.5, 0, 1.5, 14.5, 14.5, 15)));
    public static final RegistryObject<Block> REACTOR_GLASS = register("ship_reactor_glass",
            () -> new Energy(12, true));
    public static final RegistryObject<Block> REACTOR_CASING = register("ship_reactor_casing",
            () -> new Block(properties(6)));
    public static final RegistryObject<Block> CABLE = register("ship_cable",
            () -> new Pillar(5, false));

    public static final RegistryObject<Block> ORB_PANEL = register("orbiter_panel",
            () -> new Block(properties(0)));
    /**
     * Within the orbiter set, the band and glowing floor emit 6, the column 7 and the light 15.
     */
    public static final RegistryObject<Block> ORB_BAND = register("orbiter_band",
            () -> new Block(properties(6)));
    public static final RegistryObject<Block> ORB_BASE = register("orbiter_base",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> ORB_COLUMN = register("orbiter_column",
            () -> new Block(properties(7)));
    public static final RegistryObject<Block> ORB_FLOOR = register("orbiter_floor",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> ORB_FLOOR_GLOW = register("orbiter_floor_glow",
            () -> new Block(properties(6)));
    public static final RegistryObject<Block> ORB_CEILING = register("orbiter_ceiling",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> ORB_LIGHT = register("orbiter_light",
            () -> new Block(properties(15)));

    public static final RegistryObject<Block> DOOR_JAMB = register("ship_door_jamb",
            () -> new Block(properties(5)));
    public static final RegistryObject<Block> DOOR_LINTEL = register("ship_door_lintel",
            () -> new Block(properties(5)));

    public static final RegistryObject<Block> DOOR = register("ship_door", SlidingDoor::new);
    /**
     * The lambda reads DOOR.get() only when the block entity register fires, by which point the
     * door block must already exist; DOOR is the only block listed for this type.
     */
    public static final RegistryObject<BlockEntityType<ShipDoorBlockEntity>> DOOR_BE =
            BuildingBlocks.BLOCK_ENTITIES.register("ship_door", () -> BlockEntityType.Builder
                    .m_155273_(ShipDoorBlockEntity::new, DOOR.get()).m_58966_(null));

    public static final RegistryObject<Block> CORSAIR_PLATE = register("corsair_plate",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> CORSAIR_PLATE_RED = register("corsair_plate_red",
            () -> new Block(properties(6)));
    public static final RegistryObject<Block> CORSAIR_FLOOR = register("corsair_floor",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> CORSAIR_GRATE = register("corsair_grate",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> CORSAIR_PILLAR = register("corsair_pillar",
            () -> new Block(properties(7)));
    public static final RegistryObject<Block> CORSAIR_VENT = register("corsair_vent",
            () -> new Block(properties(5)));
    public static final RegistryObject<Block> CORSAIR_LAMP = register("corsair_lamp",
            () -> new Block(properties(15)));
    public static final RegistryObject<Block> CORSAIR_HAZARD = register("corsair_hazard",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> CORSAIR_PIPES = register("corsair_pipes",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> CORSAIR_CEILING = register("corsair_ceiling",
            () -> new Block(properties(0)));
    /**
     * The table shape is the union of a full-width top slab from y 12 to 15.5 and a central 5 by 5
     * leg up to y 12.
     */
    public static final RegistryObject<Block> CORSAIR_TABLE = register("corsair_table",
            () -> new Prop(0, Shapes.m_83110_(
                    box(0, 12, 0, 16, 15.5, 16),
                    box(5.5, 0, 5.5, 10.5, 12, 10.5))));
    /**
     * An empty anonymous subclass of IronBarsBlock built with light 4 and the extra setting used
     * for non-cube shapes.
     */
    public static final RegistryObject<Block> CORSAIR_RAIL = register("corsair_rail",
            () -> new IronBarsBlock(properties(4).m_60955_()) {});

    public static final RegistryObject<Block> HULL_SCORCHED = register("hull_scorched",
            () -> new Block(properties(0)));
    public static final RegistryObject<Block> HULL_CRACKED = register("hull_cracked",
            () -> new Block(properties(0)));
    /**
     * Of the hull variants, only the breach emits light, at 6.
     */
    public static final RegistryObject<Block> HULL_BREACH = register("hull_breach",
            () -> new Block(properties(6)));

    public static final RegistryObject<Block> AIRLOCK_FIELD = register("ship_airlock_field",
            () -> new Energy(10, true));

    public static final RegistryObject<Block> OVERLOAD_TERMINAL =
            register("ship_overload_terminal", OverloadTerminal::new);

    /**
     * Registered straight on the item register, so unlike the block fields the icon has no block
     * behind it.
     */
    public static final RegistryObject<Item> ICON = BuildingBlocks.ITEMS.register("ship_icon",
            () -> new Item(new Item.Properties()));

    // --- plumbing -----------------------------------------------------------

    private static BlockBehaviour.Properties properties(int light) {
        // Each call starts its own settings chain, so callers may chain more onto the result
        // without touching other blocks. The final function ignores the state it is given and
        // returns the captured light, so properties(15) gives every state of the block 15.
        // OverloadTerminal chains a state-dependent function after this one.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(-1f, 3_600_000f)
                .m_60918_(SoundType.f_56743_)
                .m_222994_()
                .m_60953_(s -> light);
    }

    private static RegistryObject<Block> register(String name, Supplier<Block> make) {
        // The block is queued first; the item supplier captures the returned handle.
        RegistryObject<Block> block = BuildingBlocks.BLOCKS.register(name, make);
        // The item reuses the block's name, so a repeated name would clash in both registers.
        // block.get() runs only when the item is constructed, which relies on blocks being
        // registered before items.
        BuildingBlocks.ITEMS.register(name,
                () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    private static VoxelShape box(double x0, double y0, double z0,
                                  double x1, double y1, double z1) {
        // Arguments are in sixteenths of a block, as the 0 to 16 spans across this class show;
        // rotate, by contrast, works in whole-block units because it subtracts from 1.
        return Block.m_49796_(x0, y0, z0, x1, y1, z1);
    }

    /**
     * Rotates a north-facing shape to the given horizontal facing, one
     * quarter turn at a time.
     */
    static VoxelShape rotate(VoxelShape north, Direction facing) {
        // North shapes are returned unchanged. Up and down fall to zero turns in the switch but
        // are still rebuilt box by box.
        if (facing == Direction.NORTH) return north;
        // A one-element array is used because the lambda below cannot reassign a local; it starts
        // empty and each turned box is unioned into it.
        final VoxelShape[] out = { Shapes.m_83040_() };
        // Each quarter turn maps (x, z) to (1 - z, x), keeping every min below its max.
        final int turns = switch (facing) { case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0; };
        // For example, the wall screen box x 0.5 to 15.5 and z 13.25 to 16 turned once for EAST
        // becomes x 0 to 2.75 and z 0.5 to 15.5 in sixteenths.
        north.m_83286_((x0, y0, z0, x1, y1, z1) -> {
            double ax0 = x0, az0 = z0, ax1 = x1, az1 = z1;
            // Two turns give a half turn: the railing strip at z 0 to 2 first becomes x 14 to 16,
            // then z 14 to 16, so a south-facing railing sits on its south edge.
            for (int i = 0; i < turns; i++) {
                // All four new values are computed before any is overwritten, since each formula
                // reads the old coordinates. Pairing 1 - az1 with the minimum works because z0 <
                // z1 gives 1 - z1 < 1 - z0.
                double nx0 = 1 - az1, nz0 = ax0;
                double nx1 = 1 - az0, nz1 = ax1;
                ax0 = nx0; az0 = nz0; ax1 = nx1; az1 = nz1;
            }
            // Heights pass through untouched; only x and z turn.
            out[0] = Shapes.m_83110_(out[0], Shapes.m_83048_(ax0, y0, az0, ax1, y1, az1));
        });
        return out[0];
    }

    // --- base -----------------------------------------------------------------

    /**
     * A horizontal-facing block, north by default, placed facing the player.
     */
    public static class Directional extends HorizontalDirectionalBlock {
        /**
         * The public form always uses the full-cube settings.
         */
        public Directional(int light) { this(light, true); }

        protected Directional(int light, boolean fullCube) {
            // A non-full-cube block chains the extra setting onto the shared properties.
            super(fullCube ? properties(light) : properties(light).m_60955_());
            // This runs after super so the state definition exists; the default state faces north.
            m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54117_); }

        @Override
        public BlockState m_6843_(BlockState s, Rotation r) {
            // Maps the stored facing through the rotation and writes it back, leaving every other
            // property as it was.
            return s.m_61124_(f_54117_, r.m_55954_(s.m_61143_(f_54117_)));
        }

        @Override
        public BlockState m_6943_(BlockState s, Mirror mirror) {
            // Turns the mirror into a rotation for the current facing and applies it to the whole
            // state, which lands back in the rotation logic above.
            return s.m_60717_(mirror.m_54846_(s.m_61143_(f_54117_)));
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext ctx) {
            // The block faces opposite to the placer's horizontal direction: a player looking
            // north gets a south-facing block that faces them.
            return m_49966_().m_61124_(f_54117_, ctx.m_8125_().m_122424_());
        }
    }

    /**
     * A non-occluding directional block whose shape is given facing north and
     * rotated for each facing.
     */
    public static class Shaped extends Directional {
        /**
         * Filled once in the constructor, so each lookup is a single map read.
         */
        private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

        public Shaped(int light, VoxelShape north) {
            super(light, false);
            // One rotated copy is stored for each of the four horizontal facings.
            for (Direction d : Direction.Plane.HORIZONTAL) shapes.put(d, rotate(north, d));
        }

        @Override
        public VoxelShape m_5940_(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
            // A facing missing from the map gets a full-block shape.
            return shapes.getOrDefault(s.m_61143_(f_54117_), Shapes.m_83144_());
        }
        @Override public boolean m_7420_(BlockState s, BlockGetter w, BlockPos p) { return true; }
        @Override public float m_7749_(BlockState s, BlockGetter w, BlockPos p) { return 1f; }
    }

    /**
     * A non-occluding block with one fixed shape for every state.
     */
    public static class Prop extends Block {
        /**
         * One shape shared by every state; Prop has no facing property, so nothing turns.
         */
        private final VoxelShape shape;

        public Prop(int light, VoxelShape shape) {
            super(properties(light).m_60955_());
            this.shape = shape;
        }

        @Override
        public VoxelShape m_5940_(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) { return shape; }
        @Override
        public boolean m_7420_(BlockState s, BlockGetter w, BlockPos p) { return true; }
        @Override
        public float m_7749_(BlockState s, BlockGetter w, BlockPos p) { return 1f; }
    }

    /**
     * A run along one axis: thick runs use a 12x8 cross-section, others a
     * centred 9x9 one.
     */
    public static class Pillar extends RotatedPillarBlock {
        /**
         * Chosen once at construction and shared by every state of the block.
         */
        private final boolean thick;

        public Pillar(int light, boolean thickPipe) {
            super(properties(light).m_60955_());
            this.thick = thickPipe;
        }

        @Override
        public VoxelShape m_5940_(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
            // Thick runs along X span the full length in x, y 2 to 14 and z 4 to 12. Z swaps the x
            // and z spans, and the default case, the Y axis, stands upright with 12 across x and 8
            // across z. Thin runs are centred at 3.5 to 12.5 on both cross axes.
            return switch (s.m_61143_(f_55923_)) {
                case X -> thick ? m_49796_(0, 2, 4, 16, 14, 12) : m_49796_(0, 3.5, 3.5, 16, 12.5, 12.5);
                case Z -> thick ? m_49796_(2, 4, 0, 14, 12, 16) : m_49796_(3.5, 3.5, 0, 12.5, 12.5, 16);
                default -> thick ? m_49796_(2, 0, 4, 14, 16, 12) : m_49796_(3.5, 0, 3.5, 12.5, 16, 12.5);
            };
        }
        @Override
        public boolean m_7420_(BlockState s, BlockGetter w, BlockPos p) { return true; }
    }

    /**
     * The invisible sliding door cell. Only the cell at px 0, py 0 carries the
     * block entity and ticks.
     */
    public static final class SlidingDoor extends net.minecraft.world.level.block.BaseEntityBlock {
        /** The axis the door plane spans. */
        public static final net.minecraft.world.level.block.state.properties.EnumProperty<
                net.minecraft.core.Direction.Axis> AXIS;
        /** The cell's position within the door frame. */
        public static final net.minecraft.world.level.block.state.properties
                .IntegerProperty PX, PY;
        public static final net.minecraft.world.level.block.state.properties.BooleanProperty OPEN, LOCKED;
        public SlidingDoor() {
            // The two predicates chained here answer false for every state and position.
            super(properties(0).m_60955_()
                    .m_60971_((s, w, p) -> false)
                    .m_60960_((s, w, p) -> false));
            // The default state is closed, unlocked and at cell 0,0, so a cell placed from it is a
            // master.
            m_49959_(this.f_49792_.m_61090_().m_61124_(AXIS, net.minecraft.core.Direction.Axis.X)
                    .m_61124_(PX, 0).m_61124_(PY, 0)
                    .m_61124_(OPEN, false).m_61124_(LOCKED, false));
        }
        /** Whether this is the cell that owns the block entity. */
        public static boolean master(BlockState s) {
            // With PX and PY each ranging from 0 to 3, a frame has at most 16 cells and exactly
            // one of them answers true here.
            return s.m_61143_(PX) == 0 && s.m_61143_(PY) == 0;
        }
        /** Open and not locked. */
        public static boolean passable(BlockState s) {
            // LOCKED wins over OPEN: a state that is open and locked is not passable.
            return s.m_61143_(OPEN) && !s.m_61143_(LOCKED);
        }
        static {
            // AXIS and OPEN reuse shared properties, while PX, PY and LOCKED are created here; all
            // five must be set before any door is constructed.
            AXIS = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61364_;
            // 0 to 3 gives four columns and four rows of cells.
            PX = net.minecraft.world.level.block.state.properties.IntegerProperty.m_61631_("px", 0, 3);
            PY = net.minecraft.world.level.block.state.properties.IntegerProperty.m_61631_("py", 0, 3);
            OPEN = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61446_;
            LOCKED = net.minecraft.world.level.block.state.properties.BooleanProperty.m_61465_("locked");
        }
        @Override
        protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block,
                BlockState> b) { b.m_61104_(AXIS, PX, PY, OPEN, LOCKED); }
        @Override
        public net.minecraft.world.phys.shapes.VoxelShape m_5940_(BlockState s,
                net.minecraft.world.level.BlockGetter w, BlockPos p,
                net.minecraft.world.phys.shapes.CollisionContext c) {
            // A passable cell has no collision so entities walk through. A closed or locked one
            // gets a 4-thick slab centred in the cell, spanning x for the X axis and z for the Z
            // axis.
            return passable(s) ? Shapes.m_83040_() : (s.m_61143_(AXIS)
                    == net.minecraft.core.Direction.Axis.X ? PLANE_X : PLANE_Z);
        }
        /**
         * Although declared after the method, these finals are set during class initialisation,
         * before any door instance can ask for a shape.
         */
        private static final net.minecraft.world.phys.shapes.VoxelShape PLANE_X =
                m_49796_(0, 0, 6, 16, 16, 10);
        private static final net.minecraft.world.phys.shapes.VoxelShape PLANE_Z =
                m_49796_(6, 0, 0, 10, 16, 16);
        @Override
        public RenderShape m_7514_(BlockState s) { return RenderShape.INVISIBLE; }
        @Override
        public boolean m_7420_(BlockState s, BlockGetter w, BlockPos p) { return true; }
        @Override
        public float m_7749_(BlockState s, BlockGetter w, BlockPos p) { return 1; }
        /** Path-finders pass only where the door is passable. */
        @Override
        public boolean m_7357_(BlockState s, BlockGetter w, BlockPos p,
                net.minecraft.world.level.pathfinder.PathComputationType t) {
            // An open but locked door therefore still blocks path-finders.
            return passable(s);
        }
        @Override
        public net.minecraft.world.level.block.entity.BlockEntity m_142194_(BlockPos pos,
                BlockState state) { return master(state) ? new ShipDoorBlockEntity(pos, state) : null; }
        @Override
        public <T extends net.minecraft.world.level.block.entity.BlockEntity>
                net.minecraft.world.level.block.entity.BlockEntityTicker<T> m_142354_(
                net.minecraft.world.level.Level level, BlockState state,
                net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
            // Non-master cells get no ticker, matching their lack of a block entity.
            if (!master(state)) return null;
            // The side of the level chooses clientTick or serverTick; the helper also checks that
            // the requested type is DOOR_BE.
            return level.f_46443_
                    ? m_152132_(type, DOOR_BE.get(), ShipDoorBlockEntity::clientTick)
                    : m_152132_(type, DOOR_BE.get(), ShipDoorBlockEntity::serverTick);
        }
    }

    /**
     * A directional terminal that dims from light 10 to 3 once spent.
     */
    public static final class OverloadTerminal extends HorizontalDirectionalBlock {
        /**
         * Set on a terminal once it is spent; its only effect shown here is on the light function.
         */
        public static final BooleanProperty SPENT = BooleanProperty.m_61465_("spent");
        private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

        public OverloadTerminal() {
            // The light follows SPENT: 10 while unspent and 3 once spent.
            super(properties(0).m_60955_()
                    .m_60953_(s -> s.m_61143_(SPENT) ? 3 : 10));
            // Terminals start facing north and unspent.
            m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(SPENT, false));
            // In sixteenths: a 14 by 14 base plate 3 high, a 6 by 6 stem up to 11, and a 12 by 10
            // top from 11 to 14, all given facing north.
            final VoxelShape north = Shapes.m_83124_(
                    m_49796_(1, 0, 1, 15, 3, 15),
                    m_49796_(5, 3, 6, 11, 11, 12),
                    m_49796_(2, 11, 3, 14, 14, 13));
            for (Direction d : Direction.Plane.HORIZONTAL) shapes.put(d, rotate(north, d));
        }
        /**
         * Both facing and SPENT must be listed, because the constructor sets both on the default
         * state.
         */
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54117_, SPENT); }
        @Override public BlockState m_6843_(BlockState s, net.minecraft.world.level.block.Rotation r) { return s.m_61124_(f_54117_, r.m_55954_(s.m_61143_(f_54117_))); }
        @Override public BlockState m_6943_(BlockState s, net.minecraft.world.level.block.Mirror mir) { return s.m_60717_(mir.m_54846_(s.m_61143_(f_54117_))); }
        /**
         * Like Directional, the terminal faces back toward the player who places it.
         */
        @Override public BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext c) { return this.m_49966_().m_61124_(f_54117_, c.m_8125_().m_122424_()); }
        @Override public VoxelShape m_5940_(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) { return shapes.getOrDefault(s.m_61143_(f_54117_), Shapes.m_83144_()); }
        @Override public boolean m_7420_(BlockState s, BlockGetter w, BlockPos p) { return true; }
        @Override public float m_7749_(BlockState s, BlockGetter w, BlockPos p) { return 1f; }
    }

    /**
     * A see-through block with an empty visual shape; non-solid ones also have
     * no collision.
     */
    public static final class Energy extends net.minecraft.world.level.block.HalfTransparentBlock {
        /**
         * Set once per block; solid() exposes it to other code.
         */
        private final boolean solid;

        public Energy(int glow, boolean solid) {
            // Both branches chain the same two always-false predicates; the non-solid branch adds
            // one more call, which per the class description removes collision.
            super(solid
                    ? properties(glow).m_60955_()
                        .m_60971_((s, w, p) -> false)
                        .m_60960_((s, w, p) -> false)
                    : properties(glow).m_60955_().m_60910_()
                        .m_60971_((s, w, p) -> false)
                        .m_60960_((s, w, p) -> false));
            this.solid = solid;
        }
        @Override
        public boolean m_7420_(BlockState s, BlockGetter w, BlockPos p) { return true; }
        @Override
        public float m_7749_(BlockState s, BlockGetter w, BlockPos p) { return 1f; }
        @Override
        public VoxelShape m_5909_(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
            // The visual shape is empty for every state, independent of solid.
            return Shapes.m_83040_();
        }
        public boolean solid() { return solid; }
    }

    /** A ship console with a station role, TIMON by default. */
    public static final class Console extends Directional {
        public Console() {
            // Light 8, using the non-full-cube branch.
            super(8, false);
            // Builds on the north-facing default set by super and adds the TIMON role, so a new
            // console faces north and serves TIMON.
            m_49959_(m_49966_().m_61124_(ROLE, Role.TIMON));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
            // Adds facing before the role, so console states carry both properties.
            super.m_7926_(b);
            b.m_61104_(ROLE);
        }

        @Override
        public VoxelShape m_5940_(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
            // One 14 by 14 full-height box, the same for every facing and role.
            return m_49796_(1, 0, 1, 15, 16, 15);
        }
    }

    /** The holo table: a low, lit, non-occluding block. */
    public static final class Table extends Block {
        public Table() {
            // Light 10, with the extra setting used for non-cube shapes.
            super(properties(10).m_60955_());
        }

        @Override
        public VoxelShape m_5940_(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
            // A 14 by 14 box 10 high, the same for every state.
            return m_49796_(1, 0, 1, 15, 10, 15);
        }
    }
}
