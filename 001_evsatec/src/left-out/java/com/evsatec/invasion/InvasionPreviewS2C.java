/*
 * Carries a planet's invasion preview from server to client. The server fills the public final
 * fields through the long constructor and calls encode. The client rebuilds them with the
 * FriendlyByteBuf constructor, and handle passes the result to InvasionClient.onPreview on the
 * client side. PurgeInfo and Daily are written inline by their own write/read pairs, and the enemy
 * lists of both the main payload and PurgeInfo go through the shared readEnemies and writeEnemies
 * helpers. Nothing on the wire marks field boundaries, so every writer must emit fields in exactly
 * the order its reader consumes them.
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
 * Invasion planning preview: level range, waves, rewards, possible loot, enemies, bosses and
 * allies for a planet, plus the purge variant and today's daily progress.
 */
public class InvasionPreviewS2C {

    /**
     * Applied on both sides: writers send only the first 48 entries of loot, enemies, bosses and
     * allies, and readers never allocate or loop past 48, so a list of 60 enemies arrives as its
     * first 48.
     */
    private static final int MAX_LIST = 48; // cap list sizes so payloads stay bounded

    /** One possible reward item; {@code rare} flags a rare entry. */
    public record Loot(String item, boolean rare) {}
    /** One enemy preview row: an id plus a fallback name. */
    public record Enemy(String id, String fallback) {}

    /** Purge-only preview payload. */
    public static final class PurgeInfo {
        /**
         * Even when this is false, every following field is still written and read, so the wire
         * layout never depends on this flag.
         */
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
        public final float cores;
        public final int unstableMinutes;
        public final List<Enemy> enemies;
        public final List<Enemy> bosses;
        public final Enemy champion;

        /**
         * Null block strings become "" and a null champion becomes an Enemy with empty id and
         * fallback, so write can call champion.id() safely. The enemies and bosses lists are kept
         * as given and must be non-null, because writeEnemies calls size() on them.
         */
        public PurgeInfo(boolean enabled, String blockKey, String blockArg, int tier,
                         int minLevel, int maxLevel, int waves, int timeLimitSeconds,
                         long zeniMin, long zeniMax, int workXp, int statPoints,
                         long tp, float cores, int unstableMinutes,
                         List<Enemy> enemies, List<Enemy> bosses, Enemy champion) {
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
        }

        /**
         * Used by the outer constructor when purge is null: enabled is false, every number is
         * zero, both lists are empty and the champion is blank.
         */
        public static PurgeInfo disabled() {
            return new PurgeInfo(false, "", "", 0, 0, 0, 0, 0, 0L, 0L, 0, 0, 0L, 0f, 0,
                    List.of(), List.of(), new Enemy("", ""));
        }

        /**
         * Field order here must match read below. Negative times, counts and rewards are clamped
         * to zero before m_130130_ or m_130103_, so a zeniMin of -500 arrives as 0. maxLevel goes
         * through writeInt and keeps its sign.
         */
        void write(FriendlyByteBuf buf) {
            buf.writeBoolean(enabled);
            buf.m_130072_(blockKey, 128);
            buf.m_130072_(blockArg, 256);
            // writeByte keeps only the low 8 bits and read uses the signed readByte, so tier
            // round-trips only within -128..127; 200 would come back as -56.
            buf.writeByte(tier);
            buf.m_130130_(Math.max(0, minLevel));
            buf.writeInt(maxLevel);
            // Waves has the same signed one-byte range as tier.
            buf.writeByte(waves);
            buf.m_130130_(Math.max(0, timeLimitSeconds));
            buf.m_130103_(Math.max(0L, zeniMin));
            buf.m_130103_(Math.max(0L, zeniMax));
            buf.m_130130_(Math.max(0, workXp));
            buf.m_130130_(Math.max(0, statPoints));
            buf.m_130103_(Math.max(0L, tp));
            buf.writeFloat(cores);
            buf.m_130130_(Math.max(0, unstableMinutes));
            writeEnemies(buf, enemies);
            writeEnemies(buf, bosses);
            // The champion uses the same 64 and 128 limits as the entries written by writeEnemies.
            buf.m_130072_(champion.id(), 64);
            buf.m_130072_(champion.fallback(), 128);
        }

