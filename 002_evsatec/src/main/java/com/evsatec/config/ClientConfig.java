package com.evsatec.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side preferences: HUD layout, effects, camera and menu options.
 */
public class ClientConfig {

    // — HUD layout —
    public boolean hudEnabled = true;           // master switch for the player hotbar HUD
    public boolean hideDmzHud = true;           // suppress DMZ's own on-screen HUD while the player HUD is on
    public int hudX = 6, hudY = 6;              // pixel position
    /**
     * Compact defaults are 0.6 here and 0.7 for the ability quickbar. compactHudApplied records
     * that they were applied once.
     */
    public float hudScale = 0.6f;               // defaults to the compact size
    // Set once the compact default sizes have been applied, so players who already
    // saved a layout aren't reset to them.
    public boolean compactHudApplied = false;
    public float abilityHudScale = 0.7f;        // ability quickbar scale

    // — HUD edit-mode positions (the dragged absolute position) —
    public float abilityHudX = 0f;
    public float abilityHudY = 0f;
    public float enemyHudScale = 1.0f;
    public float radarX = 0f, radarY = 0f;       // absolute radar position
    public float radarScale = 1.0f;
    // One-time flag: the layout above has been used/arranged at least once.
    public boolean hudEditUsed = false;
    // Count of "drag the HUDs" edit-mode hints shown so far.
    public int hudEditHints = 0;
    public boolean showPortrait = true;          // 3D character model in the player hotbar HUD
    // Portrait framing and resting yaw.
    public float portraitZoom = 1.0f;
    public float portraitOffsetY = 0f;
    public float portraitYaw = -20f;           // resting head turn (deg)
    // Player hotbar HUD content toggles:
    public boolean showName = true;
    public boolean showLevel = true;
    public boolean showBattlePower = true;   // combat power readout on the HUD
    public boolean showForm = true;
    public boolean showNumbers = true;
    /**
     * Colours are kept as "#" plus six hex digits. The other colour strings here and in ChatSkin
     * use the same form.
     */
    public String hpColorHigh = "#3CE06A";
    public String hpColorMid = "#F2C94C";
    public String hpColorLow = "#EB5757";
    public String staminaColor = "#F2994A";
    // Enemy HUD — a compact bar for your lock-on target or the nearest visible foe.
    public boolean enemyHud = true;
    // Enemy HUD offset from the player HUD's right edge and its vertical position.
    public int enemyHudOffsetX = 6, enemyHudY = 6;

