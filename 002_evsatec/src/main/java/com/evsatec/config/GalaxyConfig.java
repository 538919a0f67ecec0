/*
 * Loads, repairs, migrates and saves the mod's server and client settings, which are kept as JSON
 * files in an evsatec folder under the game config directory. Each loader reads its file, or
 * creates it if absent, and replaces any missing section or field with a default. It then runs the
 * version-stamped or flag-guarded migrations and publishes the result in a volatile static that
 * the accessors return. Saving is skipped when an existing file cannot be parsed, so a broken hand
 * edit is not overwritten.
 */
package com.evsatec.config;

import com.evsatec.util.JsonIO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import net.minecraftforge.fml.loading.FMLPaths;

public final class GalaxyConfig {

    /**
     * Loaders build a whole new instance and publish it with one assignment, so readers on other
     * threads see either the old or the new object, never a half-filled one.
     */
    private static volatile ServerConfig SERVER = new ServerConfig();
    private static volatile ClientConfig CLIENT = new ClientConfig();

    private GalaxyConfig() {}

    public static Path root() {
        return FMLPaths.CONFIGDIR.get().resolve("evsatec");
    }

    public static ServerConfig server() { return SERVER; }
    public static ClientConfig client() { return CLIENT; }

    /* ---------- load / save ---------- */

    public static void loadServer() {
        // Sections missing from the JSON come back null, so each is replaced with a fresh default.
        // Parents are filled before children (combat before combat.airCombo, tournament before
        // tournament.mystery) because the child checks dereference them, and so does migrate,
        // which reads airCombo, vanish, rift and grab.
        ServerConfig c = JsonIO.readOrCreate(root().resolve("server.json"), ServerConfig.class, ServerConfig::new);
        if (c.ultraInstinct == null) c.ultraInstinct = new ServerConfig.UltraInstinct();
        if (c.npcs == null) c.npcs = new ServerConfig.Npcs();
        if (c.combat == null) c.combat = new ServerConfig.Combat();
        if (c.transformFx == null) c.transformFx = new ServerConfig.TransformFx();
        if (c.zenkai == null) c.zenkai = new ServerConfig.Zenkai();
        if (c.sagas == null) c.sagas = new ServerConfig.Sagas();
        if (c.storage == null) c.storage = new ServerConfig.Storage();
        if (c.destructionRealm == null) c.destructionRealm = new ServerConfig.DestructionRealm();
        if (c.godOfDestruction == null) c.godOfDestruction = new ServerConfig.GodOfDestruction();
        if (c.godOfDestruction.hakaiRequirement == null) c.godOfDestruction.hakaiRequirement = "skill";
        if (c.kiEndurance == null) c.kiEndurance = new ServerConfig.KiEndurance();
        if (c.tournament == null) c.tournament = new ServerConfig.Tournament();
        if (c.tournament.championCommands == null) c.tournament.championCommands = new java.util.ArrayList<>();
        if (c.tournament.balanceMode == null) c.tournament.balanceMode = "equalize";
        if (c.tournament.seeding == null) c.tournament.seeding = "random";
        if (c.tournament.mystery == null) c.tournament.mystery = new ServerConfig.TournamentMystery();
        if (c.tournament.mystery.color == null) c.tournament.mystery.color = "8A2BFF";
        if (c.tournament.mystery.color2 == null) c.tournament.mystery.color2 = "D81B60";
        if (c.tournament.mystery.boltColor == null) c.tournament.mystery.boltColor = "7FF6FF";
        if (c.combat.airCombo == null) c.combat.airCombo = new ServerConfig.AirCombo();
        if (c.combat.clash == null) c.combat.clash = new ServerConfig.Clash();
        if (c.combat.chargedAttack == null) c.combat.chargedAttack = new ServerConfig.ChargedAttack();
        if (c.combat.hitPhysics == null) c.combat.hitPhysics = new ServerConfig.HitPhysics();
        if (c.combat.dizzy == null) c.combat.dizzy = new ServerConfig.Dizzy();
        if (c.combat.cinematic == null) c.combat.cinematic = new ServerConfig.Cinematic();
        if (c.combat.parry == null) c.combat.parry = new ServerConfig.Parry();
        if (c.combat.beamClash == null) c.combat.beamClash = new ServerConfig.BeamClash();
        if (c.combat.vanish == null) c.combat.vanish = new ServerConfig.Vanish();
        if (c.combat.grab == null) c.combat.grab = new ServerConfig.Grab();
        if (c.combat.escape == null) c.combat.escape = new ServerConfig.Escape();
        if (c.combat.knockdown == null) c.combat.knockdown = new ServerConfig.Knockdown();
        if (c.combat.terrain == null) c.combat.terrain = new ServerConfig.Terrain();
        if (c.combat.pvpBalance == null) c.combat.pvpBalance = new ServerConfig.PvpBalance();
        if (c.combat.kiPower == null) c.combat.kiPower = new ServerConfig.KiPower();
        if (c.combat.kiStop == null) c.combat.kiStop = new ServerConfig.KiStop();
        if (c.combat.lastStand == null) c.combat.lastStand = new ServerConfig.LastStand();
        if (c.combat.rift == null) c.combat.rift = new ServerConfig.Rift();
        if (c.combat.barrier == null) c.combat.barrier = new ServerConfig.Barrier();
        if (c.combat.optOut == null) c.combat.optOut = new ServerConfig.OptOut();
        if (c.combat.pvpZones == null) c.combat.pvpZones = new ServerConfig.PvpZones();
        if (c.combat.superDash == null) c.combat.superDash = new ServerConfig.SuperDash();
        if (c.combat.pvpZones.disabledDimensions == null) c.combat.pvpZones.disabledDimensions = new java.util.ArrayList<>();
        if (c.combat.escape.breakStyle == null) c.combat.escape.breakStyle = "mash";
        // Migration runs before SERVER is assigned, so no reader sees the pre-migration numbers.
        migrate(c);
        SERVER = c;
    }

