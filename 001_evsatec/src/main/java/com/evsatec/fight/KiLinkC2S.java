package com.evsatec.fight;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S &mdash; the KI-LINK screen building its link table.
 *
 * <p>Two verbs: {@link #REQUEST} (fetch the current table) and {@link #SET}
 * (write one binding). The packet is handed to {@link ServerBridge} together
 * with its sender.</p>
 */
public class KiLinkC2S {

    public static final byte REQUEST = 0;
    public static final byte SET = 1;

    public final byte action;
    /** {@link KiLinkS2C#KIND_CINEMATIC} or {@link KiLinkS2C#KIND_MELEE}. */
    public final byte kind;
    public final String combo;
    /** Technique id to bind. */
    public final String technique;

    public KiLinkC2S(byte action, byte kind, String combo, String technique) {
        this.action = action;
        this.kind = kind;
        // Null strings become "" so that encode can pass them to MeleeComboS2C.cut, which calls
        // length().
        this.combo = combo == null ? "" : combo;
        this.technique = technique == null ? "" : technique;
    }

    public static KiLinkC2S request() {
        // A REQUEST carries no binding, so kind 0 and the empty strings are only filler for the
        // wire.
        return new KiLinkC2S(REQUEST, (byte) 0, "", "");
    }

    public static KiLinkC2S set(byte kind, String combo, String technique) {
        return new KiLinkC2S(SET, kind, combo, technique);
    }

    public KiLinkC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.kind = buf.readByte();
        this.combo = buf.m_130136_(128);
        this.technique = buf.m_130136_(128);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.action);
        buf.writeByte(this.kind);
        // Strings are cut to 128 before writing, which is the same limit the decoding constructor
        // reads with.
        buf.m_130072_(MeleeComboS2C.cut(this.combo, 128), 128);
        buf.m_130072_(MeleeComboS2C.cut(this.technique, 128), 128);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // When there is no sender the packet is dropped, but it is still marked handled.
        if (c.getSender() != null) {
            ServerBridge.dispatch(this, c.getSender());
        }
        c.setPacketHandled(true);
    }
}