    // — Fight FX (each independently toggleable) —
    public boolean uiAuraParticles = true;      // per-form particle aura cloud
    // Screen FX
    public boolean uiScreenFlash = true;        // transformation flash
    public boolean uiFovPulse = true;           // FOV swell on big moments
    public boolean uiPopups = true;             // floating flavor + crit popups
    public boolean uiHeartbeat = true;          // low-HP vignette + heartbeat
    public boolean comboHud = true;             // combo counter overlay
    // 3D combat effects
    public boolean clashCameraShake = true;     // camera shove on ki-clash / beam throw
    public boolean chargedAttack = true;      // hold the melee button to charge an attack
    /**
     * At the game's 20 ticks per second, the default 6 ticks is 0.3 s of holding before the charge
     * starts.
     */
    public int chargeHoldDelayTicks = 6;       // ticks the attack is held before the charge begins
    public boolean chargeMeter = true;           // on-screen charge bar while the attack is held
    public boolean chargeCameraShake = true;    // camera kick while the melee charge is held / releases
    public boolean transformFx = true;          // camera tug + sweep ring on your own form change
    public boolean transformCameraShake = true; // camera jolt on transformations
    public boolean formSignatureFx = true;      // signature aura burst on your own super forms
    public boolean formAuraParticles = true;    // ambient form aura visuals on players
    public boolean vipAuras = true;            // exclusive supporter auras
    public boolean setAuras = true;            // aura effects per armor set
    public boolean bendLimbs = true;            // bendy arena limbs enabled for this player
    public boolean bendAuto = true;             // auto-bend onto the strongest enemy in your view when arena limbs are active
    public boolean movesets = true;             // custom combo/ultimate cinematics enabled
    public boolean heavyAttacks = true;         // heavy energy attacks
    public boolean dragonFist = true;           // Super Dash into a rising dragon-fist combo
    public boolean forceThirdPersonCombos = true; // third-person camera for server-owned combos/dashes even if DMZ's camera feature is off
    public boolean formRevealCinematic = true;   // form reveal cinematic
    public boolean epicRevealCinematic = true;   // Galaxy's epic form reveal/transform cinematic
    public boolean comboCinemaCamera = true;     // receive server-directed shake/cam notes for moveset cinematics
    public boolean comboCinemaVictimCamera = true; // victim-view cameras during combo cinematics
    public String auraStyle = "dmz";            // "dmz" full DMZ transformation aura or Galaxy's own aura style
    // One-shot migration flag for auraStyle, so a later manual choice is kept.
    public boolean auraStyleMigrated = false;
    public float auraIntensity = 1f;            // Galaxy aura density/opacity baseline
    public boolean auraTrail = false;            // movement-trail ribbon (opt-in)
    public boolean tournamentCinematicCam = true; // camera pulses for tournament/duel cues
    public boolean tournamentZones = true;      // zone display for active duel/tournament arenas
    public boolean sparkingKey = true;          // sparking key
    public boolean sparkingFx = true;           // particle overlay while sparking
    public boolean overchargeFx = true;          // overcharge state visuals
    public boolean hairShading = true;           // cel-shaded hair
    public float hairShadingStrength = 1.0f;     // hair shading depth
    public boolean stunStars = true;             // orbiting stars above a stunned player
    public boolean stunWobble = true;            // head-shake + grey tint while stunned
    public boolean cinematicCamera = true;       // computed orbit/dolly camera during skill cinematics
    public boolean worldEventCinematics = true;  // world event scenes
    public String sceneCameraFirstPerson = "always"; // first-person handling of scene cameras
    public boolean worldEventGrade = true;       // restrained cinematic color grade and letterbox
    public boolean worldEventBubbles = true;     // comic pre-dialogue bubbles and staged emotes
    public boolean worldEventVoiceBlips = true;  // local text blips
    public boolean cinematicBackgroundFx = true; // 3D set dressing behind cinematics
    public boolean flightPose = true;            // flight pose + flight effects
    public boolean livelyLimbs = true;           // animated arms/legs
    public boolean npcRagdoll = true;            // NPCs knocked down on defeat instead of popping out
    public boolean finalBlowCamera = true;       // lingering shot on a killing blow
    public boolean teamComboCamera = true;       // team combo chase camera
    public boolean beamClashFx = true;           // beam clash visuals
    public boolean vanishKey = true;             // vanish key
    public boolean grabKey = true;               // grab/throw key
    public boolean enduranceThirdPerson = true;   // force third-person during endurance
    public boolean enduranceCameraShake = true;   // camera shake during endurance
    public boolean beamClashHud = true;          // beam clash power bar
    public boolean riftVisuals = true;           // rift zone visuals
    public boolean craterFx = true;              // crater effects from clashes
    public boolean kiBarrier = true;             // ki barrier
    public boolean comboEntryFx = true;          // effects on entering a combo
    public boolean combo3dFx = true;             // the combo impact renders through the 3D FX pipeline
    public boolean comboCameraRoll = true;       // combo cameras roll a beat before impact
    public boolean comboImpactFrames = true;      // freeze-frame hit-stop
    public float impactFrameStrength = 1.0f;      // impact frame strength
    public boolean impactFramesGentle = false;    // gentler impact frames
    public boolean meleeHitFx = true;             // melee hit impact effects
    public float meleeHitFxScale = 1.0f;          // visual scale multiplier
    public boolean combatCameraFeel = true;       // smoothed third-person combat framing
    public float combatShakeStrength = 1.0f;      // combat camera shake strength
    public boolean combatScreenFx = true;         // screen accents for hits
    public boolean clashCinematic = true;         // wind-up camera pull for energy-clash moves
    public boolean superDashFx = true;            // Super Dash camera and after-image effects
    /**
     * Every nested section is created with the object, so a freshly constructed config always has
     * each section present.
     */
    public Fight fight = new Fight();
    public Board board = new Board();
    public boolean galaxyTab = true;
    public ChatSkin chatSkin = new ChatSkin();
    public Translator translator = new Translator();
    public TitleMenu titleMenu = new TitleMenu();
    public boolean kickKey = true;
    public boolean serverDownloads = true;
    /**
     * The default 1024 MB is 1 GiB.
     */
    public int maxCacheMb = 1024;
    public boolean styleCamera = true;
    public boolean styleFxOthers = true;
    public float styleDensity = 1.0f;
    public boolean realms = true;
    public boolean realmsOthers = true;
    public boolean realmShader = true;
    public int realmMax = 3;
    public boolean realmsClearInScenes = true;
    public boolean ultimateHud = true;
    public boolean ultimateCamera = true;
    public boolean sceneShaderPriority = true;
    public float sceneShaderResumeSeconds = 4.0f;
    public Limbs limbs = new Limbs();
    public Workbench workbench = new Workbench();
    public Graphics graphics = new Graphics();

