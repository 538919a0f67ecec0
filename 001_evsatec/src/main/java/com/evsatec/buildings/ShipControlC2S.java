/*
 * Carries the pilot's input from client to server: a buttons value, view yaw and pitch, and an
 * action code from the constants below. On the server, handle hands the record and the sending
 * player to ServerBridge.dispatch.
 */
package com.evsatec.buildings;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/* ═══════════════════════ cliente → servidor ═══════════════════════════ */

/** Entrada do piloto: botões pressionados, orientação e a ação pedida. */
public record ShipControlC2S(int buttons, float yaw, float pitch, int action) {
    public static final int EXIT = 1, BOARD = 2, LAND = 3, HATCH = 4;
    public static final int FIRE_1 = 11, FIRE_5 = 15;
    public static final int PARK = 5, LIFT_UP = 6, LIFT_DOWN = 7;

    /**
     * buttons and action are read as unsigned bytes, so only 0 to 255 survive. encode keeps the
     * low 8 bits of each, so a value of 300 arrives as 44.
     */
    public ShipControlC2S(FriendlyByteBuf b) {
        this(b.readUnsignedByte(), b.readFloat(), b.readFloat(), b.readUnsignedByte());
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(buttons); b.writeFloat(yaw); b.writeFloat(pitch); b.writeByte(action);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // Descarta yaw/pitch não finitos (NaN/infinito) antes de chegarem ao servidor.
        if (p != null && Float.isFinite(yaw) && Float.isFinite(pitch)) ServerBridge.dispatch(this, p);
        // A packet with no sender player, or with a non-finite angle, is still marked handled but
        // is never dispatched.
        ctx.get().setPacketHandled(true);
    }
}
