/*
 * Sends the whole melee menu as one snapshot: the header flags and chain gap, then a count and
 * that many entries. encode caps the list at 256, clamps negative counters to 0 and cuts each
 * string to the limit it is written with. The buffer constructor reads the same fields in the same
 * order, with the same limits and the same cap. The client passes the result to
 * MeleeComboBanner.handleList.
 */
package com.evsatec.fight;

import com.evsatec.client.fight.MeleeComboBanner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C &mdash; the melee menu's content, sent as one snapshot: the master switch,
 * the pvp flag, the chain gap and, per move, its rank, unlock state, cooldowns,
 * colour and tone.
 *
 * <p>At most 256 entries travel; strings are cut to their wire limits.</p>
 */
public class MeleeListS2C {

    /** One move as the menu draws it. */
    public record Entry(String id, String master, String masterName, String masterKey,
                        String icon, String nameKey, String name, String descKey,
                        String input, String effect, int rank, int haveRank, boolean unlocked,
                        int cooldownSeconds, int readyInSeconds, int color, byte tone, float mult) {}

    public final boolean enabled;
    public final boolean pvp;
    public final int chainGapTicks;
    public final List<Entry> entries;

    public MeleeListS2C(boolean enabled, boolean pvp, int chainGapTicks, List<Entry> entries) {
        this.enabled = enabled;
        this.pvp = pvp;
        this.chainGapTicks = chainGapTicks;
        // A null list becomes List.of() so encode can call size() on it.
        this.entries = entries == null ? List.of() : entries;
    }

    public MeleeListS2C(FriendlyByteBuf buf) {
        this.enabled = buf.readBoolean();
        this.pvp = buf.readBoolean();
        this.chainGapTicks = buf.m_130242_();
        // The read count is capped at 256, as in encode, so a count of 10000 allocates and reads
        // only 256 entries.
        int n = Math.min(256, buf.m_130242_());
        List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments are evaluated left to right, so the wire order is the record's component
            // order; a new Entry component must be added at the same position here and in encode.
            list.add(new Entry(buf.m_130136_(96), buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(96),
                    buf.m_130136_(8), buf.m_130136_(128), buf.m_130136_(96), buf.m_130136_(128),
                    buf.m_130136_(32), buf.m_130136_(16),
                    buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                    buf.m_130242_(), buf.m_130242_(), buf.readInt(), buf.readByte(), buf.readFloat()));
        }
        this.entries = list;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.enabled);
        buf.writeBoolean(this.pvp);
        // A negative gap is sent as 0.
        buf.m_130130_(Math.max(0, this.chainGapTicks));
        // With 300 entries the first 256 are sent, and the count written is 256, so reader and
        // writer agree.
        int n = Math.min(256, this.entries.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Entry e = this.entries.get(i);
            buf.m_130072_(MeleeComboS2C.cut(e.id(), 96), 96);
            buf.m_130072_(MeleeComboS2C.cut(e.master(), 64), 64);
            buf.m_130072_(MeleeComboS2C.cut(e.masterName(), 64), 64);
            buf.m_130072_(MeleeComboS2C.cut(e.masterKey(), 96), 96);
            buf.m_130072_(MeleeComboS2C.cut(e.icon(), 8), 8);
            buf.m_130072_(MeleeComboS2C.cut(e.nameKey(), 128), 128);
            buf.m_130072_(MeleeComboS2C.cut(e.name(), 96), 96);
            buf.m_130072_(MeleeComboS2C.cut(e.descKey(), 128), 128);
            buf.m_130072_(MeleeComboS2C.cut(e.input(), 32), 32);
            buf.m_130072_(MeleeComboS2C.cut(e.effect(), 16), 16);
            // The four counters are sent as at least 0; for example, a readyInSeconds of -2 goes
            // out as 0. Colour, tone and mult are written unchanged.
            buf.m_130130_(Math.max(0, e.rank()));
            buf.m_130130_(Math.max(0, e.haveRank()));
            buf.writeBoolean(e.unlocked());
            buf.m_130130_(Math.max(0, e.cooldownSeconds()));
            buf.m_130130_(Math.max(0, e.readyInSeconds()));
            buf.writeInt(e.color());
            buf.writeByte(e.tone());
            buf.writeFloat(e.mult());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MeleeComboBanner.handleList(this));
        ctx.get().setPacketHandled(true);
    }
}
