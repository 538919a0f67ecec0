/*
 * Sends one planet's quest state from server to client: planet id and name, time until reset,
 * bonus reputation, a list of Quest entries, and a notice with a success flag. The byte-buffer
 * constructor must read fields in exactly the order encode writes them. The nested Quest record
 * follows the same rule for its own fields. On arrival, handle passes the message to
 * GpClient.handleQuests, only on the client side.
 */
package com.evsatec.guildplanet;

import com.evsatec.client.guildplanet.GpClient;
import com.evsatec.work.net.NetUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 서버 → 클라 — 행성 퀘스트 목록/보상/진행. */
public class GpQuestsS2C {

    /**
     * These are bit values combined in flags. Each is a distinct power of two, so both can be set
     * at once.
     */
    public static final int F_ENABLED = 1;   // 이 행성의 퀘스트 시스템이 켜짐
    public static final int F_ON_PLANET = 2; // 지금 그 행성에 있음

    public static final byte DELIVER = 0;    // 아이템 납품
    public static final byte HUNT = 1;       // 처치
    public static final byte TRADE = 2;      // 거래

    /** 퀘스트 한 줄. */
    public record Quest(String id, byte type, String item, long amount, long done,
                        int rep, long zeni, boolean complete) {
        /**
         * Reads fields in the same order write emits them: id, type, item, amount, done, rep,
         * zeni, complete. The string limits 32 and 96 also match write.
         */
        static Quest read(FriendlyByteBuf b) {
            return new Quest(NetUtil.str(b, 32), b.readByte(), NetUtil.str(b, 96),
                    b.m_130258_(), b.m_130258_(), b.m_130242_(), b.m_130258_(), b.readBoolean());
        }

        void write(FriendlyByteBuf b) {
            NetUtil.str(b, id, 32);
            b.writeByte(type);
            NetUtil.str(b, item, 96);
            // Negative counts are sent as zero, so an amount of -5 arrives as 0.
            b.m_130103_(Math.max(0, amount));
            b.m_130103_(Math.max(0, done));
            b.m_130130_(Math.max(0, rep));
            b.m_130103_(Math.max(0, zeni));
            b.writeBoolean(complete);
        }
    }

    public final int flags;
    public final String planetId;
    public final Component planetName;
    public final long resetMs;      // 다음 초기화까지 ms
    public final int bonusRep;      // 보너스 평판
    public final List<Quest> quests;
    public final Component notice;
    public final boolean good;

    public GpQuestsS2C(int flags, String planetId, Component planetName, long resetMs,
                       int bonusRep, List<Quest> quests, Component notice, boolean good) {
        this.flags = flags;
        this.planetId = planetId;
        this.planetName = planetName;
        this.resetMs = resetMs;
        this.bonusRep = bonusRep;
        this.quests = quests;
        this.notice = notice;
        this.good = good;
    }

    public GpQuestsS2C(FriendlyByteBuf b) {
        this.flags = b.m_130242_();
        this.planetId = NetUtil.str(b, 96);
        this.planetName = b.m_130238_();
        this.resetMs = b.m_130258_();
        this.bonusRep = b.m_130242_();
        // The list limit 16 must match the one passed in encode.
        this.quests = NetUtil.list(b, 16, Quest::read);
        this.notice = b.m_130238_();
        this.good = b.readBoolean();
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(flags);
        NetUtil.str(b, planetId, 96);
        b.m_130083_(planetName);
        // resetMs and bonusRep are clamped at zero like the quest counts. flags goes out
        // unclamped.
        b.m_130103_(Math.max(0, resetMs));
        b.m_130130_(Math.max(0, bonusRep));
        NetUtil.list(b, quests, 16, (bb, qq) -> qq.write(bb));
        b.m_130083_(notice);
        b.writeBoolean(good);
    }

    /**
     * Returns true if any bit of f is set, so has(F_ENABLED | F_ON_PLANET) holds when either flag
     * is on.
     */
    public boolean has(int f) {
        return (flags & f) != 0;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier runs only on the client, so a dedicated server never loads GpClient.
        // The packet is marked handled on both sides.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GpClient.handleQuests(this));
        ctx.get().setPacketHandled(true);
    }
}
