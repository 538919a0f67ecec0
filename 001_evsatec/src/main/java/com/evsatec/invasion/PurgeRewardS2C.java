/*
 * Carries the end-of-purge result from server to client. The server builds it with the field
 * constructor. encode writes every field to the buffer, and the buffer constructor reads them back
 * in exactly that order, so the write and read calls must stay paired field by field. handle then
 * passes the packet to InvasionClient.onPurgeReward, on the client only. Credit rows and reward
 * items each go over as a count followed by that many entries. Strings are cut to their limits and
 * the numeric totals are floored at zero on write.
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
 * The purge-result popup. When a purge ends the server sends the client one of these listing the
 * aftermath: header text, the per-participant contribution credits, the reward items to render as
 * slots, and the reward totals.
 */
public class PurgeRewardS2C {

    /** How a purge ended (drives the header). */
    public static final byte DESTROYED = 0;
    public static final byte STABILIZED = 1;
    /** An intervention ended. */
    public static final byte INTERVENED = 2;

    /** One contribution-credit row. */
    public record Credit(String name, int percent, int kills, boolean finalBlow) {}

    /**
     * Encode writes at most this many entries per list, and decode reads at most this many
     * whatever count arrives; for example, 50 credits become 32 rows.
     */
    private static final int MAX_ITEMS = 32;
    private static final int MAX_CREDITS = 32;

    /**
     * Holds one of the three constants above; it is sent as a single byte.
     */
    public final byte kind;
    public final String planetName;
    public final String typeKey;
    /**
     * Written with writeByte and read with readByte, so it must fit in -128..127; for example, 200
     * would come back as -56.
     */
    public final int tier;
    public final String shooter;          // who shot the planet for the final blow
    public final List<Credit> credits;
    public final List<ItemStack> items;   // the reward items fanned into slots
    //the reward totals
    public final long zeni;
    public final int workXp;
    public final long tp;
    public final int statPoints;
    public final int cores;
    public final int dailyIndex;
    public final int dailyPercent;
    public final boolean partial;
    public final boolean finalBlow;

    public PurgeRewardS2C(byte kind, String planetName, String typeKey, int tier, String shooter,
                          List<Credit> credits, List<ItemStack> items,
                          long zeni, int workXp, long tp, int statPoints, int cores,
                          int dailyIndex, int dailyPercent, boolean partial, boolean finalBlow) {
        this.kind = kind;
        this.planetName = planetName == null ? "" : planetName;
        this.typeKey = typeKey == null ? "" : typeKey;
        this.tier = tier;
        this.shooter = shooter == null ? "" : shooter;
        // Both lists are kept as passed and must be non-null, because encode calls size() on them.
        this.credits = credits;
        this.items = items;
        this.zeni = zeni;
        this.workXp = workXp;
        this.tp = tp;
        this.statPoints = statPoints;
        this.cores = cores;
        this.dailyIndex = dailyIndex;
        this.dailyPercent = dailyPercent;
        this.partial = partial;
        this.finalBlow = finalBlow;
    }

    public PurgeRewardS2C(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.planetName = buf.m_130136_(256);
        this.typeKey = buf.m_130136_(32);
        this.tier = buf.readByte();
        this.shooter = buf.m_130136_(64);
        // The count is capped before the list is allocated, so the capacity never exceeds 32.
        int n = Math.min(MAX_CREDITS, buf.m_130242_());
        this.credits = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates the arguments left to right, so name, percent, kills and the flag are
            // read in the same order encode writes them.
            credits.add(new Credit(buf.m_130136_(64), buf.m_130242_(), buf.m_130242_(), buf.readBoolean()));
        }
        n = Math.min(MAX_ITEMS, buf.m_130242_());
        this.items = new ArrayList<>(n);
        for (int i = 0; i < n; i++) items.add(buf.m_130267_());
        // zeni and tp use the long read, matching the long writes in encode; swapping in an int
        // read would misalign every later field.
        this.zeni = buf.m_130258_();
        this.workXp = buf.m_130242_();
        this.tp = buf.m_130258_();
        this.statPoints = buf.m_130242_();
        this.cores = buf.m_130242_();
        this.dailyIndex = buf.m_130242_();
        this.dailyPercent = buf.m_130242_();
        this.partial = buf.readBoolean();
        this.finalBlow = buf.readBoolean();
    }

    /** Bounded string write. */
    private static String cut(String s, int max) {
        // Keeps the string within the length limit passed to the write call; for example, a
        // 300-character planet name is sent as its first 256 characters.
        return s.length() <= max ? s : s.substring(0, max);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130072_(cut(planetName, 256), 256);
        buf.m_130072_(cut(typeKey, 32), 32);
        buf.writeByte(tier);
        buf.m_130072_(cut(shooter, 64), 64);
        // The count written must equal the number of entries that follow it, or the reader's loops
        // fall out of step.
        int n = Math.min(MAX_CREDITS, credits.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Credit c = credits.get(i);
            buf.m_130072_(cut(c.name(), 64), 64);
            // Negative values are sent as zero; for example, kills of -5 arrive as 0.
            buf.m_130130_(Math.max(0, c.percent()));
            buf.m_130130_(Math.max(0, c.kills()));
            buf.writeBoolean(c.finalBlow());
        }
        n = Math.min(MAX_ITEMS, items.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130055_(items.get(i));
        // Totals are floored at zero before writing; for example, a zeni of -100 arrives as 0.
        buf.m_130103_(Math.max(0L, zeni));
        buf.m_130130_(Math.max(0, workXp));
        buf.m_130103_(Math.max(0L, tp));
        buf.m_130130_(Math.max(0, statPoints));
        buf.m_130130_(Math.max(0, cores));
        buf.m_130130_(Math.max(0, dailyIndex));
        buf.m_130130_(Math.max(0, dailyPercent));
        buf.writeBoolean(partial);
        buf.writeBoolean(finalBlow);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        //client-only classes stay behind the Dist guard (safe on the server too — the block just
        //never runs there)
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                InvasionClient.onPurgeReward(this));
        // Marked handled on either side, even where the client block does not run.
        ctx.get().setPacketHandled(true);
    }
}
