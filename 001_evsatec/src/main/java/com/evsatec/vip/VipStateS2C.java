/*
 * Packs the whole membership panel state into one server-to-client snapshot. The sender fills the
 * public fields of a no-argument instance and calls encode. The buffer constructor rebuilds the
 * fields on the receiving side in exactly the order encode writes them, so adding, removing or
 * reordering a field means changing both methods together. Lists go out cut to MAX_LIST entries
 * (16 for offers and packs), negative counts and amounts are clamped to zero, and strings are
 * clipped with VipAuraStyle.clip to the lengths the reader passes. handle gives the decoded
 * snapshot to VipClient.handleState on the client only.
 */
package com.evsatec.vip;

import com.evsatec.client.vip.VipClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Everything the MEMBERSHIP panel needs, in one snapshot. Player-facing text
 * travels as {@link Component}.
 */
public class VipStateS2C {

    // ----- unlock categories -----
    public static final byte TYPE_RANK      = 0;
    public static final byte TYPE_AURA      = 1;
    public static final byte TYPE_THEME     = 2;
    public static final byte TYPE_TRAINING  = 3;
    public static final byte TYPE_COMMAND   = 4;
    public static final byte TYPE_CRATE     = 5;
    public static final byte TYPE_ITEM      = 6;

    // ----- shop entry status -----
    public static final byte SHOP_BUY       = 0;
    /**
     * Statuses travel as a raw byte that the reader stores without any range check, so a value
     * outside 0..4 reaches the client unchanged.
     */
    public static final byte SHOP_OWNED     = 1;
    public static final byte SHOP_EXTEND    = 2;
    public static final byte SHOP_LOCKED    = 3;
    public static final byte SHOP_PERMANENT = 4;

    // ----- aura / theme status -----
    public static final byte ITEM_LOCKED = 0;
    public static final byte ITEM_OWNED  = 1;
    public static final byte ITEM_RANK   = 2;
    public static final byte ITEM_FREE   = 3;

    // ----- training status -----
    public static final byte TR_NONE      = 0;
    public static final byte TR_GRANTED   = 1;
    public static final byte TR_RANK      = 2;
    public static final byte TR_SUSPENDED = 3;

    /** "Keep whatever tab the panel is on" — only meaningful in {@link #tab}. */
    public static final byte TAB_KEEP = -1;

    // ----- tabs the panel may open onto (see {@link #tab}) -----
    public static final byte TAB_SUMMARY = 0;
    public static final byte TAB_SHOP    = 1;
    public static final byte TAB_AURAS   = 2;
    public static final byte TAB_TRAINING = 3;

    // Hard cap on the size of each list in this packet.
    private static final int MAX_LIST = 256;

    // ----- offer kinds -----
    public static final byte OFFER_SHOP  = 0;
    public static final byte OFFER_STYLE = 1;

    public boolean open;

    /**
     * The reader builds each row from eleven values taken in component order. price, finalPrice,
     * days and offer are clamped to at least zero on write. id is clipped to 48 characters and
     * icon to 96.
     */
    public record Shop(String id, byte type, Component name, Component desc,
                       String icon, long price, long finalPrice, byte status,
                       int days, int color, int offer) {}

    /** One discounted offer row. */
    public record Offer(byte kind /*OFFER_SHOP|OFFER_STYLE*/, String ref, Component name,
                        String icon, long price, long finalPrice, int percent,
                        boolean owned, int color) {}

    /** A gem pack tier: the minimum gems and the percent bonus it carries. */
    public record Pack(long minGems, int percent) {}
    /**
     * The style's emitter string goes on the wire ahead of the style base, because the reader
     * needs it to call VipAuraStyle.readBase. price is a plain long and is not clamped, unlike
     * shop prices.
     */
    public record Aura(VipAuraStyle style, Component name, byte status, long price, String shopId) {}
    public record Theme(String id, Component name, int color, byte status, long price, String shopId) {}
    /**
     * The name is clipped to 32 characters on write. The UUID and the two flags are sent as they
     * are.
     */
    public record Member(UUID id, String name, boolean inside, boolean online) {}
    /**
     * inside is clamped to at least zero on write, and the name is clipped to 32 characters.
     */
    public record Invite(UUID owner, String name, boolean usable, boolean open, int inside) {}