    /** One-time re-baseline: when saved numbers still equal the old defaults AND the config predates the
     *  current layout version, move them to the new defaults. Tuned values are left untouched. */
    private static void migrate(ServerConfig c) {
        // The air-combo configVersion serves as the layout version for the whole server file. The
        // sparking, boss-fight and potara sections are filled in before the early return, so they
        // are non-null even in files already at version 7.
        ServerConfig.AirCombo a = c.combat.airCombo;
        if (c.sparking == null) c.sparking = new ServerConfig.Sparking();
        if (c.sparking.limit == null) c.sparking.limit = new ServerConfig.Limit();
        if (c.combat.bossFights == null) c.combat.bossFights = new ServerConfig.BossFights();
        if (c.potaraFusion == null) c.potaraFusion = new ServerConfig.PotaraFusion();
        // The NPC-kill teleport section has its own configVersion, so it is migrated whatever the
        // air-combo version is.
        migrateNpcKillTp(c);
        if (a.configVersion >= 7) return; // already migrated this far
        // The nested checks let an older file pass through every later step. For example, a
        // version-3 file with grab cooldown 80: migrateTo4 turns 80 into 10, and the line below
        // turns 10 into 60.
        if (a.configVersion < 6) {
            if (a.configVersion < 5) {
                if (a.configVersion < 4) migrateTo4(c);
                // Move the earlier vanish window / rift duration defaults to the 8 / 25 baselines.
                if (c.combat.vanish.perfectWindowTicks == 5) c.combat.vanish.perfectWindowTicks = 8;
                if (c.combat.rift.durationSeconds == 20) c.combat.rift.durationSeconds = 25;
            }
            // Only an untuned grab cooldown of 10 is moved to 60; any other value is kept.
            if (c.combat.grab.cooldownTicks == 10) c.combat.grab.cooldownTicks = 60;
        }
        // v7: move untuned 0.6 → 0.9 charge multiplier and 2.5 → 3× ki regen.
        if (Math.abs(c.sparking.normalChargeMultiplier - 0.6) < 1e-6) c.sparking.normalChargeMultiplier = 0.9;
        // Doubles are compared with a tolerance because a value read back from JSON may not equal
        // the literal bit for bit.
        if (Math.abs(c.sparking.kiRegenMultiplier - 2.5) < 1e-6) c.sparking.kiRegenMultiplier = 3.0;
        a.configVersion = 7;
        // A write happens only when a migration actually ran. Files already at version 7 returned
        // earlier and are not rewritten.
        save(c);
    }

