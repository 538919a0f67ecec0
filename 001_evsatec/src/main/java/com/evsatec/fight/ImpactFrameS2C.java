package com.evsatec.fight;

import com.evsatec.client.fight.ImpactFrameFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C &mdash; drop an impact frame on the screen at a point in the world.
 *
 * <p>The visuals are client-only; the handler hands the packet to
 * {@link ImpactFrameFx} on the client side.</p>
 */
public class ImpactFrameS2C {

    // -- Recolour ---------------------------------------------------------------------
    public static final byte TONE_MONO = 0;
    public static final byte TONE_MONO_INV = 1;
    public static final byte TONE_PURPLE = 2;
    public static final byte TONE_PURPLE_INV = 3;
    public static final byte TONE_TINT = 4;

    // -- Ink --------------------------------------------------------------------------
    public static final byte STYLE_HIT = 0;
    public static final byte STYLE_HEAVY = 1;
    public static final byte STYLE_FINALE = 2;

    public final byte tone;
    public final float strength;
    public final byte ticks;
    public final byte style;

    /** Position of the impact, in world space. */
    public final double x;
    public final double y;
    public final double z;

    /** Packed RGB colour; 0 when none is given. */
    public final int color;

    public ImpactFrameS2C(byte tone, float strength, byte ticks, byte style,
            double x, double y, double z) {
        // Passes colour 0, which stands for no colour given.
        this(tone, strength, ticks, style, x, y, z, 0);
    }

    public ImpactFrameS2C(byte tone, float strength, byte ticks, byte style,
            double x, double y, double z, int color) {
        this.tone = tone;
        this.strength = strength;
        this.ticks = ticks;
        this.style = style;
        this.x = x;
        this.y = y;
        this.z = z;
        // Masking keeps only the low 24 bits and drops any alpha byte, so 0xFF112233 is stored as
        // 0x112233.
        this.color = color & 0xFFFFFF;
    }

    public ImpactFrameS2C(FriendlyByteBuf buf) {
        this.tone = buf.readByte();
        this.strength = buf.readFloat();
        this.ticks = buf.readByte();
        this.style = buf.readByte();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        // Tolerant decode: a packet without the trailing colour decodes with 0.
        this.color = buf.isReadable(4) ? (buf.readInt() & 0xFFFFFF) : 0x000000;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.tone);
        buf.writeFloat(this.strength);
        buf.writeByte(this.ticks);
        buf.writeByte(this.style);
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        // The colour must stay the last field written, because the decoder reads it only when four
        // bytes remain. Every other field must be written in the same order the decoding
        // constructor reads it.
        buf.writeInt(this.color);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // ImpactFrameFx is only reached on the client. On any other side the lambda never runs,
        // yet the packet is still marked handled.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ImpactFrameFx.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
