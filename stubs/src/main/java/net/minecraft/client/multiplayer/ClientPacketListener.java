// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * The client's end of the game connection: the players listed on the server, the commands it
 * offers, and what the client sends (chat, commands, packets), kept in order.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final CommandDispatcher<SharedSuggestionProvider> commands = new CommandDispatcher<>();
    private final List<String> sentCommands = new ArrayList<>();
    private final List<String> sentChat = new ArrayList<>();

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
        connection.m_129505_(this);
    }

    public Connection m_104910_() {
        return connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void addPlayer(GameProfile profile) {
        playerInfoMap.put(profile.getId(), new PlayerInfo(profile));
    }

    public Collection<PlayerInfo> m_105142_() {
        return playerInfoMap.values();
    }

    @Nullable
    public PlayerInfo m_104949_(UUID id) {
        return playerInfoMap.get(id);
    }

    @Nullable
    public PlayerInfo m_104938_(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.m_105312_().getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    public CommandDispatcher<SharedSuggestionProvider> m_105146_() {
        return commands;
    }

    public FeatureFlagSet m_247016_() {
        return FeatureFlagSet.m_246902_();
    }

    /** send: a serverbound packet, to the server's end of the local player's connection */
    public void m_104955_(Packet<?> packet) {
        // Handed to the local server player's connection, not this one, and dropped when there is
        // none; the game sends over this listener's connection.
        net.minecraft.server.level.ServerPlayer local = net.minecraftforge.network.NetworkHooks.getLocalServerPlayer();
        if (local != null && local.f_8906_ != null) local.f_8906_.f_9742_.m_129512_(packet);
    }

    /** sendCommand: the command goes to the server; the local server runs it with its player as the source */
    public void m_246623_(String command) {
        sentCommands.add(command);
        net.minecraft.server.level.ServerPlayer local = net.minecraftforge.network.NetworkHooks.getLocalServerPlayer();
        // Run directly on the local server, not sent as a packet; recorded even when no local
        // player runs it.
        if (local != null) local.f_8924_.m_129892_().m_230957_(local.createCommandSourceStack(), command);
    }

    public void sendChat(String message) {
        sentChat.add(message);
    }

    public List<String> sentCommands() {
        return sentCommands;
    }

    public List<String> sentChat() {
        return sentChat;
    }

    @Override
    public void handleSetTitleText(ClientboundSetTitleTextPacket packet) {
        // Applied at once on the caller's thread; the game's handlers first move the packet to the
        // client thread.
        minecraft.f_91065_.m_168714_(packet.m_179399_());
    }

    @Override
    public void handleSetSubtitleText(ClientboundSetSubtitleTextPacket packet) {
        minecraft.f_91065_.m_168711_(packet.m_179385_());
    }

    @Override
    public void handleSetActionBarText(ClientboundSetActionBarTextPacket packet) {
        minecraft.f_91065_.m_93063_(packet.m_179210_(), false);
    }

    @Override
    public void handleSetTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {
        minecraft.f_91065_.m_168684_(packet.m_179410_(), packet.m_179413_(), packet.m_179414_());
    }

    @Override
    public void handleClearTitles(ClientboundClearTitlesPacket packet) {
        minecraft.f_91065_.clearTitles(packet.m_178787_());
    }
}
