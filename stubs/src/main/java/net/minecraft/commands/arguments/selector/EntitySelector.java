// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A parsed player selector: @s, @p, or a player name. */
public class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    /** findSinglePlayer */
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found = null;
        if (text.equals("@s") || text.equals("@p")) {
            found = source.m_230896_();
            // When the source is not a player, @p takes the first listed player here, not the
            // player nearest the source as in the game.
            if (found == null && text.equals("@p") && source.m_81377_() != null && !source.m_81377_().m_6846_().m_11314_().isEmpty()) {
                found = source.m_81377_().m_6846_().m_11314_().get(0);
            }
        } else if (source.m_81377_() != null) {
            found = source.m_81377_().m_6846_().m_11255_(text);
        }
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }

    @Override
    public String toString() {
        return text;
    }
}
