/*
 * Holds the server's tunable settings as a tree of plain objects with public, mutable fields.
 * ServerConfig owns one instance of each section class, Combat in turn owns thirty combat
 * sections, and a few sections nest further objects or lists, such as FormReveal's EpicReveal,
 * Sparking's Limit, Tournament's TournamentMystery and NpcKillTp's list of Step rows. Every field
 * except the two in Step gets its default in its declaration, so a newly constructed ServerConfig
 * is complete with no further setup. The classes hold no logic: nothing here checks, clamps or
 * synchronizes a value, so any code that fills or reads these objects shares the same instances
 * and must keep any range rules itself.
 */
package com.evsatec.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Server-wide tunables. */
public class ServerConfig {
    /**
     * Each section object is created together with its owner, so a new ServerConfig has no null
     * section. The fields are public and not final, though, so any code holding the config can
     * swap a section for another instance or set it to null.
     */
    public UltraInstinct ultraInstinct = new UltraInstinct();
    public Npcs npcs = new Npcs();
    public Combat combat = new Combat();
    public TransformFx transformFx = new TransformFx();
    public Zenkai zenkai = new Zenkai();
    public DestructionRealm destructionRealm = new DestructionRealm();
    public GodOfDestruction godOfDestruction = new GodOfDestruction();
    public KiEndurance kiEndurance = new KiEndurance();
    public Tournament tournament = new Tournament();
    public RaceForms raceForms = new RaceForms();
    public FormReveal formReveal = new FormReveal();
    public Sparking sparking = new Sparking();
    public Overcharge overcharge = new Overcharge();
    public Sagas sagas = new Sagas();
    public Storage storage = new Storage();
    public NpcKillTp npcKillTp = new NpcKillTp();
    public PotaraFusion potaraFusion = new PotaraFusion();

    /**
     * maxGap defaults to -1.0, a negative value to which this class attaches no meaning; its
     * effect rests wholly on the code that reads it. warnSeconds is an int, so only whole numbers
     * can be set.
     */
    public static class PotaraFusion {
        public boolean enabled = true;
        public double maxGap = -1.0;
        public int warnSeconds = 4;
    }

    /**
     * bySource is built by copying Map.of into a LinkedHashMap, so later puts keep insertion
     * order. The order of the two default entries, however, is whatever order Map.of iterates in,
     * which Java leaves unspecified, so nothing should depend on spawner coming before invasion.
     * finalBySource starts empty, and both maps are mutable and accept new keys.
     */
    public static class NpcKillTp {
        public boolean enabled = true;
        public double multiplier = 0.5;
        // Per-source factors applied on top of the base multiplier.
        public Map<String, Double> bySource = new LinkedHashMap<>(Map.of(
                "spawner", 0.35,
                "invasion", 0.25));
        // Per-source factors for a final boss; GalaxyConfig's migration adds the default rows.
        public Map<String, Double> finalBySource = new LinkedHashMap<>();
        public boolean allMobs = true;
        // 0 disables the soft cap.
        public long softCapPerKill = 0L;
        public double softCapRate = 0.35;
        public boolean diminishing = false;
        public int windowMinutes = 10;
        /**
         * steps is a mutable ArrayList seeded with two rows. Their afterTp values rise from
         * 4,000,000 to 8,000,000 while their multipliers fall from 0.6 to 0.35. Nothing here sorts
         * the list, so rows added or loaded later stay in whatever order they arrive.
         */
        public List<Step> steps = new ArrayList<>(List.of(
                new Step(4_000_000L, 0.6),
                new Step(8_000_000L, 0.35)));
        public boolean notifyPlayer = true;
        /**
         * configVersion starts at 0, and nothing in this class ever raises it. NpcKillTp and
         * AirCombo are the only two sections that carry such a field.
         */
        public int configVersion = 0;

        /**
         * Step pairs afterTp, a long so that values past the int limit of 2,147,483,647 fit, with
         * a double multiplier. Neither field has an initializer, so both begin at zero.
         */
        public static class Step {
            public long afterTp;
            public double multiplier;
            /**
             * The no-arg constructor leaves afterTp at 0L and multiplier at 0.0, so any code that
             * creates a Step this way must set both fields itself. The two-argument form below is
             * the one the defaults use.
             */
            public Step() {}
            public Step(long afterTp, double multiplier) {
                this.afterTp = afterTp;
                this.multiplier = multiplier;
            }
        }
    }

    /**
     * recheckMinutes and maxPermissionErrorsPerMinute are ints, so only whole values can be
     * configured.
     */
    public static class Storage {
        public boolean checkPermissions = true;
        public int recheckMinutes = 5;
        public boolean quietPermissionErrors = true;
        public int maxPermissionErrorsPerMinute = 3;
    }

    /**
     * RaceForms pairs a boolean toggle for each form with a price list of boxed Integer values.
     * The lists differ in length: three entries for jiren, saiyanGod and frostDemonGolden, two for
     * namekianOrange and sphinxianDivine, and one for the other four. Each list is a separate
     * mutable ArrayList, so any of them can be grown or shrunk on its own.
     */
    public static class RaceForms {
        public boolean enabled = true;
        public boolean questOnlyDivine = true;
        public boolean saiyanGod = true;
        public boolean saiyanRose = true;
        public boolean namekianOrange = true;
        public boolean frostDemonGolden = true;
        public boolean humanDivine = true;
        public boolean majinSupreme = true;
        public boolean bioAndroidCellMax = true;
        public boolean sphinxianDivine = true;
        public boolean jirenRace = true;
        /**
         * jirenPrices is the only price list with positive defaults: 21,000, then 52,000, then
         * 104,000, which is exactly twice the second entry. Together the three add up to 177,000.
         */
        public List<Integer> jirenPrices = new ArrayList<>(List.of(21000, 52000, 104000));
        /**
         * This list and every price list after it default to -1 in each slot; the meaning of a
         * negative price is left to the code that reads it.
         */
        public List<Integer> saiyanGodPrices = new ArrayList<>(List.of(-1, -1, -1));
        public List<Integer> saiyanRosePrices = new ArrayList<>(List.of(-1));
        public List<Integer> namekianOrangePrices = new ArrayList<>(List.of(-1, -1));
        public List<Integer> frostDemonGoldenPrices = new ArrayList<>(List.of(-1, -1, -1));
        public List<Integer> humanDivinePrices = new ArrayList<>(List.of(-1));
        public List<Integer> majinSupremePrices = new ArrayList<>(List.of(-1));
        public List<Integer> bioAndroidCellMaxPrices = new ArrayList<>(List.of(-1));
        public List<Integer> sphinxianDivinePrices = new ArrayList<>(List.of(-1, -1));
    }