    /** Layered, additive migration for the NPC-kill teleport config. Adds the dungeon rows and moves the
     *  still-untuned invasion defaults without clobbering a tuned value. */
    private static void migrateNpcKillTp(ServerConfig c) {
        // The maps are copied into LinkedHashMaps on every load, even for up-to-date files. This
        // gives mutable maps for putIfAbsent and keeps the order the rows were read in.
        if (c.npcKillTp == null) c.npcKillTp = new ServerConfig.NpcKillTp();
        ServerConfig.NpcKillTp k = c.npcKillTp;
        // Copy the loaded maps into mutable ordered maps before layering defaults on top.
        if (k.bySource == null) k.bySource = new LinkedHashMap<>();
        else k.bySource = new LinkedHashMap<>(k.bySource);
        if (k.finalBySource == null) k.finalBySource = new LinkedHashMap<>();
        else k.finalBySource = new LinkedHashMap<>(k.finalBySource);
        if (k.configVersion >= 5) return; // already layered this far
        if (k.configVersion < 4) migrateNpcKillTpTo4(k);
        // v5: the two dungeon rows (only added if the admin hasn't set their own).
        k.bySource.putIfAbsent("dungeon", 0.4); k.finalBySource.putIfAbsent("dungeon", 0.75);
        // v5: move the still-untuned invasion defaults (0.25→0.2 / 0.6→0.5). A tuned value is kept.
        if (same(k.bySource.get("invasion"), 0.25)) k.bySource.put("invasion", 0.2);
        if (same(k.finalBySource.get("invasion"), 0.6)) k.finalBySource.put("invasion", 0.5);
        k.configVersion = 5;
        save(c);
    }
    /**
     * A null value counts as different from every number.
     */
    private static boolean same(Double v, double d) { return v != null && Math.abs(v - d) < 1e-9; }

    /** Legacy → v4: adds the final-boss, DMZ and invasion rows if absent. */
    private static void migrateNpcKillTpTo4(ServerConfig.NpcKillTp k) {
        // A version-1 file runs all three steps, a version-2 file skips the first block, and a
        // version-3 file only gets the invasion final-boss row.
        if (k.configVersion < 3) {
            if (k.configVersion < 2) { // v1 → v2: diminishing off + invasion row.
                // Diminishing is set to false regardless of its saved value.
                k.diminishing = false;
                k.bySource.putIfAbsent("invasion", 0.25);
            }
            // Add the final-boss DMZ / other rows if absent.
            k.finalBySource.putIfAbsent("dmz", 0.5);
            k.finalBySource.putIfAbsent("other", 0.5);
        }
        // The invasion final-boss row, if absent.
        k.finalBySource.putIfAbsent("invasion", 0.6);
        k.configVersion = 4;
    }

    /** v1 → v4 migration. Re-bases untuned old air-combo defaults, turns the combat systems on for PvP
     *  and stamps the version. */
    private static void migrateTo4(ServerConfig c) {
        // Each air-time value is moved only if it still equals its old default, so a tuned value
        // stays.
        ServerConfig.AirCombo a = c.combat.airCombo;
        if (a.configVersion < 3) { // re-baseline the combo hitstun for untuned files
            if (a.configVersion < 2) { // v1 → v2: re-base the air-time values
                if (a.airTimeTicks == 40) a.airTimeTicks = 70;
                if (a.airTimeAddTicks == 14) a.airTimeAddTicks = 20;
                // Floats use a 1e-4 tolerance for the same reason as the double checks in migrate.
                if (Math.abs(a.airTimeDecay - 0.85f) < 1e-4f) a.airTimeDecay = 0.9f;
                if (a.maxAirTimeTicks == 120) a.maxAirTimeTicks = 200;
            }
            // v1 & v2 both had the combo-hit hitstun at 12.
            if (a.hitstunTicks == 12) a.hitstunTicks = 16;
        }
        ServerConfig.Combat c4 = c.combat;
        // These PvP switches are set to true whatever the file held, unlike the value-guarded
        // re-bases above.
        a.affectPlayers = true; c4.dizzy.pvp = true; c4.cinematic.pvp = true;
        c4.parry.pvp = true; c4.vanish.pvp = true; c4.grab.pvp = true; c4.hitPhysics.pvp = true;
        // migrate later moves this 10 to 60, so an untuned 80 ends at 60.
        if (c4.grab.cooldownTicks == 80) c4.grab.cooldownTicks = 10;
        a.configVersion = 4;
    }

