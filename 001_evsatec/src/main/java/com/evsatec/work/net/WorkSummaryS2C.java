/*
 * Carries a full snapshot of a player's job progress from server to client: currency and earnings,
 * level and xp, current and next rank, current and next perk values, titles, boosts, finished
 * contracts and unlocks. encode writes every field in one fixed order, and the buffer constructor
 * reads them back in exactly that order. Negative totals are raised to zero before writing, and
 * strings and lists pass through NetUtil with a size limit that is the same on both sides. handle
 * passes the decoded packet to WorkClient.handleSummary only on the client.
 */
package com.evsatec.work.net;

import com.evsatec.client.work.WorkClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: full job summary (state, ranks, perks, titles, boosts, contract count and unlocks). */
public class WorkSummaryS2C {
    public final long zeni;
    public final long earned;
    public final int level;
    public final int maxLevel;
    public final long xp;
    public final long xpNeed;
    public final String rankKey;
    public final int rankColor;
    public final String nextRankKey;
    public final int nextRankLevel;
    public final int nextRankColor;
    public final float discount;
    public final float sellBonus;
    public final int nextPerkLevel;
    public final float nextDiscount;
    public final float nextSellBonus;
    public final List<String> titles;
    public final String activeTitle;
    public final List<BoostView> boosts;
    public final int contractsDone;
    public final List<Unlock> unlocks;

    /** One unlock entry: level, kind, display name and icon. */
    public record Unlock(int level, String kind, String name, ResourceLocation icon) {
        /**
         * Writes level, kind, name and icon, with kind limited to 16 and name to 128; read must
         * consume the same four fields in the same order with the same limits.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(level);
            NetUtil.str(buf, kind, 16);
            NetUtil.str(buf, name, 128);
            NetUtil.id(buf, icon);
        }
        static Unlock read(FriendlyByteBuf buf) {
            return new Unlock(buf.m_130242_(), NetUtil.str(buf, 16),
                    NetUtil.str(buf, 128), NetUtil.id(buf));
        }
    }

    public WorkSummaryS2C(long zeni, long earned, int level, int maxLevel, long xp, long xpNeed,
                          String rankKey, int rankColor, String nextRankKey, int nextRankLevel, int nextRankColor,
                          float discount, float sellBonus, int nextPerkLevel, float nextDiscount, float nextSellBonus,
                          List<String> titles, String activeTitle, List<BoostView> boosts,
                          int contractsDone, List<Unlock> unlocks) {
        this.zeni = zeni; this.earned = earned; this.level = level; this.maxLevel = maxLevel;
        this.xp = xp; this.xpNeed = xpNeed; this.rankKey = rankKey; this.rankColor = rankColor;
        this.nextRankKey = nextRankKey; this.nextRankLevel = nextRankLevel; this.nextRankColor = nextRankColor;
        this.discount = discount; this.sellBonus = sellBonus; this.nextPerkLevel = nextPerkLevel;
        this.nextDiscount = nextDiscount; this.nextSellBonus = nextSellBonus;
        this.titles = titles; this.activeTitle = activeTitle; this.boosts = boosts;
        this.contractsDone = contractsDone; this.unlocks = unlocks;
    }

    /**
     * Reads fields in exactly the order encode writes them; a field added, removed or moved on one
     * side only shifts every later read and corrupts the rest of the packet.
     */
    public WorkSummaryS2C(FriendlyByteBuf buf) {
        zeni = buf.m_130258_(); earned = buf.m_130258_(); level = buf.m_130242_(); maxLevel = buf.m_130242_();
        xp = buf.m_130258_(); xpNeed = buf.m_130258_(); rankKey = NetUtil.str(buf, 128); rankColor = buf.readInt();
        nextRankKey = NetUtil.str(buf, 128); nextRankLevel = buf.m_130242_(); nextRankColor = buf.readInt();
        discount = buf.readFloat(); sellBonus = buf.readFloat(); nextPerkLevel = buf.m_130242_();
        nextDiscount = buf.readFloat(); nextSellBonus = buf.readFloat();
        titles = NetUtil.strings(buf, 64); activeTitle = NetUtil.str(buf, 128);
        // Boost and unlock lists use a limit of 16 and titles a limit of 64, matching encode, so
        // both sides agree on how much of the buffer each list takes.
        boosts = NetUtil.list(buf, 16, BoostView::read);
        contractsDone = buf.m_130242_();
        unlocks = NetUtil.list(buf, 16, Unlock::read);
    }

    public void encode(FriendlyByteBuf buf) {
        // Negative zeni, earned, xp and xpNeed are sent as 0 through Math.max, so a server value
        // of -5 reaches the client as 0; level, maxLevel and the other ints are written unchanged.
        buf.m_130103_(Math.max(0L, zeni)); buf.m_130103_(Math.max(0L, earned));
        buf.m_130130_(level); buf.m_130130_(maxLevel);
        buf.m_130103_(Math.max(0L, xp)); buf.m_130103_(Math.max(0L, xpNeed));
        NetUtil.str(buf, rankKey, 128); buf.writeInt(rankColor);
        NetUtil.str(buf, nextRankKey, 128); buf.m_130130_(nextRankLevel); buf.writeInt(nextRankColor);
        buf.writeFloat(discount); buf.writeFloat(sellBonus); buf.m_130130_(nextPerkLevel);
        buf.writeFloat(nextDiscount); buf.writeFloat(nextSellBonus);
        NetUtil.strings(buf, titles, 64); NetUtil.str(buf, activeTitle, 128);
        NetUtil.list(buf, boosts, 16, (b, v) -> v.write(b));
        // contractsDone is raised to at least 0 the same way, so a negative count arrives as 0.
        buf.m_130130_(Math.max(0, contractsDone));
        NetUtil.list(buf, unlocks, 16, (b, u) -> u.write(b));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier runs only on the physical client, so a dedicated server never
        // touches WorkClient; the packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WorkClient.handleSummary(this));
        ctx.get().setPacketHandled(true);
    }
}
