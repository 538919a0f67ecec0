/*
 * Carries the company-screen state from server to client as one immutable message. The server
 * builds it with the field constructor, encode writes every field to a buffer, the buffer
 * constructor reads them back in exactly the same order, and handle passes the result to the
 * client screen code. Lookups such as extra, candidateTier and skillMax let the screen query the
 * per-worker and per-candidate side lists without indexing them itself. Each nested record has its
 * own write/read pair, and several writers clamp values so negative amounts or prices go out as
 * zero.
 */
package com.evsatec.guildworks.net;

import com.evsatec.client.guildworks.GwClient;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: everything the company screen needs — payroll, the roster and
 * candidates, starter-kit offers, the selected worker's detail, and the gem wallet
 * with its offers.
 */
public class GwRosterViewS2C {

    // Objective kinds.
    public static final byte OBJ_DELIVER = 0;
    public static final byte OBJ_PRODUCE = 1;
    public static final byte OBJ_FIGHTS = 2;
    public static final byte OBJ_RAIDS = 3;
    public static final byte OBJ_GUILD = 4;
    public static final byte OBJ_EAT = 5;

    // The group a gem offer belongs to.
    public static final byte GROUP_BOOST = 0;
    public static final byte GROUP_CONTRACT = 1;
    public static final byte GROUP_PATROL = 2;

    /**
     * Fields are declared in the same order that encode writes them and the buffer constructor
     * reads them, which makes the two sides easy to compare.
     */
    public final boolean open;
    public final BlockPos terminal;

    // ── Payroll ──
    public final Component guildName;
    public final int guildColor;
    public final int guildLevel;
    public final long treasury;
    public final long playerZeni;
    public final long payrollPerDay;
    public final long owedWages;
    public final int secondsToPayday;
    public final int maxWorkers;

    // ── Roster + candidates ──
    public final List<GwViews.WorkerCard> workers;
    public final List<GwViews.Candidate> candidates;
    public final long rerollCost;
    public final int secondsToNewCandidates;

    // ── Starter-kit offers ──
    public final List<GwViews.KitOffer> kits;

    // ── Selected worker ──
    public final boolean canManage;
    public final UUID focus;          // zeros = no worker selected
    public final Component notice;
    public final int noticeColor;

    // ── Guild-Works extras ──
    public final int[] skillMax;                 // per-skill ceiling
    public final List<WorkerExtra> extras;       // per-worker hunger/thirst/skill detail
    public final List<CandidateTag> candidateTags; // tier tags for the candidate cards
    public final boolean gemsEnabled;
    public final long gems;                      // the gem wallet
    public final Component currency;             // the wallet's display name
    public final List<GemOffer> offers;

    public GwRosterViewS2C(boolean open, BlockPos terminal,
                           Component guildName, int guildColor, int guildLevel,
                           long treasury, long playerZeni, long payrollPerDay, long owedWages, int secondsToPayday, int maxWorkers,
                           List<GwViews.WorkerCard> workers, List<GwViews.Candidate> candidates, long rerollCost, int secondsToNewCandidates,
                           List<GwViews.KitOffer> kits,
                           boolean canManage, UUID focus, Component notice, int noticeColor,
                           int[] skillMax, List<WorkerExtra> extras, List<CandidateTag> candidateTags,
                           boolean gemsEnabled, long gems, Component currency, List<GemOffer> offers) {
        this.open = open;
        this.terminal = terminal;
        this.guildName = guildName;
        this.guildColor = guildColor;
        this.guildLevel = guildLevel;
        this.treasury = treasury;
        this.playerZeni = playerZeni;
        this.payrollPerDay = payrollPerDay;
        this.owedWages = owedWages;
        this.secondsToPayday = secondsToPayday;
        this.maxWorkers = maxWorkers;
        this.workers = workers;
        this.candidates = candidates;
        this.rerollCost = rerollCost;
        this.secondsToNewCandidates = secondsToNewCandidates;
        this.kits = kits;
        this.canManage = canManage;
        // A null focus is stored as the UUID built from two zero halves, so encode always has a
        // value to write; focusOrNull turns that value back into null for callers.
        this.focus = focus == null ? new UUID(0, 0) : focus;
        this.notice = notice;
        this.noticeColor = noticeColor;
        this.skillMax = skillMax;
        this.extras = extras;
        this.candidateTags = candidateTags;
        this.gemsEnabled = gemsEnabled;
        this.gems = gems;
        this.currency = currency;
        this.offers = offers;
    }