    /**
     * Writes the currently published instance, through the same parse guard as the migrations use.
     */
    public static void saveServer() { if (SERVER != null) save(SERVER); }
    private static void save(ServerConfig c) {
        Path file = root().resolve("server.json");
        // The write is skipped if the existing file parses to null or reading it throws. In that
        // case migrated values live only in memory until the file parses again. If the file is
        // missing, it is written.
        try { if (Files.exists(file) && JsonIO.read(file, ServerConfig.class) == null) return; } // parse fail → don't clobber player config
        catch (Exception e) { return; }
        JsonIO.write(file, c);
    }

    public static void loadClient() {
        // Client defaults are filled the same way as the server's; nested objects are created
        // before their fields are read.
        ClientConfig c = JsonIO.readOrCreate(root().resolve("client.json"), ClientConfig.class, ClientConfig::new);
        if (c.translator == null) c.translator = new ClientConfig.Translator();
        if (c.fight == null) c.fight = new ClientConfig.Fight();
        if (c.board == null) c.board = new ClientConfig.Board();
        if (c.chatSkin == null) c.chatSkin = new ClientConfig.ChatSkin();
        if (c.limbs == null) c.limbs = new ClientConfig.Limbs();
        if (c.workbench == null) c.workbench = new ClientConfig.Workbench();
        if (c.graphics == null) c.graphics = new ClientConfig.Graphics();
        if (c.graphics.preset == null) c.graphics.preset = "high";
        if (c.graphics.backup == null) c.graphics.backup = new java.util.LinkedHashMap<>();
        if (c.graphics.applied == null) c.graphics.applied = new java.util.LinkedHashMap<>();
        if (c.limbs.mode == null) c.limbs.mode = "full";
        // Float.isFinite rejects NaN and both infinities; a zero or negative scale is also reset
        // to 1.
        if (!Float.isFinite(c.limbs.scale) || c.limbs.scale <= 0f) c.limbs.scale = 1f;
        if (!Float.isFinite(c.board.x)) c.board.x = 1f;
        if (!Float.isFinite(c.board.y)) c.board.y = 0.5f;
        if (!Float.isFinite(c.board.scale) || c.board.scale <= 0f) c.board.scale = 1f;
        if (!Float.isFinite(c.impactFrameStrength)) c.impactFrameStrength = 1f;
        // NaN is replaced first because Math.max and Math.min return NaN when given NaN. The clamp
        // then maps 3.0 to 1.0 and 0.05 to 0.20.
        c.impactFrameStrength = Math.max(0.20f, Math.min(1.0f, c.impactFrameStrength));
        if (!Float.isFinite(c.meleeHitFxScale)) c.meleeHitFxScale = 1f;
        c.meleeHitFxScale = Math.max(0.30f, Math.min(1.5f, c.meleeHitFxScale));
        if (!Float.isFinite(c.combatShakeStrength)) c.combatShakeStrength = 1f;
        c.combatShakeStrength = Math.max(0.0f, Math.min(1.5f, c.combatShakeStrength));
        if (c.titleMenu == null) c.titleMenu = new ClientConfig.TitleMenu();
        if (c.titleMenu.serverName == null || c.titleMenu.serverName.isBlank()) c.titleMenu.serverName = "Dragon Ball Galaxy";
        if (c.titleMenu.serverAddress == null) c.titleMenu.serverAddress = "";
        if (c.titleMenu.discordUrl == null || c.titleMenu.discordUrl.isBlank()) c.titleMenu.discordUrl = "https://chat.example/invite";
        if (c.titleMenu.replaceScreens == null) c.titleMenu.replaceScreens = new java.util.ArrayList<>();
        if (!Float.isFinite(c.titleMenu.menuMusicVolume)) c.titleMenu.menuMusicVolume = 0.7f;
        c.titleMenu.menuMusicVolume = Math.max(0f, Math.min(1f, c.titleMenu.menuMusicVolume));
        ClientConfig.Translator t = c.translator;
        if (t.onlyFrom == null) t.onlyFrom = new java.util.ArrayList<>();
        // Null entries in the language filter list are dropped so later code can use each entry
        // directly.
        t.onlyFrom.removeIf(java.util.Objects::isNull);
        if (t.targetLanguage == null) t.targetLanguage = "";
        if (t.provider == null) t.provider = "google";
        if (t.deeplKey == null) t.deeplKey = "";
        if (t.libreUrl == null) t.libreUrl = "https://libretranslate.com";
        if (t.libreKey == null) t.libreKey = "";
        if (t.voiceProvider == null) t.voiceProvider = "groq";
        if (t.voiceUrl == null) t.voiceUrl = "";
        if (t.voiceKey == null) t.voiceKey = "";
        if (t.voiceModel == null) t.voiceModel = "";
        // The wait is clamped to 0..10000 ms and the threshold to 0..32767 (Short.MAX_VALUE); for
        // example a saved 50000 ms becomes 10000.
        t.chatWaitMs = Math.max(0, Math.min(10_000, t.chatWaitMs));
        t.voiceThreshold = Math.max(0, Math.min(32_767, t.voiceThreshold));
        // CLIENT must be assigned before the one-time blocks below, because saveClient writes
        // CLIENT, not the local c.
        CLIENT = c;

        // This runs once per file. After the flag is saved, a user who turns the translator off
        // keeps it off.
        if (!c.titleMenu.translatorDefaultApplied) {
            c.titleMenu.translatorDefaultApplied = true;
            c.translator.enabled = true;
            saveClient();
        }
        // Setting serverAddressFixed here as well makes the next block skip for files that get the
        // address this way.
        if (!c.titleMenu.serverAddressApplied) {
            c.titleMenu.serverAddress = "play.server.example";
            c.titleMenu.serverAddressApplied = true;
            c.titleMenu.serverAddressFixed = true;
            saveClient();
        }
        // This only applies to files where the address was applied but never marked fixed. One old
        // value, trimmed and compared ignoring case, is replaced and any other address is kept;
        // the flag is set either way.
        if (!c.titleMenu.serverAddressFixed) {
            String old = c.titleMenu.serverAddress.trim();
            if (old.equalsIgnoreCase("legacy.server.example")) {
                c.titleMenu.serverAddress = "play.server.example";
            }
            c.titleMenu.serverAddressFixed = true;
            saveClient();
        }
        // Re-base the HUD and board scale once to the compact default (1.0 → 0.6) — only touches
        // an untuned default, and only once (flag-guarded), so a deliberately-set size is kept.
        if (!c.compactHudApplied) {
            // Only a scale still at 1.0, within 0.001, becomes 0.6; a saved 0.8 or 1.2 is kept.
            if (Math.abs(c.hudScale - 1.0f) < 0.001f) c.hudScale = 0.6f;
            if (c.board != null && Math.abs(c.board.scale - 1.0f) < 0.001f) c.board.scale = 0.6f;
            c.compactHudApplied = true;
            saveClient();
        }
        // Untuned "galaxy"/missing aura style → "dmz"; any other choice is kept. Flag-guarded, runs once.
        if (!c.auraStyleMigrated) {
            // A null style or "galaxy" in any letter case becomes "dmz"; any other value stays.
            if (c.auraStyle == null || "galaxy".equalsIgnoreCase(c.auraStyle.trim())) c.auraStyle = "dmz";
            c.auraStyleMigrated = true;
            saveClient();
        }
    }
    /**
     * This uses the same parse guard as the server save. It always writes the published CLIENT, so
     * callers must assign it first, as loadClient does.
     */
    public static void saveClient() {
        Path file = root().resolve("client.json");
        try {
            if (Files.exists(file) && JsonIO.read(file, ClientConfig.class) == null) return;
        } catch (Exception ignored) {
            return;
        }
        JsonIO.write(file, CLIENT);
    }

}
