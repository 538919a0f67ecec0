/*
 * Carries the start and end of a melee combo cinematic to clients. A START message holds the
 * script, theme, color, length, anchor, heading, display strings and a seed. end() builds an END
 * message that keeps only the run, attacker and victim ids. encode and the buffer constructor move
 * the fields in one fixed order, strings are cut to the same limits on both sides, and handle
 * passes the message to ComboCinemaClient on the client only.
 */
package com.evsatec.fight;

import com.evsatec.client.ComboCinemaClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: type START opens a melee combo cinematic, type END closes it.
 * Handled by ComboCinemaClient.
 */
public class ComboCinemaS2C {
    public static final byte START = 0;
    public static final byte END   = 1;

    public final byte type;
    /**
     * end() takes the same three ids, so an END message can name the run it closes.
     */
    public final int runId, attackerId, victimId;
    public final byte script;
    public final byte theme;
    public final int color;
    public final int ticks;         // total scene length
    public final double x, y, z;    // anchor point
    public final float dirAngle;    // heading angle
    public final String nameKey;    // translate key for the name
    public final String name;       // plain name
    public final String masterName;
    public final String masterKey;
    public final long seed;         // 0 for END

    public ComboCinemaS2C(byte type, int runId, int attackerId, int victimId,
                          byte script, byte theme, int color,
                          int ticks, double x, double y, double z, float dirAngle,
                          String nameKey, String name, String masterName, String masterKey,
                          long seed) {
        this.type = type;
        this.runId = runId;
        this.attackerId = attackerId;
        this.victimId = victimId;
        this.script = script;
        this.theme = theme;
        this.color = color;
        this.ticks = ticks;
        this.x = x; this.y = y; this.z = z;
        this.dirAngle = dirAngle;
        // Null strings become empty so that cut and the writes in encode never see null.
        this.nameKey = nameKey != null ? nameKey : "";
        this.name = name != null ? name : "";
        this.masterName = masterName != null ? masterName : "";
        this.masterKey = masterKey != null ? masterKey : "";
        this.seed = seed;
    }

    public static ComboCinemaS2C end(int runId, int attackerId, int victimId) {
        // Every field besides the three ids is zero or empty, yet all are still written, so the
        // decoder needs no type check and reads an END exactly like a START.
        return new ComboCinemaS2C(END, runId, attackerId, victimId, (byte) 0, (byte) 0, 0, 0,
                0.0, 0.0, 0.0, 0.0f, "", "", "", "", 0L);
    }

    /**
     * The field order here must match encode exactly; strings are read with the limits encode cuts
     * to, 128 for the keys and name and 64 for masterName.
     */
    public ComboCinemaS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.runId = buf.m_130242_();
        this.attackerId = buf.m_130242_();
        this.victimId = buf.m_130242_();
        this.script = buf.readByte();
        this.theme = buf.readByte();
        this.color = buf.readInt();
        this.ticks = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.dirAngle = buf.readFloat();
        this.nameKey = buf.m_130136_(128);
        this.name = buf.m_130136_(128);
        this.masterName = buf.m_130136_(64);
        this.masterKey = buf.m_130136_(128);
        this.seed = buf.readLong();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.type);
        buf.m_130130_(this.runId);
        buf.m_130130_(this.attackerId);
        buf.m_130130_(this.victimId);
        buf.writeByte(this.script);
        buf.writeByte(this.theme);
        buf.writeInt(this.color);
        buf.m_130130_(this.ticks);
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        buf.writeFloat(this.dirAngle);
        // cut keeps each string within its limit; for example a 70-character masterName goes out
        // as its first 64 characters.
        buf.m_130072_(cut(this.nameKey, 128), 128);
        buf.m_130072_(cut(this.name, 128), 128);
        buf.m_130072_(cut(this.masterName, 64), 64);
        buf.m_130072_(cut(this.masterKey, 128), 128);
        buf.writeLong(this.seed);
    }

    private static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // On a dedicated server the lambda never runs; the packet is still marked handled.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ComboCinemaClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
