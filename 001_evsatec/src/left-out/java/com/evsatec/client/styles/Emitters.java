/*
 * Spawns the client-side particles or SpriteFx sprites for one style event around an entity. The
 * "sprites" type with the "orbit" shape builds a ring of anchored sprites once and leaves their
 * motion to SpriteFx. Every other event runs on a cadence: each shape computes a local offset and
 * velocity, and these are rotated by the yaw and spawned as a vanilla particle or a free sprite.
 * The static tickMark and spawnedThisTick fields are shared by every call and cap output per tick.
 * options resolves and caches particle types, and density supplies the scale factor passed in by
 * callers.
 */
package com.evsatec.client.styles;

import com.evsatec.styles.StyleDef;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Render genérico en cliente de los emisores de estilo.
 */
public final class Emitters {

    private Emitters() {}

    /** Colores resueltos del evento: primario/secundario + el de la forma. */
    public record Colors(int primary, int secondary, int form) {}

    /**
     * Passes aura as false, so orbit sprites from this overload are created only at local tick 0.
     */
    public static void emit(ClientLevel level, StyleDef.Ev ev, Entity who, float yaw,
                            int local, float progress, Colors cols, RandomSource rnd, float density) {
        emit(level, ev, who, yaw, local, progress, cols, rnd, density, false);
    }

