// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

/** The (local) server: its levels by dimension, its players, its commands and a tick counter. */
public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer() {
    }

    /** Adds a level under its dimension key. */
    public void addLevel(ResourceKey<Level> dimension, ServerLevel level) {
        levels.put(dimension, level);
    }

    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** createCommandSourceStack: the server console, permission level 4 */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, null, null, 4, "Server");
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** One server tick: queued tasks run, each level ticks, the counter goes up. */
    public void tick() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
        for (ServerLevel level : levels.values()) level.tickTime();
        tickCount++;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }
}
