/*
 * Server-to-client summary of a finished invasion: the planet name, up to 32 item stacks, and the
 * zeni, work XP, TP, stat points, partial flag and daily values awarded. The server builds it with
 * either constructor and calls encode. The client rebuilds it through the buffer constructor,
 * which reads the same fields in the same order, and handle passes it to InvasionClient.onReward
 * on the client side.
 */
package com.evsatec.invasion;

import com.evsatec.client.invasion.InvasionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the invasion is over — the planet name, the awarded {@link ItemStack}s
 * and the other rewards.
 */
public class InvasionRewardS2C {

    /**
     * Writers send only the first 32 stacks and the reader clamps the count the same way, so a
     * reward of 40 stacks shows 32.
     */
    private static final int MAX_ITEMS = 32; // keep the packet small

    public final String planetName;
    public final List<ItemStack> items;
    /** Zeni, work XP, TP and stat points awarded. */
    public final long zeni;
    public final int workXp;
    public final long tp;
    public final int statPoints;
    /** Partial-progress flag and daily index/percent. */
    public final boolean partial;
    public final int dailyIndex;
    public final int dailyPercent;

    /**
     * Shorthand that sets dailyIndex to 0 and dailyPercent to 100.
     */
    public InvasionRewardS2C(String planetName, List<ItemStack> items,
                             long zeni, int workXp, long tp, int statPoints, boolean partial) {
        this(planetName, items, zeni, workXp, tp, statPoints, partial, 0, 100);
    }

    public InvasionRewardS2C(String planetName, List<ItemStack> items,
                             long zeni, int workXp, long tp, int statPoints, boolean partial,
                             int dailyIndex, int dailyPercent) {
        this.planetName = planetName;
        // Stored as given; encode calls size() on it, so it must not be null.
        this.items = items;
        this.zeni = zeni;
        this.workXp = workXp;
        this.tp = tp;
        this.statPoints = statPoints;
        this.partial = partial;
        this.dailyIndex = dailyIndex;
        this.dailyPercent = dailyPercent;
    }

    public InvasionRewardS2C(FriendlyByteBuf buf) {
        this.planetName = buf.m_130136_(256);
        // Clamped before sizing the list, in the same way as the writer's count.
        int count = Math.min(MAX_ITEMS, buf.m_130242_());
        this.items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) this.items.add(buf.m_130267_());
        this.zeni = buf.m_130258_();
        this.workXp = buf.m_130242_();
        this.tp = buf.m_130258_();
        this.statPoints = buf.m_130242_();
        this.partial = buf.readBoolean();
        this.dailyIndex = buf.m_130242_();
        this.dailyPercent = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(planetName, 256);
        int count = Math.min(MAX_ITEMS, items.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) buf.m_130055_(items.get(i)); // writeItem syncs the NBT
        // Negative reward and daily values are clamped and arrive as 0; a zeni of -20, for
        // example, is read back as 0.
        buf.m_130103_(Math.max(0L, zeni));
        buf.m_130130_(Math.max(0, workXp));
        buf.m_130103_(Math.max(0L, tp));
        buf.m_130130_(Math.max(0, statPoints));
        buf.writeBoolean(partial);
        buf.m_130130_(Math.max(0, dailyIndex));
        buf.m_130130_(Math.max(0, dailyPercent));
    }

    /**
     * Runs the client call only on a client distribution and marks the packet handled on either
     * side.
     */
    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> InvasionClient.onReward(this));
        ctxSupplier.get().setPacketHandled(true);
    }
}