    /**
     * referencePresentation and defaultMode are free-form strings, so any text, including a
     * misspelled mode, is stored without complaint, and only the reading code decides how unknown
     * values behave. In the defaults, burstTicks (56) is less than half of durationTicks (120).
     */
    public static class FormReveal {
        public String referencePresentation = "long";
        public boolean enabled = true;
        public boolean invulnerable = true;
        public int durationTicks = 120;
        public boolean stackForms = true;
        public boolean upgrades = true;
        public int burstTicks = 56;
        public boolean poses = true;
        public boolean skipAlreadyUsed = true;
        /**
         * epic is a nested EpicReveal with its own timing pair, 640 and 520, in which burstTicks
         * again stays below durationTicks.
         */
        public EpicReveal epic = new EpicReveal();
        public boolean playerChoice = true;
        public String defaultMode = "first";
        public int alwaysCooldownSeconds = 45;
        public int alwaysOutOfCombatSeconds = 10;
    }

    public static class EpicReveal {
        public boolean enabled = true;
        /**
         * By default, forms holds lowercase identifiers with no separators. Entries are plain
         * strings, and this class does not normalize the case or spacing of entries added later.
         */
        public List<String> forms = new ArrayList<>(List.of("ultrainstinct", "godofdestruction"));
        public int durationTicks = 640;
        public int burstTicks = 520;
        public boolean everyTime = false;
        public int everyTimeCooldownSeconds = 120;
    }

    /**
     * With the defaults, kiRegenMultiplier (3.0) is above 1, while normalChargeMultiplier (0.9)
     * and slowdown (0.85) are below 1.
     */
    public static class Sparking {
        public boolean enabled = true;
        // Ki regen multiplier while sparking.
        public double kiRegenMultiplier = 3.0;
        public double normalChargeMultiplier = 0.9;
        public Limit limit = new Limit();
        public double staminaPerSecond = 0.06;
        public double slowdown = 0.85;
        public boolean breakReleaseLimit = true;
        public int releaseStepTicks = 3;
    }

    /**
     * Limit mixes tick-named fields (holdTicks 10, durationTicks 100) with a second-named cooldown
     * (40). The class does no unit conversion, so each reader must apply the unit its field name
     * implies.
     */
    public static class Limit {
        public boolean enabled = true;
        public int holdTicks = 10;
        public int durationTicks = 100;
        public double damageMultiplier = 1.15;
        public int cooldownSeconds = 40;
        public boolean pvp = true;
    }

    public static class Overcharge {
        public boolean enabled = true;
        public double sizeGrowth = 0.35;
    }

    public static class Sagas {
        public boolean enabled = true;
    }

    public static class TransformFx {
        public boolean enabled = true;
    }

    /**
     * Zenkai mixes float fields (health, heal and multiplier values) with double fields
     * (strongerFactor, barrierRadius, barrierPush). races starts as an empty mutable list.
     * cooldownSeconds 600 is twenty times durationSeconds 30.
     */
    public static class Zenkai {
        public boolean enabled = true;
        public List<String> races = new java.util.ArrayList<>();
        /**
         * 0.10f is a float literal. Widened to double it becomes 0.10000000149011612, not 0.1,
         * which matters if it is compared against a double.
         */
        public float healthThreshold = 0.10f;
        public boolean requireStrongerOpponent = true;
        public double strongerFactor = 1.0;
        public int combatWindowSeconds = 10;
        public boolean pvp = true;
        public int promptSeconds = 8;
        public int awakenTicks = 50;
        public double barrierRadius = 5.0;
        public double barrierPush = 1.3;
        public boolean forceBestForm = true;
        public boolean revertFormOnEnd = true;
        public int durationSeconds = 30;
        public float healTo = 0.5f;
        public boolean refillKi = true;
        public boolean refillStamina = true;
        public float kiRegenPerSecond = 0.03f;
        public float damageMultiplier = 1.30f;
        public float damageTakenMultiplier = 0.7f;
        public int cooldownSeconds = 600;
    }

    /**
     * radius is a double, while arenaRadius is an int and so takes only whole values. The defaults
     * 200.0 and 16 differ by a factor of 12.5.
     */
    public static class DestructionRealm {
        public boolean enabled = true;
        public double radius = 200.0;
        public int chargeSeconds = 3;
        public int waveTicks = 30;
        public int maxFightSeconds = 300;
        public int returnDelaySeconds = 6;
        public int arenaRadius = 16;
        public boolean includeCreative = false;
        public boolean rewardGodOfDestruction = true;
    }

