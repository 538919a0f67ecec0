/*
 * Holds one player's view of a heist event and moves it from server to client. encode writes the
 * id and active flag and stops there when the event is inactive, so an ended snapshot carries only
 * those two fields. The buffer constructor mirrors every step, including the known-flag gates on
 * the ping, drop and zone blocks, so a field added on one side must be added at the same spot on
 * the other. handle forwards the decoded snapshot to HeistClient.onState on the client only.
 */
package com.evsatec.heist;

import com.evsatec.client.heist.HeistClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Per-player snapshot of the heist state. */
public class HeistStateS2C {

    /**
     * Phase and role constants reuse the values 0 to 2, and each set is sent in its own byte
     * field.
     */
    public static final byte SEARCH = 0, CARRIED = 1, DROPPED = 2;
    public static final byte NONE = 0, HUNTER = 1, CARRIER = 2;

    /**
     * These defaults are what the client keeps for any field that an inactive snapshot or an
     * unknown block does not carry.
     */
    public String id = "";
    public boolean active;
    public String theme = "core";
    public byte phase = SEARCH;
    public byte role = NONE;
    public int secondsLeft = -1; // whole seconds; -1 = no deadline
    public Component sourceName = Component.m_237119_();
    public Component destName = Component.m_237119_();

    // Carrier.
    public int carrierEntity = -1;
    public String carrierName = "";
    public String carrierDim = "";

    // Last known ping, dropped artifact and zone; each block is only sent when known.
    public boolean pingKnown;
    public String pingDim = "";
    public int pingX, pingY, pingZ;
    public int pingAge;
    public Component pingWhere = Component.m_237119_();
    public boolean dropKnown;
    public String dropDim = "";
    public double dropX, dropY, dropZ;
    public boolean zoneKnown;
    public String zoneDim = "";
    public int zoneX, zoneY, zoneZ;
    public int zoneRadius;

    public int huntersNear;

    // Delivery progress, clamped to 0..1 on the wire.
    public float deliver;

    // -1 when idle.
    public int claimLeft = -1;

    // Presentation tuning sent by the server.
    public int markerDistance = 192;
    public int beamEvery = 6;

    public HeistStateS2C() {}

    /** Snapshot marking the event with this id as inactive. */
    public static HeistStateS2C ended(String id) {
        // Only id and active are set, and every other field keeps its default, which encode never
        // writes because active is false.
        HeistStateS2C s = new HeistStateS2C();
        s.id = id == null ? "" : id;
        s.active = false;
        return s;
    }

    public HeistStateS2C(FriendlyByteBuf buf) {
        // The string limits here (64, 32, 128) match the ones encode cuts to, so a value the
        // server shortened still fits on read.
        this.id = buf.m_130136_(64);
        this.active = buf.readBoolean();
        if (!this.active) {
            return;
        }
        this.theme = buf.m_130136_(32);
        this.phase = buf.readByte();
        this.role = buf.readByte();
        this.secondsLeft = buf.m_130242_();
        this.sourceName = buf.m_130238_();
        this.destName = buf.m_130238_();
        this.carrierEntity = buf.readInt();
        this.carrierName = buf.m_130136_(32);
        this.carrierDim = buf.m_130136_(128);
        this.pingKnown = buf.readBoolean();
        if (pingKnown) {
            this.pingDim = buf.m_130136_(128);
            this.pingX = buf.readInt();
            this.pingY = buf.readInt();
            this.pingZ = buf.readInt();
            this.pingAge = buf.m_130242_();
            this.pingWhere = buf.m_130238_();
        }
        this.dropKnown = buf.readBoolean();
        if (dropKnown) {
            this.dropDim = buf.m_130136_(128);
            this.dropX = buf.readDouble();
            this.dropY = buf.readDouble();
            this.dropZ = buf.readDouble();
        }
        this.zoneKnown = buf.readBoolean();
        if (zoneKnown) {
            this.zoneDim = buf.m_130136_(128);
            this.zoneX = buf.readInt();
            this.zoneY = buf.readInt();
            this.zoneZ = buf.readInt();
            this.zoneRadius = buf.m_130242_();
        }
        this.huntersNear = buf.m_130242_();
        this.deliver = buf.readFloat();
        // Undoes the +1 shift from encode: a received 0 becomes -1 (idle), and a received 6
        // becomes 5.
        this.claimLeft = buf.m_130242_() - 1;
        this.markerDistance = buf.m_130242_();
        this.beamEvery = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(cut(id, 64), 64);
        buf.writeBoolean(active);
        if (!active) {
            return;
        }
        buf.m_130072_(cut(theme, 32), 32);
        buf.writeByte(phase);
        buf.writeByte(role);
        // Any deadline below -1 is sent as -1, the no-deadline value.
        buf.m_130130_(Math.max(-1, secondsLeft));
        buf.m_130083_(sourceName);
        buf.m_130083_(destName);
        buf.writeInt(carrierEntity);
        buf.m_130072_(cut(carrierName, 32), 32);
        buf.m_130072_(cut(carrierDim, 128), 128);
        buf.writeBoolean(pingKnown);
        if (pingKnown) {
            buf.m_130072_(cut(pingDim, 128), 128);
            buf.writeInt(pingX);
            buf.writeInt(pingY);
            buf.writeInt(pingZ);
            buf.m_130130_(Math.max(0, pingAge));
            buf.m_130083_(pingWhere);
        }
        buf.writeBoolean(dropKnown);
        if (dropKnown) {
            buf.m_130072_(cut(dropDim, 128), 128);
            buf.writeDouble(dropX);
            buf.writeDouble(dropY);
            buf.writeDouble(dropZ);
        }
        buf.writeBoolean(zoneKnown);
        if (zoneKnown) {
            buf.m_130072_(cut(zoneDim, 128), 128);
            buf.writeInt(zoneX);
            buf.writeInt(zoneY);
            buf.writeInt(zoneZ);
            buf.m_130130_(Math.max(0, zoneRadius));
        }
        buf.m_130130_(Math.max(0, huntersNear));
        // Progress is clamped into 0..1, and NaN or infinity becomes 0; for example, 1.4 is sent
        // as 1 and -0.2 as 0.
        buf.writeFloat(Float.isFinite(deliver) ? Math.max(0f, Math.min(1f, deliver)) : 0f);
        // Shifted by one so -1 is sent as 0.
        buf.m_130130_(Math.max(-1, claimLeft) + 1);
        buf.m_130130_(Math.max(0, markerDistance));
        // beamEvery is raised to at least 1, while markerDistance, huntersNear, zoneRadius and
        // pingAge are raised to at least 0 before sending.
        buf.m_130130_(Math.max(1, beamEvery));
    }

    /**
     * Null becomes an empty string, and a longer string keeps only its first max characters; for
     * example, a 40-character carrier name is cut to 32 before encode writes it with the same
     * limit.
     */
    private static String cut(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max) : s;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HeistClient.onState(this));
        context.get().setPacketHandled(true);
    }
}
