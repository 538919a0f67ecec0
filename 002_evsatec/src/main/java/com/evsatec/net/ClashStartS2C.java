/*
 * Tells a client that a clash has begun and which role it plays: side A, side B or watcher. Each
 * packet carries that client's own role, meter and elapsed ticks alongside the shared clash
 * settings. encode and the buffer constructor share one field order, and handle passes the packet
 * to ClashClient.start on the client only.
 */
package com.evsatec.net;

import com.evsatec.client.ClashClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: a clash just began, with this client's own role.
 */
public class ClashStartS2C {

    /**
     * Values for role; opponentId treats any other value as watching.
     */
    public static final byte ROLE_WATCH = 0;
    public static final byte ROLE_A = 1;
    public static final byte ROLE_B = 2;

    public final int clashId;
    public final int aId;
    public final int bId;
    public final byte role;
    public final int timeLimitTicks;
    public final int promptWindowTicks;
    public final int perfectTicks;
    /**
     * The colours travel as full ints through writeInt, unlike the ids and tick counts.
     */
    public final int colorA;
    public final int colorB;
    public final boolean mash;
    /** Starting meter for this client. */
    public final float meter;
    /** Ticks already elapsed. */
    public final int elapsedTicks;

    public ClashStartS2C(int clashId, int aId, int bId, byte role, int timeLimitTicks,
                         int promptWindowTicks, int perfectTicks, int colorA, int colorB,
                         boolean mash, float meter, int elapsedTicks) {
        this.clashId = clashId;
        this.aId = aId;
        this.bId = bId;
        this.role = role;
        this.timeLimitTicks = timeLimitTicks;
        this.promptWindowTicks = promptWindowTicks;
        this.perfectTicks = perfectTicks;
        this.colorA = colorA;
        this.colorB = colorB;
        this.mash = mash;
        this.meter = meter;
        this.elapsedTicks = elapsedTicks;
    }

    /**
     * Reads in exactly the order encode writes; reordering only one side would shift every later
     * field.
     */
    public ClashStartS2C(FriendlyByteBuf buf) {
        this.clashId = buf.m_130242_();
        this.aId = buf.m_130242_();
        this.bId = buf.m_130242_();
        this.role = buf.readByte();
        this.timeLimitTicks = buf.m_130242_();
        this.promptWindowTicks = buf.m_130242_();
        this.perfectTicks = buf.m_130242_();
        this.colorA = buf.readInt();
        this.colorB = buf.readInt();
        this.mash = buf.readBoolean();
        this.meter = buf.readFloat();
        this.elapsedTicks = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(clashId);
        buf.m_130130_(aId);
        buf.m_130130_(bId);
        buf.writeByte(role);
        buf.m_130130_(timeLimitTicks);
        buf.m_130130_(promptWindowTicks);
        buf.m_130130_(perfectTicks);
        buf.writeInt(colorA);
        buf.writeInt(colorB);
        buf.writeBoolean(mash);
        buf.writeFloat(meter);
        buf.m_130130_(elapsedTicks);
    }

    /** The other side's id, or -1 when this client only watches. */
    public int opponentId() {
        // For example, with aId 7 and bId 9, ROLE_A gives 9, ROLE_B gives 7, and ROLE_WATCH gives
        // -1.
        return role == ROLE_A ? bId : role == ROLE_B ? aId : -1;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClashClient.start(this));
        context.get().setPacketHandled(true);
    }
}
