/*
 * Carries one viewer's guild-operations screen from server to client, with a fixed header followed
 * by sections that are present only when the flags say so. The server fills a Builder and calls
 * build(); encode writes the fields in a fixed order. The buffer constructor runs readBuilder,
 * which reads them back in exactly that order. Every list is cut to a cap when written, and the
 * decoder rejects any count above the same cap. Once decoded, handle passes the view to the
 * client-side guild screen code.
 */
package com.evsatec.guild;

import com.evsatec.client.guild.GuildOpsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Estado de las operaciones del gremio para un único espectador: los flags
 * declaran qué bloques opcionales acompañan. {@code readBuilder} es el único
 * que lee del buffer y {@code encode} el único que escribe.
 */
public class GuildOpsViewS2C {

    /**
     * Each flag is a distinct power of two, so several are combined with bitwise OR into one int
     * and tested one at a time with has(); F_MEMBER also decides whether anything past the header
     * is on the wire.
     */
    public static final int F_OPEN = 1, F_ENABLED = 2, F_MEMBER = 4,
            F_OFFICER = 8, F_ELITE_UNLOCKED = 16, F_PVP_BUFFS = 32,
            F_RANKING = 64, F_REROLL = 128, F_ELITE_ENABLED = 256;

    /** Clase del contrato. */
    public static final byte KIND_DAILY = 0, KIND_WEEKLY = 1, KIND_ELITE = 2;

    /**
     * Stored in Contract.state and written as a single byte, like the KIND_ values in
     * Contract.kind.
     */
    public static final byte STATE_ACTIVE = 0, STATE_COMPLETING = 1, STATE_PAID = 2;

    // ── Cotas anti-DoS: validadas en el encoder y el decoder ──

    private static final int MAX_CONTRACTS = 12, MAX_STACKS = 16, MAX_TOP = 3,
            MAX_BUFFS = 8, MAX_OFFERS = 24, MAX_RANK = 10, MAX_REWARDS = 60;

    // ── Encabezado (siempre) ──

    public final int flags;
    /**
     * Written as one byte clamped to the range -1..16; the decoder reads a signed byte, so -1
     * arrives as -1.
     */
    public final int tab;
    /**
     * Limited to 128 characters on both write and read.
     */
    public final String reason;
    /**
     * Part of the header, so it is sent even to a non-member; negative values are written as 0.
     */
    public final long myZeni;

    // ── Encabezado (solo con F_MEMBER) ──

    public final String name;
    /**
     * Cut to 16 characters; name is cut to 64.
     */
    public final String tag;
    public final int color;
    public final int level;
    /**
     * Written without clamping, unlike level, so the Builder default of -1 reaches the client
     * unchanged.
     */
    public final int myRank;
    public final long medals;
    public final long weekMedals;
    public final long treasury;
    /** Tiempo restante hasta el reinicio diario / semanal. */
    public final long dayResetIn;
    /**
     * Both reset timers are written and read as plain longs with no clamping, so negative values
     * keep their sign.
     */
    public final long weekResetIn;
    public final long rerollMedals;
    public final long rerollZeni;
    public final int rerollsLeft;
    public final int eliteMinLevel;
    public final int buyToken;
    public final int maxBuffHours;
    /**
     * This float is a header setting and is separate from the long minShare carried by each
     * Contract.
     */
    public final float minShare;
    public final float mvpBonus;
    /**
     * Negative values are written as 0.
     */
    public final int myPlace;

    /**
     * Each list is truncated to its cap by encode; a decoded list never exceeds that cap, because
     * readBuilder throws first.
     */
    public final List<Contract> contracts;
    public final List<GuildEventInfo> events;
    public final List<Buff> buffs;
    public final List<BuffOffer> buffOffers;
    public final List<Relic> relics;
    public final List<ItemOffer> items;
    public final List<RankRow> ranking;
    public final List<RankRow> lastWeek;
    public final List<RankPrize> prizes;
    public final List<Reward> rewards;

    /**
     * Name cut to 32 characters, negative amount sent as 0; a contract carries at most three
     * entries.
     */
    public record Top(String name, long amount) {}

