/*
 * Bundles everything one diplomacy screen needs into one server-to-client packet: flags, money,
 * rank thresholds, this planet's details, the player's status, capped lists of notes, offers,
 * demands, tribute entries and standings rows, and an optional war. The server builds it with the
 * long constructor, which fills defaults and trims every list to its cap. encode then writes the
 * fields, and each nested record's write, in a fixed order. The buffer constructor reads them back
 * in that same order through each record's read, and handle gives the result to
 * DiplomacyClient.handleView on the client.
 */
package com.evsatec.diplomacy;

import com.evsatec.client.diplomacy.DiplomacyClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/** The full diplomacy picture the client needs for one screen render. */
public class DiplomacyViewS2C {

    // ── flag bits ────────────────────────────────────────────────────────
    public static final int F_OPEN = 1;
    /**
     * Each flag is a distinct power of two; they are ORed together into flags and tested one at a
     * time with has.
     */
    public static final int F_WELCOME = 2;
    public static final int F_ON_PLANET = 4;
    public static final int F_MARKET = 8;
    public static final int F_TRIBUTE = 16;
    public static final int F_ENABLED = 32;
    public static final int F_CONQUERED = 64;
    public static final int F_HOSTILE = 128;

    /**
     * thresholds always holds exactly this many entries, and encode and the decoder loop over it
     * without a length prefix.
     */
    public static final int RANKS = 8;

    // ── tab ids ──────────────────────────────────────────────────────────
    public static final int TAB_PLANET = 0, TAB_MARKET = 1, TAB_OFFERINGS = 2, TAB_STANDINGS = 3;

    // ── war phase codes ──────────────────────────────────────────────────
    public static final byte PHASE_DECLARED = 0, PHASE_BATTLE = 1, PHASE_MARCH = 2,
            PHASE_SIEGE = 3, PHASE_ENDED = 4;
    /**
     * SIDE_NONE, SIDE_A and SIDE_B are values for War.mySide.
     */
    public static final byte SIDE_NONE = 0, SIDE_A = 1, SIDE_B = 2;

    // ── standing row states ──────────────────────────────────────────────
    public static final byte STATE_ALIVE = 0, STATE_CONQUERED = 1, STATE_GONE = 2;

    // hard caps on list sizes
    private static final int MAX_OFFERS = 24;
    /**
     * Both the constructor and the decoder enforce these caps, so the lists never hold more than
     * this many entries.
     */
    private static final int MAX_DEMANDS = 24;
    private static final int MAX_TRIBUTE = 12;
    private static final int MAX_ROWS = 48;
    private static final int MAX_NOTES = 6;

    public final int flags;
    public final int tab;
    public final long zeni;
    /**
     * Missing entries are filled by the constructor with i * 1000.
     */
    public final int[] thresholds;     // RANKS entries
    public final int maxRep;
    public final int marketMinRank;

    // landing context (this planet)
    public final String planetId;
    public final Component planetName;
    public final String typeKey;
    public final int tier;

    // player status
    public final int rep;
    public final int rank;
    public final float buyMult;
    public final float sellMult;
    public final int tributeRolls;
    public final int tributeSeconds;
    public final int offeringRepLeft;
    public final int wins;
    public final int losses;

    public final List<Component> notes;
    public final List<Offer> offers;
    public final List<Demand> demands;
    public final List<Tribute> tribute;
    public final List<Row> standings;
    @Nullable public final War war;

