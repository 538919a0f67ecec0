package com.evsatec.net;

import com.evsatec.client.KiStopClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Ki-stop duel: a defender holds back an attacker's ki ball or beam.
 * <ul>
 * <li>type 0 starts a session: who attacks and defends, ball or beam (kind 1 = beam), size,
 * colours, origin, and the note layout (notes, lead, approach and interval in ticks, seed).</li>
 * <li>type 1 updates the bar and ki, and the server grade of one note (index, grade; -1 for
 * none).</li>
 * <li>type 2 opens the final choice for ticks; flags bit 1 allows return, bit 2 allows consume.</li>
 * <li>type 3 is the outcome (0 deflected, 1 returned, 2 consumed, 3 blast, 4 ended silently).</li>
 * </ul>
 */
public class KiStopS2C {
    public final byte type;
    public final int session;
    public final int attacker;
    public final int defender;
    public final byte kind;
    public final float size;
    public final int color;
    public final int color2;
    public final double x, y, z;
    public final float bar;
    public final float ki;
    public final int index;
    public final byte grade;
    public final int ticks;
    public final byte flags;
    public final byte outcome;
    public final int notes;
    public final int lead;
    public final int approach;
    public final int interval;
    public final long seed;

    public KiStopS2C(byte type, int session, int attacker, int defender, byte kind, float size,
                     int color, int color2, double x, double y, double z, float bar, float ki,
                     int index, byte grade, int ticks, byte flags, byte outcome,
                     int notes, int lead, int approach, int interval, long seed) {
        this.type = type;
        this.session = session;
        this.attacker = attacker;
        this.defender = defender;
        this.kind = kind;
        this.size = size;
        this.color = color;
        this.color2 = color2;
        this.x = x; this.y = y; this.z = z;
        this.bar = bar;
        this.ki = ki;
        this.index = index;
        this.grade = grade;
        this.ticks = ticks;
        this.flags = flags;
        this.outcome = outcome;
        this.notes = notes;
        this.lead = lead;
        this.approach = approach;
        this.interval = interval;
        this.seed = seed;
    }

    /**
     * Field order must stay identical to encode.
     */
    public KiStopS2C(FriendlyByteBuf b) {
        this.type = b.readByte();
        this.session = b.m_130242_();
        this.attacker = b.m_130242_();
        this.defender = b.m_130242_();
        this.kind = b.readByte();
        this.size = b.readFloat();
        this.color = b.readInt();
        this.color2 = b.readInt();
        this.x = b.readDouble();
        this.y = b.readDouble();
        this.z = b.readDouble();
        this.bar = b.readFloat();
        this.ki = b.readFloat();
        this.index = b.m_130242_();
        this.grade = b.readByte();
        this.ticks = b.m_130242_();
        this.flags = b.readByte();
        this.outcome = b.readByte();
        this.notes = b.m_130242_();
        this.lead = b.m_130242_();
        this.approach = b.m_130242_();
        this.interval = b.m_130242_();
        this.seed = b.readLong();
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(type);
        b.m_130130_(session);
        b.m_130130_(attacker);
        b.m_130130_(defender);
        b.writeByte(kind);
        b.writeFloat(size);
        b.writeInt(color);
        b.writeInt(color2);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeFloat(bar);
        b.writeFloat(ki);
        b.m_130130_(index);
        b.writeByte(grade);
        b.m_130130_(ticks);
        b.writeByte(flags);
        b.writeByte(outcome);
        b.m_130130_(notes);
        b.m_130130_(lead);
        b.m_130130_(approach);
        b.m_130130_(interval);
        b.writeLong(seed);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // KiStopClient passes every message on to KiStopFx first. Runs only on the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KiStopClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
