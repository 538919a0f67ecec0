/*
 * Owns the shared server and client config objects and moves them to and from JSON files in an
 * "evsatec" folder under the Forge config directory. loadServer reads server.json through
 * JsonIO.readOrCreate, fills null nested groups and some null strings with defaults, runs
 * versioned migrations that may save the file, and only then publishes the object, so server()
 * does not return a config that is still being repaired. loadClient repairs and clamps client.json
 * in the same way but publishes before its one-shot flag steps, because saveClient writes the
 * published field rather than a parameter. Both save paths skip writing when an existing file
 * cannot be read back.
 */
package com.evsatec.config;

import com.evsatec.util.JsonIO;

import java.nio.file.Path;
import java.util.ArrayList;

import net.minecraftforge.fml.loading.FMLPaths;

public final class GalaxyConfig {

    /**
     * Volatile so a whole new instance becomes visible to other threads on assignment; the fields
     * inside each instance are ordinary mutable fields.
     */
    private static volatile ServerConfig server = new ServerConfig();
    private static volatile ClientConfig client = new ClientConfig();

    private GalaxyConfig() {}

    /**
     * Both server.json and client.json are resolved against this folder on every call.
     */
    public static Path root() {
        return FMLPaths.CONFIGDIR.get().resolve("evsatec");
    }

    public static ServerConfig server() {
        return server;
    }

    public static ClientConfig client() {
        return client;
    }

    /**
     * Parent groups are repaired before their children, e.g. combat before combat.airCombo,
     * because the child checks dereference the parent and would throw on a null group.
     */
    public static void loadServer() {
        ServerConfig loaded = JsonIO.readOrCreate(root().resolve("server.json"),
                ServerConfig.class, ServerConfig::new);
        if (loaded.ultraInstinct == null) loaded.ultraInstinct = new ServerConfig.UltraInstinct();
        if (loaded.npcs == null) loaded.npcs = new ServerConfig.Npcs();
        if (loaded.combat == null) loaded.combat = new ServerConfig.Combat();
        if (loaded.transformFx == null) loaded.transformFx = new ServerConfig.TransformFx();
        if (loaded.zenkai == null) loaded.zenkai = new ServerConfig.Zenkai();
        if (loaded.sagas == null) loaded.sagas = new ServerConfig.Sagas();
        if (loaded.storage == null) loaded.storage = new ServerConfig.Storage();
        if (loaded.destructionRealm == null) loaded.destructionRealm = new ServerConfig.DestructionRealm();
        if (loaded.godOfDestruction == null) loaded.godOfDestruction = new ServerConfig.GodOfDestruction();
        // A missing requirement string defaults to "skill"; any non-null value, even an empty one,
        // is kept.
        if (loaded.godOfDestruction.hakaiRequirement == null)
            loaded.godOfDestruction.hakaiRequirement = "skill";
        if (loaded.kiEndurance == null) loaded.kiEndurance = new ServerConfig.KiEndurance();
        if (loaded.tournament == null) loaded.tournament = new ServerConfig.Tournament();

        if (loaded.tournament.championCommands == null)
            loaded.tournament.championCommands = new ArrayList<>();
        if (loaded.tournament.balanceMode == null)
            loaded.tournament.balanceMode = "equalize";
        if (loaded.tournament.seeding == null)
            loaded.tournament.seeding = "random";
        if (loaded.tournament.mystery == null)
            loaded.tournament.mystery = new ServerConfig.TournamentMystery();
        // Server colors are six hex digits without a leading '#', unlike the client colors.
        if (loaded.tournament.mystery.color == null)
            loaded.tournament.mystery.color = "8A2BFF";
        if (loaded.tournament.mystery.color2 == null)
            loaded.tournament.mystery.color2 = "D81B60";
        if (loaded.tournament.mystery.boltColor == null)
            loaded.tournament.mystery.boltColor = "7FF6FF";
        if (loaded.combat.airCombo == null) loaded.combat.airCombo = new ServerConfig.AirCombo();
        if (loaded.combat.clash == null) loaded.combat.clash = new ServerConfig.Clash();
        if (loaded.combat.chargedAttack == null) loaded.combat.chargedAttack = new ServerConfig.ChargedAttack();
        if (loaded.combat.hitPhysics == null) loaded.combat.hitPhysics = new ServerConfig.HitPhysics();
        if (loaded.combat.dizzy == null) loaded.combat.dizzy = new ServerConfig.Dizzy();
        if (loaded.combat.cinematic == null) loaded.combat.cinematic = new ServerConfig.Cinematic();
        if (loaded.combat.parry == null) loaded.combat.parry = new ServerConfig.Parry();
        if (loaded.combat.beamClash == null) loaded.combat.beamClash = new ServerConfig.BeamClash();
        if (loaded.combat.vanish == null) loaded.combat.vanish = new ServerConfig.Vanish();
        if (loaded.combat.grab == null) loaded.combat.grab = new ServerConfig.Grab();
        if (loaded.combat.escape == null) loaded.combat.escape = new ServerConfig.Escape();
        if (loaded.combat.knockdown == null) loaded.combat.knockdown = new ServerConfig.Knockdown();
        if (loaded.combat.terrain == null) loaded.combat.terrain = new ServerConfig.Terrain();
        if (loaded.combat.pvpBalance == null) loaded.combat.pvpBalance = new ServerConfig.PvpBalance();
        if (loaded.combat.kiPower == null) loaded.combat.kiPower = new ServerConfig.KiPower();
        if (loaded.combat.kiStop == null) loaded.combat.kiStop = new ServerConfig.KiStop();
        if (loaded.combat.lastStand == null) loaded.combat.lastStand = new ServerConfig.LastStand();
        if (loaded.combat.rift == null) loaded.combat.rift = new ServerConfig.Rift();
        if (loaded.combat.barrier == null) loaded.combat.barrier = new ServerConfig.Barrier();
        if (loaded.combat.optOut == null) loaded.combat.optOut = new ServerConfig.OptOut();
        if (loaded.combat.pvpZones == null) loaded.combat.pvpZones = new ServerConfig.PvpZones();
        if (loaded.combat.superDash == null) loaded.combat.superDash = new ServerConfig.SuperDash();
        if (loaded.combat.pvpZones.disabledDimensions == null)
            loaded.combat.pvpZones.disabledDimensions = new ArrayList<>();
        if (loaded.combat.escape.breakStyle == null) loaded.combat.escape.breakStyle = "mash";
        // Must follow the repairs above, since migrate reads combat.airCombo, vanish, rift and
        // grab directly.
        migrate(loaded);
        server = loaded;
    }

