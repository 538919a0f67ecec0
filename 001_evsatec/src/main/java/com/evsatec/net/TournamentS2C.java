/*
 * Sends one tournament event to a client as a fixed record: a type code and the same nine slots
 * every time, so encode and the buffer constructor never branch on type. The INFO_ and MYSTERY_
 * ints are step values for the INFO and MYSTERY types.
 */
package com.evsatec.net;

import com.evsatec.client.TournamentClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Tournament channel to one client. Each {@code type} reads the generic
 *  int, float and string slots in its own way. */
public class TournamentS2C {

    public static final byte HUD = 0;        // in-match HUD snapshot
    public static final byte COUNT = 1;      // countdown cue
    public static final byte KO = 2;         // you just knocked someone out
    public static final byte CARRY = 3;      // carry-over not allowed
    public static final byte END = 4;        // clear the HUD
    public static final byte INFO = 5;       // between rounds
    public static final byte OUT = 6;        // you're out
    public static final byte MYSTERY = 7;    // mystery incentive
    public static final byte CAM = 8;        // spectator camera
    public static final byte INTRO = 9;      // pre-bout intro
    public static final byte LEFT = 10;
    public static final byte ROYALE = 11;    // battle-royale status

    /** INFO step. */
    public static final int INFO_NONE = 0;
    public static final int INFO_WAITING = 1;
    public static final int INFO_PAUSED = 2;
    public static final int INFO_ROUND = 3;
    /** MYSTERY step. */
    public static final int MYSTERY_PROMPT = 0;
    public static final int MYSTERY_HIDE = 1;
    public static final int MYSTERY_ON = 2;
    public static final int MYSTERY_OFF = 3;
    public static final int MYSTERY_CURSE = 4;

    public final byte type;
    public final int a;
    public final int b;
    public final int i1;
    public final int i2;
    public final int i3;
    public final float f1;
    public final float f2;
    public final String s1;
    public final String s2;

    public TournamentS2C(byte type, int a, int b, int i1, int i2,
                         int i3, float f1, float f2, String s1, String s2) {
        this.type = type;
        this.a = a;
        this.b = b;
        this.i1 = i1;
        this.i2 = i2;
        this.i3 = i3;
        this.f1 = f1;
        this.f2 = f2;
        // Null strings become "" so the length checks and writes in encode never see null.
        this.s1 = s1 == null ? "" : s1;
        this.s2 = s2 == null ? "" : s2;
    }

    /** A packet without strings; {@code i3} and {@code f2} stay 0. */
    public static TournamentS2C simple(byte type, int a, int b, int i1, int i2,
                                       float f1) {
        // Every packet still writes all slots, so a simple packet carries the same fields as a
        // full one, with zeros and empty strings in the unused ones.
        return new TournamentS2C(type, a, b, i1, i2, 0, f1, 0.0F, "", "");
    }

    public TournamentS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        // Read order type, a, b, i1, i2, i3, f1, f2, s1, s2 must stay identical to the write order
        // in encode.
        this.a = buf.m_130242_();
        this.b = buf.m_130242_();
        this.i1 = buf.m_130242_();
        this.i2 = buf.m_130242_();
        this.i3 = buf.m_130242_();
        this.f1 = buf.readFloat();
        this.f2 = buf.readFloat();
        this.s1 = buf.m_130136_(64);
        this.s2 = buf.m_130136_(64);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(a);
        buf.m_130130_(b);
        buf.m_130130_(i1);
        buf.m_130130_(i2);
        buf.m_130130_(i3);
        buf.writeFloat(f1);
        buf.writeFloat(f2);
        // Strings longer than 64 characters are cut to their first 64, matching the reader's
        // bound; a 70-character name arrives as its first 64 characters.
        buf.m_130072_(s1.length() > 64 ? s1.substring(0, 64) : s1, 64);
        buf.m_130072_(s2.length() > 64 ? s2.substring(0, 64) : s2, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TournamentClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