    /**
     * The two stack lists are each capped at 16 entries by writeStacks and readStacks.
     */
    public record Prize(long xp, long medals, long treasury, List<Stack> store,
                        long zeni, int statPoints, long tp, int fragments,
                        List<Stack> items) {

        /**
         * Negative counts become 0, and the field order here must match read() exactly, since
         * nothing on the wire marks where each field starts.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130103_(Math.max(0L, xp));
            buf.m_130103_(Math.max(0L, medals));
            buf.m_130103_(Math.max(0L, treasury));
            writeStacks(buf, store);
            buf.m_130103_(Math.max(0L, zeni));
            buf.m_130130_(Math.max(0, statPoints));
            buf.m_130103_(Math.max(0L, tp));
            buf.m_130130_(Math.max(0, fragments));
            writeStacks(buf, items);
        }

        /**
         * Java evaluates constructor arguments left to right, so the argument order doubles as the
         * read order and has to mirror write().
         */
        static Prize read(FriendlyByteBuf buf) {
            return new Prize(buf.m_130258_(), buf.m_130258_(), buf.m_130258_(),
                    readStacks(buf), buf.m_130258_(), buf.m_130242_(),
                    buf.m_130258_(), buf.m_130242_(), readStacks(buf));
        }
    }

    /**
     * top holds at most three entries; rerollable and guildWide travel together as two bits of one
     * byte.
     */
    public record Contract(String uid, byte kind, String objective, String subject,
                           String nameKey, long goal, long progress, long expiresIn,
                           byte state, long mine, long minShare, List<Top> top,
                           Prize prize, int have, boolean rerollable, boolean guildWide) {}

    /**
     * The buff id is limited to 16 characters and leftMs is sent as a raw long.
     */
    public record Buff(String buff, double bonus, long leftMs, boolean champion) {}

    /**
     * Negative minutes, price and minLevel are written as 0.
     */
    public record BuffOffer(String id, String buff, double bonus, int minutes, long price, int minLevel) {}

    /**
     * The icon may be up to 96 characters, while id and perk may be up to 32.
     */
    public record Relic(String id, String perk, String icon, int rank, int maxRank,
                        double perRank, long nextPrice, int nextLevel) {}

    /**
     * At most 24 offers are sent, and each numeric field is clamped to 0 or above.
     */
    public record ItemOffer(String id, String item, int count, long price,
                            int minLevel, int limit, int bought) {}

    /**
     * Shared by the current ranking (up to 11 rows) and last week's ranking (up to 10 rows),
     * through writeRank and readRank.
     */
    public record RankRow(int place, String name, String tag, int color, int level,
                          long medals, boolean mine) {}

    /** Premio nominal del puesto. */
    public record RankPrize(long medals, double bonus, int days) {}

    /**
     * args holds up to six strings of at most 128 characters each; items is capped at 16 stacks.
     */
    public record Reward(String id, String reason, List<String> args, long zeni,
                         long tp, int statPoints, int fragments, List<Stack> items,
                         long expiresIn) {}

    /**
     * Field values are copied from the builder, but each list is the builder's own instance, so
     * the view and the builder share the same lists.
     */
    private GuildOpsViewS2C(Builder b, boolean copy) {
        this.flags = b.flags;
        this.tab = b.tab;
        this.reason = b.reason;
        this.myZeni = b.myZeni;
        this.name = b.name;
        this.tag = b.tag;
        this.color = b.color;
        this.level = b.level;
        this.myRank = b.myRank;
        this.medals = b.medals;
        this.weekMedals = b.weekMedals;
        this.treasury = b.treasury;
        this.dayResetIn = b.dayResetIn;
        this.weekResetIn = b.weekResetIn;
        this.rerollMedals = b.rerollMedals;
        this.rerollZeni = b.rerollZeni;
        this.rerollsLeft = b.rerollsLeft;
        this.eliteMinLevel = b.eliteMinLevel;
        this.buyToken = b.buyToken;
        this.maxBuffHours = b.maxBuffHours;
        this.minShare = b.minShare;
        this.mvpBonus = b.mvpBonus;
        this.myPlace = b.myPlace;
        this.contracts = b.contracts;
        this.events = b.events;
        this.buffs = b.buffs;
        this.buffOffers = b.buffOffers;
        this.relics = b.relics;
        this.items = b.items;
        this.ranking = b.ranking;
        this.lastWeek = b.lastWeek;
        this.prizes = b.prizes;
        this.rewards = b.rewards;
    }

