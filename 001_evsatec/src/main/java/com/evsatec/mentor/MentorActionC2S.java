package com.evsatec.mentor;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client→server mentor action: the action selector, an optional text field
 * (cut to {@link #MAX_TEXT} characters) and a numeric amount. Handling is
 * left to the server bridge.
 */
public class MentorActionC2S {

    /**
     * Action codes go over the wire as a single byte, so client and server must agree on every
     * value.
     */
    public static final byte OPEN = 0;
    public static final byte REFRESH = 1;
    public static final byte INVITE = 2;
    public static final byte ACCEPT = 3;
    public static final byte DENY = 4;
    public static final byte LEAVE = 5;
    public static final byte DISMISS = 6;
    public static final byte SPEND = 7;

    /** Maximum length of the text field on the wire. */
    private static final int MAX_TEXT = 64;

    public final byte action;
    public final String text;
    public final int amount;

    public MentorActionC2S(byte action, String text, int amount) {
        this.action = action;
        // Null becomes empty and longer text is cut here, so encode never gets more than MAX_TEXT
        // characters.
        this.text = text == null ? "" : text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
        this.amount = amount;
    }

    public MentorActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        // Read order and the MAX_TEXT limit must match encode exactly.
        this.text = buf.m_130136_(MAX_TEXT);
        this.amount = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(text, MAX_TEXT);
        buf.m_130130_(amount);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // With no sender nothing is dispatched, but the packet is still marked handled.
        if (sender != null) {
            ServerBridge.dispatch(this, sender);
        }
        ctx.get().setPacketHandled(true);
    }
}
