package com.evsatec.client.workbench;

import com.evsatec.EvsaTec;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Estado 3D de la mesa (orientación, lattice de proyección, fantasma y el
 *  vuelo de los ítems que colapsan al fantasma) más los efectos in-world
 *  (partículas y sonido): clacking al bajar ítems, vuelo de absorción, squash
 *  de la forja, latido del fantasma. Todo es visual/cliente. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TableView {
    private TableView() {}

    /** Lado de una celda de la grilla 3×3 (centrada en `top`). */
    static final float CELL = 0.29f;
    /**
     * Resting height of the ghost above top. tick eases ghostY toward this value or FORGE_Y.
     */
    static final double GHOST_Y = 0.36;
    /** Altura del fantasma durante la forja. */
    static final double FORGE_Y = 0.03;
    private static double ghostY = GHOST_Y;

    /** Escala base del fantasma. */
    private static final float GHOST_SCALE = 0.78f;

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    @Nullable private static BlockPos table;
    @Nullable private static CraftingMenu menu;
    @Nullable private static Ingredient[] layout;   // 9 posiciones de la grilla
    private static ItemStack target = ItemStack.f_41583_;

    private static Vec3 top = Vec3.f_82478_;
    private static Vec3 fwd = new Vec3(0, 0, -1);
    private static Vec3 right = new Vec3(1, 0, 0);

    /** Lattice proyectado 4×4 (vértices de la grilla 3×3) en GUI px, usado
     *  para click→celda con la misma geometría que se dibuja. */
    private static final float[][] LATTICE = new float[16][2]; // i fwd-idx, j right-idx
    private static final float[] GHOST = new float[3]; // cx, cy, radioPx
    private static boolean projected;
    private static long projectedAt;

    // Estado frame a frame (tick de cliente)
    private static final int[] lastCounts = new int[9];
    private static boolean countsReady;
    private static float fillShown;         // 0..1, suavizado para render
    private static float fillTarget;
    private static float pulse;     // boost del latido del fantasma (0..1 → 0)
    private static float punch;     // impulso de acompañamiento al golpe de forja
    private static boolean wasComplete;

    /** Vuelo de un ítem que viaja de una celda hacia el fantasma. */
    private record Fly(ItemStack stack, Vec3 from, long startNs, float seconds,
                       boolean pulseOnArrive) {}
    private static final List<Fly> FLIES = new ArrayList<>();
    private static long lastFrameNs;
    private static int ticks;

    // ── Ciclo de vida (cliente) ──────────────────────────────────────────────

    static void bind(@Nullable BlockPos pos, CraftingMenu m) {
        // A re-bind keeps the orientation only when both the position and the exact menu instance
        // match.
        boolean same = pos != null && pos.equals(table) && m == menu;
        // Layout and target are kept; only setRecipe or unbind replace them.
        table = pos; menu = m; countsReady = false; FLIES.clear(); fillShown = 0;
        wasComplete = false;
        // Re-bind de la misma mesa y menú: la orientación se conserva.
        // Solo una mesa/menú nuevo re-toma el facing.
        if (pos != null && !same) orient(pos);
    }

    static void unbind(CraftingMenu m) {
        // An unbind from a menu that is no longer bound must not clear a newer binding.
        if (menu != m) return;
        table = null; menu = null; layout = null; target = ItemStack.f_41583_;
        projected = false; FLIES.clear();
    }

    static void setRecipe(@Nullable Ingredient[] lay, ItemStack result) {
        layout = lay; target = result.m_41777_(); wasComplete = false; // receta nueva → volver a armar
    }

    // ── Getters espaciales ───────────────────────────────────────────────────

    @Nullable static BlockPos table() { return table; }
    static Vec3 top() { return top; }
    static Vec3 fwd() { return fwd; }
    static Vec3 right() { return right; }

    /** Centro actual del fantasma en el mundo (baja durante la forja). */
    static Vec3 ghostPos() {
        return top.m_82520_(0, ghostY, 0);
    }

    /** Ajusta la orientación a la dirección dada, redondeada a un eje horizontal. */
    static void face(Vec3 dir) {
        if (dir.m_82556_() < 1.0e-4) return;

        // Only the larger horizontal component is kept, rounded and reduced to its sign, with ties
        // going to Z. If it rounds to zero, for example (0.3, 0, 0.4), fwd falls back to +Z below.
        fwd = Math.abs(dir.f_82479_) > Math.abs(dir.f_82481_)
                ? new Vec3(Math.signum(Math.round(dir.f_82479_)), 0, 0)
                : new Vec3(0, 0, Math.signum(Math.round(dir.f_82481_)));
        if (fwd.m_82556_() < 0.5) fwd = new Vec3(0, 0, 1);

        // right is fwd turned a quarter about Y. fwd (0,0,-1) gives right (1,0,0), matching the
        // initial values.
        right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
    }

    private static void orient(BlockPos pos) {
        top = Vec3.m_82512_(pos).m_82520_(0, 0.5, 0);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        double dx = player == null ? 0 : top.f_82479_ - player.m_20185_();
        double dz = player == null ? -1 : top.f_82481_ - player.m_20189_();
        // fwd follows the dominant horizontal axis from the player to the table, with ties going
        // to Z. With no player, fwd defaults to (0,0,-1).
        if (Math.abs(dx) > Math.abs(dz)) fwd = new Vec3(Math.signum(dx), 0, 0);
        else fwd = new Vec3(0, 0, dz == 0 ? -1 : Math.signum(dz));
        right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
    }

    /** Centro mundial de la celda {@code g} (0-8), apenas sobre la superficie. */
    static Vec3 cell(int g) {
        int r = g / 3, c = g % 3;
        // Row 0 lies CELL along fwd and column 0 lies CELL toward -right. So g=0 is the fwd/-right
        // corner, g=4 the centre and g=8 the opposite corner. The 0.004 lift keeps items off the
        // surface plane.
        return top.m_82549_(fwd.m_82490_((1 - r) * CELL)).m_82549_(right.m_82490_((c - 1) * CELL))
                .m_82520_(0, 0.004, 0);
    }

    // ── Proyección pantalla (GUI px) ─────────────────────────────────────────

    static boolean projected() { return projected && table != null && System.currentTimeMillis() - projectedAt < 500; }

    /** Vértice {fwd-idx i, right-idx j} ∈ 0..3. i=0 = fila de arriba (fwd). */
    static float[] lattice(int i, int j) { return LATTICE[i * 4 + j]; }

    /** {x, y, radio} del fantasma en GUI px. */
    static float[] ghostScreen() { return GHOST; }

    /** Celda {@code g} (0-8) dentro de su cuadrilátero proyectado, o −1.
     *  Test punto-en-cuad sobre el propio lattice de dibujo. */
    static int cellAt(double mx, double my) {
        if (!projected()) return -1;
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) {
            // cuadrilátero (r,c)-(r,c+1)-(r+1,c+1)-(r+1,c) por sus 4 esquinas
            if (inQuad(mx, my, lattice(r, c), lattice(r, c + 1), lattice(r + 1, c + 1), lattice(r + 1, c)))
                return r * 3 + c;
        }
        return -1;
    }

    /** ¿El cursor está sobre la mesa? Usa la silueta de la malla entera,
     *  agrandada un poco desde su centro, o el fantasma. */
    static boolean overTable(double mx, double my) {
        if (!projected()) return false;
        float[] a = lattice(0, 0), b = lattice(0, 3), c = lattice(3, 3), d = lattice(3, 0);
        float cx = (a[0] + b[0] + c[0] + d[0]) / 4f, cy = (a[1] + b[1] + c[1] + d[1]) / 4f;
        // The outline is grown 12% from its centre, so clicks just off the edge still count.
        return inQuad(mx, my, grow(a, cx, cy), grow(b, cx, cy), grow(c, cx, cy), grow(d, cx, cy))
                || overGhost(mx, my);
    }

    /** ¿Sobre el fantasma? Solo si hay objetivo o resultado que mostrar. */
    static boolean overGhost(double mx, double my) {
        // No hit area while there is nothing to show in the ghost.
        if (!projected() || (target.m_41619_() && resultStack().m_41619_())) return false;
        double dx = mx - GHOST[0], dy = my - GHOST[1];
        return dx * dx + dy * dy <= GHOST[2] * GHOST[2];
    }

    private static float[] grow(float[] p, float cx, float cy) {
        float k = 1.12f;
        return new float[] {cx + (p[0] - cx) * k, cy + (p[1] - cy) * k};
    }

    private static boolean inQuad(double x, double y, float[] a, float[] b, float[] c, float[] d) {
        // Splits the quad along the a–c diagonal, so the corners must be passed in order around
        // the quad, as cellAt and overTable do.
        return inTri(x, y, a, b, c) || inTri(x, y, a, c, d);
    }

    private static boolean inTri(double x, double y, float[] a, float[] b, float[] c) {
        double d1 = (x - b[0]) * (a[1] - b[1]) - (a[0] - b[0]) * (y - b[1]);
        double d2 = (x - c[0]) * (b[1] - c[1]) - (b[0] - c[0]) * (y - c[1]);
        double d3 = (x - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (y - a[1]);
        // Each d is the sign of the point against one edge. The point is inside when the signs
        // don't mix, so either winding works and a point on an edge counts as inside.
        boolean neg = d1 < 0 || d2 < 0 || d3 < 0, pos = d1 > 0 || d2 > 0 || d3 > 0;
        return !(neg && pos);
    }

    @Nullable
    private static float[] project(Vec3 p, Vec3 cam, Matrix4f view, Matrix4f proj, int gw, int gh) {
        Vector4f v = new Vector4f((float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_),
                (float) (p.f_82481_ - cam.f_82481_), 1f);
        view.transform(v);
        proj.transform(v);
        // A w at or near zero puts the point at or behind the camera plane, where dividing would
        // flip or blow up the result. Returning null makes capture mark the projection unusable.
        if (v.w() <= 1.0e-4f) return null;
        float nx = v.x() / v.w(), ny = v.y() / v.w();
        // Maps clip coords -1..1 to GUI px, with y flipped because GUI y grows downward. For
        // example, nx=0, ny=1 gives (gw/2, 0), the top centre.
        return new float[] {(nx * 0.5f + 0.5f) * gw, (0.5f - ny * 0.5f) * gh};
    }

    private static ItemStack resultStack() {
        // The result is slot 0; grid slots follow as 1..9 in gridStack.
        return menu == null || menu.f_38839_.isEmpty() ? ItemStack.f_41583_
                : menu.m_38853_(0).m_7993_();
    }

    private static ItemStack gridStack(int g) {
        // A menu with 9 slots or fewer has no grid, so every cell reads empty.
        return menu == null || menu.f_38839_.size() <= 9 ? ItemStack.f_41583_
                : menu.m_38853_(1 + g).m_7993_();
    }

    /** Ítem a exhibir en el fantasma: el de la forja mientras forja o revela,
     *  si no el objetivo de la receta o el resultado del menú. */
    static ItemStack ghostItem() {
        // The forge item wins only while forging or revealing, and only if it is non-empty.
        if (ForgeFx.forgingOrReveal() && !ForgeFx.item().m_41619_()) return ForgeFx.item();
        return !target.m_41619_() ? target : resultStack();
    }

    /** Progreso: {correctas, requeridas, correctas}. Sin layout:
     *  {hay resultado, 1, celdas ocupadas}. */
    static int[] placed() {
        if (layout == null) {
            int any = 0;
            for (int g = 0; g < 9; g++) if (!gridStack(g).m_41619_()) any++;
            // With no layout this reads 1/1 when the menu has a result and 0/1 otherwise, so tick
            // sees full or empty fill. The third value is the number of occupied cells.
            return new int[] {resultStack().m_41619_() ? 0 : 1, 1, any};
        }
        int ok = 0, need = 0;
        for (int g = 0; g < 9; g++) {
            // Empty ingredients are not required. If all nine are empty, need is 0, and tick
            // guards the division by treating that as no fill.
            if (layout[g].m_43947_()) continue;
            need++;
            ItemStack s = gridStack(g);
            if (!s.m_41619_() && layout[g].test(s)) ok++;
        }
        return new int[] {ok, need, ok};
    }

    // ── Tick de cliente: estados, clacking, fantasma vivo ────────────────────

    static void tick(Minecraft mc) {
        double wantY = ForgeFx.forging() ? FORGE_Y : GHOST_Y;
        // Moves 30% of the remaining distance each tick, for example 0.36 → 0.261 on the first
        // forging tick. It snaps once within 0.002. This runs before the early return, so the
        // ghost still settles after unbind.
        ghostY += (wantY - ghostY) * 0.3;
        if (Math.abs(wantY - ghostY) < 0.002) ghostY = wantY;

        ticks++;
        if (menu == null || table == null || mc.f_91073_ == null) return;
        ClientLevel level = mc.f_91073_;

        int[] pl = placed();
        // need == 0 gives 0 here instead of dividing by zero.
        fillTarget = pl[1] == 0 ? 0f : (float) pl[0] / pl[1];
        if (ForgeFx.forgingOrReveal()) fillTarget = 1f;

        // ── Detección de ítems puestos en la grilla ──
        boolean forging = ForgeFx.forgingOrReveal();
        for (int g = 0; g < 9; g++) {
            ItemStack s = gridStack(g);
            int n = s.m_41613_();
            // Only increases trigger. Removals are silent, and nothing fires while forging.
            // countsReady is false right after bind, so the first tick only records the counts
            // instead of treating stacks already present as newly placed.
            if (countsReady && n > lastCounts[g] && !forging) {
                // Clacking suave al caer un ítem; si es correcto vuela al fantasma.
                playAt(level, cell(g), SoundEvents.f_12013_, 0.7f, 1.1f + RANDOM.m_188501_() * 0.2f);
                boolean correct = !ghostItem().m_41619_()
                        && (layout == null ? true : !layout[g].m_43947_() && layout[g].test(s));
                if (correct) {
                    FLIES.add(new Fly(s.m_255036_(1), cell(g).m_82520_(0, 0.05, 0),
                            System.nanoTime(), 0.45f, true));
                }
            }
            // Counts are recorded even while forging, so changes made during the forge don't fire
            // once it ends.
            lastCounts[g] = n;
        }
        countsReady = true;

        // ── Pulido al completar ──
        boolean complete = !forging && fillTarget >= 0.999f && !ghostItem().m_41619_();
        // Fires once, on the tick the recipe becomes complete. bind and setRecipe reset
        // wasComplete so it can fire again.
        if (complete && !wasComplete) {
            Vec3 gp = ghostPos();
            playAt(level, gp, SoundEvents.f_12275_, 0.35f, 1.8f);
            playAt(level, gp, SoundEvents.f_144243_, 1.0f, 1.4f);
            for (int k = 0; k < 18; k++) {
                double a = k * Math.PI * 2 / 18;
                level.m_7106_(ParticleTypes.f_123810_, gp.f_82479_, gp.f_82480_, gp.f_82481_,
                        Math.cos(a) * 0.08, 0.03, Math.sin(a) * 0.08);
            }
        }
        wasComplete = complete;

        if (forging || ghostItem().m_41619_()) return;
        Vec3 gp = ghostPos();

        // ── Succión: partículas entre el fantasma y cada celda ocupada ──
        if (ticks % 6 == 0) {
            for (int g = 0; g < 9; g++) {
                if (gridStack(g).m_41619_()) continue;
                Vec3 c = cell(g).m_82520_(0, 0.05, 0);
                level.m_7106_(ParticleTypes.f_123809_, gp.f_82479_, gp.f_82480_, gp.f_82481_,
                        c.f_82479_ - gp.f_82479_, c.f_82480_ - gp.f_82480_, c.f_82481_ - gp.f_82481_);
            }
        }
        // ── Cinta: chispas sobre el borde del llenado ──
        if (fillShown > 0.02f && fillShown < 0.98f && ticks % 3 == 0) {
            double h = ghostHalf(mc, ghostItem());
            // cut runs from -h (empty) to +h (full) along fwd. For h=0.39 and fill 0.25, cut =
            // -0.195. This matches the clip plane in renderGhost, so the sparks sit on the colour
            // edge.
            double cut = -h + 2 * h * fillShown;
            Vec3 at = gp.m_82549_(fwd.m_82490_(cut))
                    .m_82549_(right.m_82490_((RANDOM.m_188500_() - 0.5) * 2 * h))
                    .m_82520_(0, 0.02, 0);
            level.m_7106_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0.02, 0);
        }
        // ── Órbita cuando la receta está completa ──
        if (complete && ticks % 4 == 0) {
            double a = ticks * 0.35;
            level.m_7106_(ParticleTypes.f_123810_, gp.f_82479_ + Math.cos(a) * 0.42, gp.f_82480_ + 0.05,
                    gp.f_82481_ + Math.sin(a) * 0.42, 0, 0.015, 0);
        }
    }

    private static void playAt(ClientLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    /** Vuelo escalonado de la grilla entera hacia el fantasma — el "tragado" al
     *  empezar la forja. */
    static void absorb() {
        long now = System.nanoTime();
        for (int g = 0; g < 9; g++) {
            ItemStack s = gridStack(g);
            // Each cell starts 45 ms after the previous one, so g=8 starts 360 ms after g=0.
            // renderFlies skips flies until their start time. These flies don't pulse on arrival;
            // the single pulse below covers the absorb.
            if (!s.m_41619_()) FLIES.add(new Fly(s.m_255036_(1),
                    cell(g).m_82520_(0, 0.05, 0), now + g * 45_000_000L, 0.5f, false));
        }
        // pulse is decayed per frame in onRenderLevel, from 1 to 0 in about a third of a second.
        pulse = 1f;
    }

    /** Golpe del martillo: destello, chispas y humo sobre el fantasma. */
    static void impact() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || table == null) return;
        Vec3 gp = ghostPos();
        punch = 1f;
        for (int k = 0; k < 3; k++)
            mc.f_91073_.m_7106_(ParticleTypes.f_123756_, gp.f_82479_, gp.f_82480_ + 0.05, gp.f_82481_, 0, 0, 0);
        for (int k = 0; k < 16; k++) {
            double a = RANDOM.m_188500_() * Math.PI * 2, s = 0.15 + RANDOM.m_188500_() * 0.25;
            mc.f_91073_.m_7106_(ParticleTypes.f_175830_, gp.f_82479_, gp.f_82480_ + 0.05, gp.f_82481_,
                    Math.cos(a) * s, 0.08 + RANDOM.m_188500_() * 0.2, Math.sin(a) * s);
        }
        for (int k = 0; k < 6; k++) {
            mc.f_91073_.m_7106_(ParticleTypes.f_123797_, gp.f_82479_, gp.f_82480_ + 0.05, gp.f_82481_,
                    (RANDOM.m_188500_() - 0.5) * 0.6, 0.25, (RANDOM.m_188500_() - 0.5) * 0.6);
        }
    }

    /** Halo en espiral que acompaña al ítem durante el reveal. */
    static void finaleTick(Minecraft mc, float t) {
        if (mc.f_91073_ == null || table == null || t > 1.6f) return;
        Vec3 p = revealPos(t);
        for (int k = 0; k < 2; k++) {
            double a = t * 14 + k * Math.PI;
            // The radius shrinks from 0.57 at t=0 to 0.12 at t=1.6. The two particles sit π apart.
            double r = 0.45 * (1 - t / 1.6) + 0.12;
            mc.f_91073_.m_7106_(ParticleTypes.f_123810_, p.f_82479_ + Math.cos(a) * r,
                    p.f_82480_ - 0.2 + t * 0.2, p.f_82481_ + Math.sin(a) * r, 0, 0.02, 0);
        }
    }

    /** Posición del ítem en el reveal: sube sobre la mesa y se acerca
     *  horizontalmente hacia la cámara, sin pasar de 0.5. */
    static Vec3 revealPos(float t) {
        // k reaches 1 at t=0.9. At k=0.5, e = 0.875, so most of the rise happens early. Height
        // goes from 0.03 to 1.05.
        float k = Mth.m_14036_(t / 0.9f, 0f, 1f);
        float e = 1 - (1 - k) * (1 - k) * (1 - k); // out-cubic: salida fuerte, amortigua arriba
        Vec3 at = top.m_82520_(0, 0.03 + 1.02 * e, 0);
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        Vec3 to = new Vec3(cam.f_82479_ - top.f_82479_, 0, cam.f_82481_ - top.f_82481_);
        double len = to.m_82553_();
        // The push toward the camera is capped at 0.5. len-0.5 keeps the item at least 0.5 short
        // of the camera, and below 0.6 it doesn't move, which also avoids dividing by a tiny len.
        // For example, len=0.8 moves 0.3·e.
        return len < 0.6 ? at : at.m_82549_(to.m_82490_(Math.min(0.5, len - 0.5) * e / len));
    }

    // ── Render ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        if (table == null || menu == null) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        long now = System.nanoTime();
        // dt is clamped to 0..0.1 s so a stall doesn't jump the smoothing. The first frame assumes
        // 16 ms.
        float dt = lastFrameNs == 0 ? 0.016f
                : Mth.m_14036_((now - lastFrameNs) / 1_000_000_000f, 0, 0.1f);
        lastFrameNs = now;
        // Approaches at a rate of 6 per second. The min(1, …) prevents overshoot on long frames.
        fillShown += (fillTarget - fillShown) * Math.min(1f, dt * 6f);
        pulse = Math.max(0, pulse - dt * 3f);
        punch = Math.max(0, punch - dt * 6f);

        Vec3 cam = event.getCamera().m_90583_();
        // Copia la pose del evento para que lattice y render usen la misma vista.
        PoseStack ps = new PoseStack();
        // Both matrices are copied, and view is taken from the copy, so capture and the clip plane
        // use exactly the pose the items are drawn with.
        ps.m_85850_().m_252922_().set(event.getPoseStack().m_85850_().m_252922_());
        ps.m_85850_().m_252943_().set(event.getPoseStack().m_85850_().m_252943_());
        Matrix4f view = new Matrix4f(ps.m_85850_().m_252922_());
        Matrix4f proj = event.getProjectionMatrix();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        try {
            capture(mc, cam, view, proj);
            int light = LevelRenderer.m_109541_(level, table.m_7494_());
            boolean forging = ForgeFx.forgingOrReveal();

            // Ítems tumbados sobre el top.
            if (!forging) for (int g = 0; g < 9; g++) {
                ItemStack s = gridStack(g);
                if (!s.m_41619_()) lying(mc, ps, buffers, cam, s, cell(g), g, light);
            }

            renderGhost(mc, ps, buffers, cam, view, now);
            renderFlies(mc, ps, buffers, cam, now);
            if (ForgeFx.forging() && WorkbenchClient.cfg().spectralHammer)
                renderHammer(mc, ps, buffers, cam, now);
            buffers.m_109911_();
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.error("[DB Galaxy] Mesa de trabajo: no se pudo dibujar la mesa", e);
            // Clearing table also stops capture, so projected() goes false 500 ms later.
            table = null; // mejor sin mesa que fallar cada frame
            // The batch is still ended. A second failure is ignored so the first error stays the
            // logged one.
            try { buffers.m_109911_(); } catch (RuntimeException ignored) {}
        }
    }

    /** Lattice/fantasma en GUI px para el Screen (clicks + overlay de hover),
     *  con la misma geometría del render. */
    private static void capture(Minecraft mc, Vec3 cam, Matrix4f view, Matrix4f proj) {
        int gw = mc.m_91268_().m_85445_(), gh = mc.m_91268_().m_85446_();
        double h = 1.5 * CELL;
        boolean ok = true;
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) {
            // Vertex i sits at 1.5-i cells along fwd and j at j-1.5 cells along right. So lattice
            // rows r and r+1 bracket 1-r cells, the centre that cell() uses for row r.
            Vec3 p = top.m_82549_(fwd.m_82490_(h - i * CELL)).m_82549_(right.m_82490_(-h + j * CELL));
            float[] s = project(p, cam, view, proj, gw, gh);
            // A failed vertex keeps its old value in LATTICE, but projected stays false, so hit
            // tests ignore the whole lattice that frame.
            if (s == null) ok = false; else LATTICE[i * 4 + j] = s;
        }
        // While revealing, the hit circle follows the rising item instead of the resting ghost.
        Vec3 gp = ForgeFx.revealing() ? revealPos(ForgeFx.revealTime()) : ghostPos();
        float[] c = project(gp, cam, view, proj, gw, gh);
        float[] e = project(gp.m_82549_(right.m_82490_(0.39f)), cam, view, proj, gw, gh);
        if (c != null && e != null) {
            GHOST[0] = c[0]; GHOST[1] = c[1];
            // The radius is the on-screen length of 0.39 along right, which is ghostHalf for a
            // flat item (0.5 × 0.78). The 8 px floor keeps the ghost clickable from far away.
            GHOST[2] = Math.max(8f, (float) Math.hypot(e[0] - c[0], e[1] - c[1]));
        } else ok = false;
        projected = ok;
        if (ok) projectedAt = System.currentTimeMillis();
    }

    /** Medio-ancho del fantasma (0.5 si el modelo es plano, 0.25 si es de
     *  bloque) × la escala del fantasma. */
    private static double ghostHalf(Minecraft mc, ItemStack item) {
        // 0.39 for a flat model, 0.195 for a block.
        return (flat(mc, item) ? 0.5 : 0.25) * GHOST_SCALE;
    }

    private static boolean flat(Minecraft mc, ItemStack stack) {
        BakedModel model = mc.m_91291_().m_174264_(stack, mc.f_91073_, null, 0);
        return !model.m_7539_();
    }

    /** Yaw en grados que apunta +Z local hacia un vector horizontal. */
    private static float yawTo(Vec3 dir) {
        // atan2(x, z): (0,0,1) gives 0° and (1,0,0) gives 90°.
        return (float) Math.toDegrees(Math.atan2(dir.f_82479_, dir.f_82481_));
    }

    /** Ítem tumbado sobre la celda: yaw y offset fijos por seed. */
    private static void lying(Minecraft mc, PoseStack ps,
                               MultiBufferSource buffers, Vec3 cam, ItemStack stack, Vec3 at,
                               int seed, int light) {
        boolean flat = flat(mc, stack);
        // La pila crece con la cantidad: hasta 5 copias.
        int n = stack.m_41613_();
        // Counts 1 → 1 copy, 2–16 → 2, 17–32 → 3, 33–48 → 4, 49 and up → 5.
        int copies = n > 48 ? 5 : n > 32 ? 4 : n > 16 ? 3 : n > 1 ? 2 : 1;
        // Misma celda y mismo ítem → mismo patrón.
        RandomSource r = RandomSource.m_216335_(seed * 31L + stack.m_41720_().hashCode());
        float baseYaw = yawTo(fwd) + (r.m_188501_() - 0.5f) * 30f; // hasta ±15°
        for (int k = 0; k < copies; k++) {
            // The first copy is centred; the others shift by up to ±0.03.
            double ox = k == 0 ? 0 : (r.m_188501_() - 0.5f) * 0.06;
            double oz = k == 0 ? 0 : (r.m_188501_() - 0.5f) * 0.06;
            ps.m_85836_();
            if (flat) {
                ps.m_85837_(at.f_82479_ - cam.f_82479_ + ox,
                        at.f_82480_ - cam.f_82480_ + 0.004 + k * 0.012,
                        at.f_82481_ - cam.f_82481_ + oz);
                ps.m_252781_(Axis.f_252436_.m_252977_(baseYaw + k * 11f));
                ps.m_252781_(Axis.f_252529_.m_252977_(90f));
                ps.m_85841_(0.26f, 0.26f, 0.26f);
            } else {
                // Bloque: de pie, algo más alto y apilado.
                ps.m_85837_(at.f_82479_ - cam.f_82479_ + ox,
                        at.f_82480_ - cam.f_82480_ + 0.065 + k * 0.05,
                        at.f_82481_ - cam.f_82481_ + oz);
                ps.m_252781_(Axis.f_252436_.m_252977_(baseYaw + k * 17f));
                ps.m_85841_(0.26f, 0.26f, 0.26f);
            }
            mc.m_91291_().m_269128_(stack, ItemDisplayContext.FIXED, light,
                    OverlayTexture.f_118083_, ps, buffers, mc.f_91073_, seed);
            ps.m_85849_();
        }
    }

    private static void renderGhost(Minecraft mc, PoseStack ps,
                                    MultiBufferSource.BufferSource buffers, Vec3 cam,
                                    Matrix4f view, long now) {
        ItemStack item = ghostItem();
        if (item.m_41619_()) return;
        boolean flat = flat(mc, item);
        double t = now / 1e9;
        boolean revealing = ForgeFx.revealing();
        float rt = ForgeFx.revealTime();
        // From 2.75 s into the reveal, the ghost is no longer drawn.
        if (revealing && rt > 2.75f) return; // el reveal ya terminó

        boolean forgingNow = ForgeFx.forging();
        Vec3 gp = revealing ? revealPos(rt)
                : ghostPos().m_82520_(0, forgingNow ? 0 : Math.sin(t * 2.2) * 0.025, 0); // en la forja el ítem queda quieto
        // pulse adds up to 10% scale; punch adds up to 3% while forging or 8% otherwise. Both fall
        // to 0 within a fraction of a second.
        float k = 1 + 0.10f * pulse + (forgingNow ? 0.03f : 0.08f) * punch;
        float scale = GHOST_SCALE * k;
        if (revealing) scale *= 1 + 0.35f * Mth.m_14036_(rt / 0.9f, 0, 1); // crece al subir

        ps.m_85836_();
        ps.m_85837_(gp.f_82479_ - cam.f_82479_, gp.f_82480_ - cam.f_82480_, gp.f_82481_ - cam.f_82481_);
        if (revealing) {
            // Reveal: giro rápido que se amortigua y sigue a ritmo lento.
            float spin = (float) (720.0 * (1 - Math.exp(-rt * 2.2)) + rt * 40.0);
            ps.m_252781_(Axis.f_252436_.m_252977_(yawTo(fwd) + 180f + spin));
        } else if (flat) {
            ps.m_252781_(Axis.f_252436_.m_252977_(yawTo(fwd)));
            ps.m_252781_(Axis.f_252529_.m_252977_(90f));
        } else if (forgingNow) {
            // Forja: aplastado, más aún en cada golpe.
            ps.m_252781_(Axis.f_252436_.m_252977_(yawTo(fwd)));
            // Height 0.12 at rest, down to 0.09 at a full punch. It is applied before the uniform
            // scale.
            float squash = 0.12f * (1 - 0.25f * punch);
            ps.m_85841_(1f, squash, 1f);
        } else {
            // Giro lento.
            ps.m_252781_(Axis.f_252436_.m_252977_((float) ((t * 25) % 360)));
        }
        ps.m_85841_(scale, scale, scale);

        // Full-bright packed light, so the ghost ignores world lighting.
        int light = 0xF000F0;
        if (ForgeFx.forging()) {
            // Tinte de calor que se enfría con el progreso de la forja.
            float heat = 0.55f + 0.45f * (1 - ForgeFx.progress());
            float g = Mth.m_14036_(1f - heat * 0.55f + punch * 0.3f, 0, 1);
            float b = Mth.m_14036_(1f - heat * 0.8f + punch * 0.3f, 0, 1);
            render(mc, item, ps, ClipTint.tint(buffers, 1f, g, b), light);
        } else if (revealing || fillShown >= 0.995f) {
            mc.m_91291_().m_269128_(item, ItemDisplayContext.FIXED, light,
                    OverlayTexture.f_118083_, ps, buffers, mc.f_91073_, 0);
        } else if (fillShown <= 0.005f) {
            // Vacío: silueta oscura.
            render(mc, item, ps, ClipTint.tint(buffers, 0.2f, 0.22f, 0.3f), light);
        } else {
            // En llenado: la parte lista en blanco y la pendiente oscura,
            // recortadas por el mismo plano perpendicular a fwd.
            double h = ghostHalf(mc, item) * (1 + 0.10f * pulse);
            double cut = -h + 2 * h * fillShown; // −h vacío → +h lleno
            Vec3 near = fwd.m_82548_(); // hacia el jugador
            // The point is made camera-relative, as in project(), before the view transform.
            Vec3 point = gp.m_82549_(near.m_82490_(-cut)).m_82546_(cam);
            Vector3f p = view.transformPosition(new Vector3f((float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_));
            // transformDirection leaves out translation, so n is a pure view-space normal.
            Vector3f n = view.transformDirection(new Vector3f((float) near.f_82479_, (float) near.f_82480_, (float) near.f_82481_)).normalize();
            // Both passes share one plane point with opposite normals, so they split the model
            // with no gap or overlap.
            render(mc, item, ps, ClipTint.clipped(buffers, 1f, 1f, 1f, -n.x(), -n.y(), -n.z(), p.x(), p.y(), p.z()), light);
            render(mc, item, ps, ClipTint.clipped(buffers, 0.2f, 0.22f, 0.3f, n.x(), n.y(), n.z(), p.x(), p.y(), p.z()), light);
        }
        ps.m_85849_();
    }

    private static void render(Minecraft mc, ItemStack item, PoseStack ps,
                               MultiBufferSource buffers, int light) {
        mc.m_91291_().m_269128_(item, ItemDisplayContext.FIXED, light,
                OverlayTexture.f_118083_, ps, buffers, mc.f_91073_, 0);
    }

    private static void renderFlies(Minecraft mc, PoseStack ps,
                                    MultiBufferSource buffers, Vec3 cam, long now) {
        if (FLIES.isEmpty()) return;
        Vec3 to = ghostPos();
        // Iterating backward keeps remove(k) from skipping the next fly.
        for (int k = FLIES.size() - 1; k >= 0; k--) {
            Fly f = FLIES.get(k);
            float t = (now - f.startNs()) / 1e9f / f.seconds();
            // Negative t means a staggered fly that hasn't started yet.
            if (t < 0) continue;
            if (t >= 1) {
                FLIES.remove(k);
                // The fly is removed before arrive, and it lands on the current ghostPos.
                if (f.pulseOnArrive()) arrive(mc, to);
                continue;
            }
            // Smoothstep eases in and out, for example e(0.5) = 0.5.
            float e = t * t * (3 - 2 * t); // smoothstep
            // Bézier cuadrática con el punto de control elevado entre origen y fantasma.
            Vec3 mid = f.from().m_82549_(to).m_82490_(0.5).m_82520_(0, 0.35, 0);
            // Quadratic Bézier. At e=0.5 the control point weighs 0.5, so the arc peaks about
            // 0.175 above the straight line.
            Vec3 a = f.from().m_82490_((1 - e) * (1 - e)).m_82549_(mid.m_82490_(2 * (1 - e) * e)).m_82549_(to.m_82490_(e * e));
            // Scale shrinks from 0.24 to 0.096 by arrival.
            float s = 0.24f * (1 - 0.6f * e);
            ps.m_85836_();
            ps.m_85837_(a.f_82479_ - cam.f_82479_, a.f_82480_ - cam.f_82480_, a.f_82481_ - cam.f_82481_);
            // 540° over the flight, that is, one and a half turns.
            ps.m_252781_(Axis.f_252436_.m_252977_(t * 540f));
            ps.m_85841_(s, s, s);
            mc.m_91291_().m_269128_(f.stack(), ItemDisplayContext.FIXED, 0xF000F0,
                    OverlayTexture.f_118083_, ps, buffers, mc.f_91073_, 0);
            ps.m_85849_();
            if (mc.f_91073_ != null && RANDOM.m_188501_() < 0.5f)
                mc.f_91073_.m_7106_(ParticleTypes.f_123810_, a.f_82479_, a.f_82480_, a.f_82481_, 0, 0, 0);
        }
    }

    private static void arrive(Minecraft mc, Vec3 at) {
        pulse = 1f;
        if (mc.f_91073_ == null) return;
        // Pitch rises from 0.9 at empty fill to 1.5 at full.
        playAt(mc.f_91073_, at, SoundEvents.f_144243_, 0.9f, 0.9f + fillTarget * 0.6f); // sube con el llenado
        for (int k = 0; k < 8; k++)
            mc.f_91073_.m_7106_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_,
                    (RANDOM.m_188500_() - 0.5) * 0.12, RANDOM.m_188500_() * 0.08, (RANDOM.m_188500_() - 0.5) * 0.12);
    }

    // ── Martillo fantasmal ───────────────────────────────────────────────────

    /** Martillo espectral: mango, cabeza y cara hechos con bloques nativos a
     *  escala, girando sobre un pivote detrás y encima de la mesa con el ángulo
     *  que da {@link ForgeFx#hammerAngle}. */
    private static void renderHammer(Minecraft mc, PoseStack ps,
                                     MultiBufferSource buffers, Vec3 cam, long now) {
        float theta = ForgeFx.hammerAngle(now);
        // The hammer grows in over the first 0.35 s of forging and isn't drawn before that.
        float appear = Mth.m_14036_(ForgeFx.forgeSeconds() / 0.35f, 0, 1);
        if (appear <= 0.01f) return;
        double len = 0.66;   // largo del mango
        Vec3 pivot = top.m_82549_(fwd.m_82490_(-0.62)).m_82520_(0, 0.55, 0);

        ps.m_85836_();
        ps.m_85837_(pivot.f_82479_ - cam.f_82479_, pivot.f_82480_ - cam.f_82480_, pivot.f_82481_ - cam.f_82481_);
        ps.m_252781_(Axis.f_252436_.m_252977_(yawTo(fwd)));
        // The yaw comes first, so the swing happens in the vertical plane that contains fwd.
        ps.m_252781_(Axis.f_252529_.m_252977_(theta));
        ps.m_85841_(appear, appear, appear);

        int light = 0xF000F0;
        box(mc, ps, buffers, Blocks.f_50009_.m_49966_(), -0.035f, -0.12f, -0.035f, 0.035f, (float) len, 0.035f, light);      // mango
        box(mc, ps, buffers, Blocks.f_50075_.m_49966_(), -0.095f, (float) len - 0.09f, -0.2f, 0.095f, (float) len + 0.09f, 0.2f, light);  // cabeza
        // The face is slightly larger than the head in x and y and thin in z, so it shows as a
        // band around the head.
        box(mc, ps, buffers, Blocks.f_50074_.m_49966_(), -0.1f, (float) len - 0.095f, -0.04f, 0.1f, (float) len + 0.095f, 0.04f, light); // cara
        ps.m_85849_();
    }

    /** Caja-pieza del martillo: un bloque nativo a escala (0..1 = un bloque). */
    private static void box(Minecraft mc, PoseStack ps,
                            MultiBufferSource buffers, BlockState state,
                            float x0, float y0, float z0, float x1, float y1, float z1, int light) {
        ps.m_85836_();
        ps.m_252880_(x0, y0, z0);
        // Translate, then scale, so the unit block maps onto x0..x1, y0..y1, z0..z1.
        ps.m_85841_(x1 - x0, y1 - y0, z1 - z0);
        mc.m_91289_().m_110912_(state, ps, buffers, light, OverlayTexture.f_118083_);
        ps.m_85849_();
    }
}
