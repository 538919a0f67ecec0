/*
 * Carries a HUD snapshot from server to client: the phase and boss id, and the receiving player's
 * own state, timer and progress. It also holds a banner, a labelled stop meter, mash session
 * fields with role, progress and target, and a roster of up to eight players with health and ki.
 * Ambience and boss health, form and stage come last. The constructor sets the core fields, while
 * withV4 and withBoss set the trailing fields in place and return the same object, so they can be
 * chained after it. encode writes every field, the trailing ones included, and the buffer
 * constructor reads them back in the same order, so both must change together. handle forwards the
 * snapshot to BuuRaidClient.handleHud, and only on the client.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Mode HUD: local overlay, bounded roster, ambience and boss state. */
public class BuuRaidHudS2C {
    public static final byte ROLE_NONE = 0, ROLE_TRAPPED = 1, ROLE_RESCUER = 2, ROLE_DEVOURED = 3,
        ROLE_BEAM = 4, ROLE_BEAM_HELP = 5, ROLE_GRABBED = 6, ROLE_CLASH = 7;
    public static final byte AMB_NONE = 0, AMB_CANDY = 1, AMB_DEVOUR = 2, AMB_MINIONS = 3, AMB_PLANET = 4,
        AMB_TRANSFORM = 5, AMB_FINALE = 6, AMB_SUPER = 7, AMB_KID = 8, AMB_GLACIER = 9, AMB_WRATH = 10,
        AMB_LEGEND = 11, AMB_GRIEF = 12, AMB_FUSION = 13, AMB_GOGETA = 14, AMB_DIMENSION = 15, AMB_WISH = 16,
        AMB_RAGE = 17;
    public static final byte BOSS_BUU = 0, BOSS_BROLY = 1, BOSS_TRIAL = 2;

    public final byte phase;
    public final int bossId;
    public final byte selfState;
    /**
     * selfTimer, bannerTicks, stopTicks, mashSession, mashNeed and mashTicks are clamped to zero
     * or more when encoded, so negative values arrive as 0.
     */
    public final int selfTimer;
    public final float selfProgress;
    /**
     * The main constructor turns a null banner, stopLabel, mashTarget, reviveHint or bossStage
     * into an empty string. The reader caps banner and stopLabel at 256, mashTarget, reviveHint
     * and roster names at 64, and bossStage at 96.
     */
    public final String banner;
    public final int bannerColor;
    public final int bannerTicks;
    public final String stopLabel;
    public final float stopProgress;
    public final int stopTicks;
    public final int mashSession;
    public final byte mashRole;
    public final float mashProgress;
    public final int mashNeed;
    public final int mashTicks;
    public final String mashTarget;
    public final String reviveHint;
    public final boolean spectator;
    /**
     * The roster arrays are indexed together, so entry i of ids, names, states, timers and
     * progress describes one player. Only the first eight entries are sent.
     */
    public final int[] ids;
    public final String[] names;
    public final byte[] states;
    public final int[] timers;
    public final float[] progress;
    public final byte ambience;
    public final float bossHp;
    public final byte bossForm;
    public final String bossStage;
    /**
     * Per-player values aligned with ids; if hp or ki is shorter than ids, encode sends 0 for the
     * missing entries.
     */
    public final float[] hp;
    public final float[] ki;

    public BuuRaidHudS2C(byte phase, int bossId, byte selfState, int selfTimer, float selfProgress,
                         String banner, int bannerColor, int bannerTicks,
                         String stopLabel, float stopProgress, int stopTicks,
                         int mashSession, byte mashRole, float mashProgress, int mashNeed, int mashTicks,
                         String mashTarget, String reviveHint, boolean spectator,
                         int[] ids, String[] names, byte[] states, int[] timers, float[] progress,
                         byte ambience, float bossHp, byte bossForm, String bossStage, float[] hp, float[] ki) {
        this.phase = phase; this.bossId = bossId; this.selfState = selfState;
        this.selfTimer = selfTimer; this.selfProgress = selfProgress;
        this.banner = banner == null ? "" : banner; this.bannerColor = bannerColor; this.bannerTicks = bannerTicks;
        this.stopLabel = stopLabel == null ? "" : stopLabel; this.stopProgress = stopProgress; this.stopTicks = stopTicks;
        this.mashSession = mashSession; this.mashRole = mashRole; this.mashProgress = mashProgress;
        this.mashNeed = mashNeed; this.mashTicks = mashTicks;
        this.mashTarget = mashTarget == null ? "" : mashTarget;
        this.reviveHint = reviveHint == null ? "" : reviveHint;
        this.spectator = spectator;
        // The arrays are stored by reference, so a caller that changes them before the packet is
        // encoded changes what is sent.
        this.ids = ids; this.names = names; this.states = states; this.timers = timers; this.progress = progress;
        this.ambience = ambience;
        this.bossHp = bossHp; this.bossForm = bossForm;
        this.bossStage = bossStage == null ? "" : bossStage;
        this.hp = hp; this.ki = ki;
    }

