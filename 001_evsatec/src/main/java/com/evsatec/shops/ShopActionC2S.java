/*
 * Client-to-server message naming one shop action by a byte code, the target shop id and a single
 * long argument. The buffer constructor reads the three fields in the order encode writes them.
 * handle passes the decoded message, with its sending player, to ServerBridge.dispatch.
 */
package com.evsatec.shops;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Small shop-management actions, handed to the server side. */
public class ShopActionC2S {
    /**
     * Action codes 0 to 8 travel in the action byte. How value is used depends on the code and is
     * decided by the dispatch target.
     */
    public static final byte PRICE = 0, AMOUNT = 1, MODE = 2, DEPOSIT = 3, WITHDRAW = 4, DELETE = 5, REFRESH = 6,
            BROWSE = 7, OFFER = 8;

    public final byte action;
    public final int shopId;
    public final long value;

    public ShopActionC2S(byte action, int shopId, long value) {
        this.action = action;
        this.shopId = shopId;
        this.value = value;
    }

    public ShopActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.shopId = buf.m_130242_();
        this.value = buf.m_130258_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130130_(shopId);
        buf.m_130103_(value);
    }

    /**
     * Dispatch only happens when the context has a sending player; the packet is marked handled
     * either way.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p != null) {
            ServerBridge.dispatch(this, p);
        }
        ctx.get().setPacketHandled(true);
    }
}
