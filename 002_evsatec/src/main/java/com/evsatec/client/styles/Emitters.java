package com.evsatec.client.styles;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.styles.StyleDef;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Player Style emitter: turns a StyleDef Ev into particles or sprites. Shape positions are computed in entity-local space (+Y up) and rotated by yaw; velocities likewise so expansion follows facing. Density-budgeted for performance. */
public final class Emitters {

    /**
     * Holds null for ids that are not simple particle types.
     */
    private static final Map<String, ParticleOptions> SIMPLE = new HashMap<>();

    private Emitters() {}

    /** Resolved style colors passed to StyleDef.resolve. */
    public record Colors(int primary, int secondary, int form) {}

    /** Emit one StyleDef Ev for the tick, without aura mode or aim point. */
    public static void emit(ClientLevel level, StyleDef.Ev ev, Entity who, float yaw, int local,
                            float progress, Colors cols, RandomSource rnd, float density) {
        emit(level, ev, who, yaw, local, progress, cols, rnd, density, false);
    }

    /** Emit without an aim point. */
    public static void emit(ClientLevel level, StyleDef.Ev ev, Entity who, float yaw, int local,
                             float progress, Colors cols, RandomSource rnd, float density, boolean aura) {
        emit(level, ev, who, yaw, local, progress, cols, rnd, density, aura, null);
    }

