/*
 * Snapshot of one machine block, built on the server and shown by the client's machine screen. The
 * server fills a blank instance field by field before encode, and the buffer constructor reads
 * every field back in the same order, so adding or moving a field means editing both. The nested
 * Stat, Cost and Row records write and read themselves and travel through NetUtil list helpers
 * whose caps must match on both sides. handle forwards the decoded view to client code.
 */
package com.evsatec.machines.net;

import com.evsatec.client.machines.MachineClient;
import com.evsatec.work.net.NetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The server's view of one machine block: its base's standing, its flags,
 * its stats and its rows, for the client's machine screen.
 *
 * <ul>
 *   <li>{@link #stats} — one key · value row per stat.</li>
 *   <li>{@link #rows} — one line per list entry.</li>
 *   <li>{@link #setting} and its bounds — the machine's knob.</li>
 *   <li>{@link #noticeKey} — the last notice, as a translation key
 *       with {@link #noticeArgs} ("" = none).</li>
 * </ul>
 */
public class MachineViewS2C
{
    /**
     * Values for status, sent as one raw byte; the numbers must match on both ends.
     */
    public static final byte ST_OK = 0;
    public static final byte ST_NO_BASE = 1;
    public static final byte ST_UNREGISTERED = 2;
    public static final byte ST_NO_PERMISSION = 3;
    public static final byte ST_DISABLED = 4;

    /**
     * Values for Row.flag, also sent as one raw byte.
     */
    public static final byte ROW_NORMAL = 0;
    public static final byte ROW_LOCKED = 1;
    public static final byte ROW_SELECTED = 2;
    public static final byte ROW_UNAVAILABLE = 3;

    public record Stat(String key, String value, int color) 
    {
        void write(FriendlyByteBuf b) 
        { 
            NetUtil.str(b, key, 128);
            NetUtil.str(b, value, 128);
            b.writeInt(color);
        }

        static Stat read(FriendlyByteBuf b) 
        {
            return new Stat(NetUtil.str(b, 128), NetUtil.str(b, 128), b.readInt());
        }
    }
    
    /** One required item, with the player's inventory count and the stockpile's count. */
    public record Cost(ResourceLocation item, int need, long inv, long store) 
    {
        /**
         * Negative counts are raised to zero before writing, so the client never receives a
         * negative need or count.
         */
        void write(FriendlyByteBuf b) 
        { 
            NetUtil.id(b, item);
            b.m_130130_(Math.max(0, need));
            b.m_130103_(Math.max(0L, inv));
            b.m_130103_(Math.max(0L, store));
        }
        
        static Cost read(FriendlyByteBuf b) 
        { 
            return new Cost(NetUtil.id(b), b.m_130242_(), b.m_130258_(), b.m_130258_()); 
        }
    }

    
    /** One list line: its id, icon + count, universe, label, detail, two numbers, a status {@code flag}, and its costs. */
    public record Row(String id, ResourceLocation icon, int iconCount, int universe, String label, String detail, long a, long b, byte flag, List<Cost> costs) 
    {
        /**
         * Fields go out in declaration order, with costs, capped at 8 entries, last. a and b are
         * written unclamped, unlike iconCount and universe, which are raised to zero if negative.
         */
        void write(FriendlyByteBuf b) 
        {
            NetUtil.str(b, id, 128);
            NetUtil.id(b, icon);
            b.m_130130_(Math.max(0, iconCount));
            b.m_130130_(Math.max(0, universe));
            NetUtil.str(b, label, 128);
            NetUtil.str(b, detail, 128);
            b.m_130103_(this.a);
            b.m_130103_(this.b);
            b.writeByte(flag);
            NetUtil.list(b, costs, 8, (out, cost) -> cost.write(out));
        }

        static Row read(FriendlyByteBuf b) 
        {
            return new Row(NetUtil.str(b, 128), NetUtil.id(b), b.m_130242_(), b.m_130242_(),
                    NetUtil.str(b, 128), NetUtil.str(b, 128),
                    b.m_130258_(), b.m_130258_(), b.readByte(), NetUtil.list(b, 8, Cost::read));
        }
    }
    
    /**
     * These defaults let the server send a sparse view: empty strings, empty lists and an empty
     * notice key stand for none, and status starts as ST_OK.
     */
    public BlockPos pos = BlockPos.f_121853_;
    public byte type;
    public String baseName = "", baseTag = "";
    public int baseColor = 0xFFB84D;
    public int baseLevel;
    public byte status = ST_OK;
    public boolean canUse, canBuild, active, working, decaying, raid;
    /** Set when {@link #noticeKey} is a good result. */
    public boolean noticeGood;
    public boolean canWithdraw;
    /** The one knob: its current value and its bounds. */
    public int setting, settingMin, settingLimit, settingMax;
    public List<Stat> stats = new ArrayList<>();
    public List<Row> rows = new ArrayList<>();
    public String noticeKey = "";
    public List<String> noticeArgs = new ArrayList<>();

    public MachineViewS2C() 
    { 
    }

    public MachineViewS2C(FriendlyByteBuf b) 
    {
        pos = b.m_130135_();
        type = b.readByte();
        baseName = NetUtil.str(b, 128);
        baseTag = NetUtil.str(b, 128);
        baseColor = b.readInt();
        baseLevel = b.m_130242_();
        status = b.readByte();
        // All eight booleans share one byte, from bit 1 for canUse up to bit 128 for canWithdraw,
        // read unsigned as 0 to 255.
        int flags = b.readUnsignedByte();
        canUse = (flags & 1) != 0;
        canBuild = (flags & 2) != 0;
        active = (flags & 4) != 0;
        working = (flags & 8) != 0;
        decaying = (flags & 16) != 0;
        raid = (flags & 32) != 0;
        noticeGood = (flags & 64) != 0;
        canWithdraw = (flags & 128) != 0;
        setting = b.m_130242_();
        settingMin = b.m_130242_();
        settingLimit = b.m_130242_();
        settingMax = b.m_130242_();
        // The caps 16, 64 and 6 mirror the ones passed in encode; changing one side alone
        // desynchronises the stream.
        stats = NetUtil.list(b, 16, Stat::read);
        rows = NetUtil.list(b, 64, Row::read);
        noticeKey = NetUtil.str(b, 128);
        noticeArgs = NetUtil.strings(b, 6);
    }

    public void encode(FriendlyByteBuf b) 
    {
        b.m_130064_(pos);
        b.writeByte(type);
        NetUtil.str(b, baseName, 128);
        NetUtil.str(b, baseTag, 128);
        b.writeInt(baseColor);
        // Only baseLevel is clamped at zero here; the four setting values below go out unchanged,
        // negatives included.
        b.m_130130_(Math.max(0, baseLevel));
        b.writeByte(status);
        // For example, canUse, active and raid set give 1 | 4 | 32 = 37. The byte has no spare
        // bit, so a ninth flag needs a wider field in both encode and the reader.
        int flags = (canUse ? 1 : 0) | (canBuild ? 2 : 0) | (active ? 4 : 0) | (working ? 8 : 0) | (decaying ? 16 : 0) | (raid ? 32 : 0) | (noticeGood ? 64 : 0) | (canWithdraw ? 128 : 0);
        b.writeByte(flags);
        b.m_130130_(setting);
        b.m_130130_(settingMin);
        b.m_130130_(settingLimit);
        b.m_130130_(settingMax);
        NetUtil.list(b, stats, 16, (out, stat) -> stat.write(out));
        NetUtil.list(b, rows, 64, (out, row) -> row.write(out));
        NetUtil.str(b, noticeKey, 128);
        NetUtil.strings(b, noticeArgs, 6);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) 
    {
        // Runs only on the client distribution and hands the view to client code; the packet is
        // marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MachineClient.handleView(this));
        ctx.get().setPacketHandled(true);
    }
}