    /**
     * Reads fields in exactly the order encode writes them; inserting, removing or reordering a
     * field on one side without the other shifts every later read. Nested lists go through
     * GwViews.list with each record's read method, and skillMax goes through GwViews.ints.
     */
    public GwRosterViewS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.terminal = buf.m_130135_();
        this.guildName = buf.m_130238_();
        this.guildColor = buf.readInt();
        this.guildLevel = buf.m_130242_();
        this.treasury = buf.m_130258_();
        this.playerZeni = buf.m_130258_();
        this.payrollPerDay = buf.m_130258_();
        this.owedWages = buf.m_130258_();
        this.secondsToPayday = buf.m_130242_();
        this.maxWorkers = buf.m_130242_();
        this.workers = GwViews.list(buf, GwViews.WorkerCard::read);
        this.candidates = GwViews.list(buf, GwViews.Candidate::read);
        this.rerollCost = buf.m_130258_();
        this.secondsToNewCandidates = buf.m_130242_();
        this.kits = GwViews.list(buf, GwViews.KitOffer::read);
        this.canManage = buf.readBoolean();
        // focus is kept as sent, so a packet built with a null focus arrives holding the
        // zero-halves UUID, not null.
        this.focus = buf.m_130259_();
        this.notice = buf.m_130238_();
        this.noticeColor = buf.readInt();
        this.skillMax = GwViews.ints(buf);
        this.extras = GwViews.list(buf, WorkerExtra::read);
        this.candidateTags = GwViews.list(buf, CandidateTag::read);
        this.gemsEnabled = buf.readBoolean();
        this.gems = buf.m_130258_();
        this.currency = buf.m_130238_();
        this.offers = GwViews.list(buf, GemOffer::read);
    }

    /**
     * Writes the wire form that the buffer constructor mirrors, one call per field in declaration
     * order.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.m_130064_(terminal);
        buf.m_130083_(guildName);
        buf.writeInt(guildColor);
        buf.m_130130_(guildLevel);
        buf.m_130103_(treasury);
        buf.m_130103_(playerZeni);
        buf.m_130103_(payrollPerDay);
        buf.m_130103_(owedWages);
        buf.m_130130_(secondsToPayday);
        buf.m_130130_(maxWorkers);
        GwViews.list(buf, workers, GwViews.WorkerCard::write);
        GwViews.list(buf, candidates, GwViews.Candidate::write);
        buf.m_130103_(rerollCost);
        buf.m_130130_(secondsToNewCandidates);
        GwViews.list(buf, kits, GwViews.KitOffer::write);
        buf.writeBoolean(canManage);
        buf.m_130077_(focus);
        buf.m_130083_(notice);
        buf.writeInt(noticeColor);
        GwViews.ints(buf, skillMax);
        GwViews.list(buf, extras, WorkerExtra::write);
        GwViews.list(buf, candidateTags, CandidateTag::write);
        buf.writeBoolean(gemsEnabled);
        // gems is floored at 0 before writing, so a wallet of -3 is sent as 0; treasury,
        // playerZeni and the other longs above are written without clamping.
        buf.m_130103_(Math.max(0L, gems));
        buf.m_130083_(currency);
        GwViews.list(buf, offers, GemOffer::write);
    }

    /** The selected worker, or null when none is selected. */
    public UUID focusOrNull() {
        // Both halves must be zero; a UUID whose high half is 0 and whose low half is 1 is still
        // returned as a real selection.
        return (focus.getMostSignificantBits() == 0L && focus.getLeastSignificantBits() == 0L) ? null : focus;
    }

    /** The Guild-Works detail for a worker by UUID, or null. */
    public WorkerExtra extra(UUID id) {
        // Linear scan over extras. With duplicate ids the first entry wins, and an id with no
        // entry gives null, so callers must check the result before using it.
        for (WorkerExtra e : extras) if (e.id().equals(id)) return e;
        return null;
    }

    /** The tag tier for a candidate id, or 0. */
    public byte candidateTier(String id) {
        // Same first-match scan as extra; a candidate with no tag reports tier 0.
        for (CandidateTag t : candidateTags) if (t.id().equals(id)) return t.tier();
        return 0;
    }

    /** The server's ceiling for a skill, or 50 for an unknown skill. */
    public int skillMax(int skill) {
        // Bounds-checked lookup into the array that was sent: with a 4-entry skillMax, skill 3
        // returns skillMax[3], while skill 4 or -1 falls back to 50.
        return (skill >= 0 && skill < skillMax.length) ? skillMax[skill] : 50;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested lambda lets DistExecutor reach GwClient.handleRoster only on the client dist.
        // The packet is marked handled whichever side runs this.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GwClient.handleRoster(this));
        context.get().setPacketHandled(true);
    }

    // ── long[] codec (varlongs, at most 32 read) ──

    static void longs(FriendlyByteBuf b, long[] v) {
        // The length is written first so the reader knows how many values follow, and each value
        // is floored at 0, so a price of -10 goes out as 0.
        b.m_130130_(v.length);
        for (long x : v) b.m_130103_(Math.max(0L, x));
    }

    static long[] longs(FriendlyByteBuf b) {
        // The count is capped at 32 before allocating, so a sent length of 1000 allocates 32 slots
        // and reads 32 values, while a length of 5 reads five.
        int n = Math.min(b.m_130242_(), 32);
        long[] v = new long[n];
        for (int i = 0; i < n; i++) v[i] = b.m_130258_();
        return v;
    }

    // ── Nested views ──

    /**
     * Per-worker Guild-Works detail: hunger/thirst, raw skill levels, the mask of
     * held skills, objective cards, revive options and gem prices.
     */
    public record WorkerExtra(UUID id, int hunger, int thirst, int[] rawLv, int heldMask,
                              List<ObjectiveLine> objectives, List<ReviveOption> revive,
                              long reviveGems, long[] trainGems) {
        /** Is skill {@code i} held by this worker? */
        public boolean held(int i) { return (heldMask & (1 << i)) != 0; }
        /** Gem cost to train skill {@code s}, or 0 for an out-of-range skill. */
        public long trainGems(int s) { return s >= 0 && s < trainGems.length ? trainGems[s] : 0L; }

        /**
         * Hunger and thirst are clamped to 0..100 before writing, so 130 is sent as 100 and -5 as
         * 0; reviveGems and each trainGems entry are floored at 0.
         */
        public static void write(FriendlyByteBuf b, WorkerExtra e) {
            b.m_130077_(e.id);
            b.m_130130_(Math.max(0, Math.min(100, e.hunger)));
            b.m_130130_(Math.max(0, Math.min(100, e.thirst)));
            GwViews.ints(b, e.rawLv);
            // heldMask is sent as-is and bit i marks skill i, so a mask of 5 (binary 101) means
            // skills 0 and 2 are held.
            b.m_130130_(e.heldMask);
            GwViews.list(b, e.objectives, ObjectiveLine::write);
            GwViews.list(b, e.revive, ReviveOption::write);
            b.m_130103_(Math.max(0L, e.reviveGems));
            longs(b, e.trainGems);
        }

        public static WorkerExtra read(FriendlyByteBuf b) {
            // Java evaluates the arguments left to right, which matches write's order: id, hunger,
            // thirst, rawLv, heldMask, objectives, revive, reviveGems, trainGems.
            return new WorkerExtra(b.m_130259_(), b.m_130242_(), b.m_130242_(), GwViews.ints(b),
                    b.m_130242_(), GwViews.list(b, ObjectiveLine::read),
                    GwViews.list(b, ReviveOption::read), b.m_130258_(), longs(b));
        }
    }

    /** One objective card for a worker: progress, stock and the prices to skip or reroll it. */
    public record ObjectiveLine(byte skill, int level, byte type, ItemStack icon, Component text,
                                long have, long need, long inventory, long outpost,
                                boolean canOutpost, long skipGems, long rerollZeni) {
        /**
         * have, inventory, outpost and both prices are floored at 0, while need is floored at 1,
         * so a need of 0 arrives as 1.
         */
        public static void write(FriendlyByteBuf b, ObjectiveLine o) {
            b.writeByte(o.skill);
            b.m_130130_(o.level);
            b.writeByte(o.type);
            b.m_130055_(o.icon);
            b.m_130083_(o.text);
            b.m_130103_(Math.max(0L, o.have));
            b.m_130103_(Math.max(1L, o.need));
            b.m_130103_(Math.max(0L, o.inventory));
            b.m_130103_(Math.max(0L, o.outpost));
            b.writeBoolean(o.canOutpost);
            b.m_130103_(Math.max(0L, o.skipGems));
            b.m_130103_(Math.max(0L, o.rerollZeni));
        }

        public static ObjectiveLine read(FriendlyByteBuf b) {
            // Arguments are read left to right in the same order write uses; skill and type come
            // back as the single bytes that were written.
            return new ObjectiveLine(b.readByte(), b.m_130242_(), b.readByte(), b.m_130267_(),
                    b.m_130238_(), b.m_130258_(), b.m_130258_(),
                    b.m_130258_(), b.m_130258_(), b.readBoolean(), b.m_130258_(), b.m_130258_());
        }
    }

    /** One revive option: the items it needs and whether it can be paid. */
    public record ReviveOption(List<GwViews.Need> items, boolean ok) {
        /**
         * The item list goes first and the ok flag second; read consumes them in that same order.
         */
        public static void write(FriendlyByteBuf b, ReviveOption o) {
            GwViews.list(b, o.items, GwViews.Need::write);
            b.writeBoolean(o.ok);
        }

        public static ReviveOption read(FriendlyByteBuf b) {
            return new ReviveOption(GwViews.list(b, GwViews.Need::read), b.readBoolean());
        }
    }

    /** A candidate's tag — id plus tier. */
    public record CandidateTag(String id, byte tier) {
        /**
         * The same length limit, 64, is passed to both the write and the read of id so the two
         * sides agree.
         */
        public static void write(FriendlyByteBuf b, CandidateTag t) { b.m_130072_(t.id, 64); b.writeByte(t.tier); }
        public static CandidateTag read(FriendlyByteBuf b) { return new CandidateTag(b.m_130136_(64), b.readByte()); }
    }

    /**
     * One gem offer. {@code key} is the action id; {@code group} is one of the
     * GROUP_ constants; {@code why} is the reason shown when {@code !can}.
     */
    public record GemOffer(String key, byte group, ItemStack icon, Component name, Component desc,
                           Component status, long basePrice, long price, boolean can, Component why,
                           int secondsLeft, int waitSeconds) {
        public static void write(FriendlyByteBuf b, GemOffer o) {
            // The key uses the limit 32 on both sides. Prices and both second counters are floored
            // at 0, so a secondsLeft of -1 is sent as 0.
            b.m_130072_(o.key, 32);
            b.writeByte(o.group);
            b.m_130055_(o.icon);
            b.m_130083_(o.name);
            b.m_130083_(o.desc);
            b.m_130083_(o.status);
            b.m_130103_(Math.max(0L, o.basePrice));
            b.m_130103_(Math.max(0L, o.price));
            b.writeBoolean(o.can);
            b.m_130083_(o.why);
            b.m_130130_(Math.max(0, o.secondsLeft));
            b.m_130130_(Math.max(0, o.waitSeconds));
        }

        public static GemOffer read(FriendlyByteBuf b) {
            // Reads the twelve fields in write's order: key, group, icon, name, desc, status,
            // basePrice, price, can, why, secondsLeft, waitSeconds.
            return new GemOffer(b.m_130136_(32), b.readByte(), b.m_130267_(),
                    b.m_130238_(), b.m_130238_(), b.m_130238_(),
                    b.m_130258_(), b.m_130258_(), b.readBoolean(), b.m_130238_(),
                    b.m_130242_(), b.m_130242_());
        }
    }
}
