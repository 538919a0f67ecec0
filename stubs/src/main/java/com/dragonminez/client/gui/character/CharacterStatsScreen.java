// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.gui.character;

import com.dragonminez.common.stats.Stats;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The host's character sheet: race, forms, level, battle power, pools and stats. */
public class CharacterStatsScreen extends DMZInfoScreen {
    public CharacterStatsScreen() {
        super(Component.m_237115_("gui.dragonminez.character_stats"));
    }

    @Override
    protected List<Component> lines() {
        List<Component> out = new ArrayList<>();
        StatsData d = stats();
        if (d == null) return out;
        Character c = d.getCharacter();
        out.add(Component.m_237115_("race.dragonminez." + c.getRaceName()));
        if (c.hasActiveForm()) {
            out.add(Component.m_237113_("Form: " + c.getActiveFormGroup() + " / " + c.getActiveForm()));
        }
        if (c.hasActiveStackForm()) {
            out.add(Component.m_237113_("Stack form: " + c.getActiveStackFormGroup() + " / " + c.getActiveStackForm()));
        }
        out.add(Component.m_237113_("Level " + d.getLevel()));
        out.add(Component.m_237113_(String.format(Locale.ROOT, "BP %.0f", d.getBattlePowerExact())));
        out.add(Component.m_237113_(String.format(Locale.ROOT, "Ki %.0f / %.0f   Stamina %.0f / %.0f",
                d.getResources().getCurrentEnergy(), d.getMaxEnergy(),
                d.getResources().getCurrentStamina(), d.getMaxStamina())));
        Stats s = d.getStats();
        out.add(Component.m_237113_("STR " + s.getStrength() + "  SKP " + s.getStrikePower() + "  RES " + s.getResistance()));
        out.add(Component.m_237113_("VIT " + s.getVitality() + "  PWR " + s.getKiPower() + "  ENE " + s.getEnergy()));
        out.add(Component.m_237113_("TP " + d.getResources().getTrainingPoints()));
        return out;
    }
}
