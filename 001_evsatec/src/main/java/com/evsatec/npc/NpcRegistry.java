/*
 * Keeps two id-sorted in-memory maps, one of NPC profiles and one of skill presets, filled from
 * JSON files in the "npcs" and "skills" folders under the config root. loadAll clears both maps
 * and rebuilds them. It creates the folders and seeds example files when neither folder holds
 * JSON. It then reads skills, then profiles, using each file name as the id, and finally merges
 * bundled profiles from NpcPacks. The save and delete methods change a map and its file together.
 * Every public method that touches the maps is synchronized on the class, which is the one lock
 * over this shared static state.
 */
package com.evsatec.npc;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.util.JsonIO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Stores NPC profiles and custom skills loaded from the config directories.
 */
public final class NpcRegistry {

    /**
     * Keys from loaded files are cleaned file names, while saveProfile and saveSkill key by the id
     * exactly as given; TreeMap makes profileIds and skillIds come out in sorted order.
     */
    private static final Map<String, NpcProfile> PROFILES = new TreeMap<>();
    private static final Map<String, SkillPreset> SKILLS = new TreeMap<>();

    private NpcRegistry() {
    }

    public static Path npcDir() {
        return GalaxyConfig.root().resolve("npcs");
    }

    public static Path skillDir() {
        return GalaxyConfig.root().resolve("skills");
    }

    /**
     * @param raw The unfiltered ID
     * @return The cleaned, formatted ID
     */
    public static String cleanId(String raw) {
        if (raw == null) return null;
        // Any character outside a-z, 0-9, underscore and hyphen becomes an underscore, so " Cooler
        // Final.JSON" gives "cooler_final_json"; input that is blank after trimming gives null.
        String id = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
        return id.isEmpty() ? null : id;
    }

    /**
     * Loads all JSON configurations from the config directories.
     * @return A list containing any parsing error strings.
     */
    public static synchronized List<String> loadAll() {
        List<String> problems = new ArrayList<>();
        // Clearing first means a file deleted from disk disappears on reload; because readers are
        // synchronized too, none of them sees the half-built maps.
        PROFILES.clear();
        SKILLS.clear();

        try {
            Files.createDirectories(npcDir());
            Files.createDirectories(skillDir());
            // Examples are seeded only when both folders lack any .json entry, so keeping even one
            // skill file stops reseeding after all profiles are deleted.
            boolean firstRun = isEmpty(npcDir()) && isEmpty(skillDir());
            if (firstRun) writeExamples();
        } catch (IOException error) {
            // A folder or listing failure is only recorded; loading goes on, and listJson returns
            // nothing for a folder that does not exist.
            problems.add("No se pudo crear la carpeta de config: " + error.getMessage());
        }

        for (Path file : listJson(skillDir())) {
            // A name that cleans to null makes the file be skipped silently, with no problem
            // recorded.
            String id = cleanId(stripExt(file));
            try {
                SkillPreset preset = JsonIO.read(file, SkillPreset.class);
                if (preset != null && id != null) {
                    // The file name overrides any id written inside the JSON.
                    preset.id = id;
                    // Two files that clean to the same id, such as "Foo.json" and "foo.json",
                    // collide here, and the later one in listJson's sorted order replaces the
                    // earlier.
                    SKILLS.put(id, preset.normalize());
                }
            } catch (Exception error) {
                problems.add(file.getFileName() + ": " + error.getMessage());
            }
        }

        for (Path file : listJson(npcDir())) {
            String id = cleanId(stripExt(file));
            try {
                NpcProfile profile = JsonIO.read(file, NpcProfile.class);
                if (profile != null && id != null) {
                    profile.id = id;
                    PROFILES.put(id, profile.normalize());
                }
            } catch (Exception error) {
                problems.add(file.getFileName() + ": " + error.getMessage());
            }
        }

        // Runs after the files are read and gets the live profile map and problem list, so bundled
        // profiles and their errors land in the same places; only the returned count is logged.
        int bundledDcb = NpcPacks.addBundledNpcProfiles("dbc_todos", PROFILES, problems);
        EvsaTec.LOGGER.info("[DB Galaxy] {} NPC de Dragon Block C listos para usar", bundledDcb);

        for (String p : problems) {
            EvsaTec.LOGGER.error("[DB Galaxy] Error en un archivo de NPC/habilidad: {}", p);
        }
        EvsaTec.LOGGER.info("[DB Galaxy] {} perfiles de NPC y {} habilidades cargadas",
                PROFILES.size(), SKILLS.size());
        return problems;
    }

