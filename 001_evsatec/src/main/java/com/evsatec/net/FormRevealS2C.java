/*
 * Tells clients that an entity's form has changed. It carries the race, the new and previous group
 * and form names, display settings and colours, and a trailing section with an 8-bit flag set, a
 * burst tick and a bolt colour. The field constructor trims the strings and clamps values, so
 * encode() never writes more than the buffer constructor reads back. The short constructor fills
 * the tail with zeros and BURST_AT. On the client, burst() and has() interpret the tail, and
 * handle() forwards the packet to FormRevealClient.
 */
package com.evsatec.net;

import com.evsatec.client.FormRevealClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class FormRevealS2C {

    /** Flag bits carried in the optional tail. */
    public static final int F_UPGRADE   = 1;
    /**
     * Each flag is one bit of the low byte. For example, F_UPGRADE | F_EPIC is 129, and
     * has(F_EPIC) on that value returns true.
     */
    public static final int F_STRONGER  = 1 << 1;
    public static final int F_BULKY     = 1 << 2;
    public static final int F_TEST      = 1 << 3;
    public static final int F_LIGHTNING = 1 << 4;
    public static final int F_CHAINED   = 1 << 5;
    public static final int F_MYSTERY   = 1 << 6;
    public static final int F_EPIC      = 1 << 7;

    /** Default burst tick, used when none is set. */
    public static final int BURST_AT = 46;

    public final int entityId;
    public final String race;
    public final String group;
    public final String form;
    public final String oldGroup;
    public final String oldForm;
    public final boolean stack;
    public final byte style;
    public final int rgb;
    public final int duration;

    public final int oldRgb;
    public final int flags;
    public final int burstAt;
    public final int boltRgb;

    public FormRevealS2C(int entityId, String race, String group, String form,
                          String oldGroup, String oldForm, boolean stack, byte style, int rgb, int duration) {
        this(entityId, race, group, form, oldGroup, oldForm, stack, style, rgb, duration, 0, 0, BURST_AT, 0);
    }

    public FormRevealS2C(int entityId, String race, String group, String form,
                          String oldGroup, String oldForm, boolean stack, byte style, int rgb, int duration,
                          int oldRgb, int flags, int burstAt, int boltRgb) {
        this.entityId = entityId;
        // The caps of 64 and 128 match the limits the buffer constructor passes when reading each
        // string, so encode() never sends a longer name than the receiver reads. A null string
        // becomes an empty string.
        this.race = cut(race, 64);
        this.group = cut(group, 128);
        this.form = cut(form, 128);
        this.oldGroup = cut(oldGroup, 128);
        this.oldForm = cut(oldForm, 128);
        this.stack = stack; this.style = style; this.rgb = rgb; this.duration = duration;
        // Masking keeps only the low 8 bits, which matches the single byte that encode() writes
        // and that is read back unsigned. A bit such as 1 << 8 (256) therefore drops to 0.
        this.oldRgb = oldRgb; this.flags = flags & 0xFF;
        // A negative tick becomes 0, which burst() then treats as unset.
        this.burstAt = Math.max(0, burstAt);
        this.boltRgb = boltRgb;
    }

    private static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    public FormRevealS2C(FriendlyByteBuf buf) {
        entityId = buf.m_130242_();
        race = buf.m_130136_(64);
        group = buf.m_130136_(128);
        form = buf.m_130136_(128);
        oldGroup = buf.m_130136_(128);
        oldForm = buf.m_130136_(128);
        stack = buf.readBoolean();
        style = buf.readByte();
        rgb = buf.readInt();
        duration = buf.m_130242_();

        // Optional tail; missing fields keep their defaults.
        int old = 0, fl = 0, burst = 0, bolt = 0;
        try {
            // Each tail field is read only if enough bytes remain, in the same order encode()
            // writes them. A payload that ends right after duration leaves all four values at 0.
            if (buf.readableBytes() >= 4) old = buf.readInt();
            if (buf.readableBytes() >= 1) fl = buf.readUnsignedByte();
            if (buf.readableBytes() >= 1) burst = buf.m_130242_();
            if (buf.readableBytes() >= 4) bolt = buf.readInt();
        } catch (RuntimeException ignored) {
            
        }
        // If a read throws, the values read before it are kept and the rest stay 0.
        this.oldRgb = old; this.flags = fl;
        this.burstAt = Math.max(0, burst);
        this.boltRgb = bolt;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130072_(race, 64);
        buf.m_130072_(group, 128);
        buf.m_130072_(form, 128);
        buf.m_130072_(oldGroup, 128);
        buf.m_130072_(oldForm, 128);
        buf.writeBoolean(stack);
        buf.writeByte(style);
        buf.writeInt(rgb);
        buf.m_130130_(duration);
        buf.writeInt(oldRgb);
        buf.writeByte(flags);
        buf.m_130130_(burstAt);
        buf.writeInt(boltRgb);
    }

    /**
     * A burstAt of 0 means unset. For example, burstAt 0 gives 46, while burstAt 30 gives 30.
     */
    public int burst() { return burstAt > 0 ? burstAt : BURST_AT; }

    public boolean has(int flag) { return (flags & flag) != 0; }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Referencing FormRevealClient only inside the nested supplier keeps that client class
        // from loading on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FormRevealClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
