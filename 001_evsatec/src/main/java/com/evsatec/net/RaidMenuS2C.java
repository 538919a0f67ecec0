/*
 * Carries the raid mission menu from server to client: the mission list with its enemies,
 * difficulty tiers and rewards, the player's party, the current selection, a pending invite name
 * and a list of nearby names. encode and the buffer constructor walk the same fields in the same
 * order. Each string and each list is cut to a fixed limit on both sides, so the reader always
 * consumes exactly what the writer produced. handle passes the decoded packet to
 * RaidMissionScreen.receive, and only on the client.
 */
package com.evsatec.net;

import com.evsatec.client.raid.RaidMissionScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class RaidMenuS2C {
    /**
     * Section codes sent as one byte right after the open flag; the constructor without a section
     * argument uses SECTION_ANY.
     */
    public static final byte SECTION_ANY = 0;
    public static final byte SECTION_RAIDS = 1;
    public static final byte SECTION_TRIALS = 2;

    public record Enemy(String name, String model, String texture, float scale, int tint) {}

    /**
     * amount and max are longs, and encode sends any negative value as 0; chance is sent as a
     * float without clamping.
     */
    public record Reward(String kind, String label, String icon, long amount, long max,
                         int count, float chance, boolean bonus, boolean owned) {}

    public record Tier(String name, int stars, int timeLimitSeconds, int bonusSeconds, int color,
                       List<Reward> rewards) {}

    /**
     * On the wire, victory, bonus and defeat hold at most 32 lines each, enemies at most 12, and
     * tiers at most 8. Any entries past those caps are dropped by encode and never reach the
     * client.
     */
    public record Mission(String id, int number, String title, String subtitle, String location,
                          String description, String badge, int color, boolean playable,
                          boolean comingSoon, boolean busy, int minPlayers, int maxPlayers,
                          String recommended, List<String> victory, List<String> bonus,
                          List<String> defeat, List<Enemy> enemies, List<Tier> tiers,
                          int minLevel, boolean levelOk, boolean trial) {}

    public record Member(String name, boolean leader, boolean online, String info) {}

    public final boolean open;
    public final byte section;
    public final String notice;
    public final int noticeColor;
    public final List<Mission> missions;
    public final List<Member> party;
    public final boolean leader;
    public final String selected;
    public final int selectedTier;
    public final boolean inRaid;
    public final String inviteFrom;
    public final List<String> nearby;

    public RaidMenuS2C(boolean open, String notice, int noticeColor, List<Mission> missions,
                       List<Member> party, boolean leader, String selected, int selectedTier,
                       boolean inRaid, String inviteFrom, List<String> nearby) {
        // Delegates with SECTION_ANY, so callers that do not care about sections get section 0.
        this(open, SECTION_ANY, notice, noticeColor, missions, party, leader, selected,
                selectedTier, inRaid, inviteFrom, nearby);
    }

    public RaidMenuS2C(boolean open, byte section, String notice, int noticeColor, List<Mission> missions,
                       List<Member> party, boolean leader, String selected, int selectedTier,
                       boolean inRaid, String inviteFrom, List<String> nearby) {
        this.open = open;
        this.section = section;
        // notice, selected and inviteFrom become empty strings instead of null. The lists are
        // stored by reference, and encode calls size() on each of them.
        this.notice = notice == null ? "" : notice;
        this.noticeColor = noticeColor;
        this.missions = missions;
        this.party = party;
        this.leader = leader;
        this.selected = selected == null ? "" : selected;
        this.selectedTier = selectedTier;
        this.inRaid = inRaid;
        this.inviteFrom = inviteFrom == null ? "" : inviteFrom;
        this.nearby = nearby;
    }

    /**
     * Must read in the exact order encode writes. One field out of place shifts every later read
     * and decodes the rest of the buffer wrongly.
     */
    public RaidMenuS2C(FriendlyByteBuf b) {
        this.open = b.readBoolean();
        this.section = b.readByte();
        this.notice = b.m_130136_(256);
        this.noticeColor = b.readInt();
        // Caps the mission count at 64, the same cap encode applies, so a packet from encode is
        // always read in full.
        int n = Math.min(64, b.m_130242_());
        List<Mission> ms = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String id = b.m_130136_(64);
            int number = b.m_130242_();
            String title = b.m_130136_(128);
            String subtitle = b.m_130136_(128);
            String location = b.m_130136_(128);
            String description = b.m_130136_(1024);
            // The badge is limited to 4 characters on both sides.
            String badge = b.m_130136_(4);
            int color = b.readInt();
            boolean playable = b.readBoolean();
            boolean soon = b.readBoolean();
            boolean busy = b.readBoolean();
            int min = b.m_130242_();
            int max = b.m_130242_();
            String rec = b.m_130136_(128);
            List<String> victory = readList(b);
            List<String> bonus = readList(b);
            List<String> defeat = readList(b);
            // Enemy count is capped at 12 to match encode. Each enemy reads name, model, texture,
            // scale and tint in argument order, because Java evaluates constructor arguments left
            // to right.
            int ne = Math.min(12, b.m_130242_());
            List<Enemy> enemies = new ArrayList<>(ne);
            for (int j = 0; j < ne; j++) {
                enemies.add(new Enemy(b.m_130136_(64), b.m_130136_(128), b.m_130136_(256), b.readFloat(), b.readInt()));
            }
            int nt = Math.min(8, b.m_130242_());
            List<Tier> tiers = new ArrayList<>(nt);
            for (int j = 0; j < nt; j++) {
                String tn = b.m_130136_(32);
                int stars = b.m_130242_();
                int limit = b.m_130242_();
                int bonusSec = b.m_130242_();
                int tc = b.readInt();
                // Up to 16 rewards per tier. With 8 tiers, one mission can decode at most 8 × 16 =
                // 128 rewards.
                int nr = Math.min(16, b.m_130242_());
                List<Reward> rewards = new ArrayList<>(nr);
                for (int k = 0; k < nr; k++) {
                    // The argument order matches the write order in encode: kind, label, icon,
                    // amount, max, count, chance, bonus, owned.
                    rewards.add(new Reward(b.m_130136_(16), b.m_130136_(64), b.m_130136_(128), b.m_130258_(),
                            b.m_130258_(), b.m_130242_(), b.readFloat(), b.readBoolean(), b.readBoolean()));
                }
                tiers.add(new Tier(tn, stars, limit, bonusSec, tc, rewards));
            }
            int minLevel = b.m_130242_();
            boolean levelOk = b.readBoolean();
            boolean trial = b.readBoolean();
            ms.add(new Mission(id, number, title, subtitle, location, description, badge, color, playable,
                    soon, busy, min, max, rec, victory, bonus, defeat, enemies, tiers, minLevel,
                    levelOk, trial));
        }
        this.missions = ms;
        // Party size is capped at 16, matching encode.
        int np = Math.min(16, b.m_130242_());
        List<Member> p = new ArrayList<>(np);
        for (int i = 0; i < np; i++) {
            p.add(new Member(b.m_130136_(64), b.readBoolean(), b.readBoolean(), b.m_130136_(64)));
        }
        this.party = p;
        this.leader = b.readBoolean();
        this.selected = b.m_130136_(64);
        this.selectedTier = b.m_130242_();
        this.inRaid = b.readBoolean();
        this.inviteFrom = b.m_130136_(64);
        this.nearby = readList(b);
    }

    /**
     * Reads at most 32 strings of up to 256 characters each, mirroring writeList.
     */
    private static List<String> readList(FriendlyByteBuf b) {
        int n = Math.min(32, b.m_130242_());
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(b.m_130136_(256));
        return out;
    }

    private static void writeList(FriendlyByteBuf b, List<String> list) {
        // Writes only the first 32 entries, and the count it writes is that capped number, so
        // readList reads exactly what was sent.
        int n = Math.min(32, list.size());
        b.m_130130_(n);
        for (int i = 0; i < n; i++) b.m_130072_(cut(list.get(i), 256), 256);
    }

    /**
     * Turns null into "" and keeps the first max characters of a longer string. For example, a
     * 300-character description line sent through writeList arrives as its first 256 characters.
     */
    private static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(open);
        b.writeByte(section);
        b.m_130072_(cut(notice, 256), 256);
        b.writeInt(noticeColor);
        // Missions after the 64th are silently left out of the packet.
        int n = Math.min(64, missions.size());
        b.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Mission m = missions.get(i);
            b.m_130072_(cut(m.id(), 64), 64);
            // Negative ints are clamped to 0 before m_130130_ writes them. A mission number of -3
            // arrives as 0, and the same holds for player counts, tier values, minLevel and
            // selectedTier.
            b.m_130130_(Math.max(0, m.number()));
            b.m_130072_(cut(m.title(), 128), 128);
            b.m_130072_(cut(m.subtitle(), 128), 128);
            b.m_130072_(cut(m.location(), 128), 128);
            b.m_130072_(cut(m.description(), 1024), 1024);
            b.m_130072_(cut(m.badge(), 4), 4);
            b.writeInt(m.color());
            b.writeBoolean(m.playable());
            b.writeBoolean(m.comingSoon());
            b.writeBoolean(m.busy());
            b.m_130130_(Math.max(0, m.minPlayers()));
            b.m_130130_(Math.max(0, m.maxPlayers()));
            b.m_130072_(cut(m.recommended(), 128), 128);
            writeList(b, m.victory());
            writeList(b, m.bonus());
            writeList(b, m.defeat());
            int ne = Math.min(12, m.enemies().size());
            b.m_130130_(ne);
            for (int j = 0; j < ne; j++) {
                Enemy e = m.enemies().get(j);
                b.m_130072_(cut(e.name(), 64), 64);
                b.m_130072_(cut(e.model(), 128), 128);
                b.m_130072_(cut(e.texture(), 256), 256);
                b.writeFloat(e.scale());
                b.writeInt(e.tint());
            }
            int nt = Math.min(8, m.tiers().size());
            b.m_130130_(nt);
            for (int j = 0; j < nt; j++) {
                Tier t = m.tiers().get(j);
                b.m_130072_(cut(t.name(), 32), 32);
                b.m_130130_(Math.max(0, t.stars()));
                b.m_130130_(Math.max(0, t.timeLimitSeconds()));
                b.m_130130_(Math.max(0, t.bonusSeconds()));
                b.writeInt(t.color());
                int nr = Math.min(16, t.rewards().size());
                b.m_130130_(nr);
                for (int k = 0; k < nr; k++) {
                    Reward r = t.rewards().get(k);
                    b.m_130072_(cut(r.kind(), 16), 16);
                    b.m_130072_(cut(r.label(), 64), 64);
                    b.m_130072_(cut(r.icon(), 128), 128);
                    // Reward amounts go through m_130103_ as longs, also clamped at 0.
                    b.m_130103_(Math.max(0L, r.amount()));
                    b.m_130103_(Math.max(0L, r.max()));
                    b.m_130130_(Math.max(0, r.count()));
                    b.writeFloat(r.chance());
                    b.writeBoolean(r.bonus());
                    b.writeBoolean(r.owned());
                }
            }
            b.m_130130_(Math.max(0, m.minLevel()));
            b.writeBoolean(m.levelOk());
            b.writeBoolean(m.trial());
        }
        int np = Math.min(16, party.size());
        b.m_130130_(np);
        for (int i = 0; i < np; i++) {
            Member m = party.get(i);
            b.m_130072_(cut(m.name(), 64), 64);
            b.writeBoolean(m.leader());
            b.writeBoolean(m.online());
            b.m_130072_(cut(m.info(), 64), 64);
        }
        b.writeBoolean(leader);
        b.m_130072_(cut(selected, 64), 64);
        // A selectedTier of -1 arrives on the client as 0.
        b.m_130130_(Math.max(0, selectedTier));
        b.writeBoolean(inRaid);
        b.m_130072_(cut(inviteFrom, 64), 64);
        writeList(b, nearby);
    }

    /**
     * The screen update runs only on the client side. The packet is marked handled on either side.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RaidMissionScreen.receive(this));
        ctx.get().setPacketHandled(true);
    }
}