    public DiplomacyViewS2C(int flags, int tab, long zeni, int[] thresholds, int maxRep, int marketMinRank,
                            String planetId, Component planetName, String typeKey, int tier,
                            int rep, int rank, float buyMult, float sellMult, int tributeRolls, int tributeSeconds,
                            int offeringRepLeft, int wins, int losses, List<Component> notes,
                            List<Offer> offers, List<Demand> demands, List<Tribute> tribute,
                            List<Row> standings, @Nullable War war) {
        // Null strings and components become empty values, and null or oversized lists are trimmed
        // to their caps. This keeps encode free of null checks.
        this.flags = flags;
        this.tab = tab;
        this.zeni = zeni;
        this.thresholds = new int[RANKS];
        for (int i = 0; i < RANKS; i++) {
            // A caller's array supplies as many entries as it has, and the rest default to i *
            // 1000. For example, {0, 500} gives 0, 500, 2000, 3000, 4000, 5000, 6000, 7000.
            this.thresholds[i] = thresholds != null && i < thresholds.length ? thresholds[i] : i * 1000;
        }
        this.maxRep = maxRep;
        this.marketMinRank = marketMinRank;
        this.planetId = planetId == null ? "" : planetId;
        this.planetName = planetName == null ? Component.m_237119_() : planetName;
        this.typeKey = typeKey == null ? "" : typeKey;
        this.tier = tier;
        this.rep = rep;
        this.rank = rank;
        this.buyMult = buyMult;
        this.sellMult = sellMult;
        this.tributeRolls = tributeRolls;
        this.tributeSeconds = tributeSeconds;
        this.offeringRepLeft = offeringRepLeft;
        this.wins = wins;
        this.losses = losses;
        this.notes = cap(notes, MAX_NOTES);
        this.offers = cap(offers, MAX_OFFERS);
        this.demands = cap(demands, MAX_DEMANDS);
        this.tribute = cap(tribute, MAX_TRIBUTE);
        this.standings = cap(standings, MAX_ROWS);
        this.war = war;
    }

    /**
     * True when any bit of flag is set. With flags = 5 (F_OPEN | F_ON_PLANET), has(F_ON_PLANET) is
     * true and has(F_WELCOME) is false.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    // ── rows ─────────────────────────────────────────────────────────────

    /** A buyable market offer. */
    public record Offer(String id, String item, int count, long price, long basePrice, int minRank, int left, int stock) {
        /**
         * The id is cut to 48 characters and the item to 96, with the same limits passed on read.
         * A count below 1 is sent as 1, and negative prices, left or stock are sent as 0.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130072_(cut(id, 48), 48);
            buf.m_130072_(cut(item, 96), 96);
            buf.m_130130_(Math.max(1, count));
            buf.m_130103_(Math.max(0L, price));
            buf.m_130103_(Math.max(0L, basePrice));
            // minRank goes out as a single byte and comes back signed, so only values from -128 to
            // 127 survive unchanged.
            buf.writeByte(minRank);
            buf.m_130130_(Math.max(0, left));
            buf.m_130130_(Math.max(0, stock));
        }

        /**
         * Arguments are read in exactly the order write sent them; moving one field means changing
         * both.
         */
        static Offer read(FriendlyByteBuf buf) {
            return new Offer(buf.m_130136_(48),
                    buf.m_130136_(96),
                    buf.m_130242_(), buf.m_130258_(), buf.m_130258_(), buf.readByte(), buf.m_130242_(), buf.m_130242_());
        }
    }

    /** A sellable market demand. */
    public record Demand(String id, String item, long price, int rep, int left, int limit) {
        /**
         * Negative price, rep, left and limit are all sent as 0; the id and item use the same 48
         * and 96 caps as Offer.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130072_(cut(id, 48), 48);
            buf.m_130072_(cut(item, 96), 96);
            buf.m_130103_(Math.max(0L, price));
            buf.m_130130_(Math.max(0, rep));
            buf.m_130130_(Math.max(0, left));
            buf.m_130130_(Math.max(0, limit));
        }

        static Demand read(FriendlyByteBuf buf) {
            return new Demand(buf.m_130136_(48),
                    buf.m_130136_(96),
                    buf.m_130258_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }
    }

    /**
     * One tribute entry: an item, a min and max amount, and the rank needed. Negative amounts are
     * sent as 0 and minRank travels as a byte.
     */
    public record Tribute(String item, int min, int max, int minRank) {
        void write(FriendlyByteBuf buf) {
            buf.m_130072_(cut(item, 96), 96);
            buf.m_130130_(Math.max(0, min));
            buf.m_130130_(Math.max(0, max));
            buf.writeByte(minRank);
        }