    /** Main overload: when {@code aimPoint} is set, sprites fly straight to that world point over their life. */
    public static void emit(ClientLevel level, StyleDef.Ev ev, Entity who, float yaw, int local,
                             float progress, Colors cols, RandomSource rnd, float density, boolean aura,
                             @Nullable Vec3 aimPoint) {
        // Reset the per-tick spawn counter when the tick changes.
        int now = (int) SpriteFx.now();
        // tickMark starts at -1, so the first call always resets the counter. The counter is
        // shared by every emitter in the same tick.
        if (now != tickMark) { tickMark = now; spawnedThisTick = 0; }

        boolean sprites = "sprites".equals(ev.type);
        // Orbiting sprites are spawned once (or every 40 ticks for an aura) and follow the entity themselves.
        if (sprites && "orbit".equals(ev.shape)) {
            // An aura respawns its ring every 40 local ticks. Otherwise the ring is spawned only
            // at local tick 0.
            if (aura ? (local % 40 != 0) : (local != 0)) return;
            orbitSprites(ev, who, cols, rnd, density, local, aura);
            return;
        }
        // Emit only every `every` ticks.
        if (local % Math.max(1, ev.every) != 0) return;

        // At least one is emitted even at low density. For example, count 10 at density 0.15 gives
        // 2, and count 3 gives 1.
        int count = Math.max(1, Math.round(ev.count * density));
        // The cap is checked before this batch is added, so a tick can overshoot 900 by up to one
        // batch. Sprites and particles share the same counter.
        if (spawnedThisTick > 900) return;  // per-tick emit cap
        spawnedThisTick += count;

        double bx = who.m_20185_(), by = who.m_20186_(), bz = who.m_20189_();
        // Rotation by -yaw turns local space into world space.
        double yr = Math.toRadians(-yaw), cy = Math.cos(yr), sy = Math.sin(yr);
        float t = local;  // tick counter passed in
        // ev.spin is in degrees per 20 ticks. For example, spin 90 at t = 40 gives π radians.
        float spin = (float) Math.toRadians(ev.spin) * t / 20F;

        // Ahead/side offset and thrust follow the entity's look yaw and are added in world space
        // after the shape has been rotated.
        double offX = offsetX(ev, who), offZ = offsetZ(ev, who);
        double thrX = 0, thrZ = 0;
        if (ev.thrust != 0F) {
            double look = Math.toRadians(who.m_146908_());
            thrX = -Math.sin(look) * ev.thrust;
            thrZ = Math.cos(look) * ev.thrust;
        }

        // Sprites never use particle options. An unknown particle id stops the whole emit before
        // any spawn.
        @Nullable ParticleOptions opts = sprites ? null : options(ev, cols, t);
        if (!sprites && opts == null) return;

        for (int i = 0; i < count; i++) {
            // Local-space position + velocity.
            double lx, ly, lz, vx = 0, vy = ev.rise * 0.05, vz = 0;
            // frac runs over [0, 1) and never reaches 1. For example, count 4 gives 0, 0.25, 0.5
            // and 0.75, so a ring doesn't place the last point on top of the first.
            double frac = count <= 1 ? 0 : (double) i / count;
            double ang = 2 * Math.PI * frac + spin;
            switch (ev.shape) {
                case "sphere": { // random direction on a sphere; radially expands out of the body
                    // A uniform height u combined with a uniform angle gives points spread evenly
                    // over the sphere surface.
                    double u = rnd.m_188500_() * 2 - 1, th = rnd.m_188500_() * Math.PI * 2;
                    double s = Math.sqrt(1 - u * u), dx = s * Math.cos(th), dy = u, dz = s * Math.sin(th);
                    lx = dx * ev.radius; ly = ev.y + ev.height * 0.5 + dy * ev.radius; lz = dz * ev.radius;
                    vx = dx * ev.speed; vy += dy * ev.speed; vz = dz * ev.speed;
                    break;
                }
                case "spiral": { // inward spiral rising along the body
                    // The radius shrinks from the full radius to half across the batch.
                    double a2 = ang * 2.0, r = ev.radius * (1.0 - 0.5 * frac);
                    lx = Math.cos(a2) * r; lz = Math.sin(a2) * r; ly = ev.y + ev.height * progress * (0.3 + 0.7 * frac);
                    vy += ev.speed;
                    break;
                }
                case "helix": { // two interleaved strands offset by half a turn
                    // Across the batch this covers two full turns (4π). Odd indices sit half a
                    // turn across from even ones.
                    double a2 = spin + frac * Math.PI * 4.0 + ((i % 2 == 0) ? 0 : Math.PI);
                    lx = Math.cos(a2) * ev.radius; lz = Math.sin(a2) * ev.radius; ly = ev.y + frac * ev.height;
                    vy += ev.speed * 0.5;
                    break;
                }
                case "column": { // random points inside a vertical cylinder
                    // Taking the square root of the random radius spreads points evenly by area
                    // instead of bunching them at the center.
                    double a2 = rnd.m_188500_() * Math.PI * 2.0, r = Math.sqrt(rnd.m_188500_()) * ev.radius;
                    lx = Math.cos(a2) * r; lz = Math.sin(a2) * r; ly = ev.y + rnd.m_188500_() * ev.height; vy += ev.speed; break;
                }
                case "burst": { // launch along random directions
                    double u = rnd.m_188500_() * 2 - 1, th = rnd.m_188500_() * Math.PI * 2;
                    double s = Math.sqrt(1 - u * u); lx = 0; ly = ev.y + 1.0; lz = 0;
                    double sp = ev.speed * (0.6 + rnd.m_188500_() * 0.8);
                    vx = s * Math.cos(th) * sp; vy += u * sp; vz = s * Math.sin(th) * sp; break;
                }
                case "rain": { // fall from above across the area
                    double a2 = rnd.m_188500_() * Math.PI * 2, r = Math.sqrt(rnd.m_188500_()) * ev.radius;
                    // This replaces vy outright, ignoring rise. The fall speed is at least 0.05.
                    lx = Math.cos(a2) * r; lz = Math.sin(a2) * r; ly = ev.y + ev.height; vy = -Math.max(0.05, ev.speed); break;
                }
                case "orbit": { // ring around the body, bobbing slightly
                    lx = Math.cos(ang) * ev.radius; lz = Math.sin(ang) * ev.radius; ly = ev.y + Math.sin(t * 0.2 + i) * 0.1; break;
                }
                case "cone": { // cone widening with height
                    double h = rnd.m_188500_(), a2 = rnd.m_188500_() * Math.PI * 2;
                    lx = Math.cos(a2) * ev.radius * h; lz = Math.sin(a2) * ev.radius * h; ly = ev.y + h * ev.height;
                    vy += ev.speed; break;
                }
                case "disc": { // flat disc at the feet, drifting up slowly
                    double a2 = rnd.m_188500_() * Math.PI * 2, r = Math.sqrt(rnd.m_188500_()) * ev.radius;
                    lx = Math.cos(a2) * r; lz = Math.sin(a2) * r; ly = ev.y + 0.05; vy += ev.speed * 0.3; break;
                }
                case "line": { // thin vertical line
                    lx = (rnd.m_188500_() - 0.5) * 0.15; lz = (rnd.m_188500_() - 0.5) * 0.15;
                    ly = ev.y + frac * ev.height; vy += ev.speed; break;
                }
                case "wave": { // ground ring expanding with progress
                    double r = ev.radius * Math.max(0.05, progress); lx = Math.cos(ang) * r; lz = Math.sin(ang) * r;
                    ly = ev.y + 0.1; vx = Math.cos(ang) * ev.speed; vz = Math.sin(ang) * ev.speed; break;
                }
                case "point": // single point one block above y
                    lx = 0; ly = ev.y + 1.0; lz = 0; break;
                default: { // ring around the player at y
                    lx = Math.cos(ang) * ev.radius; lz = Math.sin(ang) * ev.radius; ly = ev.y;
                    vx = Math.cos(ang) * ev.speed; vz = Math.sin(ang) * ev.speed;
                }
            }

            // Rotate local offsets and velocities into world space.
            double wx = lx * cy - lz * sy, wz = lx * sy + lz * cy;
            // Thrust is added after rotation, so it follows the look yaw rather than the yaw
            // argument.
            double wvx = vx * cy - vz * sy + thrX, wvz = vx * sy + vz * cy + thrZ;
            // The ahead/side offset is added unrotated because it is already in world space.
            double x = bx + wx + offX, y = by + ly, z = bz + wz + offZ;
            // Converging sprites fly back to the emitter center over their life.
            if (sprites && ev.converge) {
                double cyy = "sphere".equals(ev.shape) ? by + ev.y + ev.height * 0.5
                        : ("burst".equals(ev.shape) ? by + ev.y + 1.0 : y);
                if ("burst".equals(ev.shape)) { // start further out along the flight direction, then pull back to the center
                    double sp = Math.sqrt(vx * vx + vy * vy + vz * vz);
                    // k stretches the launch velocity so the sprite starts at least 0.3 blocks
                    // out. For example, radius 2 and speed 0.5 give k = 4, so the start is 2
                    // blocks along the flight direction.
                    double k = sp < 1e-6 ? 0 : Math.max(0.3, ev.radius) / sp;
                    // The offset is rotated by the shape yaw only. Thrust is not included, so the
                    // start point ignores it.
                    x += (vx * cy - vz * sy) * k; y += vy * k; z += (vx * sy + vz * cy) * k;
                }
                double lifeT = Math.max(2, ev.life);
                // The world Y velocity is written back into vy because Y is never rotated. A life
                // below 2 is raised to 2, so the divisor is never zero.
                wvx = (bx + offX - x) / lifeT; vy = (cyy - y) / lifeT; wvz = (bz + offZ - z) / lifeT;
            }
            // Aimed sprites fly straight to the aim point over their life.
            boolean aimed = sprites && aimPoint != null;
            // This runs after the converge step, so an aim point overrides a converging velocity.
            if (aimed) {
                double lifeT = Math.max(2, ev.life);
                {
                    wvx = (aimPoint.f_82479_ - x) / lifeT; vy = (aimPoint.f_82480_ - y) / lifeT;
                    wvz = (aimPoint.f_82481_ - z) / lifeT;
                }
            }

            if (sprites) {
                sprite(ev, x, y, z, wvx, vy, wvz, cols, t, rnd, density, aimed);
            } else if (isColorByVelocity(ev.particle)) {
                // These particles take their color from the velocity arguments.
                int rgb = StyleDef.resolve(ev.color, cols.primary(), cols.secondary(), cols.form(), t);
                // The velocity slots carry RGB in the 0..1 range. For example, 0xFF8000 gives 1.0,
                // about 0.50, and 0.0.
                level.m_7106_(opts, x, y, z,
                        ((rgb >> 16) & 0xFF) / 255.0, ((rgb >> 8) & 0xFF) / 255.0, (rgb & 0xFF) / 255.0);
            } else {
                level.m_7106_(opts, x, y, z, wvx, vy, wvz);
            }
        }
    }