    /**
     * The config version lives in combat.airCombo.configVersion. Each step changes a value only
     * while it still equals an old default, so user-edited values survive. Example for version 3:
     * migrateTo4 runs (grab cooldown 80 becomes 10), vanish window 5 becomes 8, rift 20 becomes
     * 25, grab 10 becomes 60, then the sparking multipliers and version 7 are written and saved.
     */
    private static void migrate(ServerConfig config) {
        ServerConfig.AirCombo air = config.combat.airCombo;
        // These groups are created before the early return so they are repaired on every load, not
        // only during migration.
        if (config.sparking == null) config.sparking = new ServerConfig.Sparking();
        if (config.sparking.limit == null) config.sparking.limit = new ServerConfig.Limit();
        if (config.combat.bossFights == null) config.combat.bossFights = new ServerConfig.BossFights();
        if (config.potaraFusion == null) config.potaraFusion = new ServerConfig.PotaraFusion();

        // Has its own version counter and saves by itself, independently of the air-combo version.
        migrateNpcKillTp(config);
        // Already current: nothing is changed and the file is not rewritten.
        if (air.configVersion >= 7) return;

        // Older versions fall through every later step in order.
        if (air.configVersion < 6) {
            if (air.configVersion < 5) {
                if (air.configVersion < 4) {
                    migrateTo4(config);
                }
                if (config.combat.vanish.perfectWindowTicks == 5)
                    config.combat.vanish.perfectWindowTicks = 8;
                if (config.combat.rift.durationSeconds == 20)
                    config.combat.rift.durationSeconds = 25;
            }
            if (config.combat.grab.cooldownTicks == 10) config.combat.grab.cooldownTicks = 60;
        }

        // Compared with a 1e-6 tolerance so only a value still at the old 0.60 default is raised
        // to 0.90; the regen multiplier goes from 2.5 to 3.0 the same way.
        if (Math.abs(config.sparking.normalChargeMultiplier - 0.60D) < 1.0e-6D)
            config.sparking.normalChargeMultiplier = 0.90D;
        if (Math.abs(config.sparking.kiRegenMultiplier - 2.5D) < 1.0e-6D)
            config.sparking.kiRegenMultiplier = 3.0D;

        air.configVersion = 7;
        // Writes the migrated object directly, before loadServer publishes it.
        save(config);
    }

