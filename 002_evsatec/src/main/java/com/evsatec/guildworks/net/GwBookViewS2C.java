/*
 * Sends the client a whole snapshot of the guild book screen: guild header values, the selected
 * tab, four entry lists, the countdown to new market orders and a colored notice banner. The
 * buffer constructor and `encode` must visit the fields in the same order. Each list goes through
 * `GwViews.list`, with the entry type's read or write method passed in. On the client, `handle`
 * forwards the snapshot to `GwClient.handleBook`.
 */
package com.evsatec.guildworks.net;

import com.evsatec.client.guildworks.GwClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The guild book's whole view (S2C).
 */
public class GwBookViewS2C {
    public final boolean open;
    public final boolean hasGuild;
    public final Component guildName;
    public final int guildColor;
    public final int guildLevel;
    /**
     * Unlike the int fields, the treasury is read and written with its own long-sized calls.
     */
    public final long treasury;
    public final boolean canResearch;
    public final byte tab;          // selected tab
    public final List<GwViews.Branch> branches;
    public final List<GwViews.Research> research;
    public final List<GwViews.Discovery> discoveries;
    /** Goods orders up for offer. */
    public final List<GwViews.MarketOrder> orders;
    /** Seconds until the next offer refresh. */
    public final int secondsToNewOrders;
    public final Component notice;  // status banner
    public final int noticeColor;

    /**
     * Arguments are stored exactly as given: the lists are not copied, and no null is replaced
     * here.
     */
    public GwBookViewS2C(boolean open, boolean hasGuild, Component guildName, int guildColor, int guildLevel,
                         long treasury, boolean canResearch, byte tab,
                         java.util.List<GwViews.Branch> branches,
                         java.util.List<GwViews.Research> research,
                         java.util.List<GwViews.Discovery> discoveries,
                         java.util.List<GwViews.MarketOrder> orders, int secondsToNewOrders,
                         Component notice, int noticeColor) {
        this.open = open;
        this.hasGuild = hasGuild;
        this.guildName = guildName;
        this.guildColor = guildColor;
        this.guildLevel = guildLevel;
        this.treasury = treasury;
        this.canResearch = canResearch;
        this.tab = tab;
        this.branches = branches;
        this.research = research;
        this.discoveries = discoveries;
        this.orders = orders;
        this.secondsToNewOrders = secondsToNewOrders;
        this.notice = notice;
        this.noticeColor = noticeColor;
    }

    /**
     * The read order must match `encode` field for field, including the order of the four lists.
     */
    public GwBookViewS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.hasGuild = buf.readBoolean();
        this.guildName = buf.m_130238_();
        this.guildColor = buf.readInt();
        this.guildLevel = buf.m_130242_();
        this.treasury = buf.m_130258_();
        this.canResearch = buf.readBoolean();
        this.tab = buf.readByte();
        // `GwViews.list` reads each list by applying the given reader once per entry.
        this.branches = GwViews.list(buf, GwViews.Branch::read);
        this.research = GwViews.list(buf, GwViews.Research::read);
        this.discoveries = GwViews.list(buf, GwViews.Discovery::read);
        this.orders = GwViews.list(buf, GwViews.MarketOrder::read);
        this.secondsToNewOrders = buf.m_130242_();
        this.notice = buf.m_130238_();
        this.noticeColor = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.writeBoolean(hasGuild);
        buf.m_130083_(guildName);
        buf.writeInt(guildColor);
        buf.m_130130_(guildLevel);
        buf.m_130103_(treasury);
        buf.writeBoolean(canResearch);
        buf.writeByte(tab);
        // The four lists are written in the same order the buffer constructor reads them:
        // branches, research, discoveries, orders.
        GwViews.list(buf, branches, GwViews.Branch::write);
        GwViews.list(buf, research, GwViews.Research::write);
        GwViews.list(buf, discoveries, GwViews.Discovery::write);
        GwViews.list(buf, orders, GwViews.MarketOrder::write);
        buf.m_130130_(secondsToNewOrders);
        buf.m_130083_(notice);
        buf.writeInt(noticeColor);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier runs `GwClient.handleBook` only on the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GwClient.handleBook(this));
        // The packet is marked handled on either side.
        ctx.get().setPacketHandled(true);
    }
}