    /** Instanced orbiting aura: {@code count} sprites circling at {@code radius}, anchored to
     *  the source entity. */
    private static void orbitSprites(StyleDef.Ev ev, Entity who, Colors cols, RandomSource rnd, float density,
            int local, boolean aura) {
        ResourceLocation tex = SpriteFx.texture(ev.texture);
        if (tex == null) return;
        // Density is capped at 1 here, so orbit counts can shrink but never grow.
        int count = Math.max(1, Math.round(ev.count * Math.min(1F, density)));
        for (int i = 0; i < count; i++) {
            SpriteFx.Sprite s = new SpriteFx.Sprite();
            s.tex = tex; s.glow = ev.glow;
            s.orbit = true; s.anchor = who.m_19879_();
            s.x = who.m_20185_(); s.y = who.m_20186_(); s.z = who.m_20189_();
            s.ox = offsetX(ev, who); s.oz = offsetZ(ev, who);
            s.sizeEnd = ev.sizeEnd;
            s.frames = ev.frames;
            s.fps = ev.fps;
            s.spinRad = (float) Math.toRadians(ev.spin == 0 ? 120 : ev.spin);
            // The start angle includes the spin already elapsed at this local tick, so
            // late-spawned rings line up with the rotation.
            s.angle0 = (float) (2 * Math.PI * i / count) + s.spinRad * local / 20F;
            s.radius = ev.radius;
            // Stacked rings along `height`: sprite i rides ring (i%3).
            s.height = ev.y + (count > 1 && ev.height > 0 ? (i % 3) * ev.height / 3F : 0);
            s.bob = 0.12F;   // gentle float
            s.size = ev.size;
            s.rgb = StyleDef.resolve((i % 2 == 0) ? ev.color : ev.color2,
                    cols.primary(), cols.secondary(), cols.form(), i * 7F);
            s.born = SpriteFx.now();
            // Aura sprites live just past the 40-tick refresh; others last the event duration, capped at 600 ticks.
            s.life = aura ? 41 : Math.max(4, Math.min(ev.dur, 600));
            s.fade = !aura;  // aura sprites keep a stable intensity
            s.rot = aura ? 0F : rnd.m_188501_() * 6.28F;
            s.rotSpeed = aura ? 0F : (rnd.m_188501_() - 0.5F) * 0.2F;
            if (aura) s.bob = 0F; // aura sprites don't bob
            SpriteFx.add(s);
        }
    }

