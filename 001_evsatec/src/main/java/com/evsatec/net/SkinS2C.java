/*
 * Sends a player UUID with a value string and a signature string from server to client, where
 * SkinClient.onServer receives it. Both strings are written and read with the same 32767-character
 * limit, in the order UUID, value, signature.
 */
package com.evsatec.net;

import com.evsatec.client.auth.SkinClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SkinS2C {
    private static final int MAX = 32767;

    public final UUID player;
    public final String value;
    public final String signature;

    public SkinS2C(UUID player, String value, String signature) {
        this.player = player;
        this.value = value;
        this.signature = signature;
    }

    public SkinS2C(FriendlyByteBuf b) {
        this.player = b.m_130259_();
        this.value = b.m_130136_(MAX);
        this.signature = b.m_130136_(MAX);
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130077_(player);
        b.m_130072_(value, MAX);
        b.m_130072_(signature, MAX);
    }

    /**
     * The client call happens only on the client side; the packet is marked handled on either
     * side.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SkinClient.onServer(this));
        ctx.get().setPacketHandled(true);
    }
}
