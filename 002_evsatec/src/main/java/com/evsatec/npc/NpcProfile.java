/*
 * Holds one NPC's settings as public mutable fields serialized with Gson, with the tint field
 * passing through TintAdapter and nested static classes grouping skills, phases, boss bar, rage
 * and rewards. Values read from JSON may be null, negative or out of range, so normalize() fills
 * nulls, clamps numbers and strips null list entries in place. copyAs clones a profile by a JSON
 * round trip through JsonIO.GSON, sets the new id and normalizes the clone.
 */
package com.evsatec.npc;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile for Galaxy NPCs: model, stats, AI and presentation settings.
 */
public class NpcProfile {

    /** No-op tint (multiply by white). */
    public static final int NO_TINT = 0xFFFFFF;

    public String id = "";
    public String name = "Guerrero";
    public String nameKey = "";

    // --- Model ---
    /** Model id and texture used to render the NPC. */
    public String model = "saga_goku";
    public String texture = "saga_goku_early";
    public float scale = 1.0f;
    /** Hitbox override in blocks; 0 keeps the default size. */
    public float hitboxWidth = 0f;
    /**
     * normalize turns NaN, infinite or negative sizes into 0.
     */
    public float hitboxHeight = 0f;
    /** RGB color multiplied over the texture at render time (0xFFFFFF = no
        change). */
    @com.google.gson.annotations.JsonAdapter(TintAdapter.class)
    public int tint = NO_TINT;

    // --- Nameplate ---
    /** Show the name tag above the head. */
    public boolean showName = true;

    // --- Stats ---
    public double health = 500;
    public double meleeDamage = 20;
    public double kiDamage = 30;

    // --- Mobility ---
    public double movementSpeed = 0.30;
    public double attackSpeed = 4.0;
    public boolean canFly = true;
    public double flySpeed = 0.40;
    /** Projectile speed. */
    public float kiBlastSpeed = 1.0f;

    // --- Brain selection ---
    public int aiTier = 2;
    public int fightingStyle = 0;

    // --- Aura ---
    public String auraColor = "#FFFFFF";
    public String auraType = "kakarot";

    // --- Presentation ---
    public int battlePower = 10_000;

    // --- Engagement ---
    public boolean hostile = true;
    public double knockbackResistance = 0.6;

    // --- Signature presentation ---
    public boolean lightning = false;
    public String lightningColor = "#FFFFFF";
    public boolean permanentAura = false;
    /** Spawn announcement. */
    public String spawnMessage = "";
    public String spawnTitle = "";
    public String spawnSubtitle = "";
    public String titleColor = "#FFD34D";

    // --- Boss bar ---
    public BossBar bossBar = new BossBar();

    // --- Rage ---
    public Rage rage = new Rage();

    // --- Defense ---
    public boolean evade = true;
    public int evadeCooldown = 120;
    public boolean wildSense = true;
    public int wildSenseCooldown = 200;
    public boolean zanzoken = false;
    public int zanzokenCooldown = 200;
    public int zanzokenTier = 0;

    // --- Tricks & style ---
    /** Dodge chance, clamped to [0..1]. */
    public double dodgeChance = 0.0;
    public int comboCooldown = 150;
    /**
     * Each profile gets its own mutable list, so normalize's removeIf works on default lists too.
     */
    public List<String> combos = new ArrayList<>(List.of("BASIC", "AIR"));
    public List<SkillEntry> skills = new ArrayList<>();

    // --- Phases ---
    public List<Phase> phases = new ArrayList<>();

    // --- Rewards ---
    public Rewards rewards = new Rewards();

    // --- Interaction ---
    public String role = "";
    public String subtitle = "";
    public List<String> clickCommands = new ArrayList<>();
    public String clickMessage = "";
    /** Cooldown between interactions, clamped to [0..3600]. */
    public int clickCooldown = 1;

    // --- Player skin ---
    /** Lowercase 40-hex-digit skin id; anything else is cleared. */
    public String skin = "";
    public String skinSource = "";
    /** Slim-armed skin model. */
    public boolean skinSlim = false;

