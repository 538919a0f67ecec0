package com.evsatec.client.assetsync;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Mirar que musicas de las que manda el servidor ya se bajaron y donde estan.
 *  Se rearma solo cada vez que el mapa de archivos cambia (entro, baja, termino). */
public final class ClientMusic {
    private ClientMusic() {}

    /** Una cancion como la pidio el servidor: donde esta, el loop y el volumen. */
    public record Info(String id, String key, String name, boolean loop, double loopStart, float volume) {}

    /** Las que anuncia el servidor. Se cambia todo de una vez, asi nadie suena
     *  con una lista vieja mientras se arma la nueva. */
    private static Map<String, Info> tracks = Map.of();
    /** Cancion de cada papel (music.roles: "menu", "join"...); null hasta que el servidor manda su musica. */
    @Nullable
    private static Map<String, String> roles;
    /**
     * The listener is registered on the first ready() call, and only once.
     */
    private static boolean hooked;

    private static void hook() {
        if (hooked) return;
        hooked = true;
        ClientAssets.addListener(ClientMusic::rebuild);
        rebuild();
    }

    /**
     * Reads music.tracks from the index. Entries without a key, or with a value of the wrong type,
     * are skipped. loop defaults to true, loopStart is at least 0, and volume is clamped to
     * 0.05..1.
     */
    private static void rebuild() {
        Map<String, Info> map = new HashMap<>();
        JsonObject music = ClientAssets.index().getAsJsonObject("music");
        JsonObject list = music == null ? null : music.getAsJsonObject("tracks");
        if (list != null) {
            for (var e : list.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject o = e.getValue().getAsJsonObject();
                try {
                    String key = o.has("key") ? o.get("key").getAsString() : "";
                    if (key.isEmpty()) continue;
                    String name = o.has("name") ? o.get("name").getAsString() : e.getKey();
                    boolean loop = !o.has("loop") || o.get("loop").getAsBoolean();
                    double loopStart = o.has("loopStart") ? o.get("loopStart").getAsDouble() : 0.0;
                    float volume = o.has("volume") ? o.get("volume").getAsFloat() : 1.0f;
                    map.put(e.getKey(), new Info(e.getKey(), key, name, loop,
                            Math.max(0, loopStart), Math.max(0.05f, Math.min(1f, volume))));
                } catch (RuntimeException ignored) {}
            }
        }
        tracks = Map.copyOf(map);
        Map<String, String> byRole = new HashMap<>();
        JsonObject r = music == null ? null : music.getAsJsonObject("roles");
        if (r != null) {
            for (var e : r.entrySet()) {
                if (e.getValue().isJsonPrimitive()) byRole.put(e.getKey(), e.getValue().getAsString());
            }
        }
        roles = music == null ? null : Map.copyOf(byRole);
    }

    /** La cancion (id) que el servidor da a un papel: "" si no tiene, null si aun no mando su musica. */
    @Nullable
    public static String role(String role) {
        hook();
        Map<String, String> r = roles;
        return r == null ? null : r.getOrDefault(role, "");
    }

    /** La cancion, si ya esta completa y lista para sonar. */
    @Nullable
    public static Info ready(String id) {
        hook();
        Info i = tracks.get(id);
        // Being listed in the index is not enough; the file must also be in PRESENT for this
        // batch.
        return i != null && ClientAssets.has(i.key()) ? i : null;
    }

    @Nullable
    public static Path file(Info info) {
        return ClientAssets.file(info.key());
    }
}
