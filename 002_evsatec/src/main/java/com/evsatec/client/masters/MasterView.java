/*
 * Turns the compound tag the server sends into a mutable snapshot that the client's Masters
 * screens read from. The static read method is the only way one is built here: it fills the
 * top-level numbers, then parses each Master (with its nodes, offered tasks and combos), the
 * active tasks, the abilities, the four-slot bar, the combo loadout, the rebirth block and the
 * optional TP upkeep block, in that order. The loadout fallback walks the parsed Masters, so it
 * must run after them. The nested types hold small helpers that pass a translation key and its raw
 * text to MasterText.of, and objective and pretty build the text for a task goal.
 */
package com.evsatec.client.masters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side snapshot of the player's Masters state, parsed from the
 * tag the server sends.
 */
final class MasterView {
    /** Which tab the player last had open. */
    int tab = -1;
    String focus = "";
    double tp;
    long zeni;
    int level, maxLevel, dailyUsed, dailyMax, dailyPerMaster;
    int activeMax;
    long extraPrice, offersPrice;
    double maxKi;
    int trialEvery;
    boolean requireMeeting;
    final List<Master> masters = new ArrayList<>();
    final List<Task> active = new ArrayList<>();
    final List<Ability> abilities = new ArrayList<>();
    /** The ability bar - keys, "" = empty. */
    final String[] slots = {"", "", "", ""};
    int selected;
    /**
     * Key of a single equipped combo; read turns it into a loadout entry only when loadoutMax is
     * zero or negative.
     */
    String combo = "";
    /** The equipped combo loadout; falls back to the single {@link #combo} when no loadout size is sent. */
    final List<Equipped> loadout = new ArrayList<>();
    /**
     * Read straight from LoadoutMax; zero or less switches read to the single-combo fallback.
     */
    int loadoutMax;
    /**
     * Never null: read fills this instance in place rather than replacing it.
     */
    final Rebirth rebirth = new Rebirth();
    /** Null when the server sends no TpUpkeep tag. */
    @Nullable
    TpUpkeep tpUpkeep;

    /**
     * Built by read only when the tag holds a TpUpkeep compound, carrying tier progress, the
     * assignment and kill counts, and the item costs of the next offer.
     */
    static final class TpUpkeep {
        double mult;
        boolean active;
        int tier, tiers;
        int needAssignments, haveAssignments, needKills, haveKills;
        /** Already offered - {@link #canOffer()} is false then. */
        boolean offered;
        final List<UpkeepItem> items = new ArrayList<>();

        /**
         * Met once the count reaches the need, so 3 of 3 is true and 2 of 3 is false.
         */
        boolean assignmentsOk() {
            return haveAssignments >= needAssignments;
        }

        boolean killsOk() {
            return haveKills >= needKills;
        }

