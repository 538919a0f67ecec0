/*
 * Carries a snapshot of a player's base screen from server to client as one packet. On the server
 * a Builder collects the values, build() fixes them into this object's final fields, and encode
 * writes them to a FriendlyByteBuf. On the client the buffer constructor runs readBuilder, which
 * reads the same fields in the same order and builds the object through the same private
 * constructor. The mode byte picks one of two layouts: a member layout with the base header and
 * its lists, or a founding layout with invites and founding costs. handle then passes the decoded
 * view to BaseClient.handleView on the client.
 */
package com.evsatec.base;

import com.evsatec.client.base.BaseClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class BaseViewS2C {

    /**
     * Values for the mode byte. Only MODE_MEMBER selects the member layout in encode and
     * readBuilder; MODE_NONE and any other byte take the founding layout.
     */
    public static final byte MODE_NONE = 0;
    public static final byte MODE_MEMBER = 1;

    /**
     * Each F_ constant is its own bit of flags, from bit 0 here up to bit 17 in F_FF_TOGGLE. They
     * can be combined with | and tested with has.
     */
    public static final int F_OPEN = 1;
    public static final int F_DECAYING = 1 << 1;
    public static final int F_TRIBUTE_PAID = 1 << 2;
    public static final int F_AUTO_PAY = 1 << 3;
    public static final int F_MEMBER_WITHDRAW = 1 << 4;
    public static final int F_CAN_WITHDRAW = 1 << 5;
    public static final int F_RAID_ACTIVE = 1 << 6;
    public static final int F_ANCHORED = 1 << 7;
    public static final int F_TELEPORT = 1 << 8;
    public static final int F_FROM_CORE = 1 << 9;
    public static final int F_CAN_FOUND = 1 << 10;
    // La base tiene incursiones activadas.
    public static final int F_RAIDS_ENABLED = 1 << 11;
    /** Pagar tributo manualmente permitido. */
    public static final int F_CAN_PAY = 1 << 12;
    public static final int F_MOVE_HERE = 1 << 13;
    public static final int F_ENABLED = 1 << 14;
    // Fuego amigo activado en la base.
    public static final int F_FRIENDLY_FIRE = 1 << 15;
    /**
     * Decides which of the two field groups below was sent. After decoding, the group that was not
     * sent keeps its Builder defaults.
     */
    public final byte mode;
    public static final int F_FF_PROTECTION = 1 << 16;
    // El jugador puede cambiar el fuego amigo desde este acceso.
    public static final int F_FF_TOGGLE = 1 << 17;
    /**
     * Bit set of the F_ constants. It is sent in both modes, right after the mode byte.
     */
    public final int flags;
    /**
     * Sent only in member mode, cut to 32 characters; it stays empty in a decoded founding view.
     */
    public final String id;

    // --- Cabecera (solo MODE_MEMBER) ---
    public final String name;
    public final String tag;
    public final int color;
    public final int level;
    public final int maxLevel;
    public final long xp;
    public final long xpNext;
    public final long totalXp;
    public final int myRank;
    public final int memberCap;
    public final int territory;
    public final String dim;
    public final long corePos;
    public final long treasury;
    public final long storageUsed;
    public final long storageCap;
    public final int storageMaxTypes;
    public final int missedStreak;
    public final int levelDropDays;
    public final long tributeIn;
    public final long tributeZeni;
    /**
     * Written with writeLong rather than the Math.max-clamped long write, so the Builder default
     * of -1 keeps its sign on the trip, unlike xp or treasury, which are floored at 0.
     */
    public final long raidIn;
    public final int raidWave;
    public final int raidWaves;
    /**
     * Defaults to 1 in the Builder and travels as a raw float, so no clamping applies.
     */
    public final float raidCore;
    public final int raidsWon;
    public final int raidsLost;
    public final double aura;
    public final int teleportCooldown;
    public final int teleportLevel;
    public final long moveZeni;
    public final long renameZeni;

    // --- Listas (MODE_MEMBER) ---
    public final List<Need> tribute;
    /**
     * Every list is capped on the wire. encode sends at most the first N entries, and readBuilder
     * rejects counts above that same N: 64 perks, 512 members, 64 upgrades, 1024 storage stacks
     * and machines, 64 limits and raids, and 128 log entries.
     */
    public final List<Perk> perks;
    public final List<Member> members;
    public final List<Upgrade> upgrades;
    public final List<Stack> storage;
    public final List<Machine> machines;
    public final List<Limit> limits;
    public final List<Raid> raids;
    public final List<Log> log;
    // --- Fundación (sin base) ---
    public final List<Invite> invites;
    /**
     * Founding fields below are written and read only when mode is not MODE_MEMBER; in a decoded
     * member view they keep their defaults of zero, empty lists and empty strings.
     */
    public final long foundZeni;
    public final List<Need> foundItems;
    public final int nameMin;
    public final int nameMax;
    public final int tagMin;
    public final int tagMax;
    /**
     * Sent last in the founding layout, cut to 128 characters.
     */
    public final String foundReason;

    // Zenis del jugador.
    public final long myZeni;
    // Posición desde la que se abrió la vista; se transporta en ambos modos.
    public final long fromPos;

    /**
     * Item requirement holding the amount needed and the amount held. write and read keep item,
     * need, have in that order with the same 96 limit on item. It is reused for tribute, upgrade
     * items and founding items, so a change here shifts all three layouts.
     */
    public record Need(String item, long need, long have) {
        void write(FriendlyByteBuf buf) {
            buf.m_130072_(item, 96);
            buf.m_130103_(need);
            buf.m_130103_(have);
        }

        static Need read(FriendlyByteBuf buf) {
            return new Need(buf.m_130136_(96),
                    buf.m_130258_(), buf.m_130258_());
        }
    }

    public record Perk(String id, double value, double full) {}

    public record Member(UUID id, String name, int rank, boolean online,
                         long seenAgo, long contributed) {}

    public record Effect(String key, double value) {}

    /**
     * Carries two nested lists, items and effects, each capped at 32 entries on both the encode
     * and decode side.
     */
    public record Upgrade(String id, String icon, int rank, int maxRank,
                          int nextLevel, String requires, int requiresRank,
                          boolean requiresMet, long zeni, List<Need> items,
                          long xp, List<Effect> effects) {}

    public record Stack(String item, long count) {}

    public record Machine(String type, String dim, int x, int y, int z,
                          byte state) {}

    public record Limit(String type, int count, int limit) {}

    public record Raid(long ago, String result, int waves, int wavesTotal,
                       int kills, int defenders, long xp, long lost) {}

    /**
     * A log key with up to 8 string arguments; encode drops any extra arguments past the eighth.
     */
    public record Log(long ago, String key, List<String> args) {}

    public record Invite(String baseId, String name, String tag, int color,
                         int level, int members, String inviter, long expiresIn) {}

    // Constructor común: copia los valores del Builder.
    private BaseViewS2C(Builder b, boolean internal) {
        // Assigns every field straight from the Builder. Lists are shared by reference, so a
        // Builder list changed after build() also changes the built view.
        this.mode = b.mode;
        this.flags = b.flags;
        this.id = b.id;
        this.name = b.name;
        this.tag = b.tag;
        this.color = b.color;
        this.level = b.level;
        this.maxLevel = b.maxLevel;
        this.xp = b.xp;
        this.xpNext = b.xpNext;
        this.totalXp = b.totalXp;
        this.myRank = b.myRank;
        this.memberCap = b.memberCap;
        this.territory = b.territory;
        this.dim = b.dim;
        this.corePos = b.corePos;
        this.treasury = b.treasury;
        this.storageUsed = b.storageUsed;
        this.storageCap = b.storageCap;
        this.storageMaxTypes = b.storageMaxTypes;
        this.missedStreak = b.missedStreak;
        this.levelDropDays = b.levelDropDays;
        this.tributeIn = b.tributeIn;
        this.tributeZeni = b.tributeZeni;
        this.raidIn = b.raidIn;
        this.raidWave = b.raidWave;
        this.raidWaves = b.raidWaves;
        this.raidCore = b.raidCore;
        this.raidsWon = b.raidsWon;
        this.raidsLost = b.raidsLost;
        this.aura = b.aura;
        this.teleportCooldown = b.teleportCooldown;
        this.teleportLevel = b.teleportLevel;
        this.moveZeni = b.moveZeni;
        this.renameZeni = b.renameZeni;
        this.tribute = b.tribute;
        this.perks = b.perks;
        this.members = b.members;
        this.upgrades = b.upgrades;
        this.storage = b.storage;
        this.machines = b.machines;
        this.limits = b.limits;
        this.raids = b.raids;
        this.log = b.log;
        this.invites = b.invites;
        this.foundZeni = b.foundZeni;
        this.foundItems = b.foundItems;
        this.nameMin = b.nameMin;
        this.nameMax = b.nameMax;
        this.tagMin = b.tagMin;
        this.tagMax = b.tagMax;
        this.foundReason = b.foundReason;
        this.myZeni = b.myZeni;
        this.fromPos = b.fromPos;
    }

    /**
     * True when any bit of the given mask is set in flags. For example, has(F_OPEN | F_ANCHORED)
     * is true if either bit is set, not only when both are.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public static final class Builder {
        /**
         * Defaults describe an empty view: mode MODE_NONE, blank strings, level and maxLevel 1,
         * raidIn -1, raidCore 1, and fresh empty lists. A view from either layout therefore has
         * non-null values for the fields its mode skips.
         */
        public byte mode = MODE_NONE; public int flags; public String id=""; public String name="", tag="";
        public int color, level=1, maxLevel=1, myRank, memberCap, territory, raidWave,
                raidWaves, raidsWon, raidsLost, teleportCooldown, teleportLevel,
                nameMin, nameMax, tagMin, tagMax;
        public long xp, xpNext, totalXp, corePos, treasury, storageUsed, storageCap,
                foundZeni;
        public int storageMaxTypes, missedStreak, levelDropDays;
        public long tributeIn, tributeZeni, raidIn=-1L, moveZeni, renameZeni;
        public float raidCore=1f; public double aura;
        public List<Need> tribute=new ArrayList<>(); public List<Perk> perks=new ArrayList<>();
        public List<Member> members=new ArrayList<>(); public List<Upgrade> upgrades=new ArrayList<>();
        public List<Stack> storage=new ArrayList<>(); public List<Machine> machines=new ArrayList<>();
        public List<Limit> limits=new ArrayList<>(); public List<Raid> raids=new ArrayList<>();
        public List<Log> log=new ArrayList<>(); public List<Invite> invites=new ArrayList<>();
        public List<Need> foundItems=new ArrayList<>(); public String foundReason=""; public String dim="";
        public long myZeni, fromPos;

        /**
         * The server-side way to make a view; the buffer constructor reaches the same private
         * constructor through readBuilder.
         */
        public BaseViewS2C build() {
            return new BaseViewS2C(this, true);
        }
    }

    /**
     * Reads a list count and throws IllegalArgumentException before any loop runs when it is
     * negative or above max, so a bad count fails the decode instead of driving a huge loop.
     * encode writes Math.min(max, size) with the same max for every list, so counts it produces
     * always pass this check.
     */
    private static int size(FriendlyByteBuf buf, int max) {
        int n = buf.m_130242_();
        if (n < 0 || n > max)
            throw new IllegalArgumentException("lista demasiado grande: " + n);
        return n;
    }

    /**
     * Turns null into an empty string and keeps at most max characters. For example, a
     * 70-character name with max 64 keeps its first 64. encode pairs each call with the same limit
     * the reader passes to m_130136_.
     */
    private static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Decode entry point: readBuilder fills a fresh Builder from the buffer, and the private
     * constructor copies it into the final fields.
     */
    public BaseViewS2C(FriendlyByteBuf buf) {
        this(readBuilder(buf), true);
    }

    private static Builder readBuilder(FriendlyByteBuf buf) {
        // Common prefix for both modes: mode, flags, myZeni and fromPos, read in exactly the order
        // encode writes them. The mode read here selects the branch below.
        Builder b=new Builder(); b.mode=buf.readByte(); b.flags=buf.m_130242_();
        b.myZeni=buf.m_130258_(); b.fromPos = buf.readLong();
        if (b.mode == MODE_MEMBER) {
            b.id = buf.m_130136_(32); b.name = buf.m_130136_(64);
            b.tag = buf.m_130136_(16); b.color = buf.readInt();
            b.level = buf.m_130242_(); b.maxLevel = buf.m_130242_();
            b.xp = buf.m_130258_(); b.xpNext = buf.m_130258_();
            b.totalXp = buf.m_130258_(); b.myRank = buf.m_130242_();
            b.memberCap = buf.m_130242_(); b.territory = buf.m_130242_();
            b.dim = buf.m_130136_(128); b.corePos = buf.readLong();
            b.treasury = buf.m_130258_(); b.storageUsed = buf.m_130258_();
            b.storageCap = buf.m_130258_();
            b.storageMaxTypes = buf.m_130242_(); b.missedStreak = buf.m_130242_();
            b.levelDropDays = buf.m_130242_(); b.tributeIn = buf.readLong();
            b.tributeZeni = buf.m_130258_(); b.raidIn = buf.readLong();
            b.raidWave = buf.m_130242_(); b.raidWaves = buf.m_130242_();
            b.raidCore = buf.readFloat(); b.raidsWon = buf.m_130242_();
            b.raidsLost = buf.m_130242_(); b.aura = buf.readDouble();
            b.teleportCooldown = buf.m_130242_(); b.teleportLevel = buf.m_130242_();
            b.moveZeni = buf.m_130258_(); b.renameZeni = buf.m_130258_();
            // From here each list is a count checked by size, followed by that many entries. Each
            // maximum passed to size must equal the Math.min cap in encode, or a full list sent by
            // the server would be rejected here.
            int n = size(buf,64); for(int i=0;i<n;i++) b.tribute.add(Need.read(buf));
            n=size(buf,64); for(int i=0;i<n;i++)b.perks.add(new Perk(buf.m_130136_(64),buf.readDouble(),buf.readDouble()));
            n=size(buf,512); for(int i=0;i<n;i++)b.members.add(new Member(buf.m_130259_(),buf.m_130136_(32),buf.m_130242_(),buf.readBoolean(),buf.m_130258_(),buf.m_130258_()));
            // One upgrade entry: id, icon, rank, maxRank, nextLevel, requires, requiresRank,
            // requiresMet, zeni, a size-checked item list, xp, then a size-checked effect list.
            // The inner counts use m, so the outer i and n stay intact.
            n=size(buf,64); for(int i=0;i<n;i++){String id=buf.m_130136_(32);String icon=buf.m_130136_(96);int rank=buf.m_130242_(),max=buf.m_130242_(),next=buf.m_130242_();String req=buf.m_130136_(32);int reqRank=buf.m_130242_();boolean met=buf.readBoolean();long zeni=buf.m_130258_();int m=size(buf,32);List<Need> items=new ArrayList<>();for(int j=0;j<m;j++)items.add(Need.read(buf));long xp=buf.m_130258_();m=size(buf,32);List<Effect> effects=new ArrayList<>();for(int j=0;j<m;j++)effects.add(new Effect(buf.m_130136_(64),buf.readDouble()));b.upgrades.add(new Upgrade(id,icon,rank,max,next,req,reqRank,met,zeni,items,xp,effects));}
            n=size(buf,1024); for(int i=0;i<n;i++)b.storage.add(new Stack(buf.m_130136_(96),buf.m_130258_()));
            n=size(buf,1024); for(int i=0;i<n;i++)b.machines.add(new Machine(buf.m_130136_(32),buf.m_130136_(128),buf.readInt(),buf.readInt(),buf.readInt(),buf.readByte()));
            n=size(buf,64); for(int i=0;i<n;i++)b.limits.add(new Limit(buf.m_130136_(32),buf.m_130242_(),buf.m_130242_()));
            n=size(buf,64); for(int i=0;i<n;i++)b.raids.add(new Raid(buf.m_130258_(),buf.m_130136_(16),buf.m_130242_(),buf.m_130242_(),buf.m_130242_(),buf.m_130242_(),buf.m_130258_(),buf.m_130258_()));
            // Log entries read their argument list with a limit of 8 before building each Log.
            n=size(buf,128); for(int i=0;i<n;i++){long ago=buf.m_130258_();String key=buf.m_130136_(128);int m=size(buf,8);List<String>args=new ArrayList<>();for(int j=0;j<m;j++)args.add(buf.m_130136_(128));b.log.add(new Log(ago,key,args));}
        } else {
            // Founding layout: the invite list, then the founding cost in zeni and items, then
            // name and tag length bounds and foundReason.
            int n=size(buf,64); for(int i=0;i<n;i++)b.invites.add(new Invite(buf.m_130136_(32),buf.m_130136_(64),buf.m_130136_(16),buf.readInt(),buf.m_130242_(),buf.m_130242_(),buf.m_130136_(32),buf.m_130258_()));
            b.foundZeni=buf.m_130258_(); n=size(buf,32); for(int i=0;i<n;i++)b.foundItems.add(Need.read(buf));
            b.nameMin=buf.m_130242_(); b.nameMax=buf.m_130242_(); b.tagMin=buf.m_130242_(); b.tagMax=buf.m_130242_(); b.foundReason=buf.m_130136_(128);
        }
        return b;
    }

    public void encode(FriendlyByteBuf buf) {
        // Negative values passed through m_130103_ are floored at 0 with Math.max, so a myZeni of
        // -5 arrives as 0. fromPos, corePos, tributeIn and raidIn use writeLong and keep their
        // sign.
        buf.writeByte(mode); buf.m_130130_(flags); buf.m_130103_(Math.max(0,myZeni)); buf.writeLong(fromPos);
        if (mode == MODE_MEMBER) {
            buf.m_130072_(cut(id,32), 32); buf.m_130072_(cut(name,64), 64);
            buf.m_130072_(cut(tag,16), 16); buf.writeInt(color);
            buf.m_130130_(level); buf.m_130130_(maxLevel); buf.m_130103_(Math.max(0,xp)); buf.m_130103_(Math.max(0,xpNext)); buf.m_130103_(Math.max(0,totalXp));
            buf.m_130130_(myRank); buf.m_130130_(memberCap); buf.m_130130_(territory); buf.m_130072_(cut(dim,128), 128);
            buf.writeLong(corePos); buf.m_130103_(Math.max(0,treasury)); buf.m_130103_(Math.max(0,storageUsed)); buf.m_130103_(Math.max(0,storageCap));
            buf.m_130130_(storageMaxTypes); buf.m_130130_(missedStreak); buf.m_130130_(levelDropDays); buf.writeLong(tributeIn); buf.m_130103_(Math.max(0,tributeZeni));
            buf.writeLong(raidIn); buf.m_130130_(raidWave); buf.m_130130_(raidWaves); buf.writeFloat(raidCore); buf.m_130130_(raidsWon); buf.m_130130_(raidsLost);
            buf.writeDouble(aura); buf.m_130130_(teleportCooldown); buf.m_130130_(teleportLevel); buf.m_130103_(Math.max(0,moveZeni)); buf.m_130103_(Math.max(0,renameZeni));
            // Each list writes min(cap, size) as its count and loops over the same bound. For
            // example, 100 tribute needs send only the first 64, and the reader gets exactly the
            // entries that were counted.
            buf.m_130130_(Math.min(64,tribute.size())); for(int i=0;i<Math.min(64,tribute.size());i++)tribute.get(i).write(buf);
            buf.m_130130_(Math.min(64,perks.size())); for(int i=0;i<Math.min(64,perks.size());i++){Perk p=perks.get(i);buf.m_130072_(cut(p.id(),64),64);buf.writeDouble(p.value());buf.writeDouble(p.full());}
            buf.m_130130_(Math.min(512,members.size())); for(int i=0;i<Math.min(512,members.size());i++){Member m=members.get(i);buf.m_130077_(m.id());buf.m_130072_(cut(m.name(),32),32);buf.m_130130_(m.rank());buf.writeBoolean(m.online());buf.m_130103_(Math.max(0,m.seenAgo()));buf.m_130103_(Math.max(0,m.contributed()));}
            // Mirrors the upgrade read order exactly. The nested items and effects each write
            // min(32, size) and then that many entries, matching the inner size(buf,32) checks.
            buf.m_130130_(Math.min(64,upgrades.size())); for(int i=0;i<Math.min(64,upgrades.size());i++){Upgrade u=upgrades.get(i);buf.m_130072_(cut(u.id(),32),32);buf.m_130072_(cut(u.icon(),96),96);buf.m_130130_(u.rank());buf.m_130130_(u.maxRank());buf.m_130130_(u.nextLevel());buf.m_130072_(cut(u.requires(),32),32);buf.m_130130_(u.requiresRank());buf.writeBoolean(u.requiresMet());buf.m_130103_(Math.max(0,u.zeni()));buf.m_130130_(Math.min(32,u.items().size()));for(int j=0;j<Math.min(32,u.items().size());j++)u.items().get(j).write(buf);buf.m_130103_(Math.max(0,u.xp()));buf.m_130130_(Math.min(32,u.effects().size()));for(int j=0;j<Math.min(32,u.effects().size());j++){buf.m_130072_(cut(u.effects().get(j).key(),64),64);buf.writeDouble(u.effects().get(j).value());}}
            buf.m_130130_(Math.min(1024,storage.size())); for(int i=0;i<Math.min(1024,storage.size());i++){buf.m_130072_(cut(storage.get(i).item(),96),96);buf.m_130103_(Math.max(0,storage.get(i).count()));}
            buf.m_130130_(Math.min(1024,machines.size())); for(int i=0;i<Math.min(1024,machines.size());i++){Machine m=machines.get(i);buf.m_130072_(cut(m.type(),32),32);buf.m_130072_(cut(m.dim(),128),128);buf.writeInt(m.x());buf.writeInt(m.y());buf.writeInt(m.z());buf.writeByte(m.state());}
            buf.m_130130_(Math.min(64,limits.size())); for(int i=0;i<Math.min(64,limits.size());i++){buf.m_130072_(cut(limits.get(i).type(),32),32);buf.m_130130_(limits.get(i).count());buf.m_130130_(limits.get(i).limit());}
            buf.m_130130_(Math.min(64,raids.size())); for(int i=0;i<Math.min(64,raids.size());i++){Raid r=raids.get(i);buf.m_130103_(Math.max(0,r.ago()));buf.m_130072_(cut(r.result(),16),16);buf.m_130130_(r.waves());buf.m_130130_(r.wavesTotal());buf.m_130130_(r.kills());buf.m_130130_(r.defenders());buf.m_130103_(Math.max(0,r.xp()));buf.m_130103_(Math.max(0,r.lost()));}
            // m is computed once as min(8, args size) and used for both the count and the loop, so
            // the count never disagrees with the strings that follow it.
            buf.m_130130_(Math.min(128,log.size())); for(int i=0;i<Math.min(128,log.size());i++){Log l=log.get(i);buf.m_130103_(Math.max(0,l.ago()));buf.m_130072_(cut(l.key(),128),128);int m=Math.min(8,l.args().size());buf.m_130130_(m);for(int j=0;j<m;j++)buf.m_130072_(cut(l.args().get(j),128),128);}
        } else {
            // Founding branch, written in the same order the else branch of readBuilder reads it.
            buf.m_130130_(Math.min(64,invites.size())); for(int i=0;i<Math.min(64,invites.size());i++){Invite v=invites.get(i);buf.m_130072_(cut(v.baseId(),32),32);buf.m_130072_(cut(v.name(),64),64);buf.m_130072_(cut(v.tag(),16),16);buf.writeInt(v.color());buf.m_130130_(v.level());buf.m_130130_(v.members());buf.m_130072_(cut(v.inviter(),32),32);buf.m_130103_(Math.max(0,v.expiresIn()));}
            buf.m_130103_(Math.max(0,foundZeni)); buf.m_130130_(Math.min(32,foundItems.size())); for(int i=0;i<Math.min(32,foundItems.size());i++)foundItems.get(i).write(buf);
            buf.m_130130_(nameMin); buf.m_130130_(nameMax); buf.m_130130_(tagMin); buf.m_130130_(tagMax); buf.m_130072_(cut(foundReason,128),128);
        }
    }

    // ========== Handler ==========

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier runs only on the client distribution, so BaseClient is reached only
        // there. handleView receives this fully decoded view.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                BaseClient.handleView(this));
        // Marks the packet handled on either side, whether or not the client branch ran.
        context.get().setPacketHandled(true);
    }
}