    /**
     * bySource is copied into a new LinkedHashMap on every load, so putIfAbsent works on a
     * mutable, insertion-ordered map whatever map type came from the file.
     */
    private static void migrateNpcKillTp(ServerConfig config) {
        if (config.npcKillTp == null) config.npcKillTp = new ServerConfig.NpcKillTp();
        ServerConfig.NpcKillTp npcKillTp = config.npcKillTp;
        if (npcKillTp.bySource == null) npcKillTp.bySource = new java.util.LinkedHashMap<>();
        else npcKillTp.bySource = new java.util.LinkedHashMap<>(npcKillTp.bySource);
        if (npcKillTp.configVersion >= 2) return;

        // Below version 2 this forces diminishing off and adds an invasion entry of 0.25 only when
        // that key is absent, keeping any existing value.
        npcKillTp.diminishing = false;
        npcKillTp.bySource.putIfAbsent("invasion", 0.25D);
        npcKillTp.configVersion = 2;
        save(config);
    }

    /**
     * Below version 2 the air timing defaults move up (40 to 70, 14 to 20, 0.85 to 0.9, 120 to
     * 200); below 3 hitstun 12 becomes 16. The pvp flags are then set true whatever they held, and
     * the version is set to 4 without saving, because migrate saves once it reaches 7.
     */
    private static void migrateTo4(ServerConfig config) {
        ServerConfig.AirCombo air = config.combat.airCombo;
        if (air.configVersion < 3) {
            if (air.configVersion < 2) {
                if (air.airTimeTicks == 40) air.airTimeTicks = 70;
                if (air.airTimeAddTicks == 14) air.airTimeAddTicks = 20;
                // Float tolerance of 1e-4, so decay values read as approximately 0.85 count as the
                // old default.
                if (Math.abs(air.airTimeDecay - 0.85F) < 1.0e-4F) air.airTimeDecay = 0.9F;
                if (air.maxAirTimeTicks == 120) air.maxAirTimeTicks = 200;
            }
            if (air.hitstunTicks == 12) air.hitstunTicks = 16;
        }

        ServerConfig.Combat combat = config.combat;
        air.affectPlayers = true;
        combat.dizzy.pvp = true;
        combat.cinematic.pvp = true;
        combat.parry.pvp = true;
        combat.vanish.pvp = true;
        combat.grab.pvp = true;
        combat.hitPhysics.pvp = true;
        if (combat.grab.cooldownTicks == 80) combat.grab.cooldownTicks = 10;

        air.configVersion = 4;
    }

    /**
     * Writes the currently published server config through the same parse guard as migration
     * saves.
     */
    public static void saveServer() {
        if (server != null) save(server);
    }

