/*
 * Carries a complete building-screen snapshot from server to client: header fields, a stats list,
 * a list of entries with buttons, a notice banner, dragon-ball sets, capacity and a manage flag.
 * The buffer constructor reads the fields in exactly the order encode writes them, and each nested
 * record's read mirrors its write. Any field added, removed or reordered must therefore change in
 * both places, or every later field decodes wrongly. handle passes the decoded object to
 * BuildingClient.handleView only when running on the client.
 */
package com.evsatec.buildings;

import com.evsatec.client.buildings.BuildingClient;
import com.evsatec.work.net.NetUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → cliente: o estado completo da UI de um edifício. O cliente
 * só renderiza este snapshot. Uma classe só cobre os 5 aposentos — cada
 * item da lista carrega os próprios botões.
 */
public class BuildingViewS2C {

    /** Linha de stat do cabeçalho — valor já formatado no servidor. */
    public record Stat(Component label, Component value, int color) {
        /**
         * The read order (label, value, color) must match write below, since the buffer holds no
         * field markers.
         */
        static Stat read(FriendlyByteBuf b) {
            return new Stat(b.m_130238_(), b.m_130238_(), b.readInt());
        }
        void write(FriendlyByteBuf b) {
            b.m_130083_(label);
            b.m_130083_(value);
            b.writeInt(color);
        }
    }

    /** Uma linha da lista central, com até dois botões. */
    public record Entry(ItemStack icon, Component title, Component subtitle,
                        List<Component> lines, Component button, byte action, String arg, boolean enabled,
                        int color, Component button2, byte action2, String arg2, boolean enabled2,
                        boolean header) {
        /**
         * Reads in write's order: icon, title, subtitle, up to the lines limit of 8, then the
         * first button's text, action byte, 64-limited argument and enabled flag, the color, the
         * second button's four fields, and finally the header flag.
         */
        static Entry read(FriendlyByteBuf b) {
            return new Entry(b.m_130267_(), b.m_130238_(), b.m_130238_(),
                    NetUtil.list(b, 8, FriendlyByteBuf::m_130238_),
                    b.m_130238_(), b.readByte(), NetUtil.str(b, 64), b.readBoolean(), b.readInt(),
                    b.m_130238_(), b.readByte(), NetUtil.str(b, 64), b.readBoolean(), b.readBoolean());
        }
        /**
         * Both button slots are always written, so an entry that uses only one button still
         * carries the button2, action2, arg2 and enabled2 fields. The string limit of 64 and the
         * list limit of 8 match the values read uses.
         */
        void write(FriendlyByteBuf b) {
            b.m_130055_(icon);
            b.m_130083_(title);
            b.m_130083_(subtitle);
            NetUtil.list(b, lines, 8, FriendlyByteBuf::m_130083_);
            b.m_130083_(button);
            b.writeByte(action);
            NetUtil.str(b, arg, 64);
            b.writeBoolean(enabled);
            b.writeInt(color);
            b.m_130083_(button2);
            b.writeByte(action2);
            NetUtil.str(b, arg2, 64);
            b.writeBoolean(enabled2);
            b.writeBoolean(header);
        }
    }

    /** Um conjunto de esferas: estrelas das 7 esferas, se pode invocar e o dragão. */
    public record BallSet(String set, Component name, int[] stars, boolean summonable, Component dragon) {
        static BallSet read(FriendlyByteBuf b) {
            String set = NetUtil.str(b, 32);
            Component name = b.m_130238_();
            int[] stars = new int[7];
            // Always reads exactly seven star values, matching the fixed count write sends.
            for (int i = 0; i < 7; i++) stars[i] = b.m_130242_();
            return new BallSet(set, name, stars, b.readBoolean(), b.m_130238_());
        }
        void write(FriendlyByteBuf b) {
            NetUtil.str(b, set, 32);
            b.m_130083_(name);
            // Pads or trims to seven values and clamps negatives to 0. For example, stars {3, -1}
            // is sent as 3,0,0,0,0,0,0, and any array element past index 6 is not sent.
            for (int i = 0; i < 7; i++) b.m_130130_(i < stars.length ? Math.max(0, stars[i]) : 0);
            b.writeBoolean(summonable);
            b.m_130083_(dragon);
        }
    }