    /**
     * Example: flags 5 (F_OPEN | F_MEMBER) gives true for F_MEMBER and false for F_ENABLED,
     * because 5 & 2 is 0.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    /** Builder: el servidor rellena solo lo que acompaña. */
    public static final class Builder {
        /**
         * Left at 0, F_MEMBER is unset, so only tab, reason and myZeni are encoded.
         */
        public int flags;
        public int tab = -1;
        public String reason = "";
        public long myZeni;
        public String name = "", tag = "";
        /**
         * These defaults are what a non-member view keeps after decoding, because readBuilder
         * returns before touching them.
         */
        public int color, level = 1, myRank = -1;
        public long medals, weekMedals, treasury, dayResetIn, weekResetIn;
        public long rerollMedals, rerollZeni;
        public int rerollsLeft, eliteMinLevel, buyToken, maxBuffHours;
        public float minShare, mvpBonus;
        public int myPlace;
        /**
         * Every list starts empty rather than null, so encode can call size() on any section the
         * server never filled.
         */
        public List<Contract> contracts = new ArrayList<>();
        public List<GuildEventInfo> events = new ArrayList<>();
        public List<Buff> buffs = new ArrayList<>();
        public List<BuffOffer> buffOffers = new ArrayList<>();
        public List<Relic> relics = new ArrayList<>();
        public List<ItemOffer> items = new ArrayList<>();
        public List<RankRow> ranking = new ArrayList<>();
        public List<RankRow> lastWeek = new ArrayList<>();
        public List<RankPrize> prizes = new ArrayList<>();
        public List<Reward> rewards = new ArrayList<>();

        /**
         * The builder stays usable afterwards, but its lists are now shared with the returned
         * view.
         */
        public GuildOpsViewS2C build() {
            return new GuildOpsViewS2C(this, true);
        }
    }

    // ── Tipos compartidos: valores de RECOMPENSA (lo que se otorga, no los
    //    slots del inventario) ──

    /** Id del item serializado y cantidad. */
    public record Stack(String item, int count) {
        /**
         * The item id is cut to 96 characters before writing, so the 96-character read limit
         * always accepts it.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130072_(cut(item, 96), 96);
            buf.m_130130_(Math.max(0, count));
        }
        /**
         * The read order mirrors write(): item id first, then count.
         */
        static Stack read(FriendlyByteBuf buf) {
            return new Stack(buf.m_130136_(96), buf.m_130242_());
        }
    }

    /**
     * A null string becomes empty, and a longer one is cut to max characters; for example,
     * "abcdef" with max 4 becomes "abcd".
     */
    static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Reads a list length and throws when it is negative or above max, before anything is
     * allocated for that count.
     */
    private static int size(FriendlyByteBuf buf, int max) {
        int n = buf.m_130242_();
        if (n < 0 || n > max) {
            throw new IllegalArgumentException("lista demasiado grande: " + n);
        }
        return n;
    }

    /**
     * A null list is written as zero entries, and entries past the 16th are dropped; for example,
     * 20 stacks send 16.
     */
    static void writeStacks(FriendlyByteBuf buf, List<Stack> list) {
        int n = list == null ? 0 : Math.min(MAX_STACKS, list.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) list.get(i).write(buf);
    }

    /**
     * The element count is checked against the same cap that writeStacks enforces, so well-formed
     * data always passes.
     */
    static List<Stack> readStacks(FriendlyByteBuf buf) {
        int n = size(buf, MAX_STACKS);
        List<Stack> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(Stack.read(buf));
        return out;
    }

    /**
     * Place and level are written as given, whereas medals are clamped to 0 or above.
     */
    private static void writeRank(FriendlyByteBuf buf, RankRow r) {
        buf.m_130130_(r.place());
        buf.m_130072_(cut(r.name(), 64), 64);
        buf.m_130072_(cut(r.tag(), 16), 16);
        buf.writeInt(r.color());
        buf.m_130130_(r.level());
        buf.m_130103_(Math.max(0L, r.medals()));
        buf.writeBoolean(r.mine());
    }