    /** Which MEMBERSHIP tab the panel should open onto, or
     *  {@link #TAB_KEEP} to leave the current tab alone. */
    public byte tab = TAB_KEEP;

    public long serverNow;

    /**
     * encode clamps this with Math.max, so a balance of -5 arrives as 0.
     */
    public long gems;
    public Component currency = Component.m_237119_();
    public int currencyColor = 0xC68CFF;

    public String rankId = "";
    public Component rankName = Component.m_237119_();
    public int rankColor = 0xFFD54A;
    /**
     * Written with writeLong and not clamped, so the default -1 survives the round trip, unlike
     * the clamped amounts.
     */
    public long rankExpires = -1L;

    public long dailyGems;
    public boolean dailyReady;
    public long nextDailyAt;

    public float discount;

    /** Optional store link; may be empty. */
    public String storeUrl = "";

    public List<Component> perks = new ArrayList<>();
    public List<Shop> shop = new ArrayList<>();

    // ----- styling -----------------------------------------------------------
    /** Id of the equipped aura. */
    public String equipped = "";
    /** Aura styles with their status. */
    public List<Aura> auras = new ArrayList<>();
    /** Panel colour schemes. */
    public List<Theme> themes = new ArrayList<>();

    // ----- training ----------------------------------------------------------
    public boolean trEnabled;
    public byte trAccess = TR_NONE;
    public long trExpires = -1L;
    public boolean trRoom;
    public String trTheme = "";
    public boolean trOpen;
    public boolean trPvp;
    public boolean trDummy;
    public boolean trDummyAllowed;
    /**
     * Defaults to VipActionC2S.NONE, and encode also writes NONE when this is null, so the reader
     * always gets a UUID.
     */
    public UUID inside = VipActionC2S.NONE;
    /**
     * Negative limits go out as 0.
     */
    public int guestLimit;

    /** Shop entry for training access. */
    public String trShopId = "";

    public List<Member> members = new ArrayList<>();

    public List<Invite> invites = new ArrayList<>();

    // ----- waves report -------------------------------------------------------
    public static final byte WV_OUTSIDE = 0;
    public static final byte WV_IDLE    = 1;
    public static final byte WV_RUNNING = 2;

    public boolean wvEnabled;
    public byte wvState = WV_OUTSIDE;
    public int wvWave;
    public int wvMax;
    public int wvBossEvery;
    public boolean wvCanStart;
    public boolean wvCanStop;
    /**
     * Clipped to 96 characters on write, the same limit the reader passes.
     */
    public String wvWhy = "";     // reason shown when waves can't start
    public int wvCooldown;        // cooldown before the next start
    public int wvBest;
    public long wvTpToday;
    public long wvTpCap;          // the daily cap
    public boolean wvShared;

    // ----- event offers -------------------------------------------------------
    /** The event's inline offers. */
    public List<Offer> offers = new ArrayList<>();
    /** End of those offers. */
    public long offersEnd;
    /**
     * Defaults to 1 and is written as a raw float with no clamp.
     */
    public float eventMult = 1f;
    public long eventUntil;
    public byte eventFlags;
    /** Percent bonus on the first gem purchase. */
    public int firstBonus;
    /** The event's tiered pack list. */
    public List<Pack> packs = new ArrayList<>();

    public VipStateS2C() {
    }

    /**
     * Every read here must match the type, order and length limit of the corresponding write in
     * encode. A single mismatch shifts every later field.
     */
    public VipStateS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.tab = buf.readByte();
        this.serverNow = buf.readLong();
        this.gems = buf.m_130258_();
        this.currency = buf.m_130238_();
        this.currencyColor = buf.readInt();
        // The 48 here must equal the clip length and limit that encode uses for rankId. The same
        // pairing holds for every string read below.
        this.rankId = buf.m_130136_(48);
        this.rankName = buf.m_130238_();
        this.rankColor = buf.readInt();
        this.rankExpires = buf.readLong();
        this.dailyGems = buf.m_130258_();
        this.dailyReady = buf.readBoolean();
        this.nextDailyAt = buf.readLong();
        this.discount = buf.readFloat();
        this.storeUrl = buf.m_130136_(256);