        /**
         * Mirrors write step for step, and the enemy and boss lists come through readEnemies, so
         * each holds at most MAX_LIST entries.
         */
        static PurgeInfo read(FriendlyByteBuf buf) {
            boolean enabled = buf.readBoolean();
            String blockKey = buf.m_130136_(128);
            String blockArg = buf.m_130136_(256);
            int tier = buf.readByte();
            int minLevel = buf.m_130242_();
            int maxLevel = buf.readInt();
            int waves = buf.readByte();
            int time = buf.m_130242_();
            long zeniMin = buf.m_130258_();
            long zeniMax = buf.m_130258_();
            int workXp = buf.m_130242_();
            int statPoints = buf.m_130242_();
            long tp = buf.m_130258_();
            float cores = buf.readFloat();
            int unstable = buf.m_130242_();
            List<Enemy> enemies = readEnemies(buf);
            List<Enemy> bosses = readEnemies(buf);
            Enemy champion = new Enemy(buf.m_130136_(64), buf.m_130136_(128));
            return new PurgeInfo(enabled, blockKey, blockArg, tier, minLevel, maxLevel, waves,
                    time, zeniMin, zeniMax, workXp, statPoints, tp, cores, unstable,
                    enemies, bosses, champion);
        }
    }

    public final String planetId;
    public final String planetName;
    public final String typeKey;
    public final int tier;
    public final int minLevel;
    public final int maxLevel;
    public final int yourLevel;
    public final int waves;
    public final int timeLimitSeconds;
    public final long zeniMin;
    public final long zeniMax;
    public final int workXp;
    public final int statPoints;
    public final long tp;
    public final List<Loot> loot;     // capped at MAX_LIST on the wire
    public final List<Enemy> enemies;
    public final List<Enemy> bosses;
    public final List<String> allies;
    /** Key and argument describing what blocks the invasion, if anything ("" when nothing). */
    public final String blockKey;
    public final String blockArg;
    /**
     * Never null after either constructor: the main constructor substitutes PurgeInfo.disabled(),
     * and the buffer constructor always reads one.
     */
    public final PurgeInfo purge;
    /**
     * Likewise never null. The fallback Daily(0, 100, 0, 100, 0) means no conquests or purges
     * today, 100 percent for the next run of each mode, and no purge cooldown.
     */
    public final Daily daily;

    /** Today's conquest and purge counts, the next run's payout percent per mode, and the purge cooldown. */
    public record Daily(int conquests, int conquestNextPercent, int purges, int purgeNextPercent,
                        int purgeCooldown) {
        /**
         * Each value is clamped to zero or more before writing, so a negative cooldown arrives as
         * 0.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(Math.max(0, conquests));
            buf.m_130130_(Math.max(0, conquestNextPercent));
            buf.m_130130_(Math.max(0, purges));
            buf.m_130130_(Math.max(0, purgeNextPercent));
            buf.m_130130_(Math.max(0, purgeCooldown));
        }

        /**
         * Java evaluates constructor arguments left to right, which keeps these five reads in
         * write's order: conquests, conquestNextPercent, purges, purgeNextPercent, purgeCooldown.
         */
        static Daily read(FriendlyByteBuf buf) {
            return new Daily(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_());
        }
    }

    /**
     * Only blockKey, blockArg, purge and daily get null defaults. The loot, enemies, bosses and
     * allies lists are stored as given, and encode calls size() on each, so they must not be null.
     */
    public InvasionPreviewS2C(String planetId, String planetName, String typeKey,
                              int tier, int minLevel, int maxLevel, int yourLevel,
                              int waves, int timeLimitSeconds,
                              long zeniMin, long zeniMax, int workXp, int statPoints,
                              long tp, List<Loot> loot,
                              List<Enemy> enemies, List<Enemy> bosses, List<String> allies,
                              String blockKey, String blockArg, PurgeInfo purge,
                              Daily daily) {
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
        this.daily = daily == null ? new Daily(0, 100, 0, 100, 0) : daily;
    }

