/*
 * Carries a client request about a style (an action byte, style and form strings, a price) through
 * a byte buffer; encode writes the fields, and the buffer constructor reads them back in the same
 * order. On the server, handle passes the request and its sender to ServerBridge.dispatch.
 */
package com.evsatec.styles;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class StyleActionC2S {
    /**
     * Action codes sent as the first byte; both sides must agree on these values.
     */
    public static final byte OPEN = 0;
    public static final byte BUY = 1;
    public static final byte EQUIP = 2;
    public static final byte UNEQUIP = 3;
    public static final byte PREVIEW = 4;
    public static final byte REFRESH = 5;
    public static final byte OPEN_CAPSULE = 6;

    public final byte action;
    public final String style;
    public final String form;
    public final long price;

    public StyleActionC2S(byte action, String style, String form) {
        this(action, style, form, 0L);
    }

    public StyleActionC2S(byte action, String style, String form, long price) {
        this.action = action;
        // Null strings become empty, so encode can call length without failing.
        this.style = style == null ? "" : style;
        this.form = form == null ? "" : form;
        // A negative price becomes 0, e.g. -5 becomes 0; decoding clamps again.
        this.price = Math.max(0L, price);
    }

    public StyleActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        // Read order and the 40 and 96 limits must match encode.
        this.style = buf.m_130136_(40);
        this.form = buf.m_130136_(96);
        this.price = Math.max(0L, buf.m_130258_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.action);
        // Longer strings are cut, so a 50-character style is sent as its first 40 characters.
        buf.m_130072_(this.style.length() > 40 ? this.style.substring(0, 40) : this.style, 40);
        buf.m_130072_(this.form.length() > 96 ? this.form.substring(0, 96) : this.form, 96);
        buf.m_130103_(this.price);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        // Marked handled even without a sender, in which case nothing is dispatched.
        context.get().setPacketHandled(true);
    }
}