    public static synchronized NpcProfile getProfile(String id) {
        if (id == null || id.isEmpty()) return null;
        // The id is used exactly as given, with no lowercasing, so "Cooler" will not find
        // "cooler".
        return PROFILES.get(id);
    }

    public static synchronized SkillPreset getSkill(String id) {
        if (id == null || id.isEmpty()) return null;
        // Lowercases but applies no other cleaning, so "SUPERNOVA" finds "supernova" while "super
        // nova" finds nothing.
        return SKILLS.get(id.toLowerCase(Locale.ROOT));
    }

    public static synchronized Collection<String> profileIds() {
        // Returns a copy, so callers can iterate without holding the lock and a later loadAll does
        // not affect the list.
        return new ArrayList<>(PROFILES.keySet());
    }

    public static synchronized Collection<String> skillIds() {
        return new ArrayList<>(SKILLS.keySet());
    }

    public static synchronized void saveProfile(NpcProfile profile) {
        // Precondition: profile.id must already be set, because it is used unchanged as both the
        // map key and the file name (id + ".json").
        profile.normalize();
        PROFILES.put(profile.id, profile);
        JsonIO.write(npcDir().resolve(profile.id + ".json"), profile);
    }

    public static synchronized void saveSkill(SkillPreset preset) {
        preset.normalize();
        SKILLS.put(preset.id, preset);
        JsonIO.write(skillDir().resolve(preset.id + ".json"), preset);
    }

    public static synchronized boolean deleteProfile(String id) {
        // An id not in memory returns false without touching disk, so a file that never loaded is
        // not removed here.
        if (PROFILES.remove(id) == null) return false;
        try {
            // The map entry is already gone; a failed delete is only logged and still returns
            // true, so the file reappears at the next loadAll.
            Files.deleteIfExists(npcDir().resolve(id + ".json"));
        } catch (IOException error) {
            EvsaTec.LOGGER.error("[DB Galaxy] No se pudo borrar el perfil {}: {}", id, error.getMessage());
        }
        return true;
    }

    public static synchronized boolean deleteSkill(String id) {
        if (SKILLS.remove(id) == null) return false;
        try {
            Files.deleteIfExists(skillDir().resolve(id + ".json"));
        } catch (IOException error) {
            EvsaTec.LOGGER.error("[DB Galaxy] No se pudo borrar la habilidad {}: {}", id, error.getMessage());
        }
        return true;
    }