    /**
     * KiEndurance holds paired bounds whose order depends only on their defaults: minPulseTicks 8
     * sits below pulseTicks 12, and surgeMinTicks 50 sits below surgeMaxTicks 90, a spread of 40.
     */
    public static class KiEndurance {
        public boolean enabled = true;
        public int maxRounds = 10;
        public float holdSeconds = 7.0f;
        public float holdSecondsPerRound = 0.4f;
        public double distance = 16.0;
        public int chargeTicks = 30;
        public int travelTicks = 14;
        public float basePush = 0.006f;
        public float pushPerRound = 0.0009f;
        public float perfectPush = 0.12f;
        public float goodPush = 0.07f;
        public float missPenalty = 0.025f;
        public int pulseTicks = 12;
        public int minPulseTicks = 8;
        public int surgeMinTicks = 50;
        public int surgeMaxTicks = 90;
        public int surgeWindowTicks = 18;
        public float surgeBonus = 0.06f;
        public float surgePenalty = 0.18f;
        public float staminaDrainPerSecond = 0.06f;
        public float staminaPerTap = 0.01f;
        public float exhaustedPushMultiplier = 0.45f;
        public float tpMultiplier = 1.0f;
        public float tpPerRoundBonus = 0.15f;
        public float overpowerBonus = 0.5f;
        /**
         * maxTpPerSession is a float. Floats hold every whole number up to 16,777,216 exactly, so
         * 50,000 is exact, but much larger caps would round to a nearby representable value.
         */
        public float maxTpPerSession = 50000.0f;
        public float resistanceXpPerRound = 0.06f;
        public int roundsPerResistancePoint = 5;
        public float failDamage = 0.12f;
        public double failKnockback = 0.9;
        public int cooldownSeconds = 20;
    }

    /**
     * Both skillCosts entries default to -1, and teachers starts empty. The hakai damage values
     * come in three ascending tiers, plain, Form and God: 0.18, 0.24 and 0.32 for players, and
     * 0.08, 0.12 and 0.18 for bosses, each boss tier below its player tier.
     */
    public static class GodOfDestruction {
        public boolean enabled = true;
        public boolean installForm = true;
        public List<Integer> skillCosts = new ArrayList<>(List.of(-1, -1));
        public List<String> teachers = new ArrayList<>();
        public float hakaiChance = 0.12f;
        public float hakaiDamageMultiplier = 1.6f;
        public float godChanceMultiplier = 1.5f;
        public float hakaiMeterPoints = 20.0f;
        public boolean hakaiSkill = true;
        /**
         * hakaiRequirement is a free-form string that defaults to "skill"; no set of allowed
         * values is declared here.
         */
        public String hakaiRequirement = "skill";
        public float hakaiKiCost = 0.30f;
        public float hakaiFormKiMultiplier = 0.60f;
        public int hakaiCooldownSeconds = 90;
        public int hakaiGodCooldownSeconds = 60;
        public int hakaiCastTicks = 24;
        public double hakaiRange = 24.0;
        public boolean hakaiErasesMobs = true;
        public float hakaiPlayerDamage = 0.18f;
        public float hakaiPlayerDamageForm = 0.24f;
        public float hakaiPlayerDamageGod = 0.32f;
        public float hakaiBossDamage = 0.08f;
        public float hakaiBossDamageForm = 0.12f;
        public float hakaiBossDamageGod = 0.18f;
        public float hakaiStunPoints = 40.0f;
    }

    /**
     * UltraInstinct is laid out in four blank-line-separated groups: dodge settings, autoCounter
     * settings, fields prefixed mastered, and awaken and impact flags. Its skillCosts default to
     * -1 and 80,000. Its boolean impactFrames shares a name with Combat.impactFrames, which is an
     * ImpactFrames object instead.
     */
    public static class UltraInstinct {
        public boolean enabled = true;

        public boolean installForm = true;
        public List<Integer> skillCosts = new ArrayList<>(List.of(-1, 80_000));
        public List<String> teachers = new ArrayList<>();
        public float dodgeChanceSign = 0.30f;
        public float dodgeChanceMastered = 0.50f;
        public float dodgeChancePerMastery = 0.002f;
        /**
         * maxDodgeChance 0.80 lies 0.30 above dodgeChanceMastered 0.50, a gap equal to 150 steps
         * of dodgeChancePerMastery 0.002. dodgeChanceSign 0.30 lies 250 such steps below the cap.
         */
        public float maxDodgeChance = 0.80f;
        public float dodgeKiCostPercent = 0.02f;
        public int dodgeCooldownTicks = 10;
        public double dodgeDistance = 1.6;
        public boolean dodgeProjectiles = true;
        public double masteryPerDodge = 0.05;
        public int counterWindowTicks = 40;
        public float counterDamageMultiplier = 1.30f;
        public boolean dodgeAnimations = true;
        public boolean afterimages = true;

        public boolean autoCounter = true;
        /**
         * autoCounterChanceSign defaults to 0.00f, while both mastered chance fields,
         * autoCounterChanceMastered 0.65 and masteredAutoCounterChance 1.0, are nonzero.
         */
        public float autoCounterChanceSign = 0.00f;
        public float autoCounterChanceMastered = 0.65f;
        public int autoCounterCooldownTicks = 40;
        public double autoCounterRange = 6.0;
        public int autoCounterDelayTicks = 3;
        public boolean autoCounterTeleport = true;
        public float autoCounterDamageMultiplier = 1.5f;
        public double autoCounterKnockback = 1.2;
        public double masteryPerCounter = 0.1;

        /**
         * The mastered group sets masteredDodgeChance to 1.0, above maxDodgeChance 0.80, and sets
         * dodge cooldown and ki cost to zero. Which of these overlapping limits applies is decided
         * by the reading code.
         */
        public float masteredDodgeChance = 1.0f;
        public int masteredDodgeCooldownTicks = 0;
        public float masteredDodgeKiCostPercent = 0f;
        public float masteredAutoCounterChance = 1.0f;
        public int masteredAutoCounterCooldownTicks = 15;
        public boolean deflectProjectilesMastered = true;
        public boolean destroyDeflectedKiBlasts = true;

        public boolean awakenShockwave = true;
        public double awakenShockwaveRadius = 6.0;
        public double awakenShockwavePush = 0.9;
        public boolean impactFrames = true;
    }