    public static class Fight {
        // Which targets count as opponents.
        public boolean vsPlayers = true;   // other players
        public boolean vsNpcs = true;      // NPCs
        public boolean vsMobs = true;      // monsters
        // One-shot flag: the first-launch notice pointing to this menu was shown.
        public boolean hinted = false;
    }

    public static class Board {
        public float x = 1.0f;
        public float y = 0.5f;
        public float scale = 0.6f;
        public boolean minimized = false;
        public boolean hidden = false;
        // Restyle vanilla's scoreboard sidebar.
        public boolean restyleVanilla = true;
        // Move the vanilla belowName scores inside the nametag.
        public boolean vanillaScores = true;
    }

    public static class ChatSkin {
        // Master switch for the themed chat.
        public boolean enabled = true;
        public boolean heads = true;
        public boolean timestamps = true;
        public boolean animations = true;        // slide-in reveal
        public String background = "#0C0C16";
        public String playerAccent = "#FFB84D";
        public String systemAccent = "#6E6E88";
        // Themed chat input box.
        public boolean inputFrame = true;
        public String inputAccent = "#FFB84D";
    }

    /**
     * The static constants belong to the class, not to a saved instance. Only the instance fields
     * below are per-player state.
     */
    public static class TitleMenu {
        // Main-menu customization.
        public static final String DEFAULT_SERVER = "play.mc-hub.example";
        // Previous default server address.
        public static final String OLD_SERVER = "play.mc-hub-old.example";
        public static final String DEFAULT_DISCORD = "https://invite.example/server";
        public boolean enabled = true;
        public boolean intro = true;   // intro fade-in
        // Animated transition while travelling between servers.
        public boolean travelAnimation = true;
        // Server branding and address.
        public String serverName = "Dragon Ball Galaxy";
        /**
         * Same value as DEFAULT_SERVER, but written as its own literal, so changing the constant
         * does not change this default.
         */
        public String serverAddress = "play.mc-hub.example";
        public boolean serverAddressApplied = false; // one-shot: prefill the launch target, once
        // True once the one-shot address reset has been applied.
        public boolean serverAddressFixed = false;
        /**
         * This default follows DEFAULT_DISCORD, so editing that constant changes the value in
         * every new config.
         */
        public String discordUrl = DEFAULT_DISCORD;
        // Connect-help panel on the stock menu.
        public boolean connectHelp = true;
        // Allow Singleplayer from the menu.
        public boolean allowSingleplayer = false;
        public boolean followPcLanguage = true;      // untouched defaults follow the operating system language
        public boolean setGameLanguage = true;       // also set the game language
        public boolean pcLanguageApplied = false;
        public boolean translatorDefaultApplied = false;
        /**
         * Each config gets its own list. A new config starts with it empty, so no screens are
         * listed for replacement.
         */
        public List<String> replaceScreens = new ArrayList<>(); // menu screens to replace
        public boolean menuMusic = true;
        public float menuMusicVolume = 0.7f;
        // menuMusicFile: downloadable menu track (URL or file name).
        // menuMusicBundled: track shipped inside the mod jar.
        public String menuMusicFile = "menu.ogg";
        public String menuMusicBundled = "beerus_onogami.ogg";
        // Seconds the menu track keeps playing in-game before world music resumes.
        public int menuIntoWorldSeconds = 40;
        public boolean joinMusic = true;        // music on connect
        // Cinematic main-menu fight scene.
        public boolean fightScene = true;
        public boolean fightCinematic = true; // the rival closes in + the fight plays out
        // Skin of the menu fight rival.
        public String fightEnemySkin = "menu_rival.png";
        // Last character seen, used for the menu scene.
        public String lastWarriorRace = "";
        public int lastWarriorLevel = 0;
        public String lastWarriorForm = "";
        public long lastWarriorMs = 0L;
        // Cached menu track info.
        public String cachedMenuName = "";
        public String cachedMenuTrack = "";
        public boolean cachedMenuLoop = true;
        public double cachedMenuLoopStart = 0.0;
        public double cachedMenuVolume = 1.0;
    }

