// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.util;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import net.minecraft.world.entity.player.Player;

/** Which form a player transforms into next, and going back to base. */
public final class TransformationsHelper {
    private TransformationsHelper() {
    }

    /**
     * The form after the active one in the active group (or the first of the selected group when
     * untransformed), if the player's skill level in that group unlocks it; otherwise null.
     */
    public static FormConfig.FormData getNextAvailableForm(StatsData data) {
        Character c = data.getCharacter();
        String group = c.hasActiveForm() ? c.getActiveFormGroup() : c.getSelectedFormGroup();
        FormConfig g = ConfigManager.getFormGroup(c.getRaceName(), group);
        if (g == null) return null;
        return unlocked(data, group, g.getNextForm(c.hasActiveForm() ? c.getActiveForm() : null));
    }

    /** The same for the stack forms: the next one in the active (or selected) stack group. */
    public static FormConfig.FormData getNextAvailableStackForm(StatsData data) {
        Character c = data.getCharacter();
        String group = c.hasActiveStackForm() ? c.getActiveStackFormGroup() : c.getSelectedStackFormGroup();
        FormConfig g = ConfigManager.getStackFormGroup(group);
        if (g == null) return null;
        return unlocked(data, group, g.getNextForm(c.hasActiveStackForm() ? c.getActiveStackForm() : null));
    }

    private static FormConfig.FormData unlocked(StatsData data, String group, FormConfig.FormData next) {
        if (next == null) return null;
        int need = next.getUnlockOnSkillLevel() == null ? 1 : next.getUnlockOnSkillLevel();
        return data.getSkills().getSkillLevel(group) >= need ? next : null;
    }

    /** Takes the regular form off; the pools keep their values within the base maxima. */
    public static void revertToBaseForm(Player player, StatsData data) {
        float[] pools = data.snapshotMultiplierResources();
        data.getCharacter().clearActiveForm();
        data.restoreMultiplierGains(player, pools);
    }
}