    /**
     * Combat holds nothing but thirty section objects, each built together with Combat itself.
     */
    public static class Combat {
        public AirCombo airCombo = new AirCombo();
        public Clash clash = new Clash();
        public ChargedAttack chargedAttack = new ChargedAttack();
        public HitPhysics hitPhysics = new HitPhysics();
        public Dizzy dizzy = new Dizzy();
        public Cinematic cinematic = new Cinematic();
        public Parry parry = new Parry();
        public BeamClash beamClash = new BeamClash();
        public Vanish vanish = new Vanish();
        public Grab grab = new Grab();
        public Escape escape = new Escape();
        public Knockdown knockdown = new Knockdown();
        public Terrain terrain = new Terrain();
        public PvpBalance pvpBalance = new PvpBalance();
        public KiPower kiPower = new KiPower();
        public KiStop kiStop = new KiStop();
        public LastStand lastStand = new LastStand();
        public Rift rift = new Rift();
        public Barrier barrier = new Barrier();
        public OptOut optOut = new OptOut();
        public PvpZones pvpZones = new PvpZones();
        public SuperDash superDash = new SuperDash();
        public ImpactFrames impactFrames = new ImpactFrames();
        public MasterMelee masterMelee = new MasterMelee();
        public KiLink kiLink = new KiLink();
        public FinalBlow finalBlow = new FinalBlow();
        public TeamCombo teamCombo = new TeamCombo();
        public EmptyHand emptyHand = new EmptyHand();
        public StaminaAdvisor staminaAdvisor = new StaminaAdvisor();
        public BossFights bossFights = new BossFights();
    }

    /**
     * Its four damage scales default to 0.60, 0.85, 0.60 and 1.0 in declaration order, and
     * normalStunFill defaults to 0.80; controlGraceTicks is an int of 50.
     */
    public static class BossFights {
        public boolean oneControl = true;
        public int controlGraceTicks = 50;
        public double brolyNormalDamage = 0.60;
        public double brolyNormalSoloDamage = 0.85;
        public double trialNormalDamage = 0.60;
        public double buuNormalDamage = 1.0;
        public double normalStunFill = 0.80;
    }

    public static class EmptyHand {
        public boolean enabled = true;
    }

    /**
     * maxShare is a fraction (0.12), and cooldownMinutes is the only minute-named field among
     * Combat's sections.
     */
    public static class StaminaAdvisor {
        public boolean enabled = true;
        public double maxShare = 0.12;
        public int cooldownMinutes = 30;
    }

    public static class MasterMelee {
        public boolean enabled = true;
        public boolean pvp = true;
        public int chainGapTicks = 30;
        public int finisherDelayTicks = 3;
        public float damageScale = 1.0f;
        public boolean notifyVictim = true;
        public boolean cinema = true;
        public boolean cinemaPvp = true;
        public int cinemaTicks = 60;
    }

    /**
     * The cost fields default to kiCostMultiplier 1.0 and kiCostFraction 0.0. cinematicExtra and
     * cinematicExclude start as empty mutable string lists, and nothing here stops the same entry
     * from appearing in both.
     */
    public static class KiLink {
        public boolean enabled = true;
        public boolean pvp = true;
        public float kiCostMultiplier = 1.0f;
        public float kiCostFraction = 0.0f;
        public float damageMultiplier = 1.25f;
        public boolean respectCooldown = true;
        public double cinematicMinFinale = 1.55;
        public List<String> cinematicExtra = new ArrayList<>();
        public List<String> cinematicExclude = new ArrayList<>();
        public boolean melee = true;
    }

    /**
     * In decimal terms, beamMaxTotal 1.4 is exactly four times beamHitShare 0.35. The PvP
     * percentages nest in the defaults: pvpMinHitPercent 0.02 is below pvpMaxHitPercent 0.25,
     * which is below pvpMaxPerTechniquePercent 0.50.
     */
    public static class KiPower {
        public boolean enabled = true;
        public float damageMultiplier = 1.6f;
        public float beamHitShare = 0.35f;
        public float beamMaxTotal = 1.4f;
        public float pvpDamageMultiplier = 1.0f;
        public float pvpFormDamping = 0.15f;
        public float pvpMaxHitPercent = 0.25f;
        public float pvpMaxPerTechniquePercent = 0.50f;
        public float pvpMinHitPercent = 0.02f;
        public double beamPush = 0.55;
        public boolean finalLaunch = true;
        public float launchMinPercent = 0.06f;
        public double launchPower = 2.4;
        public int launchDizzyTicks = 30;
    }

    /**
     * Field prefixes group KiStop's outcome settings into a consume set (consumeMinBar, consumeKi,
     * consumeHeal), a return set (returnDamageMultiplier, returnLaunchPower) and a lose set
     * (loseDamageMultiplier, loseLaunchPower).
     */
    public static class KiStop {
        public boolean enabled = true;
        public boolean vsNpcs = true;
        public boolean pvp = true;
        public float minDamagePercent = 0.08f;
        public int notes = 7;
        public int noteIntervalTicks = 14;
        public int approachTicks = 18;
        public float perfectPush = 0.14f;
        public float goodPush = 0.07f;
        public float missPenalty = 0.16f;
        public float pressure = 0.05f;
        public float kiPerNote = 0.04f;
        public float staminaPerNote = 0.03f;
        public float attackerMashPush = 0.006f;
        public int choiceTicks = 36;
        public float consumeMinBar = 0.7f;
        public float returnDamageMultiplier = 0.8f;
        public double returnLaunchPower = 2.6;
        public float consumeKi = 0.5f;
        public float consumeHeal = 0.1f;
        public float loseDamageMultiplier = 1.0f;
        public double loseLaunchPower = 2.8;
        public int cooldownSeconds = 8;
    }

    /**
     * maxPresses 24 leaves 14 presses above pressesBase 10. pressesPerHit is a float 10.0, so a
     * fractional per-hit count can be configured even though the press totals are ints.
     */
    public static class LastStand {
        public boolean enabled = true;
        public boolean vsPlayers = true;
        public boolean vsMobs = true;
        public int windowTicks = 70;
        public int pressesBase = 10;
        public float pressesPerHit = 10.0f;
        public int maxPresses = 24;
        public int extraTicksPerPress = 3;
        public float decayPressesPerSecond = 1.5f;
        public float recoverHealth = 0.15f;
        public double shockwaveRadius = 5.0;
        public double shockwavePush = 1.4;
        public int protectionTicks = 40;
        public int cooldownSeconds = 180;
    }

