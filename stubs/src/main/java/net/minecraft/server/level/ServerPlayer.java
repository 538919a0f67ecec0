// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.Stat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.player.Player;

/** A player as the server sees it: its server, its connection and the level it is in. */
public class ServerPlayer extends Player {
    /** connection (null until the player has joined) */
    public ServerGamePacketListenerImpl f_8906_;
    /** server */
    public final MinecraftServer f_8924_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
    }

    private final Map<Stat<?>, Integer> stats = new HashMap<>();

    /** getPermissionLevel: the player's operator level on its server (0 when not an operator) */
    public int permissionLevel() {
        return f_8924_.m_6846_().opLevel(m_36316_());
    }

    /** createCommandSourceStack: the player running a command at its permission level */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(f_8924_, m_284548_(), this, permissionLevel(), m_36316_().getName());
    }

    /** displayClientMessage: sent to this player's client; the local client shows it (chat or above the hotbar). */
    @Override
    public void m_5661_(net.minecraft.network.chat.Component message, boolean overlay) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (this == net.minecraftforge.network.NetworkHooks.getLocalServerPlayer() && mc != null && mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(message, overlay);
        }
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return permissionLevel() >= level;
    }

    /** awardStat */
    public void m_36246_(Stat<?> stat) {
        stats.merge(stat, 1, Integer::sum);
    }

    /** The value of a stat for this player. */
    public int statValue(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }
}
