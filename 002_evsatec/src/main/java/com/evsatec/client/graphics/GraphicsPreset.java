package com.evsatec.client.graphics;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Niveles de gráficos de un clic; cada nivel agrupa un conjunto de ajustes.
 */
public enum GraphicsPreset {

    /**
     * Alto: no toca nada.
     */
    HIGH("high", -1, true, true, true, true,
            2, -1, -1, 8, 48,
            -1, -1, 2, 0, true, 2, true,
            -1, -1,
            null, 1.50F, true, true),
    /**
     * Medio.
     */
    MEDIUM("medium", 24, true, true, true, true,
            2, 8, 64, 4, 32,
            12, 10, 1, 1, true, 1, true,
            2, 1.00,
            "galaxy", 0.75F, true, true),
    /**
     * Bajo.
     */
    LOW("low", 0, true, false, false, false,
            1, 4, 40, 1, 16,
            8, 8, 0, 1, true, 0, false,
            1, 0.75,
            "dmz", 0.50F, false, true),
    /**
     * Ultra Bajo: además puede apagar los shaders y bajar la resolución interna.
     */
    ULTRA_LOW("ultra_low", 0, false, false, false, false,
            0, 2, 24, 0, 0,
            4, 5, 0, 2, false, 0, false,
            0, 0.5,
            "dmz", 0.25F, false, false);

    /**
     * Used for the translation key and for byId(); it must be lowercase, because byId lowercases
     * its input before comparing.
     */
    public final String id;

    public final double others3DRange;
    public final boolean own3D;
    public final boolean npc3D;
    public final boolean auraBloom;
    public final boolean outlines;
    public final int hairMax;
    public final int maxAuras;
    public final double auraRange;
    public final int silhouetteMax;
    public final double silhouetteRange;
    public final int renderDistance;
    public final int simulationDistance;
    public final int graphicsMax;
    public final int particlesMin;
    public final boolean smoothLighting;
    public final int cloudsMax;
    public final boolean entityShadows;
    public final int biomeBlend;
    public final double entityDistance;

    // null = no toca el estilo.
    @Nullable
    public final String auraStyle;
    public final float styleDensity;
    public final boolean extras;
    public final boolean bigFx;

    /**
     * Arguments are matched by position, and many share a type. If two of them are reordered, the
     * constants silently swap values with no compile error.
     */
    GraphicsPreset(String id, double others3DRange, boolean own3D, boolean npc3D, boolean auraBloom, boolean outlines,
                   int hairMax, int maxAuras, double auraRange, int silhouetteMax, double silhouetteRange, int renderDistance,
                   int simulationDistance, int graphicsMax, int particlesMin, boolean smoothLighting, int cloudsMax,
                   boolean entityShadows, int biomeBlend, double entityDistance, @Nullable String auraStyle,
                   float styleDensity, boolean extras, boolean bigFx) {
        this.id = id;
        this.others3DRange = others3DRange;
        this.own3D = own3D;
        this.npc3D = npc3D;
        this.auraBloom = auraBloom;
        this.outlines = outlines;
        this.hairMax = hairMax;
        this.maxAuras = maxAuras;
        this.auraRange = auraRange;
        this.silhouetteMax = silhouetteMax;
        this.silhouetteRange = silhouetteRange;
        this.renderDistance = renderDistance;
        this.simulationDistance = simulationDistance;
        this.graphicsMax = graphicsMax;
        this.particlesMin = particlesMin;
        this.smoothLighting = smoothLighting;
        this.cloudsMax = cloudsMax;
        this.entityShadows = entityShadows;
        this.biomeBlend = biomeBlend;
        this.entityDistance = entityDistance;
        this.auraStyle = auraStyle;
        this.styleDensity = styleDensity;
        this.extras = extras;
        this.bigFx = bigFx;
    }

    /**
     * Clave de traducción del nombre del nivel.
     *
     * @return {@code evsatec.gfx.level.<id>}.
     */
    public String key() {
        // Example: ULTRA_LOW gives evsatec.gfx.level.ultra_low.
        return "evsatec.gfx.level." + id;
    }

    /**
     * Si el nivel no toca nada.
     *
     * @return true para {@link #HIGH}.
     */
    public boolean untouched() {
        // Checked by identity, not by the -1 values HIGH carries.
        return this == HIGH;
    }

    /**
     * {@code true} si este nivel apaga los shaders: solo {@link #ULTRA_LOW}, según la config (sí si no hay config).
     */
    public boolean shadersOff() {
        if (this != ULTRA_LOW) {
            return false;
        }
        ClientConfig.Graphics g = GalaxyConfig.client().graphics;
        // A missing graphics section counts as shaders off.
        return g == null || g.ultraLowNoShaders;
    }

    /**
     * Factor de resolución INTERNA con el que se renderiza este nivel (1 = normal, 0.75 = 75 % — ver {@link ClientConfig.Graphics#ultraLowScale}).
     * <p>
     * Solo {@link #ULTRA_LOW} lo recorta; el valor de la config se acota.
     *
     * @return el factor activo, en [0.25, 1].
     */
    public double renderScale() {
        if (this != ULTRA_LOW) {
            return 1.0;
        }
        ClientConfig.Graphics g = GalaxyConfig.client().graphics;
        double s = g == null ? 0.50 : g.ultraLowScale;
        // Un NaN o infinito atravesaría el clamp; se cae al valor por defecto.
        if (!Double.isFinite(s)) {
            s = 0.50;
        }
        // Example: a configured 0.1 becomes 0.25, 2.0 becomes 1.0, and NaN falls back to 0.5.
        return Math.max(0.25D, Math.min(1.0D, s));
    }

    /**
     * Nivel por id; {@link #HIGH} si no lo reconoce.
     *
     * @param id id del nivel.
     * @return el nivel, nunca null.
     */
    public static GraphicsPreset byId(@Nullable String id) {
        if (id != null) {
            // Lowercasing with Locale.ROOT keeps the match from depending on the system language.
            // Example: " Medium " finds MEDIUM.
            String s = id.trim().toLowerCase(Locale.ROOT);
            for (GraphicsPreset p : values()) {
                if (p.id.equals(s)) {
                    return p;
                }
            }
        }
        // Null, blank or unknown ids all fall back to HIGH.
        return HIGH;
    }
}
