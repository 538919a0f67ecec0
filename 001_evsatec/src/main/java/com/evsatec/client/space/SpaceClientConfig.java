package com.evsatec.client.space;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.util.JsonIO;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Preferencias visuales del espacio, propias de cada jugador: texturas, detalle
 * y efectos.
 *
 * <p>Viven en {@code space/client.json} dentro de la carpeta de configuración del
 * mod. Se puede editar el archivo a mano; F3+T (recarga de recursos) vuelve a
 * aplicarlo.
 */
public final class SpaceClientConfig {

    /** Texto del propio archivo: opciones y qué hacen. Solo se reescribe si el JSON es válido. */
    @SerializedName("_ayuda")
    public List<String> help = new ArrayList<>();

    /**
     * This is written into the file as "_ayuda" on every successful load, so hand edits to that
     * field never survive.
     */
    private static final List<String> HELP = List.of(
            "Opciones del espacio (solo en tu juego). F3+T vuelve a leer este archivo.",
            "planetStyle: como se ven los planetas en el espacio y en el mapa. \"cubic\" (por defecto) = hechos de cubos con texturas de bloques",
            "  de Minecraft (agua, pasto, arena, lava, ciudades con luces...) y el tono de su universo. \"sphere\" = las esferas lisas de antes (mas livianas).",
            "cubicDetail: detalle maximo de los planetas cubicos = radio en cubos del planeta mas cercano (8..64). 32 por defecto; 24 o 18 si tu PC",
            "  es justa, 48 o 64 para ver mas cubos de cerca (mas memoria). Los lejanos usan siempre menos cubos (4..18).",
            "cubicCacheMb: memoria de video maxima para las mallas de los planetas cubicos (16..512 MB). Lo que no se usa se suelta solo.",
            "sphereSegments: detalle de las esferas de los planetas (16..96). Mas = mas redondas y mas pesado.",
            "stars: cantidad de estrellas del cielo (500..20000). nebulae: nebulosas de colores en el cielo.",
            "clouds: capa de nubes que gira. atmosphere: halo de la atmosfera. rings: anillos de los planetas.",
            "lavaGlow: con el estilo esfera, brillo propio de la lava (volcanicos) y de las luces de los planetas maquina, tech y cristal (se ve",
            "  tambien del lado de noche). En los cubicos la lava, el magma, las lamparas y las ventanas de las ciudades brillan siempre.",
            "hyperspace: efecto de hiperespacio (estrellas estiradas) en el viaje rapido. cameraShake: temblor de camara en las explosiones.",
            "screenFlash: destellos blancos en pantalla. courseMarker: flecha del rumbo fijado. aimInfo: nombre del planeta al que apuntas.",
            "hudScale: tamano de los textos del espacio (0.5..2). mapAnimatedStars: estrellas que titilan en el mapa.",
            "PURGA PLANETARIA: purgeCinematics = false apaga todas sus cinematicas (siempre se pueden saltar con Esc). purgeIntro: la del comienzo.",
            "  purgeBoss: la llegada del campeon. purgeFinalBlow: el golpe final y la explosion (con los creditos del botin).",
            "  purgeChargeView: tercera persona mientras cargas el golpe final. unstableAmbience: temblores, cielo rojo y brasas en un planeta con el",
            "  nucleo expuesto. purgeSlowMotion: la explosion del golpe final en camara lenta.");

    public String planetStyle = STYLE_CUBIC;
    public int cubicDetail = 32;
    public int cubicCacheMb = 64;
    public int sphereSegments = 48;
    public int stars = 5000;
    public boolean nebulae = true;
    public boolean clouds = true;
    public boolean atmosphere = true;
    public boolean rings = true;
    public boolean lavaGlow = true;
    public boolean hyperspace = true;
    public boolean cameraShake = true;
    public boolean screenFlash = true;
    public boolean courseMarker = true;
    public boolean aimInfo = true;
    public float hudScale = 1.0F;
    public boolean mapAnimatedStars = true;

