/*
 * Sends the tournament menu state plus up to 64 listed tournaments to the client, where handle
 * passes it to TournamentMenuScreen.receive. encode and the buffer constructor handle the header
 * fields and then each Entry's ten values in the same order, with matching string bounds: 128 for
 * name, 256 for team and 64 for inviteFrom, and 32, 128 and 64 for an entry's id, name and when.
 */
package com.evsatec.net;

import com.evsatec.client.TournamentMenuScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The tournament menu's contents, server to client. Each entry carries
 * {@code secondsUntil} as a relative time.
 */
public class TournamentMenuS2C {

    public record Entry(String id, String name, boolean power, int teamSize, int levelCap,
                        long secondsUntil, int signups, boolean signed, boolean live, String when) {}

    public final boolean open;
    public final int phase;
    public final boolean power;
    public final int teamSize;
    public final int levelCap;
    public final int entrants;
    public final String name;
    public final int role;
    public final String team;
    public final String inviteFrom;
    public final List<Entry> entries;

    public TournamentMenuS2C(boolean open, int phase, boolean power, int teamSize, int levelCap,
                             int entrants, String name, int role, String team, String inviteFrom,
                             List<Entry> entries) {
        this.open = open;
        this.phase = phase;
        this.power = power;
        this.teamSize = teamSize;
        this.levelCap = levelCap;
        this.entrants = entrants;
        // name, team and inviteFrom turn null into "" so encode can write them; entry strings get
        // no such guard, and entries must not be null because encode calls size on it.
        this.name = name == null ? "" : name;
        this.role = role;
        this.team = team == null ? "" : team;
        this.inviteFrom = inviteFrom == null ? "" : inviteFrom;
        this.entries = entries;
    }

    public TournamentMenuS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.phase = buf.m_130242_();
        this.power = buf.readBoolean();
        this.teamSize = buf.m_130242_();
        this.levelCap = buf.m_130242_();
        this.entrants = buf.m_130242_();
        this.name = buf.m_130136_(128);
        this.role = buf.m_130242_();
        this.team = buf.m_130136_(256);
        this.inviteFrom = buf.m_130136_(64);
        // The count is clamped to 64, the same cap encode applies when writing.
        final int n = Math.min(64, buf.m_130242_());
        final List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Record arguments are evaluated left to right, so this order must match encode's
            // per-entry writes: id, name, power, teamSize, levelCap, secondsUntil, signups,
            // signed, live, when.
            list.add(new Entry(
                    buf.m_130136_(32), buf.m_130136_(128), buf.readBoolean(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130258_(),
                    buf.m_130242_(), buf.readBoolean(), buf.readBoolean(),
                    buf.m_130136_(64)
            ));
        }
        this.entries = list;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.m_130130_(phase);
        buf.writeBoolean(power);
        buf.m_130130_(teamSize);
        buf.m_130130_(levelCap);
        buf.m_130130_(entrants);
        buf.m_130072_(name, 128);
        buf.m_130130_(role);
        buf.m_130072_(team, 256);
        buf.m_130072_(inviteFrom, 64);
        // For example a list of 80 tournaments sends only its first 64.
        final int n = Math.min(64, entries.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            final Entry e = entries.get(i);
            buf.m_130072_(e.id(), 32);
            buf.m_130072_(e.name(), 128);
            buf.writeBoolean(e.power());
            buf.m_130130_(e.teamSize());
            buf.m_130130_(e.levelCap());
            // secondsUntil is clamped at zero, so a time already past, such as -15, is sent as 0.
            buf.m_130103_(Math.max(0L, e.secondsUntil()));
            buf.m_130130_(e.signups());
            buf.writeBoolean(e.signed());
            buf.writeBoolean(e.live());
            buf.m_130072_(e.when(), 64);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TournamentMenuScreen.receive(this));
        context.get().setPacketHandled(true);
    }
}
