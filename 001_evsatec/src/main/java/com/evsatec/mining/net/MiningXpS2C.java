/*
 * Carries a mining experience update from server to client. The constructor fills it on the
 * server, and encode writes its eight fields in a fixed order. The buffer constructor reads them
 * back in that same order on the client, and handle passes the result to MiningClient.handleXp.
 * Field order and the 128 string limit must change in encode and the reading constructor together.
 */
package com.evsatec.mining.net;

import com.evsatec.client.mining.MiningClient;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class MiningXpS2C {

    public final int gained;
    public final int level;
    public final long xp;
    public final long need;
    public final boolean levelUp;
    public final String rankKey;
    public final int rankColor;
    public final ResourceLocation icon;

    public MiningXpS2C(int gained, int level, long xp, long need, boolean levelUp,
                       String rankKey, int rankColor, ResourceLocation icon) {
        this.gained = gained;
        this.level = level;
        this.xp = xp;
        this.need = need;
        this.levelUp = levelUp;
        // A null rank key becomes the empty string, so encode never has to write null.
        this.rankKey = rankKey == null ? "" : rankKey;
        this.rankColor = rankColor;
        this.icon = icon;
    }

    public MiningXpS2C(FriendlyByteBuf buf) {
        this.gained = buf.m_130242_();
        this.level = buf.m_130242_();
        this.xp = buf.m_130258_();
        this.need = buf.m_130258_();
        this.levelUp = buf.readBoolean();
        this.rankKey = NetUtil.str(buf, 128);
        this.rankColor = buf.readInt();
        this.icon = NetUtil.id(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        // Clamping happens only on the way out, and the server-side object keeps its raw values.
        // For example, gained of -5 is sent as 0, and level 0 is sent as 1.
        buf.m_130130_(Math.max(0, gained));
        buf.m_130130_(Math.max(1, level));
        buf.m_130103_(Math.max(0L, xp));
        buf.m_130103_(Math.max(0L, need));
        buf.writeBoolean(levelUp);
        NetUtil.str(buf, rankKey, 128);
        buf.writeInt(rankColor);
        NetUtil.id(buf, icon);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The client call runs only on the client distribution, but the packet is marked handled
        // on every side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MiningClient.handleXp(this));
        ctx.get().setPacketHandled(true);
    }
}
