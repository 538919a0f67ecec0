/*
 * Holds the client-side settings as public mutable fields with built-in defaults, with related
 * options grouped into nested static classes (fight targets, scoreboard, chat skin, translator,
 * title menu, limbs). GalaxyConfig.loadClient fills an instance from client.json, replaces null
 * groups and null strings with these same defaults, clamps several numbers, and publishes it as
 * the shared client instance. GalaxyConfig.saveClient writes that published instance back, so
 * changes made to its fields persist only after a save.
 */
package com.evsatec.config;

import java.util.ArrayList;
import java.util.List;

public class ClientConfig {

    public boolean hudEnabled = true;

    public boolean hideDmzHud = true;

    public int hudX = 6;

    public int hudY = 6;

    public float hudScale = 1.0f;

    public boolean showPortrait = true;

    public float portraitZoom = 1.0f;

    public float portraitOffsetY = 0.0f;

    public float portraitYaw = -20.0f;

    public boolean showName = true;

    public boolean showLevel = true;

    public boolean showBattlePower = true;

    public boolean showForm = true;

    public boolean showNumbers = true;

    /**
     * Stored as '#'-prefixed hex text; loadClient does not touch these four, so callers get
     * exactly what was read from the file.
     */
    public String hpColorHigh = "#3CE06A";
    public String hpColorMid = "#F2C94C";
    public String hpColorLow = "#EB5757";
    public String staminaColor = "#F2994A";

    public boolean enemyHud = true;
    public int enemyHudOffsetX = 6;
    public int enemyHudY = 6;

    public boolean uiAuraParticles = true;
    public boolean uiScreenFlash = true;
    public boolean uiFovPulse = true;
    public boolean uiPopups = true;
    public boolean uiHeartbeat = true;

    public boolean comboHud = true;

    public boolean clashCameraShake = true;
    public boolean chargedAttack = true;
    public int chargeHoldDelayTicks = 6;
    public boolean chargeMeter = true;
    public boolean chargeCameraShake = true;
    public boolean transformFx = true;
    public boolean transformCameraShake = true;
    public boolean formSignatureFx = true;
    public boolean formAuraParticles = true;
    public boolean vipAuras = true;
    public boolean setAuras = true;
    public boolean formRevealCinematic = true;
    public boolean epicRevealCinematic = true;
    public boolean comboCinemaCamera = true;
    public boolean comboCinemaVictimCamera = true;
    /**
     * Together with the next field this drives a one-shot migration in loadClient: while
     * auraStyleMigrated is false, a null style or "galaxy" (case-insensitive, trimmed) becomes
     * "dmz", the flag is set true and the file is saved, so later edits back to "galaxy" are kept.
     */
    public String auraStyle = "dmz";
    public boolean auraStyleMigrated = false;

    public float auraIntensity = 1.0f;

    public boolean auraTrail = false;

    public boolean tournamentCinematicCam = true;
    public boolean tournamentZones = true;
    public boolean sparkingKey = true;

    public boolean sparkingFx = true;
    public boolean overchargeFx = true;
    public boolean hairShading = true;
    public float hairShadingStrength = 1.0f;
    public boolean stunStars = true;

    public boolean stunWobble = true;

    public boolean cinematicCamera = true;

    public boolean cinematicBackgroundFx = true;

    public boolean flightPose = true;

    public boolean livelyLimbs = true;

    public boolean npcRagdoll = true;

    public boolean finalBlowCamera = true;

    public boolean teamComboCamera = true;

    public boolean beamClashFx = true;

    public boolean vanishKey = true;
    public boolean grabKey = true;

    public boolean enduranceThirdPerson = true;
    public boolean enduranceCameraShake = true;
    public boolean beamClashHud = true;

    public boolean riftVisuals = true;

    public boolean craterFx = true;

    public boolean kiBarrier = true;

    public boolean comboEntryFx = true;

    public boolean combo3dFx = true;

    public boolean comboCameraRoll = true;

    public boolean comboImpactFrames = true;

    /**
     * On load a non-finite value becomes 1.0 and the result is clamped to 0.2..1.0; for example
     * 1.5 becomes 1.0 and 0.05 becomes 0.2.
     */
    public float impactFrameStrength = 1.0f;

    public boolean impactFramesGentle = false;

