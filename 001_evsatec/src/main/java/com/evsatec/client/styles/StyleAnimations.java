package com.evsatec.client.styles;

import com.evsatec.EvsaTec;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.Animation;

/**
 * Agrega al jugador las animaciones de los estilos del servidor: lee los archivos
 * de animación que trae el paquete de assets y mete sus animaciones "estilo.*" en
 * las animaciones de movimiento del jugador que GeckoLib tiene en caché. Si un
 * archivo no se puede leer, se pide de nuevo al servidor una vez por transferencia.
 */
public final class StyleAnimations {

    private StyleAnimations() {
    }

    /** Archivo de animaciones del jugador al que se agregan las de los estilos. */
    private static final ResourceLocation TARGET =
            new ResourceLocation("dragonminez", "animations/entity/races/movement.animation.json");

    /** Animaciones ya parseadas por archivo, para no volver a decodificar cada vez. */
    private static final java.util.Map<String, java.util.Map<String, Animation>> PARSED = new java.util.HashMap<>();
    /** Archivos que no se pudieron leer: no se vuelven a intentar. */
    private static final java.util.Set<String> FAILED = new java.util.LinkedHashSet<>();
    /** Archivos ya pedidos de nuevo al servidor, por transferencia. */
    private static final java.util.Set<String> LACK_SENT = new java.util.LinkedHashSet<>();

    /** Animaciones del jugador en las que se hizo la última inyección (para detectar recargas). */
    private static Object injectedInto;
    /** Claves inyectadas en la última pasada, para reportar cambios. */
    private static java.util.Set<String> injectedKeys = java.util.Set.of();
    private static boolean dirty = true;
    private static boolean hooked;

    /** Avisa que cambió la lista de animaciones del paquete. */
    static void markDirty() {
        dirty = true;
    }

    /** Agrega al jugador las animaciones del paquete. */
    static void tick() {
        // The listener is registered once, on the first tick, so any change in the asset package
        // marks a new injection.
        if (!hooked) {
            hooked = true;
            com.evsatec.client.assetsync.ClientAssets.addListener(StyleAnimations::markDirty);
        }
        java.util.Map<ResourceLocation, software.bernie.geckolib.loading.object.BakedAnimations> cache;
        try {
            // Caché de GeckoLib con las animaciones ya horneadas.
            cache = software.bernie.geckolib.cache.GeckoLibCache.getBakedAnimations();
        } catch (RuntimeException | LinkageError e) {
            // GeckoLib aún no está disponible.
            return;
        }
        // Nothing is done until GeckoLib has baked the target file. The next tick tries again.
        software.bernie.geckolib.loading.object.BakedAnimations target = cache == null ? null : cache.get(TARGET);
        if (target == null) {
            return;
        }
        // Injection repeats when the package changed or when the cache holds a different object
        // than the last one injected into, as after a resource reload.
        if (!dirty && target == injectedInto) {
            return;
        }
        // Cleared before the work, so a markDirty() made during the pass still counts for the next
        // tick.
        dirty = false;

        com.google.gson.JsonObject styles =
                com.evsatec.client.assetsync.ClientAssets.index().getAsJsonObject("styles");
        java.util.Set<String> keys = new java.util.LinkedHashSet<>();
        // Entries that are not primitives are skipped. The set removes repeated keys and keeps
        // their order.
        if (styles != null && styles.has("anims") && styles.get("anims").isJsonArray()) {
            for (com.google.gson.JsonElement e : styles.getAsJsonArray("anims")) {
                if (e.isJsonPrimitive()) {
                    keys.add(e.getAsString());
                }
            }
        }

        java.util.Set<String> ready = new java.util.LinkedHashSet<>();
        int added = 0;
        for (String key : keys) {
            java.nio.file.Path file = com.evsatec.client.assetsync.ClientAssets.file(key);
            // A key whose file has not arrived is only tried again on the next dirty pass.
            if (file == null) {
                continue;
            }
            // La entrada se identifica por la clave y el nombre del archivo recibido.
            java.util.Map<String, Animation> anims = PARSED.get(key + "@" + file.getFileName());
            if (anims == null) {
                if (FAILED.contains(key + "@" + file.getFileName())) {
                    // lack() itself limits this to one request per file and transfer.
                    lack(file); // un archivo ilegible se pide de nuevo al servidor
                    continue;
                }
                anims = parse(file);
                if (anims == null) {
                    FAILED.add(key + "@" + file.getFileName());
                    lack(file); // pedirlo de nuevo puede arreglar un archivo a medias
                    continue;
                }
                PARSED.put(key + "@" + file.getFileName(), anims);
            }
            try {
                // Una clave por animación, así que volver a correr no duplica.
                target.animations().putAll(anims);
                added += anims.size();
                ready.add(key);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.warn("[Estilos] no se pudieron agregar las animaciones de {}: {}", key, e.toString());
            }
        }
        // Solo se informa cuando cambió la caché o el conjunto inyectado.
        if ((target != injectedInto || !ready.equals(injectedKeys)) && added > 0) {
            EvsaTec.LOGGER.info("[Estilos] {} animacion(es) de los estilos del servidor agregadas al jugador", added);
        }
        injectedInto = target;
        injectedKeys = ready;
    }

