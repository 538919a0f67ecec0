// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Who runs a command: server, level, entity, permission level and name. Feedback goes to the entity or the log. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger("Commands");

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permissionLevel, String textName) {
        this(server, level, entity, permissionLevel, textName, false);
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permissionLevel, String textName,
            boolean silent) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.silent = silent;
    }

    /** withPermission */
    public CommandSourceStack m_81325_(int level) {
        return new CommandSourceStack(server, this.level, entity, level, textName, silent);
    }

    /** withSuppressedOutput */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(server, level, entity, permissionLevel, textName, true);
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getPlayer: null when no player runs it */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here; when it is true, the game also sends the message to
        // operators.
        if (!silent) send(message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        // The failure is sent unstyled here, whereas the game colours failure messages red.
        if (!silent) send(message);
    }

    /** sendSystemMessage */
    public void m_243053_(Component message) {
        if (!silent) send(message);
    }

    private void send(Component message) {
        if (entity instanceof Player p) p.m_213846_(message);
        else LOGGER.info("[{}] {}", textName, message.getString());
    }
}