    /** {@code aura} = emisor continuo de aura: sus órbitas de sprites se
     *  renuevan cada 40 ticks con vida fija; si no, se crean solo en el tick 0. */
    public static void emit(ClientLevel level, StyleDef.Ev ev, Entity who, float yaw,
                            int local, float progress, Colors cols, RandomSource rnd, float density,
                            boolean aura) {
        // techo global de partículas por tick: se reinicia al cambiar de tick.
        int meNow = (int) SpriteFx.now();
        // SpriteFx.now() is truncated to int, and the counter resets whenever that value changes;
        // tickMark starts at -1, so the very first call also resets it.
        if (meNow != tickMark) { tickMark = meNow; spawnedThisTick = 0; }
        boolean sprites = "sprites".equals(ev.type);
        if (sprites && "orbit".equals(ev.shape)) {
            // las órbitas se crean de una vez y luego se mueven solas en SpriteFx.
            if (aura ? (local % 40 != 0) : (local != 0)) return;
            orbitSprites(ev, who, cols, rnd, density, local, aura);
            return;
        }
        // Clamping to at least 1 keeps the modulo from dividing by zero; with every 3, output
        // happens at local 0, 3, 6 and so on.
        int every = Math.max(1, ev.every);
        if (local % every != 0) return;
        // For example, count 10 at density 0.35 rounds 3.5 up to 4; the floor of 1 still spawns
        // one particle when density is tiny.
        int count = Math.max(1, Math.round(ev.count * density));
        // The cap is checked before the batch is added, so it can be overshot by one batch: at 890
        // a batch of 50 still goes, reaching 940, and later batches in that tick are skipped.
        if (spawnedThisTick > 900) return;
        spawnedThisTick += count;
        double bx = who.m_20185_(), by = who.m_20186_(), bz = who.m_20189_();
        double yr = Math.toRadians(-yaw);
        double cy = Math.cos(yr), sy = Math.sin(yr);
        float t = local;
        // Spin is treated as degrees per 20 ticks: spin 90 at t 40 gives π radians of extra
        // rotation.
        float spin = (float) Math.toRadians(ev.spin) * t / 20f;

        // El estilo elige el TIPO de la partícula (cualquiera simple del
        // registro); el color es del estilo.
        @Nullable ParticleOptions opts = sprites ? null : options(ev, cols, t);
        // An unknown particle id yields no options and stops here, after the batch has already
        // been counted toward the tick cap.
        if (!sprites && opts == null) return;

        for (int i = 0; i < count; i++) {
            // Vertical velocity starts from rise × 0.05, and most shapes add to it; "rain"
            // overwrites it, and "point", "orbit" and "wave" leave it unchanged.
            double lx, lz, ly, vx = 0, vz = 0, vy = ev.rise * 0.05;
            // frac spreads particles over [0, 1): count 4 gives 0, 0.25, 0.5 and 0.75; a single
            // particle gets 0.
            double frac = count <= 1 ? 0 : (double) i / count;
            double ang = Math.PI * 2 * frac + spin;
            switch (ev.shape) {
                case "point" -> { lx = 0; ly = ev.y + 1; lz = 0; }
                case "sphere" -> {
                    // u is uniform in [-1, 1] and th uniform around the circle, which gives points
                    // uniformly over the unit sphere. The sphere is centred half the height above
                    // ev.y, with velocity pointing outward.
                    double u = rnd.m_188500_() * 2 - 1, th = rnd.m_188500_() * Math.PI * 2;
                    double s = Math.sqrt(1 - u * u);
                    double dx = s * Math.cos(th), dy = u, dz = s * Math.sin(th);
                    lx = dx * ev.radius; ly = ev.y + ev.height * 0.5 + dy * ev.radius; lz = dz * ev.radius;
                    vx = dx * ev.speed; vy += dy * ev.speed; vz = dz * ev.speed;
                }
                case "spiral" -> {
                    double a = ang * 2;
                    // The radius shrinks from the full radius to half as frac rises, and the
                    // height grows with both progress and frac.
                    double r = ev.radius * (1 - 0.5 * frac);
                    lx = Math.cos(a) * r; lz = Math.sin(a) * r;
                    ly = ev.y + ev.height * progress * (0.3 + 0.7 * frac);
                    vy += ev.speed;
                }
                case "helix" -> {
                    // Odd indices are shifted by π, forming two opposite strands, each making two
                    // turns (4π) over the height.
                    double a = spin + frac * Math.PI * 4 + (i % 2 == 0 ? 0 : Math.PI);
                    lx = Math.cos(a) * ev.radius; lz = Math.sin(a) * ev.radius;
                    ly = ev.y + frac * ev.height; vy += ev.speed * 0.5;
                }
                case "column" -> { // chispas ascendentes
                    double a = rnd.m_188500_() * Math.PI * 2;
                    // Taking the square root of the random value spreads points evenly over the
                    // disc's area instead of bunching them at the centre.
                    double r = Math.sqrt(rnd.m_188500_()) * ev.radius;
                    lx = Math.cos(a) * r; lz = Math.sin(a) * r;
                    ly = ev.y + rnd.m_188500_() * ev.height; vy += ev.speed;
                }
                case "burst" -> { // estallido esférico puntual
                    double u = rnd.m_188500_() * 2 - 1, th = rnd.m_188500_() * Math.PI * 2;
                    double s = Math.sqrt(1 - u * u);
                    lx = 0; ly = ev.y + 1; lz = 0;
                    // Each burst particle gets between 0.6 and 1.4 times ev.speed.
                    double sp = ev.speed * (0.6 + rnd.m_188500_() * 0.8);
                    vx = s * Math.cos(th) * sp; vy += u * sp; vz = s * Math.sin(th) * sp;
                }
                case "rain" -> { // cae desde arriba
                    double a = rnd.m_188500_() * Math.PI * 2;
                    double r = Math.sqrt(rnd.m_188500_()) * ev.radius;
                    lx = Math.cos(a) * r; lz = Math.sin(a) * r;
                    // Assigning vy discards rise, and the fall speed is at least 0.05 even when
                    // speed is zero or negative.
                    ly = ev.y + ev.height; vy = -Math.max(0.05, ev.speed);
                }
                case "orbit" -> {
                    lx = Math.cos(ang) * ev.radius; lz = Math.sin(ang) * ev.radius;
                    ly = ev.y + Math.sin(t * 0.2 + i) * 0.1;
                }
                case "cone" -> {
                    // The same h scales both radius and height, so particles fill a cone with its
                    // tip at ev.y, widening toward the top.
                    double h = rnd.m_188500_();
                    double a = rnd.m_188500_() * Math.PI * 2;
                    lx = Math.cos(a) * ev.radius * h; lz = Math.sin(a) * ev.radius * h;
                    ly = ev.y + h * ev.height; vy += ev.speed;
                }
                case "disc" -> {
                    double a = rnd.m_188500_() * Math.PI * 2;
                    double r = Math.sqrt(rnd.m_188500_()) * ev.radius;
                    lx = Math.cos(a) * r; lz = Math.sin(a) * r;
                    ly = ev.y + 0.05; vy += ev.speed * 0.3;
                }
                case "line" -> {
                    lx = (rnd.m_188500_() - 0.5) * 0.15; lz = (rnd.m_188500_() - 0.5) * 0.15;
                    ly = ev.y + frac * ev.height; vy += ev.speed;
                }
                case "wave" -> {
                    // The ring expands with progress; the 0.05 floor keeps the radius above zero
                    // at progress 0.
                    double r = ev.radius * Math.max(0.05, progress);
                    lx = Math.cos(ang) * r; lz = Math.sin(ang) * r;
                    ly = ev.y + 0.1;
                    vx = Math.cos(ang) * ev.speed; vz = Math.sin(ang) * ev.speed;
                }
                // Any shape name not matched above, not only "ring", lands here.
                default -> { // ring
                    lx = Math.cos(ang) * ev.radius; lz = Math.sin(ang) * ev.radius;
                    ly = ev.y + 0; vx = Math.cos(ang) * ev.speed; vz = Math.sin(ang) * ev.speed;
                }
            }
            // Rotates the horizontal offset and velocity by the yaw; at yaw 0, cy is 1 and sy is
            // 0, so the values pass through unchanged.
            double wx = lx * cy - lz * sy, wz = lx * sy + lz * cy;
            double wvx = vx * cy - vz * sy, wvz = vx * sy + vz * cy;
            double x = bx + wx, y = by + ly, z = bz + wz;
            if (sprites) {
                sprite(ev, x, y, z, wvx, vy, wvz, cols, t, rnd, density);
            } else if (isColorByVelocity(ev.particle)) {
                // estas partículas toman el color de la velocidad: se pasa
                // el RGB del estilo.
                int rgb = StyleDef.resolve(ev.color, cols.primary(), cols.secondary(), cols.form(), t);
                // The three velocity arguments carry the colour: 0xFF8000 becomes 1.0, about 0.502
                // and 0.0.
                level.m_7106_(opts, x, y, z,
                        ((rgb >> 16) & 0xFF) / 255.0, ((rgb >> 8) & 0xFF) / 255.0,
                        (rgb & 0xFF) / 255.0);
            } else {
                level.m_7106_(opts, x, y, z, wvx, vy, wvz);
            }
        }
    }

