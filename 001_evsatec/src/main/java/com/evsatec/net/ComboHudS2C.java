/*
 * Sends the running combo totals to the client's combo overlay: hit count, damage, an optional
 * event label and two flags. The four-argument constructor fills canFinish with false, so callers
 * that never offer a finisher can omit it. Encoding writes the five fields in a fixed order that
 * the buffer constructor reads back, and handle passes the result to ComboHud.handle on the client
 * only.
 */
package com.evsatec.net;

import com.evsatec.client.ComboHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: the running combo stats for the combo overlay.
 * ended = the combo is over.
 *
 * label = a one-shot event flash ("LAUNCH", "GUARD BREAK", "CINEMATIC PERFECT",
 * ...); LABEL_NONE when there is nothing to flash.
 * canFinish = a finisher can be used now. */
public class ComboHudS2C {

    /**
     * Label codes run 0 to 9; one byte is sent per message, so a message flashes at most one
     * label.
     */
    public static final byte LABEL_NONE = 0;
    public static final byte LABEL_LAUNCH = 1;
    public static final byte LABEL_FINISHER = 2;
    public static final byte LABEL_GUARD_BREAK = 3;
    public static final byte LABEL_CHARGED = 4;
    public static final byte LABEL_CINEMATIC = 5;
    public static final byte LABEL_CINEMATIC_PERFECT = 6;
    public static final byte LABEL_LINK = 7;
    public static final byte LABEL_COUNTER = 8;
    public static final byte LABEL_KI_FINISH = 9;

    public final int hits;
    /**
     * damage is a double here, written with writeDouble, so it takes eight bytes where the float
     * damage of other messages takes four.
     */
    public final double damage;
    public final byte label;
    public final boolean ended;
    public final boolean canFinish;

    public ComboHudS2C(int hits, double damage, byte label, boolean ended) {
        this(hits, damage, label, ended, false);
    }

    public ComboHudS2C(int hits, double damage, byte label, boolean ended, boolean canFinish) {
        this.hits = hits;
        this.damage = damage;
        this.label = label;
        this.ended = ended;
        this.canFinish = canFinish;
    }

    public ComboHudS2C(FriendlyByteBuf buf) {
        this.hits = buf.m_130242_();
        this.damage = buf.readDouble();
        this.label = buf.readByte();
        this.ended = buf.readBoolean();
        this.canFinish = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(hits);
        buf.writeDouble(damage);
        buf.writeByte(label);
        buf.writeBoolean(ended);
        buf.writeBoolean(canFinish);
    }

    @SuppressWarnings("Convert2MethodRef")
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ComboHud.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
