/*
 * Carries a player's challenge panel to the client: header flags, server time, the cycle end
 * times, a status line, then the daily and weekly lists. encode writes these fields and the buffer
 * constructor reads them in exactly the same order. Each list is capped at MAX entries and each
 * entry's rewards at MAX_REWARDS on both sides. handle passes the decoded object to
 * ChallengeClient.handle only on the client dist.
 */
package com.evsatec.vip;

import com.evsatec.client.vip.ChallengeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ChallengesS2C {
    private static final int MAX = 12;
    private static final int MAX_REWARDS = 12;

    /** Una fila del panel. */
    public record Entry(String id, Component name, Component desc, String icon, String type,
                        long progress, long target, boolean claimed, List<Component> rewards) {
        /**
         * write sends target as at least 1, so a received entry with progress 0 and target 0
         * arrives as 0 of 1 and is not done.
         */
        public boolean done() { return progress >= target; }
    }

    /** Si los retos están activos. */
    public boolean enabled = true;
    /** Si el jugador está dentro ahora. */
    public boolean inside;
    /** Hora actual del servidor. */
    public long serverNow;
    /** Fin del ciclo diario / semanal. */
    public long dayEnds;
    public long weekEnds;
    /** Una línea de estado. */
    public Component message = Component.m_237119_();
    public boolean messageOk;

    public final List<Entry> daily = new ArrayList<>();
    public final List<Entry> weekly = new ArrayList<>();

    /** Si además hay que abrir el panel. */
    public boolean open;

    /**
     * Empty state for the server to fill in before encode.
     */
    public ChallengesS2C() {}

    public ChallengesS2C(FriendlyByteBuf buf) {
        // This order must match encode field for field; open comes first on the wire even though
        // it is declared last.
        this.open = buf.readBoolean();
        this.enabled = buf.readBoolean();
        this.inside = buf.readBoolean();
        this.serverNow = buf.readLong();
        this.dayEnds = buf.readLong();
        this.weekEnds = buf.readLong();
        this.message = buf.m_130238_();
        this.messageOk = buf.readBoolean();
        read(buf, daily);
        read(buf, weekly);
    }

    private static void read(FriendlyByteBuf buf, List<Entry> into) {
        // Reading at most MAX entries matches write, which never sends a count above MAX.
        int n = Math.min(MAX, buf.m_130242_());
        for (int i = 0; i < n; i++) {
            // The limits 48, 96 and 24 must stay equal to the ones write passes for id, icon and
            // type.
            String id = buf.m_130136_(48);
            Component name = buf.m_130238_();
            Component desc = buf.m_130238_();
            String icon = buf.m_130136_(96);
            String type = buf.m_130136_(24);
            // Progress and target are read with the method paired to write's m_130103_, not with
            // readLong.
            long progress = buf.m_130258_();
            long target = buf.m_130258_();
            boolean claimed = buf.readBoolean();
            int r = Math.min(MAX_REWARDS, buf.m_130242_());
            List<Component> rewards = new ArrayList<>(r);
            for (int j = 0; j < r; j++) rewards.add(buf.m_130238_());
            into.add(new Entry(id, name, desc, icon, type, progress, target, claimed, rewards));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.writeBoolean(enabled);
        buf.writeBoolean(inside);
        buf.writeLong(serverNow);
        buf.writeLong(dayEnds);
        buf.writeLong(weekEnds);
        buf.m_130083_(message);
        buf.writeBoolean(messageOk);
        write(buf, daily);
        write(buf, weekly);
    }

    private static void write(FriendlyByteBuf buf, List<Entry> list) {
        // Entries past MAX are left out; for example, 15 daily entries send a count of 12 and only
        // the first 12 rows.
        int n = Math.min(MAX, list.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Entry e = list.get(i);
            buf.m_130072_(e.id(), 48);
            buf.m_130083_(e.name());
            buf.m_130083_(e.desc());
            // An icon longer than 96 characters is replaced with minecraft:paper rather than cut,
            // while a long type is truncated to its first 24 characters.
            buf.m_130072_(e.icon().length() > 96 ? "minecraft:paper" : e.icon(), 96);
            buf.m_130072_(e.type().length() > 24 ? e.type().substring(0, 24) : e.type(), 24);
            // Negative progress goes out as 0 and target as at least 1, so progress -5 with target
            // 0 becomes 0 and 1.
            buf.m_130103_(Math.max(0L, e.progress()));
            buf.m_130103_(Math.max(1L, e.target()));
            buf.writeBoolean(e.claimed());
            int r = Math.min(MAX_REWARDS, e.rewards().size());
            buf.m_130130_(r);
            for (int j = 0; j < r; j++) buf.m_130083_(e.rewards().get(j));
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier runs ChallengeClient.handle only on the client dist; the packet is
        // marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ChallengeClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
