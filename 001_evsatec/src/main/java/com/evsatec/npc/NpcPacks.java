package com.evsatec.npc;

import com.evsatec.EvsaTec;
import com.evsatec.util.JsonIO;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Instalador de packs incluidos en el mod: copia los skills/NPCs de un pack a sus carpetas
 * (skills/ y npcs/). Solo copia; no recarga nada.
 */
public final class NpcPacks {
    private NpcPacks() {
    }

    /**
     * The leading slash makes getResourceAsStream resolve these paths from the classpath root, not
     * relative to this package.
     */
    private static final String ROOT = "/evsatec_packs/";

    public static class PackInfo {
        public String description = "";
        public String spawn = "";
        public List<String> npcs = new ArrayList<>();
        public List<String> skills = new ArrayList<>();
    }

    /** packs disponibles en el bundle (index.json del directorio). */
    public static Map<String, PackInfo> index() {
        // LinkedHashMap keeps the packs in index.json order.
        Map<String, PackInfo> out = new LinkedHashMap<>();
        String raw = readResource(ROOT + "index.json");
        // A missing or unreadable index gives an empty map, not an error.
        if (raw == null) {
            return out;
        }
        try {
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                // Each top-level key is a pack id. Fields absent from its object keep the PackInfo
                // defaults.
                PackInfo p = JsonIO.GSON.fromJson(e.getValue(), PackInfo.class);
                if (p != null) {
                    out.put(e.getKey(), p);
                }
            }
        } catch (Exception e) {
            // Packs parsed before the failure are still returned.
            EvsaTec.LOGGER.error("[DB Galaxy] index.json de packs invalido: {}", e.toString());
        }
        return out;
    }

    /** Resultado de instalar un pack: archivos nuevos, ya existentes (se omiten) y errores reales. */
    public record Result(int installed, int skipped, List<String> errors) {
    }

    /**
     * Copia los JSON del pack a su carpeta. Con {@code overwrite} pisa los archivos con el
     * mismo nombre; sin el, los archivos ya existentes se omiten.
     */
    public static Result install(String packId, PackInfo pack, boolean overwrite) {
        // Each file counts once: copied counts as installed, an existing file counts as skipped,
        // and a failure appears only in errors.
        int installed = 0;
        int skipped = 0;
        List<String> errors = new ArrayList<>();

        for (String skill : pack.skills) {
            int r = copy(ROOT + packId + "/skills/" + skill + ".json",
                    NpcRegistry.skillDir().resolve(skill + ".json"), overwrite, errors);
            if (r > 0) {
                installed++;
            } else if (r == 0) {
                skipped++;
            }
        }
        for (String npc : pack.npcs) {
            int r = copy(ROOT + packId + "/npcs/" + npc + ".json",
                    NpcRegistry.npcDir().resolve(npc + ".json"), overwrite, errors);
            if (r > 0) {
                installed++;
            } else if (r == 0) {
                skipped++;
            }
        }
        return new Result(installed, skipped, errors);
    }

    /**
     * Anade los perfiles de NPC de un pack directamente desde el bundle, SIN instalarlos.
     * Los ids que ya estan en {@code target} no se tocan.
     *
     * @return cuantos perfiles se anadieron a {@code target}
     */
    public static int addBundledNpcProfiles(String packId, Map<String, NpcProfile> target, List<String> errors) {
        // Re-reads index.json on every call.
        PackInfo pack = index().get(packId);
        if (pack == null || pack.npcs == null) {
            return 0;
        }
        int added = 0;
        for (String raw : pack.npcs) {
            // A null from cleanId skips the entry. Ids already in target are left alone, so
            // existing profiles win.
            String npcId = NpcRegistry.cleanId(raw);
            if (npcId == null || target.containsKey(npcId)) {
                continue;
            }
            try {
                // The path uses the cleaned id, while install uses the raw name.
                String resource = ROOT + packId + "/npcs/" + npcId + ".json";
                String json = readResource(resource);
                if (json == null) {
                    errors.add("No existe " + resource);
                    continue;
                }
                NpcProfile profile = JsonIO.GSON.fromJson(json, NpcProfile.class);
                if (profile == null) {
                    errors.add("Perfil vacio " + resource);
                    continue;
                }
                // The id from the pack list overrides any id inside the JSON.
                profile.id = npcId;
                target.put(npcId, profile.normalize());
                added++;
            } catch (Exception e) {
                // A bad profile is recorded and the remaining ones are still processed.
                errors.add(packId + "/" + npcId + ": " + e.getMessage());
            }
        }
        return added;
    }

    /** copia un recurso del bundle al disco. 1: copiado, 0: ya existia, -1: error. */
    private static int copy(String resource, Path destination, boolean overwrite, List<String> errors) {
        try {
            // The existence check runs before the resource is read, so a missing resource goes
            // unreported while the file exists and overwrite is off.
            if (Files.exists(destination) && !overwrite) {
                return 0; // ya instalado: se omite
            }
            String raw = readResource(resource);
            if (raw == null) {
                errors.add("Falta " + resource + " dentro del mod");
                return -1;
            }
            // Creates the target folder on first install.
            Files.createDirectories(destination.getParent());
            // With overwrite on, existing content is replaced.
            Files.writeString(destination, raw, StandardCharsets.UTF_8);
            return 1;
        } catch (Exception e) {
            errors.add(destination.getFileName() + ": " + e.getMessage());
            return -1;
        }
    }

    /**
     * Returns null both for a missing resource and for a read failure.
     */
    private static String readResource(String resource) {
        try (InputStream in = NpcPacks.class.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }
}