    /** Partículas lanzadas en el tick actual, para el techo global. */
    private static int spawnedThisTick;
    private static int tickMark = -1;

    /** Crea una órbita de sprites alrededor de {@code who} en SpriteFx; las de
     *  aura viven un ciclo fijo sin desvanecerse. */
    private static void orbitSprites(StyleDef.Ev ev, Entity who, Colors c, RandomSource rnd, float density,
                                     int local, boolean aura) {
        // Without a texture, no orbit sprites are created.
        ResourceLocation tex = SpriteFx.texture(ev.texture);
        if (tex == null) return;
        // Density is capped at 1 here, so unlike emit, a density above 1 never adds orbit sprites.
        int count = Math.max(1, Math.round(ev.count * Math.min(1f, density)));
        for (int i = 0; i < count; i++) {
            SpriteFx.Sprite s = new SpriteFx.Sprite();
            s.tex = tex; s.glow = ev.glow;
            s.orbit = true;
            // El sprite sigue a la entidad.
            s.anchor = who.m_19879_();
            s.x = who.m_20185_(); s.y = who.m_20186_(); s.z = who.m_20189_();
            s.spinRad = (float) Math.toRadians(ev.spin == 0 ? 120 : ev.spin);
            // The start angle spreads the sprites evenly and adds the spin already accumulated by
            // local; with the default 120°, a rebuild at local 40 begins about 4.19 rad further
            // round, continuing the rotation.
            s.angle0 = (float) (2 * Math.PI * i / count) + s.spinRad * local / 20f;
            s.radius = ev.radius;
            // Con altura, reparte los sprites en tres anillos (base/medio/cima).
            s.height = ev.y + (count > 1 && ev.height > 0 ? (i % 3) * ev.height / 3f : 0f);
            s.bob = 0.12f;
            s.size = ev.size;
            // Even and odd sprites alternate between color and color2, and i × 7 is passed as the
            // time so each sprite can resolve differently.
            s.rgb = StyleDef.resolve(i % 2 == 0 ? ev.color : ev.color2,
                    c.primary(), c.secondary(), c.form(), i * 7f);
            s.born = SpriteFx.now();
            // Auras: vida fija de un ciclo; resto: duración del evento acotada.
            s.life = aura ? 41 : Math.max(4, Math.min(ev.dur, 600));
            s.fade = !aura; // las auras no se desvanecen
            // Aura sprites get no random rotation, spin or bob, so every 40-tick rebuild draws the
            // same ring.
            s.rot = aura ? 0f : rnd.m_188501_() * 6.28f;
            s.rotSpeed = aura ? 0f : (rnd.m_188501_() - 0.5f) * 0.2f;
            s.bob = aura ? 0f : s.bob;
            SpriteFx.add(s);
        }
    }

