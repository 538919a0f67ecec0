/*
 * Carries hub state from server to client as a list of sections, each with its ledger rows, plus a
 * list of goals. Each record writes and reads its own fields in one fixed order, and the message
 * writes sections before goals, so the decoder must mirror every step. On arrival, the handler
 * passes the decoded message to HubClient.handleSummary, and only on the client.
 */
package com.evsatec.hub;

import com.evsatec.client.hub.HubClient;
import com.evsatec.work.net.NetUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The hub payload: every section's standing plus the current goals. */
public class HubSummaryS2C {

    /** One ledger line inside a section. */
    public record Row(Component label, Component value, int color, float progress) {

        static Row read(FriendlyByteBuf b) {
            return new Row(b.m_130238_(), b.m_130238_(), b.readInt(), b.readFloat());
        }

        void write(FriendlyByteBuf b) {
            b.m_130083_(label);
            b.m_130083_(value);
            b.writeInt(color);
            b.writeFloat(progress);
        }
    }

    /** One star. `status` is its short headline; `badge` is a non-negative count. */
    public record Section(String id, Component status, int badge, List<Row> rows) {

        static Section read(FriendlyByteBuf b) {
            // The limits 24 and 12 given here match those in write(), so a change to one must be
            // made in both.
            return new Section(NetUtil.str(b, 24), b.m_130238_(), b.m_130242_(),
                    NetUtil.list(b, 12, Row::read));
        }

        void write(FriendlyByteBuf b) {
            NetUtil.str(b, id, 24);
            b.m_130083_(status);
            // A negative badge goes out as 0, so the count a client reads is never negative.
            b.m_130130_(Math.max(0, badge));
            NetUtil.list(b, rows, 12, (x, r) -> r.write(x));
        }
    }

    /** An objective tied to a section, with its progress. */
    public record Goal(String section, Component text, long done, long max, int color) {

        static Goal read(FriendlyByteBuf b) {
            return new Goal(NetUtil.str(b, 24), b.m_130238_(), b.m_130258_(), b.m_130258_(),
                    b.readInt());
        }

        void write(FriendlyByteBuf b) {
            NetUtil.str(b, section, 24);
            b.m_130083_(text);
            b.m_130103_(Math.max(0L, done));
            // max is raised to at least 1 and done to at least 0, so complete() can differ before
            // and after transfer. A goal with done 0 and max 0 is complete on the sender (0 >= 0),
            // but it arrives as done 0, max 1 and is not.
            b.m_130103_(Math.max(1L, max));
            b.writeInt(color);
        }

        public boolean complete() {
            return done >= max;
        }
    }

    public final List<Section> sections;
    public final List<Goal> goals;

    public HubSummaryS2C(List<Section> sections, List<Goal> goals) {
        this.sections = sections;
        this.goals = goals;
    }

    public HubSummaryS2C(FriendlyByteBuf b) {
        this.sections = NetUtil.list(b, 16, Section::read);
        this.goals = NetUtil.list(b, 12, Goal::read);
    }

    public void encode(FriendlyByteBuf b) {
        NetUtil.list(b, sections, 16, (x, s) -> s.write(x));
        NetUtil.list(b, goals, 12, (x, g) -> g.write(x));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HubClient.handleSummary(this));
        ctx.get().setPacketHandled(true);
    }
}
