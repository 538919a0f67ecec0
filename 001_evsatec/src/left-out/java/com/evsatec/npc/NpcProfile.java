package com.evsatec.npc;

import com.evsatec.util.GalaxyColors;
import com.evsatec.util.JsonIO;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Perfil de un NPC guerrero, leido desde JSON.
 */
public class NpcProfile {
    /**
     * Also the fallback for null, non-finite, unparseable or unknown tint values in TintAdapter.
     */
    public static final int NO_TINT = 0xFFFFFF;

    public String id = "";

    // ── Apariencia ──
    public String name = "Guerrero";
    public String nameKey = "";
    public boolean showName = true;
    public String model = "saga_goku";
    public String texture = "saga_goku_early";
    public float scale = 1.0f;
    /** hitbox propia del NPC; un valor negativo o no finito pasa a 0. */
    public float hitboxWidth = 0f;
    /**
     * The same rule as hitboxWidth applies: negative or non-finite becomes 0.
     */
    public float hitboxHeight = 0f;
    /** tinte #RRGGBB; en JSON se guarda como texto hexadecimal. */
    @JsonAdapter(NpcProfile.TintAdapter.class)
    public int tint = 0xFFFFFF;

    // ── combate ──
    public double health = 500.0;
    public double meleeDamage = 20.0;
    public double kiDamage = 30.0;
    public double movementSpeed = 0.3;
    public double attackSpeed = 4.0;
    public boolean canFly = true;
    public double flySpeed = 0.4;
    public float kiBlastSpeed = 1.0f;
    public int aiTier = 2;
    public int fightingStyle = 0;
    public String auraColor = "#FFFFFF";
    public String auraType = "kakarot";
    public int battlePower = 10000;
    public boolean hostile = true;
    public double knockbackResistance = 0.6;

    // ── presencia ──
    public boolean lightning = false;
    public String lightningColor = "#FFFFFF";
    /** Aura siempre encendida. */
    public boolean permanentAura = false;

    // ── al aparecer ──
    public String spawnMessage = "";
    public String spawnTitle = "";
    public String spawnSubtitle = "";
    /** color base del titulo y subtitulo. */
    public String titleColor = "#FFD34D";

    // ── boss bar ──
    public BossBar bossBar = new BossBar();

    public static class BossBar {
        public boolean enabled = false;
        public String color = "RED";
        public String style = "PROGRESS";
        public boolean darkenScreen = false;
    }

    // ── rage (furia) ──
    public Rage rage = new Rage();

    public static class Rage {
        public boolean enabled = false;
        /** cada cuanto sube un stack (segundos). */
        public int intervalSeconds = 20;
        /** bono por stack. */
        public float bonusPerStack = 0.1f;
        /** tope de stacks. */
        public int maxStacks = 5;
        public String message = "";
    }

    // ── habilidades defensivas ──
    public boolean evade = true;
    public int evadeCooldown = 120;
    public boolean wildSense = true;
    public int wildSenseCooldown = 200;
    public boolean zanzoken = false;
    public int zanzokenCooldown = 200;
    public int zanzokenTier = 0;
    /** probabilidad (0..1) de esquivar un golpe. */
    public double dodgeChance = 0.0;

    public int comboCooldown = 150;

    // ── arsenal y habilidades ──
    public List<String> combos = new ArrayList<>(List.of("BASIC", "AIR"));
    /**
     * Items are dropped if null by normalize.
     */
    public List<SkillEntry> skills = new ArrayList<>();
    /** Fases del combate segun la vida restante. */
    public List<Phase> phases = new ArrayList<>();
    /** Premios al vencer al NPC. */
    public Rewards rewards = new Rewards();

    // ── interaccion ──
    public String role = "";
    public String subtitle = "";
    public java.util.List<String> clickCommands = new java.util.ArrayList<>();
    public String clickMessage = "";
    public int clickCooldown = 1;
    /** hash de la skin (40 caracteres hex); cualquier otro valor se borra al normalizar. */
    public String skin = "";
    public String skinSource = "";

    public static class SkillEntry {
        public String skill = "KI_SMALL";
        /**
         * Boxed fields stay null when absent from JSON, so an unset value is distinct from zero.
         */
        public Integer cooldown;
        public Float size;
        public String color;
        public String borderColor;
        public String outlineColor;

        public SkillEntry() {}
        public SkillEntry(String skill, Integer cooldown) { this.skill = skill; this.cooldown = cooldown; }
    }

    public static class Phase {
        /** fraccion de vida que la activa (0.5 = al 50%). */
        public float atHealth = 0.5f;
        /** id de otro perfil; se guarda en minusculas. */
        public String profile = "";
        public float heal = 1.0f;
        public String message = "";
        public String title = "";
        public String subtitle = "";
        public int lightningStrikes = 0;
        /** nombre del especial de la fase; se guarda en minusculas. */
        public String special = "";
    }

    public static class Rewards {
        public int tp = 0;
        public java.util.List<ItemDrop> items = new java.util.ArrayList<>();
        public java.util.List<String> commands = new java.util.ArrayList<>();
        public String message = "";

        /**
         * A negative tp also counts as no tp. Null lists and a null message count as empty.
         */
        public boolean isEmpty() {
            return tp <= 0 && (items == null || items.isEmpty())
                    && (commands == null || commands.isEmpty())
                    && (message == null || message.isBlank());
        }
    }

