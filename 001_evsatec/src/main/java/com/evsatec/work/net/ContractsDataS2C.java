/*
 * Carries an NPC's contracts to the client: the NPC header followed by up to 128 contract views.
 * Each View nests up to 24 materials and two Reward blocks, and each Reward nests up to 16 item
 * counts, so write and read must keep the same field order at every level. The client derives
 * display values from the decoded data through progress, complete and isEmpty. handle forwards the
 * packet to WorkClient.handleContracts only on the client side.
 */
package com.evsatec.work.net;

import com.evsatec.client.work.WorkClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Contratos de un NPC enviados al cliente. */
public class ContractsDataS2C {
    /**
     * Values for View.state, sent as a single byte.
     */
    public static final byte AVAILABLE = 0, LOCKED = 1, DONE = 2, COOLDOWN = 3;

    public record ItemCount(ResourceLocation item, int count) {
        void write(FriendlyByteBuf buf) { NetUtil.id(buf, item); buf.m_130130_(Math.max(0, count)); }
        static ItemCount read(FriendlyByteBuf buf) { return new ItemCount(NetUtil.id(buf), buf.m_130242_()); }
    }

    public record Reward(long zeni, int statPoints, long tp, int xp,
                         List<ItemCount> items, String title, long gems) {
        /**
         * A reward with every amount at zero and no items or title; isEmpty returns true for it.
         */
        public static final Reward NONE = new Reward(0, 0, 0, 0, List.of(), "", 0);

        void write(FriendlyByteBuf buf) {
            buf.m_130103_(Math.max(0, zeni)); buf.m_130130_(Math.max(0, statPoints));
            buf.m_130103_(Math.max(0, tp)); buf.m_130130_(Math.max(0, xp));
            NetUtil.list(buf, items, 16, (b, i) -> i.write(b));
            NetUtil.str(buf, title, NetUtil.SHORT);
            buf.m_130103_(Math.max(0, gems));
        }
        static Reward read(FriendlyByteBuf buf) {
            return new Reward(buf.m_130258_(), buf.m_130242_(), buf.m_130258_(), buf.m_130242_(),
                    NetUtil.list(buf, 16, ItemCount::read), NetUtil.str(buf, NetUtil.SHORT), buf.m_130258_());
        }
        /**
         * True when no zeni, stat points, xp, items, title or gems would be given; amounts of zero
         * or below count as nothing.
         */
        public boolean isEmpty() {
            return zeni <= 0 && statPoints <= 0 && xp <= 0 && items.isEmpty() && title.isEmpty() && gems <= 0;
        }
    }

    public record Material(ResourceLocation item, int need, int got, int have) {
        void write(FriendlyByteBuf buf) {
            NetUtil.id(buf, item); buf.m_130130_(Math.max(0, need));
            buf.m_130130_(Math.max(0, got)); buf.m_130130_(Math.max(0, have));
        }
        static Material read(FriendlyByteBuf buf) {
            return new Material(NetUtil.id(buf), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }
        /**
         * A material with need 0 counts as complete, and got above need also counts.
         */
        public boolean complete() { return got >= need; }
    }

    public record View(String id, String giver, String name, String desc, int minLevel,
                       String repeat, int stages, int stage, int completions, byte state,
                       String stageName, List<Material> materials, Reward stageReward,
                       Reward finalReward, long renewPrice) {
        void write(FriendlyByteBuf buf) {
            NetUtil.str(buf, id, NetUtil.SHORT); NetUtil.str(buf, giver, 32);
            NetUtil.str(buf, name, NetUtil.SHORT); NetUtil.str(buf, desc, 512);
            buf.m_130130_(Math.max(0, minLevel)); NetUtil.str(buf, repeat, 16);
            buf.m_130130_(Math.max(0, stages)); buf.m_130130_(Math.max(0, stage));
            buf.m_130130_(Math.max(0, completions)); buf.writeByte(state);
            NetUtil.str(buf, stageName, NetUtil.SHORT);
            NetUtil.list(buf, materials, 24, (b, m) -> m.write(b));
            // Unlike the other numbers here, renewPrice is written as a full long with no
            // clamping, so a negative value reaches the client unchanged.
            stageReward.write(buf); finalReward.write(buf); buf.writeLong(renewPrice);
        }
        static View read(FriendlyByteBuf buf) {
            return new View(NetUtil.str(buf, NetUtil.SHORT), NetUtil.str(buf, 32),
                    NetUtil.str(buf, NetUtil.SHORT), NetUtil.str(buf, 512),
                    buf.m_130242_(), NetUtil.str(buf, 16), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.readByte(), NetUtil.str(buf, NetUtil.SHORT),
                    NetUtil.list(buf, 24, Material::read), Reward.read(buf), Reward.read(buf), buf.readLong());
        }

        /**
         * The fraction is finished stages plus the current stage's share of delivered materials,
         * divided by stages. Each material's got is capped at its need, so surplus of one material
         * cannot cover another, and the sums use long to avoid int overflow. Example: stages 3,
         * stage 1, materials 4 of 10 and 9 of 5 give got 9 of need 15, so current is 0.6 and the
         * result is (1 + 0.6) / 3 ≈ 0.53.
         */
        public float progress() {
            // With no stages there is nothing to measure, and returning here avoids dividing by
            // zero.
            if (stages <= 0) return 0f;
            if (stage >= stages) return 1f;
            long need = 0, got = 0;
            for (Material m : materials) { need += m.need(); got += Math.min(m.need(), m.got()); }
            // A stage that needs no materials adds 0 instead of dividing by zero.
            float current = need <= 0 ? 0f : (float) got / need;
            return Math.min(1f, (stage + current) / stages);
        }
    }

    public final NpcHeader header;
    public final List<View> contracts;

    public ContractsDataS2C(NpcHeader header, List<View> contracts) { this.header = header; this.contracts = contracts; }

    public ContractsDataS2C(FriendlyByteBuf buf) { header = NpcHeader.read(buf); contracts = NetUtil.list(buf, 128, View::read); }

    public void encode(FriendlyByteBuf buf) { header.write(buf); NetUtil.list(buf, contracts, 128, (b, v) -> v.write(b)); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> WorkClient.handleContracts(this));
        ctx.get().setPacketHandled(true);
    }
}