    public final boolean open;
    /**
     * Stored as the building type's id string and sent with a length limit of 32.
     */
    public final String type;       // BuildingType.id()
    public final BlockPos core;
    public final int accent;        // ARGB
    public final Component title;
    public final Component subtitle;
    public final int level;
    public final int maxLevel;
    public final List<Stat> stats;
    public final List<Entry> entries;
    public final Component notice;    // faixa de aviso
    public final int noticeColor;
    public final List<BallSet> balls;
    public final int capacity;
    public final boolean manage;

    public BuildingViewS2C(boolean open, String type, BlockPos core, int accent, Component title,
                           Component subtitle, int level, int maxLevel, List<Stat> stats, List<Entry> entries,
                           Component notice, int noticeColor, List<BallSet> balls, int capacity, boolean manage) {
        this.open = open;
        // A null type becomes "" and a null core becomes a fixed BlockPos constant, so encode
        // never gets null for these two. Title, lists and the other references are stored as
        // given, with no substitution.
        this.type = type == null ? "" : type;
        this.core = core == null ? BlockPos.f_121853_ : core;
        this.accent = accent;
        this.title = title;
        this.subtitle = subtitle;
        this.level = level;
        this.maxLevel = maxLevel;
        this.stats = stats;
        this.entries = entries;
        this.notice = notice;
        this.noticeColor = noticeColor;
        this.balls = balls;
        this.capacity = capacity;
        this.manage = manage;
    }

    /**
     * Decoding constructor, used as the channel's decoder. Each read below lines up one-to-one
     * with a write in encode.
     */
    public BuildingViewS2C(FriendlyByteBuf b) {
        this.open = b.readBoolean();
        this.type = NetUtil.str(b, 32);
        this.core = b.m_130135_();
        this.accent = b.readInt();
        this.title = b.m_130238_();
        this.subtitle = b.m_130238_();
        this.level = b.m_130242_();
        this.maxLevel = b.m_130242_();
        // The list limits 16, 160 and 8 are the same values encode passes for stats, entries and
        // balls.
        this.stats = NetUtil.list(b, 16, Stat::read);
        this.entries = NetUtil.list(b, 160, Entry::read);
        this.notice = b.m_130238_();
        this.noticeColor = b.readInt();
        this.balls = NetUtil.list(b, 8, BallSet::read);
        this.capacity = b.m_130242_();
        this.manage = b.readBoolean();
    }

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(open);
        NetUtil.str(b, type, 32);
        b.m_130064_(core);
        b.writeInt(accent);
        b.m_130083_(title);
        b.m_130083_(subtitle);
        // level, maxLevel and capacity are clamped to at least 0 before writing, so a level of -3
        // arrives as 0. accent and noticeColor are written raw as full ints, because ARGB colors
        // can be negative.
        b.m_130130_(Math.max(0, level));
        b.m_130130_(Math.max(0, maxLevel));
        NetUtil.list(b, stats, 16, (x, s) -> s.write(x));
        NetUtil.list(b, entries, 160, (x, e) -> e.write(x));
        b.m_130083_(notice);
        b.writeInt(noticeColor);
        NetUtil.list(b, balls, 8, (x, s) -> s.write(x));
        b.m_130130_(Math.max(0, capacity));
        b.writeBoolean(manage);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // A parte client-only fica atrás do DistExecutor — nada do client
        // é resolvido no servidor dedicado.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BuildingClient.handleView(this));
        // Marked handled on both dists, even on a server where the client branch does nothing.
        context.get().setPacketHandled(true);
    }
}
