/*
 * Client-to-server trade request naming the shop, the number of lots, and the price, amount and
 * mode as the client last saw them. The buffer constructor reads the fields in encode's order with
 * no clamping or mode normalization. handle passes the message and its sending player to
 * ServerBridge.dispatch.
 */
package com.evsatec.shops;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Trade request carrying the price, amount and mode the client saw. */
public class ShopTradeC2S {
    public final int shopId;
    public final int lots;
    public final long price;
    public final int amount;
    public final byte mode;

    public ShopTradeC2S(int shopId, int lots, long price, int amount, byte mode) {
        this.shopId = shopId;
        this.lots = lots;
        this.price = price;
        this.amount = amount;
        this.mode = mode;
    }

    public ShopTradeC2S(FriendlyByteBuf buf) {
        this.shopId = buf.m_130242_();
        this.lots = buf.m_130242_();
        this.price = buf.m_130258_();
        this.amount = buf.m_130242_();
        // The mode byte is kept raw here, unlike the server-to-client messages that pass it
        // through ShopMode.of.
        this.mode = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(shopId);
        buf.m_130130_(lots);
        buf.m_130103_(price);
        buf.m_130130_(amount);
        buf.writeByte(mode);
    }

    /**
     * Without a sending player nothing is dispatched, but the packet is still marked handled.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p != null) {
            ServerBridge.dispatch(this, p);
        }
        ctx.get().setPacketHandled(true);
    }
}