    /**
     * Reads in the same order encode writes. Field initializers run before this body, so every
     * trailing field is overwritten by the value read here.
     */
    public BuuRaidHudS2C(FriendlyByteBuf buf) {
        phase = buf.readByte(); bossId = buf.m_130242_(); selfState = buf.readByte();
        selfTimer = buf.m_130242_(); selfProgress = buf.readFloat();
        banner = buf.m_130136_(256); bannerColor = buf.readInt(); bannerTicks = buf.m_130242_();
        stopLabel = buf.m_130136_(256); stopProgress = buf.readFloat(); stopTicks = buf.m_130242_();
        mashSession = buf.m_130242_(); mashRole = buf.readByte(); mashProgress = buf.readFloat();
        mashNeed = buf.m_130242_(); mashTicks = buf.m_130242_();
        mashTarget = buf.m_130136_(64); reviveHint = buf.m_130136_(64); spectator = buf.readBoolean();
        // The roster is capped at eight, the same cap encode uses, and all seven arrays get the
        // same length n.
        int n = Math.min(8, buf.m_130242_());
        ids = new int[n]; names = new String[n]; states = new byte[n]; timers = new int[n]; progress = new float[n];
        hp = new float[n]; ki = new float[n];
        for (int i = 0; i < n; i++) {
            ids[i] = buf.readInt(); names[i] = buf.m_130136_(64); states[i] = buf.readByte();
            timers[i] = buf.m_130242_(); progress[i] = buf.readFloat();
            hp[i] = buf.readFloat(); ki[i] = buf.readFloat();
        }
        ambience = buf.readByte();
        bossHp = buf.readFloat(); bossForm = buf.readByte(); bossStage = buf.m_130136_(96);
        // timeLeft and bonusLeft were sent plus one, so subtracting one restores them. A wire 0
        // becomes -1, the field default, and a wire 6 becomes 5.
        cinematic = buf.readBoolean(); timeLeft = buf.m_130242_() - 1; timeLimit = buf.m_130242_();
        bonusLeft = buf.m_130242_() - 1; guard = buf.readFloat(); guardBroken = buf.m_130242_();
        guardLocked = buf.m_130242_(); mission = buf.m_130136_(128); tier = buf.m_130136_(32);
        stars = buf.readByte();
        boss = buf.readByte(); music = buf.m_130136_(64); musicSeq = buf.m_130242_(); lock = buf.readByte();
        bossName = buf.m_130136_(64);
    }

    /** Trailing fields set through withV4; the defaults apply when it isn't called. */
    public boolean cinematic;
    /**
     * When withV4 is not called, these defaults are what gets sent: -1 for timeLeft and bonusLeft,
     * and 0, false or empty for the rest.
     */
    public int timeLeft = -1, timeLimit, bonusLeft = -1;
    public float guard; public int guardBroken, guardLocked;
    public String mission = "", tier = ""; public byte stars;

    /**
     * Sets the trailing timer, guard, mission, tier and stars fields on this object and returns it
     * for chaining. A null mission or tier becomes empty, because encode reads their length.
     */
    public BuuRaidHudS2C withV4(boolean cinematic, int timeLeft, int timeLimit, int bonusLeft,
            float guard, int guardBroken, int guardLocked, String mission, String tier, byte stars) {
        this.cinematic = cinematic; this.timeLeft = timeLeft; this.timeLimit = timeLimit;
        this.bonusLeft = bonusLeft; this.guard = guard; this.guardBroken = guardBroken;
        this.guardLocked = guardLocked; this.mission = mission == null ? "" : mission;
        this.tier = tier == null ? "" : tier; this.stars = stars; return this;
    }

