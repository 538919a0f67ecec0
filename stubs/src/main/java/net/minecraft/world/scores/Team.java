// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Component;

public abstract class Team {
    public abstract String m_5758_();

    public abstract MutableComponent m_6870_(Component name);

    public abstract ChatFormatting m_7414_();

    public abstract Collection<String> m_6809_();

    public abstract Visibility m_7470_();

    public abstract boolean m_6259_();

    /**
     * Unlike the game's, these constants carry no serialized name or id.
     */
    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }

    public boolean m_83536_(Team other) { return other != null && this == other; }
}