    /**
     * minBattlePower is a double given the int literal 1_000_000, which widens exactly. The four
     * allowIn flags all default to false, and realDimension and dmzNpcsTravel are separate
     * toggles.
     */
    public static class Rift {
        public boolean enabled = true;
        public boolean realDimension = true;
        public boolean dmzNpcsTravel = false;
        public double minBattlePower = 1_000_000;
        public boolean onFistClash = true;
        public float heavyHitChance = 0.3f;
        public int durationSeconds = 25;
        public double spectatorRadius = 24.0;
        public double maxSeparation = 64.0;
        public int arenaRadius = 12;
        public boolean finalClash = true;
        public double finalLaunchPower = 3.2;
        public int cooldownSeconds = 240;
        public boolean allowInRanked = false;
        public boolean allowInInvasions = false;
        public boolean allowInPurges = false;
        public boolean allowInDungeons = false;
    }

    /**
     * Barrier's burst values come as base-plus-per-charge pairs: burstRadius 4.5 with
     * burstRadiusPerCharge 2.5, and burstDamageMultiplier 0.8 with burstDamagePerCharge 1.0.
     */
    public static class Barrier {
        public boolean enabled = true;
        public int holdTicks = 20;
        public float formKiCost = 0.08f;
        public float kiPerSecond = 0.05f;
        public float strength = 0.6f;
        public int maxTicks = 140;
        public double burstRadius = 4.5;
        public double burstRadiusPerCharge = 2.5;
        public float burstDamageMultiplier = 0.8f;
        public float burstDamagePerCharge = 1.0f;
        public double burstPower = 1.8;
        public int burstStunTicks = 30;
        public boolean burstCrater = true;
        public int breakStunTicks = 24;
        public int afterProtectionTicks = 10;
        public int cooldownSeconds = 12;
        public boolean pvp = true;
    }

    public static class BeamClash {
        public boolean enabled = true;
        public float loserDamageMultiplier = 1.25f;
        public double loserLaunch = 2.8;
        public int loserDizzyTicks = 70;
        public boolean fixSpeed = true;
    }

    /**
     * Window lengths rise from perfectWindowTicks 8 through breakWindowTicks 12 to readWindowTicks
     * 30. The three cooldowns are 30, 8 for perfect and 12 for miss. exchangeBeats 4 times
     * exchangeBeatTicks 6 comes to 24.
     */
    public static class Vanish {
        public boolean enabled = true;
        public int perfectWindowTicks = 8;
        public int readWindowTicks = 30;
        public int breakWindowTicks = 12;
        public float perfectKiCost = 0.04f;
        public float breakKiCost = 0.1f;
        public int cooldownTicks = 30;
        public int perfectCooldownTicks = 8;
        public int missCooldownTicks = 12;
        public int attackerStunTicks = 14;
        public float meterPoints = 20.0f;
        public int counterWindowTicks = 25;
        public boolean pvp = true;
        public boolean exchange = true;
        public int exchangeWindowTicks = 10;
        public int exchangeBeats = 4;
        public int exchangeBeatTicks = 6;
        public float exchangeKiCost = 0.06f;
        public boolean exchangeEndsInClash = true;
        public float npcExchangeChance = 0.15f;
        public int exchangeCooldownTicks = 200;
    }

    /**
     * Grab carries five damage multipliers: the base 1.4, then toss 0.6, meteor 1.8, slam 0.6 and
     * knee 2.0. staminaCost is a float fraction of 0.1.
     */
    public static class Grab {
        public boolean enabled = true;
        public double range = 7.0;
        public int spinTicks = 10;
        public float damageMultiplier = 1.4f;
        public double throwPower = 2.4;
        public float staminaCost = 0.1f;
        public int cooldownTicks = 60;
        public boolean pvp = true;
        public boolean finishers = true;
        public double meteorHeight = 7.0;
        public float tossDamageMultiplier = 0.6f;
        public float meteorDamageMultiplier = 1.8f;
        public float slamDamageMultiplier = 0.6f;
        public float kneeDamageMultiplier = 2.0f;
        public float finisherMeterPoints = 35.0f;
        public boolean finisherCrater = true;
    }

    /**
     * Escape keeps parallel per-situation settings for juggle, cinematic, dizzy, grab and flight
     * in four sets: arrows, gaugeStart, duel hits and mash counts. The arrows set lists dizzy
     * before cinematic while the other three list cinematic first, so edit these fields by name
     * rather than by position. mode and breakStyle are free-form strings.
     */
    public static class Escape {
        public boolean enabled = true;
        public int juggleArrows = 5;
        public int dizzyArrows = 4;
        public int cinematicArrows = 6;
        public int grabArrows = 3;
        public int flightArrows = 3;
        public int wrongLockTicks = 6;
        public int immunityTicks = 60;
        public int attackerStunTicks = 10;
        public String mode = "duel";
        public float gaugePerHit = 20.0f;
        public float gaugePerTick = 0.5f;
        public int gaugeDecayDelayTicks = 60;
        public float gaugeDecayPerTick = 2.0f;
        public float gaugeStartJuggle = 0.0f;
        public float gaugeStartCinematic = 0.0f;
        public float gaugeStartDizzy = 25.0f;
        public float gaugeStartGrab = 40.0f;
        public float gaugeStartFlight = 50.0f;
        public int duelJuggleHits = 3;
        public int duelCinematicHits = 3;
        public int duelDizzyHits = 2;
        public int duelGrabHits = 2;
        public int duelFlightHits = 2;
        public int ringPeriodTicks = 18;
        public int cinematicRingPeriodTicks = 14;
        public int zoneTicks = 4;
        public int minZoneTicks = 3;
        public int toleranceTicks = 1;
        public float missGaugeLoss = 35.0f;
        public int duelMissLockTicks = 14;
        public float kiCostFraction = 0.1f;
        public boolean perfectPressure = true;
        public float vanishBreakGauge = 50.0f;
        public float abilityBreakerGauge = 50.0f;
        public boolean legacyClassic = true;
        public String breakStyle = "mash";
        public float gaugeHitMultiplier = 0.5f;
        public float gaugePowerExponent = 0.35f;
        public float gaugePowerMin = 0.4f;
        public float gaugePowerMax = 2.5f;
        /**
         * Default mash counts run from 8 for flight to 14 for cinematic, all below mashMaxPresses
         * 40. The gauge power range is 0.4 to 2.5, and the mash power range is 0.6 to 2.0.
         */
        public int mashJuggle = 12;
        public int mashCinematic = 14;
        public int mashDizzy = 10;
        public int mashGrab = 9;
        public int mashFlight = 8;
        public float mashPerDamage = 30.0f;
        public float mashPowerExponent = 0.3f;
        public float mashPowerMin = 0.6f;
        public float mashPowerMax = 2.0f;
        public int mashMaxPresses = 40;
        public float mashDecayPerSecond = 2.5f;
    }

