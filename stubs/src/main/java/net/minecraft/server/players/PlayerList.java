// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on a server, by join order and by UUID. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> byUuid = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Adds a joined player (and puts it in its level). */
    public void add(ServerPlayer player) {
        players.add(player);
        byUuid.put(player.m_20148_(), player);
        if (player.m_9236_() != null && player.m_9236_().m_6815_(player.m_19879_()) != player) player.m_9236_().m_7967_(player);
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    /** getPlayer(uuid) */
    public ServerPlayer m_11259_(UUID id) {
        return byUuid.get(id);
    }

    /** getPlayerByName */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** op: the player becomes an operator (level 4, as the single player owner with cheats on) */
    public void op(GameProfile profile) {
        ops.put(profile.getId(), 4);
    }

    /** deop */
    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    /** The player's operator level (0 when not an operator). */
    public int opLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }
}
