// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.stats;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.techniques.Techniques;
import com.dragonminez.server.util.GravityLogic;
import net.minecraft.world.entity.player.Player;

/** Everything the host keeps about one player: character, stats, pools, status, skills, quests. */
public class StatsData {
    private transient Player player;
    private final Character character = new Character();
    private final Stats stats = new Stats();
    private final Status status = new Status();
    private final Resources resources = new Resources();
    private final Skills skills = new Skills();
    private final Techniques techniques = new Techniques();
    private final PlayerQuestData playerQuestData = new PlayerQuestData();

    public StatsData(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }

    public Character getCharacter() { return character; }
    public Stats getStats() { return stats; }
    public Status getStatus() { return status; }
    public Resources getResources() { return resources; }
    public Skills getSkills() { return skills; }
    public Techniques getTechniques() { return techniques; }
    public PlayerQuestData getPlayerQuestData() { return playerQuestData; }

    /** Level grows with the trained stats: one level per six points above the starting thirty. */
    public int getLevel() {
        return Math.max(1, 1 + (stats.getTotal() - 30) / 6);
    }

    /** The multiplier of the active form and stack form (1 + 0.5 per unlock step of each). */
    public double getFormMultiplier() {
        double m = 1.0;
        FormConfig.FormData f = character.getActiveFormData();
        if (f != null && f.getUnlockOnSkillLevel() != null) m *= 1.0 + 0.5 * f.getUnlockOnSkillLevel();
        FormConfig.FormData s = character.getActiveStackFormData();
        if (s != null && s.getUnlockOnSkillLevel() != null) m *= 1.0 + 0.5 * s.getUnlockOnSkillLevel();
        return m;
    }

    /** Battle power: the stats, scaled by the power release and the active forms. */
    public double getBattlePowerExact() {
        double base = stats.getStrength() + stats.getStrikePower() + stats.getKiPower()
                + (stats.getResistance() + stats.getVitality() + stats.getEnergy()) * 0.5;
        return base * 10.0 * (resources.getPowerRelease() / 100.0) * getFormMultiplier();
    }

    public float getMaxEnergy() {
        return 100F + stats.getEnergy() * 10F;
    }

    public float getMaxStamina() {
        return 100F + stats.getVitality() * 5F;
    }

    /** The highest value one stat can reach, from the server config. */
    public int getConfiguredMaxValue() {
        Integer v = ConfigManager.getServerConfig().getGameplay().getMaxValue();
        return v == null ? 0 : v;
    }

    /** The highest total of the six stats. */
    public int getConfiguredMaxTotalStats() {
        long total = getConfiguredMaxValue() * 6L;
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /** Training points one more stat point costs at the given total of stats. */
    public int getSingleStatCost(int totalStats) {
        int max = Math.max(1, getConfiguredMaxTotalStats());
        double progress = Math.min(1.0, Math.max(0, totalStats) / (double) max);
        return 1 + (int) Math.round(progress * 99.0);
    }

    /** Damage taken after the resistance stat, for a hit of {@code damage}; capped at 75% off. */
    public double getBaseDamageReduction(double damage) {
        int max = Math.max(1, getConfiguredMaxValue());
        double share = Math.min(1.0, stats.getResistance() / (double) max);
        return damage * (1.0 - 0.75 * share);
    }

    /** Training-point multiplier from the gravity the player trains under. */
    public double getTpGravityMultiplier() {
        if (player == null) return 1.0;
        Double per = ConfigManager.getServerConfig().getGravity().getTpGravityBonusPerGravity();
        Double stop = ConfigManager.getServerConfig().getGravity().getHardStopThreshold();
        double net = GravityLogic.getTrainingBonusGravity(player);
        if (stop != null) net = Math.min(net, stop);
        return 1.0 + Math.max(0.0, net) * (per == null ? 0.0 : per);
    }

    /** The pools as they are now (ki, stamina), taken before a form change. */
    public float[] snapshotMultiplierResources() {
        return new float[]{resources.getCurrentEnergy(), resources.getCurrentStamina()};
    }

    /** Puts the pools back after a form change, within the new maxima, so the change refills nothing. */
    public void restoreMultiplierGains(Player player, float[] snapshot) {
        if (snapshot == null || snapshot.length < 2) return;
        resources.setCurrentEnergy(Math.min(snapshot[0], getMaxEnergy()));
        resources.setCurrentStamina(Math.min(snapshot[1], getMaxStamina()));
    }

    /** Copies every value from {@code other}, keeping this object and its parts. */
    public void copyFrom(StatsData other) {
        character.copyFrom(other.character);
        stats.copyFrom(other.stats);
        status.copyFrom(other.status);
        resources.copyFrom(other.resources);
        skills.copyFrom(other.skills);
        techniques.copyFrom(other.techniques);
        playerQuestData.copyFrom(other.playerQuestData);
    }
}