    public boolean purgeCinematics = true;
    public boolean purgeIntro = true;
    public boolean purgeBoss = true;
    public boolean purgeFinalBlow = true;
    public boolean purgeChargeView = true;
    public boolean purgeSlowMotion = true;
    public boolean unstableAmbience = true;
    /** Ship exterior: "hd" (detailed) or "classic"; the qol settings screen toggles it. */
    public String shipExterior = "hd";
    /** Coarser ship textures from afar, so distant ships show no noise. */
    public boolean shipLod = true;

    public static final String STYLE_CUBIC = "cubic";
    public static final String STYLE_SPHERE = "sphere";

    /**
     * The field is volatile and replaced only after normalisation, so get() returns either the
     * previous config or a fully clamped one.
     */
    private static volatile SpaceClientConfig current = new SpaceClientConfig();
    private static boolean loaded;

    /**
     * Loads lazily on first use. Because loaded is set at the start of load(), a failing read is
     * not retried on every call.
     */
    public static SpaceClientConfig get() {
        if (!loaded) load();
        return current;
    }

    /**
     * Anything other than "sphere" counts as cubic, even though load() already normalises the
     * field.
     */
    public boolean cubic() {
        return !STYLE_SPHERE.equals(planetStyle);
    }

    public boolean classicShips() {
        return "classic".equals(shipExterior);
    }

    /** Writes the current settings (the settings screen calls this after a change). */
    public static void save() {
        JsonIO.write(file(), get());
    }

    private static Path file() {
        return GalaxyConfig.root().resolve("space").resolve("client.json");
    }

    /** Carga el archivo, normaliza los valores y lo reescribe si se pudo leer (o si faltaba). */
    public static void load() {
        loaded = true;
        Path path = file();
        SpaceClientConfig cfg = null;
        boolean ok = true;
        try {
            if (Files.exists(path)) {
                cfg = JsonIO.GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8),
                        SpaceClientConfig.class);
            }
        } catch (Exception e) {
            // Archivo ilegible: queda intacto y se usan los valores por defecto.
            ok = false;
            EvsaTec.LOGGER.error("[DB Galaxy] {} esta mal escrito: {}. Se usan los valores por defecto (el archivo no se toca).",
                    path, e.getMessage());
        }
        // A null result (no file, or nothing parsed) falls back to defaults. A missing file is
        // then created with those defaults.
        if (cfg == null) cfg = new SpaceClientConfig();
        // Ignores case and surrounding spaces and accepts the Spanish aliases. Null, empty or
        // unknown values become "cubic".
        cfg.planetStyle = switch (cfg.planetStyle == null ? "" : cfg.planetStyle.trim().toLowerCase(Locale.ROOT)) {
            case STYLE_SPHERE, "esfera", "esferas" -> STYLE_SPHERE;
            default -> STYLE_CUBIC;
        };
        // Clamps to the ranges the help text promises. For example, cubicDetail 100 becomes 64 and
        // 4 becomes 8.
        cfg.cubicDetail = Math.max(8, Math.min(64, cfg.cubicDetail));
        cfg.cubicCacheMb = Math.max(16, Math.min(512, cfg.cubicCacheMb));
        cfg.sphereSegments = Math.max(16, Math.min(96, cfg.sphereSegments));
        cfg.stars = Math.max(500, Math.min(20000, cfg.stars));
        // NaN must be replaced first, because Math.max/min would pass NaN through the clamp.
        // Infinities are reset to 1 as well.
        if (!Float.isFinite(cfg.hudScale)) cfg.hudScale = 1.0F;
        cfg.hudScale = Math.max(0.5F, Math.min(2.0F, cfg.hudScale));
        // Se reescribe SOLO con un JSON válido: el texto de ayuda se actualiza y
        // los ajustes quedan normalizados; un archivo mal escrito no se toca.
        cfg.help = HELP;
        // Rewrites even when nothing changed, which also brings an older file's help text up to
        // date.
        if (ok) JsonIO.write(path, cfg);
        current = cfg;
    }
}
