// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.gui.character;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/**
 * Making a character: pick a race (click its line). The choice goes on the character; for the
 * local player's own character that makes the character, and the character sheet opens.
 */
public class RaceSelectionScreen extends DMZInfoScreen {
    private static final List<String> RACES = List.of("human", "saiyan", "namekian", "frostdemon", "bioandroid", "majin");
    private static final int FIRST_LINE_Y = 44;

    private final Character character;

    public RaceSelectionScreen(Character character) {
        super(Component.m_237115_("gui.dragonminez.race_selection"));
        this.character = character;
    }

    @Override
    protected List<Component> lines() {
        List<Component> out = new ArrayList<>();
        for (String race : RACES) {
            Component name = Component.m_237115_("race.dragonminez." + race);
            out.add(race.equals(character.getRaceName()) ? Component.m_237113_("> ").m_7220_(name) : name);
        }
        return out;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int row = (int) Math.floor((mouseY - FIRST_LINE_Y) / LINE_HEIGHT);
        if (row >= 0 && row < RACES.size()) {
            character.setRace(RACES.get(row));
            // The local player's own character is now made: its sheet opens.
            StatsData data = stats();
            if (data != null && data.getCharacter() == character) {
                data.getStatus().setHasCreatedCharacter(true);
                Minecraft.m_91087_().m_91152_(new CharacterStatsScreen());
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }
}