    /**
     * loadClient replaces this group with a fresh default instance when the file leaves it null,
     * and does the same for board, chatSkin, translator, titleMenu and limbs.
     */
    public Fight fight = new Fight();
    public static class Fight {
        public boolean vsPlayers = true;
        public boolean vsNpcs = true;
        public boolean vsMobs = true;
        public boolean hinted = false;
    }

    public Board board = new Board();
    public static class Board {
        /**
         * On load a non-finite x or y falls back to these defaults, and a scale that is non-finite
         * or at most zero becomes 1.0; finite x and y are not range-checked.
         */
        public float x = 1.0f;
        public float y = 0.50f;
        public float scale = 1.0f;
        public boolean minimized = false;
        public boolean hidden = false;

        public boolean restyleVanilla = true;

        public boolean vanillaScores = true;
    }

    public boolean galaxyTab = true;

    public ChatSkin chatSkin = new ChatSkin();
    public static class ChatSkin {
        public boolean enabled = true;
        public boolean heads = true;
        public boolean timestamps = true;
        public boolean animations = true;

        public String background = "#0C0C16";
        public String playerAccent = "#FFB84D";
        public String systemAccent = "#6E6E88";

        public boolean inputFrame = true;

        public String inputAccent = "#FFB84D";
    }

    /**
     * Every String field here is reset to its declared default when it loads as null, so readers
     * of a loaded config need not null-check them.
     */
    public Translator translator = new Translator();
    public static class Translator {

        public boolean asked = false;

        public boolean enabled = true;

        public String targetLanguage = "";

        /**
         * A null list loads as an empty list, and null entries are removed from a non-null one.
         */
        public List<String> onlyFrom = new ArrayList<>();

        public boolean chat = true;
        public boolean system = true;
        public boolean titles = true;
        public boolean holograms = true;
        public boolean items = true;
        public boolean signs = true;

        public boolean modTexts = true;

        public boolean voice = false;
        public boolean showMarker = true;

        public String provider = "google";

        public String deeplKey = "";

        public String libreUrl = "https://libretranslate.com";

        public String libreKey = "";

        /**
         * Clamped to 0..10000 on load, so 15000 becomes 10000 and -5 becomes 0.
         */
        public int chatWaitMs = 2500;

        public String voiceProvider = "groq";

        public String voiceUrl = "";

        public String voiceKey = "";

        public String voiceModel = "";

        public boolean voiceSubtitles = true;

        public boolean voiceInChat = true;

        /**
         * Clamped to 0..32767 on load; for example 40000 becomes 32767.
         */
        public int voiceThreshold = 500;
    }

    public TitleMenu titleMenu = new TitleMenu();

    public static class TitleMenu {
        public boolean enabled = true;
        public boolean intro = true;
        public boolean travelAnimation = true;

        /**
         * A null or blank name is replaced by this default on load; serverAddress only gets its
         * null replaced with the default.
         */
        public String serverName = "Dragon Ball Galaxy";

        public String serverAddress = "";

        public boolean allowSingleplayer = false;

        public boolean followPcLanguage = true;

        public boolean setGameLanguage = true;

        public boolean pcLanguageApplied = false;

        /**
         * While false, loadClient sets it true, forces translator.enabled to true and saves, so
         * that override happens once and a later manual disable sticks.
         */
        public boolean translatorDefaultApplied = false;

        /**
         * A null list from the file loads as an empty list; the entries themselves are not
         * checked.
         */
        public List<String> replaceScreens = new ArrayList<>();
    }

    public boolean kickKey = true;

    public boolean serverDownloads = true;

    public int maxCacheMb = 1024;

    public boolean styleCamera = true;

    public boolean styleFxOthers = true;

    public float styleDensity = 1.0f;

    public Limbs limbs = new Limbs();
    public static class Limbs {

        /**
         * Reset to "full" when the file leaves it null; other values pass through unchanged.
         */
        public String mode = "full";

        public boolean autoHide = true;

        public int x = -1;
        public int y = -1;

        /**
         * A non-finite value or one at most zero loads as 1.0.
         */
        public float scale = 1.0f;

        public boolean showEnemy = true;

        public boolean modelEffects = true;

        public boolean cameraSway = true;

        public boolean aimKey = true;
    }
}
