/*
 * Spawns, moves and draws element particles on the client as textured quads in world space. The
 * public calls burst, ring and hit turn an element name into its canonical form and push
 * configured P instances into the shared LIVE list, which is capped at MAX by dropping the oldest
 * entry. hit can also call dragon, which limits launches per entity and picks a target with
 * targetInFront. When a client tick ends, the tick handler advances every particle and removes
 * expired ones. At the AFTER_PARTICLES render stage, the render handler groups particles by
 * texture and blend mode and draws interpolated quads that either face the camera or follow the
 * velocity; logging out clears both shared collections.
 */
package com.evsatec.client.fx;

import com.evsatec.EvsaTec;
import com.evsatec.client.fight.CineFxClient;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Partículas de elementos del lado cliente: quads reales renderizados en el mundo, con
 * textura, celdas de atlas, escala, color y alfa interpolados, y modo aditivo (fuego,
 * chispas, gotas, humo).
 *
 * <p><b>Entrada pública:</b>
 * <ul>
 *   <li>{@link #burst} — ráfaga en 3D en un punto;</li>
 *   <li>{@link #ring} — anillo de ráfagas en XZ;</li>
 *   <li>{@link #hit} — ráfaga de impacto sobre una entidad (más el dragón si toca).</li>
 * </ul>
 * </p>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ElementFx {
    /**
     * Holds only static state and static methods, so it is never instantiated.
     */
    private ElementFx() {
    }

    /** Elementos reconocidos, con sus alias en inglés. */
    public static final Set<String> KINDS = Set.of(
            "fuego", "fire", "fuego_azul", "blue_fire", "rayo", "lightning",
            "hielo", "ice", "agua", "water", "viento", "wind",
            "oscuro", "dark", "chakra", "dragon", "dragon_fist", "puno_dragon", "ryuken");

    /**
     * Cap on LIVE; add() evicts the oldest particle when the list holds this many.
     */
    private static final int MAX = 1200;
    /**
     * One shared random source for all spawn jitter: directions, lifetimes, atlas cells and
     * rotations.
     */
    private static final Random R = new Random();

    /**
     * Builds a location under textures/fx/elementos/ with a .png suffix, so "flame" becomes
     * textures/fx/elementos/flame.png passed through EvsaTec.id.
     */
    private static ResourceLocation tex(String n) {
        return EvsaTec.id("textures/fx/elementos/" + n + ".png");
    }

    /**
     * Resolved once when the class loads; the render pass groups particles by the string form of
     * these locations.
     */
    private static final ResourceLocation FLAME = tex("flame");
    private static final ResourceLocation SMOKE = tex("smoke");
    private static final ResourceLocation SPARK = tex("spark");
    private static final ResourceLocation GLOW = tex("glow");
    private static final ResourceLocation STREAK = tex("streak");
    private static final ResourceLocation DROPLET = tex("droplet");
    private static final ResourceLocation CLOUD = tex("cloud");
    private static final ResourceLocation IMPACT = tex("impact");

    /** Partícula viva. Interpolación por fases: todo lerpa c0→c1, a0→a1, s0→s1. */
    static final class P {
        final ResourceLocation tex;
        final boolean add;        // aditivo (brilla) vs. alfa normal (humo)
        /**
         * grid is the atlas side length; cell() keeps cell within 0 to grid*grid-1.
         */
        int grid = 1, cell;       // atlas N×N; cell = índice de la celda actual
        /**
         * px/py/pz hold the position from before the last tick so rendering can interpolate toward
         * x/y/z by the partial tick.
         */
        double x, y, z, px, py, pz, vx, vy, vz;
        /**
         * drag multiplies each velocity component every tick; grav is then subtracted from vy
         * only.
         */
        float drag = 1f, grav;
        /**
         * age counts ticks; the tick handler removes the particle once age reaches life.
         */
        int age, life = 10;
        /**
         * Start and end values are lerped by t = (age + partialTick) / life, clamped to 1.
         */
        float s0 = 0.3f, s1 = 0.3f;
        int c0 = 0xFFFFFF, c1 = 0xFFFFFF;
        float a0 = 1f, a1 = 0f;
        /**
         * rot is the roll angle in radians; spin is added to it each tick and scaled by the
         * partial tick when drawing.
         */
        float rot, spin;
        float streak; // >0 = quad orientado a la velocidad (gotas, rayos, viento)

        /**
         * Previous and current position start equal, so the first frame does not interpolate from
         * some other point.
         */
        P(ResourceLocation tex, boolean add, Vec3 at) {
            this.tex = tex;
            this.add = add;
            this.x = this.px = at.f_82479_;
            this.y = this.py = at.f_82480_;
            this.z = this.pz = at.f_82481_;
        }

        P vel(Vec3 v) {
            vx = v.f_82479_;
            vy = v.f_82480_;
            vz = v.f_82481_;
            return this;
        }

        /**
         * A minimum of 2 keeps every particle for at least two tick steps; life(1) becomes 2.
         */
        P life(int t) {
            life = Math.max(2, t);
            return this;
        }

        P size(float a, float b) {
            s0 = a;
            s1 = b;
            return this;
        }

        /**
         * Masks off the top byte, so only RGB is kept; opacity comes solely from alpha().
         */
        P col(int a, int b) {
            c0 = a & 0xFFFFFF;
            c1 = b & 0xFFFFFF;
            return this;
        }

        P alpha(float a, float b) {
            a0 = a;
            a1 = b;
            return this;
        }

        P drag(float d) {
            drag = d;
            return this;
        }

        P grav(float g) {
            grav = g;
            return this;
        }

        /**
         * floorMod wraps out-of-range indices instead of failing: with grid 4, cell 17 becomes 1
         * and cell -1 becomes 15.
         */
        P cell(int grid, int cell) {
            this.grid = Math.max(1, grid);
            this.cell = Math.floorMod(cell, this.grid * this.grid);
            return this;
        }

        P spin(float rot, float vel) {
            this.rot = rot;
            this.spin = vel;
            return this;
        }

        /**
         * Any value above 0 switches rendering to streakQuad, where it multiplies the speed to
         * give the tail length.
         */
        P streak(float s) {
            streak = s;
            return this;
        }
    }

    /**
     * Oldest particles sit at the front because add() appends; mutated by add, the tick handler
     * and logout.
     */
    private static final List<P> LIVE = new ArrayList<>();

    private static void add(P p) {
        // ArrayList.remove(0) shifts every remaining element, so at the cap each spawn costs a
        // copy of the whole list.
        if (LIVE.size() >= MAX) {
            LIVE.remove(0); // el más viejo se apaga por delante
        }
        LIVE.add(p);
    }

    /**
     * Uniform in [0, 1).
     */
    private static float rf() {
        return R.nextFloat();
    }

    /**
     * Uniform in [-1, 1).
     */
    private static float rs() {
        return R.nextFloat() * 2f - 1f;
    }

    /**
     * Draws vectors in the [-1,1] cube and repeats while the tested value is above 1 or below
     * 1e-4, then returns the result of m_82541_ on the accepted vector.
     */
    private static Vec3 rndDir() {
        Vec3 v;
        do {
            v = new Vec3(rs(), rs(), rs());
        } while (v.m_82556_() > 1 || v.m_82556_() < 1e-4);
        return v.m_82541_();
    }

    /** Canoniza aliases; null si el elemento no existe (no-op elegante). */
    public static String canon(String kind) {
        // A null kind yields null, and every public entry point then returns without spawning
        // anything.
        if (kind == null) {
            return null;
        }
        // Matching ignores case through Locale.ROOT, so "FIRE" and "fire" both give "fuego", and
        // "ryuken" gives "dragon".
        return switch(kind.toLowerCase(java.util.Locale.ROOT)) {
            case "fuego", "fire" ->
                "fuego";
            case "fuego_azul", "blue_fire" ->
                "fuego_azul";
            case "rayo", "lightning" ->
                "rayo";
            case "hielo", "ice" ->
                "hielo";
            case "agua", "water" ->
                "agua";
            case "viento", "wind" ->
                "viento";
            case "oscuro", "dark" ->
                "oscuro";
            case "chakra" ->
                "chakra";
            case "dragon", "dragon_fist", "puno_dragon", "ryuken" ->
                "dragon";
            default ->
                null;
        };
    }

    /** Ráfaga de impacto delante del pecho de una entidad; el dragón además lanza su
     * ataque cinemático. */
    public static void hit(String kind, Entity e, int rgb, float power) {
        // The burst is placed 1.15 along a direction built from pitch 0 and the entity's m_146908_
        // value, at 0.62 of its m_20206_ height; that same direction is passed as the burst's
        // push.
        if (e == null) {
            return;
        }
        Vec3 f = Vec3.m_82498_(0.0F, e.m_146908_());
        Vec3 at = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.62, 0.0).m_82549_(f.m_82490_(1.15));
        burst(kind, at, f, rgb, power);
        if ("dragon".equals(canon(kind))) {
            dragon(e, rgb);
        }
    }

    /** Último dragón disparado por entidad (id → tickCount de la entidad). */
    private static final java.util.Map<Integer, Integer> DRAGON_AT = new java.util.HashMap<>();

    /**
     * Lanza el dragón cinemático de {@link CineFxClient} desde la entidad hacia el blanco
     * que tenga enfrente. Como mucho uno cada 36 ticks por entidad.
     */
    public static void dragon(Entity e, int rgb) {
        Minecraft mc = Minecraft.m_91087_();
        if (e == null || mc.f_91073_ == null) {
            return;
        }
        // Cooldown check: with last=100, now=130 is skipped and now=136 launches. If now is below
        // last, the launch goes ahead.
        int now = e.f_19797_;
        Integer last = DRAGON_AT.get(e.m_19879_());
        if (last != null && now >= last && now - last < 36) {
            return;
        }
        // Once more than 64 entries exist, the whole map is wiped, which also resets cooldowns for
        // entities still in it.
        if (DRAGON_AT.size() > 64) {
            DRAGON_AT.clear(); // barre entradas viejas
        }
        DRAGON_AT.put(e.m_19879_(), now);
        // The target id is -1 when nothing qualifies; the 36 passed here matches the cooldown
        // length.
        CineFxClient.dragon(e.m_19879_(), targetInFront(e), 36, rgb);
    }

    /**
     * Id de la entidad viva mejor situada al frente del mirar de {@code e}, dentro de un
     * cono cercano. -1 = nadie al frente.
     */
    public static int targetInFront(Entity e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || e == null) {
            return -1;
        }
        // Starts from the same 0.62-height chest point that hit uses for its burst.
        Vec3 from = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.62, 0.0);
        // Pitch acotado a ±35°
        Vec3 look = Vec3.m_82498_(
                Math.max(-35F, Math.min(35F, e.m_146909_())), e.m_146908_());
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // Candidates come from the entity's m_20191_ box grown by 9.5, excluding e itself, armor
        // stands, entities failing m_6084_ and those passing m_5833_.
        for (LivingEntity le : mc.f_91073_.m_6443_(LivingEntity.class,
                e.m_20191_().m_82400_(9.5), x -> x != e && x.m_6084_() && !x.m_5833_()
                        && !(x instanceof ArmorStand))) {
            Vec3 to = le.m_20182_().m_82520_(0.0, le.m_20206_() * 0.55, 0.0).m_82546_(from);
            double d = to.m_82553_();
            // Only centres between 0.4 and 9 blocks away count; the 0.55-height aim point sits
            // slightly below the source point.
            if (d < 0.4 || d > 9.0) {
                continue;
            }
            // 0.766 is the cosine of about 40 degrees, so the cone is roughly 80 degrees wide when
            // look has unit length.
            double cos = to.m_82526_(look) / d; // <0.766 = fuera del cono
            if (cos < 0.766) {
                continue;
            }
            // Puntuación: cercanía ponderada por alineación con el mirar.
            double score = d * (2.0 - cos);
            if (score < bestScore) {
                bestScore = score;
                best = le;
            }
        }
        return best == null ? -1 : best.m_19879_();
    }

    /** Ráfaga en 3D: {@code dir} = hacia dónde sale disparado el estallido (null = radial). */
    public static void burst(String kind, Vec3 at, Vec3 dir, int rgb, float power) {
        String k = canon(kind);
        if (k == null || Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        // Power is clamped to 0.2–6. At 1 this gives n=14, speed 0.16 and size 0.42. At 6 it gives
        // n=84, speed about 0.39 and size about 0.95. At 0.2 the count round(2.8)=3 is raised to
        // the minimum of 4.
        float pw = Math.max(0.2f, Math.min(6f, power));
        int n = Math.max(4, Math.round(14f * pw));
        float speed = 0.16f * (float) Math.sqrt(pw);
        float size = 0.42f * (0.75f + 0.25f * pw);
        // Pure white means "use the element's own palette"; any other RGB replaces the defaults.
        boolean tinted = (rgb & 0xFFFFFF) != 0xFFFFFF;
        // The push is added to every particle's velocity; a null dir uses Vec3.f_82478_ instead of
        // a scaled direction.
        Vec3 push = dir == null ? Vec3.f_82478_ : dir.m_82490_(0.06);
        switch(k) {
            case "fuego", "fuego_azul" -> {
                boolean blue = k.equals("fuego_azul");
                // With a tint, the hot colour is the tint moved 65% toward white: 0x800000 becomes
                // 0xD2A5A5.
                int hot = tinted ? lighten(rgb, 0.65f) : (blue ? 0xE8FFFF : 0xFFF0A0);
                int cold = tinted ? rgb : (blue ? 0x1E7BFF : 0xFF3000);
                flash(at, size * 3.2f, hot, cold, 6);
                // For n=14 this loop adds 14 flames, 5 smoke puffs (i = 0,3,6,9,12) and 7 sparks,
                // which with the flash makes 27 particles.
                for (int i = 0; i < n; i++) {
                    Vec3 v = rndDir().m_82490_(speed * (0.5f + rf() * 0.7f)).m_82549_(push)
                            .m_82520_(0.0, 0.04, 0.0);
                    add(new P(FLAME, true, at).vel(v).life(9 + R.nextInt(6))
                            .size(size, size * 0.3f).col(hot, cold).drag(0.86f)
                            .cell(2, R.nextInt(4)).alpha(1f, 0.2f));
                    if (i % 3 == 0) { // humo oscuro
                        // Smoke uses normal alpha blending and a 4×4 atlas; it gets 40% of the
                        // flame velocity plus a small upward drift.
                        add(new P(SMOKE, false, at).vel(v.m_82490_(0.4).m_82520_(0.0, 0.03, 0.0))
                                .life(18 + R.nextInt(8)).size(size * 0.6f, size * 1.8f)
                                .col(0x3A3A3A, 0x1A1A1A).alpha(0.45f, 0f).drag(0.92f).cell(4, R.nextInt(16)));
                    }
                    if (i % 2 == 0) { // chispas
                        add(new P(SPARK, true, at).vel(rndDir().m_82490_(speed * 1.6f)
                                .m_82520_(0.0, 0.06, 0.0)).life(8 + R.nextInt(6))
                                .size(size * 0.28f, 0f).col(0xFFFFFF, hot).drag(0.9f).grav(0.01f));
                    }
                }
            }
            case "rayo" -> {
                int c = tinted ? rgb : 0x7FD8FF;
                flash(at, size * 3.0f, 0xFFFFFF, c, 5);
                // A short 4-tick impact quad with a random starting roll and no spin, drawn on top
                // of the flash.
                add(new P(IMPACT, true, at).life(4).size(size * 2.2f, size * 3.0f)
                        .col(0xFFFFFF, c).alpha(0.9f, 0f).spin(rf() * 6f, 0f));
                for (int i = 0; i < n; i++) { // streaks eléctricos que estallan en 3D
                    Vec3 v = rndDir().m_82490_(speed * (1.2f + rf()))
                            .m_82549_(push);
                    // Streaks have no gravity, so their tails follow straight paths that shorten
                    // as drag slows them.
                    add(new P(STREAK, true, at).vel(v).life(5 + R.nextInt(3))
                            .size(size * 0.35f, size * 0.1f).col(0xFFFFFF, c)
                            .streak(2.6f).drag(0.85f));
                }
            }
            case "hielo" -> {
                int c = tinted ? rgb : 0x9FE8FF;
                flash(at, size * 2.6f, 0xFFFFFF, c, 6);
                for (int i = 0; i < n; i++) {
                    Vec3 v = rndDir().m_82490_(speed * (0.6f + rf() * 0.8f)).m_82549_(push);
                    add(new P(SPARK, true, at).vel(v).life(12 + R.nextInt(6))
                            .size(size * 0.5f, 0f).col(0xFFFFFF, c).drag(0.88f)
                            .spin(rf() * 6f, rs() * 0.3f));
                    if (i % 3 == 0) {
                        add(new P(CLOUD, false, at).vel(v.m_82490_(0.3)).life(16 + R.nextInt(6))
                                .size(size * 0.7f, size * 1.6f).col(0xF4FCFF, c).alpha(0.5f, 0f).drag(0.9f));
                    }
                }
            }
            case "agua" -> {
                int c = tinted ? rgb : 0xBFE8FF;
                // No flash for water; droplets use normal blending and keep 60% alpha at the end
                // of life.
                for (int i = 0; i < n; i++) { // gotas que caen con gravedad
                    Vec3 v = rndDir().m_82490_(speed * (0.6f + rf() * 0.7f))
                            .m_82549_(push).m_82520_(0.0, 0.08, 0.0);
                    add(new P(DROPLET, false, at).vel(v).life(14 + R.nextInt(6))
                            .size(size * 0.3f, size * 0.22f).col(0xFFFFFF, c).alpha(1f, 0.6f)
                            .grav(0.03f).streak(1.5f));
                    if (i % 4 == 0) {
                        add(new P(CLOUD, false, at).vel(v.m_82490_(0.25)).life(12 + R.nextInt(6))
                                .size(size * 0.6f, size * 1.4f).col(0xFFFFFF, c).alpha(0.4f, 0f).drag(0.9f));
                    }
                }
            }
            case "viento" -> {
                int c = tinted ? rgb : 0xEFFFF4;
                for (int i = 0; i < n; i++) { // cuñas direccionales que barren
                    // The push is doubled here, so wind particles lean further along dir than
                    // other elements.
                    Vec3 v = rndDir().m_82490_(speed * (1.0f + rf())).m_82549_(push.m_82490_(2.0));
                    add(new P(STREAK, true, at).vel(v).life(6 + R.nextInt(4))
                            .size(size * 0.3f, size * 0.08f).col(0xFFFFFF, c).alpha(0.7f, 0f)
                            .streak(3.0f).drag(0.82f));
                    if (i % 3 == 0) {
                        add(new P(CLOUD, false, at).vel(v.m_82490_(0.4)).life(14 + R.nextInt(6))
                                .size(size * 0.5f, size * 1.5f).col(0xFFFFFF, c).alpha(0.35f, 0f).drag(0.88f));
                    }
                }
            }
            case "oscuro" -> {
                int c = tinted ? rgb : 0x4B1A6E;
                flash(at, size * 2.4f, lighten(c, 0.4f), c, 6);
                for (int i = 0; i < n; i++) {
                    Vec3 v = rndDir().m_82490_(speed * (0.4f + rf() * 0.6f)).m_82549_(push);
                    // Each puff fades from the element colour toward a near-black purple while it
                    // grows to 1.6 times the base size.
                    add(new P(SMOKE, false, at).vel(v).life(16 + R.nextInt(8))
                            .size(size * 0.6f, size * 1.6f).col(c, 0x0A0010).alpha(0.65f, 0f).drag(0.9f).cell(4, R.nextInt(16)));
                }
            }
            case "chakra", "dragon" -> {
                int hot = tinted ? lighten(rgb, 0.6f) : 0xFFF4C2;
                int c = tinted ? rgb : 0xFF8A1E;
                flash(at, size * 3.0f, hot, c, 7);
                add(new P(IMPACT, true, at).life(5).size(size * 1.6f, size * 2.8f)
                        .col(hot, c).alpha(0.8f, 0f).spin(rf() * 6f, 0f));
                for (int i = 0; i < n; i++) {
                    Vec3 v = rndDir().m_82490_(speed * (0.7f + rf() * 0.8f)).m_82549_(push)
                            .m_82520_(0.0, 0.03, 0.0);
                    // Even indices use the glow texture and odd ones the spark texture, so they
                    // land in two separate render groups.
                    add(new P(i % 2 == 0 ? GLOW : SPARK, true, at).vel(v).life(10 + R.nextInt(7))
                            .size(size * 0.45f, 0f).col(hot, c).drag(0.87f));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Anillo de ráfagas en XZ alrededor de {@code pos}, cada una empujada hacia fuera
     * y un poco hacia arriba.
     */
    public static void ring(String kind, Vec3 pos, float r, int rgb, float power) {
        String k = canon(kind);
        if (k == null) {
            return;
        }
        // Burst count is 10 per block of radius, clamped to 8–64: r=2 gives 20 bursts, r=0.5 gives
        // 8 and r=10 gives 64.
        int n = Math.max(8, Math.min(64, Math.round(r * 10f)));
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            Vec3 at = pos.m_82520_(Math.cos(a) * r, 0.15, Math.sin(a) * r);
            // Each burst gets a quarter of the power, at least 0.2. At power 1, pw=0.25 gives n=4;
            // a fire ring of radius 2 then spawns 20×9=180 particles. The outward direction is
            // unnormalised, about 1.08 long.
            burst(k, at, new Vec3(Math.cos(a), 0.4, Math.sin(a)), rgb, Math.max(0.2f, power * 0.25f));
        }
    }

    /** Destello central: blob con lerp c0→c1 que encoge. */
    private static void flash(Vec3 at, float size, int c0, int c1, int life) {
        // Additive glow that shrinks to 40% of its start size while fading out from 0.9 alpha.
        add(new P(GLOW, true, at).life(life).size(size, size * 0.4f).col(c0, c1).alpha(0.9f, 0f));
    }

    /**
     * Moves each channel toward 255 by fraction k, truncating; k=0 returns the input and k=1
     * returns white.
     */
    private static int lighten(int rgb, float k) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        r = (int) (r + (255 - r) * k);
        g = (int) (g + (255 - g) * k);
        b = (int) (b + (255 - b) * k);
        return (r << 16) | (g << 8) | b;
    }

    // ─── Tick: movimiento (posición previa guardada para interpolar entre frames) ──

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase; an empty list skips all the work below.
        if (event.phase != TickEvent.Phase.END || LIVE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // When f_91073_ is null, every particle is dropped so none reappear later.
            LIVE.clear(); // sin mundo: no heredar partículas
            return;
        }
        // While m_91104_ is true, positions and ages stay frozen and no particle expires.
        if (mc.m_91104_()) { // en pausa no avanza nada
            return;
        }
        Iterator<P> it = LIVE.iterator();
        while (it.hasNext()) {
            P p = it.next();
            // The previous position must be saved before moving, or rendering would interpolate
            // across two steps.
            p.px = p.x;
            p.py = p.y;
            p.pz = p.z;
            p.x += p.vx;
            p.y += p.vy;
            p.z += p.vz;
            // Drag is applied after the move, so the first step uses the full spawn velocity. With
            // drag 1 and grav 0.03, vy goes 0.1, 0.07, 0.04, 0.01, -0.02.
            p.vx *= p.drag;
            p.vy = p.vy * p.drag - p.grav;
            p.vz *= p.drag;
            p.rot += p.spin;
            // With life 10, a particle moves 10 times and is removed on the tick its age reaches
            // 10.
            if (++p.age >= p.life) {
                it.remove();
            }
        }
    }

    // ─── Render: quads por textura, modo alfa / aditivo ─────────────────────────

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || LIVE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // Positions are made camera-relative below by subtracting the camera position.
        float pt = event.getPartialTick();
        Camera cam = event.getCamera();
        Vec3 c = cam.m_90583_();
        Quaternionf rot = cam.m_253121_();
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();

        // Agrupa por textura+modo: un buffer por grupo, no por partícula.
        Map<String, List<P>> groups = new HashMap<>();
        for (P p : LIVE) {
            groups.computeIfAbsent(p.tex + (p.add ? "#a" : "#n"), k -> new ArrayList<>()).add(p);
        }

        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so overlapping translucent quads do not hide each
        // other.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_); // posición+UV+color, sin lightmap
        // The finally block restores blend, depth-write and cull state even if a draw throws.
        try {
            for (List<P> list : groups.values()) {
                P first = list.get(0);
                RenderSystem.setShaderTexture(0, first.tex);
                if (first.add) { // src alfa, dst UNO: mezcla aditiva
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE);
                } else {
                    RenderSystem.defaultBlendFunc();
                }
                BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                int n = 0;
                for (P p : list) {
                    // Example for a flame with life 10, age 5 and partial tick 0.5: t=0.55, alpha
                    // 1 + (0.2-1)×0.55 = 0.56.
                    float t = Math.min(1f, (p.age + pt) / p.life);
                    // alfa interpolado, con un fundido de entrada corto
                    float a = (p.a0 + (p.a1 - p.a0) * t) * Math.min(1f, (p.age + pt) / 1.5f + 0.35f);
                    // Nearly invisible particles emit no vertices, and n counts only the ones
                    // drawn.
                    if (a <= 0.01f) {
                        continue;
                    }
                    float size = p.s0 + (p.s1 - p.s0) * t;
                    int col = mixColor(p.c0, p.c1, t);
                    // Interpolates from the previous to the current position, then offsets by the
                    // camera position.
                    float x = (float) (p.px + (p.x - p.px) * pt - c.f_82479_);
                    float y = (float) (p.py + (p.y - p.py) * pt - c.f_82480_);
                    float z = (float) (p.pz + (p.z - p.pz) * pt - c.f_82481_);
                    // Picks the atlas cell by column and row: with grid 4 and cell 6, g=0.25,
                    // u0=0.5 and v0=0.25.
                    float g = 1f / p.grid, u0 = (p.cell % p.grid) * g, v0 = (p.cell / p.grid) * g;
                    if (p.streak > 0f) {
                        streakQuad(bb, m, x, y, z, p, size, col, a, u0, v0, u0 + g, v0 + g);
                    } else {
                        quad(bb, m, rot, x, y, z, size, p.rot + p.spin * pt, col, a, u0, v0, u0 + g, v0 + g);
                    }
                    n++;
                }
                if (n == 0) {
                    // placeholder degenerado: cierra el buffer sin dibujar nada visible
                    quad(bb, m, rot, 0f, -10000f, 0f, 0f, 0f, 0, 0f, 0f, 0f, 1f, 1f);
                }
                // Uploads and draws this group with the texture and blend function set above for
                // it.
                BufferUploader.m_231202_(bb.m_231175_());
            }
        } finally {
            // Resets to default blending and turns depth writes and culling back on for later
            // rendering.
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Lerps each channel separately and truncates: halfway between 0xFFFFFF and 0x000000 gives
     * 0x7F7F7F.
     */
    private static int mixColor(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Quad cara a cámara, con roll. */
    private static void quad(BufferBuilder bb, Matrix4f m, Quaternionf rot, float x, float y, float z,
            float size, float roll, int rgb, float a, float u0, float v0, float u1, float v1) {
        // Corners span ±1 and are scaled by size, so the quad's edge is 2×size. Roll turns the
        // corners in the quad's own plane before the camera rotation makes it face the viewer.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float sin = (float) Math.sin(roll), cos = (float) Math.cos(roll);
        // UV order must match the CORNERS order so the texture is not mirrored or flipped.
        float[][] uv = {{u1, v1}, {u1, v0}, {u0, v0}, {u0, v1}};
        for (int i = 0; i < 4; i++) {
            Vector3f v = new Vector3f(CORNERS[i].x() * cos - CORNERS[i].y() * sin,
                    CORNERS[i].x() * sin + CORNERS[i].y() * cos, 0f);
            v.rotate(rot);
            v.mul(size);
            bb.m_252986_(m, x + v.x(), y + v.y(), z + v.z())
                    .m_7421_(uv[i][0], uv[i][1]).m_85950_(r, g, b, a).m_5752_();
        }
    }

    /**
     * Unit square corners in draw order; quad() pairs each with the UV entry of the same index.
     */
    private static final Vector3f[] CORNERS = {
        new Vector3f(-1, -1, 0), new Vector3f(-1, 1, 0), new Vector3f(1, 1, 0), new Vector3f(1, -1, 0)
    };

    /**
     * Quad orientado a la velocidad: el eje largo sigue la dirección de vuelo y la cola
     * se alarga con la velocidad y se desvanece.
     */
    private static void streakQuad(BufferBuilder bb, Matrix4f m, float x, float y, float z,
            P p, float size, int rgb, float a, float u0, float v0, float u1, float v1) {
        // Uses the current per-tick velocity without interpolation. A near-zero velocity is
        // replaced by a tiny upward vector so normalize stays defined.
        Vector3f vel = new Vector3f((float) p.vx, (float) p.vy, (float) p.vz);
        float speed = vel.length();
        if (speed < 1e-4f) {
            vel.set(0, 1e-3f, 0);
        }
        // Tail length is speed × streak but never below size: a droplet at speed 0.1 with streak
        // 1.5 gets 0.15.
        float len = Math.max(size, speed * p.streak); // la cola crece con la velocidad
        Vector3f dir = new Vector3f(vel).normalize();
        // perpendicular a la vista Y a la dirección → el grosor del quad
        Vector3f head = new Vector3f(x, y, z);
        Vector3f tail = new Vector3f(dir).mul(-len).add(head);
        // head is the camera-relative position, so crossing it with dir gives a width axis
        // perpendicular to both the view ray and the flight direction.
        Vector3f side = new Vector3f(dir).cross(head);
        if (side.lengthSquared() < 1e-8f) { // dirección paralela a la vista: eje vertical
            side.set(0, 1, 0);
        }
        // Half the size on each side, so the streak is size wide.
        side.normalize().mul(size * 0.5f);
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        bb.m_252986_(m, head.x() + side.x(), head.y() + side.y(), head.z() + side.z())
                .m_7421_(u1, v0).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, head.x() - side.x(), head.y() - side.y(), head.z() - side.z())
                .m_7421_(u1, v1).m_85950_(r, g, b, a).m_5752_();
        // Tail vertices use 30% of the alpha, so the streak fades toward its tail.
        bb.m_252986_(m, tail.x() - side.x(), tail.y() - side.y(), tail.z() - side.z())
                .m_7421_(u0, v1).m_85950_(r, g, b, a * 0.3f).m_5752_();
        bb.m_252986_(m, tail.x() + side.x(), tail.y() + side.y(), tail.z() + side.z())
                .m_7421_(u0, v0).m_85950_(r, g, b, a * 0.3f).m_5752_();
    }

    /**
     * On logout, clears particles and dragon cooldowns so nothing carries into the next session.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        LIVE.clear();
        DRAGON_AT.clear();
    }
}