    /** Pide de nuevo al servidor un archivo de animación que no se pudo leer, una vez por transferencia. */
    private static void lack(java.nio.file.Path file) {
        String sha = file.getFileName().toString();
        // The key joins the transfer and the file name, so a new transfer allows one more request
        // for the same file.
        if (!LACK_SENT.add(com.evsatec.client.assetsync.ClientAssets.transfer() + "@" + sha)) {
            return; // ya se pidió en esta transferencia
        }
        com.evsatec.assetsync.AssetNetwork.sendToServer(new com.evsatec.assetsync.AssetRequestC2S(
                (byte) 4, com.evsatec.client.assetsync.ClientAssets.transfer(),
                0L, java.util.List.of(sha)));
    }

    /** ¿Tiene el jugador una animación con este nombre exacto? */
    public static boolean has(String name) {
        try {
            software.bernie.geckolib.loading.object.BakedAnimations target =
                    software.bernie.geckolib.cache.GeckoLibCache.getBakedAnimations().get(TARGET);
            // Also false while GeckoLib is unavailable or the target file is not baked.
            return target != null && target.animations().containsKey(name);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Olvida lo parseado y lo pedido, y fuerza una nueva inyección. */
    static void clear() {
        PARSED.clear();
        FAILED.clear();
        LACK_SENT.clear();
        dirty = true;
    }

    private static java.util.Map<String, Animation> parse(java.nio.file.Path file) {
        try {
            String json = java.nio.file.Files.readString(file, java.nio.charset.StandardCharsets.UTF_8);
            com.google.gson.JsonElement root = com.google.gson.JsonParser.parseString(json);
            // Null means a failure and marks the file. A valid file with no "estilo." animations
            // returns an empty map instead.
            if (!root.isJsonObject() || !root.getAsJsonObject().has("animations")) {
                return null;
            }
            com.google.gson.JsonObject block = root.getAsJsonObject().getAsJsonObject("animations");
            software.bernie.geckolib.loading.object.BakedAnimations baked =
                    software.bernie.geckolib.util.JsonUtil.GEO_GSON.fromJson(block,
                            software.bernie.geckolib.loading.object.BakedAnimations.class);
            java.util.Map<String, Animation> out = new java.util.HashMap<>();
            if (baked != null) {
                for (var entry : baked.animations().entrySet()) {
                    // Solo se traen las animaciones de estilos (estilo.*).
                    if (entry.getKey().startsWith("estilo.")) {
                        out.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return out;
        } catch (Exception | LinkageError e) {
            // Archivo corrupto o que GeckoLib no puede leer.
            EvsaTec.LOGGER.warn("[Estilos] la animacion {} no se pudo leer: {}", file.getFileName(), e.toString());
            return null;
        }
    }
}
