package com.evsatec.guildworks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * La receta de un puesto: dónde va cada pieza, relativo a su centro
 * y su orientación. Los 5 tipos comparten la forma de 5×5.
 *
 * Los roles se definen en el frame del kit y se rotan hacia la
 * dirección {@code toward} al colocarse en el mundo.
 */
public final class ZoneLayout {

    private ZoneLayout() {}

    /** Qué va en cada celda del molde. Desde VEIN_COAL son nodos de recurso. */
    public enum Role {
        /**
         * Order matters: node() treats every constant from VEIN_COAL onward as a resource node. A
         * new role placed after VEIN_COAL becomes a node, and one placed before it does not.
         */
        CORE, CRATE, LAMP, FLOOR, SOIL, WATER, DOCK,
        VEIN_COAL, VEIN_IRON, VEIN_GOLD, VEIN_CRYSTAL,
        STUMP, ROCK, KI_CRYSTAL;

        /** ¿Es un nodo de recurso? */
        public boolean node() {
            return ordinal() >= VEIN_COAL.ordinal();
        }

        /** ¿Es un rol de suelo? */
        public boolean ground() {
            return this == FLOOR || this == SOIL || this == WATER || this == DOCK;
        }
    }

    /** Una celda del molde: desplazamiento desde el centro
     *  (dy=-1 es el suelo, dy=0 la pieza encima) y el rol que se coloca ahí. */
    public record Placement(int dx, int dy, int dz, Role role) {
        public BlockPos at(BlockPos core) {
            return core.m_7918_(dx, dy, dz);
        }
    }

    /** Índice de una celda del 5×5 (0..24). */
    public static int index(int dx, int dz) {
        // Row-major over the 5×5 grid: (-2,-2) → 0, (0,0) → 12, (2,2) → 24. The +2 and *5 assume
        // ZoneType.SIZE is 5, so changing the size means changing this, the 25-cell arrays and the
        // cell roles.
        return (dx + 2) + (dz + 2) * 5;
    }

    /** Resultado de la comprobación: cada celda y el veredicto global. */
    public record Check(boolean[] cells, boolean ok) {
        public boolean cell(int dx, int dz) {
            return cells[index(dx, dz)];
        }
    }

    /** Dirección hacia el jugador (opuesta a donde mira); si mira
     *  arriba o abajo, SOUTH. */
    public static Direction towardPlayer(Direction facing) {
        return facing.m_122434_().m_122479_() ? facing.m_122424_() : Direction.SOUTH;
    }

    /** Rol de la pieza sobre una celda del 5×5, en el frame del kit
     *  (null = nada). */
    private static Role cellRole(ZoneType type, int lx, int lz) {
        // Arrow cases never fall through. A cell that no branch matches ends at the final return
        // null, which means nothing sits on it.
        switch (type) {
            case MINE -> {
                if (lx == 0 && lz == 0) return Role.CORE;
                if (lx == 2 && lz == 2) return Role.CRATE;
                if (lx == -2 && lz == 2) return Role.LAMP;
                if (lz == -2 && lx == -2) return Role.VEIN_COAL;
                if (lz == -2 && lx == 0) return Role.VEIN_IRON;
                if (lz == -2 && lx == 2) return Role.VEIN_GOLD;
                if (lz == 0 && lx == -2) return Role.VEIN_CRYSTAL;
                // Iron appears twice in the mine, at (0,-2) and (2,0).
                if (lz == 0 && lx == 2) return Role.VEIN_IRON;
            }
            case EXTRACTION -> {
                if (lx == 0 && lz == 0) return Role.CORE;
                if (lx == 2 && lz == 2) return Role.CRATE;
                if (lx == -2 && lz == 2) return Role.LAMP;
                if (lz == -2 && (lx == -2 || lx == 2)) return Role.STUMP;
                if (lz == -2 && lx == 0) return Role.ROCK;
                if (lz == 0 && lx == -2) return Role.KI_CRYSTAL;
                if (lz == 0 && lx == 2) return Role.ROCK;
            }
            case FARM -> {
                if (lx == 0 && lz == 0) return Role.CORE;
                if (lx == 2 && lz == 2) return Role.CRATE;
            }
            case FISHERY -> {
                // The fishery core sits at (0,2), on the dock ring, not at the center. The center
                // cells are water.
                if (lx == 0 && lz == 2) return Role.CORE;
                if (lx == 2 && lz == 2) return Role.CRATE;
                if ((lx == -2 && lz == 2) || (lx == -2 && lz == -2) || (lx == 2 && lz == -2))
                    return Role.LAMP;
            }
            case GUARD -> {
                if (lx == 0 && lz == 0) return Role.CORE;
                if (Math.abs(lx) == 2 && Math.abs(lz) == 2) return Role.LAMP;
            }
        }
        return null;
    }