    public static class ItemDrop {
        public String item = "minecraft:diamond";
        public int count = 1;
        /** probabilidad de soltarlo (1 = siempre). */
        public float chance = 1.0f;
    }

    // ── adaptador: los colores se guardan como "#RRGGBB" legible por humanos ──

    /** Serializa el tint como "#RRGGBB" y, al leer, acepta ese formato o un numero. */
    public static final class TintAdapter extends TypeAdapter<Integer> {
        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            // A null tint is written as white.
            out.value(GalaxyColors.toHex(value == null ? 0xFFFFFF : value));
        }

        @Override
        public Integer read(JsonReader in) throws IOException {
            // Accepts null, a number or a string. Any other token is skipped and yields white.
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                return 0xFFFFFF;
            }
            if (token == JsonToken.NUMBER) {
                try {
                    // Parsed from text as a double, so 16777215.0 works. The value is truncated to
                    // long and only the low 24 bits are kept; for example 0x1FF0000 becomes
                    // 0xFF0000. NaN and infinity give white.
                    double value = Double.parseDouble(in.nextString());
                    return Double.isFinite(value) ? ((int) (long) value) & 0xFFFFFF : 0xFFFFFF;
                } catch (NumberFormatException e) {
                    return 0xFFFFFF;
                }
            }
            if (token == JsonToken.STRING) {
                // Leading and trailing spaces are removed first. Then "#", "0x" or "0X" is
                // stripped.
                String text = in.nextString().trim();
                if (text.startsWith("#")) {
                    text = text.substring(1);
                } else if (text.startsWith("0x") || text.startsWith("0X")) {
                    text = text.substring(2);
                }
                // Only exactly six digits are parsed, so "#FFF" becomes white. Parse is given
                // white as its fallback.
                return text.length() == 6 ? GalaxyColors.parse(text, 0xFFFFFF) : 0xFFFFFF;
            }
            in.skipValue();
            return 0xFFFFFF;
        }
    }

    /** Completa y acota campos: un JSON a medio escribir nunca deja al NPC sin datos validos. */
    public NpcProfile normalize() {
        // Explicit JSON nulls override the field defaults, so every reference field is restored
        // here before use.
        if (combos == null) combos = new ArrayList<>();
        // Math.max and Math.min return NaN for a NaN argument, so NaN must be replaced before
        // clamping.
        if (Double.isNaN(dodgeChance)) dodgeChance = 0;
        dodgeChance = Math.max(0, Math.min(1, dodgeChance));
        if (skills == null) skills = new ArrayList<>();
        if (phases == null) phases = new ArrayList<>();
        if (rewards == null) rewards = new Rewards();
        if (rewards.items == null) rewards.items = new ArrayList<>();
        if (rewards.commands == null) rewards.commands = new ArrayList<>();
        if (name == null) name = "";
        nameKey = nameKey == null ? "" : nameKey.trim();
        if (model == null || model.isBlank()) model = "saga_goku";
        if (texture == null || texture.isBlank()) texture = "saga_goku_early";
        if (!Float.isFinite(hitboxWidth) || hitboxWidth < 0f) hitboxWidth = 0f;
        if (!Float.isFinite(hitboxHeight) || hitboxHeight < 0f) hitboxHeight = 0f;
        // Drops any bits above 0xRRGGBB, including a value set directly in code rather than
        // through TintAdapter.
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
        // Role cleanup is delegated to NpcRoles.clean.
        role = NpcRoles.clean(role);
        if (subtitle == null) subtitle = "";
        if (clickCommands == null) clickCommands = new java.util.ArrayList<>();
        clickCommands.removeIf(c -> c == null || c.isBlank());
        if (clickMessage == null) clickMessage = "";
        // For example, 5000 becomes 3600 and -3 becomes 0.
        clickCooldown = Math.max(0, Math.min(3600, clickCooldown));
        // skin: solo se acepta un hash de 40 caracteres hex; cualquier otra cosa se borra
        skin = skin == null ? "" : skin.trim().toLowerCase(java.util.Locale.ROOT);
        // The match runs after trim and lower-casing, so an upper-case hash with spaces around it
        // is kept.
        if (!skin.matches("[0-9a-f]{40}")) skin = "";
        if (skinSource == null) skinSource = "";
        // Runs after the lists are made non-null. The phase loop below relies on there being no
        // null Phase.
        combos.removeIf(java.util.Objects::isNull);
        skills.removeIf(java.util.Objects::isNull);
        phases.removeIf(java.util.Objects::isNull);
        rewards.items.removeIf(java.util.Objects::isNull);
        for (Phase p : phases) {
            // The profile id is stored trimmed and lower-case.
            p.profile = p.profile == null ? "" : p.profile.trim().toLowerCase(java.util.Locale.ROOT);
            if (p.message == null) p.message = "";
            if (p.title == null) p.title = "";
            if (p.subtitle == null) p.subtitle = "";
            p.special = p.special == null ? "" : p.special.trim().toLowerCase(java.util.Locale.ROOT);
        }
        // Mutates this object in place and returns it for chaining.
        return this;
    }

    /** Copia profunda via Gson con la id indicada. */
    public NpcProfile copyAs(String newId) {
        // A Gson round trip gives a deep copy. The tint goes through TintAdapter in both
        // directions.
        NpcProfile copy = JsonIO.GSON.fromJson(JsonIO.GSON.toJson(this), NpcProfile.class);
        // The id is replaced first, then the copy is normalized.
        copy.id = newId;
        return copy.normalize();
    }
}