    /** Built-in instant translation: the Google endpoint is keyless (best-effort);
     *  DeepL and a self-hosted LibreTranslate are optional drop-in upgrades. */
    public static class Translator {
        // Set once the player has been asked about translation.
        public boolean asked = false;
        public boolean enabled = true;
        public String targetLanguage = "";   // empty = follow the game's language
        public List<String> onlyFrom = new ArrayList<>(); // e.g. ["it","ja"]; empty = any non-target language
        // Which text surfaces get translated.
        public boolean chat = true;
        public boolean system = true;
        public boolean titles = true;
        public boolean holograms = true;
        public boolean items = true;
        public boolean signs = true;
        public boolean modTexts = true;
        public boolean voice = false;
        public boolean showMarker = true;    // "(translated)" suffix on translated text
        /**
         * The default provider needs no key, so the empty deeplKey and libreKey leave a new config
         * working.
         */
        public String provider = "google";   // "google" (keyless) | "deepl" | "libre"
        public String deeplKey = "";
        public String libreUrl = "https://libretranslate.com";
        public String libreKey = "";
        // Chat only: wait up to this many ms for the translation before showing the message.
        public int chatWaitMs = 2500;
        // Voice transcription (OpenAI-compatible audio API).
        public String voiceProvider = "groq";   // groq | openai | custom
        public String voiceUrl = "";
        public String voiceKey = "";
        public String voiceModel = "";
        public boolean voiceSubtitles = true;  // put the transcript into the subtitle overlay
        public boolean voiceInChat = true;     // also send it into chat
        // Open-mic sensitivity.
        public int voiceThreshold = 500;
    }

    public static class Limbs {
        // What the limb bending applies to.
        public String mode = "full";           // full | legs | arms | off
        // Bends ease back to rest after a moment without fresh actions.
        public boolean autoHide = true;
        public int x = -1, y = -1;             // HUD position; -1,-1 = auto-anchor
        // Scale of the limb HUD.
        public float scale = 1.0f;
        // Show the enemy's limbs too.
        public boolean showEnemy = true;
        // Limb model effects.
        public boolean modelEffects = true;
        // Small camera push on attack/impact.
        public boolean cameraSway = true;
        // Aim key.
        public boolean aimKey = true;
    }

    public static class Workbench {
        // Master switch.
        public boolean enabled = true;
        // Camera and animation toggles.
        public boolean tableCamera = true;
        public boolean forgeCamera = true;
        public boolean forgeAnimation = true;
        public boolean upgradeAnimation = true;
        // Vertical camera framing.
        public float cameraHeight = 1.5f;
        // Camera distance scale: the neutral value is 1.0.
        public float cameraDistance = 1.0f;
        // Camera FOV multiplier.
        public float cameraFov = 1.0f;
        // Migration version of the camera settings; CAMERA_VERSION is the current one.
        public int cameraVersion = 0;

        /**
         * A new config starts with cameraVersion at 0, below this value, so it counts as not yet
         * migrated. Raise this when the camera defaults change again.
         */
        public static final int CAMERA_VERSION = 2;

        public boolean approach = true;         // auto walk-to + walk-away
        public boolean spectralHammer = false;
        // Cooking camera framing.
        public boolean cookCamera = true;
        public boolean inventoryOpen = false;
        public String lastTab = "minecraft";  // minecraft | galaxy
        public boolean recommendedSeen = false;
    }

    /**
     * Both maps are LinkedHashMaps, so iterating them follows the order the options were put in.
     * Each config gets its own pair, and both start empty.
     */
    public static class Graphics {
        // Selected preset: one of ultra_low/low/medium/high/ultra.
        public String preset = "high";
        // Resolution scale used by the ultra_low preset.
        public double ultraLowScale = 0.5;
        /**
         * Applies together with ultraLowScale, so it is read only when the ultra_low preset is
         * selected.
         */
        public boolean ultraLowNoShaders = true;
        // Option values captured before the first preset was applied.
        public Map<String, String> backup = new LinkedHashMap<>();
        // Option values Galaxy last wrote.
        public Map<String, String> applied = new LinkedHashMap<>();
    }
}