    /**
     * Reads fields in the exact order encode writes them, with the nested PurgeInfo and Daily
     * last; any change to one side must be made to the other.
     */
    public InvasionPreviewS2C(FriendlyByteBuf buf) {
        planetId = buf.m_130136_(128);
        planetName = buf.m_130136_(256);
        typeKey = buf.m_130136_(32);
        tier = buf.readByte();
        minLevel = buf.m_130242_();
        maxLevel = buf.readInt();
        yourLevel = buf.readInt();
        waves = buf.readByte();
        timeLimitSeconds = buf.m_130242_();
        zeniMin = buf.m_130258_();
        zeniMax = buf.m_130258_();
        workXp = buf.m_130242_();
        statPoints = buf.m_130242_();
        tp = buf.m_130258_();
        // The received count is clamped to MAX_LIST before it sizes the ArrayList, so a large
        // count cannot force a large allocation.
        int loots = Math.min(MAX_LIST, buf.m_130242_());
        loot = new ArrayList<>(loots);
        // Within each entry the item string is read before the rare flag, matching the two writes
        // in encode.
        for (int i = 0; i < loots; i++) loot.add(new Loot(buf.m_130136_(128), buf.readBoolean()));
        enemies = readEnemies(buf);
        bosses = readEnemies(buf);
        int allyCount = Math.min(MAX_LIST, buf.m_130242_());
        allies = new ArrayList<>(allyCount);
        for (int i = 0; i < allyCount; i++) allies.add(buf.m_130136_(64));
        blockKey = buf.m_130136_(128);
        blockArg = buf.m_130136_(256);
        purge = PurgeInfo.read(buf);
        daily = Daily.read(buf);
    }

    /**
     * Shared by the outer reader and PurgeInfo.read. Each entry is an id with limit 64 followed by
     * a fallback with limit 128, the same pair writeEnemies sends.
     */
    private static List<Enemy> readEnemies(FriendlyByteBuf buf) {
        int count = Math.min(MAX_LIST, buf.m_130242_());
        List<Enemy> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(new Enemy(buf.m_130136_(64), buf.m_130136_(128)));
        }
        return out;
    }

    /**
     * Writes the clamped count first so the reader knows how many pairs follow, then only that
     * many entries. For example, 50 bosses send a count of 48 and drop the last two.
     */
    private static void writeEnemies(FriendlyByteBuf buf, List<Enemy> list) {
        int count = Math.min(MAX_LIST, list.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            buf.m_130072_(list.get(i).id(), 64);
            buf.m_130072_(list.get(i).fallback(), 128);
        }
    }

    /**
     * Loot is truncated the same way as writeEnemies does its lists. Allies follow the enemy and
     * boss lists as bare strings with a limit of 64.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(planetId, 128);
        buf.m_130072_(planetName, 256);
        buf.m_130072_(typeKey, 32);
        buf.writeByte(tier);
        buf.m_130130_(Math.max(0, minLevel));
        buf.writeInt(maxLevel);
        buf.writeInt(yourLevel);
        buf.writeByte(waves);
        buf.m_130130_(Math.max(0, timeLimitSeconds));
        buf.m_130103_(Math.max(0L, zeniMin));
        buf.m_130103_(Math.max(0L, zeniMax));
        buf.m_130130_(Math.max(0, workXp));
        buf.m_130130_(Math.max(0, statPoints));
        buf.m_130103_(Math.max(0L, tp));
        int loots = Math.min(MAX_LIST, loot.size());
        buf.m_130130_(loots);
        for (int i = 0; i < loots; i++) {
            buf.m_130072_(loot.get(i).item(), 128);
            buf.writeBoolean(loot.get(i).rare());
        }
        writeEnemies(buf, enemies);
        writeEnemies(buf, bosses);
        int allyCount = Math.min(MAX_LIST, allies.size());
        buf.m_130130_(allyCount);
        for (int i = 0; i < allyCount; i++) buf.m_130072_(allies.get(i), 64);
        buf.m_130072_(blockKey, 128);
        buf.m_130072_(blockArg, 256);
        // Purge and daily are written last and are never null here, because the constructor
        // replaced any nulls.
        purge.write(buf);
        daily.write(buf);
    }

    /**
     * The nested supplier means the InvasionClient call is only built and run on a client
     * distribution, so a dedicated server never reaches it. The packet is marked handled on either
     * side.
     */
    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> InvasionClient.onPreview(this));
        ctxSupplier.get().setPacketHandled(true);
    }
}
