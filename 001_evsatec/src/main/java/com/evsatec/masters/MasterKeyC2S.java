/*
 * Carries one master key action from client to server as a kind byte (CAST, SELECT or COMBO), a
 * slot and a hint, then hands it to ServerBridge.dispatch along with the sending player.
 */
package com.evsatec.masters;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A master key press sent to the server: its kind, a slot and a hint value. */
public class MasterKeyC2S {
    public static final byte CAST = 0;
    public static final byte SELECT = 1;
    public static final byte COMBO = 2;

    public final byte kind;
    public final int slot;
    public final int hint;

    public MasterKeyC2S(byte kind, int slot, int hint) {
        this.kind = kind;
        this.slot = slot;
        this.hint = hint;
    }

    /**
     * slot is written and read as a single signed byte; field order and widths must match encode.
     */
    public MasterKeyC2S(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.slot = buf.readByte();
        this.hint = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeByte(slot);
        buf.m_130130_(hint);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // Dispatch happens only when the context has a sender; the packet is marked handled either
        // way.
        if (p != null) ServerBridge.dispatch(this, p);
        ctx.get().setPacketHandled(true);
    }
}
