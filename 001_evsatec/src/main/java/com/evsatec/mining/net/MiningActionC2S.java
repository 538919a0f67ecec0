/*
 * Sends one miner NPC dialog action from client to server: an action code plus the NPC id, an id
 * string, an amount, and the prices the client saw for a shop purchase. encode and the buffer
 * constructor use the same field order. handle forwards the decoded action, with its sending
 * player, to ServerBridge.dispatch.
 */
package com.evsatec.mining.net;

import com.evsatec.net.ServerBridge;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 광부 NPC UI 동작 클라 → 서버. 처리는 {@link ServerBridge#dispatch}에 맡긴다.
 */
public class MiningActionC2S {

    public static final byte OPEN = 0;
    public static final byte UPGRADE = 1;
    public static final byte BUY_PICK = 2;
    public static final byte RECLAIM = 3;
    /**
     * For SELL, amount holds one of SELL_ONE, SELL_STACK or SELL_EVERYTHING rather than a count.
     */
    public static final byte SELL = 4;           // amount = SELL_ONE/SELL_STACK/SELL_EVERYTHING
    public static final byte SELL_ALL = 5;
    /**
     * For SHOP_BUY, the zeni and gem prices the client displayed go along in expectZeni and
     * expectGems.
     */
    public static final byte SHOP_BUY = 6;       // id = 오퍼 id, expectZeni/expectGems 동봉
    public static final byte INFO = 7;

    public static final int SELL_ONE = 0;
    public static final int SELL_STACK = 1;
    public static final int SELL_EVERYTHING = 2;

    public final byte action;
    public final int npcId;
    public final String id;            // SELL=아이템 id · SHOP_BUY=오퍼 id
    public final int amount;           // 판매 모드 / 수량
    public final long expectZeni;      // SHOP_BUY 시 클라가 본 zeni 가격
    public final int expectGems;       // SHOP_BUY 시 클라가 본 젬 가격

    public MiningActionC2S(byte action, int npcId, String id, int amount, long expectZeni, int expectGems) {
        this.action = action; this.npcId = npcId;
        // A null id becomes an empty string, so encode always has a string to write.
        this.id = id == null ? "" : id; this.amount = amount;
        this.expectZeni = expectZeni; this.expectGems = expectGems;
    }

    /**
     * Reads in the order encode writes. id is capped at 128 characters on both sides.
     */
    public MiningActionC2S(FriendlyByteBuf buf) {
        action = buf.readByte();
        npcId = buf.m_130242_();
        id = NetUtil.str(buf, 128);
        amount = buf.m_130242_();
        expectZeni = buf.m_130258_();
        expectGems = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130130_(npcId);
        NetUtil.str(buf, id, 128);
        buf.m_130130_(amount);
        buf.m_130103_(expectZeni);
        buf.m_130130_(expectGems);
    }

    /**
     * getSender is null when no player sent the packet, and dispatch is then skipped. The packet
     * is still marked handled.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) ServerBridge.dispatch(this, player);
        ctx.get().setPacketHandled(true);
    }
}