    /** Trailing boss and client-audio fields set through withBoss. */
    public byte boss;
    public String music = "";
    public int musicSeq;
    public byte lock;

    /**
     * Same pattern as withV4 for boss, music, musicSeq, lock and bossName, with null strings
     * turned into empty ones and this returned.
     */
    public BuuRaidHudS2C withBoss(byte boss, String music, int musicSeq, byte lock, String bossName) {
        this.boss = boss; this.music = music == null ? "" : music; this.musicSeq = musicSeq;
        this.lock = lock; this.bossName = bossName == null ? "" : bossName; return this;
    }

    /** Boss display name. */
    public String bossName = "";

    /**
     * Writes the fields in the exact order the buffer constructor reads them; moving any write
     * breaks decoding of everything after it.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(phase); buf.m_130130_(bossId); buf.writeByte(selfState);
        buf.m_130130_(Math.max(0, selfTimer)); buf.writeFloat(selfProgress);
        buf.m_130072_(banner, 256); buf.writeInt(bannerColor); buf.m_130130_(Math.max(0, bannerTicks));
        buf.m_130072_(stopLabel, 256); buf.writeFloat(stopProgress); buf.m_130130_(Math.max(0, stopTicks));
        buf.m_130130_(Math.max(0, mashSession)); buf.writeByte(mashRole); buf.writeFloat(mashProgress);
        buf.m_130130_(Math.max(0, mashNeed)); buf.m_130130_(Math.max(0, mashTicks));
        buf.m_130072_(mashTarget, 64); buf.m_130072_(reviveHint, 64); buf.writeBoolean(spectator);
        // Sends a count equal to the number of entries that follow: at most the first eight of
        // ids, with the other arrays indexed the same way.
        int n = Math.min(8, ids.length); buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            // A null name is sent as an empty string.
            buf.writeInt(ids[i]); buf.m_130072_(names[i] == null ? "" : names[i], 64);
            buf.writeByte(states[i]); buf.m_130130_(Math.max(0, timers[i])); buf.writeFloat(progress[i]);
            buf.writeFloat(i < hp.length ? hp[i] : 0.0F); buf.writeFloat(i < ki.length ? ki[i] : 0.0F);
        }
        buf.writeByte(ambience);
        buf.writeFloat(bossHp); buf.writeByte(bossForm); buf.m_130072_(bossStage, 96);
        // timeLeft and bonusLeft go out shifted by one, so -1 travels as 0. Anything below -1 is
        // also clamped to 0 and therefore arrives as -1. For example, timeLeft 5 goes out as 6.
        buf.writeBoolean(cinematic); buf.m_130130_(Math.max(0, timeLeft + 1)); buf.m_130130_(Math.max(0, timeLimit));
        buf.m_130130_(Math.max(0, bonusLeft + 1)); buf.writeFloat(guard); buf.m_130130_(Math.max(0, guardBroken));
        // mission, tier, music and bossName are cut to 128, 32, 64 and 64 characters, the same
        // limits the reader applies.
        buf.m_130130_(Math.max(0, guardLocked)); buf.m_130072_(mission.length() > 128 ? mission.substring(0, 128) : mission, 128);
        buf.m_130072_(tier.length() > 32 ? tier.substring(0, 32) : tier, 32); buf.writeByte(stars);
        buf.writeByte(boss); buf.m_130072_(music.length() > 64 ? music.substring(0, 64) : music, 64);
        buf.m_130130_(Math.max(0, musicSeq)); buf.writeByte(lock);
        buf.m_130072_(bossName.length() > 64 ? bossName.substring(0, 64) : bossName, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The client handler is only reached on the client distribution, and the packet is marked
        // handled either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> com.evsatec.client.BuuRaidClient.handleHud(this));
        context.get().setPacketHandled(true);
    }
}
