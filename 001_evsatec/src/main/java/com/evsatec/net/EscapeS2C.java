/*
 * Carries escape QTE events to the client in a single layout: a type byte among START, STATE, END,
 * HIDE and NOTICE, the session id, then five byte fields for the arrow, progress, required count,
 * hit-or-miss flag and lock ticks. Every field is encoded for every type, in the order the buffer
 * constructor reads them back, and handle gives the message to EscapeClient.handle on the client
 * only.
 */
package com.evsatec.net;

import com.evsatec.client.EscapeClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: escape QTE traffic. START opens the chain, STATE carries
 * the current arrow, progress and lockout, END closes it; HIDE and NOTICE are
 * further events for the client. */
public class EscapeS2C {

    public static final byte START = 0;
    public static final byte STATE = 1;
    public static final byte END = 2;
    public static final byte HIDE = 3;
    public static final byte NOTICE = 4;

    // flag
    public static final byte HIT = 1;
    /**
     * HIT and MISS are the two named flag codes; other values of flag have no name here.
     */
    public static final byte MISS = 2;

    public final byte type;
    public final int sessionId;
    public final byte arrow;
    public final byte progress;
    public final byte required;
    public final byte flag;
    /**
     * lockTicks is a byte, so the lockout it reports is limited to -128 to 127 ticks; progress and
     * required share that limit.
     */
    public final byte lockTicks;

    public EscapeS2C(byte type, int sessionId, byte arrow, byte progress, byte required,
                     byte flag, byte lockTicks) {
        this.type = type;
        this.sessionId = sessionId;
        this.arrow = arrow;
        this.progress = progress;
        this.required = required;
        this.flag = flag;
        this.lockTicks = lockTicks;
    }

    public EscapeS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.sessionId = buf.m_130242_();
        this.arrow = buf.readByte();
        this.progress = buf.readByte();
        this.required = buf.readByte();
        this.flag = buf.readByte();
        this.lockTicks = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(sessionId);
        buf.writeByte(arrow);
        buf.writeByte(progress);
        buf.writeByte(required);
        buf.writeByte(flag);
        buf.writeByte(lockTicks);
    }

    @SuppressWarnings("Convert2MethodRef")
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EscapeClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
