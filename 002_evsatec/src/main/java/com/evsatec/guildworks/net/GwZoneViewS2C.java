/*
 * Carries a snapshot of one zone's screen from server to client: one constructor builds it from
 * values, the other decodes it from a buffer, and encode writes it. The buffer constructor and
 * encode handle the twenty-five fields in the same order, delegating the storage, yield, worker
 * and crop lists to the GwViews list helpers so each list is capped at MAX_LIST. On arrival,
 * handle passes the whole packet to GwClient.handleZone on the client.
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

public class GwZoneViewS2C {
    public final boolean open;
    public final String zoneId;
    public final byte type;
    public final BlockPos core;
    public final int level;
    public final int maxLevel;
    public final Component status;
    /**
     * Colours travel as full 32-bit ints via writeInt rather than the variable-length encoding
     * used for counts.
     */
    public final int statusColor;
    public final float productivity;
    public final int cycleSeconds;
    public final int nextCycleSeconds;
    public final long stored;
    public final long capacity;
    /**
     * Lists are held as given; encode writes at most MAX_LIST entries of each, so the client may
     * see fewer entries than the server built.
     */
    public final List<GwViews.StackLine> storage;
    public final long exportValue;
    public final List<GwViews.YieldLine> yields;
    public final List<GwViews.WorkerCard> assigned;
    public final List<GwViews.WorkerCard> available;
    public final int maxAssigned;
    public final List<GwViews.CropChoice> crops;
    public final boolean canManage;
    public final Component upgradeCost;
    public final boolean canUpgrade;
    public final Component notice;
    public final int noticeColor;

    public GwZoneViewS2C(final boolean open, final String zoneId, final byte type, final BlockPos core, final int level, final int maxLevel,
                         final Component status, final int statusColor, final float productivity, final int cycleSeconds, final int nextCycleSeconds, final long stored,
                         final long capacity, final List<GwViews.StackLine> storage, final long exportValue, final List<GwViews.YieldLine> yields,
                         final List<GwViews.WorkerCard> assigned, final List<GwViews.WorkerCard> available, final int maxAssigned, final List<GwViews.CropChoice> crops,
                         final boolean canManage, final Component upgradeCost, final boolean canUpgrade, final Component notice, final int noticeColor) {
        this.open = open;
        this.zoneId = zoneId;
        this.type = type;
        this.core = core;
        this.level = level;
        this.maxLevel = maxLevel;
        this.status = status;
        this.statusColor = statusColor;
        this.productivity = productivity;
        this.cycleSeconds = cycleSeconds;
        this.nextCycleSeconds = nextCycleSeconds;
        this.stored = stored;
        this.capacity = capacity;
        this.storage = storage;
        this.exportValue = exportValue;
        this.yields = yields;
        this.assigned = assigned;
        this.available = available;
        this.maxAssigned = maxAssigned;
        this.crops = crops;
        this.canManage = canManage;
        this.upgradeCost = upgradeCost;
        this.canUpgrade = canUpgrade;
        this.notice = notice;
        this.noticeColor = noticeColor;
    }

    /**
     * Decodes in exactly the order encode writes; adding or moving a field means changing both
     * methods together, or every later field is misread.
     */
    public GwZoneViewS2C(final FriendlyByteBuf b) {
        open = b.readBoolean();
        // zoneId is capped at 64 characters, the same limit encode uses.
        zoneId = b.m_130136_(64);
        type = b.readByte();
        core = b.m_130135_();
        level = b.m_130242_();
        maxLevel = b.m_130242_();
        status = b.m_130238_();
        statusColor = b.readInt();
        productivity = b.readFloat();
        cycleSeconds = b.m_130242_();
        nextCycleSeconds = b.m_130242_();
        stored = b.m_130258_();
        capacity = b.m_130258_();
        storage = GwViews.list(b, GwViews.StackLine::read);
        exportValue = b.m_130258_();
        yields = GwViews.list(b, GwViews.YieldLine::read);
        // Assigned workers come before available ones, and both use WorkerCard.read, so only their
        // position in the stream tells the two lists apart.
        assigned = GwViews.list(b, GwViews.WorkerCard::read);
        available = GwViews.list(b, GwViews.WorkerCard::read);
        maxAssigned = b.m_130242_();
        crops = GwViews.list(b, GwViews.CropChoice::read);
        canManage = b.readBoolean();
        upgradeCost = b.m_130238_();
        canUpgrade = b.readBoolean();
        notice = b.m_130238_();
        noticeColor = b.readInt();
    }

    public void encode(final FriendlyByteBuf b) {
        b.writeBoolean(open);
        b.m_130072_(zoneId, 64);
        b.writeByte(type);
        // core is written directly rather than through GwViews.pos, so no substitute for null is
        // applied here.
        b.m_130064_(core);
        b.m_130130_(level);
        b.m_130130_(maxLevel);
        b.m_130083_(status);
        b.writeInt(statusColor);
        b.writeFloat(productivity);
        b.m_130130_(cycleSeconds);
        b.m_130130_(nextCycleSeconds);
        b.m_130103_(stored);
        b.m_130103_(capacity);
        GwViews.list(b, storage, GwViews.StackLine::write);
        b.m_130103_(exportValue);
        GwViews.list(b, yields, GwViews.YieldLine::write);
        GwViews.list(b, assigned, GwViews.WorkerCard::write);
        GwViews.list(b, available, GwViews.WorkerCard::write);
        b.m_130130_(maxAssigned);
        GwViews.list(b, crops, GwViews.CropChoice::write);
        b.writeBoolean(canManage);
        b.m_130083_(upgradeCost);
        b.writeBoolean(canUpgrade);
        b.m_130083_(notice);
        b.writeInt(noticeColor);
    }

    /**
     * The nested lambda keeps GwClient from being referenced unless running on the client dist;
     * the packet is marked handled on either side.
     */
    public void handle(final Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GwClient.handleZone(this));
        context.get().setPacketHandled(true);
    }
}