        /** Everything required is in hand and the offer is still open. */
        boolean canOffer() {
            // Only the offered flag and the item counts decide this; assignmentsOk and killsOk are
            // not consulted, and an empty item list means there is nothing to offer.
            if (offered || items.isEmpty()) {
                return false;
            }
            for (UpkeepItem it : items) {
                // One short item is enough to refuse, e.g. count 5 with have 4.
                if (it.have() < it.count()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * One item cost: the id, the amount required and the amount in hand, as the server reports
     * them.
     */
    record UpkeepItem(String id, int count, int have) {}

    /** One loadout entry as the server assembled it. */
    record Equipped(String key, String name, String nameKey, String masterName, String masterNameKey,
            int color, boolean valid) {
        Component title() {
            return MasterText.of(nameKey, name);
        }

        Component master() {
            return MasterText.of(masterNameKey, masterName);
        }
    }

    /** One Master: identity, standing, his tree, offers, and combos. */
    static final class Master {
        String id;
        String name;
        String title;
        String desc;
        String quote = "";
        String nameKey = "", titleKey = "", descKey = "", quoteKey = "";
        String trialNameKey = "";
        int color;
        String icon;
        boolean disciple;
        boolean met;
        /** Null when no Lock is sent. */
        @Nullable
        Component lock;
        int rank, ranks;
        double xp, xpNeed;
        int rep, repTier;
        int points, done, lifetime, failed;
        int todayDone, todayMax;
        boolean trialNeeded, trialReady;
        int trialWait;
        String trialName;
        /**
         * Matches the default read applies when TrialGoal is absent, so a Master built outside
         * read behaves the same.
         */
        int trialGoal = 100;
        /**
         * read clamps both to at least 1, with trialCount never below trialIndex.
         */
        int trialIndex = 1, trialCount = 1;
        int offersIn;
        int tpDiscount;
        final List<Node> nodes = new ArrayList<>();
        /**
         * Filled alongside nodes by read; for a repeated id the map keeps the later node while the
         * list keeps both.
         */
        final Map<String, Node> byId = new HashMap<>();
        final List<Task> offers = new ArrayList<>();
        final List<Combo> combos = new ArrayList<>();
        /** Ability ids this Master hands out. */
        final List<String> abilities = new ArrayList<>();
        
        /**
         * Counts nodes in state 2 (learned); any other state, including 0, is skipped.
         */
        int learnedCount() {
            int n = 0;
            for (Node node : nodes) {
                if (node.state == 2) {
                    n++;
                }
            }
            return n;
        }

        Component nameText() {
            return MasterText.of(nameKey, name);
        }

        Component titleText() {
            return MasterText.of(titleKey, title);
        }

        Component descText() {
            return MasterText.of(descKey, desc);
        }

        Component quoteText() {
            return MasterText.of(quoteKey, quote);
        }

        Component trialText() {
            // A null or empty trial name falls back to the Master's own name, and trialNameKey is
            // then ignored.
            return trialName == null || trialName.isEmpty() ? nameText() : MasterText.of(trialNameKey, trialName);
        }

        /**
         * Counts nodes in state 1 (available), the server's verdict baked into each node.
         */
        int availableCount() {
            int n = 0;
            for (Node node : nodes) {
                if (node.state == 1) {
                    n++;
                }
            }
            return n;
        }
    }

    /** One tech-tree node, with the holder's purchase state baked in. */
    static final class Node {
        String id;
        String name;
        String desc;
        String nameKey = "", descKey = "";
        String type;
        String target;
        double value;
        int level, x, y;
        final List<String> req = new ArrayList<>();
        int rank;
        /** Points purchase. */
        int pts;
        /** TP purchase. */
        int tpCost;
        int rebirths;
        /** The server's verdict: 1 = available, 2 = learned. */
        int state;

        Component nameText() {
            return MasterText.of(nameKey, name);
        }

        Component descText() {
            return MasterText.of(descKey, desc);
        }
    }

    /** One live or offered task, as the screen needs it. */
    static final class Task {
        String id;
        String name;
        String desc;
        String nameKey = "", descKey = "";
        String objective;
        String subject;
        String subjectKey = "";
        String masterNameKey = "";
        int minutes, xp;
        double xpReal;
        int rep, tpReward;
        long zeniReward, gemsReward;
        boolean penance, deliver;
        double amount, progress;
        /** -1 when the tag carries no Seconds. */
        int seconds = -1;
        boolean tracked;
        /**
         * Defaults to empty; read takes it from the task's own tag when present, and for offers
         * overwrites it with the owning Master's id.
         */
        String master = "";
        String masterName = "";
        /**
         * Stays 0 unless the tag has Color or the task is an offer that inherits its Master's
         * colour.
         */
        int color;
        
        Component nameText() {
            return MasterText.of(nameKey, name);
        }

        Component descText() {
            return MasterText.of(descKey, desc);
        }

        Component masterText() {
            return MasterText.of(masterNameKey, masterName);
        }

        Component objectiveText() {
            // Delegates to the four-argument objective so the subject key is used when present.
            return MasterView.objective(objective, subject, subjectKey, amount);
        }
    }

    /** One combo and its details. */
    static final class Combo {
        String key;
        String name;
        String desc;
        String nameKey = "", descKey = "", nodeKey = "";
        /**
         * -1 means no slot; read sets 0 for an equipped combo that carries no Slot.
         */
        int slot = -1;
        final List<String> beats = new ArrayList<>();
        double hit, finale;
        int window;
        String finisher;
        int cooldown;
        double kiCost;
        boolean learned, equipped;
        String node;

        Component nameText() {
            return MasterText.of(nameKey, name);
        }

        Component descText() {
            return MasterText.of(descKey, desc);
        }

        Component nodeText() {
            return MasterText.of(nodeKey, node);
        }
    }

    /** One earned ability pick. */
    static final class Ability {
        String id;
        String master;
        String masterName;
        String masterNameKey = "";
        int color;
        int level, maxLevel;
        boolean disabled;
        int slot;
        String name = "", desc = "";
        String set = "", setName = "";
        boolean granted;
        /** One entry per description line, split into parts. */
        final List<List<String>> lines = new ArrayList<>();
        final List<String> armors = new ArrayList<>();
        boolean armorOn;

        /**
         * True as soon as any armor string was read; the on/off state lives separately in armorOn.
         */
        boolean armor() {
            return !armors.isEmpty();
        }
    }

    /** Rebirth - what it takes, what it keeps, what it wipes. */
    static final class Rebirth {
        boolean enabled;
        int count, max;
        /**
         * The initial 1 values matter only for an instance not built by read, which sets every
         * multiplier from the Rebirth sub-tag.
         */
        double statMult = 1, nextStatMult = 1, tpMult = 1, nextTpMult = 1;
        double xpMult = 1, nextXpMult = 1;
        int legacy, legacyPer, totalAssignments;
        boolean resetDmz, resetMasters, recreate, can;
        boolean discountOn;
        int discount;

        final List<DiscTier> discTiers = new ArrayList<>();
        final List<Req> reqs = new ArrayList<>();
        final List<Perk> perks = new ArrayList<>();
        final List<Form> forms = new ArrayList<>();
    }

    record Req(String key, double have, double need, boolean ok) {}

    record Perk(String id, int level, int max, int cost) {}

    /** One rung of the staged rebirth discount. */
    record DiscTier(int percent, long gems, boolean owned) {}

    /** One form requirement and whether it is met. */
    record Form(String group, String form, int need, boolean ok) {}

    /**
     * Linear scan in tag order; the first Master with an equal id wins and null means none
     * matched.
     */
    @Nullable
    Master master(String id) {
        for (Master m : masters) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Same scan over abilities: first equal id, or null.
     */
    @Nullable
    Ability ability(String id) {
        for (Ability a : abilities) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Reads every field by its tag key; each nested list is copied entry by entry in tag order, so
     * the lists keep the server's ordering.
     */
    static MasterView read(CompoundTag t) {
        MasterView v = new MasterView();
        v.tab = t.m_128451_("Tab");
        v.focus = t.m_128461_("Focus");
        v.tp = t.m_128459_("Tp");
        v.zeni = t.m_128454_("Zeni");
        v.level = t.m_128451_("Level");
        v.maxLevel = t.m_128451_("MaxLevel");
        v.dailyUsed = t.m_128451_("DailyUsed");
        v.dailyMax = t.m_128451_("DailyMax");
        v.dailyPerMaster = t.m_128451_("DailyPerMaster");
        v.extraPrice = t.m_128454_("ExtraPrice");
        v.offersPrice = t.m_128454_("OffersPrice");
        v.activeMax = t.m_128451_("ActiveMax");
        v.maxKi = t.m_128459_("MaxKi");
        v.trialEvery = t.m_128451_("TrialEvery");
        v.requireMeeting = t.m_128471_("RequireMeeting");

        // Masters are parsed first because the loadout fallback below searches their combos.
        ListTag ms = t.m_128437_("Masters", 10);
        for (int i = 0; i < ms.size(); i++) {
            v.masters.add(master(ms.m_128728_(i)));
        }

        ListTag act = t.m_128437_("Active", 10);
        for (int i = 0; i < act.size(); i++) {
            // Active tasks keep only the master, name and colour their own tag carries, unlike
            // offers, which inherit them from their Master.
            v.active.add(task(act.m_128728_(i)));
        }

        ListTag ab = t.m_128437_("Abilities", 10);
        for (int i = 0; i < ab.size(); i++) {
            CompoundTag at = ab.m_128728_(i);
            Ability a = new Ability();
            a.id = at.m_128461_("Id");
            a.master = at.m_128461_("Master");
            a.masterName = at.m_128461_("MasterName");
            a.masterNameKey = at.m_128461_("MasterNameK");
            a.color = at.m_128451_("Color");
            a.level = at.m_128451_("Level");
            a.maxLevel = at.m_128451_("MaxLevel");
            a.disabled = at.m_128471_("Disabled");
            a.slot = at.m_128451_("Slot");
            a.name = at.m_128461_("Name");
            a.desc = at.m_128461_("Desc");
            a.set = at.m_128461_("Set");
            a.setName = at.m_128461_("SetName");
            a.granted = at.m_128471_("Granted");
            // Lines is a list of lists; each inner list becomes one List<String> of parts, giving
            // one entry per description line.
            ListTag lines = at.m_128437_("Lines", 9);
            for (int j = 0; j < lines.size(); j++) {
                ListTag l = lines.m_128744_(j);
                List<String> parts = new ArrayList<>();
                for (int k = 0; k < l.size(); k++) {
                    parts.add(l.m_128778_(k));
                }
                a.lines.add(parts);
            }
            ListTag armors = at.m_128437_("Armors", 8);
            for (int j = 0; j < armors.size(); j++) {
                a.armors.add(armors.m_128778_(j));
            }
            a.armorOn = at.m_128471_("ArmorOn");
            v.abilities.add(a);
        }

        ListTag slots = t.m_128437_("Slots", 8);
        // Bounded by both sizes: at most four entries are copied, so with two entries slots 2 and
        // 3 stay empty, and with six the last two are dropped.
        for (int i = 0; i < v.slots.length && i < slots.size(); i++) {
            v.slots[i] = slots.m_128778_(i);
        }
        v.selected = t.m_128451_("Selected");
        v.combo = t.m_128461_("Combo");
        v.loadoutMax = t.m_128451_("LoadoutMax");
        ListTag lo = t.m_128437_("Loadout", 10);
        for (int i = 0; i < lo.size(); i++) {
            CompoundTag q = lo.m_128728_(i);
            // The colour keeps only its low 24 bits, e.g. 0xFF336699 becomes 0x336699.
            v.loadout.add(new Equipped(q.m_128461_("Key"), q.m_128461_("Name"), q.m_128461_("NameK"),
                    q.m_128461_("MasterName"), q.m_128461_("MasterNameK"), q.m_128451_("Color") & 0xFFFFFF,
                    q.m_128471_("Valid")));
        }
        // Fallback for a server that sends one combo instead of a loadout size: the loadout is
        // built from the combo key, appended after anything the Loadout list already added.
        if (v.loadoutMax <= 0 && !v.combo.isEmpty()) {
            for (Master m : v.masters) {
                for (Combo c : m.combos) {
                    // Every match is appended, so a key shared by combos of two Masters yields two
                    // entries, and no match adds nothing.
                    if (c.key.equals(v.combo)) {
                        // The Master's colour was already masked in master(), and the entry counts
                        // as valid only when that combo is learned.
                        v.loadout.add(new Equipped(c.key, c.name, c.nameKey, m.name, m.nameKey,
                                m.color, c.learned));
                    }
                }
            }
        }

        // Rebirth is read unconditionally, unlike TpUpkeep below.
        CompoundTag r = t.m_128469_("Rebirth");
        Rebirth rb = v.rebirth;
        rb.enabled = r.m_128471_("Enabled");
        rb.count = r.m_128451_("Count");
        rb.max = r.m_128451_("Max");
        rb.statMult = r.m_128459_("StatMult");
        rb.nextStatMult = r.m_128459_("NextStatMult");
        rb.tpMult = r.m_128459_("TpMult");
        rb.nextTpMult = r.m_128459_("NextTpMult");
        rb.xpMult = r.m_128459_("XpMult");
        rb.nextXpMult = r.m_128459_("NextXpMult");
        rb.legacy = r.m_128451_("Legacy");
        rb.legacyPer = r.m_128451_("LegacyPer");
        rb.totalAssignments = r.m_128451_("TotalAssignments");
        rb.resetDmz = r.m_128471_("ResetDmz");
        rb.resetMasters = r.m_128471_("ResetMasters");
        rb.recreate = r.m_128471_("Recreate");
        rb.can = r.m_128471_("Can");
        rb.discountOn = r.m_128471_("DiscOn");
        rb.discount = r.m_128451_("Disc");
        ListTag dt = r.m_128437_("DiscTiers", 10);
        for (int i = 0; i < dt.size(); i++) {
            CompoundTag q = dt.m_128728_(i);
            // Short keys P, G and Own map to percent, gems and owned.
            rb.discTiers.add(new DiscTier(q.m_128451_("P"), q.m_128454_("G"), q.m_128471_("Own")));
        }
        ListTag reqs = r.m_128437_("Reqs", 10);
        for (int i = 0; i < reqs.size(); i++) {
            CompoundTag q = reqs.m_128728_(i);
            rb.reqs.add(new Req(q.m_128461_("Key"), q.m_128459_("Have"), q.m_128459_("Need"), q.m_128471_("Ok")));
        }
        ListTag perks = r.m_128437_("Perks", 10);
        for (int i = 0; i < perks.size(); i++) {
            CompoundTag q = perks.m_128728_(i);
            rb.perks.add(new Perk(q.m_128461_("Id"), q.m_128451_("Level"), q.m_128451_("Max"), q.m_128451_("Cost")));
        }
        ListTag forms = r.m_128437_("Forms", 10);
        for (int i = 0; i < forms.size(); i++) {
            CompoundTag q = forms.m_128728_(i);
            rb.forms.add(new Form(q.m_128461_("Group"), q.m_128461_("Form"), q.m_128451_("Need"), q.m_128471_("Ok")));
        }

        // Without the sub-tag, tpUpkeep stays null.
        if (t.m_128425_("TpUpkeep", 10)) {
            CompoundTag u = t.m_128469_("TpUpkeep");
            TpUpkeep up = new TpUpkeep();
            up.mult = u.m_128459_("Mult");
            up.active = u.m_128471_("Active");
            up.tier = u.m_128451_("Tier");
            up.tiers = u.m_128451_("Tiers");
            up.needAssignments = u.m_128451_("NeedA");
            up.haveAssignments = u.m_128451_("HaveA");
            up.needKills = u.m_128451_("NeedK");
            up.haveKills = u.m_128451_("HaveK");
            up.offered = u.m_128471_("Offered");
            ListTag items = u.m_128437_("Items", 10);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag q = items.m_128728_(i);
                up.items.add(new UpkeepItem(q.m_128461_("Id"), q.m_128451_("Count"), q.m_128451_("Have")));
            }
            v.tpUpkeep = up;
        }
        return v;
    }

    /**
     * Builds one Master from its compound, then its nodes, its offered tasks (stamped with this
     * Master's identity) and its combos, and finally the ability ids it hands out.
     */
    private static Master master(CompoundTag mt) {
        Master m = new Master();
        m.id = mt.m_128461_("Id");
        m.name = mt.m_128461_("Name");
        m.title = mt.m_128461_("Title");
        m.desc = mt.m_128461_("Desc");
        m.quote = mt.m_128461_("Quote");
        m.nameKey = mt.m_128461_("NameK");
        m.titleKey = mt.m_128461_("TitleK");
        m.descKey = mt.m_128461_("DescK");
        m.quoteKey = mt.m_128461_("QuoteK");
        m.trialNameKey = mt.m_128461_("TrialNameK");
        m.color = mt.m_128451_("Color") & 0xFFFFFF;
        m.icon = mt.m_128461_("Icon");
        m.disciple = mt.m_128471_("Disciple");
        m.met = mt.m_128471_("Met");
        // Lock is set only when the key is present, so lock stays null otherwise.
        if (mt.m_128441_("Lock")) {
            try {
                // Parsed with Component.Serializer first; a RuntimeException during parsing falls
                // through to the catch below.
                m.lock = Component.Serializer.m_130701_(mt.m_128461_("Lock"));
            } catch (RuntimeException e) {
                // A Lock string that fails to parse is still shown, built from the raw string
                // rather than dropped.
                m.lock = Component.m_237113_(mt.m_128461_("Lock"));
            }
        }
        m.rank = mt.m_128451_("Rank");
        m.ranks = mt.m_128451_("Ranks");
        m.xp = mt.m_128459_("Xp");
        m.xpNeed = mt.m_128459_("XpNeed");
        m.rep = mt.m_128451_("Rep");
        m.repTier = mt.m_128451_("RepTier");
        m.points = mt.m_128451_("Points");
        m.done = mt.m_128451_("Done");
        m.lifetime = mt.m_128451_("Lifetime");
        m.failed = mt.m_128451_("Failed");
        m.todayDone = mt.m_128451_("TodayDone");
        m.todayMax = mt.m_128451_("TodayMax");
        m.trialNeeded = mt.m_128471_("TrialNeeded");
        m.trialReady = mt.m_128471_("TrialReady");
        m.trialWait = mt.m_128451_("TrialWait");
        m.trialName = mt.m_128461_("TrialName");
        // An absent TrialGoal gives 100, matching the field's initial value.
        m.trialGoal = mt.m_128441_("TrialGoal") ? mt.m_128451_("TrialGoal") : 100;
        // Clamped so a 0 or missing index becomes 1.
        m.trialIndex = Math.max(1, mt.m_128451_("TrialIndex"));
        // Count never falls below index, e.g. index 3 with count 2 gives a count of 3.
        m.trialCount = Math.max(m.trialIndex, mt.m_128451_("TrialCount"));
        m.offersIn = mt.m_128451_("OffersIn");
        m.tpDiscount = mt.m_128451_("TpDiscount");

        ListTag nodes = mt.m_128437_("Nodes", 10);
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag nt = nodes.m_128728_(i);
            Node n = new Node();
            n.id = nt.m_128461_("Id");
            n.name = nt.m_128461_("Name");
            n.desc = nt.m_128461_("Desc");
            n.nameKey = nt.m_128461_("NameK");
            n.descKey = nt.m_128461_("DescK");
            n.type = nt.m_128461_("Type");
            n.target = nt.m_128461_("Target");
            n.value = nt.m_128459_("Value");
            n.level = nt.m_128451_("Level");
            n.x = nt.m_128451_("X");
            n.y = nt.m_128451_("Y");
            ListTag req = nt.m_128437_("Req", 8);
            for (int j = 0; j < req.size(); j++) {
                n.req.add(req.m_128778_(j));
            }
            n.rank = nt.m_128451_("Rank");
            n.pts = nt.m_128451_("Pts");
            n.tpCost = nt.m_128451_("TpCost");
            n.rebirths = nt.m_128451_("Rebirths");
            n.state = nt.m_128451_("State");
            m.nodes.add(n);
            // Registered in byId after the list add, keyed by the node's id.
            m.byId.put(n.id, n);
        }

        ListTag offers = mt.m_128437_("Offers", 10);
        for (int i = 0; i < offers.size(); i++) {
            // Offer tasks are stamped with this Master's id, name, name key and colour, overriding
            // any values task() read from the offer's own tag.
            Task task = task(offers.m_128728_(i));
            task.master = m.id;
            task.masterName = m.name;
            task.masterNameKey = m.nameKey;
            task.color = m.color;
            m.offers.add(task);
        }

        ListTag combos = mt.m_128437_("Combos", 10);
        for (int i = 0; i < combos.size(); i++) {
            CompoundTag ct = combos.m_128728_(i);
            Combo c = new Combo();
            c.key = ct.m_128461_("Key");
            c.name = ct.m_128461_("Name");
            c.desc = ct.m_128461_("Desc");
            c.nameKey = ct.m_128461_("NameK");
            c.descKey = ct.m_128461_("DescK");
            c.nodeKey = ct.m_128461_("NodeK");
            ListTag beats = ct.m_128437_("Beats", 8);
            for (int j = 0; j < beats.size(); j++) {
                c.beats.add(beats.m_128778_(j));
            }
            c.hit = ct.m_128459_("Hit");
            c.finale = ct.m_128459_("Finale");
            c.window = ct.m_128451_("Window");
            c.finisher = ct.m_128461_("Finisher");
            c.cooldown = ct.m_128451_("Cooldown");
            c.kiCost = ct.m_128459_("KiCost");
            c.learned = ct.m_128471_("Learned");
            c.equipped = ct.m_128471_("Equipped");
            c.node = ct.m_128461_("Node");
            
            // An explicit Slot wins; without one, an equipped combo gets slot 0 and any other gets
            // -1.
            c.slot = ct.m_128441_("Slot") ? ct.m_128451_("Slot") : (c.equipped ? 0 : -1);
            m.combos.add(c);
        }

        ListTag ab = mt.m_128437_("Abilities", 8);
        for (int i = 0; i < ab.size(); i++) {
            m.abilities.add(ab.m_128778_(i));
        }
        return m;
    }

    /**
     * Shared by active and offered tasks; the master fields and colour are set only when their
     * keys are present, so otherwise they keep their defaults.
     */
    private static Task task(CompoundTag at) {
        Task t = new Task();
        t.id = at.m_128461_("Id");
        t.name = at.m_128461_("Name");
        t.desc = at.m_128461_("Desc");
        t.nameKey = at.m_128461_("NameK");
        t.descKey = at.m_128461_("DescK");
        t.objective = at.m_128461_("Objective");
        t.subject = at.m_128461_("Subject");
        t.subjectKey = at.m_128461_("SubjectK");
        t.minutes = at.m_128451_("Minutes");
        t.xp = at.m_128451_("Xp");
        t.xpReal = at.m_128459_("XpReal");
        t.rep = at.m_128451_("Rep");
        t.tpReward = at.m_128451_("TpReward");
        t.zeniReward = at.m_128454_("ZeniReward");
        t.gemsReward = at.m_128454_("GemsReward");
        t.penance = at.m_128471_("Penance");
        t.deliver = at.m_128471_("Deliver");
        t.amount = at.m_128459_("Amount");
        t.progress = at.m_128459_("Progress");
        // -1 marks a missing Seconds, so 0 stays a real value.
        t.seconds = at.m_128441_("Seconds") ? at.m_128451_("Seconds") : -1;
        t.tracked = at.m_128471_("Tracked");
        if (at.m_128441_("Master")) {
            t.master = at.m_128461_("Master");
        }
        if (at.m_128441_("MasterName")) {
            t.masterName = at.m_128461_("MasterName");
        }
        if (at.m_128441_("MasterNameK")) {
            t.masterNameKey = at.m_128461_("MasterNameK");
        }
        if (at.m_128441_("Color")) {
            // Masked to 24 bits the same way as the Master and loadout colours.
            t.color = at.m_128451_("Color") & 0xFFFFFF;
        }
        return t;
    }
    
    /**
     * Passes an empty subject key, so a subject is shown either through the master_combo branch or
     * through pretty.
     */
    static Component objective(String objective, String subject, double amount) {
        return objective(objective, subject, "", amount);
    }

    static Component objective(String objective, String subject, @Nullable String subjectKey, double amount) {
        // Whole amounts print with no decimals, e.g. 3.0 gives "3"; others are rounded to a whole
        // number with Locale.ROOT, e.g. 2.4 gives "2".
        String n = amount == Math.rint(amount) ? String.valueOf((long) amount) : String.format(Locale.ROOT, "%.0f", amount);
        if (subject == null || subject.isEmpty()) {
            // With no subject, the key is "evsatec.masters.obj." plus the objective, with the
            // count as its only argument. With a subject, the ".of" key receives the count and the
            // subject text.
            return Component.m_237110_("evsatec.masters.obj." + objective, new Object[]{n});
        }
        Component what;
        // A non-empty subject key goes through MasterText.of; otherwise a master_combo objective
        // passes the subject as raw text with an empty key, and any other objective falls back to
        // the subject with pretty as its readable form.
        if (subjectKey != null && !subjectKey.isEmpty()) {
            what = MasterText.of(subjectKey, subject);
        } else if ("master_combo".equals(objective)) {
            what = MasterText.of("", subject);
        } else {
            what = Component.m_264568_(subject, pretty(subject));
        }
        // The count is the first argument and the subject text the second, matching the ".of" key
        // described above.
        return Component.m_237110_("evsatec.masters.obj." + objective + ".of", new Object[]{n, what});
    }

    /** Last-resort display for a key shipped without its translation -
     *  the registry path, underscores to spaces, readable. */
    static String pretty(String key) {
        // Anything with a space is taken as already readable and returned untouched.
        if (key.indexOf(' ') >= 0) {
            return key;
        }
        String s = key;
        // Cuts after the last ':' or '.', whichever comes later; a separator in the final position
        // is left alone, so "foo:" keeps its full text.
        int cut = Math.max(s.lastIndexOf(':'), s.lastIndexOf('.'));
        if (cut >= 0 && cut < s.length() - 1) {
            s = s.substring(cut + 1);
        }
        s = s.replace('_', ' ').trim();
        // If nothing is left after trimming, the key itself is returned; otherwise the first
        // letter is upper-cased, e.g. "minecraft:iron_ingot" gives "Iron ingot".
        return s.isEmpty() ? key : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