    /**
     * spectators is the only flag here that is off by default; spectatorRange 24.0 is stored
     * whether or not it is on.
     */
    public static class ImpactFrames {
        public boolean enabled = true;
        public boolean cinematic = true;
        public boolean airCombos = true;
        public boolean masterMelee = true;
        public boolean spectators = false;
        public double spectatorRange = 24.0;
    }

    /**
     * slamMultiplier 3.0 is 1.875 times launchMultiplier 1.6. craterRadius is a float, while
     * maxDistance is a double.
     */
    public static class TeamCombo {
        public boolean enabled = true;
        public boolean pvp = true;
        public boolean alliesOnly = false;
        public int hitsEach = 2;
        public int windowTicks = 50;
        public double maxDistance = 7.0;
        public double launchMultiplier = 1.6;
        public double slamMultiplier = 3.0;
        public int cooldownSeconds = 20;
        public float craterRadius = 2.6f;
    }

    /**
     * minRatio 0.7 and maxRatio 1.5 form a band whose order comes only from the defaults.
     * minMaxHealth is a float of 20.0, and the three lastEnemy fields form their own group.
     */
    public static class FinalBlow {
        public boolean enabled = true;
        public boolean players = true;
        public boolean npcs = true;
        public double minRatio = 0.7;
        public double maxRatio = 1.5;
        public float minMaxHealth = 20.0f;
        public int freezeTicks = 22;
        public double launchPower = 3.2;
        public float craterRadius = 3.2f;
        public int cooldownSeconds = 8;
        public boolean onlyLastEnemy = true;
        public boolean lastEnemyKi = true;
        public double lastEnemyRange = 48.0;
    }

    /**
     * minRange 3.0 and maxRange 48.0 bound a range in the defaults. maxTicks 50 and cooldownTicks
     * 40 are ints, and npcEvadeChance is a float fraction of 0.2.
     */
    public static class SuperDash {
        public boolean enabled = true;
        public double speed = 1.1;
        public double minRange = 3.0;
        public double maxRange = 48.0;
        public int maxTicks = 50;
        public int cooldownTicks = 40;
        public float kiCost = 0.04f;
        public int stunTicks = 12;
        public int blockedRecoilStunTicks = 6;
        public boolean pvp = true;
        public float npcEvadeChance = 0.2f;
    }

    /**
     * disabledDimensions starts as an empty mutable list of strings. Nothing here normalizes the
     * entries, so matching them is up to the reading code.
     */
    public static class PvpZones {
        public List<String> disabledDimensions = new ArrayList<>();
        public boolean notify = true;
    }

    /**
     * outOfCombatSeconds 10 equals FormReveal.alwaysOutOfCombatSeconds and
     * Zenkai.combatWindowSeconds by value only; the three fields are independent, and changing one
     * does not change the others.
     */
    public static class OptOut {
        public boolean allow = true;
        public float escapeArrowsMultiplier = 0.5f;
        public int outOfCombatSeconds = 10;
    }

    /**
     * Knockdown's tick bounds run minTicks 16, baseTicks 40, maxTicks 110, and its press counts
     * run from pressesBase 6 up to maxPresses 22. ticksPerStrength 14 and pressesPerStrength 4.0
     * are the per-strength rates.
     */
    public static class Knockdown {
        public boolean enabled = true;
        public boolean players = true;
        public float minFlightStrength = 1.4f;
        public float minFallDistance = 7.0f;
        public int baseTicks = 40;
        public int ticksPerStrength = 14;
        public int maxTicks = 110;
        public int pressesBase = 6;
        public float pressesPerStrength = 4.0f;
        public int maxPresses = 22;
        public float decayPressesPerSecond = 1.0f;
        public int minTicks = 16;
        public float downDamageMultiplier = 0.6f;
        public int immunityTicks = 60;
        public boolean lockPlayers = true;
    }

    /**
     * minStrength 1.2 sits below pierceStrength 2.0. baseRadius 1.6 and maxRadius 5.0 bracket the
     * radius values, and maxBlocksPerImpact 600 and regeneratePerTick 48 are independent ints.
     */
    public static class Terrain {
        public boolean enabled = true;
        public float baseRadius = 1.6f;
        public float radiusPerStrength = 0.7f;
        public float maxRadius = 5.0f;
        public float minStrength = 1.2f;
        public float pierceStrength = 2.0f;
        public int maxPierces = 3;
        public float maxHardness = 5.0f;
        public boolean regenerate = true;
        public int regenerateSeconds = 60;
        public int regeneratePerTick = 48;
        public int maxBlocksPerImpact = 600;
    }

    /**
     * maxHitPercent 0.08 sits below heavyMaxHitPercent 0.15. These caps are separate fields from
     * KiPower's pvp percentages, which have their own defaults.
     */
    public static class PvpBalance {
        public boolean enabled = true;
        public float damageMultiplier = 0.55f;
        public float maxHitPercent = 0.08f;
        public float heavyMaxHitPercent = 0.15f;
        public float formDamping = 0.35f;
        public boolean againstNpcs = false;
        public float durability = 1.4f;
    }