    /**
     * Arguments are evaluated left to right, following the field order used by writeRank.
     */
    private static RankRow readRank(FriendlyByteBuf buf) {
        return new RankRow(buf.m_130242_(), buf.m_130136_(64), buf.m_130136_(16),
                buf.readInt(), buf.m_130242_(), buf.m_130258_(), buf.readBoolean());
    }

    /**
     * Decoding goes through a Builder so that the private constructor can fill every final field
     * from one place.
     */
    public GuildOpsViewS2C(FriendlyByteBuf buf) {
        this(readBuilder(buf), true);
    }

    /**
     * The field and section order here must match encode exactly; any change on one side needs the
     * same change on the other.
     */
    private static Builder readBuilder(FriendlyByteBuf buf) {
        Builder b = new Builder();
        b.flags = buf.m_130242_();
        b.tab = buf.readByte();
        b.reason = buf.m_130136_(128);
        b.myZeni = buf.m_130258_();
        // For a non-member, the remaining fields keep the Builder defaults and every list stays
        // empty, matching encode's early return.
        if ((b.flags & F_MEMBER) == 0) return b;

        b.name = buf.m_130136_(64);
        b.tag = buf.m_130136_(16);
        b.color = buf.readInt();
        b.level = buf.m_130242_();
        b.myRank = buf.m_130242_();
        b.medals = buf.m_130258_();
        b.weekMedals = buf.m_130258_();
        b.treasury = buf.m_130258_();
        b.dayResetIn = buf.readLong();
        b.weekResetIn = buf.readLong();
        b.rerollMedals = buf.m_130258_();
        b.rerollZeni = buf.m_130258_();
        b.rerollsLeft = buf.m_130242_();
        b.eliteMinLevel = buf.m_130242_();
        b.buyToken = buf.m_130242_();
        b.maxBuffHours = buf.m_130242_();
        b.minShare = buf.readFloat();
        b.mvpBonus = buf.readFloat();
        b.myPlace = buf.m_130242_();

        // For each contract, fields are read in encode's order: strings, numbers, the top list,
        // the prize, then the flag byte.
        int n = size(buf, MAX_CONTRACTS);
        for (int i = 0; i < n; i++) {
            String uid = buf.m_130136_(48);
            byte kind = buf.readByte();
            String objective = buf.m_130136_(32);
            String subject = buf.m_130136_(96);
            String nameKey = buf.m_130136_(128);
            long goal = buf.m_130258_();
            long progress = buf.m_130258_();
            long expiresIn = buf.readLong();
            byte state = buf.readByte();
            long mine = buf.m_130258_();
            long minShare = buf.m_130258_();
            // A nested top list with more than three entries is rejected on its own, even when the
            // outer contract count is valid.
            int m = size(buf, MAX_TOP);
            List<Top> top = new ArrayList<>(m);
            for (int j = 0; j < m; j++) {
                top.add(new Top(buf.m_130136_(32), buf.m_130258_()));
            }
            Prize prize = Prize.read(buf);
            int have = buf.m_130242_();
            // Bit 1 carries rerollable and bit 2 carries guildWide; for example, 3 sets both and 2
            // sets only guildWide.
            byte bits = buf.readByte();
            b.contracts.add(new Contract(uid, kind, objective, subject, nameKey,
                    goal, progress, expiresIn, state, mine, minShare, top, prize,
                    have, (bits & 1) != 0, (bits & 2) != 0));
        }
        // The event list is read by GuildEventInfo and must stay at this position, matching the
        // writeList call in encode.
        b.events = GuildEventInfo.readList(buf);

        n = size(buf, MAX_BUFFS);
        for (int i = 0; i < n; i++) {
            b.buffs.add(new Buff(buf.m_130136_(16), buf.readDouble(),
                    buf.readLong(), buf.readBoolean()));
        }
        // Buff offers, relics and item offers each use the cap of 24.
        n = size(buf, MAX_OFFERS);
        for (int i = 0; i < n; i++) {
            b.buffOffers.add(new BuffOffer(buf.m_130136_(32), buf.m_130136_(16),
                    buf.readDouble(), buf.m_130242_(), buf.m_130258_(), buf.m_130242_()));
        }
        n = size(buf, MAX_OFFERS);
        for (int i = 0; i < n; i++) {
            b.relics.add(new Relic(buf.m_130136_(32), buf.m_130136_(32), buf.m_130136_(96),
                    buf.m_130242_(), buf.m_130242_(), buf.readDouble(),
                    buf.m_130258_(), buf.m_130242_()));
        }
        n = size(buf, MAX_OFFERS);
        for (int i = 0; i < n; i++) {
            b.items.add(new ItemOffer(buf.m_130136_(32), buf.m_130136_(96), buf.m_130242_(),
                    buf.m_130258_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_()));
        }

        // The current ranking allows one more row than lastWeek and prizes, so up to 11 rows.
        n = size(buf, MAX_RANK + 1);
        for (int i = 0; i < n; i++) b.ranking.add(readRank(buf));
        n = size(buf, MAX_RANK);
        for (int i = 0; i < n; i++) b.lastWeek.add(readRank(buf));
        n = size(buf, MAX_RANK);
        for (int i = 0; i < n; i++) {
            b.prizes.add(new RankPrize(buf.m_130258_(), buf.readDouble(), buf.m_130242_()));
        }

        n = size(buf, MAX_REWARDS);
        for (int i = 0; i < n; i++) {
            String id = buf.m_130136_(32);
            String reason = buf.m_130136_(128);
            // A reward with more than six arguments causes the whole read to fail.
            int m = size(buf, 6);
            List<String> args = new ArrayList<>(m);
            for (int j = 0; j < m; j++) args.add(buf.m_130136_(128));
            // The amounts, the stack list and expiresIn are read in argument order, which matches
            // the write order in encode.
            b.rewards.add(new Reward(id, reason, args, buf.m_130258_(), buf.m_130258_(),
                    buf.m_130242_(), buf.m_130242_(), readStacks(buf), buf.readLong()));
        }
        return b;
    }