    /** Spawns one textured sprite at the given position and velocity. */
    private static void sprite(StyleDef.Ev ev, double x, double y, double z, double vx, double vy, double vz,
                               Colors cols, float t, RandomSource rnd, float density, boolean straight) {
        ResourceLocation tex = SpriteFx.texture(ev.texture);
        if (tex == null) return;                                  // unknown texture

        SpriteFx.Sprite s = new SpriteFx.Sprite();
        s.tex = tex; s.glow = ev.glow;
        s.x = x; s.y = y; s.z = z;
        s.vx = vx; s.vy = vy; s.vz = vz;
        // Converge/aimed sprites fly a straight line to the target: no gravity/drag pull-away.
        s.gravity = (ev.converge || straight) ? 0 : ev.gravity * 0.08F;
        s.sizeEnd = ev.sizeEnd;
        // A drag of 1.0 keeps the velocity constant, so the sprite reaches its target exactly at
        // the end of its life.
        s.drag = (ev.converge || straight) ? 1.0F : ev.drag;     // no deceleration on a straight line
        s.fade = !ev.solid;                                      // solid sprites don't fade out
        s.flat = "ground".equals(ev.face);                       // horizontal ground stamp
        s.align = ev.align;
        s.frames = ev.frames; s.fps = ev.fps;                    // animated texture strip
        s.size = ev.size * (0.8F + rnd.m_188501_() * 0.4F);      // slight natural size variance
        s.rgb = StyleDef.resolve((rnd.m_188499_()) ? ev.color : ev.color2,
                cols.primary(), cols.secondary(), cols.form(), t + rnd.m_188501_() * 20F);
        s.born = SpriteFx.now();
        s.life = ev.life;
        s.rot = rnd.m_188501_() * 6.28F;
        s.rotSpeed = (rnd.m_188501_() - 0.5F) * 0.3F;
        if (s.flat) s.rotSpeed *= 0.25F;                         // ground stamps spin far slower
        SpriteFx.add(s);
    }