    public static class Parry {
        public boolean enabled = true;
        public int stunTicks = 40;
        public float meterPoints = 40.0f;
        public int streakForDizzy = 3;
        public int streakWindowTicks = 100;
        public int counterWindowTicks = 30;
        public float counterDamageMultiplier = 1.5f;
        public boolean pvp = true;
    }

    /**
     * maxPoints is a float 100.0. The point sources pointsPerHit 12, critPoints 14,
     * chargedPointsPerLevel 16 and rushPoints 6 each lie well below it. powerMin 0.35 and powerMax
     * 2.5 bound the power values.
     */
    public static class Dizzy {
        public boolean enabled = true;
        public float maxPoints = 100.0f;
        public float pointsPerHit = 12.0f;
        public float critPoints = 14.0f;
        public float chargedPointsPerLevel = 16.0f;
        public float rushPoints = 6.0f;
        public int decayDelayTicks = 50;
        public float decayPerTick = 1.5f;
        public int dizzyTicks = 70;
        public int heavyDizzyTicks = 35;
        public int immunityTicks = 120;
        public boolean pvp = true;
        public boolean powerScaling = true;
        public float hitMultiplier = 0.6f;
        public float powerExponent = 0.35f;
        public float powerMin = 0.35f;
        public float powerMax = 2.5f;
    }

    /**
     * minWindowTicks 12 is half of windowTicks 24. chooseRoutine and chooseTicks sit beside
     * enabledRoutines, which lists the default routine ids.
     */
    public static class Cinematic {
        public boolean enabled = true;
        public boolean offerOnDizzy = true;
        public float launchChance = 0.2f;
        public int promptWindowTicks = 30;
        public int steps = 8;
        public int windowTicks = 24;
        public int minWindowTicks = 12;
        public float perfectFraction = 0.45f;
        public int beatTicks = 6;
        public float hitDamageMultiplier = 0.7f;
        public float finaleMultiplier = 2.5f;
        public float failMultiplier = 1.0f;
        public int cooldownTicks = 300;
        public boolean pvp = true;
        public boolean randomRoutes = true;
        public int finaleChargeTicks = 12;
        public double finaleSlowMotion = 0.6;
        public int finaleDizzyTicks = 140;
        public boolean routines = true;
        public boolean chooseRoutine = true;
        public int chooseTicks = 30;
        /**
         * enabledRoutines holds six lowercase ids, three of them with underscores. It is a mutable
         * ArrayList, so ids can be added or removed, and this class does not check them against
         * any list of known routines.
         */
        public List<String> enabledRoutines = new ArrayList<>(List.of("meteor", "wolf_fang", "sky_pinball",
                "point_blank", "mirage", "dragon"));
    }

    /**
     * airDrag 0.955 is a double just below 1, gravity 0.012 is a small double, and bounces is an
     * int count of 2.
     */
    public static class HitPhysics {
        public boolean enabled = true;
        public boolean pvp = true;
        public double slowMotion = 0.25;
        public double airDrag = 0.955;
        public double gravity = 0.012;
        public int maxFlightTicks = 70;
        public int landStunTicks = 35;
        public int wallStunTicks = 45;
        public int slamStunTicks = 50;
        public int flightImmunityTicks = 40;
        public boolean critReaction = true;
        public double critPush = 0.3;
        public int critStunTicks = 14;
        public int bounces = 2;
        public double bounceHeight = 0.9;
        public boolean wallBounce = true;
        public boolean npcParity = true;
    }

    /**
     * The charge thresholds ascend, level1Ticks 8, level2Ticks 20, level3Ticks 34, all under
     * maxHoldTicks 80. The four per-level lists each hold three ascending values; because they are
     * separate mutable lists, nothing keeps their lengths equal.
     */
    public static class ChargedAttack {
        public boolean enabled = true;
        public int level1Ticks = 8;
        public int level2Ticks = 20;
        public int level3Ticks = 34;
        public int maxHoldTicks = 80;
        // Per charge level (1..3).
        public List<Double> damageMultiplier = new ArrayList<>(List.of(1.6, 2.4, 3.5));
        public List<Double> knockback = new ArrayList<>(List.of(0.9, 1.7, 2.6));
        public List<Double> dashDistance = new ArrayList<>(List.of(2.5, 4.0, 6.0));
        public List<Double> staminaCost = new ArrayList<>(List.of(0.04, 0.08, 0.14));
        /**
         * guardBreakLevel, chaseFromLevel, craterLevel and superArmorLevel default to 2, 2, 3 and
         * 3, values on the same 1..3 scale as the lists above.
         */
        public int guardBreakLevel = 2;
        public int guardBreakStunTicks = 30;
        public int chaseFromLevel = 2;
        public int craterLevel = 3;
        public boolean interruptOnHit = true;
        public int superArmorLevel = 3;
        public int cooldownTicks = 20;
        public float moveSlowdown = 0.6f;
        public boolean pvp = true;
    }

    /**
     * airTimeTicks 70 plus airTimeAddTicks 20 stays under maxAirTimeTicks 200, and maxComboHits 20
     * is above both launchHit 4 and maxHitstunHits 6. configVersion starts at 0 here, as it does
     * in NpcKillTp.
     */
    public static class AirCombo {
        public boolean enabled = true;
        public int comboWindowTicks = 25;
        public int hitstunTicks = 16;
        public int maxHitstunHits = 6;
        public float groundKnockbackMultiplier = 0.15f;
        public int launchHit = 4;
        public double launchHeight = 3.0;
        public int airTimeTicks = 70;
        public int airTimeAddTicks = 20;
        public float airTimeDecay = 0.9f;
        public int maxAirTimeTicks = 200;
        public int juggleImmunityTicks = 80;
        public int maxComboHits = 20;
        public boolean finisherOnSneak = true;
        public int finisherMinHits = 3;
        public float finisherDamageMultiplier = 1.5f;
        public double finisherLaunchStrength = 2.0;
        public boolean chaseAttacker = true;
        public boolean chasePrompt = true;
        public boolean rushPrompt = true;
        public int promptWindowTicks = 24;
        public int rushEveryAirHits = 4;
        public int maxRushesPerCombo = 2;
        public int rushHits = 5;
        public int rushHitIntervalTicks = 3;
        public float rushHitDamageMultiplier = 0.6f;
        public double chaseRange = 16.0;
        public int maxChasesPerCombo = 3;
        public int configVersion = 0;
        public boolean affectPlayers = true;
        public boolean comboHud = true;
        public boolean victimReactions = true;
        public float counterDamageMultiplier = 1.3f;
    }

