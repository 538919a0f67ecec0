/*
 * Carries one team-combo event from server to client: a START or END type byte, a run id, three
 * entity ids and, for START, a tick count, a position, a direction angle, a height and two
 * colours. The field constructor builds it on the sending side. encode writes every field in a
 * fixed order, and the buffer constructor reads them back in that same order, so the two must
 * change together. handle passes the decoded message to TeamComboClient only on the client, then
 * marks the packet handled.
 */
package com.evsatec.fight;

import com.evsatec.client.TeamComboClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Broadcast of a synced team-combo event to clients. START carries the full
 * context; END only carries the run and entity ids.
 */
public class TeamComboS2C {
    /**
     * Values for type. end() always uses END, while START messages come from the full constructor.
     */
    public static final byte START = 0;
    public static final byte END = 1;

    public final byte type;
    public final int runId;
    public final int launcherId, finisherId, victimId;
    public final int ticks;
    public final double x, y, z;
    public final float dirAngle;
    public final float height;
    public final int color1, color2;

    public TeamComboS2C(byte type, int runId, int launcherId, int finisherId, int victimId,
                        int ticks, double x, double y, double z, float dirAngle,
                        float height, int color1, int color2) {
        this.type = type;
        this.runId = runId;
        this.launcherId = launcherId;
        this.finisherId = finisherId;
        this.victimId = victimId;
        this.ticks = ticks;
        this.x = x; this.y = y; this.z = z;
        this.dirAngle = dirAngle;
        this.height = height;
        this.color1 = color1;
        this.color2 = color2;
    }

    public static TeamComboS2C end(int runId, int launcherId, int finisherId, int victimId) {
        // END zeroes the tick count, position, angle, height and colours. They are still written,
        // so an END message keeps the same field layout as a START.
        return new TeamComboS2C(END, runId, launcherId, finisherId, victimId, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Reads fields in exactly the order encode writes them. Adding or reordering a field in one
     * but not the other misaligns every later read.
     */
    public TeamComboS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.runId = buf.m_130242_();
        this.launcherId = buf.m_130242_();
        this.finisherId = buf.m_130242_();
        this.victimId = buf.m_130242_();
        this.ticks = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.dirAngle = buf.readFloat();
        this.height = buf.readFloat();
        this.color1 = buf.readInt();
        this.color2 = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(runId);
        buf.m_130130_(launcherId);
        buf.m_130130_(finisherId);
        buf.m_130130_(victimId);
        buf.m_130130_(ticks);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(dirAngle);
        buf.writeFloat(height);
        buf.writeInt(color1);
        buf.writeInt(color2);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // DistExecutor runs the inner lambda only on the client, so a dedicated server never calls
        // TeamComboClient. The packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TeamComboClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
