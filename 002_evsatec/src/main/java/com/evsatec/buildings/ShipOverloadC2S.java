/*
 * Carries a token and three minigame counts from client to server, and on the main thread hands
 * the record with its sending ServerPlayer to ShipOverload.result.
 */
package com.evsatec.buildings;

import com.evsatec.server.base.ShipOverload;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: the player's overload minigame result. */
public record ShipOverloadC2S(int token, int result, int locks, int misses) {

    public ShipOverloadC2S(FriendlyByteBuf b) {
        // result, locks and misses travel as single bytes read unsigned, so only 0–255 survives;
        // 300 arrives as 44.
        this(b.readInt(), b.readUnsignedByte(), b.readUnsignedByte(), b.readUnsignedByte());
    }

    public void encode(FriendlyByteBuf b) {
        b.writeInt(token);
        b.writeByte(result);
        b.writeByte(locks);
        b.writeByte(misses);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // A null sender skips the call, but the packet is still marked handled.
        if (p != null) ShipOverload.result(p, this);
        ctx.get().setPacketHandled(true);
    }
}