    private static int spawnedThisTick; private static int tickMark = -1;

    /** World X offset from the ahead/side settings, following the entity's look yaw. */
    private static double offsetX(StyleDef.Ev ev, Entity who) {
        // With both offsets zero, the trigonometry is skipped.
        if (ev.ahead == 0F && ev.side == 0F) return 0;
        double look = Math.toRadians(who.m_146908_());
        // For example, at look yaw 0, ahead 1 gives (0, +1) and side 1 gives (-1, 0).
        return -Math.sin(look) * ev.ahead - Math.cos(look) * ev.side;
    }
    private static double offsetZ(StyleDef.Ev ev, Entity who) {
        if (ev.ahead == 0F && ev.side == 0F) return 0;
        double look = Math.toRadians(who.m_146908_());
        return Math.cos(look) * ev.ahead - Math.sin(look) * ev.side;
    }

    /** Particles whose color is passed through the velocity arguments. */
    private static boolean isColorByVelocity(String id) {
        return "entity_effect".equals(id) || "ambient_entity_effect".equals(id)
                || "minecraft:entity_effect".equals(id) || "minecraft:ambient_entity_effect".equals(id);
    }

    @Nullable
    private static ParticleOptions options(StyleDef.Ev ev, Colors cols, float t) {
        String id = ev.particle;
        if ("dust".equals(id) || "minecraft:dust".equals(id)) {
            int rgb = StyleDef.resolve(ev.color, cols.primary(), cols.secondary(), cols.form(), t);
            // The size is clamped to the range 0.05..4.
            return new DustParticleOptions(vec(rgb), Math.max(0.05f, Math.min(4f, ev.size)));
        }
        if ("dust_transition".equals(id) || "minecraft:dust_color_transition".equals(id)
                || "dust_color_transition".equals(id)) {
            // Fades from color to color2.
            int a = StyleDef.resolve(ev.color, cols.primary(), cols.secondary(), cols.form(), t);
            int b = StyleDef.resolve(ev.color2, cols.primary(), cols.secondary(), cols.form(), t);
            return new DustColorTransitionOptions(vec(a), vec(b), Math.max(0.05f, Math.min(4f, ev.size)));
        }
        // Color-by-velocity ids all map to one fixed type. Their color is supplied at spawn time
        // instead.
        if (isColorByVelocity(id)) return ParticleTypes.f_123811_;
        // containsKey is needed because ids that failed to resolve are cached as null, and get
        // alone cannot tell them from ids never looked up. Each id is resolved at most once.
        if (SIMPLE.containsKey(id)) return SIMPLE.get(id);
        ParticleOptions found = null;
        // Bare ids get the minecraft namespace. The null check covers ids that cannot be parsed.
        ResourceLocation rl = ResourceLocation.m_135820_(id.contains(":") ? id : "minecraft:" + id);
        if (rl != null) {
            ParticleType<?> type = BuiltInRegistries.f_257034_.m_7745_(rl);
            // Only simple particle types can be spawned without extra data; other ids cache null.
            if (type instanceof SimpleParticleType simple) found = simple;
        }
        SIMPLE.put(id, found);
        return found;
    }

    private static Vector3f vec(int rgb) {
        // Unpacks 0xRRGGBB into floats from 0 to 1. Any bits above 24 are dropped.
        return new Vector3f(((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F);
    }

    /** Style density scale from the config, the particle setting and distance to the local player;
     *  the player's own style is never scaled by distance. */
    public static float density(Entity who, boolean self) {
        Minecraft mc = Minecraft.m_91087_();
        // The config value is clamped to 0.25..1.5. For example, 1.0 with the Decreased setting at
        // 50 blocks gives 1.0 × 0.6 × 0.5 × 0.5 = 0.15.
        float d = Math.max(0.25F, Math.min(1.5F, GalaxyConfig.client().styleDensity));
        if (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.DECREASED) d *= 0.6F;
        if (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) d *= 0.25F;
        if (!self && mc.f_91074_ != null) {
            double dist = mc.f_91074_.m_20270_(who);
            // Past 48 blocks both halvings apply, giving a quarter.
            if (dist > 24) d *= 0.5F;
            if (dist > 48) d *= 0.5F;
        }
        return d;
    }
}
