/*
 * Carries the kitchen-screen state from server to client as one immutable message: the station
 * position and tier, chef level progress, recipes, an optional cook, the order board, output
 * stacks, whether orders may be placed, and a colored notice. encode and the buffer constructor
 * mirror each other field by field, and handle passes the decoded view to the client code.
 */
package com.evsatec.guildworks.net;

import com.evsatec.client.guildworks.GwClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server → client: everything the kitchen screen needs — the recipe book and the
 * chef's level bar, the cook, the order board, the finished output, and whether
 * orders can be placed.
 */
public class GwStationViewS2C {
    public final boolean open;
    public final BlockPos pos;
    public final int tier;
    public final int chefLevel;
    public final long chefXp;
    public final long chefNeed;
    public final List<GwViews.RecipeLine> recipes;
    @Nullable
    public final GwViews.WorkerCard cook;
    public final List<GwViews.CookOrder> orders;
    public final List<GwViews.StackLine> output;
    public final boolean canOrder;
    public final Component notice;
    public final int noticeColor;

    public GwStationViewS2C(boolean open, BlockPos pos, int tier, int chefLevel, long chefXp, long chefNeed,
                            List<GwViews.RecipeLine> recipes, @Nullable GwViews.WorkerCard cook,
                            List<GwViews.CookOrder> orders, List<GwViews.StackLine> output,
                            boolean canOrder, Component notice, int noticeColor) {
        this.open = open;
        this.pos = pos;
        this.tier = tier;
        this.chefLevel = chefLevel;
        this.chefXp = chefXp;
        this.chefNeed = chefNeed;
        this.recipes = recipes;
        this.cook = cook;
        this.orders = orders;
        this.output = output;
        this.canOrder = canOrder;
        this.notice = notice;
        this.noticeColor = noticeColor;
    }

    /**
     * Reads in exactly encode's order, so changing one side without the other shifts every later
     * field.
     */
    public GwStationViewS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.pos = buf.m_130135_();
        this.tier = buf.m_130242_();
        this.chefLevel = buf.m_130242_();
        this.chefXp = buf.m_130258_();
        this.chefNeed = buf.m_130258_();
        this.recipes = GwViews.list(buf, GwViews.RecipeLine::read);
        // The cook is optional on the wire: a boolean presence flag comes first, and a WorkerCard
        // follows only when it is true, so a missing cook decodes as null rather than as an empty
        // card.
        this.cook = buf.readBoolean() ? GwViews.WorkerCard.read(buf) : null;
        this.orders = GwViews.list(buf, GwViews.CookOrder::read);
        this.output = GwViews.list(buf, GwViews.StackLine::read);
        this.canOrder = buf.readBoolean();
        this.notice = buf.m_130238_();
        this.noticeColor = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.m_130064_(pos);
        buf.m_130130_(tier);
        buf.m_130130_(chefLevel);
        buf.m_130103_(chefXp);
        buf.m_130103_(chefNeed);
        GwViews.list(buf, recipes, GwViews.RecipeLine::write);
        // The presence flag is written before the card so the reader knows whether to decode one;
        // a null cook sends only false.
        buf.writeBoolean(cook != null);
        if (cook != null) GwViews.WorkerCard.write(buf, cook);
        GwViews.list(buf, orders, GwViews.CookOrder::write);
        GwViews.list(buf, output, GwViews.StackLine::write);
        buf.writeBoolean(canOrder);
        buf.m_130083_(notice);
        buf.writeInt(noticeColor);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // As with the roster packet, the client handler is reached only on the client dist, and
        // the packet is marked handled either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GwClient.handleStation(this));
        context.get().setPacketHandled(true);
    }
}
