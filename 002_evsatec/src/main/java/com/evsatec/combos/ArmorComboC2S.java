package com.evsatec.combos;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server armor combo toggle: a combo id plus an on/off flag, handed to the server bridge.
 */
public final class ArmorComboC2S {

    public final String id;       // combo id, at most 96 characters on the wire
    public final boolean on;      // requested on/off state

    public ArmorComboC2S(String id, boolean on) {
        this.id = id == null ? "" : id;
        this.on = on;
    }

    public ArmorComboC2S(FriendlyByteBuf buf) {
        this.id = buf.m_130136_(96);
        this.on = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        // Cut to 96 characters before writing so the string never exceeds the limit of 96 given to
        // the writer, which matches the reader's limit.
        buf.m_130072_(id.length() > 96 ? id.substring(0, 96) : id, 96);
        buf.writeBoolean(on);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // The sender is null unless the packet came from a player on the server. The packet is
        // marked handled either way.
        if (p != null) ServerBridge.dispatch(this, p);
        ctx.get().setPacketHandled(true);
    }
}