    /**
     * Writes the tint as hex text through GalaxyColors.toHex, writing NO_TINT in place of null.
     */
    public static final class TintAdapter extends com.google.gson.TypeAdapter<Integer> {
        @Override public void write(com.google.gson.stream.JsonWriter out, Integer value) throws java.io.IOException {
            out.value(com.evsatec.util.GalaxyColors.toHex(value == null ? NO_TINT : value));
        }
        @Override public Integer read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
            // Accepts JSON null, a number or a string; any other token, such as an object, array
            // or boolean, is skipped and gives NO_TINT.
            com.google.gson.stream.JsonToken token = in.peek();
            if (token == com.google.gson.stream.JsonToken.NULL) {
                in.nextNull();
                return NO_TINT;
            }
            if (token == com.google.gson.stream.JsonToken.NUMBER) {
                try {
                    // The number is parsed as a double so decimals don't fail; a finite value is
                    // truncated to a long and masked to its low 24 bits, e.g. 16777217.9 becomes
                    // 16777217 and then 1, and -1 becomes 0xFFFFFF. NaN or infinity gives NO_TINT.
                    double v = Double.parseDouble(in.nextString());
                    return Double.isFinite(v) ? (int) ((long) v & 0xFFFFFF) : NO_TINT;
                } catch (NumberFormatException e) {
                    return NO_TINT;
                }
            }
            if (token == com.google.gson.stream.JsonToken.STRING) {
                // After trimming, one leading '#' or '0x' prefix is dropped and exactly six
                // characters must remain; '#FF8800' passes "FF8800" to parse, with NO_TINT as the
                // fallback, while '0x123' leaves three characters and gives NO_TINT at once.
                String t = in.nextString().trim();
                if (t.startsWith("#")) t = t.substring(1);
                else if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
                return t.length() == 6 ? com.evsatec.util.GalaxyColors.parse(t, NO_TINT) : NO_TINT;
            }
            in.skipValue();
            return NO_TINT;
        }
    }

    /** Replaces nulls with defaults and clamps values in place; returns this. */
    public NpcProfile normalize() {
        if (combos == null) combos = new ArrayList<>();
        // NaN must be replaced first because Math.max and Math.min pass NaN through and the clamp
        // on the next line would leave it as is.
        if (Double.isNaN(dodgeChance)) dodgeChance = 0;
        dodgeChance = Math.max(0, Math.min(1, dodgeChance));
        if (skills == null) skills = new ArrayList<>();
        if (phases == null) phases = new ArrayList<>();
        if (rewards == null) rewards = new Rewards();
        // rewards is guaranteed non-null on the line above, so its lists can be read here without
        // a null check.
        if (rewards.items == null) rewards.items = new ArrayList<>();
        if (rewards.commands == null) rewards.commands = new ArrayList<>();
        if (name == null) name = "";
        nameKey = nameKey == null ? "" : nameKey.trim();
        if (model == null || model.isBlank()) model = "saga_goku";
        if (texture == null || texture.isBlank()) texture = "saga_goku_early";
        if (!Float.isFinite(hitboxWidth) || hitboxWidth < 0) hitboxWidth = 0;
        if (!Float.isFinite(hitboxHeight) || hitboxHeight < 0) hitboxHeight = 0;
        // Keeps only the low 24 bits, e.g. a value of 0xFF00FF00 becomes 0x00FF00.
        tint &= 0xFFFFFF;
        if (auraType == null || auraType.isBlank()) auraType = "kakarot";
        if (auraColor == null) auraColor = "#FFFFFF";
        if (lightningColor == null) lightningColor = "#FFFFFF";
        if (spawnMessage == null) spawnMessage = "";
        if (spawnTitle == null) spawnTitle = "";
        if (spawnSubtitle == null) spawnSubtitle = "";
        if (titleColor == null) titleColor = "#FFD34D";
        if (bossBar == null) bossBar = new BossBar();
        if (rage == null) rage = new Rage();
        role = com.evsatec.npc.NpcRoles.clean(role);
        if (subtitle == null) subtitle = "";
        if (clickCommands == null) clickCommands = new ArrayList<>();
        // Null and blank commands are dropped rather than kept as empty entries.
        clickCommands.removeIf(c -> c == null || c.isBlank());
        if (clickMessage == null) clickMessage = "";
        // e.g. -5 becomes 0 and 5000 becomes 3600.
        clickCooldown = Math.max(0, Math.min(3600, clickCooldown));
        skin = skin == null ? "" : skin.trim().toLowerCase(java.util.Locale.ROOT);
        // Lowercasing comes first, so an upper-case 40-digit id survives; 39 digits or any other
        // character clears the skin.
        if (!skin.matches("[0-9a-f]{40}")) skin = "";
        if (skinSource == null) skinSource = "";
        // These calls come after every list above was replaced if null, so removeIf never runs on
        // a null list.
        combos.removeIf(java.util.Objects::isNull);
        skills.removeIf(java.util.Objects::isNull);
        phases.removeIf(java.util.Objects::isNull);
        rewards.items.removeIf(java.util.Objects::isNull);
        for (Phase phase : phases) {
            // Phases need no null check here because null entries were removed just above; profile
            // and special are trimmed and lowercased, and a null becomes "".
            phase.profile = phase.profile == null ? "" : phase.profile.trim().toLowerCase(java.util.Locale.ROOT);
            if (phase.message == null) phase.message = "";
            if (phase.title == null) phase.title = "";
            if (phase.subtitle == null) phase.subtitle = "";
            phase.special = phase.special == null ? "" : phase.special.trim().toLowerCase(java.util.Locale.ROOT);
        }
        return this;
    }

    /**
     * Serializing and re-parsing builds new nested objects and lists, so the copy shares none with
     * this profile; tint goes through TintAdapter both ways. Only the copy is normalized, and this
     * profile is left unchanged.
     */
    public NpcProfile copyAs(String newId) {
        NpcProfile copy = com.evsatec.util.JsonIO.GSON.fromJson(
                com.evsatec.util.JsonIO.GSON.toJson(this), NpcProfile.class);
        copy.id = newId;
        return copy.normalize();
    }

    public static class SkillEntry {
        /** Skill id, e.g. "KI_SMALL". */
        public String skill = "KI_SMALL";
        public Integer cooldown;
        public Float size;
        public String color;
        public String borderColor;
        public String outlineColor;

        public SkillEntry() {
        }

        public SkillEntry(String skill, Integer cooldown) {
            this.skill = skill;
            this.cooldown = cooldown;
        }
    }

    public static class Phase {
        /** Health fraction at which this phase starts. */
        public float atHealth = 0.5f;
        public String profile = "";
        public float heal = 1.0f;
        public String message = "";
        public String title = "";
        public String subtitle = "";
        public int lightningStrikes = 0;
        public String special = "";
    }

    public static class BossBar {
        public boolean enabled = false;
        public String color = "RED";
        public String style = "PROGRESS";
        public boolean darkenScreen = false;
    }

    public static class Rage {
        public boolean enabled = false;
        public int intervalSeconds = 20;
        public float bonusPerStack = 0.10f;
        public int maxStacks = 5;
        public String message = "";
    }

    public static class Rewards {
        public int tp = 0;
        public double points = 0;
        public List<String> commands = new ArrayList<>();
        public List<ItemDrop> items = new ArrayList<>();
        public String message = "";

        /**
         * True only when there is no positive tp or points, no items, no commands and a null or
         * blank message; a negative tp counts as none. Null lists count as empty, so this works
         * before normalize has run.
         */
        public boolean isEmpty() {
            return tp <= 0 && points <= 0
                    && (items == null || items.isEmpty())
                    && (commands == null || commands.isEmpty())
                    && (message == null || message.isBlank());
        }
    }

    public static class ItemDrop {
        public String item = "minecraft:diamond";
        public int count = 1;
        public float chance = 1.0f;
    }
}