    /**
     * Nothing here throws for a list that is too long: each one is silently truncated to the cap
     * that the decoder accepts.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(flags);
        // Examples: a tab of 20 is sent as 16, and -5 is sent as -1.
        buf.writeByte(Math.max(-1, Math.min(16, tab)));
        buf.m_130072_(cut(reason, 128), 128);
        buf.m_130103_(Math.max(0L, myZeni));
        // This stops at the same point where readBuilder returns for non-members.
        if ((flags & F_MEMBER) == 0) return;

        buf.m_130072_(cut(name, 64), 64);
        buf.m_130072_(cut(tag, 16), 16);
        buf.writeInt(color);
        buf.m_130130_(Math.max(0, level));
        buf.m_130130_(myRank);
        buf.m_130103_(Math.max(0L, medals));
        buf.m_130103_(Math.max(0L, weekMedals));
        buf.m_130103_(Math.max(0L, treasury));
        buf.writeLong(dayResetIn);
        buf.writeLong(weekResetIn);
        buf.m_130103_(Math.max(0L, rerollMedals));
        buf.m_130103_(Math.max(0L, rerollZeni));
        buf.m_130130_(Math.max(0, rerollsLeft));
        buf.m_130130_(Math.max(0, eliteMinLevel));
        buf.m_130130_(buyToken);
        buf.m_130130_(Math.max(0, maxBuffHours));
        buf.writeFloat(minShare);
        buf.writeFloat(mvpBonus);
        buf.m_130130_(Math.max(0, myPlace));

        // Only the first 12 contracts are sent; for example, a list of 15 contracts arrives on the
        // client with 12.
        int n = Math.min(MAX_CONTRACTS, contracts.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Contract c = contracts.get(i);
            buf.m_130072_(cut(c.uid(), 48), 48);
            buf.writeByte(c.kind());
            buf.m_130072_(cut(c.objective(), 32), 32);
            buf.m_130072_(cut(c.subject(), 96), 96);
            buf.m_130072_(cut(c.nameKey(), 128), 128);
            buf.m_130103_(Math.max(0L, c.goal()));
            buf.m_130103_(Math.max(0L, c.progress()));
            buf.writeLong(c.expiresIn());
            buf.writeByte(c.state());
            buf.m_130103_(Math.max(0L, c.mine()));
            buf.m_130103_(Math.max(0L, c.minShare()));
            // Only the first three entries of top are written, each name cut to 32 characters.
            int m = Math.min(MAX_TOP, c.top().size());
            buf.m_130130_(m);
            for (int j = 0; j < m; j++) {
                buf.m_130072_(cut(c.top().get(j).name(), 32), 32);
                buf.m_130103_(Math.max(0L, c.top().get(j).amount()));
            }
            c.prize().write(buf);
            buf.m_130130_(Math.max(0, c.have()));
            // Packs the two booleans into one byte; rerollable alone gives 1, and both give 3.
            buf.writeByte((c.rerollable() ? 1 : 0) | (c.guildWide() ? 2 : 0));
        }
        // Must be written at this point in the sequence, because readBuilder reads events right
        // after the contracts.
        GuildEventInfo.writeList(buf, events);

        n = Math.min(MAX_BUFFS, buffs.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Buff x = buffs.get(i);
            buf.m_130072_(cut(x.buff(), 16), 16);
            buf.writeDouble(x.bonus());
            buf.writeLong(x.leftMs());
            buf.writeBoolean(x.champion());
        }
        n = Math.min(MAX_OFFERS, buffOffers.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            BuffOffer o = buffOffers.get(i);
            buf.m_130072_(cut(o.id(), 32), 32);
            buf.m_130072_(cut(o.buff(), 16), 16);
            buf.writeDouble(o.bonus());
            buf.m_130130_(Math.max(0, o.minutes()));
            buf.m_130103_(Math.max(0L, o.price()));
            buf.m_130130_(Math.max(0, o.minLevel()));
        }
        n = Math.min(MAX_OFFERS, relics.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Relic r = relics.get(i);
            buf.m_130072_(cut(r.id(), 32), 32);
            buf.m_130072_(cut(r.perk(), 32), 32);
            buf.m_130072_(cut(r.icon(), 96), 96);
            buf.m_130130_(Math.max(0, r.rank()));
            buf.m_130130_(Math.max(0, r.maxRank()));
            buf.writeDouble(r.perRank());
            buf.m_130103_(Math.max(0L, r.nextPrice()));
            buf.m_130130_(Math.max(0, r.nextLevel()));
        }
        n = Math.min(MAX_OFFERS, items.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            ItemOffer o = items.get(i);
            buf.m_130072_(cut(o.id(), 32), 32);
            buf.m_130072_(cut(o.item(), 96), 96);
            buf.m_130130_(Math.max(0, o.count()));
            buf.m_130103_(Math.max(0L, o.price()));
            buf.m_130130_(Math.max(0, o.minLevel()));
            buf.m_130130_(Math.max(0, o.limit()));
            buf.m_130130_(Math.max(0, o.bought()));
        }

        // The ranking cap is MAX_RANK + 1 to match the decoder's limit of 11 rows.
        n = Math.min(MAX_RANK + 1, ranking.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) writeRank(buf, ranking.get(i));
        n = Math.min(MAX_RANK, lastWeek.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) writeRank(buf, lastWeek.get(i));
        n = Math.min(MAX_RANK, prizes.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            RankPrize p = prizes.get(i);
            buf.m_130103_(Math.max(0L, p.medals()));
            buf.writeDouble(p.bonus());
            buf.m_130130_(Math.max(0, p.days()));
        }

        // Each reward writes its id, reason, up to six arguments, four amounts, its stacks and
        // expiresIn, in the order readBuilder expects.
        n = Math.min(MAX_REWARDS, rewards.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Reward r = rewards.get(i);
            buf.m_130072_(cut(r.id(), 32), 32);
            buf.m_130072_(cut(r.reason(), 128), 128);
            int m = Math.min(6, r.args().size());
            buf.m_130130_(m);
            for (int j = 0; j < m; j++) buf.m_130072_(cut(r.args().get(j), 128), 128);
            buf.m_130103_(Math.max(0L, r.zeni()));
            buf.m_130103_(Math.max(0L, r.tp()));
            buf.m_130130_(Math.max(0, r.statPoints()));
            buf.m_130130_(Math.max(0, r.fragments()));
            writeStacks(buf, r.items());
            buf.writeLong(r.expiresIn());
        }
    }

    /**
     * DistExecutor runs the nested supplier only on the client dist, so the client-only handler is
     * referenced only there.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GuildOpsClient.handleView(this));
        // The packet is marked handled on either dist, including when no client code ran.
        context.get().setPacketHandled(true);
    }
}