    /**
     * Before writing, the existing file is parsed; if JsonIO.read returns null or throws, the
     * write is skipped so a hand-edited file that fails to parse stays on disk for correction.
     */
    private static void save(ServerConfig config) {
        Path file = root().resolve("server.json");
        // Don't overwrite an existing file that could not be parsed.
        try {
            if (java.nio.file.Files.exists(file)
                    && JsonIO.read(file, ServerConfig.class) == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        JsonIO.write(file, config);
    }

    /**
     * Example of the clamps: a board scale of 0 becomes 1.0, chatWaitMs of 20000 becomes 10000,
     * and a NaN impact strength becomes 1.0 before clamping to 0.2..1.0.
     */
    public static void loadClient() {
        ClientConfig loaded = JsonIO.readOrCreate(root().resolve("client.json"),
                ClientConfig.class, ClientConfig::new);
        if (loaded.translator == null) loaded.translator = new ClientConfig.Translator();
        if (loaded.fight == null) loaded.fight = new ClientConfig.Fight();
        if (loaded.board == null) loaded.board = new ClientConfig.Board();
        if (loaded.chatSkin == null) loaded.chatSkin = new ClientConfig.ChatSkin();
        if (loaded.limbs == null) loaded.limbs = new ClientConfig.Limbs();
        if (loaded.limbs.mode == null) loaded.limbs.mode = "full";
        if (!Float.isFinite(loaded.limbs.scale) || loaded.limbs.scale <= 0) {
            loaded.limbs.scale = 1.0f;
        }
        if (!Float.isFinite(loaded.board.x)) loaded.board.x = 1.0f;
        if (!Float.isFinite(loaded.board.y)) loaded.board.y = 0.50f;
        if (!Float.isFinite(loaded.board.scale) || loaded.board.scale <= 0) {
            loaded.board.scale = 1.0f;
        }
        if (!Float.isFinite(loaded.impactFrameStrength)) loaded.impactFrameStrength = 1.0f;
        loaded.impactFrameStrength =
                Math.max(0.2f, Math.min(1.0f, loaded.impactFrameStrength));
        if (loaded.titleMenu == null) loaded.titleMenu = new ClientConfig.TitleMenu();
        if (loaded.titleMenu.serverName == null || loaded.titleMenu.serverName.isBlank()) {
            loaded.titleMenu.serverName = "Dragon Ball Galaxy";
        }
        if (loaded.titleMenu.serverAddress == null) loaded.titleMenu.serverAddress = "";
        if (loaded.titleMenu.replaceScreens == null) {
            loaded.titleMenu.replaceScreens = new ArrayList<>();
        }
        ClientConfig.Translator translator = loaded.translator;
        if (translator.onlyFrom == null) translator.onlyFrom = new ArrayList<>();
        // Strips null entries so code iterating the language list does not meet nulls.
        translator.onlyFrom.removeIf(java.util.Objects::isNull);
        if (translator.targetLanguage == null) translator.targetLanguage = "";
        if (translator.provider == null) translator.provider = "google";
        if (translator.deeplKey == null) translator.deeplKey = "";
        if (translator.libreUrl == null) translator.libreUrl = "https://libretranslate.com";
        if (translator.libreKey == null) translator.libreKey = "";
        if (translator.voiceProvider == null) translator.voiceProvider = "groq";
        if (translator.voiceUrl == null) translator.voiceUrl = "";
        if (translator.voiceKey == null) translator.voiceKey = "";
        if (translator.voiceModel == null) translator.voiceModel = "";
        translator.chatWaitMs = Math.max(0, Math.min(10000, translator.chatWaitMs));
        translator.voiceThreshold = Math.max(0, Math.min(32767, translator.voiceThreshold));
        // Published before the one-shot steps below because saveClient writes this field; if the
        // assignment moved after them, those saves would write the previous instance instead of
        // the repaired one.
        client = loaded;
        // Runs once per config file: setting the flag before saving keeps it from forcing the
        // translator on again on later loads.
        if (!loaded.titleMenu.translatorDefaultApplied) {
            loaded.titleMenu.translatorDefaultApplied = true;
            loaded.translator.enabled = true;
            saveClient();
        }
        if (!loaded.auraStyleMigrated) {
            // Only a null style or "galaxy" in any case with surrounding spaces, e.g. " Galaxy ",
            // becomes "dmz"; other styles are left as they are, and the flag is saved either way.
            if (loaded.auraStyle == null || "galaxy".equalsIgnoreCase(loaded.auraStyle.trim())) {
                loaded.auraStyle = "dmz";
            }
            loaded.auraStyleMigrated = true;
            saveClient();
        }
    }

    /**
     * Writes the published client instance, not a parameter, under the same rule as save: an
     * existing file that fails to parse is left untouched.
     */
    public static void saveClient() {
        Path file = root().resolve("client.json");
        // Don't overwrite an existing file that could not be parsed.
        try {
            if (java.nio.file.Files.exists(file)
                    && JsonIO.read(file, ClientConfig.class) == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        JsonIO.write(file, client);
    }
}
