/*
 * A single invasion event pushed to the client: a type code from the constants below, an id, two
 * numbers and two strings, whose meaning depends on the type. The handler passes it to
 * InvasionClient.onEvent, and only on the client.
 */
package com.evsatec.invasion;

import com.evsatec.client.invasion.InvasionClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class InvasionEventS2C {

    /**
     * Type codes run from 0 to 15 and travel as one byte, so each new code needs its own distinct
     * value.
     */
    public static final byte START = 0;

    public static final byte WAVE = 1;

    public static final byte BOSS = 2;

    public static final byte CLEAR = 3;

    public static final byte WON = 4;

    public static final byte LOST = 5;

    public static final byte JOIN = 6;

    public static final byte FALL = 7;

    public static final byte LEAVE = 8;

    public static final byte RETURN = 9;

    public static final byte TRANSFORM = 10;

    public static final byte PURGE_START = 11;

    public static final byte CHAMPION = 12;

    public static final byte CORE_EXPOSED = 13;

    public static final byte PURGED = 14;

    public static final byte STABILIZED = 15;

    public final byte type;
    public final int id;

    public final int a;

    public final int b;

    public final String text;

    public final String text2;

    public InvasionEventS2C(byte type, int id, int a, int b, String text, String text2) {
        this.type = type;
        this.id = id;
        this.a = a;
        this.b = b;
        // Null strings become empty, so encode() always has a string to write.
        this.text = text == null ? "" : text;

        this.text2 = text2 == null ? "" : text2;
    }

    public InvasionEventS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.id = buf.m_130242_();
        this.a = buf.m_130242_();
        this.b = buf.m_130242_();
        // Both strings are read with the same 256 limit that encode() writes them with.
        this.text = buf.m_130136_(256);
        this.text2 = buf.m_130136_(256);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(id);
        // a and b are sent as at least 0, so a negative value arrives as 0, while id is written
        // unchanged.
        buf.m_130130_(Math.max(0, a));
        buf.m_130130_(Math.max(0, b));
        buf.m_130072_(text, 256);
        buf.m_130072_(text2, 256);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InvasionClient.onEvent(this));
        ctx.get().setPacketHandled(true);
    }
}
