/*
 * Sends the player's work status to the client: zeni, level and its maximum, xp progress, rank key
 * and color, the last gain with its reason key, a level-up flag, discount, sell bonus and up to 16
 * boosts. encode writes these in its own order, which differs from the constructor's parameter
 * order, and the buffer constructor must read them in encode's order. handle passes the packet to
 * WorkClient.handleStatus only on the client side.
 */
package com.evsatec.work.net;

import com.evsatec.client.work.WorkClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Estado del jugador: zeni, nivel, rango, bonificaciones y potenciadores. */
public class WorkStatusS2C {
    public final long zeni, gained, xp, xpNeed;
    public final int level, maxLevel, rankColor;
    public final String rankKey, reasonKey;
    public final boolean levelUp;
    public final float discount, sellBonus;
    public final List<BoostView> boosts;

    public WorkStatusS2C(long zeni, int level, int maxLevel, long xp, long xpNeed,
                         String rankKey, int rankColor, long gained, String reasonKey,
                         boolean levelUp, float discount, float sellBonus, List<BoostView> boosts) {
        this.zeni = zeni; this.level = level; this.maxLevel = maxLevel;
        this.xp = xp; this.xpNeed = xpNeed; this.rankKey = rankKey; this.rankColor = rankColor;
        this.gained = gained; this.reasonKey = reasonKey; this.levelUp = levelUp;
        this.discount = discount; this.sellBonus = sellBonus; this.boosts = boosts;
    }

    /**
     * Wire order: zeni, level, maxLevel, xp, xpNeed, rankKey, rankColor, gained, reasonKey,
     * levelUp, discount, sellBonus, boosts.
     */
    public WorkStatusS2C(FriendlyByteBuf buf) {
        zeni = buf.m_130258_(); level = buf.m_130242_(); maxLevel = buf.m_130242_();
        xp = buf.m_130258_(); xpNeed = buf.m_130258_(); rankKey = NetUtil.str(buf, NetUtil.SHORT);
        rankColor = buf.readInt(); gained = buf.readLong(); reasonKey = NetUtil.str(buf, NetUtil.SHORT);
        levelUp = buf.readBoolean(); discount = buf.readFloat(); sellBonus = buf.readFloat();
        boosts = NetUtil.list(buf, 16, BoostView::read);
    }

    public void encode(FriendlyByteBuf buf) {
        // zeni, xp and xpNeed are clamped to zero, while level and maxLevel are written as given.
        buf.m_130103_(Math.max(0, zeni)); buf.m_130130_(level); buf.m_130130_(maxLevel);
        buf.m_130103_(Math.max(0, xp)); buf.m_130103_(Math.max(0, xpNeed));
        NetUtil.str(buf, rankKey, NetUtil.SHORT); buf.writeInt(rankColor);
        // gained is written as a full long with no clamping, so a negative gained value reaches
        // the client intact; rankColor likewise keeps all 32 bits.
        buf.writeLong(gained); NetUtil.str(buf, reasonKey, NetUtil.SHORT); buf.writeBoolean(levelUp);
        buf.writeFloat(discount); buf.writeFloat(sellBonus);
        NetUtil.list(buf, boosts, 16, (b, v) -> v.write(b));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> WorkClient.handleStatus(this));
        ctx.get().setPacketHandled(true);
    }
}