        // Math.min caps the loop, so a peer can't force more than MAX_LIST perk reads.
        int n = Math.min(MAX_LIST, buf.m_130242_());
        for (int i = 0; i < n; i++) {
            perks.add(buf.m_130238_());
        }

        n = Math.min(MAX_LIST, buf.m_130242_());
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so the order of the Shop
            // components here is the wire order that encode follows field by field.
            shop.add(new Shop(buf.m_130136_(48), buf.readByte(), buf.m_130238_(),
                    buf.m_130238_(), buf.m_130136_(96), buf.m_130258_(), buf.m_130258_(),
                    buf.readByte(), buf.m_130242_(), buf.readInt(), buf.m_130242_()));
        }

        this.equipped = buf.m_130136_(48);
        n = Math.min(MAX_LIST, buf.m_130242_());
        for (int i = 0; i < n; i++) {
            // The emitter text is read first and handed to readBase. This mirrors encode, which
            // writes it before writeBase. Its 8000 limit matches the writer's.
            String em = buf.m_130136_(8000);
            auras.add(new Aura(VipAuraStyle.readBase(buf, em), buf.m_130238_(),
                    buf.readByte(), buf.readLong(), buf.m_130136_(48)));
        }

        n = Math.min(MAX_LIST, buf.m_130242_());
        for (int i = 0; i < n; i++) {
            themes.add(new Theme(buf.m_130136_(48), buf.m_130238_(), buf.readInt(),
                buf.readByte(), buf.readLong(), buf.m_130136_(48)));
        }

        this.trEnabled = buf.readBoolean();
        this.trAccess = buf.readByte();
        this.trExpires = buf.readLong();
        this.trRoom = buf.readBoolean();
        this.trTheme = buf.m_130136_(48);
        this.trOpen = buf.readBoolean();
        this.trPvp = buf.readBoolean();
        this.trDummy = buf.readBoolean();
        this.trDummyAllowed = buf.readBoolean();
        // Counterpart of the NONE-substituting write in encode, so this is never null after a
        // well-formed message.
        this.inside = buf.m_130259_();
        this.guestLimit = buf.m_130242_();
        this.trShopId = buf.m_130136_(48);

        n = Math.min(MAX_LIST, buf.m_130242_());
        for (int i = 0; i < n; i++) {
            members.add(new Member(buf.m_130259_(), buf.m_130136_(32),
                buf.readBoolean(), buf.readBoolean()));
        }

        n = Math.min(MAX_LIST, buf.m_130242_());
        for (int i = 0; i < n; i++) {
            invites.add(new Invite(buf.m_130259_(), buf.m_130136_(32),
                buf.readBoolean(), buf.readBoolean(), buf.m_130242_()));
        }

        this.wvEnabled = buf.readBoolean();
        this.wvState = buf.readByte();
        this.wvWave = buf.m_130242_();
        this.wvMax = buf.m_130242_();
        this.wvBossEvery = buf.m_130242_();
        this.wvCanStart = buf.readBoolean();
        this.wvCanStop = buf.readBoolean();
        this.wvWhy = buf.m_130136_(96);
        this.wvCooldown = buf.m_130242_();
        this.wvBest = buf.m_130242_();
        this.wvTpToday = buf.m_130258_();
        this.wvTpCap = buf.m_130258_();
        this.wvShared = buf.readBoolean();

        // Event offers — capped at 16.
        n = Math.min(16, buf.m_130242_());
        for (int i = 0; i < n; i++) {
            // The argument order again equals the write order in encode: kind, ref, name, icon,
            // price, finalPrice, percent, owned, color.
            offers.add(new Offer(buf.readByte(), buf.m_130136_(48), buf.m_130238_(),
                    buf.m_130136_(96), buf.m_130258_(), buf.m_130258_(), buf.m_130242_(),
                    buf.readBoolean(), buf.readInt()));
        }
        // These event scalars sit between the offer and pack lists on the wire, so they must stay
        // in this position on both sides.
        this.offersEnd = buf.readLong();
        this.eventMult = buf.readFloat();
        this.eventUntil = buf.readLong();
        this.eventFlags = buf.readByte();
        this.firstBonus = buf.m_130242_();

        // The event's tiered packs, also capped at 16.
        int pn = Math.min(16, buf.m_130242_());
        for (int i = 0; i < pn; i++) {
            // Each pack is read as a minimum followed by a percent, matching the writer's order.
            packs.add(new Pack(buf.m_130258_(), buf.m_130242_()));
        }
    }

    /**
     * Mirrors the buffer constructor field for field. Locals named like the list fields hold the
     * capped views so the loops never pass MAX_LIST.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.writeByte(tab);
        buf.writeLong(serverNow);
        // Clamping keeps negative amounts off the wire. For example, gems of -20 are written as 0.
        buf.m_130103_(Math.max(0L, gems));
        buf.m_130083_(currency);
        buf.writeInt(currencyColor);
        // The text is clipped to 48 characters before the 48-limit write, so an id longer than
        // that is shortened rather than passed through whole.
        buf.m_130072_(VipAuraStyle.clip(rankId, 48), 48);
        buf.m_130083_(rankName);
        buf.writeInt(rankColor);
        buf.writeLong(rankExpires);
        buf.m_130103_(Math.max(0L, dailyGems));
        buf.writeBoolean(dailyReady);
        buf.writeLong(nextDailyAt);
        buf.writeFloat(discount);
        buf.m_130072_(VipAuraStyle.clip(storeUrl, 256), 256);

        // cap may return a subList view of the field, so the field list should not be structurally
        // changed while this loop runs.
        List<Component> perks = cap(this.perks);
        buf.m_130130_(perks.size());
        for (Component c : perks) {
            buf.m_130083_(c);
        }

        List<Shop> shop = cap(this.shop);
        buf.m_130130_(shop.size());
        for (Shop s : shop) {
            buf.m_130072_(VipAuraStyle.clip(s.id(), 48), 48);
            buf.writeByte(s.type());
            buf.m_130083_(s.name());
            buf.m_130083_(s.desc());
            buf.m_130072_(VipAuraStyle.clip(s.icon(), 96), 96);
            buf.m_130103_(Math.max(0L, s.price()));
            buf.m_130103_(Math.max(0L, s.finalPrice()));
            buf.writeByte(s.status());
            buf.m_130130_(Math.max(0, s.days()));
            buf.writeInt(s.color());
            buf.m_130130_(Math.max(0, s.offer()));
        }

        buf.m_130072_(VipAuraStyle.clip(equipped, 48), 48);
        List<Aura> auras = cap(this.auras);
        buf.m_130130_(auras.size());
        // All emitter text in one message shares 150000 characters. For example, 25 styles of 7000
        // characters each: the first 21 use 147000, leaving 3000. The other four exceed that and
        // go out empty. Skipped styles cost nothing, so a later 2000-character style would still
        // fit.
        int budget = 150000;
        for (Aura a : auras) {
            // Total emitter text shares one budget; styles that would exceed it
            // are sent with no emitters.
            String em = a.style().emitters();
            if (em.length() > budget) em = "";
            // An emptied style subtracts zero here, so the budget never goes negative.
            budget -= em.length();
            buf.m_130072_(em, 8000);
            // Must follow the emitter string because the reader calls readBase with that string
            // already taken.
            a.style().writeBase(buf);
            buf.m_130083_(a.name());
            buf.writeByte(a.status());
            // Unlike the shop prices, aura and theme prices are sent as raw longs, and the reader
            // uses readLong to match.
            buf.writeLong(a.price());
            buf.m_130072_(VipAuraStyle.clip(a.shopId(), 48), 48);
        }

        List<Theme> themes = cap(this.themes);
        buf.m_130130_(themes.size());
        for (Theme t : themes) {
            buf.m_130072_(VipAuraStyle.clip(t.id(), 48), 48);
            buf.m_130083_(t.name());
            buf.writeInt(t.color());
            buf.writeByte(t.status());
            buf.writeLong(t.price());
            buf.m_130072_(VipAuraStyle.clip(t.shopId(), 48), 48);
        }

        buf.writeBoolean(trEnabled);
        buf.writeByte(trAccess);
        buf.writeLong(trExpires);
        buf.writeBoolean(trRoom);
        buf.m_130072_(VipAuraStyle.clip(trTheme, 48), 48);
        buf.writeBoolean(trOpen);
        buf.writeBoolean(trPvp);
        buf.writeBoolean(trDummy);
        buf.writeBoolean(trDummyAllowed);
        // The null check lets a caller clear inside without breaking the fixed-size UUID slot the
        // reader expects.
        buf.m_130077_(inside == null ? VipActionC2S.NONE : inside);
        buf.m_130130_(Math.max(0, guestLimit));
        buf.m_130072_(VipAuraStyle.clip(trShopId, 48), 48);

        List<Member> members = cap(this.members);
        buf.m_130130_(members.size());
        for (Member m : members) {
            buf.m_130077_(m.id());
            buf.m_130072_(VipAuraStyle.clip(m.name(), 32), 32);
            buf.writeBoolean(m.inside());
            buf.writeBoolean(m.online());
        }
        List<Invite> invites = cap(this.invites);
        buf.m_130130_(invites.size());
        for (Invite i : invites) {
            buf.m_130077_(i.owner());
            buf.m_130072_(VipAuraStyle.clip(i.name(), 32), 32);
            buf.writeBoolean(i.usable());
            buf.writeBoolean(i.open());
            // Clamped so a negative headcount arrives as 0.
            buf.m_130130_(Math.max(0, i.inside()));
        }

        buf.writeBoolean(wvEnabled);
        buf.writeByte(wvState);
        buf.m_130130_(Math.max(0, wvWave));
        buf.m_130130_(Math.max(0, wvMax));
        buf.m_130130_(Math.max(0, wvBossEvery));
        buf.writeBoolean(wvCanStart);
        buf.writeBoolean(wvCanStop);
        // The reason text is clipped to 96 characters, matching the reader's limit.
        buf.m_130072_(VipAuraStyle.clip(wvWhy, 96), 96);
        buf.m_130130_(Math.max(0, wvCooldown));
        buf.m_130130_(Math.max(0, wvBest));
        buf.m_130103_(Math.max(0L, wvTpToday));
        buf.m_130103_(Math.max(0L, wvTpCap));
        buf.writeBoolean(wvShared);

        // Event offers — same cap as the decoder.
        int offers = Math.min(16, this.offers.size());
        buf.m_130130_(offers);
        for (int i = 0; i < offers; i++) {
            Offer o = this.offers.get(i);
            buf.writeByte(o.kind());
            buf.m_130072_(VipAuraStyle.clip(o.ref(), 48), 48);
            buf.m_130083_(o.name());
            buf.m_130072_(VipAuraStyle.clip(o.icon(), 96), 96);
            buf.m_130103_(Math.max(0L, o.price()));
            buf.m_130103_(Math.max(0L, o.finalPrice()));
            buf.m_130130_(Math.max(0, o.percent()));
            buf.writeBoolean(o.owned());
            buf.writeInt(o.color());
        }
        // The event scalars follow the offers directly, in the same order the reader takes them.
        buf.writeLong(offersEnd);
        buf.writeFloat(eventMult);
        buf.writeLong(eventUntil);
        buf.writeByte(eventFlags);
        buf.m_130130_(Math.max(0, firstBonus));

        // Same cap as the decoder (16).
        int packs = Math.min(16, this.packs.size());
        buf.m_130130_(packs);
        for (int i = 0; i < packs; i++) {
            buf.m_130103_(Math.max(0L, this.packs.get(i).minGems()));
            buf.m_130130_(Math.max(0, this.packs.get(i).percent()));
        }
    }

    /**
     * Returns the first MAX_LIST elements as a subList view, or the list itself when it is short
     * enough. A 300-element list yields elements 0..255.
     */
    private static <T> List<T> cap(List<T> list) {
        return list.size() > MAX_LIST ? list.subList(0, MAX_LIST) : list;
    }

    /**
     * The outer supplier is only invoked on the client distribution, so VipClient.handleState runs
     * only there. setPacketHandled(true) runs on either side.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VipClient.handleState(this));
        context.get().setPacketHandled(true);
    }
}
