/*
 * Carries a planet preview from server to client: Conquest figures, loot, enemies, bosses and
 * allies, an optional block reason, a Purge section, the player's daily counts and the attempt
 * cost. encode writes the fields in a fixed order and the buffer constructor reads them back in
 * exactly that order, with PurgeInfo, Daily and Price each owning their own write and read pair,
 * called last. A change to one side must be mirrored on the other. The value constructor turns
 * null text and null sections into empty defaults, and handle passes the decoded packet to
 * InvasionClient.
 */
package com.evsatec.invasion;

import com.evsatec.client.invasion.InvasionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the full preview of a planet's Conquest and Purge, handed to
 * {@link com.evsatec.client.invasion.InvasionClient}.
 *
 * <p>Lists are capped at {@link #MAX_LIST} entries on both ends; anything beyond the cap is dropped.</p>
 */
public class InvasionPreviewS2C {

    /**
     * For example, a 60-entry enemy list is written as the count 48 followed by the first 48
     * entries, and the remaining 12 never leave the server.
     */
    private static final int MAX_LIST = 48;

    public final String planetId;
    public final String planetName;
    public final String typeKey;
    /**
     * Sent as a single byte, like waves, so only values from -128 to 127 come back unchanged.
     */
    public final int tier;
    public final int minLevel;
    /**
     * Sent as a full int, unlike minLevel, so a negative maxLevel survives the trip while a
     * negative minLevel arrives as 0.
     */
    public final int maxLevel;
    /** The local player's level. */
    public final int yourLevel;
    public final int waves;
    public final int timeLimitSeconds;
    /**
     * Both zeni bounds, workXp, statPoints and tp are floored at 0 by encode, so a negative value
     * reaches the client as 0.
     */
    public final long zeniMin;
    public final long zeniMax;
    public final int workXp;
    public final int statPoints;
    public final long tp;
    /**
     * The value constructor stores these four lists as given, with no default, and encode calls
     * size() on each, so callers must pass a list, even an empty one.
     */
    public final List<Loot> loot;
    public final List<Enemy> enemies;
    public final List<Enemy> bosses;
    public final List<String> allies;

    /** Never null; empty when not set. */
    public final String blockKey;
    /** Never null; empty when not set. */
    public final String blockArg;

    /**
     * Every path that sends an Enemy caps id at 64 characters and fallback at 128.
     */
    public record Enemy(String id, String fallback) {
    }

    /**
     * item is capped at 128 characters, and rare travels as a single boolean after it.
     */
    public record Loot(String item, boolean rare) {
    }

    /**
     * The Purge part of the preview. Always present; {@link #disabled()} gives an instance with
     * {@link #enabled} false and all numbers zero.
     */
    public static final class PurgeInfo {
        public final boolean enabled;
        public final String blockKey;
        public final String blockArg;
        public final int tier;
        public final int minLevel;
        public final int maxLevel;
        public final int waves;
        public final int timeLimitSeconds;
        public final long zeniMin;
        public final long zeniMax;
        public final int workXp;
        public final int statPoints;
        public final long tp;
        /**
         * Sent as a raw float, so fractions and negatives pass unchanged, unlike the floored
         * counts around it.
         */
        public final float cores;
        public final int unstableMinutes;
        public final List<Enemy> enemies;
        public final List<Enemy> bosses;
        /**
         * Never null: the constructor substitutes an Enemy with two empty strings.
         */
        public final Enemy champion;
        public final Price cost;

        /**
         * blockKey, blockArg, champion and cost get empty defaults when null; enemies and bosses
         * are stored as given, and write needs them non-null.
         */
        public PurgeInfo(boolean enabled, String blockKey, String blockArg, int tier,
                int minLevel, int maxLevel, int waves, int timeLimitSeconds, long zeniMin, long zeniMax,
                int workXp, int statPoints, long tp, float cores, int unstableMinutes,
                List<Enemy> enemies, List<Enemy> bosses, Enemy champion, Price cost) {
            this.enabled = enabled;
            this.blockKey = blockKey == null ? "" : blockKey;
            this.blockArg = blockArg == null ? "" : blockArg;
            this.tier = tier;
            this.minLevel = minLevel;
            this.maxLevel = maxLevel;
            this.waves = waves;
            this.timeLimitSeconds = timeLimitSeconds;
            this.zeniMin = zeniMin;
            this.zeniMax = zeniMax;
            this.workXp = workXp;
            this.statPoints = statPoints;
            this.tp = tp;
            this.cores = cores;
            this.unstableMinutes = unstableMinutes;
            this.enemies = enemies;
            this.bosses = bosses;
            this.champion = champion == null ? new Enemy("", "") : champion;
            this.cost = cost == null ? Price.FREE : cost;
        }

        public static PurgeInfo disabled() {
            // With every number zero and empty lists, write sends zeros, and read rebuilds an
            // equivalent disabled section.
            return new PurgeInfo(false, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0f, 0,
                    List.of(), List.of(), new Enemy("", ""), Price.FREE);
        }

        /**
         * Field order here is the wire layout and must match read step for step, including the
         * caps of 128 and 256 for the key and argument and 64 and 128 for the champion's id and
         * fallback.
         */
        void write(FriendlyByteBuf buf) {
            buf.writeBoolean(enabled);
            buf.m_130072_(blockKey, 128);
            buf.m_130072_(blockArg, 256);
            buf.writeByte(tier);
            // A minLevel of -5 goes out as 0, while maxLevel is written as a full int and keeps
            // its sign.
            buf.m_130130_(Math.max(0, minLevel));
            buf.writeInt(maxLevel);
            buf.writeByte(waves);
            buf.m_130130_(Math.max(0, timeLimitSeconds));
            buf.m_130103_(Math.max(0, zeniMin));
            buf.m_130103_(Math.max(0, zeniMax));
            buf.m_130130_(Math.max(0, workXp));
            buf.m_130130_(Math.max(0, statPoints));
            buf.m_130103_(Math.max(0, tp));
            buf.writeFloat(cores);
            buf.m_130130_(Math.max(0, unstableMinutes));
            writeEnemies(buf, enemies);
            writeEnemies(buf, bosses);
            buf.m_130072_(champion.id(), 64);
            buf.m_130072_(champion.fallback(), 128);
            cost.write(buf);
        }

        /**
         * Reads into locals in write's exact order, then builds the section through the public
         * constructor.
         */
        static PurgeInfo read(FriendlyByteBuf buf) {
            boolean enabled = buf.readBoolean();
            String key = buf.m_130136_(128);
            String arg = buf.m_130136_(256);
            int tier = buf.readByte();
            int min = buf.m_130242_();
            int max = buf.readInt();
            int waves = buf.readByte();
            int time = buf.m_130242_();
            long zMin = buf.m_130258_();
            long zMax = buf.m_130258_();
            int xp = buf.m_130242_();
            int sp = buf.m_130242_();
            long tp = buf.m_130258_();
            float cores = buf.readFloat();
            int unstable = buf.m_130242_();
            List<Enemy> enemies = readEnemies(buf);
            List<Enemy> bosses = readEnemies(buf);
            // Java evaluates arguments left to right, so id is read before fallback, as write
            // sends them.
            Enemy champion = new Enemy(buf.m_130136_(64), buf.m_130136_(128));
            Price cost = Price.read(buf);
            return new PurgeInfo(enabled, key, arg, tier, min, max, waves, time, zMin, zMax, xp,
                    sp, tp, cores, unstable, enemies, bosses, champion, cost);
        }
    }

    /** One item of an attempt's cost: how many are needed and how many the player has. */
    public record CostItem(String item, int count, int have) {
    }

    /** What an attempt costs: items plus zeni, each with the player's current amount. */
    public record Price(List<CostItem> items, long zeni, long zeniHave) {

        /**
         * The shared empty price that the constructors substitute for a null cost; free() is true
         * for it.
         */
        public static final Price FREE = new Price(List.of(), 0, 0);

        /** True when there is neither an item nor a zeni cost. */
        public boolean free() {
            // A zeni value at or below 0 counts as no zeni cost, so a Price with no items and zeni
            // -10 is free.
            return items.isEmpty() && zeni <= 0;
        }

        void write(FriendlyByteBuf buf) {
            // Writes at most MAX_LIST items, each with count and have floored at 0, and then the
            // two zeni amounts.
            int n = Math.min(MAX_LIST, items.size());
            buf.m_130130_(n);
            for (int i = 0; i < n; i++) {
                CostItem c = items.get(i);
                buf.m_130072_(c.item(), 128);
                buf.m_130130_(Math.max(0, c.count()));
                buf.m_130130_(Math.max(0, c.have()));
            }
            buf.m_130103_(Math.max(0, zeni));
            buf.m_130103_(Math.max(0, zeniHave));
        }

        static Price read(FriendlyByteBuf buf) {
            // Caps the count again, then reads item, count and have for each entry; left-to-right
            // argument evaluation keeps that order the same as write's.
            int n = Math.min(MAX_LIST, buf.m_130242_());
            List<CostItem> items = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                items.add(new CostItem(buf.m_130136_(128), buf.m_130242_(), buf.m_130242_()));
            }
            // zeni is read before zeniHave, matching write.
            return new Price(items, buf.m_130258_(), buf.m_130258_());
        }
    }

    /**
     * The player's daily Conquest and Purge counts, the percent applied to the next attempt of each,
     * and the Purge cooldown.
     */
    public record Daily(int conquests, int conquestNextPercent, int purges, int purgeNextPercent, int purgeCooldown) {
        /**
         * Writes the five components in declaration order, each floored at 0.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(Math.max(0, conquests));
            buf.m_130130_(Math.max(0, conquestNextPercent));
            buf.m_130130_(Math.max(0, purges));
            buf.m_130130_(Math.max(0, purgeNextPercent));
            buf.m_130130_(Math.max(0, purgeCooldown));
        }

        /**
         * The five reads run left to right into the components in the same order they were
         * written.
         */
        static Daily read(FriendlyByteBuf buf) {
            return new Daily(
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }
    }

    /**
     * Never null after either constructor: the value constructor substitutes PurgeInfo.disabled(),
     * a zeroed Daily or Price.FREE for a null argument.
     */
    public final PurgeInfo purge;
    public final Daily daily;
    public final Price cost;

    public InvasionPreviewS2C(String planetId, String planetName, String typeKey, int tier,
                              int minLevel, int maxLevel, int yourLevel, int waves, int timeLimitSeconds,
                              long zeniMin, long zeniMax, int workXp, int statPoints, long tp,
                              List<Loot> loot, List<Enemy> enemies, List<Enemy> bosses, List<String> allies,
                              String blockKey, String blockArg, PurgeInfo purge, Daily daily, Price cost) {
        this.planetId = planetId;
        this.planetName = planetName;
        this.typeKey = typeKey;
        this.tier = tier;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.yourLevel = yourLevel;
        this.waves = waves;
        this.timeLimitSeconds = timeLimitSeconds;
        this.zeniMin = zeniMin;
        this.zeniMax = zeniMax;
        this.workXp = workXp;
        this.statPoints = statPoints;
        this.tp = tp;
        this.loot = loot;
        this.enemies = enemies;
        this.bosses = bosses;
        this.allies = allies;
        this.blockKey = blockKey == null ? "" : blockKey;
        this.blockArg = blockArg == null ? "" : blockArg;
        this.purge = purge == null ? PurgeInfo.disabled() : purge;
        // A null daily becomes zero conquests and purges, 100 percent for both the next Conquest
        // and the next Purge, and no cooldown.
        this.daily = daily == null ? new Daily(0, 100, 0, 100, 0) : daily;
        this.cost = cost == null ? Price.FREE : cost;
    }

    /**
     * Must consume exactly what encode wrote, in order: header strings, numbers, loot, enemies,
     * bosses, allies, block reason, then the Purge, Daily and Price sections.
     */
    public InvasionPreviewS2C(FriendlyByteBuf buf) {
        this.planetId = buf.m_130136_(128);
        this.planetName = buf.m_130136_(256);
        this.typeKey = buf.m_130136_(32);
        // readByte returns a signed byte, so a tier written as 200 comes back as -56.
        this.tier = buf.readByte();
        this.minLevel = buf.m_130242_();
        this.maxLevel = buf.readInt();
        this.yourLevel = buf.readInt();
        this.waves = buf.readByte();
        this.timeLimitSeconds = buf.m_130242_();
        this.zeniMin = buf.m_130258_();
        this.zeniMax = buf.m_130258_();
        this.workXp = buf.m_130242_();
        this.statPoints = buf.m_130242_();
        this.tp = buf.m_130258_();
        // The count is capped again before the list is allocated, so the lists never hold more
        // than MAX_LIST entries here.
        int n = Math.min(MAX_LIST, buf.m_130242_());
        this.loot = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // item is read before rare, matching encode.
            this.loot.add(new Loot(buf.m_130136_(128), buf.readBoolean()));
        }
        this.enemies = readEnemies(buf);
        this.bosses = readEnemies(buf);
        n = Math.min(MAX_LIST, buf.m_130242_());
        this.allies = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            this.allies.add(buf.m_130136_(64));
        }
        this.blockKey = buf.m_130136_(128);
        this.blockArg = buf.m_130136_(256);
        this.purge = PurgeInfo.read(buf);
        this.daily = Daily.read(buf);
        this.cost = Price.read(buf);
    }

    /**
     * Shared by this packet and PurgeInfo; each entry is an id capped at 64 followed by a fallback
     * capped at 128.
     */
    private static List<Enemy> readEnemies(FriendlyByteBuf buf) {
        int n = Math.min(MAX_LIST, buf.m_130242_());
        List<Enemy> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new Enemy(buf.m_130136_(64), buf.m_130136_(128)));
        }
        return out;
    }

    /**
     * Writes the capped count first, so the reader loops exactly as many times as entries follow.
     */
    private static void writeEnemies(FriendlyByteBuf buf, List<Enemy> list) {
        int n = Math.min(MAX_LIST, list.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            buf.m_130072_(list.get(i).id(), 64);
            buf.m_130072_(list.get(i).fallback(), 128);
        }
    }

    /**
     * Every write here has a read at the same position in the buffer constructor, and the three
     * nested sections go last, in the order purge, daily, cost.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(planetId, 128);
        buf.m_130072_(planetName, 256);
        buf.m_130072_(typeKey, 32);
        buf.writeByte(tier);
        buf.m_130130_(Math.max(0, minLevel));
        buf.writeInt(maxLevel);
        // yourLevel, like maxLevel, is sent as a full int with no flooring.
        buf.writeInt(yourLevel);
        buf.writeByte(waves);
        buf.m_130130_(Math.max(0, timeLimitSeconds));
        buf.m_130103_(Math.max(0, zeniMin));
        buf.m_130103_(Math.max(0, zeniMax));
        buf.m_130130_(Math.max(0, workXp));
        buf.m_130130_(Math.max(0, statPoints));
        buf.m_130103_(Math.max(0, tp));
        int n = Math.min(MAX_LIST, loot.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            buf.m_130072_(loot.get(i).item(), 128);
            buf.writeBoolean(loot.get(i).rare());
        }
        writeEnemies(buf, enemies);
        writeEnemies(buf, bosses);
        n = Math.min(MAX_LIST, allies.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            buf.m_130072_(allies.get(i), 64);
        }
        // Empty strings here mean no block reason, because the value constructor turns null into
        // an empty string.
        buf.m_130072_(blockKey, 128);
        buf.m_130072_(blockArg, 256);
        purge.write(buf);
        daily.write(buf);
        cost.write(buf);
    }

    /**
     * The nested supplier means InvasionClient is only reached when running on the client, and the
     * packet is marked handled either way.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InvasionClient.onPreview(this));
        ctx.get().setPacketHandled(true);
    }
}
