/*
 * Resolves and caches the texture locations for the space sky, and loads them into the client
 * texture manager one per call so the work is spread over ticks. preloadTick works as a queue.
 * Whenever ClientGalaxy reports a version different from the last one seen, it adds the fixed
 * textures, the cloud variants and every planet's textures to the queue, then loads the head of
 * the queue. A set keeps each location from being queued twice until resetPreload clears both the
 * set and the queue. planet and lava turn a free-form texture name into a cached location after
 * cleaning it.
 */
package com.evsatec.client.space;

import com.evsatec.EvsaTec;
import com.evsatec.space.GalaxyPlanet;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Texturas del cielo de planetas y su precarga gradual. De aqui sale tambien
 * la textura de brillo que se dibuja sobre algunos planetas.
 */
final class SpaceTextures {

    private SpaceTextures() {
    }

    /**
     * Fixed sky textures; preloadTick queues every one of these on each galaxy version change.
     */
    static final ResourceLocation STAR = EvsaTec.id("textures/space/star.png");
    static final ResourceLocation STAR_GRAY = EvsaTec.id("textures/space/star_gray.png");
    static final ResourceLocation GLOW = EvsaTec.id("textures/space/glow.png");
    static final ResourceLocation HALO = EvsaTec.id("textures/space/halo.png");
    static final ResourceLocation HALO_LIT = EvsaTec.id("textures/space/halo_lit.png");
    static final ResourceLocation CORONA = EvsaTec.id("textures/space/corona.png");
    static final ResourceLocation RING = EvsaTec.id("textures/space/ring.png");
    static final ResourceLocation NEBULA = EvsaTec.id("textures/space/nebula.png");
    static final ResourceLocation CRACKS = EvsaTec.id("textures/space/cracks.png");

    /**
     * Indexed by the variant given to clouds, so the valid variants are 0 to 2.
     */
    private static final ResourceLocation[] CLOUDS = {
            EvsaTec.id("textures/space/clouds_0.png"),
            EvsaTec.id("textures/space/clouds_1.png"),
            EvsaTec.id("textures/space/clouds_2.png"),
    };
    /**
     * Both caches are keyed by the cleaned name, filled on demand and never emptied, not even by
     * resetPreload.
     */
    private static final Map<String, ResourceLocation> PLANETS = new HashMap<>();
    private static final Map<String, ResourceLocation> GLOWS = new HashMap<>();

    /**
     * The deque keeps queue order; the set remembers every location ever queued, including ones
     * already polled and loaded.
     */
    private static final ArrayDeque<ResourceLocation> PRELOAD = new ArrayDeque<>();
    private static final Set<ResourceLocation> QUEUED = new HashSet<>();
    /**
     * Starts at -1, and resetPreload puts it back to -1, so the first tick that has data compares
     * against it and runs the enqueue.
     */
    private static int preloadVersion = -1;

    /**
     * UNA textura por tick. Cuando cambia la version de la galaxia se encolan
     * las texturas que aun no se habian encolado.
     */
    static void preloadTick() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level or galaxy data nothing is queued or loaded, and preloadVersion stays as
        // it was, so the enqueue still runs on the first tick where both exist.
        if (mc.f_91073_ == null || !ClientGalaxy.hasData()) {
            return;
        }
        // A later version change runs the enqueue again, but QUEUED drops everything seen before,
        // so only new planet textures reach the queue.
        if (preloadVersion != ClientGalaxy.version()) {
            preloadVersion = ClientGalaxy.version();
            queue(STAR);
            queue(STAR_GRAY);
            queue(GLOW);
            queue(HALO);
            queue(HALO_LIT);
            queue(CORONA);
            queue(RING);
            queue(NEBULA);
            queue(CRACKS);
            for (ResourceLocation c : CLOUDS) {
                queue(c);
            }
            // Planets whose names clean to the same string share one location, so they add a
            // single entry.
            for (GalaxyPlanet p : ClientGalaxy.planets()) {
                queue(planet(p.texture));
                ResourceLocation lava = lava(p.texture);
                if (lava != null) {
                    queue(lava);
                }
            }
        }
        // Only one location is taken per call, so 20 queued textures need 20 ticks.
        ResourceLocation next = PRELOAD.poll();
        if (next != null) {
            mc.m_91097_().m_118506_(next);
        }
    }

    private static void queue(ResourceLocation texture) {
        // Set.add returns false for a duplicate, which keeps the deque free of repeats.
        if (QUEUED.add(texture)) {
            PRELOAD.add(texture);
        }
    }

    /** Vacia la cola para volver a precargar todo. */
    static void resetPreload() {
        PRELOAD.clear();
        QUEUED.clear();
        preloadVersion = -1;
    }

    static ResourceLocation planet(String texture) {
        // Cached per cleaned name: "Lava Planet!" and "lavaplanet" both map to
        // textures/space/planet/lavaplanet.png.
        return PLANETS.computeIfAbsent(clean(texture),
                t -> EvsaTec.id("textures/space/planet/" + t + ".png"));
    }

    /**
     * Textura de brillo que se dibuja por encima de la esfera. Solo la tienen
     * los planetas volcanicos, de maquinas, tecnologicos y de cristal.
     */
    @Nullable
    static ResourceLocation lava(String texture) {
        // The prefix test runs on the cleaned name, so "Volcanic_1" gives
        // planet/volcanic_1_glow.png, while "earth" and a null name give null.
        String t = clean(texture);
        if (!t.startsWith("volcanic_") && !t.startsWith("machine_")
                && !t.startsWith("tech_") && !t.startsWith("crystal_")) {
            return null;
        }
        return GLOWS.computeIfAbsent(t,
                k -> EvsaTec.id("textures/space/planet/" + k + "_glow.png"));
    }

    @Nullable
    static ResourceLocation clouds(int variant) {
        // Out-of-range variants, negative ones included, give null instead of throwing.
        return variant >= 0 && variant < CLOUDS.length ? CLOUDS[variant] : null;
    }

    private static String clean(String texture) {
        if (texture == null) {
            return "earth";
        }
        // Lowercasing runs first, then anything outside a-z, 0-9 and underscore is removed, so
        // "Ice-World" becomes "iceworld"; a name that strips to nothing falls back to earth, as
        // null does.
        String t = texture.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        return t.isEmpty() ? "earth" : t;
    }
}