    private static boolean isEmpty(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Matches on the whole path string and counts dot-files too, unlike listJson; a
            // listing failure propagates to loadAll.
            return s.noneMatch(p -> p.toString().endsWith(".json"));
        }
    }

    private static List<Path> listJson(Path dir) {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            // Hidden dot-files are skipped, and sorting gives a repeatable load order, which fixes
            // which duplicate id wins.
            s.filter(p -> p.getFileName().toString().endsWith(".json")
                    && !p.getFileName().toString().startsWith("."))
                    .sorted()
                    .forEach(out::add);
        } catch (IOException error) {
            EvsaTec.LOGGER.error("[DB Galaxy] No se pudo leer {}: {}", dir, error.getMessage());
        }
        return out;
    }

    private static String stripExt(Path file) {
        String name = file.getFileName().toString();
        // 5 is the length of ".json", so "supernova.json" becomes "supernova"; only the lowercase
        // extension is stripped.
        return name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
    }

    /**
     * Runs inside loadAll while holding the class lock; the synchronized save calls re-enter that
     * same lock. Profiles below name presets by id ("rafaga_roja", "supernova", "rayo_morado")
     * alongside basic ki skill names.
     */
    private static void writeExamples() {
        SkillPreset rayo = new SkillPreset();
        rayo.id = "rayo_morado";
        rayo.base = "GALICK_GUN";
        rayo.cooldown = 200;
        rayo.size = 1.6f;
        rayo.color = "#F0DDFF";
        rayo.borderColor = "#8A2BE2";
        saveSkill(rayo);

        SkillPreset rafaga = new SkillPreset();
        rafaga.id = "rafaga_roja";
        rafaga.base = "KI_VOLLEY";
        rafaga.cooldown = 80;
        rafaga.size = 1.0f;
        rafaga.color = "#FFE0E0";
        rafaga.borderColor = "#FF3333";
        saveSkill(rafaga);

        SkillPreset supernova = new SkillPreset();
        supernova.id = "supernova";
        supernova.base = "DEATH_BALL";
        supernova.cooldown = 300;
        supernova.size = 2.5f;
        supernova.color = "#FFF4D6";
        supernova.borderColor = "#FF8800";
        saveSkill(supernova);

        NpcProfile sparring = new NpcProfile();
        sparring.id = "ejemplo_companero";
        sparring.name = "Compañero de entrenamiento";
        sparring.model = "saga_goku";
        sparring.texture = "saga_goku_mid_base";
        sparring.health = 800;
        sparring.meleeDamage = 15;
        sparring.kiDamage = 20;
        sparring.aiTier = 2;
        sparring.hostile = false;
        sparring.auraColor = "#FFFFFF";
        sparring.battlePower = 50_000;
        sparring.skills.add(new NpcProfile.SkillEntry("KI_SMALL", 60));
        sparring.skills.add(new NpcProfile.SkillEntry("KAMEHAMEHA", 220));
        sparring.rewards.tp = 150;
        saveProfile(sparring);

        NpcProfile cooler = new NpcProfile();
        cooler.id = "ejemplo_cooler";
        cooler.name = "Cooler";
        cooler.model = "saga_cooler";
        cooler.texture = "saga_cooler";
        cooler.health = 6000;
        cooler.meleeDamage = 120;
        cooler.kiDamage = 160;
        cooler.movementSpeed = 0.32;
        cooler.aiTier = 3;
        cooler.fightingStyle = 2;
        cooler.auraColor = "#9B30FF";
        cooler.battlePower = 90_000_000;
        cooler.zanzoken = true;
        cooler.zanzokenTier = 2;
        cooler.combos = new ArrayList<>(List.of("BASIC", "AIR", "RAPID_KICKS"));
        cooler.skills.add(new NpcProfile.SkillEntry("rafaga_roja", null));
        cooler.skills.add(new NpcProfile.SkillEntry("KI_LASER", 80));
        cooler.skills.add(new NpcProfile.SkillEntry("supernova", null));

        NpcProfile.Phase phase = new NpcProfile.Phase();
        phase.atHealth = 0.4f;
        // Points at the profile id saved below as coolerFinal.
        phase.profile = "ejemplo_cooler_final";
        phase.heal = 1.0f;
        phase.message = "¡Les mostraré una transformación que ni mi hermano conoce!";
        cooler.phases.add(phase);

        cooler.rewards.tp = 3000;
        NpcProfile.ItemDrop drop = new NpcProfile.ItemDrop();
        drop.item = "minecraft:diamond";
        drop.count = 3;
        drop.chance = 0.5f;
        cooler.rewards.items.add(drop);
        cooler.rewards.message = "Derrotaste a Cooler, {player}.";
        saveProfile(cooler);

        NpcProfile coolerFinal = cooler.copyAs("ejemplo_cooler_final");
        coolerFinal.name = "Cooler (forma final)";
        coolerFinal.model = "saga_cooler_5ta";
        coolerFinal.texture = "saga_cooler_5ta";
        coolerFinal.health = 12000;
        coolerFinal.meleeDamage = 200;
        coolerFinal.kiDamage = 260;
        coolerFinal.scale = 1.15f;
        coolerFinal.auraColor = "#C040FF";
        coolerFinal.battlePower = 450_000_000;
        // Fresh phase and skill lists replace whatever copyAs carried over, so the final form has
        // no phases and only the three skills added next.
        coolerFinal.phases = new ArrayList<>();
        coolerFinal.skills = new ArrayList<>();
        coolerFinal.skills.add(new NpcProfile.SkillEntry("rayo_morado", null));
        coolerFinal.skills.add(new NpcProfile.SkillEntry("TRIPLE_LASER", 120));
        coolerFinal.skills.add(new NpcProfile.SkillEntry("supernova", 220));
        coolerFinal.rewards.tp = 6000;
        coolerFinal.rewards.message = "Derrotaste a Cooler en su forma final, {player}.";
        saveProfile(coolerFinal);
    }
}