        static Tribute read(FriendlyByteBuf buf) {
            return new Tribute(buf.m_130136_(96), buf.m_130242_(), buf.m_130242_(), buf.readByte());
        }
    }

    /**
     * One standings row for a planet. tier, rank and state each travel as a single byte, while rep
     * goes out unclamped, so a negative rep stays negative.
     */
    public record Row(String planetId, Component name, String typeKey, int tier, int rep, int rank,
                      byte state, boolean atWar, boolean here) {
        void write(FriendlyByteBuf buf) {
            buf.m_130072_(cut(planetId, 64), 64);
            buf.m_130083_(name);
            buf.m_130072_(cut(typeKey, 24), 24);
            buf.writeByte(tier);
            buf.m_130130_(rep);
            buf.writeByte(rank);
            buf.writeByte(state);
            buf.writeBoolean(atWar);
            buf.writeBoolean(here);
        }

        static Row read(FriendlyByteBuf buf) {
            return new Row(buf.m_130136_(64), buf.m_130238_(), buf.m_130136_(24),
                    buf.readByte(), buf.m_130242_(), buf.readByte(), buf.readByte(),
                    buf.readBoolean(), buf.readBoolean());
        }
    }

    /**
     * An optional war summary with two sides, each given as an id plus a display name. scoreToWin
     * is sent as at least 1, so a value of 0 arrives as 1, and seconds and the player counts are
     * floored at 0. front and siege are sent as they are.
     */
    public record War(String eventId, String aId, Component aName, String bId, Component bName,
                      Component reason, byte phase, int front, int scoreToWin, int seconds,
                      byte mySide, boolean canA, boolean canB, int siege, Component siegeName,
                      int aPlayers, int bPlayers) {
        void write(FriendlyByteBuf buf) {
            buf.m_130072_(cut(eventId, 64), 64);
            buf.m_130072_(cut(aId, 64), 64);
            buf.m_130083_(aName);
            buf.m_130072_(cut(bId, 64), 64);
            buf.m_130083_(bName);
            buf.m_130083_(reason);
            buf.writeByte(phase);
            buf.m_130130_(front);
            buf.m_130130_(Math.max(1, scoreToWin));
            buf.m_130130_(Math.max(0, seconds));
            buf.writeByte(mySide);
            buf.writeBoolean(canA);
            buf.writeBoolean(canB);
            buf.m_130130_(siege);
            buf.m_130083_(siegeName);
            buf.m_130130_(Math.max(0, aPlayers));
            buf.m_130130_(Math.max(0, bPlayers));
        }

        static War read(FriendlyByteBuf buf) {
            return new War(buf.m_130136_(64), buf.m_130136_(64), buf.m_130238_(),
                    buf.m_130136_(64), buf.m_130238_(), buf.m_130238_(),
                    buf.readByte(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.readByte(), buf.readBoolean(), buf.readBoolean(), buf.m_130242_(),
                    buf.m_130238_(), buf.m_130242_(), buf.m_130242_());
        }
    }

    public DiplomacyViewS2C(FriendlyByteBuf buf) {
        // Fields are read in exactly the order encode writes them. Any mismatch shifts every later
        // read.
        this.flags = buf.m_130242_();
        this.tab = buf.readByte();
        this.zeni = buf.m_130258_();
        this.thresholds = new int[RANKS];
        for (int i = 0; i < RANKS; i++) {
            this.thresholds[i] = buf.m_130242_();
        }
        this.maxRep = buf.m_130242_();
        this.marketMinRank = buf.readByte();
        this.planetId = buf.m_130136_(64);
        this.planetName = buf.m_130238_();
        this.typeKey = buf.m_130136_(24);
        this.tier = buf.readByte();
        this.rep = buf.m_130242_();
        this.rank = buf.readByte();
        this.buyMult = buf.readFloat();
        this.sellMult = buf.readFloat();
        this.tributeRolls = buf.readByte();
        this.tributeSeconds = buf.m_130242_();
        this.offeringRepLeft = buf.m_130242_();
        this.wins = buf.m_130242_();
        this.losses = buf.m_130242_();

        int n;
        // Each list count is clamped to between 0 and its cap before anything is allocated, so a
        // count of -3 gives an empty list and 100 notes give 6.
        n = Math.min(MAX_NOTES, Math.max(0, buf.m_130242_()));
        List<Component> notes = new ArrayList<>(n);
        for (int i = 0; i < n; i++) notes.add(buf.m_130238_());
        this.notes = notes;

        n = Math.min(MAX_OFFERS, Math.max(0, buf.m_130242_()));
        List<Offer> offers = new ArrayList<>(n);
        for (int i = 0; i < n; i++) offers.add(Offer.read(buf));
        this.offers = offers;

        n = Math.min(MAX_DEMANDS, Math.max(0, buf.m_130242_()));
        List<Demand> demands = new ArrayList<>(n);
        for (int i = 0; i < n; i++) demands.add(Demand.read(buf));
        this.demands = demands;

        n = Math.min(MAX_TRIBUTE, Math.max(0, buf.m_130242_()));
        List<Tribute> tribute = new ArrayList<>(n);
        for (int i = 0; i < n; i++) tribute.add(Tribute.read(buf));
        this.tribute = tribute;

        n = Math.min(MAX_ROWS, Math.max(0, buf.m_130242_()));
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) rows.add(Row.read(buf));
        this.standings = rows;

        // The boolean written by encode says whether a War record follows.
        this.war = buf.readBoolean() ? War.read(buf) : null;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(flags);
        buf.writeByte(tab);
        // A negative zeni balance is sent as 0.
        buf.m_130103_(Math.max(0L, zeni));
        for (int i = 0; i < RANKS; i++) {
            buf.m_130130_(thresholds[i]);
        }
        buf.m_130130_(maxRep);
        buf.writeByte(marketMinRank);
        buf.m_130072_(cut(planetId, 64), 64);
        buf.m_130083_(planetName);
        buf.m_130072_(cut(typeKey, 24), 24);
        buf.writeByte(tier);
        buf.m_130130_(rep);
        buf.writeByte(rank);
        buf.writeFloat(buyMult);
        buf.writeFloat(sellMult);
        // tributeRolls is written as one byte and read back signed.
        buf.writeByte(tributeRolls);
        buf.m_130130_(Math.max(0, tributeSeconds));
        buf.m_130130_(Math.max(0, offeringRepLeft));
        buf.m_130130_(Math.max(0, wins));
        buf.m_130130_(Math.max(0, losses));

        // The sizes come from lists the constructor already capped, so they never exceed what the
        // decoder keeps.
        buf.m_130130_(notes.size());
        for (Component c : notes) buf.m_130083_(c);
        buf.m_130130_(offers.size());
        for (Offer o : offers) o.write(buf);
        buf.m_130130_(demands.size());
        for (Demand d : demands) d.write(buf);
        buf.m_130130_(tribute.size());
        for (Tribute t : tribute) t.write(buf);
        buf.m_130130_(standings.size());
        for (Row r : standings) r.write(buf);
        buf.writeBoolean(war != null);
        if (war != null) war.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                DiplomacyClient.handleView(this));
        context.get().setPacketHandled(true);
    }

    /**
     * Null or empty input returns List.of(), and anything longer than max keeps only its first max
     * elements; 30 offers become the first 24. List.copyOf produces an unmodifiable list and
     * throws NullPointerException if any kept element is null.
     */
    private static <T> List<T> cap(@Nullable List<T> in, int max) {
        if (in == null || in.isEmpty()) {
            return List.of();
        }
        return in.size() > max ? List.copyOf(in.subList(0, max)) : List.copyOf(in);
    }

    /**
     * Returns "" for null and otherwise keeps at most max UTF-16 characters, so cut("abcdef", 4)
     * gives "abcd". The caps match those passed when the strings are written and read.
     */
    static String cut(@Nullable String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max) : s;
    }
}
