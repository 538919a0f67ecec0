/*
 * A snapshot of one invasion's HUD state for the client, or a signal to remove it. The server
 * builds one through a constructor or removed(). encode() writes every field in declaration order,
 * and the buffer constructor reads them back in that same order, so a new field must go at the
 * same spot in both. The handler passes the result to InvasionClient.onHud, and only on the
 * client.
 */
package com.evsatec.invasion;

import com.evsatec.client.invasion.InvasionClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class InvasionHudS2C {

    public static final byte PREPARE = 0;

    public static final byte FIGHT = 1;

    public static final byte BREAK = 2;

    public static final byte WON = 3;

    public static final byte LOST = 4;

    /**
     * These codes describe the player's own standing and go in the you field. They reuse the
     * values 0 to 2 of the phase codes above, so a value means nothing without knowing which field
     * holds it.
     */
    public static final byte YOU_ACTIVE = 0;

    public static final byte YOU_FALLEN = 1;

    public static final byte YOU_LEFT = 2;

    public final int id;

    public final boolean remove;

    public final String planetName;

    public final String typeKey;

    public final int tier;

    public final byte phase;

    public final int wave;

    public final int totalWaves;

    public final int remaining;

    public final int waveTotal;

    public final int timeLeft;

    public final int phaseLeft;

    public final int present;

    public final int participants;

    public final int kills;

    public final byte you;

    public final int awaySeconds;

    public final boolean bossWave;

    public final byte mode;

    public final boolean championWave;

    public InvasionHudS2C(int id, boolean remove, String planetName, String typeKey, int tier,
                          byte phase, int wave, int totalWaves, int remaining, int waveTotal,
                          int timeLeft, int phaseLeft, int present, int participants, int kills,
                          byte you, int awaySeconds, boolean bossWave) {
        // The shorter signature fills mode with 0 and championWave with false, so purge() is false
        // for messages built this way.
        this(id, remove, planetName, typeKey, tier, phase, wave, totalWaves, remaining, waveTotal,
                timeLeft, phaseLeft, present, participants, kills, you, awaySeconds, bossWave,
                (byte) 0, false);
    }

    public InvasionHudS2C(int id, boolean remove, String planetName, String typeKey, int tier,
                          byte phase, int wave, int totalWaves, int remaining, int waveTotal,
                          int timeLeft, int phaseLeft, int present, int participants, int kills,
                          byte you, int awaySeconds, boolean bossWave, byte mode,
                          boolean championWave) {
        this.id = id;
        this.remove = remove;
        this.planetName = planetName;
        this.typeKey = typeKey;
        this.tier = tier;
        this.phase = phase;
        this.wave = wave;
        this.totalWaves = totalWaves;
        this.remaining = remaining;
        this.waveTotal = waveTotal;
        this.timeLeft = timeLeft;
        this.phaseLeft = phaseLeft;
        this.present = present;
        this.participants = participants;
        this.kills = kills;
        this.you = you;
        this.awaySeconds = awaySeconds;
        this.bossWave = bossWave;
        this.mode = mode;
        this.championWave = championWave;
    }

    /**
     * Mode 1 marks a purge, and any other value, including the default 0, counts as not a purge.
     */
    public boolean purge() {
        return mode == 1;
    }

    public static InvasionHudS2C removed(int id) {
        // Builds a removal message for this id. remove is true, the strings are empty, the counts
        // are 0, phase is LOST, you is YOU_LEFT and awaySeconds is -1.
        return new InvasionHudS2C(id, true, "", "", 0, LOST, 0, 0, 0, 0, 0, 0, 0, 0, 0, YOU_LEFT, -1,
                false);
    }

    public InvasionHudS2C(FriendlyByteBuf buf) {
        this.id = buf.m_130242_();
        this.remove = buf.readBoolean();
        this.planetName = buf.m_130136_(256);
        this.typeKey = buf.m_130136_(32);
        // tier, phase, wave and totalWaves travel as single signed bytes, so only values from -128
        // to 127 arrive unchanged; a wave of 200 would be read back as -56. present, participants,
        // you and mode share this range.
        this.tier = buf.readByte();
        this.phase = buf.readByte();
        this.wave = buf.readByte();
        this.totalWaves = buf.readByte();
        this.remaining = buf.m_130242_();
        this.waveTotal = buf.m_130242_();
        this.timeLeft = buf.m_130242_();
        this.phaseLeft = buf.m_130242_();
        this.present = buf.readByte();
        this.participants = buf.readByte();
        this.kills = buf.m_130242_();
        this.you = buf.readByte();
        // awaySeconds is written as a full int without clamping, so the -1 from removed() survives
        // the trip.
        this.awaySeconds = buf.readInt();
        this.bossWave = buf.readBoolean();
        this.mode = buf.readByte();
        this.championWave = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.writeBoolean(remove);
        buf.m_130072_(planetName, 256);
        buf.m_130072_(typeKey, 32);
        buf.writeByte(tier);
        buf.writeByte(phase);
        buf.writeByte(wave);
        buf.writeByte(totalWaves);
        // These counters go out as at least 0, and kills is clamped the same way below.
        buf.m_130130_(Math.max(0, remaining));
        buf.m_130130_(Math.max(0, waveTotal));
        buf.m_130130_(Math.max(0, timeLeft));
        buf.m_130130_(Math.max(0, phaseLeft));
        buf.writeByte(present);
        buf.writeByte(participants);
        buf.m_130130_(Math.max(0, kills));
        buf.writeByte(you);
        buf.writeInt(awaySeconds);
        buf.writeBoolean(bossWave);
        buf.writeByte(mode);
        buf.writeBoolean(championWave);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InvasionClient.onHud(this));
        ctx.get().setPacketHandled(true);
    }
}