    /** Rol del suelo bajo una celda del 5×5, en el frame del kit:
     *  · granja: tierra, salvo bajo el núcleo y la caja,
     *  · pesquería: agua en el 3×3 central y muelle alrededor,
     *  · el resto: suelo. */
    private static Role groundRole(ZoneType type, int lx, int lz) {
        return switch (type) {
            case FARM -> (lx == 0 && lz == 0)
                    || (lx == 2 && lz == 2) ? Role.FLOOR : Role.SOIL;
            case FISHERY -> (Math.abs(lx) <= 1 && Math.abs(lz) <= 1)
                    ? Role.WATER : Role.DOCK;
            default -> Role.FLOOR;
        };
    }

    /** El molde completo, rotado hacia {@code toward}. */
    public static List<Placement> layout(ZoneType type, Direction toward) {
        // primero todos los suelos, después las piezas de encima
        List<Placement> ground = new ArrayList<>(25);
        List<Placement> above = new ArrayList<>();
        // lz is the outer loop and lx the inner one, so the first 25 entries follow index(lx, lz)
        // of the kit-frame cell, even though their coordinates are already rotated.
        for (int lz = -ZoneType.HALF; lz <= ZoneType.HALF; lz++) {
            for (int lx = -ZoneType.HALF; lx <= ZoneType.HALF; lx++) {
                int[] w = rotate(lx, lz, toward);
                ground.add(new Placement(w[0], -1, w[1], groundRole(type, lx, lz)));
                Role r = cellRole(type, lx, lz);
                if (r != null) above.add(new Placement(w[0], 0, w[1], r));
            }
        }
        // All ground goes first so that anything placing the list in order has the ground layer
        // down before the pieces that sit on it.
        ground.addAll(above);
        // The layout is unmodifiable, so callers cannot change the shared recipe.
        return Collections.unmodifiableList(ground);
    }

    /** Rol de pieza de una celda del mundo (relativa al centro) con el
     *  puesto orientado hacia {@code toward}. */
    public static Role cellRoleAt(ZoneType type, Direction toward, int dx, int dz) {
        int[] l = unrotate(dx, dz, toward);
        return cellRole(type, l[0], l[1]);
    }

    /** Rol de suelo de una celda del mundo (misma alineación). */
    public static Role groundRoleAt(ZoneType type, Direction toward, int dx, int dz) {
        int[] l = unrotate(dx, dz, toward);
        return groundRole(type, l[0], l[1]);
    }

    /** Rota una celda del frame del kit al frame orientado hacia
     *  {@code toward} (+z ↦ toward, +x ↦ su derecha). */
    static int[] rotate(int lx, int lz, Direction toward) {
        Direction right = toward.m_122428_();
        int x = lx * right.m_122429_() + lz * toward.m_122429_();
        int z = lx * right.m_122431_() + lz * toward.m_122431_();
        return new int[] {x, z};
    }

    /** Rotación inversa: del mundo (dx,dz) al frame del kit. */
    static int[] unrotate(int dx, int dz, Direction toward) {
        Direction right = toward.m_122428_();
        // This is the transpose of the matrix in rotate. It undoes rotate as long as right and
        // toward are perpendicular unit directions.
        int lx = dx * right.m_122429_() + dz * right.m_122431_();
        int lz = dx * toward.m_122429_() + dz * toward.m_122431_();
        return new int[] {lx, lz};
    }

