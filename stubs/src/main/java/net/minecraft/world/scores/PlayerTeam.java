// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.m_237119_();
    private Component playerSuffix = Component.m_237119_();
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.m_237113_(name);
    }

    public String m_5758_() { return name; }

    public ChatFormatting m_7414_() { return color; }

    public Collection<String> m_6809_() { return players; }

    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private boolean seeFriendlyInvisibles = true;

    public Visibility m_7470_() { return nameTagVisibility; }

    public boolean m_6259_() { return seeFriendlyInvisibles; }

    /**
     * Prefix, suffix and colour never change here, so this returns the bare name unstyled; in the
     * game, teams can set them.
     */
    public MutableComponent m_6870_(Component name) {
        MutableComponent out = Component.m_237119_().m_7220_(playerPrefix).m_7220_(name).m_7220_(playerSuffix);
        return color != ChatFormatting.RESET ? out.m_130940_(color) : out;
    }

    public static MutableComponent m_83348_(@Nullable Team team, Component name) {
        return team == null ? name.m_6881_() : team.m_6870_(name);
    }
}
