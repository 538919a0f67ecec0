/*
 * Carries the cinematic routine protocol from server to client in one message class whose type
 * byte says which fields matter. CHOOSE offers options, counts and a victim along with a Master's
 * display strings. ROUTINE names a routine and color, or through master() the ROUTINE_MASTER
 * routine with identity strings. STAGE marks a stage with a tick count. The short constructors all
 * feed into the full one, which turns null arrays and strings into empty ones, and encode and the
 * buffer constructor share one field order and one set of string limits.
 */
package com.evsatec.fight;

import com.evsatec.client.fight.CineRoutineClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Cinematic routine protocol. The message kind is selected by {@link #type}:
 *    {@link #CHOOSE}  options/ticks + {@link Master} identity strings,
 *    {@link #ROUTINE} routine and color ({@link #ROUTINE_MASTER} carries a Master),
 *    {@link #STAGE}   a routine stage. */
public class CineRoutineS2C {
    public static final byte CHOOSE = 0;
    public static final byte ROUTINE = 1;
    public static final byte STAGE = 2;
    /**
     * A value for the routine field, not for type: master() sends type ROUTINE with routine set to
     * this.
     */
    public static final byte ROUTINE_MASTER = 100;
    // stage sub-types:
    public static final byte STAGE_INTRO = 10;
    /**
     * stage() casts its int argument to a byte, so these values travel as single bytes.
     */
    public static final byte STAGE_FLARE = 11;

    public final byte type;
    public final int sessionId;
    public final byte[] options;
    public final int ticks;
    public final byte routine;
    public final byte stage;
    public final int value;
    public final String text;
    public final int victimId;      // CHOOSE: the target entity, else -1
    public final byte[] counts;     // CHOOSE only, else empty
    public final byte finale;       // CHOOSE/ROUTINE_MASTER, else 0
    public final byte tone;         // CHOOSE/ROUTINE_MASTER, else 0
    public final String textKey;    // CHOOSE/ROUTINE_MASTER: translate key for the name, else ""
    // --- Master identity (CHOOSE / ROUTINE_MASTER; else "") ---
    public final String masterId;
    public final String masterName;
    public final String masterKey;
    public final String icon;       // short emblem, at most 8 chars on the wire

    public CineRoutineS2C(byte type, int sessionId, byte[] options, int ticks,
                          byte routine, byte stage, int value, String text) {
        // Defaults for the fields a plain message does not use: victim -1, no counts, finale and
        // tone 0 and every identity string empty.
        this(type, sessionId, options, ticks, routine, stage, value, text,
                -1, null, (byte) 0, (byte) 0, "", "", "", "", "");
    }

    public CineRoutineS2C(byte type, int sessionId, byte[] options, int ticks,
                          byte routine, byte stage, int value, String text,
                          int victimId, byte[] counts) {
        this(type, sessionId, options, ticks, routine, stage, value, text,
                victimId, counts, (byte) 0, (byte) 0, "", "", "", "", "");
    }

    public CineRoutineS2C(byte type, int sessionId, byte[] options, int ticks,
                          byte routine, byte stage, int value, String text,
                          int victimId, byte[] counts,
                          byte finale, byte tone, String textKey,
                          String masterId, String masterName, String masterKey, String icon) {
        this.type = type;
        this.sessionId = sessionId;
        // Null arrays and strings become empty here because encode writes every field and cut
        // calls length() on each string.
        this.options = options != null ? options : new byte[0];
        this.ticks = ticks;
        this.routine = routine;
        this.stage = stage;
        this.value = value;
        this.text = text != null ? text : "";
        this.victimId = victimId;
        this.counts = counts != null ? counts : new byte[0];
        this.finale = finale;
        this.tone = tone;
        this.textKey = textKey != null ? textKey : "";
        this.masterId = masterId != null ? masterId : "";
        this.masterName = masterName != null ? masterName : "";
        this.masterKey = masterKey != null ? masterKey : "";
        this.icon = icon != null ? icon : "";
    }

    /** Server-side bundle of a Master's identity and display strings. */
    public record Master(int color, String name, String nameKey,
                         String masterId, String masterName, String masterKey, String icon,
                         byte finale, byte tone) {
        /**
         * Used by choose when no Master is given: color 0, every string empty, finale and tone 0.
         */
        public static final Master NONE = new Master(0, "", "", "", "", "", "", (byte) 0, (byte) 0);
    }

    public static CineRoutineS2C choose(int sessionId, int victimId, byte[] options, byte[] counts,
                                        int ticks, Master master) {
        Master m = master != null ? master : Master.NONE;
        // The Master's color goes into value and its plain name into text, while nameKey is
        // carried in textKey.
        return new CineRoutineS2C(CHOOSE, sessionId, options, ticks, (byte) 0, (byte) 0, m.color(), m.name(),
                victimId, counts, m.finale(), m.tone(), m.nameKey(),
                m.masterId(), m.masterName(), m.masterKey(), m.icon());
    }

    public static CineRoutineS2C routine(int sessionId, byte routine, int color) {
        return new CineRoutineS2C(ROUTINE, sessionId, null, 0, routine, (byte) 0, color, "");
    }

    /** Master routine: carries the Master's identity and display strings. */
    public static CineRoutineS2C master(int sessionId, Master master, int introTicks) {
        // Type stays ROUTINE; the ROUTINE_MASTER routine byte marks it and ticks carries
        // introTicks. Unlike choose, there is no fallback to Master.NONE here, so master must be
        // non-null.
        return new CineRoutineS2C(ROUTINE, sessionId, null, introTicks, ROUTINE_MASTER, (byte) 0,
                master.color(), master.name(), -1, null,
                master.finale(), master.tone(), master.nameKey(),
                master.masterId(), master.masterName(), master.masterKey(), master.icon());
    }

    public static CineRoutineS2C stage(int sessionId, byte routine, int stage, int ticks) {
        // stage is cast to a byte, so 10 (STAGE_INTRO) travels as 10 while 300 would wrap to 44;
        // value is 0 and text is empty.
        return new CineRoutineS2C(STAGE, sessionId, null, ticks, routine, (byte) stage, 0, "");
    }

    /**
     * Reads in exactly the order encode writes; each string call uses the same limit, 128, 64 or
     * 8, that encode cuts that string to.
     */
    public CineRoutineS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.sessionId = buf.m_130242_();
        this.options = buf.m_130101_(8);
        this.ticks = buf.m_130242_();
        this.routine = buf.readByte();
        this.stage = buf.readByte();
        this.value = buf.readInt();
        this.text = buf.m_130136_(128);
        this.victimId = buf.m_130242_();
        this.counts = buf.m_130101_(8);
        this.finale = buf.readByte();
        this.tone = buf.readByte();
        this.textKey = buf.m_130136_(128);
        this.masterId = buf.m_130136_(64);
        this.masterName = buf.m_130136_(64);
        this.masterKey = buf.m_130136_(128);
        this.icon = buf.m_130136_(8);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.type);
        buf.m_130130_(this.sessionId);
        buf.m_130087_(this.options);
        buf.m_130130_(this.ticks);
        buf.writeByte(this.routine);
        buf.writeByte(this.stage);
        buf.writeInt(this.value);
        // Each string is cut to its limit before the write, so a 10-character icon goes out as its
        // first 8 characters and no write exceeds the limit the reader uses.
        buf.m_130072_(cut(this.text, 128), 128);
        buf.m_130130_(this.victimId);
        buf.m_130087_(this.counts);
        buf.writeByte(this.finale);
        buf.writeByte(this.tone);
        buf.m_130072_(cut(this.textKey, 128), 128);
        buf.m_130072_(cut(this.masterId, 64), 64);
        buf.m_130072_(cut(this.masterName, 64), 64);
        buf.m_130072_(cut(this.masterKey, 128), 128);
        buf.m_130072_(cut(this.icon, 8), 8);
    }

    private static String cut(String s, int max) {
        // Strings at or under max come back unchanged; longer ones keep only their first max
        // characters.
        return s.length() > max ? s.substring(0, max) : s;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The client handler runs only on the client dist; the packet is marked handled either
        // way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CineRoutineClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
