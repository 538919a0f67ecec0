/*
 * Server-to-client snapshot for the join-applications screen. It carries the player's own level,
 * power, base and rank, the per-base rules in reqs, a string list in mine, incoming applications
 * and a notice with its ok flag. The server builds it with the field constructor and encode, and
 * the client rebuilds it with the buffer constructor. handle passes it to
 * SocialClient.handleJoinState only on the client dist. The nested Req and Request records
 * serialise themselves and travel as capped lists, so every writer and its matching reader must
 * keep the same order and limits.
 */
package com.evsatec.social;

import com.evsatec.client.social.SocialClient;
import com.evsatec.work.net.NetUtil;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/** Состояние экрана заявок. */
public class JoinStateS2C {

    /**
     * These caps are passed to NetUtil.list both when encoding and when decoding, so the sender
     * and the receiver use the same bound for each list.
     */
    public static final int MAX_GUILDS = 200;
    public static final int MAX_REQUESTS = 64;

    /** Правило записи в базу. */
    public record Req(String baseId, boolean recruiting, int level, long power, String test, int pending) {

        /**
         * Mirrors write field for field. The 64-character cap on baseId and the 256-character cap
         * on test must match write.
         */
        static Req read(final FriendlyByteBuf buf) {
            return new Req(NetUtil.str(buf, 64), buf.readBoolean(), buf.m_130242_(),
                    buf.m_130258_(), NetUtil.str(buf, 256), buf.m_130242_());
        }

        void write(final FriendlyByteBuf buf) {
            NetUtil.str(buf, this.baseId, 64);
            buf.writeBoolean(this.recruiting);
            // Negative level, power and pending are sent as zero.
            buf.m_130130_(Math.max(0, this.level));
            buf.m_130103_(Math.max(0L, this.power));
            NetUtil.str(buf, this.test, 256);
            buf.m_130130_(Math.max(0, this.pending));
        }
    }

    /** Заявка на вступление. */
    public record Request(UUID id, String name, String message, long at, int level,
                          long power, String race, String cls, int trials, int elo, boolean online) {

        /**
         * Mirrors write: the id is consumed first with m_130259_, matching the m_130077_ call that
         * opens write.
         */
        static Request read(final FriendlyByteBuf buf) {
            return new Request(buf.m_130259_(), NetUtil.str(buf, 32), NetUtil.str(buf, 256),
                    buf.readLong(), buf.m_130242_(), buf.m_130258_(),
                    NetUtil.str(buf, 32), NetUtil.str(buf, 32),
                    buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
        }

        void write(final FriendlyByteBuf buf) {
            buf.m_130077_(this.id);
            NetUtil.str(buf, this.name, 32);
            NetUtil.str(buf, this.message, 256);
            buf.writeLong(this.at);
            // As in Req, negative numeric fields are clamped to zero, while at is written as a
            // plain long and keeps its sign.
            buf.m_130130_(Math.max(0, this.level));
            buf.m_130103_(Math.max(0L, this.power));
            NetUtil.str(buf, this.race, 32);
            NetUtil.str(buf, this.cls, 32);
            buf.m_130130_(Math.max(0, this.trials));
            buf.m_130130_(Math.max(0, this.elo));
            buf.writeBoolean(this.online);
        }
    }

    public final boolean enabled;
    public final String focus;
    public final int myLevel;
    public final long myPower;
    public final String myBase;
    /** Передаётся в пределах от −1 до 2. */
    public final int myRank;
    public final int messageMax;
    public final int maxRequests;
    public final List<Req> reqs;
    public final List<String> mine;
    public final List<Request> incoming;
    public final Component notice;
    public final boolean noticeOk;

    public JoinStateS2C(final boolean enabled, final String focus, final int myLevel,
                        final long myPower, final String myBase, final int myRank,
                        final int messageMax, final int maxRequests, final List<Req> reqs,
                        final List<String> mine, final List<Request> incoming,
                        final Component notice, final boolean noticeOk) {
        this.enabled = enabled;
        // Null strings become empty and a null notice becomes Component.m_237119_(), so encode
        // never sees null for these fields. The three lists are stored as passed, without copying.
        this.focus = focus == null ? "" : focus;
        this.myLevel = myLevel;
        this.myPower = myPower;
        this.myBase = myBase == null ? "" : myBase;
        this.myRank = myRank;
        this.messageMax = messageMax;
        this.maxRequests = maxRequests;
        this.reqs = reqs;
        this.mine = mine;
        this.incoming = incoming;
        this.notice = notice == null ? Component.m_237119_() : notice;
        this.noticeOk = noticeOk;
    }

    public JoinStateS2C(final FriendlyByteBuf buf) {
        this.enabled = buf.readBoolean();
        this.focus = NetUtil.str(buf, 32);
        this.myLevel = buf.m_130242_();
        this.myPower = buf.m_130258_();
        this.myBase = NetUtil.str(buf, 64);
        // Rank travels as one signed byte, and readByte sign-extends it, so a sent -1 comes back
        // as -1.
        this.myRank = buf.readByte();
        this.messageMax = buf.m_130242_();
        this.maxRequests = buf.m_130242_();
        this.reqs = NetUtil.list(buf, MAX_GUILDS, Req::read);
        this.mine = NetUtil.list(buf, MAX_GUILDS, b -> NetUtil.str(b, 64));
        this.incoming = NetUtil.list(buf, MAX_REQUESTS, Request::read);
        this.notice = buf.m_130238_();
        this.noticeOk = buf.readBoolean();
    }

    public void encode(final FriendlyByteBuf buf) {
        buf.writeBoolean(this.enabled);
        NetUtil.str(buf, this.focus, 32);
        buf.m_130130_(Math.max(0, this.myLevel));
        buf.m_130103_(Math.max(0L, this.myPower));
        NetUtil.str(buf, this.myBase, 64);
        // Clamps into the documented range before writing: a rank of 5 is sent as 2, and -7 is
        // sent as -1.
        buf.writeByte(Math.max(-1, Math.min(2, this.myRank)));
        buf.m_130130_(Math.max(0, this.messageMax));
        buf.m_130130_(Math.max(0, this.maxRequests));
        // Each list is written with its cap and an element writer; the buffer constructor must
        // read it back with the same cap and element format.
        NetUtil.list(buf, this.reqs, MAX_GUILDS, (b, r) -> r.write(b));
        NetUtil.list(buf, this.mine, MAX_GUILDS, (b, s) -> NetUtil.str(b, s, 64));
        NetUtil.list(buf, this.incoming, MAX_REQUESTS, (b, r) -> r.write(b));
        buf.m_130083_(this.notice);
        buf.writeBoolean(this.noticeOk);
    }

    public void handle(final Supplier<NetworkEvent.Context> context) {
        // The nested lambda means SocialClient.handleJoinState is invoked only when running on the
        // client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SocialClient.handleJoinState(this));
        context.get().setPacketHandled(true);
    }

    @Nullable
    public Req req(final String baseId) {
        for (Req r : this.reqs) {
            if (r.baseId().equals(baseId)) {
                return r;
            }
        }
        return null;
    }
}