    /**
     * The scoring defaults give perfect 16 points and good 11. perfectTicks 8 is a third of
     * promptWindowTicks 24, and powerMin 0.6 and powerMax 1.7 bound the power values.
     */
    public static class Clash {
        public boolean enabled = true;
        public float chance = 0.25f;
        public int cooldownTicks = 300;
        public int triggerWindowTicks = 10;
        public double maxDistance = 4.0;
        public int timeLimitTicks = 160;
        public int promptWindowTicks = 24;
        public int perfectTicks = 8;
        public float pointsPerfect = 16.0f;
        public float pointsGood = 11.0f;
        public float penaltyWrong = 10.0f;
        public float penaltyTimeout = 8.0f;
        public int wrongLockoutTicks = 8;
        public float npcPressurePerTick = 0.35f;
        public float winDamageMultiplier = 2.0f;
        public float npcWinDamageMultiplier = 1.5f;
        public boolean launchOnWin = true;
        public int loserStunTicks = 15;
        public boolean pvp = true;
        public boolean invulnerableDuringClash = true;
        public boolean mashMode = true;
        public float mashPush = 5.0f;
        public float powerExponent = 0.3f;
        public float powerMin = 0.6f;
        public float powerMax = 1.7f;
        public float minPowerRatio = 0.2f;
        public boolean vanillaMobs = false;
    }

    public static class Npcs {
        public int phaseMessageRange = 64;
    }

    /**
     * Tournament rewards are ints: championTp 5000, runnerUpTp 2000, thirdTp 1000 and winTp 500,
     * with separate power-match values of 5000, 2000 and 300. balanceMode and seeding are
     * free-form strings, and maxEntrants 64 is a power of two (2^6).
     */
    public static class Tournament {
        public boolean enabled = true;
        public int levelCap = 50;
        public double levelCapExponent = 1.2;
        public float damageMultiplier = 0.7f;
        public int matchSeconds = 240;
        public int countdownSeconds = 5;
        public int breakSeconds = 8;
        public int knockoutCountSeconds = 10;
        public int maxKnockouts = 3;
        public float getUpFillPerPress = 0.07f;
        public float getUpDecayPerSecond = 0.12f;
        public float recoverHealth = 0.35f;
        public float recoverHealthPerKnockout = 0.08f;
        public double carryRange = 3.5;
        public int carrySeconds = 8;
        public double throwPower = 1.5;
        public float escapeFillPerPress = 0.08f;
        public float escapeDecayPerSecond = 0.25f;
        public double leaveDistance = 48.0;
        public boolean healFighters = true;
        public int winTp = 500;
        public int runnerUpTp = 2000;
        public int championTp = 5000;
        public List<String> championCommands = new ArrayList<>();
        public int thirdTp = 1000;
        public String balanceMode = "equalize";
        public float powerEqualization = 0.8f;
        public int maxEntrants = 64;
        public String seeding = "random";
        public boolean thirdPlaceMatch = true;
        public boolean showBracketEachRound = true;
        public int reconnectWaitSeconds = 120;
        public int maxPausesPerFighter = 1;
        public int respawnWaitSeconds = 15;
        public int outOfRingGraceSeconds = 3;
        public boolean protectStands = true;
        public boolean announcer = true;
        public boolean suddenDeath = true;
        public int suddenDeathSeconds = 30;
        public float suddenDeathMargin = 0.06f;
        public int ceremonySeconds = 15;
        public boolean sendToFallbackOnEnd = true;
        public float chargedKiBonus = 0.25f;
        public float overchargedKiBonus = 0.45f;
        public float unchargedKiMultiplier = 1.0f;
        public TournamentMystery mystery = new TournamentMystery();
        public int powerMatchSeconds = 300;
        public boolean powerKoEliminates = true;
        public double powerSpawnRadius = 0.7;
        public boolean powerTeamProtect = true;
        public int powerFocusSeconds = 8;
        public int powerWinnerTp = 5000;
        public int powerRunnerUpTp = 2000;
        public int powerEliminationTp = 300;
        public String scheduleTimeZone = "";
        public int scheduleOpenMinutesBefore = 10;
        public boolean spectatorSight = true;
    }

    /**
     * TournamentMystery repeats several Zenkai field names with its own defaults, for example
     * healthThreshold 0.25 against Zenkai's 0.10 and healTo 0.55 against 0.5. The three colour
     * fields are plain strings that nothing here parses.
     */
    public static class TournamentMystery {
        public boolean enabled = true;
        public boolean replacesZenkai = true;
        public float healthThreshold = 0.25f;
        public float minDisadvantage = 0.1f;
        public int promptSeconds = 10;
        public int durationSeconds = 40;
        public float healTo = 0.55f;
        public boolean refillKi = true;
        public float damageMultiplier = 1.2f;
        public float damageTakenMultiplier = 0.8f;
        public float kiRegenPerSecond = 0.03f;
        public String color = "8A2BFF";
        public String color2 = "D81B60";
        public String boltColor = "7FF6FF";
        public boolean forcedForm = true;
        public int forcedSeconds = 20;
        public int curseSeconds = 30;
        public float curseHealthLoss = 0.35f;
        public boolean curseDrainKi = true;
        public int curseStunTicks = 30;
        public float curseDamageDealt = 0.6f;
        public float curseDamageTaken = 1.5f;
    }
}
