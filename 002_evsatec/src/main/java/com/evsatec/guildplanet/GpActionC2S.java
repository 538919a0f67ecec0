/*
 * Carries one player request from client to server: an action code from the byte constants, a
 * target string and a free text string. The byte-buffer constructor reads the three fields in the
 * order encode writes them. handle passes the decoded message and the sending player to
 * ServerBridge.dispatch.
 */
package com.evsatec.guildplanet;

import com.evsatec.net.ServerBridge;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** 플레이어의 행성 조작 하나. */
public class GpActionC2S {

    public static final byte VIEW = 0;          // 화면 열기
    public static final byte WAR = 1;           // 침공 신청
    public static final byte DELAY = 2;         // 침공 지연
    public static final byte CANCEL = 3;        // 침공 취소
    public static final byte RELEASE = 4;       // 해방 신청
    public static final byte QUESTS = 5;        // 퀘스트 조회
    public static final byte QUEST_DELIVER = 6; // 퀘스트 납품 제출

    public final byte action;
    public final String target;
    public final String text;

    public GpActionC2S(byte action, String target, String text) {
        this.action = action;
        // A null target or text is stored as an empty string, so encode never has to deal with
        // null.
        this.target = target == null ? "" : target;
        this.text = text == null ? "" : text;
    }

    public GpActionC2S(FriendlyByteBuf b) {
        this.action = b.readByte();
        // The limits 96 and 32 match the ones in encode, and both sides must keep them equal.
        this.target = NetUtil.str(b, 96);
        this.text = NetUtil.str(b, 32);
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(action);
        NetUtil.str(b, target, 96);
        NetUtil.str(b, text, 32);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // A packet with no sending player is dropped but still marked handled.
        if (sender != null) ServerBridge.dispatch(this, sender); // 서버 스레드에서 처리
        ctx.get().setPacketHandled(true);
    }
}