    /** Centro desde un clic: el bloque pulsado si es reemplazable, si no
     *  el vecino por la cara pulsada; después baja hasta 3 bloques
     *  mientras haya reemplazables debajo. */
    public static BlockPos originFrom(BlockGetter level, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        BlockState st = level.m_8055_(pos);
        BlockPos o = st.m_247087_() ? pos : pos.m_121945_(hit.m_82434_());
        // Steps down at most 3 times and stops at the first block below that is not replaceable.
        for (int i = 0; i < 3; i++) {
            BlockPos below = o.m_7495_();
            if (!level.m_8055_(below).m_247087_()) break;
            o = below;
        }
        return o.m_7949_();
    }

    /** ¿Celda libre? Reemplazable y sin fluido. */
    private static boolean free(BlockGetter level, BlockPos p) {
        BlockState s = level.m_8055_(p);
        return s.m_247087_() && s.m_60819_().m_76178_();
    }

    /** ¿Suelo válido? Cara superior sólida y que no sea pieza ni tierra
     *  de otro puesto. */
    private static boolean ground(BlockGetter level, BlockPos p) {
        BlockState s = level.m_8055_(p);
        if (s.m_60734_() instanceof ZonePartBlock || s.m_60734_() instanceof ZoneCoreBlock
                || s.m_60713_(GuildWorks.OUTPOST_SOIL.get())) return false;
        return s.m_60783_(level, p, Direction.UP);
    }

    /** ¿Cabe el puesto? Cada una de las 25 celdas necesita suelo válido
     *  debajo y tres bloques libres encima; las celdas de agua además
     *  una base sólida dos bloques más abajo. */
    public static Check check(BlockGetter level, BlockPos origin, ZoneType type, Direction toward) {
        // On the height check's early return every cell stays false, so callers see the whole 5×5
        // as failing.
        boolean[] cells = new boolean[25];
        boolean all = true;
        // el puesto entero debe caber en la altura del mundo
        if (level instanceof Level l
                && (origin.m_123342_() - ZoneType.HALF < l.m_141937_()
                        || origin.m_123342_() + ZoneType.HALF + 1 > l.m_151558_())) {
            return new Check(cells, false);
        }
        // Every cell is checked even after one fails, so the result marks each bad cell, not just
        // the first.
        for (int dz = -ZoneType.HALF; dz <= ZoneType.HALF; dz++) {
            for (int dx = -ZoneType.HALF; dx <= ZoneType.HALF; dx++) {
                BlockPos c = origin.m_7918_(dx, 0, dz);
                boolean ok = ground(level, c.m_7495_()) && free(level, c)
                        && free(level, c.m_7494_())
                        && free(level, c.m_6630_(ZoneType.HALF));
                // celda de agua: necesita base sólida bajo el agua
                if (ok && groundRoleAt(type, toward, dx, dz) == Role.WATER) {
                    // Only cells already valid are tested here, and only those whose kit-frame
                    // ground is WATER.
                    ok = level.m_8055_(c.m_6625_(ZoneType.HALF))
                            .m_60783_(level, c.m_6625_(ZoneType.HALF), Direction.UP);
                }
                cells[index(dx, dz)] = ok;
                // ok is true only when all 25 cells pass.
                all &= ok;
            }
        }
        return new Check(cells, all);
    }

    /** Caja (minx,minz,maxx,maxz) del puesto en su plano. */
    public static int[] box(BlockPos origin) {
        // Bounds are inclusive. An origin at x=10 covers 8..12.
        return new int[] {
            origin.m_123341_() - ZoneType.HALF, origin.m_123343_() - ZoneType.HALF,
            origin.m_123341_() + ZoneType.HALF, origin.m_123343_() + ZoneType.HALF
        };
    }

    /** ¿Dos cajas (con margen de guarda) se tocan? */
    public static boolean near(int[] a, int[] b, int gap) {
        // Comparisons are inclusive. With boxes x 0..4 and 7..11, a gap of 3 counts as near (7-3 =
        // 4 ≤ 4), while a gap of 2 does not (5 > 4).
        return a[0] - gap <= b[2] && b[0] - gap <= a[2]
            && a[1] - gap <= b[3] && b[1] - gap <= a[3];
    }
}