    /**
     * Creates one free-moving sprite at the world position and rotated velocity computed in emit.
     */
    private static void sprite(StyleDef.Ev ev, double x, double y, double z, double vx, double vy,
                               double vz, Colors c, float t, RandomSource rnd, float density) {
        ResourceLocation tex = SpriteFx.texture(ev.texture);
        if (tex == null) return;
        SpriteFx.Sprite s = new SpriteFx.Sprite();
        s.tex = tex; s.glow = ev.glow;
        s.x = x; s.y = y; s.z = z; s.vx = vx; s.vy = vy; s.vz = vz;
        s.gravity = ev.gravity * 0.08f;
        // Size varies randomly from 0.8 to 1.2 times ev.size.
        s.size = ev.size * (0.8f + rnd.m_188501_() * 0.4f);
        // The colour is chosen at random between color and color2, and the time is jittered by up
        // to 20 ticks.
        s.rgb = StyleDef.resolve(rnd.m_188499_() ? ev.color : ev.color2,
                c.primary(), c.secondary(), c.form(), t + rnd.m_188501_() * 20);
        s.born = SpriteFx.now();
        s.life = ev.life;
        s.rot = rnd.m_188501_() * 6.28f;
        s.rotSpeed = (rnd.m_188501_() - 0.5f) * 0.3f;
        SpriteFx.add(s);
    }

    /** Partículas que toman su color de la velocidad. */
    private static boolean isColorByVelocity(String id) {
        // Accepts both bare and "minecraft:"-prefixed ids, matching the checks in options.
        return "entity_effect".equals(id) || "ambient_entity_effect".equals(id)
                || "minecraft:entity_effect".equals(id)
                || "minecraft:ambient_entity_effect".equals(id);
    }

    /** Tipos de partícula simples cacheados por id (null si no existe). */
    private static final java.util.Map<String, ParticleOptions> SIMPLE = new java.util.HashMap<>();

    @Nullable
    private static ParticleOptions options(StyleDef.Ev ev, Colors c, float t) {
        String id = ev.particle;
        if ("dust".equals(id) || "minecraft:dust".equals(id)) {
            int rgb = StyleDef.resolve(ev.color, c.primary(), c.secondary(), c.form(), t);
            // Dust size is clamped to the range 0.05 to 4.
            return new DustParticleOptions(vec(rgb), Math.max(0.05f, Math.min(4f, ev.size)));
        }
        if ("dust_transition".equals(id) || "minecraft:dust_color_transition".equals(id)
                || "dust_color_transition".equals(id)) {
            int a = StyleDef.resolve(ev.color, c.primary(), c.secondary(), c.form(), t);
            int b = StyleDef.resolve(ev.color2, c.primary(), c.secondary(), c.form(), t);
            return new DustColorTransitionOptions(vec(a), vec(b),
                    Math.max(0.05f, Math.min(4f, ev.size)));
        }
        // Efectos tintables: el color llega luego por la velocidad.
        if (isColorByVelocity(id)) return ParticleTypes.f_123811_;
        // Tipo simple arbitrario del registro, cacheado.
        ParticleOptions cached = SIMPLE.get(id);
        // A null from get can mean either an id cached as unknown or an id never seen; containsKey
        // tells them apart, so the registry is looked up only once per id, and failures are stored
        // as null.
        if (cached == null && !SIMPLE.containsKey(id)) {
            net.minecraft.core.particles.SimpleParticleType found = null;
            net.minecraft.resources.ResourceLocation rl =
                    net.minecraft.resources.ResourceLocation.m_135820_(id.contains(":") ? id : "minecraft:" + id);
            if (rl != null && net.minecraft.core.registries.BuiltInRegistries.f_257034_
                    .m_7745_(rl) instanceof net.minecraft.core.particles.SimpleParticleType st) {
                found = st;
            }
            SIMPLE.put(id, found);
            return found;
        }
        return cached;
    }

    private static org.joml.Vector3f vec(int rgb) {
        // Splits 0xRRGGBB into three floats from 0 to 1.
        return new org.joml.Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    }

    /** Factor de densidad según el ajuste del cliente y el nivel de partículas
     *  vanilla. {@code self}: el jugador local nunca se escala por distancia;
     *  los demás se atenúan lejos. */
    public static float density(Entity who, boolean self) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // The configured density is clamped to 0.25–1.5. For example, 1.0 with DECREASED particles
        // and another player 30 blocks away gives 1.0 × 0.6 × 0.5 = 0.3, and beyond 48 blocks it
        // gives 0.15.
        float d = Math.max(0.25f, Math.min(1.5f, com.evsatec.config.GalaxyConfig.client().styleDensity));
        if (mc.f_91066_.m_231929_().m_231551_() == net.minecraft.client.ParticleStatus.DECREASED) d *= 0.6f;
        if (mc.f_91066_.m_231929_().m_231551_() == net.minecraft.client.ParticleStatus.MINIMAL) d *= 0.25f;
        // With no local player there is no distance to measure, so no distance scaling is applied.
        if (!self && mc.f_91074_ != null) {
            double dist = mc.f_91074_.m_20270_(who);
            if (dist > 24) d *= 0.5f;
            if (dist > 48) d *= 0.5f;
        }
        return d;
    }
}
