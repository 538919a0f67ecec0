/*
 * Carries one rupture overlay update as a flat record of primitives: type picks the verb, source
 * one of the SRC_* origins, and flags holds a bit set of F_* values. Three constructors chain into
 * the fullest one, defaulting aux and lap to 0. encode writes the fields in exactly the order the
 * buffer constructor reads them: sessionId and lap go through m_130130_ and m_130242_, and every
 * other field is one byte. The client hands each decoded packet to RuptureHud.
 */
package com.evsatec.fight;

import com.evsatec.client.fight.RuptureHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: the rupture overlay's whole lifecycle, on one packet with a verb.
 *
 * <p>Every field is a primitive and the rendering lives on the client
 * ({@link RuptureHud}); this class only carries the state.</p>
 */
public class RuptureS2C {

    // -- Verbs ------------------------------------------------------------------------
    public static final byte START = 0;
    public static final byte STATE = 1;
    public static final byte SLOT = 2;
    public static final byte HIT = 3;
    public static final byte MISS = 4;
    public static final byte BREAK = 5;
    public static final byte HIDE = 6;
    public static final byte RIVAL = 7;
    public static final byte NO_KI = 8;
    public static final byte PRESSURE = 9;
    public static final byte DENY = 10;

    // -- Sources ----------------------------------------------------------------------
    public static final byte SRC_GRAB = 0;
    public static final byte SRC_CINEMATIC = 1;
    public static final byte SRC_JUGGLE = 2;
    public static final byte SRC_DIZZY = 3;
    public static final byte SRC_FLIGHT = 4;

    // -- Flag bits --------------------------------------------------------------------
    public static final byte F_SEALED = 1;
    public static final byte F_CINEMATIC = 2;
    public static final byte F_BROKE = 4;
    public static final byte F_WRONG = 8;
    public static final byte F_EARLY = 16;
    public static final byte F_LATE = 32;
    public static final byte F_ABILITY = 64;
    /**
     * Each flag is a distinct bit, so flags combine with |; for example, F_SEALED | F_LATE is 33.
     * F_MASH is 0x80 cast to byte, which is -128, so a flags byte with this bit set is negative;
     * test bits with (flags & F_X) != 0 rather than by sign.
     */
    public static final byte F_MASH = (byte) 0x80;

    public final byte type;
    public final int sessionId;
    public final byte source;
    /**
     * Every field from gauge to aux is a single signed byte, so a value above 127 cast into it
     * wraps negative; for example, 200 becomes -56.
     */
    public final byte gauge;
    public final byte progress;
    public final byte required;
    public final byte arrow;
    public final byte period;
    public final byte zoneStart;
    public final byte zoneLen;
    public final byte lock;
    /** Bit set of the {@code F_*} flags. */
    public final byte flags;
    public final byte aux;
    public final int lap;

    /**
     * Shortest form: aux and lap default to 0.
     */
    public RuptureS2C(byte type, int sessionId, byte source, byte gauge, byte progress,
                      byte required, byte arrow, byte period, byte zoneStart, byte zoneLen,
                      byte lock, byte flags) {
        this(type, sessionId, source, gauge, progress, required, arrow, period, zoneStart,
                zoneLen, lock, flags, (byte) 0, 0);
    }

    /**
     * Adds aux; lap still defaults to 0.
     */
    public RuptureS2C(byte type, int sessionId, byte source, byte gauge, byte progress,
                      byte required, byte arrow, byte period, byte zoneStart, byte zoneLen,
                      byte lock, byte flags, byte aux) {
        this(type, sessionId, source, gauge, progress, required, arrow, period, zoneStart,
                zoneLen, lock, flags, aux, 0);
    }

    public RuptureS2C(byte type, int sessionId, byte source, byte gauge, byte progress,
                      byte required, byte arrow, byte period, byte zoneStart, byte zoneLen,
                      byte lock, byte flags, byte aux, int lap) {
        this.type = type;
        this.sessionId = sessionId;
        this.source = source;
        this.gauge = gauge;
        this.progress = progress;
        this.required = required;
        this.arrow = arrow;
        this.period = period;
        this.zoneStart = zoneStart;
        this.zoneLen = zoneLen;
        this.lock = lock;
        this.flags = flags;
        this.aux = aux;
        this.lap = lap;
    }

    /**
     * Reads fields in the exact order encode writes them, so moving or adding a field must be
     * mirrored in both.
     */
    public RuptureS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.sessionId = buf.m_130242_();
        this.source = buf.readByte();
        this.gauge = buf.readByte();
        this.progress = buf.readByte();
        this.required = buf.readByte();
        this.arrow = buf.readByte();
        this.period = buf.readByte();
        this.zoneStart = buf.readByte();
        this.zoneLen = buf.readByte();
        this.lock = buf.readByte();
        this.flags = buf.readByte();
        this.aux = buf.readByte();
        this.lap = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.type);
        // sessionId and lap are the only int fields and go through m_130130_; the reads use
        // m_130242_ at the matching positions.
        buf.m_130130_(this.sessionId);
        buf.writeByte(this.source);
        buf.writeByte(this.gauge);
        buf.writeByte(this.progress);
        buf.writeByte(this.required);
        buf.writeByte(this.arrow);
        buf.writeByte(this.period);
        buf.writeByte(this.zoneStart);
        buf.writeByte(this.zoneLen);
        buf.writeByte(this.lock);
        buf.writeByte(this.flags);
        buf.writeByte(this.aux);
        buf.m_130130_(this.lap);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier means RuptureHud is referenced only on the client; the packet counts
        // as handled on both sides.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RuptureHud.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
