/*
 * Carries one player request from client to server: an action code, the target NPC id, a role, a
 * string id and an amount. The buffer constructor reads the fields in the order encode writes
 * them. On the server, handle passes the request and its sending player to ServerBridge.dispatch.
 */
package com.evsatec.work.net;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class WorkActionC2S {
    /**
     * Action codes sent in the action byte.
     */
    public static final byte OPEN = 0, SELL = 1, SELL_ALL = 2, BUY = 3,
            DELIVER = 4, SUMMARY = 5, SET_TITLE = 6, RENEW = 7;

    public static final int SELL_ONE = 0, SELL_STACK = 1, SELL_EVERYTHING = 2;

    public final byte action;
    public final int npcId;
    public final String role;
    public final String id;
    public final int amount;

    public WorkActionC2S(byte action, int npcId, String role, String id, int amount) {
        this.action = action;
        this.npcId = npcId;
        // Null role and id become empty strings here, matching what NetUtil.str would send for
        // them.
        this.role = role == null ? "" : role;
        this.id = id == null ? "" : id;
        this.amount = amount;
    }

    public WorkActionC2S(FriendlyByteBuf buf) {
        action = buf.readByte();
        npcId = buf.m_130242_();
        role = NetUtil.str(buf, NetUtil.SHORT);
        id = NetUtil.str(buf, NetUtil.SHORT);
        amount = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130130_(npcId);
        NetUtil.str(buf, role, NetUtil.SHORT);
        NetUtil.str(buf, id, NetUtil.SHORT);
        buf.m_130130_(amount);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // getSender is null when the packet did not come from a player on the server, and then
        // nothing is dispatched; the packet is still marked handled.
        if (player != null) ServerBridge.dispatch(this, player);
        ctx.get().setPacketHandled(true);
    }
}
