/*
 * Carries one banner update for the melee combo display, where type picks which panel the client
 * draws. The field constructor replaces null strings with empty ones and clamps step, total and
 * ticks. encode cuts each string to its own limit and writes it with that same limit, and the
 * buffer constructor reads the fields back in the same order with the same limits. On the client
 * the packet goes to MeleeComboBanner, and the cut helper is also used by the KI-LINK and melee
 * list packets.
 */
package com.evsatec.fight;

import com.evsatec.client.fight.MeleeComboBanner;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C &mdash; the melee combo banner: one packet, four panels.
 *
 * <ul>
 *   <li>{@link #DONE} &mdash; the performing side's panel.</li>
 *   <li>{@link #TAKEN} &mdash; the receiving side's panel.</li>
 *   <li>{@link #SEEN} &mdash; the observer panel.</li>
 *   <li>{@link #PROGRESS} &mdash; the chain progress.</li>
 * </ul>
 *
 * <p>Strings are cut to their wire limits on encode; step and total are
 * clamped to 0..16 and ticks to 0..1200.</p>
 */
public class MeleeComboS2C {

    public static final byte DONE = 0;
    public static final byte TAKEN = 1;
    public static final byte SEEN = 2;
    public static final byte PROGRESS = 3;

    public final byte type;
    public final int performerId;
    public final int victimId;
    public final String comboId;
    /** Translation key of the move's name. */
    public final String nameKey;
    public final String name;
    public final String master;
    /** Accent colour, packed RGB. */
    public final int color;
    public final byte tone;
    public final String input;
    public final String icon;
    public final String masterName;
    public final String masterKey;
    public final String performerName;
    public final byte step;
    public final byte total;
    public final int ticks;

    /**
     * Clamping happens before the byte cast, so step and total stay in 0..16 and cannot wrap: a
     * step of 20 becomes 16, a step of -3 becomes 0, and 5000 ticks become 1200.
     */
    public MeleeComboS2C(byte type, int performerId, int victimId, String comboId,
            String nameKey, String name, String master, int color,
            byte tone, String input, String icon, String masterName, String masterKey,
            String performerName, int step, int total, int ticks) {
        this.type = type;
        this.performerId = performerId;
        this.victimId = victimId;
        this.comboId = comboId == null ? "" : comboId;
        this.nameKey = nameKey == null ? "" : nameKey;
        this.name = name == null ? "" : name;
        this.master = master == null ? "" : master;
        this.color = color;
        this.tone = tone;
        this.input = input == null ? "" : input;
        this.icon = icon == null ? "" : icon;
        this.masterName = masterName == null ? "" : masterName;
        this.masterKey = masterKey == null ? "" : masterKey;
        this.performerName = performerName == null ? "" : performerName;
        this.step = (byte) Math.max(0, Math.min(16, step));
        this.total = (byte) Math.max(0, Math.min(16, total));
        this.ticks = Math.max(0, Math.min(1200, ticks));
    }

    /**
     * Decoding applies no clamping; step, total and ticks are taken as written.
     */
    public MeleeComboS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.performerId = buf.m_130242_();
        this.victimId = buf.m_130242_();
        this.comboId = buf.m_130136_(96);
        this.nameKey = buf.m_130136_(128);
        this.name = buf.m_130136_(96);
        this.master = buf.m_130136_(64);
        this.color = buf.readInt();
        this.tone = buf.readByte();
        this.input = buf.m_130136_(32);
        this.icon = buf.m_130136_(8);
        this.masterName = buf.m_130136_(64);
        this.masterKey = buf.m_130136_(96);
        this.performerName = buf.m_130136_(64);
        this.step = buf.readByte();
        this.total = buf.readByte();
        this.ticks = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.type);
        buf.m_130130_(this.performerId);
        buf.m_130130_(this.victimId);
        // Each string's cut length equals the limit passed to m_130072_ here and to m_130136_ in
        // the buffer constructor, for example 96 for comboId, so a change to one limit must be
        // made in all three places.
        buf.m_130072_(cut(this.comboId, 96), 96);
        buf.m_130072_(cut(this.nameKey, 128), 128);
        buf.m_130072_(cut(this.name, 96), 96);
        buf.m_130072_(cut(this.master, 64), 64);
        buf.writeInt(this.color);
        buf.writeByte(this.tone);
        buf.m_130072_(cut(this.input, 32), 32);
        buf.m_130072_(cut(this.icon, 8), 8);
        buf.m_130072_(cut(this.masterName, 64), 64);
        buf.m_130072_(cut(this.masterKey, 96), 96);
        buf.m_130072_(cut(this.performerName, 64), 64);
        buf.writeByte(this.step);
        buf.writeByte(this.total);
        buf.m_130130_(this.ticks);
    }

    /** Truncates {@code s} to at most {@code max} characters. */
    static String cut(String s, int max) {
        // Counts Java chars, not bytes: cut("abcdef", 4) gives "abcd", and shorter strings come
        // back unchanged. It calls length() on s, so s must not be null; this class's field
        // constructor ensures that by replacing nulls with empty strings.
        return s.length() > max ? s.substring(0, max) : s;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested lambda keeps MeleeComboBanner from being referenced unless this runs on the
        // client; the packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MeleeComboBanner.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
